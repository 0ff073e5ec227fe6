package app.paint;

/**
 * A connected line through its points, such as the leader line of a chart label.
 */
public class Polyline extends Polygon {

    /**
     * Sets the first two points, adding them when the line has fewer.
     */
    public void setFirstSegment(int x1, int y1, int x2, int y2) {
        if (npoints < 2) {
            npoints = 0;
            addPoint(x1, y1);
            addPoint(x2, y2);
        } else {
            xpoints[0] = x1;
            ypoints[0] = y1;
            xpoints[1] = x2;
            ypoints[1] = y2;
        }
    }
}
