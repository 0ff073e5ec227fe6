package pivot;

import sheet.SheetEvent;

/**
 * Stand-in for a hit target of the pivot selection's user interface, which this library does not
 * include: it never reports a hit.
 */
class PivotFieldHitTarget extends PivotHitBase
{
    PivotFieldHitTarget(PivotSelectionBase selection, short type)
    {
        super(selection, (short)0, SheetEvent.eContextPivotRange);
    }

    public boolean hit()
    {
        return false;
    }
}
