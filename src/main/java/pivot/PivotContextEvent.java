package pivot;

import sheet.SheetEvent;

import app.listener.ContextHolder;
import app.paint.ObjectBounds;

/**
 * The event of a pivot table's control, such as the drop-down of a page field; it carries the
 * field the control belongs to.
 */
public class PivotContextEvent extends SheetEvent
{
    private PivotField4 owner;

    public PivotContextEvent(Object command, ContextHolder.EAction action, ContextHolder.EContext context, int x, int y,
        ObjectBounds bounds)
    {
        super(command, action, context, x, y, bounds);
    }

    public PivotField4 getOwner() { return owner; }

    public void setOwner(PivotField4 owner) { this.owner = owner; }
}
