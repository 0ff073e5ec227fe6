/*
 * Hit-tests a grouped pivot selection position against the page-area cells of the sheet's pivot
 * tables. When there is a hit, it remembers the table, its page layout and the index of the area
 * that was hit. hit returns true only when the position is on an area's first row, one column to
 * the right of that area's first column. In every other case it clears the remembered table and
 * layout and returns false.
 */
package pivot;

import sheet.CellRange3;
import sheet.RegionList;
import sheet.SheetEvent;
import sheet.Worksheet;

class PivotHitTester extends PivotHitBase {

   private PivotTable2 pivotRange;
   private PageAreaLayout pageLayout;
   private int areaIndex;
   private boolean extendSelection;


   PivotHitTester(PivotSelectionBase posLeftCol) {
      super(posLeftCol, (short)26, SheetEvent.eContextPivotRange);
   }

   public boolean hit() {
      boolean hit = false;
      if(super.isGrouped()) {
         // Extending applies only when Control is held and the current selection already has more
         // than one range.
         this.extendSelection = this.isControlDown() && getSSView().getSelection().hasMultipleRanges();
         Worksheet sheet = this.book.getSheetViewInfo().getSheet();
         int row = this.position.getRow();
         int col = this.position.getCol();
         // Without extending, the search is skipped when Control is held or the position lies more
         // than a quarter of a column into its cell; for example, column 3.3 is 0.3 in, which is
         // over 0.25, so there is no hit.
         if(!this.extendSelection && (this.position.getColEx() - (double)col > 0.25D || this.isControlDown())) {
            this.pivotRange = null;
            this.pageLayout = null;
         } else {
            int hitRangeCount = sheet.getPivotRangeCount();

            // Tables are searched from last to first. The first hit returns true with pivotRange,
            // pageLayout and areaIndex left set for the caller.
            while(hitRangeCount-- > 0) {
               this.pivotRange = sheet.getPivotRangeImpl(hitRangeCount);
               this.pageLayout = this.pivotRange.getPageArea();
               RegionList pageAreas = this.pageLayout.getSelectedAreas();
               this.areaIndex = -1;

               int caRow = pageAreas.getAreaCount();
               while(caRow-- > 0) {
                  CellRange3 ca = pageAreas.getAreaConst(caRow);
                  // For example, an area whose first cell is at row 5, column 2 is hit by a
                  // position at row 5, column 3.
                  if(row == ca.getRow1() && col == ca.getCol1() + 1) {
                     this.areaIndex = caRow;
                     break;
                  }
               }

               if(this.areaIndex >= 0) {
                  return true;
               }
            }
         }
      }

      this.pivotRange = null;
      this.pageLayout = null;
      return hit;
   }
}
