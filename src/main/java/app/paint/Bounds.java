package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * A rectangle held as its origin and size; right() and bottom() are exclusive, so a point lies
 * inside when x <= px < x + width and y <= py < y + height.
 */
public class Bounds extends ChartData {
    public int x, y, width, height;

    public Bounds() {
    }

    public Bounds(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    protected Bounds(Bounds src, CopyInfo info) {
        super(src, info);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new Bounds(this, info);
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((Bounds)src);
    }

    /**
     * Returns 0 when both rectangles match, 1 otherwise.
     */
    public int compare(CopySource src) {
        Bounds r = (Bounds)src;
        return x == r.x && y == r.y && width == r.width && height == r.height ? 0 : 1;
    }

    public void copy(Bounds src) {
        setBounds(src.x, src.y, src.width, src.height);
    }

    /**
     * Fits a width by height rectangle into size, keeping its aspect: size is set to the fitted
     * dimensions and the scale is returned as a percentage.
     */
    public static int getAspectDimensions(Point2 size, int width, int height) {
        double scale = Math.min((double)size.x / width, (double)size.y / height);
        size.x = (int)(width * scale);
        size.y = (int)(height * scale);
        return (int)(scale * 100.0D);
    }

    public void clear() {
        setBounds(0, 0, 0, 0);
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public int midX() {
        return x + width / 2;
    }

    public int midY() {
        return y + height / 2;
    }

    public int halfWidth() {
        return width / 2;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Grows this rectangle to take in r; an empty rectangle on either side takes no part.
     */
    public void add(Bounds r) {
        if (r.isEmpty())
            return;
        if (isEmpty()) {
            copy(r);
            return;
        }
        int r2 = Math.max(right(), r.right());
        int b2 = Math.max(bottom(), r.bottom());
        x = Math.min(x, r.x);
        y = Math.min(y, r.y);
        width = r2 - x;
        height = b2 - y;
    }

    /**
     * Moves each edge out by dx and dy; negative values shrink the rectangle.
     */
    public void grow(int dx, int dy) {
        x -= dx;
        y -= dy;
        width += dx * 2;
        height += dy * 2;
    }

    /**
     * Moves each edge in by the matching edge of insets.
     */
    public void inset(ObjectBounds insets) {
        x += insets.left;
        y += insets.top;
        width -= insets.left + insets.right;
        height -= insets.top + insets.bottom;
    }

    public void moveX(int dx) {
        x += dx;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void set(ObjectBounds r) {
        setBounds(r.left, r.top, r.getWidth(), r.getHeight());
    }

    public void setBounds(Bounds r) {
        copy(r);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the left edge to left; the right edge stays where it was.
     */
    public void setLeft(int left) {
        width = right() - left;
        x = left;
    }

    public void setTop(int top) {
        height = bottom() - top;
        y = top;
    }

    public void setRight(int right) {
        width = right - x;
    }

    public void setBottom(int bottom) {
        height = bottom - y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
