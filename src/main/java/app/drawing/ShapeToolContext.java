/*
 * Defines two context markers, compared by identity, and a context object that passes its source,
 * action, context, position and bounds straight to ContextHolder.
 */
package app.drawing;

import app.listener.ContextHolder;
import app.paint.ObjectBounds;

public class ShapeToolContext extends ContextHolder {
    public static final EContext eContextShape = new EContext();
    public static final EContext eContextDragShape = new EContext();

    public ShapeToolContext(Object source, EAction action, EContext context, int x, int y, ObjectBounds bounds) {
	super(source, action, context, x, y, bounds);
    }
}
