/*
 * Holds a rectangular block of cells as two corners, row1/col1 and row2/col2, plus two worksheet
 * references. The constructors build a single cell, explicit corners or a copy of a CellRange3,
 * and afterward only the second corner can change, through its setters.
 */
package sheet;

public class CellRange {

    protected int row1;
    protected int col1;
    protected int row2;
    protected int col2;
    protected Worksheet2 worksheet;
    /**
     * Each constructor that takes one sheet stores it in both worksheet and sheetRef; only the
     * six-argument constructor lets the two differ.
     */
    protected Worksheet2 sheetRef;

    /**
     * Single-cell range: both corners name the same cell and both sheet references stay null.
     */
    public CellRange(int row, int col) {
        this.row2 = this.row1 = row;
        this.col2 = this.col1 = col;
    }

    public CellRange(int row1, int col1, int row2, int col2, Worksheet2 sheet) {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.sheetRef = this.worksheet = sheet;
    }

    public CellRange(int row1, int col1, int row2, int col2, Worksheet2 worksheet, Worksheet2 sheetRef) {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.worksheet = worksheet;
        this.sheetRef = sheetRef;
    }

    public CellRange(int row, int col, Worksheet2 sheet) {
        this(row, col);
        this.sheetRef = this.worksheet = sheet;
    }

    /**
     * Copies only the corners, so worksheet and sheetRef are left null.
     */
    public CellRange(CellRange3 range) {
        this.row1 = range.getRow1();
        this.col1 = range.getCol1();
        this.row2 = range.getRow2();
        this.col2 = range.getCol2();
    }

    public CellRange(CellRange3 range, Worksheet2 sheet) {
        this(range);
        this.sheetRef = this.worksheet = sheet;
    }

    public int getCol1() {
        return this.col1;
    }

    public int getCol2() {
        return this.col2;
    }

    public int getRow1() {
        return this.row1;
    }

    public int getRow2() {
        return this.row2;
    }

    public void setCol2(int col2) {
        this.col2 = col2;
    }

    public void setRow2(int row2) {
        this.row2 = row2;
    }
}
