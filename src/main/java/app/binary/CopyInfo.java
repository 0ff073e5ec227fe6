/*
 * Keeps the records for one copy operation in three parts: a table mapping source objects to their
 * destination copies through long handles, a table of source objects indexed by global handles,
 * and a hint value renewed on each reset. Instances come from getCopyInfo, which reuses a
 * per-thread pool, and go back through release, which resets them first. A CopyInfo built from
 * another shares all three tables with it, so records made through either are seen by both.
 * beginIteration and endIteration bracket a stretch whose recorded copies are dropped, and whose
 * handles become invalid afterwards.
 */
package app.binary;

import java.util.Arrays;

public class CopyInfo
{
    /**
     * Per-thread free list linked through nextCached. Each thread owns its own Cache through
     * threadCache, so get and release take no lock.
     */
    protected static class Cache
    {
        public CopyInfo get()
        {
            if (head == null)
                return null;
            CopyInfo result = head;
            head = result.nextCached;
            // Unlinking the returned instance keeps it from holding on to the rest of the pool.
            result.nextCached = null;
            return result;
        }

        public void release(CopyInfo ci)
        {
            ci.nextCached = head;
            head = ci;
        }

        private CopyInfo head;
    }

    public CopyInfo()
    {
        this(null, null);
    }

    public CopyInfo(Object subset)
    {
        this(subset, null);
    }

    public CopyInfo(CopyInfo prev)
    {
        this(null, prev);
    }

    /**
     * With prev given, the three tables are prev's own objects, and the subset falls back to
     * prev's when none is passed. The shared flag then makes release skip pooling.
     */
    protected CopyInfo(Object subset, CopyInfo prev)
    {
        this(prev != null ? prev.dstCopies : new DstCopies(), prev != null ? prev.sourceObjects : new SourceObjects(), prev != null ? prev.hint : new Hint(), subset != null ? subset : prev != null ? prev.subset : null);
        shared = prev != null;
    }

    private CopyInfo(DstCopies copies, SourceObjects objects, Hint hint, Object subset)
    {
        dstCopies = copies;
        sourceObjects = objects;
        this.hint = hint;
        this.subset = subset;
    }

    public int getHint()
    {
        return hint.getValue();
    }

    public Object getSubset()
    {
        return subset;
    }

    public boolean isUndoSave()
    {
        return false;
    }

    public boolean isUndoRollback()
    {
        return false;
    }

    public final boolean isUndo()
    {
        return isUndoSave() || isUndoRollback();
    }

    public long addDstCopy(CopyTarget src, CopyTarget dst)
    {
        return dstCopies.add(src, dst);
    }

    public void reset()
    {
        dstCopies.clearAll();
        sourceObjects.clearSources();
        // The new seed comes from a static counter starting at 1, so getHint differs after every
        // reset, across all instances.
        hint.reset2();
    }

    public static CopyInfo getCopyInfo()
    {
        CopyInfo result = ((Cache)threadCache.get()).get();
        return result != null ? result : new CopyInfo();
    }

    public void release()
    {
        reset();
        // only plain instances with no subset and unshared tables go back to the per-thread cache
        if (getClass() == CopyInfo.class && subset == null && !shared)
            ((Cache)threadCache.get()).release(this);
    }

    /**
     * Handles are global across all CopyInfo instances and threads, counting up from 0.
     * SourceObjects sizes each new table to the current count plus 8, so handles already given out
     * fit.
     */
    public static synchronized int newSourceHandle()
    {
        return SourceObjects.allocateId();
    }

    public void setSourceObject(int handle, CopyTarget copy)
    {
        sourceObjects.setSource(handle, copy);
    }

    /**
     * Returns src itself when the handle is no longer valid, for example after endIteration or
     * reset.
     */
    public CopyTarget getDstCopy(long handle, CopyTarget src)
    {
        return dstCopies.get3(handle, src);
    }

    public boolean isValidCopyHandle(long handle)
    {
        return dstCopies.isValid(handle);
    }

    public void beginIteration()
    {
        dstCopies.mark();
    }

