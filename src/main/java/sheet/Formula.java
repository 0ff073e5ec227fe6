package sheet;

/**
 * A parsed formula as cells, defined names, validations and conditional formats hold it. The calc
 * engine makes, evaluates, unparses and writes it (formula.CompiledFormula is its form); equal
 * formulas are shared, so a holder clones it before it changes it.
 */
public abstract class Formula
{
    /** Returns a copy for another cell, sheet or book as the copy options say. */
    public abstract Formula clone( CopyOptions options );

    /** Is this the formula of an array range? */
    public abstract boolean isArrayFormula();

    public abstract int getArrayRow1();
    public abstract int getArrayCol1();
    public abstract int getArrayRow2();
    public abstract int getArrayCol2();

    /** Makes this the formula of the array range row1:col1..row2:col2. */
    public abstract void setArrayRange( FormulaEngine engine, int row1, int col1, int row2, int col2 );

    /** Does the formula call the hyperlink function? */
    public abstract boolean isHyperlink();

    /** Must the formula be written as a formula of its own, never as a shared formula? */
    public abstract boolean isNoSharedFormulas();

    /** Marks the formula, and the names and books it refers to, as in use. */
    public abstract void setUsed();

    /** Did the last check find that the formula refers to other sheets, books or names? */
    public abstract boolean isHit();

    /**
     * For a formula that is one reference to a range, fills the range and returns true; the
     * sheet is given by get3dSheet.
     */
    public abstract boolean getRange( CellRange2 range );

    /** The index of the formula in the formula table of a file being written. */
    public abstract int getLegacyNewIndex();

    /** The sheet of the range that getRange gives, or null. */
    public abstract Worksheet get3dSheet();
}
