package pivot;

import sheet.SheetFrame;

/**
 * Stand-in for a drag target of the pivot selection's user interface, which this library does
 * not include: it never reports a hit.
 */
class PivotDragTarget extends SheetFrame
{
    PivotDragTarget(PivotSelectionBase selection)
    {
        super(selection, selection.getSheetViewInfo(), (short)0);
    }

    public boolean hit()
    {
        return false;
    }
}
