/*
 * Prints a pane's drawing overlay through a DrawingPane helper that paints into the print
 * DrawContext. While holding the lock, print clips to the page, resets the helper and lays it out
 * over the print rectangle, then restores the clip and detaches the painter.
 */
package app.drawing;

import app.paint.DrawContext;
import app.paint.ObjectBounds;
import view.Chart;
import view.OverlayPrinter;
import view.PrintPageSource;

public class ShapePrinter extends OverlayPrinter
{
  private DrawingPane printHelper;

  public ShapePrinter(DrawingPane2 pane, Chart chart, boolean flag, Object context, PrintPageSource source)
  {
    super(pane, chart, flag, context, source);

    // The page source must be a ClientPainterHolder, whose painter the helper uses.
    this.printHelper = new DrawingPane(pane, ((ClientPainterHolder)source).getClientPainter());
  }

  public void print(DrawContext drawContext, int page)
  {
    getLock();

    // The DrawContext must also be a ShapeRenderer2, or this cast fails.
    this.printHelper.setPainter((ShapeRenderer2)drawContext);
    ObjectBounds printRect = getPrintRect();

    drawContext.saveClip();
    drawContext.clip(getPrintClipRect());
    this.printHelper.resetAndInvalidate();
    this.printHelper.setViewBounds(printRect.left, printRect.top, printRect.getWidth(), printRect.getHeight());

    drawContext.restoreClip();
    this.printHelper.clearPainter();

    releaseLock();
  }
}
