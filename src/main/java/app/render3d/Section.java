package app.render3d;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.Bounds;
import app.paint.Point2;
import app.paint.Polygon;

/**
 * A box of a composite solid, given by its eight corners: four on top, then four below. It is
 * drawn as the outline of its corners on the device.
 */
public class Section extends ChartData implements DepthSortable {
    private final Point3[] corners = new Point3[8];
    private final Polygon polygon = new Polygon();
    private float viewDistance;
    Bounds bounds = new Bounds();

    public Section() {
        for (int i = 0; i < corners.length; i++)
            corners[i] = new Point3();
    }

    public CopyableContainer newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public void copy(CopySource src, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the eight corners; the two scale factors and the three flags of a wall are not used by
     * this plain form.
     */
    public void set(Renderer renderer,
                    float x0, float y0, float z0, float x1, float y1, float z1,
                    float x2, float y2, float z2, float x3, float y3, float z3,
                    float x4, float y4, float z4, float x5, float y5, float z5,
                    float x6, float y6, float z6, float x7, float y7, float z7,
                    float topScale, float bottomScale, boolean front, boolean back, boolean sides) {
        corners[0].set(x0, y0, z0);
        corners[1].set(x1, y1, z1);
        corners[2].set(x2, y2, z2);
        corners[3].set(x3, y3, z3);
        corners[4].set(x4, y4, z4);
        corners[5].set(x5, y5, z5);
        corners[6].set(x6, y6, z6);
        corners[7].set(x7, y7, z7);
        toDevice(renderer);
    }

    /**
     * Sets the corners of the box bb.
     */
    public void set(Renderer renderer, BoundingBox bb) {
        Point3 min = bb.getMin(), max = bb.getMax();
        set(renderer,
            min.x, min.y, max.z, max.x, min.y, max.z, max.x, max.y, max.z, min.x, max.y, max.z,
            min.x, min.y, min.z, max.x, min.y, min.z, max.x, max.y, min.z, min.x, max.y, min.z,
            1.0f, 1.0f, true, true, true);
    }

    public void calculateViewDistance(Renderer renderer, short quadrant) {
        viewDistance = Float.MAX_VALUE;
        for (int i = 0; i < corners.length; i++)
            viewDistance = Math.min(viewDistance, renderer.viewDistance(corners[i]));
    }

    public float getViewDistance() {
        return viewDistance;
    }

    /**
     * Orders sections by rising view distance, the order in which they are drawn.
     */
    public int compare(CopySource src) {
        return Float.compare(viewDistance, ((Section)src).viewDistance);
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    public void drawPrimary(Renderer renderer) {
        renderer.drawPolygon(polygon);
    }

    private void toDevice(Renderer renderer) {
        Point2 p2 = new Point2();
        polygon.npoints = 0;
        for (int i = 0; i < corners.length; i++) {
            renderer.toDevice(corners[i], p2);
            polygon.addPoint(p2.x, p2.y);
        }
        bounds.copy(polygon.getBounds());
    }
}
