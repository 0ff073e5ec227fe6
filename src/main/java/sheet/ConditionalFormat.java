/*
 * Holds one conditional-format rule for a worksheet. The rule is a cell style it inherits, plus a
 * type, an operator and up to two formulas, each kept in an inner CalcFormulaContainerImpl.
 * evaluate runs the formulas through the book's calc engine at a given cell. A type 2 rule reads
 * the result of formula 1 as a logical. A type 1 rule compares the cell's value with the results
 * using operators 1 to 8. When a rule matches, applyFormat lays the font, border and pattern parts
 * the rule defines over a CellStyle. setType and setOperator keep the operator in step with the
 * type, and Array stores rules in a sparse array.
 */
package sheet;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.paint.Font;
import formula.ResultValue;

public class ConditionalFormat extends CellFormatStyle
{
    /**
     * Formula containers for the rule. Formula 2 is read only by the between and not-between
     * operators 1 and 2 of a type 1 rule.
     */
    public CalcFormulaContainerImpl m_formula1;
    public CalcFormulaContainerImpl m_formula2;
    /**
     * 1 compares the cell with the formula values, 2 reads formula 1 as a logical, and any other
     * type never matches in evaluate.
     */
    private short type;
    private short operator;
    /**
     * Result objects are taken from the calc engine on first use and reused by every later
     * evaluate call. They are transient, and copy does not carry them over.
     */
    transient CellValue value1;
    transient CellValue value2;
    /**
     * Cached Class for Array's constructor, loaded on first use.
     */
    static Class mfClass;
    
    /**
     * The book lock is held while the base format is built and its used flags are set. releaseLock
     * sits after the try, so a Throwable from the setters is dropped before the lock is released.
     */
    public CellFormat getCellFormat() {
        final Book wb = this.getBook();
        wb.getLock();
        final CellFormat format = super.getCellFormat();
        try {
            format.setUndefinedAlwaysAllowed(true);
            format.setUsed((short)2, true);
            format.setUsed((short)3, true);
            format.setUsed((short)5, true);
            format.setUsed((short)4, true);
            format.setUsed((short)6, true);
            format.setUsed((short)13, true);
            format.setUsed((short)14, true);
            format.setUsed((short)15, true);
        }
        catch (Throwable t) {}
        wb.releaseLock();
        return format;
    }
    
    public short getType() {
        return this.type;
    }
    
    public short getOperator() {
        return this.operator;
    }
    