    public void endIteration()
    {
        dstCopies.rollback();
    }

    private final Object subset;
    private CopyInfo nextCached;
    private boolean shared;
    private static ThreadLocal threadCache;

    private static final class Hint
    {
        int getValue()
        {
            return value;
        }

        void reset2()
        {
            value = allocateSeed();
        }

        private static synchronized int allocateSeed()
        {
            return nextSeed++;
        }

        private static int nextSeed = 1;
        private int value;


        private Hint()
        {
            value = allocateSeed();
        }

    }

    private static final class SourceObjects
    {
        static synchronized int allocateId()
        {
            return nextId++;
        }

        void clearSources()
        {
            Arrays.fill(items, null);
        }

        void setSource(int handle, CopyTarget copy)
        {
            // Grows to handle + 8, so handle 10 on an 8-slot table gives 18 slots.
            if (handle >= items.length)
            {
                CopyTarget newItems[] = new CopyTarget[handle + 8];
                System.arraycopy(items, 0, newItems, 0, items.length);
                items = newItems;
            }
            items[handle] = copy;
        }

        private static int nextId = 0;
        private CopyTarget items[];


        private SourceObjects()
        {
            items = new CopyTarget[nextId + 8];
        }

    }

    // Handles carry a base in the upper 32 bits and the slot index in the lower 32 bits.
    private static final class DstCopies
    {
        long add(CopyTarget src, CopyTarget copy)
        {
            // Copying an object onto itself records nothing and returns 0. Its zero upper half
            // never matches a base from allocateBase, which counts from 1, so isValid rejects it.
            if (src == copy)
                return 0L;
            if (size == items.length)
            {
                // Capacity doubles when full: 32, then 64, and so on.
                CopyTarget newItems[] = new CopyTarget[items.length * 2];
                System.arraycopy(items, 0, newItems, 0, items.length);
                items = newItems;
            }
            items[size] = copy;
            return currentBase | size++;
        }

        CopyTarget get3(long handle, CopyTarget src)
        {
            return isValid(handle) ? items[(int)handle] : src;
        }

        void mark()
        {
            // Entries added from markIndex onward get the fresh rollbackBase, so once rollback
            // runs their handles no longer match.
            markIndex = size;
            currentBase = rollbackBase = allocateBase();
        }

        void rollback()
        {
            Arrays.fill(items, markIndex, size, null);
            size = markIndex;
            markIndex = 0x7fffffff;
            currentBase = initialBase;
        }

        boolean isValid(long handle)
        {
            // Example: with markIndex 5, an add at index 7 during the iteration returns
            // rollbackBase|7, and isValid compares it to rollbackBase. After rollback, markIndex
            // is the int maximum, so index 7 is compared to initialBase and fails.
            return (handle & 0xffffffff00000000L) == ((int)handle < markIndex ? initialBase : rollbackBase);
        }

        void clearAll()
        {
            // With nothing recorded, the old base and markIndex stay as they are.
            if (size > 0)
            {
                Arrays.fill(items, null);
                markIndex = 0x7fffffff;
                // A fresh base makes every handle given out before clearAll invalid, even when
                // later adds reuse the same slot indexes.
                currentBase = initialBase = allocateBase();
                size = 0;
            }
        }

        private static synchronized long allocateBase()
        {
            return (long)(nextBase++) << 32;
        }

        private static int nextBase = 1;
        private long currentBase;
        private long initialBase;
        private long rollbackBase;
        private CopyTarget items[];
        private int size;
        private int markIndex;


        private DstCopies()
        {
            items = new CopyTarget[32];
            size = 0;
            markIndex = 0x7fffffff;
            rollbackBase = 0L;
            initialBase = allocateBase();
            currentBase = initialBase;
        }

    }


    static 
    {
        threadCache = new ThreadLocal() {

            protected Object initialValue()
            {
                return new Cache();
            }

        };
    }

    private final DstCopies dstCopies;
    private final SourceObjects sourceObjects;
    private final Hint hint;
}
