package sheet;

import app.binary.CharBuffer;
import app.binary.CopyableObject2;
import app.binary.EncryptionException;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LazyObjectHolder;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.drawing.DrawingClient3;
import app.drawing.ShapeContainer2;
import app.drawing.ShapeImpl;
import app.paint.LongPoint;
import app.paint.LongRect;

import java.lang.reflect.UndeclaredThrowableException;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker
{
	private _Clear clearOperation;
	private _CopyRange copyRangeOperation;
	public CellRange2 m_tmpArea = new CellRange2();
	public FormattedNumberBuffer m_tmpBuffer = new FormattedNumberBuffer();
	public FormatGroup m_tmpStringParser;
	public LongRect m_tmpLRect = new LongRect();
	public LongPoint m_tmpLPoint = new LongPoint();
	CellStyle[] formats;
	CellStyle[] cacheSourceFormats;
	CellStyle[] tempFormats;
	CellRange2 cachedRange;
	boolean editFlag;
	int[] autoShapeIndexes;
	int[] formControlIndexes;
	int linkIndex;
	private FormattedCell cachedCell;
	short[] shortHolder = new short[1];
	private CellRange2 sourceArea = new CellRange2();
	private CellRange2 destArea = new CellRange2();
	private _Move moveOperation;
	Worksheet refSheet;
	int refRow;
	int refCol;
	private int positionValue;
	int sheetIndex2;
	int capacity;
	public final Book m_book;
	int colCount;
	int flags;
	CellData2 cellBuffer;
	int sizingMode = 7;
	int defaultSize = 96;
	int dpiY = 96;
	private final DrawingClientImpl drawingClient = new DrawingClientImpl(null);
	int sheetIndex;
	public boolean m_bLotusEvaluation;
	boolean copyInProgress;
	int printOrder;
	boolean dirtyFlag;
	short protectLevel;
	private int byteMask = 255;
	short hiddenState;
	public short m_eSheetType;
	String topLeftText;
	StringTable rowTexts = new StringTable();
	StringTable colGroups = new StringTable();
	String sheetName;
	String codeName;
	public RowColumnList m_rowInfo;
	public RowColumnList m_colInfo;
	public CellColumn.Array m_rows = new CellColumn.Array();
	private final FormattedCell.Factory cellFactory = new FormattedCell.Factory();
	int cursorRow;
	public final ChartHost.Array m_conditionalFormatInfos = new ChartHost.Array();
	private LazyObjectHolder drawingHolder;
	private SparseArray firstObjectList;
	private SparseArray secondObjectList;
	private SparseArray thirdObjectList;
	PrintSetup layout;
	private LazyObjectHolder extraHolder;
	private boolean arrayFormulaFlag;
	private final SheetViewInfoCollection sheetViews;
	CellStyle defaultCellFormat;
	CellStyle defaultRowFormat;
	CellStyle colHeaderStyle;
	CellFormat sheetFormat;
	public final SparseArray m_shapes;
	public final HitUtil m_anchors;
	public final HitUtil m_anchorsEx;
	boolean rowsAndColsFlag;
	static Class cachedClass;

	public static Worksheet fromAPI(Worksheet2 tg)
	{
		// Any non-null Worksheet2 must be a Worksheet, otherwise the cast fails.
		return tg != null ? (Worksheet)tg : null;
	}

	public Worksheet2 getSheetAPI()
	{
		return this;
	}

	public final DrawingClient3 getDrawingClient()
	{
		return drawingClient;
	}

	public static Worksheet fromDrawingClient(DrawingClient3 p0)
	{
		// Only accepts the DrawingClientImpl type that getDrawingClient returns.
		return ((DrawingClientImpl)p0).getSheet();
	}

	public static byte getFilterColor()
	{
		return 64;
	}

	public void addColPageBreak(int p0)
	{
		layout.getColBreaks().add(p0);
	}

	public ShapeObject addGRObject(short p0, double p1, double p2, double p3, double p4)
		throws LocalizedException
	{
		if (!ShapeObject.isValidObjectType(p0)) {
			throw new LocalizedException((short)37);
		}

		ObjectAnchor anchor = new ObjectAnchor();
		anchor.setBounds(p1, p2, p3, p4);

		ShapeImpl sI = null;
		// Object types without a case here raise ProcessingException after passing the validity
		// check.
		switch (p0) {
		case 0:
			sI = getDrawingImpl().addAutoShape((short)2, anchor);
			break;
		case 1:
			sI = getDrawingImpl().addAutoShape((short)0, anchor);
			break;
		case 2:
			sI = getDrawingImpl().addAutoShape((short)1, anchor);
			break;
		case 4:
			sI = getDrawingImpl().addFormControl((short)5, anchor);
			break;
		case 5:
			sI = getDrawingImpl().addAutoShape((short)3, anchor);
			break;
		case 7:
			sI = getDrawingImpl().addOldPicture(anchor);
			break;
		default:
			throw new app.binary.ProcessingException();
		}

		return ((ShapeAnchor)sI.m_cd).getEvaluator();
	}

	public void addRowPageBreak(int p0)
	{
		layout.getRowBreaks().add(p0);
	}

	public void autoFill(int p0, int p1, int p2, int p3, int p4, int p5, int p6)
		throws LocalizedException
	{
		m_book.getAutoFiller().fill(this, p0, p1, p2, p3, p4, p5, p6);
	}

	public void clearRange(int p0, int p1, int p2, int p3, short p4)
		throws ProtectionErrors, SheetException, LocalizedException
	{
		clear(p0, p1, p2, p3, false, (short)0, p4, true);
	}

	public void copyDataFromArray(int p0, int p1, int p2, int p3, double[][] p4)
		throws LocalizedException
	{
		// Rows are sized once up front and each row's cells are grown to p3, so setNumber does not
		// grow them one cell at a time.
		ensureRowSize(p2);

		for (int r = p0; r <= p2; ++r) {
			CellColumn c = initRow(r);
			c.growCells(p3);
			for (int s = p1; s <= p3; ++s) {
				// The array is indexed relative to the top-left corner. Example: rows 5..7 and
				// cols 2..3 need at least a 3x2 array.
				setNumber(r, s, p4[r - p0][s - p1]);
			}
		}
	}

	public void copyDataToArray(int p0, int p1, int p2, int p3, double[][] p4)
		throws LocalizedException
	{
		for (int r = p0; r <= p2; ++r) {
			for (int s = p1; s <= p3; ++s) {
				p4[r - p0][s - p1] = getNumber(r, s, true);
			}
		}
	}

	public void copyRange(int p0, int p1, int p2, int p3, Worksheet2 p4, int p5, int p6, int p7, int p8, short p9)
		throws LocalizedException
	{
		try {
			// Reuses the sheet's scratch ranges. Runtime failures are rethrown as
			// LocalizedException.
			destArea.set(p5, p6, p7, p8);
			sourceArea.set(p0, p1, p2, p3);
			copyRange(sourceArea, p4, destArea, null, (short)0, false, p9, false);
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	public void copyRange(int p0, int p1, int p2, int p3, Worksheet2 p4, int p5, int p6, int p7, int p8, boolean p9, short p10, boolean p11, boolean p12)
		throws ProtectionErrors, SheetException, InvalidArgException, LocalizedException
	{
		destArea.set(p5, p6, p7, p8);
		sourceArea.set(p0, p1, p2, p3);
		copyRange(sourceArea, p4, destArea, (Worksheet2)null, (short)7, p9, p10, p11, false, p12);
	}

	public CellRange getActiveRange()
	{
		getActiveRange(m_tmpArea);
		return new CellRange(m_tmpArea, this);
	}

	public CellRange getArrayFormulaRange(int p0, int p1)
	{
		CellRange cr = null;
		FormattedCell cell = getCell(p0, p1);
		if (cell != null){
			Formula formula = cell.getFormula();
			if (formula != null && formula.isArrayFormula()){
				cr = new CellRange(formula.getArrayRow1(), formula.getArrayCol1(), formula.getArrayRow2(), formula.getArrayCol2(), this);
			}
		}
		return cr;
	}

	public TabHandleHit getBook()
	{
		return m_book;
	}

	public int getColOutlineLevel(int p0)
	{
		return m_colInfo.outlineLevelAt(p0);
	}

	public short getColOutlineType(int p0)
	{
		return m_colInfo.outlineBorderState(p0);
	}

	public String getColText(int p0)
	{
		return colGroups.getString(p0);
	}

	public int getColWidth(int p0)
	{
		return m_colInfo.sizeAt(p0);
	}

	public ConditionalFormat[] getConditionalFormats(int p0, int p1)
	{
		return getConditionalFormats(new CellRange2[]{new CellRange2(p0, p1)});
	}

	public ConditionalFormat[] getConditionalFormats(CellRange3[] p0)
	{
		// Check all specified ranges
		int formatIndex = -1;
		for (int i = 0; i < p0.length; i++) {
			CellRange3 range = p0[i];
			int rangeFormatIndex = getConditionalFormat(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
			// -2 from any single range is final. Two ranges with different format indexes also end
			// the scan with -2.
			if (rangeFormatIndex == -2 || rangeFormatIndex != -1 && formatIndex != -1 && rangeFormatIndex != formatIndex) {
				formatIndex = -2; // Different format
				break;
			}
			formatIndex = rangeFormatIndex;
		}
		// One shared format is returned as new objects. No format gives an empty array. Mixed
		// formats give one placeholder format of type 0 and operator 0.
		if (formatIndex >= 0) {
			return getConditionalFormatInfo(formatIndex).createFormats(getBook().getNullCopyInfo());
		}
		else if (formatIndex == -1) {
			return new ConditionalFormat[0];
		}
		else {
			ConditionalFormat newFormat = new ConditionalFormat(this);
			newFormat.setType((short)0);
			newFormat.setOperator((short)0);
			return new ConditionalFormat[]{newFormat};
		}
	}

	// Returns the index of the single conditional format covering the range, -1 for none, -2 for mixed
	public int getConditionalFormat(int p0, int p1, int p2, int p3)
	{
		int formatIndex = -1;
		for (int i = getConditionalFormatInfoCount(); i-- > 0;) {
			ChartHost confmt = getConditionalFormatInfo(i);
			if (confmt.intersects(p0, p1, p2, p3)) {
				for (int j = confmt.getAreaCount(); j-- > 0;) {
					CellRange2 conrange = confmt.getArea(j);
					if (conrange.intersects(p0, p1, p2, p3)) {
						if (formatIndex == -1 && conrange.contains(p0, p1) && conrange.contains(p2, p3)) { // Range fully contained?
							formatIndex = i;
							break;
						}
						else {
							return -2; // Requested range consists of at least two different conditional format ranges
						}
					}
				}
			}
		}
		return formatIndex;
	}

	public void setConditionalFormats(ConditionalFormat[] p0, CellRange3[] p1)
	{
		removeConditionalFormats(p1);
		addConditionalFormats(p0, p1);
	}

	public void setConditionalFormats(ConditionalFormat[] p0, int p1, int p2)
	{
		setConditionalFormats(p0, new CellRange2[]{new CellRange2(p1, p2)});
	}

	public void removeConditionalFormat(ChartHost p0)
	{
		m_conditionalFormatInfos.remove(p0);
	}

	public void removeConditionalFormats(CellRange3[] p0)
	{
		for (int i = 0; i < p0.length; i++) {
			removeConditionalFormats(p0[i]);
		}
	}

	public void removeConditionalFormats(CellRange3 p0)
	{
		removeConditionalFormats(p0.getRow1(), p0.getCol1(), p0.getRow2(), p0.getCol2());
	}

	public void removeConditionalFormats(int p0, int p1, int p2, int p3)
	{
		// Rows in the range are updated before their conditional formats are cut away.
		updateRows(p0, p2, false, true);
		for (int i = getConditionalFormatInfoCount(); i-- > 0;) {
			ChartHost confmt = getConditionalFormatInfo(i);
			if (confmt.intersects(p0, p1, p2, p3)) {
				confmt.remove(p0, p1, p2, p3);
			}
		}
	}

	public void setColWidthAuto(int p0, int p1, int p2, int p3, boolean p4)
		throws LocalizedException
	{
		// The first listener that returns true handles the request and stops the loop. If no
		// listener handles it, nothing changes.
		int cnt = m_book.getBookListenerCount();
		for (int i = 0; i < cnt; ++i) {
			if (m_book.getBookListener(i).setColumnWidthAuto(this, p0, p1, p2, p3, p4)) {
				break;
			}
		}
	}

	public void setRowHeightAuto(int p0, int p1, int p2, int p3, boolean p4)
		throws LocalizedException
	{
		int cnt = m_book.getBookListenerCount();
		for (int i = 0; i < cnt; ++i) {
			if (m_book.getBookListener(i).setRowHeightAuto(this, p0, p1, p2, p3, p4)) {
				break;
			}
		}
	}

	public int getDefaultColWidth()
	{
		return m_colInfo.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return m_rowInfo.getDefaultSize();
	}

	public ShapeContainer2 getDrawing()
	{
		return getDrawingImpl().getAPI();
	}

	public final FormSheet getDrawingImpl()
	{
		return (FormSheet)drawingHolder.getObject();
	}

	public boolean hasDrawing()
	{
		return drawingHolder.hasObject();
	}

	public void setDrawing(FormSheet p0, resource.ResourceInfo p1)
	{
		drawingHolder.setObject(p0);
	}

	public final void deleteDrawing()
	{
		drawingHolder.deepClear();
	}

	public String getEntry(int p0, int p1)
	{
		// The text is built in the shared scratch buffer and returned as a new String.
		getCellText(p0, p1, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getEntry(String p0)
		throws LocalizedException
	{
		// resolveReference fills refSheet, refRow and refCol, and releaseReference undoes it after
		// use.
		resolveReference(p0);
		String res = refSheet.getEntry(refRow, refCol);
		releaseReference();
		return res;
	}

	public ShapeObject getFirstGRObject()
	{
		for (int i = 0; i < m_shapes.getSize(); ++i) {
			ShapeImpl re = getShape(i);
			if (re != null && !re.isDeleted()) {
				return ((ShapeAnchor)re.m_cd).getEvaluator();
			}
		}

		return null;
	}

	ShapeObject nextGRObject(int p0)
	{
		// Search begins after p0 and skips deleted shapes.
		for (int i = p0; ++i < m_shapes.getSize();) {
			ShapeImpl re = getShape(i);
			if (re != null && !re.isDeleted()) {
				return ((ShapeAnchor)re.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public String getFormattedText(int p0, int p1)
		throws LocalizedException
	{
		getFormattedText(p0, p1, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getFormula(int p0, int p1)
		throws LocalizedException
	{
		return getFormula(p0, p1, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	public ShapeObject getGRObject(int p0)
	{
		if (p0 < m_shapes.getSize()) {
			ShapeImpl re = getShape(p0);
			if (re != null) {
				return ((ShapeAnchor)re.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public ShapeObject getGRObject(String p0)
	{
		for (int i = 0; i < m_shapes.getSize(); ++i) {
			ShapeImpl re = getShape(i);
			// Shape names are compared against p0, so p0 must not be null.
			if (re != null && p0.equals(re.getName(null).toString())) {
				return ((ShapeAnchor)re.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public short getHiddenState()
	{
		return hiddenState;
	}

	public int getLastCol()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	public int getLastColForRow(int p0)
	{
		CellColumn re = getRow(p0);
		return re != null ? re.getCell2() : -1;
	}

	public int getLastRow()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	public int getLastDataCol()
	{
		computeDataRange(m_tmpArea, true);
		return m_tmpArea.getCol2();
	}

	public int getLastDataColForRow(int p0)
	{
		CellColumn re = getRow(p0);
		return re != null ? re.getLastDataCell() : -1;
	}

	public int getLastDataRow()
	{
		computeDataRange(m_tmpArea, true);
		return m_tmpArea.getRow2();
	}

	public boolean getLogical(int p0, int p1)
		throws LocalizedException
	{
		return getLogical(p0, p1, true);
	}

	public String getName()
	{
		return sheetName;
	}

	public String getCodeName()
	{
		return codeName;
	}

	public String getNextAvailableSheetName(boolean p0, boolean p1)
	{
		// Starts at "Sheet1", or at the number after this sheet's index. Example: index 2 tries
		// "Sheet3" first. The number wraps from 32768 back to 1, and the loop only ends when a
		// free name is found.
		int sheetNr = p0 ? 1 : sheetIndex + 1;
		String mask = "Sheet%1";
		while (true) {
			String name = text.TextFormatter.formatString(mask, Integer.toString(sheetNr));
			// p1 checks code names instead of display names.
			if (p1 ? m_book.findSheetByCodeName(name) == null : m_book.findSheet(name) == null) {
				return name;
			}

			if (++sheetNr > 32768) {
				sheetNr = 1;
			}
		}
	}

	public double getNumber(int p0, int p1)
	{
		return getNumber(p0, p1, true);
	}

	public int getProtectionFlags()
	{
		return printOrder;
	}

	public int getRowHeight(int p0)
	{
		return m_rowInfo.sizeAt(p0);
	}

	public int getRowOutlineLevel(int p0)
	{
		return m_rowInfo.outlineLevelAt(p0);
	}

	public short getRowOutlineType(int p0)
	{
		return m_rowInfo.outlineBorderState(p0);
	}

	public String getRowText(int p0)
	{
		return rowTexts.getString(p0);
	}

	public int getSheetNumber()
	{
		return sheetIndex;
	}

	public short getSheetType()
	{
		return m_eSheetType;
	}

	public void setHiddenState(short p0)
		throws LocalizedException
	{
		// Book protection is checked first and blocks even a no-op change.
		if (m_book.isProtected()) {
			throw new ProtectionErrors(ProtectionErrors.eBookIsProtected);
		}
		else if (hiddenState != p0) {
			// Hiding accepts only states 1 and 2. Unhiding (0) needs no check.
			if (p0 != 0) {
				switch (p0) {
				case 1:
				case 2:
					break;
				default:
					throw new LocalizedException((short)2);
				}

				// At least one other sheet has to stay visible
				boolean ok = false;
				// Counts j down from the sheet count. Running out with no other visible sheet
				// raises error 56, so the last visible sheet cannot be hidden.
				for (int j = m_book.getSheetCount(); !ok;) {
					if (j-- == 0) {
						throw new LocalizedException((short)56);
					}

					Worksheet mh = m_book.getSheetImpl(j);
					if (mh != this && mh.getHiddenState() == 0) {
						ok = true;
					}
				}
			}

			hiddenState = p0;
			m_book.updateVisibleSheets();
			invalidateAll(false, false);
		}
	}

	public String getText(int p0, int p1)
	{
		getText(p0, p1, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getTopLeftText()
	{
		return topLeftText;
	}

	public short getType(int p0, int p1)
	{
		FormattedCell f = getCell(p0, p1);
		// Type codes: 0 empty or other, 1 number, 2 text, 3 logical, 4 error. They are negated for
		// extended cells.
		short re = 0;
		if (f != null) {
			// A formula cell triggers recalculation first, so the type reflects its current
			// result.
			if (f.isFormula()) {
				m_book.checkRecalc(true);
			}

			if (f.isNumber()) {
				re = 1;
			}
			else if (f.isText()) {
				re = 2;
			}
			else if (f.isLogical()) {
				re = 3;
			}
			else if (f.isError()) {
				re = 4;
			}

			if (f.isExtendedCell()) {
				re = (short)(-re);
			}
		}

		return re;
	}

	public boolean isAllowed(int p0)
	{
		int perm = p0;
		if (copyInProgress) {
			// While protected, only bits in the protection flags plus three fixed bits pass. A
			// request is allowed only if none of its bits is masked off. Unprotected sheets allow
			// everything.
			perm &= getProtectionFlags() | 536870912 | 134217728 | 67108864;
		}

		return perm == p0;
	}

	public boolean isArrayFormula(int p0, int p1)
	{
		FormattedCell f = getCell(p0, p1);
		return f == null ? false : f.isArrayFormula();
	}

	private boolean hasArrayFormulaInArea(int p0, int p1, int p2, int p3)
	{
		for (int i = p0; i <= p2; ++i) {
			for (int j = p1; j <= p3; ++j) {
				FormattedCell f = getCell(i, j);
				if ((f != null) && f.isArrayFormula()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isChartSheet()
	{
		return m_eSheetType == 1;
	}

	public boolean isEnableProtection()
	{
		return isProtected();
	}

	public boolean isProtected()
	{
		// The protection state is held in copyInProgress. Its flags are in printOrder and its
		// password level in protectLevel.
		return copyInProgress;
	}

	public boolean isPasswordProtected()
	{
		return copyInProgress && protectLevel != 0;
	}

	public boolean isLotusEvaluation()
	{
		return m_bLotusEvaluation;
	}

	public void removeGRObject(ShapeObject p0)
		throws LocalizedException
	{
		// Objects of type 4 cannot be removed from a chart sheet.
		if (isChartSheet() && p0.getType() == 4) {
			throwF1General();
		}

		getDrawingImpl().deleteShape(p0.getShapeImpl());
	}

	public void setArrayFormula(int p0, int p1, int p2, int p3, String p4)
		throws LocalizedException
	{
		try {
			m_tmpStringParser.init(p4);
			setArrayFormula(p0, p1, p2, p3, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	public void setColSummaryBeforeDetail(boolean p0)
	{
		m_colInfo.setSummaryBelow(p0);
		invalidateAll(false, true);
	}

	public void setColOutlineLevel(int p0, int p1, int p2, boolean p3)
		throws LocalizedException
	{
		// Anchors are captured before the outline change and fixed up after it, so shapes follow
		// the new column layout.
		prepareFixups(false, true, 0, p0);
		m_colInfo.adjustOutlineLevel(p0, p1, p2, p3);
		invalidateAll(false, true);
		fixupAnchors(false, true, 0, p0);
	}

	public void setColOutlineCollapsed(int p0, boolean p1)
		throws LocalizedException
	{
		// Toggles only when the collapsed state actually differs.
		if (getColInfo(p0).isCollapsed() != p1) {
			m_colInfo.toggleOutline(p0, p1);
		}
	}

	public void setColText(int p0, String p1)
		throws LocalizedException
	{
		colGroups.setString(p0, p1);
		// Setting null clears the text and compacts the table.
		if (p1 == null) {
			colGroups.shrink();
		}

		invalidateAll(false, false);
	}

	public void setEnableProtection(boolean p0)
	{
		// Without a password, protection can only change when the sheet is unprotected or has no
		// password level. Enabling resets the flags to 17408. Disabling leaves the flags as they
		// were.
		if (!copyInProgress || protectLevel == 0) {
			copyInProgress = p0;
			if (copyInProgress) {
				printOrder = 17408;
				dirtyFlag = true;
			}

			protectLevel = 0;
			m_book.modified(true);
			m_book.invalidate(131072);
		}
		else {
			// This method declares no checked exceptions, so the protection error is wrapped
			// unchecked.
			throw new UndeclaredThrowableException(new ProtectionErrors(EncryptionException.eInvalidPassword));
		}
	}

	public void setEnableProtection(boolean p0, String p1)
		throws LocalizedException
	{
		try {
			setProtection(p0, p1, 17408);
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	public void setProtection(boolean p0, String p1, int p2)
		throws ProtectionErrors, InvalidArgException, ConversionException
	{
		short newLevel = 0;
		// A null or empty password leaves the level at 0. Otherwise the text is converted through
		// the book's text converter into a buffer of two bytes per char, and the result is hashed
		// to a short.
		if (p1 != null && p1.length() > 0) {
			app.binary.CodecBase format = app.binary.LocaleUtil.getTextConverter(m_book.getGroup());
			CharBuffer wtmp = new CharBuffer(p1);
			byte[] tmp = new byte[p1.length() * 2];
			int len = format.fromUnicode(tmp, wtmp, 0, wtmp.m_nLength);
			newLevel = PasswordEncryption.encryptPassword(tmp, len, false);
		}

		// Changing protection is allowed when the sheet is unprotected, has no password, or the
		// new password hashes to the stored level.
		if (!copyInProgress || protectLevel == 0 || protectLevel == newLevel) {
			copyInProgress = p0;
			if (copyInProgress) {
				// Flags must fit in the low 15 bits. Bit 1024 without bit 16384 (17408 = 16384 +
				// 1024) is rejected.
				if ((p2 & ~32767) != 0 || (p2 & 17408) == 1024) {
					throw new InvalidArgException(InvalidArgException.eGeneric);
				}

				printOrder = p2;
				dirtyFlag = true;
			}

			// The password level is kept only while protection is on, so unprotecting also drops
			// the password.
			protectLevel = copyInProgress ? newLevel : 0;
			m_book.modified(true);
			m_book.invalidate(131072);
		}
		else {
			throw new ProtectionErrors(EncryptionException.eInvalidPassword);
		}
	}

	public void setEntry(int p0, int p1, String p2)
		throws LocalizedException
	{
		enter(null, getBook().getGroup().getBasicLocaleInfo(), p0, p1, m_tmpBuffer.init(p2));
	}

	public void setEntry(String p0, String p1)
		throws LocalizedException
	{
		resolveReference(p0);
		refSheet.setEntry(refRow, refCol, p1);
		releaseReference();
	}

	public void setFormula(int p0, int p1, String p2)
		throws LocalizedException
	{
		m_tmpStringParser.init(p2);
		setFormula(p0, p1, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	public void setLogical(int p0, int p1, boolean p2)
		throws LocalizedException
	{
		checkLocked(p0, p1, p0, p1, (short)8);
		// While borrowing, the value first goes through the shared cell buffer. A cell is created
		// directly only when add returns false.
		if (isBorrowing()) {
			CellData2 cb = getCellBuffer();
			cb.m_value.setValue(p2);
			if (add(p0, p1, cb, true)) {
				return;
			}
		}

		FormattedCell f = newCell(p0, p1, false, true, true);
		f.setValue(p2);
	}

	public void setLotusEvaluation(boolean p0)
	{
		if (m_bLotusEvaluation != p0) {
			m_bLotusEvaluation = p0;
			m_book.modified(true);
			onLotusEvaluationChanged();
		}
	}

	public void setNumberDirect(int p0, int p1, double p2)
	{
		FormattedCell f = newCell(p0, p1, false, true, true);
		f.setValue(p2);
		// With precision-as-displayed, the stored value is then reduced to its displayed format.
		if (m_book.isPrecisionAsDisplayed()) {
			f.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), f);
		}
	}

	public void setNumber(int p0, int p1, double p2)
		throws EncryptionException, SheetException, LocalizedException
	{
		checkLocked(p0, p1, p0, p1, (short)8);
		if (isBorrowing()) {
			CellData2 cb = getCellBuffer();
			cb.m_value.setValue(p2);
			if (add(p0, p1, cb, true)) {
				return;
			}
		}

		setNumberDirect(p0, p1, p2);
	}

	public void setRowSummaryBeforeDetail(boolean p0)
	{
		m_rowInfo.setSummaryBelow(p0);
		invalidateAll(false, true);
	}

	public void setRowOutlineLevel(int p0, int p1, int p2, boolean p3)
		throws LocalizedException
	{
		// The row variant runs the same fixup sequence under the book lock.
		m_book.getLock();
		prepareFixups(true, false, p0, 0);
		m_rowInfo.adjustOutlineLevel(p0, p1, p2, p3);
		invalidateAll(false, true);
		fixupAnchors(true, false, p0, 0);
		m_book.releaseLock();
	}

}