    /**
     * Only a type 1 rule keeps the operator it is given; any other type stores 0 instead. For
     * example, a type 2 rule given t = 5 ends with operator 0. Passing the current operator
     * changes nothing.
     */
    public void setOperator(final short t) {
        if (t != this.operator) {
            switch (this.type) {
                case 1: {
                    this.operator = t;
                    break;
                }
                default: {
                    this.operator = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * A new type resets the operator: type 2 gets 0 and any other type gets 1, which evaluate
     * reads as between. Setting the type it already has keeps the current operator.
     */
    public void setType(final short t) {
        if (t != this.type) {
            this.type = t;
            switch (this.type) {
                case 2: {
                    this.operator = 0;
                    break;
                }
                default: {
                    this.operator = 1;
                    break;
                }
            }
        }
    }
    
    public boolean isEmpty() {
        // A rule is empty with no formula at all, or with no font, border or pattern defined. The
        // non-short-circuit | runs all three checks.
        return (this.m_formula1.m_formula == null && this.m_formula2.m_formula == null) || !(this.isFontDefined() | this.isBorderDefined() | this.isPatternDefined());
    }
    
    /**
     * For an undo or a copy between sheets the new rule is built on the destination sheet;
     * otherwise it stays on this rule's sheet.
     */
    public CopyableContainer newInstance(final CopyInfo context) {
        final CopyOptions co = CopyOptions.getCopyInfo(context, null);
        final Worksheet sheet = (co.isUndo() || co.isCopyBetweenSheets()) ? co.getDstSheet() : this.getSheet();
        return new ConditionalFormat(sheet);
    }
    
    /**
     * Formulas are cloned with the copy options instead of shared, and a missing formula stays
     * null. The cached value1 and value2 are not touched.
     */
    public void copy(final CopySource src, final CopyInfo context) {
        super.copy(src, context);
        final ConditionalFormat fmt = (ConditionalFormat)src;
        final CopyOptions copyInfo = CopyOptions.getCopyInfo(context, null);
        this.type = fmt.type;
        this.operator = fmt.operator;
        this.m_formula1.m_formula = ((fmt.m_formula1.m_formula == null) ? null : fmt.m_formula1.m_formula.clone(copyInfo));
        this.m_formula2.m_formula = ((fmt.m_formula2.m_formula == null) ? null : fmt.m_formula2.m_formula.clone(copyInfo));
    }
    
    public boolean equals(final CopySource src) {
        if (!(src instanceof ConditionalFormat)) {
            return false;
        }
        final ConditionalFormat fmt = (ConditionalFormat)src;
        // Formulas are compared by reference, so two rules holding separately parsed but equal
        // formulas are not equal.
        return this.type == fmt.type && this.operator == fmt.operator && this.m_formula1.m_formula == fmt.m_formula1.m_formula && this.m_formula2.m_formula == fmt.m_formula2.m_formula && super.equals(src);
    }
    
    public int compare(final CopySource src) {
        // Gives no ordering: 0 means equal and 1 means anything else.
        return this.equals(src) ? 0 : 1;
    }
    
    /**
     * Returns whether the rule matches the cell at row/col. The result is false when there is no
     * calc engine, when a type 1 rule gets a null bc or an error, and for unknown types or
     * operators. value1 is taken from the engine once and reused, so with no formula 1 the last
     * evaluated value remains.
     */
    boolean evaluate(final FormattedCell bc, final int row, final int col) {
        boolean result = false;
        // Without a calc engine, result stays false.
        final FormulaEngine ei = this.getBook().m_cache.getCalcEngine();
        if (ei != null) {
            if (this.value1 == null) {
                this.value1 = (CellValue)ei.getValue();
            }
            // The formula is evaluated at the cell's own row and column, so a relative reference
            // gives a different value for each cell. The result is copied into the reused value1.
            if (this.m_formula1.m_formula != null) {
                ((ResultValue)this.value1).copy(ei.evaluate(this.m_formula1.m_formula, this.getSheet(), row, col, true));
            }
            switch (this.type) {
                case 2: {
                    result = this.value1.getLogical(this.getBook().getGroup());
                    break;
                }
                case 1: {
                    // an error, in the cell or in a value, satisfies no operator
                    if (bc == null || bc.isError() || this.value1.isError()) {
                        break;
                    }
                    // The sign follows cell minus value. A cell of 10 against a formula value of 5
                    // gives a positive result, which satisfies operators 5 and 7.
                    final int compare = this.compareCell(bc, this.value1);
                    switch (this.operator) {
                        case 3: {
                            if (compare == 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (compare != 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (compare > 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (compare < 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (compare >= 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (compare <= 0) {
                                result = true;
                                break;
                            }
                            break;
                        }
                        // The two tests accept the formula values in either order. With formula 1
                        // = 10, formula 2 = 1 and a cell of 5, compare is negative and compareNext
                        // is positive, so the second test sets result to true.
                        case 1:
                        case 2: {
                            // between / not between the two formula values
                            if (this.value2 == null) {
                                this.value2 = (CellValue)ei.getValue();
                            }
                            if (this.m_formula2.m_formula != null) {
                                ((ResultValue)this.value2).copy(ei.evaluate(this.m_formula2.m_formula, this.getSheet(), row, col, true));
                            }
                            // An error in formula 2 leaves result false for both operator 1 and
                            // operator 2.
                            if (this.value2.isError()) {
                                break;
                            }
                            final int compareNext = this.compareCell(bc, this.value2);
                            if ((compare >= 0 && compareNext <= 0) || (compareNext >= 0 && compare <= 0)) {
                                result = true;
                            }
                            // Operator 2 inverts the between test: a cell of 5 with bounds 1 and
                            // 10 then gives false.
                            if (this.operator == 2) {
                                result = !result;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Compares the cell with a value of the rule as a formula does: numbers below text below
     * logicals, text without case, and an empty value as 0, or as "" against text.
     */
    private int compareCell(final CellValue cell, final CellValue value) {
        return blankAs(cell, value).compare(this.getBook().getGroup(), blankAs(value, cell), true, true);
    }
    
    /**
     * A non-empty v is returned as is. An empty v is swapped for a fresh value typed after the
     * other side: text when the other side is text, zero otherwise. This lets an empty cell meet 0
     * in a numeric comparison.
     */
    private static CellValue blankAs(final CellValue v, final CellValue other) {
        if (!v.isEmpty()) {
            return v;
        }
        final CellValue blank = new CellValue();
        if (other.isText()) {
            blank.setText("");
        }
        else {
            blank.setZero();
        }
        return blank;
    }
    
    /**
     * Only the parts the rule defines are written into fmt, and the matching m_bUse flags are set.
     * The font is replaced by a clone before its fields are set. Any underline style other than 0
     * becomes true.
     */
    void applyFormat(final CellStyle fmt) {
        if (this.isFontDefined()) {
            fmt.m_font = (Font)fmt.m_font.clone(this.getSheet().m_book.getNullCopyInfo());
            if (this.isFontStyleDefined()) {
                fmt.m_font.m_bBold = this.isFontBold();
                fmt.m_font.m_bItalic = this.isFontItalic();
            }
            if (this.isFontStrikeoutDefined()) {
                fmt.m_font.m_bStrikeout = this.isFontStrikeout();
            }
            if (this.isFontUnderlineDefined()) {
                fmt.m_font.m_bUnderline = (this.getFontUnderline() != 0);
            }
            if (this.isFontColorDefined()) {
                fmt.m_font.m_nPalIndex = this.getFontColor();
            }
            fmt.m_bUseFont = true;
        }
        // Each side's style and color are copied as a pair, and sides the rule leaves undefined
        // keep fmt's values.
        if (this.isBorderDefined()) {
            if (this.isTopBorderDefined()) {
                fmt.m_border.m_nTopStyle = this.getBorder().m_nTopStyle;
                fmt.m_border.m_nTopColor = this.getBorder().m_nTopColor;
            }
            if (this.isLeftBorderDefined()) {
                fmt.m_border.m_nLeftStyle = this.getBorder().m_nLeftStyle;
                fmt.m_border.m_nLeftColor = this.getBorder().m_nLeftColor;
            }
            if (this.isBottomBorderDefined()) {
                fmt.m_border.m_nBottomStyle = this.getBorder().m_nBottomStyle;
                fmt.m_border.m_nBottomColor = this.getBorder().m_nBottomColor;
            }
            if (this.isRightBorderDefined()) {
                fmt.m_border.m_nRightStyle = this.getBorder().m_nRightStyle;
                fmt.m_border.m_nRightColor = this.getBorder().m_nRightColor;
            }
            fmt.m_bUseBorder = true;
        }
        // A fill pattern of 0 skips the whole pattern part, its colors included, even when the
        // pattern is defined.
        if (this.isPatternDefined() && this.getFillPattern() != 0) {
            if (this.isFillPatternDefined()) {
                fmt.m_nFillPattern = this.getFillPattern();
            }
            if (this.isPatternFGDefined()) {
                fmt.m_nFGColor = this.getFGColor();
            }
            if (this.isPatternBGDefined()) {
                fmt.m_nBGColor = this.getBGColor();
            }
            fmt.m_bUsePattern = true;
        }
    }
    
    public String toString() {
        return super.toString();
    }
    
    public void setFormulasAsUsed() {
        if (this.m_formula1.m_formula != null) {
            this.m_formula1.m_formula.setUsed();
        }
        if (this.m_formula2.m_formula != null) {
            this.m_formula2.m_formula.setUsed();
        }
    }
    
    /**
     * A new rule starts as type 1 with operator 1, a between test, and with two empty formula
     * containers bound to this rule.
     */
    public ConditionalFormat(final Worksheet2 sheet) {
        super((Worksheet) sheet);
        this.m_formula1 = this.new CalcFormulaContainerImpl();
        this.m_formula2 = this.new CalcFormulaContainerImpl();
        this.type = 1;
        this.operator = 1;
    }
    
    /**
     * Returns null, after printing the stack trace, when the class cannot be found.
     */
    static Class loadClass(final String s) {
        Class clazz = null;
        try {
            clazz = Class.forName(s);
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return clazz;
    }
    
    /**
     * Gives the FormulaHolder interface access to one of the rule's formulas. The sheet comes from
     * the owning rule, and no change count is kept.
     */
    public class CalcFormulaContainerImpl implements FormulaHolder
    {
        public Formula m_formula;
        private final ConditionalFormat outer;
        
        public Formula getFormula() {
            return this.m_formula;
        }
        
        public Worksheet getSheet() {
            return this.outer.getSheet();
        }
        
        /**
         * Puts f in place and hands back the formula it replaced, which may be null.
         */
        public Formula swapFormula(final Formula f) {
            final Formula fOld = this.m_formula;
            this.m_formula = f;
            return fOld;
        }
        
        /**
         * Sets the formula from its text, written as for the cell at row and col; null clears it.
         */
        public void setFormula(final String text, final int row, final int col) throws LocalizedException {
            this.m_formula = FormulaValue.parseFormula(getBook(), text, row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
        }
        
        public boolean hasChangeCount() {
            return false;
        }
        
        public void setLastChangeCount(final int n) {
        }
        
        public CalcFormulaContainerImpl() {
            this.outer = ConditionalFormat.this;
        }
    }
    
    /**
     * Sparse array of rules. setItems keeps a typed reference to the same backing array, so get
     * needs no cast.
     */
    public static class Array extends SparseArray
    {
        private ConditionalFormat[] items;
        
        public CopyableContainer newInstance(final CopyInfo context) {
            return new Array();
        }
        
        protected void setItems(final Object[] items) {
            super.setItems(items);
            this.items = (ConditionalFormat[])items;
        }
        
        public ConditionalFormat get(final int index) {
            return this.items[index];
        }
        
        public Array() {
            // The ConditionalFormat class is loaded once and shared through mfClass.
            super((ConditionalFormat.mfClass != null) ? ConditionalFormat.mfClass : (ConditionalFormat.mfClass = loadClass("sheet.ConditionalFormat")));
        }
    }
}
