/*
 * Keeps an area as a list of rectangles that never overlap. Adding a rectangle first subtracts it
 * from the existing ones and then appends it whole, so the list never covers any point twice.
 * Subtraction splits each rectangle it touches into at most four pieces. xor builds on add and
 * subtract, and so does a caller combining areas.
 */
package app.paint;

import java.util.ArrayList;

/**
 * An area made of rectangles that do not overlap; right and bottom edges are exclusive.
 */
public class Region {
    private ArrayList<ObjectBounds> m_rects = new ArrayList<ObjectBounds>();

    public int getNrRects() {
        return m_rects.size();
    }

    public ObjectBounds getRect(int index) {
        return m_rects.get(index);
    }

    public void clear() {
        m_rects.clear();
    }

    /**
     * Each rectangle is rebuilt as a new ObjectBounds, so later changes to either region do not
     * reach the other.
     */
    public void copy(Region region) {
        clear();
        for (int i = 0; i < region.getNrRects(); i++)
            m_rects.add(new ObjectBounds(region.getRect(i)));
    }

    public void setRectRgn(int left, int top, int right, int bottom) {
        clear();
        add(left, top, right, bottom);
    }

    public void setRectRgn(ObjectBounds r) {
        setRectRgn(r.left, r.top, r.right, r.bottom);
    }

    public void add(int left, int top, int right, int bottom) {
        // An empty or inverted rectangle, such as (5, 0, 5, 10), is ignored.
        if (left >= right || top >= bottom)
            return;
        // Clearing the space first keeps the rectangles disjoint; a rectangle already covered is
        // replaced rather than duplicated.
        subtract(left, top, right, bottom);
        m_rects.add(new ObjectBounds(left, top, right, bottom));
    }

    public void add(ObjectBounds r) {
        add(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Takes the rectangle out of the area; each rectangle it cuts leaves up to four pieces.
     */
    public void subtract(int left, int top, int right, int bottom) {
        // Builds a new list rather than editing m_rects in place, so pieces made here are never
        // cut again in the same pass.
        ArrayList<ObjectBounds> rects = new ArrayList<ObjectBounds>();
        for (int i = 0; i < m_rects.size(); i++) {
            ObjectBounds r = m_rects.get(i);
            if (!r.intersects(left, top, right, bottom)) {
                rects.add(r);
                continue;
            }
            // The side pieces span only the overlapping rows t to b, so they never overlap the top
            // and bottom pieces. For example, r = (0, 0, 10, 10) minus (2, 2, 5, 5) leaves (0, 0,
            // 10, 2), (0, 5, 10, 10), (0, 2, 2, 5) and (5, 2, 10, 5).
            int t = Math.max(r.top, top);
            int b = Math.min(r.bottom, bottom);
            if (r.top < top)
                rects.add(new ObjectBounds(r.left, r.top, r.right, top));
            if (bottom < r.bottom)
                rects.add(new ObjectBounds(r.left, bottom, r.right, r.bottom));
            if (r.left < left)
                rects.add(new ObjectBounds(r.left, t, left, b));
            if (right < r.right)
                rects.add(new ObjectBounds(right, t, r.right, b));
        }
        m_rects = rects;
    }

    public void subtract(ObjectBounds r) {
        subtract(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Keeps the parts that lie in exactly one of the two areas.
     */
    public void xor(Region region) {
        // Works on a copy so the argument region is left unchanged.
        Region other = new Region();
        other.copy(region);
        for (int i = 0; i < getNrRects(); i++)
            other.subtract(getRect(i));
        for (int i = 0; i < region.getNrRects(); i++)
            subtract(region.getRect(i));
        // The two differences are disjoint, so appending them keeps the rule that rectangles never
        // overlap.
        m_rects.addAll(other.m_rects);
    }
}
