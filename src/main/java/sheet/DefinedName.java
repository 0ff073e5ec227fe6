package sheet;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.Calculator;
import app.binary.CollationTable;
import app.binary.CompareOptions;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.DateTimeUtil;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.LockGroup;

public class DefinedName extends CopyableIndexedObject implements FormulaHolder {
	public Formula m_formula;
	public CellValue m_value;
	private char lastChangeCount;
	private char lastChangeCountChecked;
	boolean stripped;
	final Book book;
	public Worksheet m_sheet;
	boolean hidden;
	boolean hasDefaultFlag;
	boolean hidden2;
	boolean global;
	boolean external;
	boolean builtIn;
	boolean readOnly;
	boolean parameter;
	boolean virtualFlag;
	boolean virtualRef;
	boolean stripFlag;
	short parameterType;
	int order;
	byte scope;
	private String nameText;
	private boolean requiresParens;
	private static final String[] builtinNames = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate", "Sheet_Title", "_FilterDatabase"};
	private String dataRange;

	public short getType() {
		return this.parameterType;
	}

	public int getLastChangeCount() {
		return this.lastChangeCount;
	}

	public void setLastChangeCount(int newCount) {
		this.lastChangeCount = (char)newCount;
	}

	public int getLastChangeCountChecked() {
		return this.lastChangeCountChecked;
	}

	public void setLastChangeCountChecked(int newCount) {
		this.lastChangeCountChecked = (char)newCount;
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info) {
		return new DefinedName((Book)this.book.getDstCopy(info));
	}

	public int compare(CopySource src_) {
		DefinedName dd = (DefinedName)src_;
		int result = 0;
		if(this.hidden == dd.hidden && this.hasDefaultFlag == dd.hasDefaultFlag && this.hidden2 == dd.hidden2 && this.global == dd.global && this.external == dd.external && this.builtIn == dd.builtIn && this.readOnly == dd.readOnly && this.parameter == dd.parameter && this.stripFlag == dd.stripFlag && this.virtualRef == dd.virtualRef && this.virtualFlag == dd.virtualFlag && this.order == dd.order && this.scope == dd.scope && this.m_sheet == dd.m_sheet && (this.m_formula != null) == (dd.m_formula != null) && this.book.getGroup().equalsIgnoreCase(this.nameText, dd.nameText)) {
			result = 0;
		} else {
			result = 1;
		}

		if(result == 0 && this.m_formula != null && !this.m_formula.equals(dd.m_formula)) {
			result = 1;
		}

		return result;
	}

	public int compare(CopySource other, CompareOptions options) {
		DefinedName dd = (DefinedName)other;
		Calculator stringComparator = options.getGroup().getStringComparator();
		int compare = stringComparator.compare(this.nameText.toCharArray(), this.nameText.length(), dd.nameText.toCharArray(), dd.nameText.length(), true);
		if(compare == 0) {
			if(this.m_sheet == null) {
				compare = dd.m_sheet != null?1:0;
			} else {
				compare = dd.m_sheet != null?stringComparator.compare(this.m_sheet.getName().toCharArray(), this.m_sheet.getName().length(), dd.m_sheet.getName().toCharArray(), dd.m_sheet.getName().length(), true):-1;
			}
		}

		return compare;
	}

	protected void sharedCopy(CopySource source, CopyInfo ai) {
		DefinedName dd = (DefinedName)source;
		CopyOptions wb = (CopyOptions)ai;
		if(ai.isUndoRollback()) {
			this.lastChangeCount = '\uffff';
			this.getBook().m_relatedBooks.invalidateRecalc();
		}

		this.hidden = dd.hidden;
		this.hasDefaultFlag = dd.hasDefaultFlag;
		this.hidden2 = dd.hidden2;
		this.global = dd.global;
		this.external = dd.external;
		this.builtIn = dd.builtIn;
		this.order = dd.order;
		this.scope = dd.scope;
		this.readOnly = dd.readOnly;
		this.parameter = dd.parameter;
		this.stripFlag = dd.stripFlag;
		this.parameterType = dd.parameterType;
		this.virtualRef = dd.virtualRef;
		this.virtualFlag = dd.virtualFlag;
		Book ti = null;

		this.m_formula = dd.m_formula == null?null:dd.m_formula.clone(wb);
		String newNameText = dd.nameText;
		this.nameText = null;

		// Appends a numeric suffix while the name is already taken in the target book.
		int i = 2;
		while(ti != null && !this.builtIn && ti.findDefinedName(newNameText) != null) {
			char[] buf = dd.nameText.toCharArray();

			int pos;
			for(pos = buf.length; pos > 0 && Character.isDigit(buf[pos - 1]); --pos) {
				;
			}

			if(pos > 0 && buf[pos - 1] == 95) {
				--pos;
			} else {
				pos = dd.nameText.length();
			}

			newNameText = (new StringBuffer()).append(new String(buf)).append("_").append(i++).toString();
		}

		this.nameText = newNameText;
		this.m_sheet = dd.m_sheet != null?(Worksheet)dd.m_sheet.getDstCopy(ai):null;
		this.updateRequiresParens();
	}

