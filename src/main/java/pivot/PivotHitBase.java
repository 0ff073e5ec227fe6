package pivot;

import sheet.CellLocator;
import sheet.SheetControl;
import sheet.SheetController;

import app.listener.ContextHolder;

/**
 * Base of the hit tests of a pivot selection: the sheet controller and the cell under the mouse,
 * with its fraction.
 */
abstract class PivotHitBase extends SheetControl
{
    protected final SheetController book;
    protected final CellLocator position;

    PivotHitBase(PivotSelectionBase selection, short cursor, ContextHolder.EContext context)
    {
        super(selection, selection.getSheetViewInfo(), cursor, false, context);
        book = m_model;
        position = m_handler;
    }

    /** Hit tests apply only on a sheet that has pivot tables. */
    protected boolean isGrouped()
    {
        return getSSView().getSheet().getPivotRangeCount() > 0;
    }
}
