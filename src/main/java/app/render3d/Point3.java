/*
 * Holds a mutable float x, y, z triple that is filled in place through set or copy, compared by
 * exact coordinate equality and hashed from the raw bits of each coordinate.
 */
package app.render3d;

/**
 * A point, or a vector, in space.
 */
public class Point3 {
    public float x, y, z;

    public Point3() {
    }

    public Point3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copy(Point3 pt) {
        set(pt.x, pt.y, pt.z);
    }

    /**
     * The distance from the origin.
     */
    public float sqrt() {
        // For (3, 4, 0) this gives sqrt(9 + 16 + 0) = 5.
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Point3))
            return false;
        Point3 pt = (Point3)obj;
        return x == pt.x && y == pt.y && z == pt.z;
    }

    public int hashCode() {
        return Float.floatToIntBits(x) * 31 * 31 + Float.floatToIntBits(y) * 31 + Float.floatToIntBits(z);
    }
}
