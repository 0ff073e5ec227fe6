package pivot;

import engine.ContextType;
import engine.SheetImpl;

/**
 * Hit test for the top header row of a pivot range on the view's sheet.
 */
class PivotHeaderRowHit extends HitTester {
    private PivotTable2 pivotRange;

    PivotHeaderRowHit(HitTestHost host) {
        super(host, (short) 27, ContextType.eContextPivotRange);
    }

    public boolean hit() {
        if (isEnabled()) {
            SheetImpl sheet = host.getView().getSheet();
            int pivotRangeCount = sheet.getPivotRangeCount();
            // Search the pivot ranges from the last one for a header row containing the hit point
            do {
                int i = pivotRangeCount;
                pivotRangeCount = i - 1;
                if (i <= 0) {
                    return false;
                }
                pivotRange = sheet.getPivotRangeImpl(pivotRangeCount);
            } while (!pivotRange.hasFieldButtons()
                    || pivotRange.getFirstDataRow() - pivotRange.getBounds().getRow1() <= 1 && pivotRange.getRowArea().getFieldCount2() != 0
                    || hitPoint.getRow() != pivotRange.getBounds().getRow1()
                    || hitPoint.getCol() < pivotRange.getFirstDataColumn() + pivotRange.getRowArea().getFieldCount2()
                    || hitPoint.getCol() > pivotRange.getBounds().getCol2()
                    || hitPoint.getRowEx() > pivotRange.getBounds().getRow1() + 0.4);
            return true;
        }
        return false;
    }
}
