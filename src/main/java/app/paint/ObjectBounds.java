package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * A rectangle held as its four edges; right and bottom are exclusive, so a point lies inside when
 * left <= x < right and top <= y < bottom.
 */
public class ObjectBounds extends ChartData {
    public int left, top, right, bottom;

    public ObjectBounds() {
    }

    public ObjectBounds(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public ObjectBounds(Bounds r) {
        set(r);
    }

    public ObjectBounds(ObjectBounds r) {
        copy(r);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new ObjectBounds();
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((ObjectBounds)src);
    }

    /**
     * Returns 0 when both rectangles match, 1 otherwise.
     */
    public int compare(CopySource src) {
        ObjectBounds r = (ObjectBounds)src;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom ? 0 : 1;
    }

    public void copy(ObjectBounds r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void copy(LongRect r) {
        set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Bounds r) {
        set(r.x, r.y, r.right(), r.bottom());
    }

    public void clear() {
        set(0, 0, 0, 0);
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    public boolean ptInRect(int x, int y) {
        return contains(x, y);
    }

    /**
     * True when the rectangle with these edges lies wholly inside this one.
     */
    public boolean contains(int left, int top, int right, int bottom) {
        return left >= this.left && top >= this.top && right <= this.right && bottom <= this.bottom;
    }

    public boolean contains(ObjectBounds r) {
        return contains(r.left, r.top, r.right, r.bottom);
    }

    public boolean intersects(int left, int top, int right, int bottom) {
        return left < this.right && top < this.bottom && right > this.left && bottom > this.top;
    }

    /**
     * Keeps only the overlap with the given edges and tells whether any is left; when none is, the
     * rectangle is cleared.
     */
    public boolean intersect(int left, int top, int right, int bottom) {
        if (!intersects(left, top, right, bottom)) {
            clear();
            return false;
        }
        set(Math.max(this.left, left), Math.max(this.top, top),
            Math.min(this.right, right), Math.min(this.bottom, bottom));
        return true;
    }

    public boolean intersect(ObjectBounds r) {
        return intersect(r.left, r.top, r.right, r.bottom);
    }

    public void union(ObjectBounds r) {
        set(Math.min(left, r.left), Math.min(top, r.top),
            Math.max(right, r.right), Math.max(bottom, r.bottom));
    }

    /**
     * Moves each edge out by dx and dy; negative values shrink the rectangle.
     */
    public void inflate(int dx, int dy) {
        set(left - dx, top - dy, right + dx, bottom + dy);
    }
}
