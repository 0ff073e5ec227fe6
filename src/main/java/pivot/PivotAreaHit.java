/*
 * Decides whether the hit point lies on the leading edge of a selected area of one type in any
 * pivot range of the sheet. On a match it keeps the range and the area index. Ranges and their
 * areas are both searched from last to first, and a miss clears the kept range.
 */
package pivot;

import sheet.CellRange2;
import sheet.SheetEvent;
import sheet.RegionList;
import sheet.Worksheet;

class PivotAreaHit extends PivotHitBase {
    private PivotTable2 pivotRange;
    private short areaType;
    private int areaIndex;

    PivotAreaHit(PivotSelectionBase host, short areaType) {
        // Area type 3 gets hit code 26, and every other area type gets 27.
        super(host, areaType != 3 ? (short) 27 : (short) 26, SheetEvent.eContextPivotRange);
        this.areaType = areaType;
    }

    public boolean hit() {
        if (isGrouped()) {
            Worksheet sheet = getSSView().getSheet();
            int pivotRangeCount = sheet.getPivotRangeCount();
            ranges: while (true) {
                // Counts down with the old value in i. With 2 ranges, index 1 is tried, then index
                // 0, and then the loop breaks.
                int i = pivotRangeCount;
                pivotRangeCount = i - 1;
                if (i <= 0) {
                    break;
                }
                pivotRange = sheet.getPivotRangeImpl(pivotRangeCount);
                RegionList areas = pivotRange.getArea(areaType).getSelectedAreas();
                areaIndex = areas.getAreaCount();
                CellRange2 area;
                // Only the leading edge of an area counts: its top part, or its left part for area type 3
                do {
                    // When the areas of this range run out, the outer loop moves on to the
                    // previous range.
                    if (areaIndex-- <= 0) {
                        continue ranges;
                    }
                    area = areas.getArea(areaIndex);
                } while (!area.contains(position.getRow(), position.getCol())
                        || (areaType != 3 ? position.getRowEx() > area.getRow1() + 0.4 : position.getColEx() > area.getCol1() + 0.25));
                return true;
            }
        }
        pivotRange = null;
        return false;
    }
}
