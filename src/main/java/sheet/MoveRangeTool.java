package sheet;

import app.paint.ObjectBounds;
import view.MouseHandler;

/**
 * Mouse tool that starts a range move when the pointer is on the border of the only selected area.
 */
class MoveRangeTool extends MouseHandler implements ObjectMarker {


  CellPosition origin = new CellPosition();
  CellPosition movePoint = new CellPosition();
  CellPosition bottom = new CellPosition();
  CellPosition copy = new CellPosition();
  CellPosition l = new CellPosition();
  CellPosition h = new CellPosition();
  CellRange2 areaCopy = new CellRange2();


  public boolean hit() {

    BookView2 view = (BookView2)controller.getView();
    Selection selection = view.getSelection();
    SheetController ub = (SheetController)controller;

    boolean res = false;
    ObjectBounds r = new ObjectBounds();


    // Moving is only possible for a single showable area while not editing
    if (view.getSheetViewInfo().isAllowMoveRange() && selection.isShowableSelection() && !BookView2.isEditingDisabled()
        && !ub.isEditing() && selection.getAreaCount() == 1) {
      // l and h keep the area's top-left and bottom-right corners for the drag.
      CellRange3 area = selection.getAreaConst(0);

      copy.copy(selection.getActiveCellConst());
      l.set(area.getRow1(), area.getCol1());
      h.set(area.getRow2(), area.getCol2());

      areaCopy.copy(area);
      origin.set(0, 0);


      // set x to current x value
      int x = getX();
      int y = getY();

      // Get correct pane that x, y is in
      int pane = view.getPane(x, y);

      // Works only when the pointer lies in a pane and the area is visible there. r receives the
      // area's on-screen rectangle.
      if (pane >= 0 && view.getPainter(pane, 127).rangeToVisibleRect(areaCopy.getRow1(), areaCopy.getCol1(),
              areaCopy.getRow2(), areaCopy.getCol2(), r, true, true)) {
        
        // Widen the bounds slightly so the border is easier to hit
        if (r.left > x && r.left - x < 4) {
          // A pointer up to 3 px outside an edge is pulled onto that edge. With r.left at 100, x
          // 97 counts and x 96 does not. right and bottom are exclusive, hence the -1.
          r.left = x;
        } else if (x > r.right - 1 && x - (r.right - 1) < 4) {
          r.right = x + 1;
        }

        if (r.top > y && r.top - y < 4) {
          r.top = y;
        } else if (y > r.bottom - 1 && y - (r.bottom - 1) < 4) {
          r.bottom = y + 1;
        }

        // Check that x,y is in rect
        if (r.ptInRect(x, y) &&
                // and lies on its border
                (x == r.left || x == r.right - 1 || y == r.top || y == r.bottom - 1)) {

          // Start from the active cell, move to the cell under the pointer, then clamp into the
          // area. The grip cell therefore always lies inside the selection.
          bottom.copy(copy);

          view.getPainter(pane, 0).layoutRange(x, y, bottom, false, false);

          area.putCellInRange(bottom);

          movePoint.copy(bottom);

          origin.set(0, 0);
          res = true;

        }
      }

    }

    return res;
  }

  MoveRangeTool(SheetController controller) {
    super(controller, (short) 29, true);
  }

}
