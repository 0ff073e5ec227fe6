/*
 * Decides whether the mouse lies close enough to a row boundary to start a row resize, and stores
 * that boundary's row index, position and row height in fields.
 */
package sheet;

/**
 * Control for resizing rows by dragging near a row border
 */
class ResizeTool extends SheetControl {
  /**
   * The tolerance in pixels around a row border that counts as a hit
   */
  private static int tolerance = 4;

  int delta;
  int pos;
  int endPos;
  int size;
  int index;

  /**
   * Possible to resize?
   */
  @Override
  public boolean hit() {
    // Control and shift held together never start a resize.
    if (controller.isControlDown() && controller.isShiftDown()) {
      return false;
    }

    BookView2 view = (BookView2)getView();
    boolean res = false;
    int x = getX();
    int y = getY();

    // At or above the first row's start plus the tolerance, y is used as is; further down it is
    // moved up by the tolerance for the pane lookup, so y 40 becomes 36.
    int yTol = y <= view.getPainter(3, 127).m_rowList.startPos + tolerance ? y : y - tolerance;

    int pane = view.getPane(x, yTol);

    if (pane >= 0) {
      SheetGridPainter painter = view.getPainter(pane, 127);

      // Set column list
      SheetLayout sl = painter.m_colList;

      SheetController ub = (SheetController)controller;

      if (!ub.isEditing()) {

        // Within the column list bounds
        if (x >= sl.startPos && x <= sl.startBreak) {

          // Row list
          sl = painter.m_rowList;

          // i == -1 tests the boundary at startBreak, with index -1 and size startBreak -
          // startPos; every other i tests the lastRow edge of cell i.
          for (int i = -1; i < sl.cellCount; i++) {

            // Calculate parameters
            if (i == -1) {
              index = -1;

              pos = endPos = sl.startBreak;

              size = sl.startBreak - sl.startPos;
            } else {
              index = sl.cells[i].firstCol;

              endPos = pos = sl.cells[i].lastRow;

              size = sl.cells[i].getHeight();
            }

            // In tolerance?
            delta = y - pos;

            int minVal = -tolerance;
            int maxVal = tolerance;

            // The window is at most the tolerance on each side, narrowed to just under half this
            // row's height above and half the next row's height below; rows of 6 pixels give
            // -2..2.
            int tol = -(size / 2 - 1);

            if (tol > minVal) {
              minVal = tol;
            }

            if (i != sl.cellCount - 1) {
              tol = sl.cells[i + 1].getHeight() / 2 - 1;

              if (tol < maxVal) {
                maxVal = tol;
              }
            }

            if (delta >= minVal && delta <= maxVal) {

              // Below the boundary, rows after index that are not visible are stepped over while
              // index stays within getMaxRow and at or above frozenStart, and size becomes 0.
              while (delta > 0 && index < sl.getMaxRow() && index >= sl.frozenStart
                      && !sl.isRowVisible(index + 1)) {

                index++;

                size = 0;
              }
              res = true;

              break;
            }
          }
        }
      }
    }

    return res;
  }

  ResizeTool(SheetController controller) {
    super(controller, (short) 24, false);
  }

}
