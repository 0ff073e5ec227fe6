package sheet;

import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.paint.SpatialIndex;

import java.util.ArrayList;

/**
 * The anchors of a sheet, found by the cells they cover: a spatial index whose coordinates are
 * the columns (x) and rows (y) of the sheet.
 */
public class AnchorSet extends SpatialIndex
{
    /** An anchor of the set, with the cell range it covers. */
    public interface Item extends SpatialIndex.Item
    {
        CellRange2 getRangeDirect();
    }

    /** The edges of cells: a cell's right and bottom edges are its neighbour's left and top. */
    public static long makeLeft(int col) { return col; }
    public static long makeTop(int row) { return row; }
    public static long makeRight(int col) { return col + 1L; }
    public static long makeBottom(int row) { return row + 1L; }

    /** Ends the chain of hit anchors that starts with the anchor. */
    public static void clearAnchorHits(CellAnchor first)
    {
        for (CellAnchor anchor = first; anchor != null; )
        {
            CellAnchor next = anchor.getNextHit();
            anchor.setNextHit(null);
            anchor = next;
        }
    }

    /** The anchors of the type, of any type for null. */
    public Iterator getIterator(Item.EType type)
    {
        return getIterator(type, Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /** The anchors of the type that touch the cells. */
    public Iterator getIterator(Item.EType type, int row1, int col1, int row2, int col2)
    {
        return getIterator(type, makeLeft(col1), makeTop(row1), makeRight(col2), makeBottom(row2));
    }

    public Iterator getIterator(Item.EType type, CellRange3 range)
    {
        return getIterator(type, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }

    /** The anchors of the type that touch the cells of either range. */
    public Iterator getIterator(Item.EType type, CellRange3 range1, CellRange3 range2)
    {
        return getIterator(type, Math.min(range1.getRow1(), range2.getRow1()), Math.min(range1.getCol1(), range2.getCol1()),
            Math.max(range1.getRow2(), range2.getRow2()), Math.max(range1.getCol2(), range2.getCol2()));
    }

    /** The first anchor of the type that covers the cell, or null. */
    public SpatialIndex.Item findItem(int row, int col, Item.EType type)
    {
        return findItem(type, makeLeft(col), makeTop(row));
    }

    /** The first anchor of the type that touches the cells, or null. */
    public SpatialIndex.Item findItem(int row1, int col1, int row2, int col2, Item.EType type)
    {
        Iterator it = getIterator(type, row1, col1, row2, col2);
        SpatialIndex.Item item = it.next() ? it.get() : null;
        it.release();
        return item;
    }

    public SpatialIndex.Item findItem(CellRange3 range, Item.EType type)
    {
        return findItem(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), type);
    }

    /** Removes every anchor. */
    public void clear()
    {
        Iterator it = getVolatileIterator(null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
        while (it.next())
            delete(it.get());
        it.release();
    }

    /** Takes copies of the anchors of the other set. */
    public void directCopy(AnchorSet source, CopyInfo info)
    {
        ArrayList copies = new ArrayList();
        Iterator it = source.getIterator();
        while (it.next())
        {
            SpatialIndex.Item item = it.get();
            Object copy = item instanceof CellAnchor ? ((CellAnchor)item).getClonedAnchor(info) : CopyUtil.clone(item, info);
            if (copy != null)
                copies.add(copy);
        }
        it.release();
        for (int i = 0; i < copies.size(); i++)
            insert((SpatialIndex.Item)copies.get(i));
    }
}
