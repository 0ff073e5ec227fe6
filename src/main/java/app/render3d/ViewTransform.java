/*
 * Builds the matrices that take model points to device coordinates and keeps a stack of model,
 * model-view and device matrices for nested transforms. init stores the angles and flags, and
 * calcRotationMatrix, calcDistanceMatrix, frustum and viewport prepare the rotation, distance,
 * frustum and base matrices. The push methods add stack entries multiplied by these matrices, and
 * updateModelStack then recomputes each entry's model-view and device matrices from the frustum
 * and base matrices. toDevice and transformPoint read the top entry, and sortKey yields depth keys
 * for ordering points.
 */
package app.render3d;

import app.binary.ObjectArray;
import app.paint.Bounds;
import app.paint.Point2;

public
class ViewTransform
{
    private Matrix baseMatrix = new Matrix();
    private Matrix frustumMatrix = new Matrix();
    private Matrix rotationMatrix = new Matrix();
    private Matrix distanceMatrix = new Matrix();
    private StackEntry top;
    private boolean elevated;
    private boolean usePerspective;
    private boolean rotationEnabled;
    private int elevation;
    private int height;
    private short bottomQuadrant;
    private short topQuadrant;

    // temp
    private Matrix scratch = new Matrix();
    private Matrix projectionMatrix = new Matrix();
    /**
     * Pool of stack entries: depth counts the entries in use, and popped entries stay in the pool
     * for the next push to reuse.
     */
    private ObjectArray stack = new ObjectArray(stackEntryClass == null ? (stackEntryClass = classForName("app.render3d.StackEntry")) : stackEntryClass);
    private int depth;


    ViewTransform() {
        // The base entry, built from null, stays at the bottom; popStack never removes it.
        top = pushEntry(null);
        elevated = true;
    }

    public void calcDistanceMatrix(float x, float y, float z) {
        if (usePerspective) {
            distanceMatrix.translate(x, y, z);
        }
    }

    public void calcRotationMatrix() {
        if (usePerspective) {
            rotationMatrix.rotateX(elevation).multiply(
                scratch, projectionMatrix.rotateZ(-height));
        }
        else {
            // Unlike the perspective branch, this one overwrites four entries across the two
            // rotations before combining them.
            rotationMatrix.rotateX(elevation);
            projectionMatrix.rotateZ(-height);
            rotationMatrix.m00 = 1;
            rotationMatrix.m01 = 0;
            projectionMatrix.m10 = 1;
            projectionMatrix.m11 = 0;
            rotationMatrix.multiply(scratch, projectionMatrix);
        }
    }

    public void clearModelStack() {
        while (popStack())
            ;
    }

    public void frustum(Point3 pt1, Point3 pt2, float dist) {
        if (usePerspective) {
            float x = (pt1.x + pt2.x) / 2;
            float y = (pt1.y + pt2.y) / 2;
            frustumMatrix.translate(x, y, 0);
            // Scales about the midpoint of pt1 and pt2 in X and Y by moving that point to the
            // origin, scaling by -dist and moving it back; without perspective the frustum is
            // reset to identity.
            frustumMatrix.multiply(scratch, projectionMatrix.scale(-dist));
            frustumMatrix.multiply(scratch, projectionMatrix.translate(-x, -y, 0));
        }
        else
            frustumMatrix.identity();
    }

    public int getElevation() {
        return elevation;
    }

    public short getRotationQuadrant(boolean top) {
        return top ? topQuadrant : bottomQuadrant;
    }

    public void init(int height, int elevation, boolean usePerspective, boolean elevated, boolean rotationEnabled) {
        this.height = height;
        this.elevation = elevation;
        this.usePerspective = usePerspective;
        this.elevated = elevated;
        this.rotationEnabled = rotationEnabled;
        // Both quadrants come from height: the top one in 45-degree sectors and the bottom one in
        // 90-degree sectors.
        this.topQuadrant = quadrantOf(this.height, true);
        this.bottomQuadrant = quadrantOf(this.height, false);
    }

    public boolean isUsePerspective() {
        return usePerspective;
    }

    public void pushDistanceMatrix() {
        if (usePerspective)
            pushMatrix(distanceMatrix);
    }

    public void pushRotationMatrix() {
        pushMatrix(rotationMatrix);
    }

    public void toDevice(Point3 pt) {
        top.device.transform(pt);
    }

    public void toDevice(Point3 pt, Point2 p2) {
        top.device.transform(pt, p2);
    }

    /**
     * Must run after frustum or viewport changes so every entry's model-view and device matrices
     * reflect them; it walks from the top entry down to the base.
     */
    public void updateModelStack() {
        for (StackEntry node = top; node != null; node = node.next) {
            node.modelView.setProduct(frustumMatrix, node.model);
            node.device.setProduct(baseMatrix, node.modelView);
        }
    }

