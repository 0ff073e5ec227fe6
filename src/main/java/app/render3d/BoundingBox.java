package app.render3d;

/**
 * The box between two corners, min holding the smallest and max the largest coordinates.
 */
public class BoundingBox {
    private final Point3 min = new Point3();
    private final Point3 max = new Point3();

    public Point3 getMin() {
        return min;
    }

    public Point3 getMax() {
        return max;
    }
}