	public Book getBook() {
		return this.book;
	}

	public DefinedName getBestDefinedName(Worksheet localSheet) {
		DefinedName foundName = this.book.findBestDefinedName(this.getName(), localSheet);
		return foundName == null?this:foundName;
	}

	public String getFormula(Book ti, int row, int column, CalcContext calcContext) {
		String result;
		if(this.m_formula == null) {
			result = "";
		} else {
			result = ti.m_cache.getCalcEngine().unparse(this.m_formula, ti, null, row, column, calcContext).toString();
			if(this.parameterType == 1) {
				if(result.length() > 1) {
					result = result.substring(1, result.length() - 1);
				}
			} else if(this.parameterType == 4 || this.parameterType == 16388) {
				FormatGroup stringParser = ti.m_group.getStringParser(result);
				stringParser.clipDouble(calcContext.m_ctThousandsSeparator, calcContext.m_ctDecimalSeparator);
				double serialTime = stringParser.m_nDouble;
				ti.m_group.release(stringParser);
				Object o = null;
				String newResult = this.formatDateTime(serialTime);
				if(newResult != null) {
					result = newResult;
				}
			}
		}

		return result;
	}

	private String formatDateTime(double serialTime) {
		StringBuffer buffer = new StringBuffer();
		if(DateTimeUtil.hasDisplayableDateComponent(serialTime)) {
			buffer.append(this.formatValue(serialTime, this.book.getValueFormat(14)));
		}

		if(DateTimeUtil.hasValidTimeComponent(serialTime)) {
			if(buffer.length() > 0) {
				buffer.append(' ');
			}

			FormatFlag timeFormat = this.book.getValueFormat(this.book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true));
			buffer.append(this.formatValue(serialTime, timeFormat));
		}