    public void viewport(Bounds bounds, Point3 p1, Point3 p2) {
        float p1x = p1.x, p1y = p1.y;
        float p2x = p2.x, p2y = p2.y;
        float wd = bounds.width;
        float ht = bounds.height;
        float dx = (p2x - p1x);
        float dy = (p2y - p1y);

        // Widens the narrower world span so its aspect ratio matches the bounds. For bounds 200 by
        // 100 and a 10 by 10 world, 10 * 100 < 10 * 200, so add is 5 and the X span grows to 20,
        // centred on the old span.
        if (dx * ht < dy * wd) {
            float add = (dy * wd / ht - dx) / 2;
            p1x -= add;
            dx = p2x + add - p1x;
        }
        else {
            float add = (dx * ht / wd - dy) / 2;
            p1y -= add;
            p2y += add;
            dy = p2y - p1y;
        }
        baseMatrix.translate(bounds.x, bounds.y, 0);
        // Scales by device units per world unit, 200 / 20 = 10 in the example, with Y negated,
        // then translates by the left edge and by the top, p2y.
        baseMatrix.multiply(scratch, projectionMatrix.scale(wd / dx, -ht / dy, 1));
        baseMatrix.multiply(scratch, projectionMatrix.translate(-p1x, -p2y, 0));
    }

    /**
     * Drops the top entry unless it is the base and reports whether the new top is still above the
     * base, so clearModelStack loops until only the base is left.
     */
    boolean popStack() {
        if (top.next != null) {
            decrementDepth();
            top = top.next;
        }
        return top.next != null;
    }

    void pushMatrix(Matrix rmat) {
        // The new entry starts as a copy of the current top, then all three of its matrices are
        // multiplied by rmat.
        top = pushEntry(top);
        top.model.multiply(scratch, rmat);
        top.modelView.multiply(scratch, rmat);
        top.device.multiply(scratch, rmat);
    }

    void transformPoint(Point3 pt) {
        top.model.transform(pt);
    }

    void transformVector(Point3 vec) {
        top.modelView.transform(vec);
    }

    // Depth key of a point for sorting
    float sortKey(Point3 pt) {
        float s;
        float nf = 1;
        if (usePerspective) {
            // The caller's point is changed in place: Y is zeroed, the model matrix is applied and
            // pt.sqrt() becomes the key.
            pt.y = 0;
            transformPoint(pt);
            return pt.sqrt();
        }
        if (rotationEnabled) {
            float x, y;
            if (elevated) {
                s = getRotationQuadrant(true) <= 4 ? nf : -nf;
                x = pt.x * s;
                s = getElevation() >= 0 ? nf : -nf;
                y = pt.y * s;
            }
            else {
                x = pt.y;
                y = pt.x;
            }
            // Z dominates, then X, then Y, while X and Y stay small against the multipliers; z = 1
            // alone gives -1000000, while x = 500 alone gives -500000. The signs of X and Y follow
            // the top quadrant and the elevation, and unelevated views swap X and Y.
            return -(pt.z * 1e6F) - (x * 1000.0F) - y;
        }
        transformPoint(pt);
        // Otherwise the key is the model-transformed Z, negated.
        return -pt.z;
    }

    private int stackSize() {
        return stack.getSize();
    }

    private StackEntry pushEntry(StackEntry next) {
        // The pool grows only when every existing entry is in use.
        if (depth >= stackSize()) {
            stack.add(new StackEntry());
        }
        StackEntry item = (StackEntry) stack.getObject(depth++);
        item.copyFrom(next);
        return item;
    }

    private void decrementDepth() {
        depth--;
    }

    /**
     * For top, 0 to 44 gives 1 and each further 45 degrees adds one, up to 8 for 315 to 359. For
     * bottom, 0 to 45 gives 1, then the 90-degree spans ending at 135, 225 and 315 give 2, 3 and
     * 4. Any other angle, including negatives and 360 or more, gives 1.
     */
    private short quadrantOf(int angle, boolean top) {
        if (top) {
            if (angle >= 0 && angle < 45) return 1;
            if (angle >= 45 && angle < 90) return 2;
            if (angle >= 90 && angle < 135) return 3;
            if (angle >= 135 && angle < 180) return 4;
            if (angle >= 180 && angle < 225) return 5;
            if (angle >= 225 && angle < 270) return 6;
            if (angle >= 270 && angle < 315) return 7;
            if (angle >= 315 && angle < 360) return 8;
            return 1;
        }
        if (angle >= 0 && angle <= 45) return 1;
        if (angle > 45 && angle <= 135) return 2;
        if (angle > 135 && angle <= 225) return 3;
        if (angle > 225 && angle <= 315) return 4;
        return 1;
    }
	static Class stackEntryClass;
	static Class classForName(String pClassname) {
		try { return Class.forName(pClassname); }
		catch (ClassNotFoundException bx) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(bx); }
	}
}
