/*
 * Supplies a page count and the print and clip rectangles; OverlayPrinter forwards these calls to
 * one.
 */
package view;

import app.paint.DrawContext;
import app.paint.ObjectBounds;

public interface PrintPageSource
{
    public int getNumPages(DrawContext context);
    public ObjectBounds getPrintRect();
    public ObjectBounds getPrintClipRect();
}
