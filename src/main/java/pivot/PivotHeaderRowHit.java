/*
 * Tests whether the hit point lies in the top row of a pivot range, to the right of the row-field
 * columns. Ranges are searched from last to first, and the last range examined stays in
 * pivotRange.
 */
package pivot;

import sheet.SheetEvent;
import sheet.RegionList;
import sheet.Worksheet;

class PivotHeaderRowHit extends PivotHitBase {
    private PivotTable2 pivotRange;

    PivotHeaderRowHit(PivotSelectionBase host) {
        super(host, (short) 27, SheetEvent.eContextPivotRange);
    }

    public boolean hit() {
        if (isGrouped()) {
            Worksheet sheet = getSSView().getSheet();
            int pivotRangeCount = sheet.getPivotRangeCount();
            // Search the pivot ranges from the last one for a header row containing the hit point
            do {
                int i = pivotRangeCount;
                pivotRangeCount = i - 1;
                if (i <= 0) {
                    return false;
                }
                // A range is skipped when it has no field buttons, or when its data starts at most
                // one row below its top while it has row fields. It is also skipped when the point
                // is not on its top row, lies left of the first data column plus the row-field
                // count, lies right of its last column, or lies more than 0.4 past the top row.
                pivotRange = sheet.getPivotRangeImpl(pivotRangeCount);
            } while (!pivotRange.hasFieldButtons()
                    || pivotRange.getFirstDataRow() - pivotRange.getBounds().getRow1() <= 1 && pivotRange.getRowArea().getFieldCount2() != 0
                    || position.getRow() != pivotRange.getBounds().getRow1()
                    || position.getCol() < pivotRange.getFirstDataColumn() + pivotRange.getRowArea().getFieldCount2()
                    || position.getCol() > pivotRange.getBounds().getCol2()
                    || position.getRowEx() > pivotRange.getBounds().getRow1() + 0.4);
            return true;
        }
        return false;
    }
}
