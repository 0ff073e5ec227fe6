/*
 * Turns the mouse position into fractional row and column values for the sheet view, and caches
 * the last pixel position so repeated getters reuse one computation. Each public getter calls
 * update first. update asks the view which pane is under the pointer and, for a valid pane,
 * converts x and y through that pane painter's column and row lists.
 */
package sheet;

import view.MouseHandler;

/**
 * Maps the current mouse position to fractional row and column coordinates
 * of the sheet view, recomputing only when the position has changed.
 */
public class CellLocator {
    MouseHandler position;
    protected SheetController calcRCFromLPos;

    /**
     * These hold the last result and are -1 both when no pane is under the pointer and in the
     * inner ranges tested in update.
     */
    private double rowFraction, colFraction;
    /**
     * These start at -1 so the first getter call recomputes, unless the pointer reports exactly
     * (-1, -1).
     */
    private int    cachedX = -1, cachedY = -1;

    protected CellLocator(MouseHandler mouse, SheetController calc) {
        position = mouse;
        calcRCFromLPos = calc;
    }

    private void update() {
        int x = position.getX(),
            y = position.getY();

        if (x != cachedX || y != cachedY) {
            cachedX = x;
            cachedY = y;

            BookView2 view = getSSView();
            int pane = getPane();
            if (pane >= 0) {
                SheetGridPainter gfx = view.getPainter(pane, 127);
                // -1 marks a position with no cell under it
                if (x >= gfx.rect.left && x <= gfx.m_colList.startBreak) colFraction = -1;
                else {
                    gfx.m_colList.calcRCFromLPos(x, (short) 63);
                    // The value is the index plus the offset over 64; for example, index 3 with
                    // offset 32 gives 3.5.
                    colFraction = gfx.m_colList.getRCFromLPosRC() + (double)gfx.m_colList.getRCFromLPosOffset() / 64;
                }

                if (y >= gfx.rect.top && y <= gfx.m_rowList.startBreak) rowFraction = -1;
                else {
                    gfx.m_rowList.calcRCFromLPos(y, (short) 63);
                    rowFraction   = gfx.m_rowList.getRCFromLPosRC() + (double)gfx.m_rowList.getRCFromLPosOffset() / 64;
                }
            } else
                colFraction = rowFraction = -1;
        }
    }

    public BookView2 getSSView() {
        return (BookView2)calcRCFromLPos.getView();
    }

    public int getPane() {
        BookView2 bv = getSSView();
        return bv.getPane(position.getX(), position.getY());
    }

    public int getRow() {
        // The cast truncates toward zero, so 3.5 gives 3 and -1 stays -1.
        update(); return (int)rowFraction;
    }
    public int getCol() {
        update(); return (int)colFraction;
    }
    public double getRowEx() {
        update(); return rowFraction;
    }
    public double getColEx() {
        update(); return colFraction;
    }
}
