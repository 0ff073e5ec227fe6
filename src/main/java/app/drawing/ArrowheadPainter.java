package app.drawing;

import app.paint.Point2;

/**
 * Paints the arrowheads of a line and tells how far the line's ends are pulled in for them.
 * A plain stand-in for the drawing renderer: it paints no heads and pulls the ends in by nothing.
 */
public class ArrowheadPainter
{
    private final Point2 startOffset = new Point2(0, 0);
    private final Point2 endOffset = new Point2(0, 0);

    public void paint(ShapeRenderer2 renderer, LineFormat pen, int x1, int y1, int x2, int y2)
    {
    }

    public Point2 getLineStartOffset()
    {
        return startOffset;
    }

    public Point2 getLineEndOffset()
    {
        return endOffset;
    }
}
