package sheet;

import app.paint.ObjectBounds;
import view.MouseHandler;

/**
 * Hits the fill handle: the small square at the bottom-right corner of a single selected area,
 * shown while the sheet allows filling a range.
 */
class RowHandle extends MouseHandler implements ObjectMarker
{
    private final ObjectBounds rect = new ObjectBounds();

    RowHandle(SheetController controller)
    {
        super(controller, (short) 0, true);
    }

    public boolean hit()
    {
        BookView2 view = (BookView2) getView();
        Selection selection = view.getSelection();
        if (!view.getSheetViewInfo().isAllowFillRange() || !selection.isShowableSelection() || selection.getAreaCount() != 1
                || ((SheetController) controller).isEditing()) {
            return false;
        }
        int x = getX();
        int y = getY();
        int pane = view.getPane(x, y);
        if (pane < 0) {
            return false;
        }
        CellRange3 area = selection.getAreaConst(0);
        if (!view.getPainter(pane, 127).cellRangeToRect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), rect,
                true, true)) {
            return false;
        }
        // The square painted for the handle, from 1 pixel before to 4 pixels past the corner
        rect.set(rect.right - 1, rect.bottom - 1, rect.right + 5, rect.bottom + 5);
        return rect.ptInRect(x, y);
    }
}
