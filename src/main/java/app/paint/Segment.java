package app.paint;

import java.awt.geom.Line2D;

/**
 * A line from (x1, y1) to (x2, y2).
 */
public class Segment {
    public int x1, y1, x2, y2;

    public void set(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * True when (x, y) lies within 2 units of the line.
     */
    public boolean contains(int x, int y) {
        return Line2D.ptSegDistSq(x1, y1, x2, y2, x, y) <= 4.0D;
    }
}
