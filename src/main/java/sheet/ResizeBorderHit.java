/*
 * Hit test for a column border under the pointer, checked over each pane's column cells. When x is
 * within a tolerance of a border, hit records the border's position, the cell before it and its
 * width and offset in the fields, then returns true. Otherwise it returns false.
 */
package sheet;

class ResizeBorderHit extends SheetControl {
    /**
     * Allowed distance on each side of a border, in the units of getX.
     */
    private static int borderTolerance = 4;
    int columnIndex;
    int columnPos;
    int columnStart;
    int columnWidth;
    int offset;

    public boolean hit() {
        // With both Control and Shift held, no border is reported.
        if (this.controller.isControlDown() && this.controller.isShiftDown()) {
            return false;
        }
        BookView2 bookView2 = (BookView2) getView();
        bookView2.getSelection();
        boolean resize = false;
        SheetController ctrl = (SheetController) this.controller;
        int x = getX();
        int y = getY();
        // Beyond the start position of painter 3's column list, the pane is looked up at x minus
        // the tolerance, so a point just right of a border maps to the pane holding it.
        int pane = bookView2.getPane(x > bookView2.getPainter(3, 127).m_colList.startPos + borderTolerance ? x - borderTolerance : x, y);
        if (pane < 0) {
            return resize;
        }
        SheetLayout m_rowList = bookView2.getPainter(pane, 127).m_rowList;
        // Borders count only while not editing and only for y between the row list's startPos and
        // startBreak.
        if (ctrl.isEditing() || y < m_rowList.startPos || y > m_rowList.startBreak) {
            return resize;
        }
        SheetLayout m_colList = bookView2.getPainter(pane, 0).m_colList;
        for (int toli = -1; toli < m_colList.cellCount; toli++) {
            // Index -1 tests the border at startBreak, with its width measured from startPos.
            if (toli == -1) {
                this.columnStart = -1;
                int toli2 = m_colList.startBreak;
                this.columnPos = toli2;
                this.columnIndex = toli2;
                this.columnWidth = toli2 - m_colList.startPos;
            } else {
                this.columnStart = m_colList.cells[toli].firstCol;
                this.columnIndex = m_colList.cells[toli].lastRow;
                this.columnPos = m_colList.cells[toli].lastRow;
                this.columnWidth = m_colList.cells[toli].getHeight();
            }
            this.offset = x - this.columnPos;
            int lowBarBound = -borderTolerance;
            int highBarBound = borderTolerance;
            // The bounds shrink to about half of this cell's width and the next one's, so
            // neighbouring border zones do not overlap. Example: width 6 gives -2 instead of -4.
            int col_limit = -((this.columnWidth / 2) - 1);
            int col_limit2 = toli != m_colList.cellCount - 1 ? (m_colList.cells[toli + 1].getHeight() / 2) - 1 : highBarBound;
            if (col_limit > lowBarBound) {
                lowBarBound = col_limit;
            }
            if (col_limit2 < highBarBound) {
                highBarBound = col_limit2;
            }
            if (this.offset >= lowBarBound && this.offset <= highBarBound) {
                // right of the border: step over hidden columns that follow it
                while (this.offset > 0 && this.columnStart < 32767 && this.columnStart >= m_colList.frozenStart && !m_colList.isRowVisible(this.columnStart + 1)) {
                    this.columnStart++;
                    this.columnWidth = 0;
                }
                return true;
            }
        }
        return resize;
    }

    ResizeBorderHit(SheetController controller) {
        super(controller, (short) 25, false);
    }
}
