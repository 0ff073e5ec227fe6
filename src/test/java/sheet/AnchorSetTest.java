package sheet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.paint.SpatialIndex;

/**
 * The sheet's anchor index: anchors are found by the cells they cover, a range's last row and
 * column included and the cells past them not.
 */
class AnchorSetTest
{
    private static int count(SpatialIndex.Iterator it)
    {
        int n = 0;
        while (it.next())
            n++;
        it.release();
        return n;
    }

    @Test
    void anchorsAreFoundByTheCellsTheyCover()
    {
        AnchorSet set = new AnchorSet();
        CellRange2 block = new CellRange2(1, 1, 2, 2);   // B2:C3
        CellRange2 cell = new CellRange2(4, 4);          // E5
        set.insert(block);
        set.insert(cell);
        assertEquals(2, set.getItemCount());

        assertSame(block, set.findItem(1, 1, null));
        assertSame(block, set.findItem(2, 2, null));
        assertNull(set.findItem(3, 3, null));
        assertNull(set.findItem(0, 1, null));
        assertSame(cell, set.findItem(4, 4, null));

        // ranges: touching a range's edge from outside finds nothing
        assertNull(set.findItem(3, 3, 3, 3, null));
        assertNull(set.findItem(0, 0, 0, 0, null));
        assertSame(block, set.findItem(new CellRange2(2, 0, 2, 1), null));
        assertEquals(2, count(set.getIterator(null, 2, 2, 4, 4)));
        assertEquals(1, count(set.getIterator(null, new CellRange2(0, 2, 3, 2))));
        assertEquals(2, count(set.getIterator(null, new CellRange2(0, 0), new CellRange2(5, 5))));
        assertEquals(2, count(set.getIterator(null)));

        set.delete(block);
        assertEquals(1, set.getItemCount());
        assertNull(set.findItem(1, 1, null));
        set.clear();
        assertEquals(0, set.getItemCount());
        assertNull(set.findItem(4, 4, null));
    }
}
