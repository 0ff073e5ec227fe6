package formula;

import app.binary.CellValue;
import app.binary.Calculator;
import app.binary.ChartData;
import app.binary.FormatGroup;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.filter.FilterContext;
import sheet.FormattedCell;
import sheet.Formula;
import sheet.Worksheet;

/**
 * This class matches values against a criterion - Text, Number or Logical. The
 * criterion is passed in once and all records are matched against it.
 */
class CriteriaMatcher extends ChartData {

	// operators; 0 to 5 are indices into s_criteria
	private static final short sLargeEq = 0;
	private static final short sSmallEq = 1;
	private static final short sTextNotEq = 2;
	private static final short sLarge = 3;
	private static final short sTextDefault = 4;
	private static final short sSmall = 5;
	private static final short sCellRef = 6;
	private static final short s_blank = 7;

	/** leading operators recognized in a criterion text */
	private static final short[][] s_criteria = {{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};

	/** Compare operator compiled from the criterion */
	private short operator;
	/** Decoded operand */
	private CriterionValue criterion;
	/** result of preparsing the criterion text with its comparator */
	private boolean preparsed;
	// if filter cell should be evaluated
	private boolean needsEvaluation;
	private int comparatorIndex;
	// column of the cell to match
	private short column;
	private CompiledFormula cellFormula;
	// the cell formula, saved while its result is matched
	private CompiledFormula savedFormula;
	private short savedOperator;

	// the comparator index, saved while the cell formula's result is matched
	private int savedComparatorIndex;
	private final LockGroup calcCtx;

	private final FilterContext context;

	private FormatGroup scanner;

	private boolean exactMatch;
	CriteriaMatcher(FilterContext dc, LockGroup cc) {
		context = dc;
		calcCtx = cc;
		// -1 marks a matcher that has no criterion yet.
		operator = -1; // not yet initialized
		criterion = new CriterionValue(this);
		scanner = new FormatGroup(cc);
		cellFormula = null;
		savedFormula = null;
		comparatorIndex = -1;
		savedOperator = 0;
	}

	/**
	 * Reinitialize
	 */
	public void clear() {
		operator = -1;
		criterion.clear();
		scanner.clear();
		cellFormula = null;
	}

	protected void setValue(Worksheet ws, CellValue v, short sUpper, boolean needEvaluation) {
		needsEvaluation = needEvaluation;
		operator = sTextDefault; // unless the text starts with an operator
		column = sUpper;
		cellFormula = null;
		if (v == null) {
			criterion.clear();
		} else if (v.isNumber()) {
			criterion.setValue(v.m_nNumber);
		} else if (v.isLogical()) {
			criterion.setValue(v.m_nNumber != 0.0);
		} else if (!v.isError()) {
			scanner.init(v.m_text);
			// look for a leading comparison operator
			boolean bAnyGroup = false;
			for (short i = 0; i < s_criteria.length; i++) {
				if (scanner.clipToken(s_criteria[i])) {
					operator = i;
					bAnyGroup = true;
					break;
				}
			}
			// The text stays a string criterion in three cases: Lotus mode without an operator,
			// plain equality that needs evaluation, or a remainder that does not parse as a
			// number.
			if ((ws.m_bLotusEvaluation && !bAnyGroup) || (operator == sTextDefault && needEvaluation)
					|| !criterion.stringToNumber(ws.m_book.getGroup(), scanner, null)) {
				FilterContext filter = getContext();
				// get one more string comparator
				int numComparators = filter.getNumComparators();
				int numComparatorsUsed = filter.getNumComparatorsUsed();
				// The shared comparator array grows by one only when every slot is in use.
				// Existing comparators are copied over.
				if (numComparators == 0 || numComparators <= numComparatorsUsed) {
					Calculator[] scArray = new Calculator[numComparatorsUsed + 1];
					if (numComparators > 0 && numComparatorsUsed >= 0)
						System.arraycopy(filter.getComparators(), 0, scArray, 0, numComparatorsUsed);
					scArray[numComparatorsUsed] = LocaleUtil.getStringComparator(null,
							calcCtx.getFormatLocale(), calcCtx.getUILocale());
					filter.setComparators(scArray);
				}
				// This matcher reserves the next comparator slot for itself.
				comparatorIndex = numComparatorsUsed;
				filter.setNumComparatorsUsed(numComparatorsUsed + 1);

				// Only the text after the operator is preparsed.
				char[] dummy = new char[scanner.getNrCharsLeft()];
				if (scanner.getNrCharsLeft() > 0)
					System.arraycopy(scanner.m_chars, scanner.m_nNext, dummy, 0, scanner.getNrCharsLeft());
				preparsed = filter.getComparator(comparatorIndex).preparse(dummy, dummy.length, true);
				// Exact matching applies only when the text had no leading operator.
				exactMatch = !bAnyGroup;
				criterion.setValue(scanner);
			}
		} else
			criterion.setError((short) (int) v.m_nNumber);
	}

	protected void setValueNoEval(Worksheet ws, CellValue v, short sUpper) {
		setValue(ws, v, sUpper, false);
	}

	protected void setCellRef(Formula q, short sUpper) {
		operator = sCellRef;
		cellFormula = (CompiledFormula) q;
		column = sUpper;
		needsEvaluation = false;
	}

	protected void setBlank() {
		operator = s_blank;
	}

	/**
	 * get the Operator
	 */
	protected short getOperator() {
		return operator;
	}

	/**
	 * Returns flag if filter cell should be evaluated
	 */
	protected boolean isEvaluate() {
		return needsEvaluation;
	}

	/**
	 * Returns the result of preparsing the criterion text
	 */
	protected boolean usesComparatorFlag() {
		return preparsed;
	}

	protected boolean isExactMatch() {
		return exactMatch;
	}

	protected int getComparatorIndex() {
		return comparatorIndex;
	}

	/**
	 * Match record and field.
	 */
	protected boolean matches(int compareRow, int maindRow, Worksheet ws) {
		// this implements the matching of database records with filters
		int mainType;
		boolean lotusEvaluation = ws.m_bLotusEvaluation;
		savedFormula = null;
		try {
			// The formula is evaluated for this row. A logical or non-value result decides at
			// once. A number or text result becomes the criterion, matched by equality without a
			// comparator.
			if (operator == sCellRef) { // compare cell to criterion
				final RelatedBooks related = (RelatedBooks) ws.m_book.m_relatedBooks;
				ResultValue vr;
				if (related.hasCalcContext) {
					FormulaEvaluator cc = related.calcContext;
					try {
						cc.evaluate(cellFormula, ws, compareRow, maindRow);
					} catch (InterruptedException e) {
						// keep the interrupt status and reject the row
						Thread.currentThread().interrupt();
						cc.getPostDecVal();
						return false;
					}
					vr = cc.getPostDecVal();
					vr.checkValue(cc);
				} else {
					vr = (ResultValue) ws.m_book.getCalcEngine().evaluate(
							cellFormula, ws, compareRow, maindRow, true);
				}
				mainType = classify(lotusEvaluation, vr);
				if (mainType > -1) // a logical or non-value result decides directly
					return mainType != 0;
				criterion.copy(vr);
				savedFormula = cellFormula;
				savedOperator = operator;
				savedComparatorIndex = comparatorIndex;
				comparatorIndex = -1;
			}
			if (operator == s_blank) {
				return false;
			}
			// don't take a criterium if filter is blank
			if (criterion.isText() && criterion.m_text.length() == 0
					&& operator != sTextDefault && operator != sTextNotEq) {
				return false;
			}
			FormattedCell oField = ws.getCell(compareRow, column);
			if (oField == null || oField.isEmpty()) {
				/*
				 * additional check for empty strings
				 */
				return (operator == sTextNotEq && criterion.isText() && criterion.m_text
						.length() > 0)
						|| (operator == sTextDefault && criterion.isText() && criterion.m_text
								.length() == 0);
			}

			if (!lotusEvaluation) {
				// On a type mismatch, "<>" matches. Anything else fails, except an evaluated text
				// criterion with the default operator that was not preparsed.
				if (oField.getType() != criterion.getType()) {
					if (operator == sTextNotEq)
						return true;
					else if (!((criterion.isText() && needsEvaluation)
							&& !preparsed && operator == sTextDefault))
						return false;
				}
			} else {
				switch (oField.getType()) {
				case 1:
					if (criterion.getType() != 1 && criterion.getType() != 3)
						return false;
					break;
				case 2:
					if (criterion.getType() != 2)
						return false;
					break;
				case 3:
					if (criterion.getType() != 1 && criterion.getType() != 3)
						return false;
					if (criterion.getType() != 4)
						return false;
					break;
				case 4:
					if (criterion.getType() != 4)
						return false;
					break;
				}
			}
			// r orders the criterion against the field, so "<5" (sLarge) matches field 3 because r
			// > 0.
			int r = criterion.compare(oField, calcCtx);

			switch (operator) {
			case sTextDefault:
			case sCellRef:
				return r == 0;
			case sLarge:
				return r > 0;
			case sSmallEq:
				return r <= 0;
			case sLargeEq:
				return r >= 0;
			case sTextNotEq:
				return r != 0;
			case sSmall:
			default:
				return r < 0;
			}
		} finally {
			// Runs on every return, restoring the cell reference state that was replaced while its
			// result was matched.
			if (savedFormula != null) {
				cellFormula = savedFormula;
				operator = savedOperator;
				savedFormula = null;
				comparatorIndex = savedComparatorIndex;
				reset();
			}
		}
	}

	/**
	 * Maps a logical result to 1 or 0, numbers and text to -1 and anything else
	 * to 0.
	 */
	private int classify(boolean b, ResultValue vr) {
		if (vr.isLogical())
			return vr.isTrue() ? 1 : 0;
		else if (vr.isNumber() || vr.isText()) return -1;
		else return 0;
	}

	protected void reset() {
	}

	protected FilterContext getContext() {
		return context;
	}

}
