/*
 * Tests three helpers: reentrant locking on a LockGroup with release listeners that fire once, the
 * sharing of equal FormatFlag items in an ItemArray with index renumbering and compaction, and the
 * deep array copy of CopyUtil.clone. The ItemArray test builds its formats through
 * FormatFlagTest's parser and its US group. Each test builds its own objects and keeps no state
 * between tests.
 */
package app.binary;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The lock of a group, tables of indexed items and the copy of arrays.
 */
class CopyTest {
    @Test
    void lockIsReentrantAndReleaseListenersFireOnce() throws Exception {
        LockGroup g = new LockGroup(1415342, 1415342);
        // A one-element array lets the lambdas count calls, since a lambda can only capture
        // effectively final locals.
        int[] fired = {0};
        g.getLock();
        g.getLock();
        g.addReleaseLockListener(() -> fired[0]++);
        // Two gets need two releases: after the first release the lock is still held and the
        // listener has not run; it runs only when the hold count reaches zero.
        g.releaseLock();
        assertTrue(g.hasLock());
        assertEquals(0, fired[0]);
        g.releaseLock();
        assertFalse(g.hasLock());
        assertEquals(1, fired[0]);
        g.getLock();
        g.releaseLock();
        assertEquals(1, fired[0]);          // a listener must register again

        g.getLock();
        g.getLock();
        g.getLock();
        g.addReleaseLockListener(() -> fired[0] += 10);
        // unwindLock drops all three holds at once, returns how many there were and fires the
        // pending listener, which adds 10 to the earlier 1.
        int count = g.unwindLock();
        assertEquals(3, count);
        assertEquals(11, fired[0]);
        assertFalse(g.hasLock());
        // rewindLock restores the three holds, so another thread sees the lock as taken and three
        // releases are needed before hasLock turns false.
        g.rewindLock(count);
        boolean[] other = {true};
        Thread t = new Thread(() -> other[0] = g.canGetLock());
        t.start();
        t.join();
        assertFalse(other[0]);
        g.releaseLock();
        g.releaseLock();
        assertTrue(g.hasLock());
        g.releaseLock();
        assertFalse(g.hasLock());
        // With no hold left there is nothing to drop, so unwindLock returns 0.
        assertEquals(0, g.unwindLock());
    }

    static FormatFlag format(String pattern) {
        return FormatFlagTest.parse(FormatFlagTest.US, pattern);
    }

    @Test
    void itemArrayKeepsEqualItemsOnce() {
        ItemArray a = new ItemArray(FormatFlag.class);
        FormatFlag twoPlaces = format("0.00"), percent = format("0%");
        // makeNew returns the stored item when an equal one is present, so a fresh parse of "0.00"
        // yields the first instance and the size stays 2.
        assertSame(twoPlaces, a.makeNew(twoPlaces));
        assertSame(twoPlaces, a.makeNew(format("0.00")));
        assertSame(percent, a.makeNew(percent));
        assertEquals(2, a.getSize());
        assertEquals(1, a.findEquals(format("0%")));
        assertEquals(-1, a.findEquals(format("#")));
        // makeNewIndex adds "#" and returns its index, 2, one past the two earlier items.
        assertEquals(2, a.makeNewIndex(format("#")));

        // After every item is marked unused, only percent and the item at index 2 are marked used;
        // setNewUsedIndexes numbers them from 164 in array order, giving 164 and 165, and returns
        // the count 2.
        a.setNewIndexToUnused();
        percent.setUsedIndexFlag();
        ((FormatFlag)a.getObject(2)).setUsedIndexFlag();
        assertEquals(2, a.setNewUsedIndexes(164));
        assertEquals(164, percent.getLegacyNewIndex());
        assertEquals(165, ((FormatFlag)a.getObject(2)).getLegacyNewIndex());
        // compact drops the unused "0.00" item, so percent moves to index 0 and two items remain.
        a.compact(0);
        assertEquals(2, a.getSize());
        assertSame(percent, a.getObject(0));
    }

    @Test
    void cloneCopiesArraysDeep() {
        CharBuffer[] src = {new CharBuffer("a"), null, new CharBuffer("b")};
        // clone copies each element into new CharBuffer objects with the same text and keeps null
        // slots as null.
        CharBuffer[] copy = (CharBuffer[])CopyUtil.clone(src, null);
        assertEquals(3, copy.length);
        assertNotSame(src[0], copy[0]);
        assertEquals("a", copy[0].toString());
        assertNull(copy[1]);
        assertEquals("b", copy[2].toString());

        // In a mixed array the String stays shared, while the nested CharBuffer array and its
        // elements are copied again.
        Object[] mixed = {"s", new CharBuffer[] {new CharBuffer("x")}, 5};
        Object[] m = (Object[])CopyUtil.clone(mixed, null);
        assertSame(mixed[0], m[0]);
        assertNotSame(mixed[1], m[1]);
        assertNotSame(((CharBuffer[])mixed[1])[0], ((CharBuffer[])m[1])[0]);
        assertEquals("x", ((CharBuffer[])m[1])[0].toString());
    }
}
