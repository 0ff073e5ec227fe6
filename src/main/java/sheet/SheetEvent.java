/*
 * Declares the contexts in which a sheet event can occur as distinct EContext instances, and an
 * event type whose constructor passes its command, action, context, index, level and bounds
 * straight to ContextHolder.
 */
package sheet;

import app.listener.ContextHolder;
import app.paint.ObjectBounds;

/**
 * Sheet event, with the contexts in which sheet events can occur.
 */
public class SheetEvent extends ContextHolder {
	
	/**
	 * Each context is a separate new instance with no data of its own, so contexts can be told
	 * apart only by reference comparison.
	 */
	public static final ContextHolder.EContext eContextCells = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextRows = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextCols = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextDragCells = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextFillCells = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextSheetTabs = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextAutoFilterTopTen = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextAutoFilterCustom = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextPivotRange = new ContextHolder.EContext();

	public static final ContextHolder.EContext eContextPivotRangeFilter = new ContextHolder.EContext();

	public SheetEvent(Object command, ContextHolder.EAction action, ContextHolder.EContext context, int index, int level,
			ObjectBounds objectBounds) {
		super(command, action, context, index, level, objectBounds);
	}
}
