/*
 * Holds where a pivot table goes: either an existing table, or a target cell plus a source range
 * for a new one. The setters only record values. resolve returns the existing table, or builds and
 * registers a table the first time it is called, then keeps it.
 */
package pivot;

import sheet.Book;
import sheet.CellPosition;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.FormulaEngine;
import sheet.Worksheet;
import sheet.Worksheet2;

import app.binary.LocalizedException;

/**
 * Where a pivot table goes: an existing table, or a new one at a cell of a sheet over a range of
 * source data.
 */
public class PivotRangeDefImpl implements PivotRangeDef
{
    private PivotTable2 pivotRange;
    private Worksheet sourceSheet;
    private Worksheet targetSheet;
    private int row;
    private int col;
    /**
     * Null when no source range is known; resolve then throws instead of building a table.
     */
    private CellRange2 sourceArea;

    PivotRangeDefImpl(PivotTable2 existing)
    {
        pivotRange = existing;
        // An existing table's own sheet serves as both source and target, and its top-left corner
        // gives the row and column.
        sourceSheet = targetSheet = existing.getSheet();
        row = existing.getBounds().getRow1();
        col = existing.getBounds().getCol1();
        sourceArea = null;
    }

    PivotRangeDefImpl(Worksheet sourceSheet, CellPosition position, Worksheet targetSheet, CellRange3 sourceArea)
    {
        this.sourceSheet = sourceSheet;
        this.targetSheet = targetSheet;
        row = position.getRow();
        col = position.getCol();
        // Wraps a given range in a CellRange2; passing null leaves no source.
        this.sourceArea = sourceArea != null ? new CellRange2(sourceArea) : null;
    }

    protected void setPivotRange(PivotTable2 table) { pivotRange = table; }

    public void setSource(Worksheet2 sheet, int row1, int col1, int row2, int col2)
    {
        sourceSheet = (Worksheet)sheet;
        sourceArea = new CellRange2(row1, col1, row2, col2);
    }

    public void setLocation(Worksheet2 sheet, int row, int col)
    {
        targetSheet = (Worksheet)sheet;
        this.row = row;
        this.col = col;
    }

    /**
     * When no target sheet is set, the new table goes on the source sheet.
     */
    protected Worksheet getLocationSheet() { return targetSheet != null ? targetSheet : sourceSheet; }
    protected int getLocationRow() { return row; }
    protected int getLocationColumn() { return col; }

    /**
     * The table of the definition. Without one, a new table is made at the location, over a new
     * cache of the source range, and filled from it.
     */
    protected PivotTable2 resolve(PivotTable2 selected) throws LocalizedException
    {
        if (pivotRange != null)
            return pivotRange;
        // A definition without a table needs a source range and a non-negative cell; for example,
        // a row of -1 is rejected here.
        if (sourceArea == null || row < 0 || col < 0)
            throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        Worksheet sheet = getLocationSheet();
        Book book = sheet.getBook();
        FormulaEngine engine = book.getCalcEngine();
        // The source range becomes a formula and then a consolidation range, over which a new
        // cache is built and added to the book's pivot group.
        DataCache cache = new DataCache(book, engine.getConsolidationRange(sourceSheet, engine.areaToFormula(sourceSheet, book, sourceArea), false, true));
        book.getPivotGroupImpl().addCache(cache);
        pivotRange = new PivotTable2(book, sheet, cache);
        // The new table starts as one cell: after setLocation(sheet, 3, 2), its bounds are row 3
        // to 3 and column 2 to 2, and its data rows and first data column begin there too.
        pivotRange.setBounds(row, col, row, col);
        pivotRange.setFirstDataRow(row);
        pivotRange.setLastDataRow(row);
        pivotRange.setFirstDataColumn(col);
        // The table is added to its sheet before the cache refreshes.
        sheet.addPivotRange(pivotRange);
        cache.refreshFromOwner();
        // pivotRange is now set, so a later call returns this same table.
        return pivotRange;
    }
}