		return buffer.length() > 0?buffer.toString():null;
	}

	private String formatValue(double value, FormatFlag format) {
		FormattedNumberBuffer textBuffer = new FormattedNumberBuffer();
		if(format != null && format.getType() != 9) {
			CellValue cellValueData = new CellValue();
			cellValueData.setValue(value);
			format.format(this.book.getGroup(), cellValueData, textBuffer);
		}

		return textBuffer.toString();
	}

	public final Formula getFormula() {
		return this.m_formula;
	}

	public String getName() {
		String name;
		if(this.builtIn) {
			// Built-in names are stored as a single char holding the index into builtinNames.
			if(this.nameText.charAt(0) < '\u000e') {
				name = builtinNames[this.nameText.charAt(0)];
			} else {
				name = "UnsupportedBuiltinName";
			}
		} else {
			name = this.nameText;
		}

		return name;
	}

	public final String getNameDirect() {
		return this.nameText;
	}

	public Worksheet getSheet() {
		return null;
	}

	public int getSheetNumber() {
		return this.m_sheet != null?this.m_sheet.getSheetNumber():-1;
	}

	public final boolean requiresParens() {
		return this.requiresParens;
	}

	public int hashCode() {
		int hcode = 0;
		if(this.nameText != null) {
			int length = this.nameText.length();

			for(int i = 0; i < length; ++i) {
				int thisCode = Character.toUpperCase(this.nameText.charAt(i));
				hcode = 31 * hcode + thisCode;
			}
		}

		return hcode;
	}

	public void setFormula(Formula formula) {
		if(formula != this.m_formula) {
			this.m_formula = formula;
			this.setLastChangeCount(this.book.m_relatedBooks.getNewChangeCount());
		}

	}

	public void clearFormula() {
		if(this.m_formula != null) {
			this.m_formula = null;
			this.setLastChangeCount(this.book.m_relatedBooks.getNewChangeCount());
		}

	}

	void setName(String newName, boolean skipCheck) throws LocalizedException {
		if(skipCheck || isValidName(this.book.getGroup(), newName)) {
			this.builtIn = false;

			for(char i = 0; i < '\u000e'; ++i) {
				if(this.book.getGroup().equalsIgnoreCase(newName, builtinNames[i])) {
					char[] buf = new char[]{i};
					newName = new String(buf);
					this.builtIn = true;
					break;
				}
			}

			this.nameText = newName;
			this.updateRequiresParens();
		} else {
			this.throwF1Exception((short)31);
		}
	}

	public final void setNameDirect(String nameDirect) {
		this.nameText = nameDirect;
		this.updateRequiresParens();
	}

	public Formula swapFormula(Formula newFormula) {
		Formula oldFormula = this.m_formula;
		this.m_formula = newFormula;
		return oldFormula;
	}

	public final boolean hasChangeCount() {
		return true;
	}

	private final void updateRequiresParens() {
		if(this.nameText.length() > 4) {
			this.requiresParens = false;
		} else if(this.book == null) {
			this.requiresParens = true;
		} else {
			FormatGroup stringParser = this.book.getGroup().getStringParser(this.nameText);
			int i = ParsedArea.parseColumn(stringParser);
			this.requiresParens = i >= 0;
			this.book.getGroup().release(stringParser);
		}

	}

	static String getBuiltinName(int i) {
		return builtinNames[i];
	}

	DefinedName(Book book) {
		this.dataRange = null;
		this.book = book;
		this.lastChangeCount = '\uffff';
	}

	private static boolean isNameStart(CollationTable xt, short weight) {
		return xt.isLetter(weight) || weight == 95 || weight == 92 || weight == -4 || weight == -3;
	}

	private static boolean isNameChar(CollationTable xt, short weight) {
		return xt.isLetterOrDigit(weight) || weight == 95 || weight == 46 || weight == 92 || weight == 63 || weight == -4 || weight == -3 || xt.isCombiningChar(weight);
	}

	private static boolean validateName(LockGroup gc, String name, DefinedName.DefinedNameValidatorHandler handler) {
		FormatGroup buf = gc.getStringParser(name);
		ParsedArea rcRef = new ParsedArea();
		boolean isValid = true;
		// A name that parses as a cell reference is invalid as a whole.
		if(rcRef.cvtRCNr(buf, new CellPosition())) {
			isValid = false;

			for(int i = 0; i < name.length() && handler.onInvalidChar(i, name.charAt(i)); ++i) {
				;
			}
		} else {
			CollationTable t = buf.m_wt;
			boolean isAlpha = true;
			if(!isNameStart(t, buf.getNextWeight())) {
				isValid = false;
				// an empty name has no first character to report
				isAlpha = !name.isEmpty() && handler.onInvalidChar(0, name.charAt(0));
			}

			if(isAlpha) {
				for(int i = 1; i < name.length(); ++i) {
					char c = name.charAt(i);
					short weight = t.getParseWeight(c);
					if(!isNameChar(t, weight)) {
						isValid = false;
						if(!handler.onInvalidChar(i, c)) {
							break;
						}
					}
				}
			}
		}

		gc.release(buf);
		return isValid;
	}

	public static boolean isValidName(LockGroup gc, String name) {
		return validateName(gc, name, new DefinedName.DefinedNameValidatorHandler() {
			public boolean onInvalidChar(int index, char c) {
				return false;
			}
		});
	}

	/**
	 * Returns the name with each character that a name may not hold replaced by '_'.
	 */
	static String toValidName(LockGroup gc, String name) {
		final StringBuffer buf = new StringBuffer(name);
		validateName(gc, name, new DefinedName.DefinedNameValidatorHandler() {
			/**
			 * Overwrites each invalid character with '_' and returns true so scanning continues.
			 */
			public boolean onInvalidChar(int index, char c) {
				buf.setCharAt(index, '_');
				return true;
			}
		});
		return buf.toString();
	}

	boolean matchesName(String nameText, Worksheet2 sheetTag) {
		return this.m_sheet == sheetTag && this.book.getGroup().equalsIgnoreCase(this.getName(), nameText);
	}

	boolean matchesNameDirect(String nameText, Worksheet2 sheetTag) {
		return this.m_sheet == sheetTag && this.book.getGroup().equalsIgnoreCase(this.getNameDirect(), nameText);
	}

	void computeRegion(Worksheet ssView, RegionList region) {
		region.clear();
		if(this.m_formula != null) {
			ssView.m_book.m_cache.getCalcEngine().evaluate(this.m_formula, ssView, 0, 0, false).getRegion(region);
			if(region.m_sheet == null) {
				region.clear();
			}
		}

	}

	/**
	 * The areas of the name on its sheet as a formula: 3-D references to the sheet, as BIFF8
	 * gives a sheet's built-in name, or else the sheet's own areas. A formula that is more than
	 * its areas in the other form stays as it is.
	 */
	public Formula getSheetAreas(boolean threeD) throws LocalizedException {
		RegionList region = new RegionList(this.m_sheet);
		this.computeRegion(this.m_sheet, region);
		if(region.getAreaCount() == 0 || region.m_sheet != this.m_sheet || !this.m_formula.equals(this.parseAreas(region, !threeD))) {
			return this.m_formula;
		}
		return this.parseAreas(region, threeD);
	}

	private Formula parseAreas(RegionList region, boolean threeD) throws LocalizedException {
		CalcContext ctx = this.book.getGroup().getBasicLocaleInfo(536870912);
		CharBuffer text = new CharBuffer();
		RegionList.areasToText(region.getAreas(), text, true, true, threeD ? this.m_sheet : null, ctx, null);
		return this.book.m_cache.getCalcEngine().parse(text.toString(), this.book, this.m_sheet, 0, 0, 1085440, null, ctx);
	}

	public boolean showInDlg() {
		return this.nameText.length() > 0 && this.m_formula != null && (!this.builtIn || this.nameText.charAt(0) < '\u000e');
	}

	public boolean isParameter() {
		return this.parameter;
	}

	public boolean isStripped() {
		return this.parameter && this.stripFlag;
	}

	public boolean isVirtual() {
		return this.virtualRef;
	}

	public void setDataRange(String range) {
		this.dataRange = range;
	}

	public boolean isBuiltIn() {
		return this.builtIn;
	}

	interface DefinedNameValidatorHandler {
		boolean onInvalidChar(int index, char c);
	}
}
