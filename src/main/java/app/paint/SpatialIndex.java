package app.paint;

import java.util.ArrayList;

/**
 * A set of items that cover rectangles, looked up by the rectangle or point they cover. Each item
 * knows its own rectangle (edges in long units, right and bottom exclusive); the index asks the
 * items and keeps them in insertion order.
 */
public class SpatialIndex {

    /**
     * What an index holds.
     */
    public interface Item {
        /**
         * The kind of an item; a null kind in a lookup matches every item.
         */
        public static class EType {
        }

        public void rtOnAdd(SpatialIndex index);

        public void rtOnRemove(SpatialIndex index);

        public Node rtGetNode();

        public EType rtGetType();

        public long rtGetUnionArea(Item other);

        public long rtGetIntersectionArea(Item other);

        public long rtGetArea();

        public void rtGetRect(LongRect result);

        public long rtGetUnionArea(LongRect other);

        public void rtUnion(LongRect result);

        public boolean rtIntersects(LongRect other);

        public boolean rtIsContainedBy(LongRect other);

        public boolean rtContains(LongPoint point);
    }

    /**
     * A node of an index; this index keeps its items in one list and gives them no node.
     */
    public static class Node {
    }

    /**
     * Walks the items of a kind that meet a rectangle: next() moves to the next one, get() gives
     * it. The index must not change during the walk.
     */
    public static class Iterator {
        private final ArrayList<Item> items;
        private final Item.EType type;
        private final LongRect rect;
        private int index = -1;

        Iterator(ArrayList<Item> items, Item.EType type, LongRect rect) {
            this.items = items;
            this.type = type;
            this.rect = rect;
        }

        public boolean next() {
            while (++index < items.size()) {
                Item item = items.get(index);
                if ((type == null || item.rtGetType() == type) && (rect == null || item.rtIntersects(rect)))
                    return true;
            }
            return false;
        }

        public Item get() {
            return items.get(index);
        }

        /**
         * Ends the walk; the iterator holds nothing that needs freeing.
         */
        public void release() {
        }
    }

    /**
     * An iterator over the items as they were when it was made, so the index may change during the
     * walk.
     */
    public static class VolatileIterator extends Iterator {
        VolatileIterator(ArrayList<Item> items, Item.EType type, LongRect rect) {
            super(new ArrayList<Item>(items), type, rect);
        }
    }

    private final ArrayList<Item> m_items = new ArrayList<Item>();

    public void insert(Item item) {
        m_items.add(item);
        item.rtOnAdd(this);
    }

    public void delete(Item item) {
        for (int i = 0; i < m_items.size(); i++) {
            if (m_items.get(i) == item) {
                m_items.remove(i);
                item.rtOnRemove(this);
                return;
            }
        }
    }

    public int getItemCount() {
        return m_items.size();
    }

    public Iterator getIterator() {
        return new Iterator(m_items, null, null);
    }

    public Iterator getIterator(Item.EType type, long left, long top, long right, long bottom) {
        return new Iterator(m_items, type, rect(left, top, right, bottom));
    }

    public VolatileIterator getVolatileIterator(Item.EType type, long left, long top, long right, long bottom) {
        return new VolatileIterator(m_items, type, rect(left, top, right, bottom));
    }

    /**
     * The first item of the kind that covers the point (x, y), or null.
     */
    public Item findItem(Item.EType type, long x, long y) {
        LongPoint point = new LongPoint(x, y);
        for (int i = 0; i < m_items.size(); i++) {
            Item item = m_items.get(i);
            if ((type == null || item.rtGetType() == type) && item.rtContains(point))
                return item;
        }
        return null;
    }

    private static LongRect rect(long left, long top, long right, long bottom) {
        LongRect rect = new LongRect();
        rect.set(left, top, right, bottom);
        return rect;
    }
}
