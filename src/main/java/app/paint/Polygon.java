package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import util.MathUtil;

/**
 * A point list held in two parallel arrays; only the first npoints entries of xpoints and ypoints
 * are points, and anything past that is spare capacity.
 */
public class Polygon extends ChartData {

    //**** Variables ****

    public int npoints;
    public int[] xpoints, ypoints;
    private Bounds bounds;

    //**** Constructors ****

    /**
     * Allocates an empty polygon.
     */
    public Polygon() {
        // Starts with room for four points and a count of zero.
        xpoints = new int[4];
        ypoints = new int[4];
    }

    /**
     * Allocates a polygon with npoints points, all at (0, 0).
     */
    public Polygon(int npoints) {
        // Java zero-fills new int arrays, which puts every point at (0, 0); a negative count
        // throws NegativeArraySizeException.
        this.npoints = npoints;
        xpoints = new int[this.npoints];
        ypoints = new int[this.npoints];
    }

    //**** Methods ****

    public CopyableContainer newInstance(CopyInfo aCopyInfo) {
         // The new polygon gets arrays as long as this polygon's point count. npoints is then
         // reset so it starts empty but can take that many points without growing.
         Polygon poly = new Polygon(npoints);

         poly.npoints = 0;

         return poly;
    }

    public void copy(CopySource aFrom, CopyInfo aCopyInfo) {
        Polygon from = (Polygon)aFrom;

        // Arrays only ever grow here. When they are already long enough they are reused, and
        // entries past the new npoints keep their old values.
        if (xpoints.length < from.npoints) {
            xpoints = new int[from.npoints];
            ypoints = new int[from.npoints];
        }

        npoints = from.npoints;
        System.arraycopy(from.xpoints, 0, xpoints, 0, npoints);
        System.arraycopy(from.ypoints, 0, ypoints, 0, npoints);
        // A null source bounds stays null; otherwise the source bounds is cloned with the same
        // copy info.
        bounds = (from.bounds != null) ? (Bounds)from.bounds.clone(aCopyInfo) : null;
    }

    /**
     * Adds aPolygon to the current polygon.
     */
    public void add(Polygon aPolygon) {
        for (int i = 0; i < aPolygon.npoints; i++)
            addPoint(aPolygon.xpoints[i], aPolygon.ypoints[i]);
    }

    /**
     * Adds the four corners of aBounds to the current polygon.
     */
    public void add(Bounds aBounds) {
        addPoint(aBounds.x, aBounds.y);
        addPoint(aBounds.right(), aBounds.y);
        addPoint(aBounds.right(), aBounds.bottom());
        addPoint(aBounds.x, aBounds.bottom());
    }
    /**
     * Appends the specified coordinates to this <code>Polygon</code>.
     *
     * @param x the specified X coordinate
     * @param y the specified Y coordinate
     */
    public void addPoint(int x, int y) {
        // Capacity doubles when full, so each added point costs amortised constant time; 4 grows
        // to 8, then 16.
        if (npoints == xpoints.length){
            int tmp[];
            // an empty array would not grow by doubling alone
            int newLength = Math.max(npoints * 2, 4);

            tmp = new int[newLength];
            System.arraycopy(xpoints, 0, tmp, 0, npoints);
            xpoints = tmp;

            tmp = new int[newLength];
            System.arraycopy(ypoints, 0, tmp, 0, npoints);
            ypoints = tmp;
        }
        xpoints[npoints] = x;
        ypoints[npoints] = y;
        npoints++;
    }

    /**
     * Determines whether the specified coordinates are inside this
     * <code>Polygon</code>.
     *
     * @param x the specified X coordinate
     * @param y the specified Y coordinate
     * @return <code>true</code> if the point (x,y) is contained
     * inside this <code>Polygon</code>;
     * <code>false</code> otherwise.
     */
    public boolean contains(int x, int y) {
        // The bounding-box test rejects far points before the full polygon test, but getBounds
        // itself walks every point on each call.
        if (getBounds().contains(x, y))
            return MathUtil.isPointOnPolygon(xpoints, ypoints, npoints, x, y, false);
        else
            return false;
    }

    /**
     * Tests if two Polygon objects are equal to each other.
     */
    public boolean equals(Polygon aPolygon) {
        // This overloads rather than overrides Object.equals, so equals(Object) and collections
        // still compare by identity. Only the first npoints of each array are compared; spare
        // capacity is ignored.
        if (npoints != aPolygon.npoints)
            return false;

        for (int i = 0; i < npoints; i++)
            if (xpoints[i] != aPolygon.xpoints[i] || ypoints[i] != aPolygon.ypoints[i])
                return false;

        return true;
    }

    /**
     * Gets the bounding box of this <code>Polygon</code>.
     * Note that the Bounds returned by this method is the actual
     * <code>Bounds</code> object stored within this <code>Polygon</code>.
     * For a definition of the Bounds returned by this method,
     * refer to the description of {@link #computeBounds()}.
     *
     * @return a {@link Bounds} object that defines the
     * bounding box of this <code>Polygon</code>.
     */
    public Bounds getBounds() {
        // Recomputes on every call and hands back the same stored Bounds, so a reference kept from
        // an earlier call changes whenever this runs again.
        return computeBounds();
    }

    public void set(Polygon aPolygon) {
        // The existing arrays are kept and overwritten. Passing this polygon itself empties it,
        // because the count is already zero when add reads it.
        npoints = 0;
        add(aPolygon);
    }

    public void set(Bounds aBounds) {
        npoints = 0;
        add(aBounds);
    }

    /**
     * Translates the coordinates of this polygon by a relative amount. That is,
     * all points in the polygon will be translated by the specified delta, such that
     * a point previously at (px, py) will now be at (px + dx, py + dy).
     *
     * @param dx the translation offset in X
     * @param dy the translation offset in Y
     */
    public void translate(int dx, int dy) {
        for (int i = npoints; i-- > 0; ) {
            xpoints[i] += dx;
            ypoints[i] += dy;
        }

        // The stored box is shifted as well, though the next getBounds call rebuilds it from the
        // points anyway.
        if (bounds != null)
            bounds.translate(dx, dy);
    }

    /**
     * Returns the superclass's string representation.
     */
    public String toString() {
        return super.toString();
    }

    /**
     * Recomputes the stored bounding box from the current points.
     * @return a {@link Bounds} object that bounds the points.
     */
    private Bounds computeBounds() {
        // With no points the extremes keep these start values, and maxx-minx wraps to
        // Integer.MIN_VALUE - Integer.MAX_VALUE = 1. The result is a 1 by 1 box at
        // (Integer.MAX_VALUE, Integer.MAX_VALUE).
        int   minx = Integer.MAX_VALUE;
        int   miny = Integer.MAX_VALUE;
        int   maxx = Integer.MIN_VALUE;
        int   maxy = Integer.MIN_VALUE;

        for (int i = 0; i < npoints; i++){
            int x, y;

            x = xpoints[i];
            minx = MathUtil.min(minx, x);
            maxx = MathUtil.max(maxx, x);

            y = ypoints[i];
            miny = MathUtil.min(miny, y);
            maxy = MathUtil.max(maxy, y);
        }
        // The Bounds is created once and then reused, so every getBounds caller sees the same
        // object.
        if (bounds == null)
            bounds = new Bounds();

        // Width and height are extents; for example, x values 2 and 10 give x 2 and width 8.
        // Extents wider than Integer.MAX_VALUE wrap to negative.
        bounds.setBounds(minx, miny, maxx-minx, maxy-miny);
        return bounds;
    }
}
