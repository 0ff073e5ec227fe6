/*
 * Base class for mouse handlers that place a shape by dragging. It keeps origin, current, anchor
 * and snap points, moved and placed flags, and the pane under the pointer. Subclasses draw the
 * feedback with invert, decide through restrictMovement whether motion is constrained, and
 * complete the work in finishPlacement.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.listener.ContextHolder;
import app.paint.Point2;
import view.MouseHandler;

public abstract class ShapePlacement extends MouseHandler
{
  Point2 originRect = new Point2();
  Point2 currentRect = new Point2();
  Point2 anchorRect = new Point2();
  Point2 snapRect = new Point2();
  boolean moved = false;
  boolean placed = false;
  int pane;

  ShapePlacement(ControllerView controller, short mode, boolean autoScroll)
  {
    // Auto-scroll is on only when it is requested and the drawing host reports that it is
    // scrollable.
    super(controller, mode, (autoScroll) && (((DrawingPane2)controller.getView()).client.isScrollable()));
  }

  ShapePlacement(ControllerView controller, short mode, boolean autoScroll, ContextHolder.EContext context)
  {
    super(controller, mode, (autoScroll) && (((DrawingPane2)controller.getView()).client.isScrollable()), context);
  }

  protected abstract void finishPlacement()
          throws EncryptionException, DrawingError;

  protected abstract void invert(ShapeRenderer2 renderer, Point2 origin, Point2 current);

  public boolean hit()
  {
    // Records the pane under the pointer and always accepts the hit.
    this.pane = ((DrawingPane2)getView()).getPane(getX(), getY());

    return true;
  }

  /**
   * Moves origin and current by the same delta, keeping their difference; the anchor and snap
   * points stay unchanged.
   */
  public void offsetInvert(int dx, int dy) {
    this.originRect.offset(dx, dy);
    this.currentRect.offset(dx, dy);
  }

  protected abstract boolean restrictMovement();
}
