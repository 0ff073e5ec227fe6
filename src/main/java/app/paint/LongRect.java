package app.paint;

/**
 * A rectangle held as its four edges in long units, such as EMUs; right and bottom are exclusive.
 */
public class LongRect {
    public long left, top, right, bottom;

    public void set(long left, long top, long right, long bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Bounds r) {
        set(r.x, r.y, r.right(), r.bottom());
    }

    public void copy(LongRect r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public long getWidth() {
        return right - left;
    }

    public long getHeight() {
        return bottom - top;
    }

    public void offset(long dx, long dy) {
        set(left + dx, top + dy, right + dx, bottom + dy);
    }

    public void union(LongRect r) {
        set(Math.min(left, r.left), Math.min(top, r.top), Math.max(right, r.right), Math.max(bottom, r.bottom));
    }
}
