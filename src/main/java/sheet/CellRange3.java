/*
 * Declares the operations a cell range must offer: comparison, containment, intersection and
 * subtraction against other ranges, positions or explicit bounds, plus its first and last rows and
 * columns and tests of its shape. Every method is abstract and the class holds no fields, so a
 * concrete subclass supplies all storage and behavior.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.ObjectUtil;

public abstract class CellRange3 extends ObjectUtil
{
    protected CellRange3()
    {
    }

    /**
     * Nothing is stored at this level, so the source range and copy info are accepted without
     * being read.
     */
    protected CellRange3(CellRange3 oRange, CopyInfo copyInfo)
    {
    }

    /**
     * These equals overloads do not override Object.equals(Object), so a call made through an
     * Object reference uses the inherited method instead.
     */
    public abstract boolean equals(CellRange3 range);

    public abstract boolean equals(CellRange2 range);

    public abstract boolean equals(int firstCol, int firstRow, int lastCol, int lastRow);

    public abstract boolean contains(AreaList areas);

    public abstract boolean contains(CellRange3 range);

    public abstract boolean contains(CellRange2 range);

    public abstract boolean contains(CellPosition cellPosition);

    public abstract boolean contains(int col, int row);

    public abstract boolean isContainedBy(int firstCol, int firstRow, int lastCol, int lastRow);

    public abstract boolean isContainedBy(CellRange3 range);

    public abstract boolean isContainedBy(CellRange2 range);

    public abstract boolean isWithinRows(int firstRow, int lastRow);

    public abstract boolean isWithinCols(int firstCol, int lastCol);

    public abstract boolean equals(CellPosition cellPosition);

    public abstract int getCol1();

    public abstract int getCol2();

    public abstract int getNrCols();

    public abstract int getNrRows();

    public abstract int getRow1();

    public abstract int getRow2();

    public abstract boolean intersects(int firstCol, int firstRow, int lastCol, int lastRow);

    public abstract boolean intersects(CellRange3 range);

    public abstract boolean intersects(CellRange2 range);

    public abstract boolean isInvalid();

    public abstract boolean isMultipleLevels();

    public abstract boolean isSingleCell();

    public abstract boolean isSingleCol();

    public abstract boolean isSingleRow();

    public abstract boolean isWholeCols();

    public abstract boolean isWholeRows();

    public abstract boolean isWholeSheet();

    /**
     * This returns nothing, so any adjustment must land in the passed position or in this range.
     */
    public abstract void putCellInRange(CellPosition cellPosition);

    /**
     * It is redeclared abstract so every concrete subclass must supply its own text form.
     */
    public abstract String toString();

    public abstract void nearestInRange(CellPosition cellPosition);

    public abstract CellRange2[] subtract(CellRange3 range);

    public abstract CellRange2[] subtract(CellRange2 range);

    /**
     * Unlike the forms that return an array, these write the pieces into an array the caller
     * supplies.
     */
    public abstract int subtract(CellRange3 range, CellRange3[] remainder);

    public abstract int subtract(CellRange2 range, CellRange2[] remainder);

	public abstract void subtract(CellPosition point);
}
