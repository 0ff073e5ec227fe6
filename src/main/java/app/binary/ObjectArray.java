/*
 * A growable array of objects whose slots beyond the item count are spare capacity, and whose
 * copying is handed to a Strategy picked per component type. Most changes go through setSize,
 * which sizes storage with computeCapacity, clears dropped items and then updates the count
 * through setCount, so that the onSizeChanged hook fires. ArrayStrategyFactory finds a strategy by
 * reflection: first a public field named s_arrayStrategy declared by the class itself, then one
 * inherited from the superclass or interfaces. Results are cached per thread and in a shared
 * DEFAULT cache. Subclasses can intercept storage changes through setObjects, allocateArray and
 * newArray.
 */
package app.binary;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;

//**************************************************************************
//
//    ObjectArray class, an array for storing items by reference or value
//          A generic array of objects
//
//**************************************************************************

/**
 * A growable array of objects whose copying is delegated to a {@link Strategy}.
 */
public class ObjectArray extends ChartData implements CopyableNode {
    /** Iterates over the items, stopping at the first null item. */
    protected class Iterator implements java.util.Iterator {
        /**
         * lastItem is what next last returned and is kept for remove; nextItem is fetched one step
         * ahead. hasNext tests it, so iteration ends at the first null slot or at the count, where
         * getObject returns null.
         */
        private Object lastItem, nextItem;
        private int index;
        private final ObjectArray owner;

        public boolean hasNext() {
            return nextItem != null;
        }

        protected Iterator() {
            super();
            owner = ObjectArray.this;
            reset();
        }

        /**
         * @exception NoSuchElementException
         */
        public Object next() {
            lastItem = nextItem;
            if (lastItem == null) throw new NoSuchElementException();
            // Moves the index on and fetches the following item ahead of time.
            nextItem = owner.getObject(++index);
            return lastItem;
        }

        public void reset() {
            index = 0;
            nextItem = owner.getObject(index);
            lastItem = null;
        }

        public void remove() {
            if (lastItem == null) throw new IllegalStateException();
            owner.remove(lastItem);
            // owner.remove shifts later items one slot left, so the fetched nextItem now sits at
            // index - 1; stepping back keeps the next ++index pointing past it.
            index--;
        }
    }

    protected class Enumeration implements java.util.Enumeration {
        /**
         * The limit is fixed when the enumeration is made, so items added afterwards are not
         * returned.
         */
        private int index, limit = ObjectArray.this.getSize();
        private ObjectArray owner = ObjectArray.this;

        public boolean hasMoreElements() {
            // object could contain null elements (unless overridden)
            while (index<limit && owner.getObject(index) == null) index++;
            return index<limit;
        }

        /**
         * @exception NoSuchElementException
         */
        public Object nextElement() {
            if (!hasMoreElements()) throw new NoSuchElementException();
            // object could contain null elements (unless overridden)
            return owner.getObject(index++);
        }
    }

    /**
     * Constructors call getInstanceCopy, so a strategy can hand each array its own instance or
     * share itself; pickSize chooses the target size before items are copied.
     */
    public interface Strategy {

        Strategy getInstanceCopy();

        int pickSize(int inputSize, int currentSize, CopyInfo info);

        /**
         * Copies the objects in the range [0-toIndex); the <code>input</code> array may be bigger.
         */
        void deepCopy(Object[] input, Object[] output, int toIndex, ObjectArray caller,
                int currentSize, CopyInfo info);

        void shallowCopy(Object[] input, Object[] output, int toIndex, ObjectArray caller,
                int currentSize, CopyInfo info);

    }

    /**
     * The fallback strategy: one shared instance, size equal to the source count, and a shallow
     * copy that copies references, so both arrays hold the same items.
     */
    public static class StrategyImpl implements Strategy {

        public Strategy getInstanceCopy() {
            return this;
        }

        public int pickSize(int inputSize, int currentSize, CopyInfo info) {
            return inputSize;
        }

        public void deepCopy(Object[] input, Object[] output, int toIndex, ObjectArray caller,
                int currentSize, CopyInfo info) {
            throw new UnsupportedOperationException();
        }

        public void shallowCopy(Object[] input, Object[] output, int toIndex, ObjectArray caller,
                int currentSize, CopyInfo info) {
            System.arraycopy(input, 0, output, 0, toIndex);
        }

        private static Class[] NO_CLASSES = new Class[0]; 
    }

    private static class ArrayStrategyFactory {
        static ArrayStrategyFactory DEFAULT = new ArrayStrategyFactory();
        /**
         * Each context or thread starts with its own factory, seeded from a snapshot of DEFAULT's
         * cache.
         */
        static ContextLocal threadContext = new ContextLocal() {
            protected synchronized Object initialValue(LockGroup locks) {
                return new ArrayStrategyFactory(DEFAULT);
            }
        };
        static ThreadLocal threadLocal = new ThreadLocal() {
            protected synchronized Object initialValue() {
                return new ArrayStrategyFactory(DEFAULT);
            }
        };

        final HashMap cache = new HashMap();
        private final StrategyImpl fallback;

		/**
		 * A null class gives the fallback. Otherwise it checks this factory's cache, then
		 * DEFAULT's under DEFAULT's lock, and only then uses reflection. getFields also lists
		 * inherited public fields, so the declaring-class test makes only a field of c itself
		 * count.
		 */
		Strategy findStrategy(Class c) {
            if (c == null) {
                return fallback;
            }
            try {
                Object l = cache.get(c);
                if (l == null) {
                    synchronized (DEFAULT) {
                        if (this != DEFAULT) {
                            l = DEFAULT.cache.get(c);
                        }
                        if (l == null) {
                            Field[] fields = c.getFields();
                            for (int f = 0; f < fields.length && l == null; f++) {
                                Field field = fields[f];
                                if (field.getName().equals("s_arrayStrategy")
                                        && field.getDeclaringClass() == c) {
                                    l = field.get(null);
                                }
                            }
                            if (l == null) {
                                // inherit the most specific strategy of the superclass and interfaces
                                Class p, declaring, least = null;
                                Class[] inter = c.getInterfaces();
                                // The first pass, with i equal to inter.length, checks the
                                // superclass; later passes check the interfaces from last to
                                // first. Recursive calls reuse this factory and the same reentrant
                                // lock.
                                for (int i = inter.length; i >= 0; i--) {
                                    p = i >= inter.length ? c.getSuperclass() : inter[i];
                                    if (p != null) {
                                        Strategy n = findStrategy(p);
                                        if (n != fallback) {
                                            declaring = n.getClass().getDeclaringClass();
                                            // The strategy whose class is nested in the more
                                            // derived class wins. For example, if one strategy is
                                            // nested in Base and another in Derived, which extends
                                            // Base, Derived's is taken. If neither class extends
                                            // the other, the lookup fails as ambiguous.
                                            if (l == null || least.isAssignableFrom(declaring)) {
                                                l = n;
                                                least = declaring;
                                            } else if (!declaring.isAssignableFrom(least)) {
                                                throw new InstantiationException(
                                                        "Ambiguous Strategy implementations for "
                                                                + c.getName()
                                                                + "  (Inherits from both "
                                                                + declaring.getName()
                                                                + " and "
                                                                + least.getName() + ")");
                                            }
                                        }
                                    }
                                }
                                if (l == null) {
                                    l = fallback;
                                }
                            }                            
                            // Storing in both caches lets later lookups on any thread skip
                            // reflection.
                            DEFAULT.cache.put(c, l);
                        }
                        cache.put(c, l);
                    }
                }
                return (Strategy) l;
            }
            catch (InstantiationException e) {
                // The checked reflection exceptions are rethrown unchecked, so findStrategy
                // declares none.
                throw new UndeclaredThrowableException(e);
            }
            catch (IllegalAccessException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        ArrayStrategyFactory() {
            this.fallback = new StrategyImpl();
        }

        ArrayStrategyFactory(ArrayStrategyFactory copy) {
            synchronized (copy) {
                this.cache.putAll(copy.cache);
            }
            // Sharing the fallback keeps it one object across factories, so the n != fallback test
            // also holds for entries copied from DEFAULT.
            this.fallback = copy.fallback;
        }
    }

    private final Strategy strategy;
    protected final Strategy getStrategy() {
        return strategy;
    }

    /**
     * May be longer than count. getObject treats every index at or above count as empty.
     */
    protected Object[] objects;

    /**
     * Number of elements in the array.
     */
    private int count;

    /**
     *  Construct an ObjectArray for objects of <code>componentType</code>.
     */
    public ObjectArray(Class componentType) {
        this(componentType, 0);
    }

    /**
     * Only the strategy and an empty array of the same component type are set up here; the items
     * come from a later copy call.
     */
    public ObjectArray(ObjectArray p, CopyInfo info) {
        super(p, info);
        strategy = p.strategy.getInstanceCopy();
        preAllocate(p.objects.getClass().getComponentType(), 0);
    }

    public ObjectArray(Class componentType, int size) {
        this(componentType, size, strategyFor(componentType), false);
    }

    public ObjectArray(Class componentType, int size, boolean withNulls) {
        this(componentType, size, strategyFor(componentType), withNulls);
    }

    public ObjectArray(Class componentType, Strategy strategy) {
        this(componentType, 0, strategy);
    }

    public ObjectArray(Class componentType, int size, Strategy strategy) {
        this(componentType, size, strategy, false);
    }

    public ObjectArray(Class componentType, int size, Strategy strategy, boolean withNulls) {
    	this.strategy = strategy.getInstanceCopy();
        preAllocate(componentType, size);
        // With withNulls the array starts with size null items instead of none.
        setCount(withNulls ? size : 0);
    }

    private static Strategy strategyFor(Class componentType) {
    	// Uses the calling thread's factory, so its cache fills up separately from other threads'.
    	ArrayStrategyFactory sf = (ArrayStrategyFactory) ArrayStrategyFactory.threadLocal.get();
		return sf.findStrategy(componentType);
    }

    public Object[] getObjects() {
        return objects;
    }

    public int add(Object item) {
        int r = getSize();
        // setSize grows the capacity as needed and raises the count by one before the slot at the
        // old count is written.
        setSize(r + 1, false);
        objects[r] = item;
        return r;
    }

    public boolean allowDups() {return false;}

    public void insert(Object item, int i) {
        // insert(i, 1) opens a null gap at i, which the item then fills.
        insert(i, 1);
        objects[i] = item;
    }

    /**
     * Positions at or above the count are ignored, and the count never changes.
     */
    public void clear(int position) {
        if (position<count)
            objects[position] = null;
    }

    /**
     * The second argument is a count of slots. Both ends are clamped to the array length: with
     * length 10, clear(8, 5) nulls slots 8 and 9.
     */
    public void clear(int from, int del) {
        from = Math.min(from, objects.length);
        del = Math.min(from + del, objects.length);
        Arrays.fill(objects, from, del, null);
    }

    public void clear() {
    	setCount(0);
        // Storage drops to a zero-length array of the same component type only if it holds any
        // slots.
        if (objects.length > 0) {
            setObjects(allocateArray(0));
		}
    }

    public void deepClear() {throw new UnsupportedOperationException();}

    /**
     * Unlike clear, this keeps the capacity and only nulls the slots.
     */
    public void clearContents() {
        if (objects != null)
			Arrays.fill(objects, null);
        setCount(0);
    }

    public CopyableContainer newInstance(CopyInfo cs) {
        // Makes a plain ObjectArray with the strategy looked up for the component type, not this
        // array's strategy.
        return new ObjectArray(getComponentType());
    }

    public CopyableContainer deepNewInstance(CopyInfo info) {throw new UnsupportedOperationException();}
    /**
     * Sizes this array as a copy would and puts a new instance of each source item in place, so
     * that the items' copies are known before a later copy fills them.
     */
    @Override
    public void preallocateForCopy(CopySource cyclicSource, CopyInfo copyInfo) {
        ObjectArray other = (ObjectArray) cyclicSource;
        // The strategy must also be a CopyableContainer.ArrayStrategy for this cast to succeed.
        // Only min(count, other.count) items get new instances.
        setSize(strategy.pickSize(other.count, count, copyInfo), false);
        ((CopyableContainer.ArrayStrategy) strategy).deepNewInstance(other.objects, objects, Math.min(count, other.count), this, count, copyInfo);
    }

    public boolean contains(Object o) {
        for(int i = 0; i < count; i++)
            if(o == objects[i])
                return true;
        return false;
    }
    
    protected void copyInternal(CopySource source, CopyInfo ci, boolean deep) {
        ObjectArray other = (ObjectArray) source;

        // An empty source clears this array unless the copy is an undo. An undo goes through
        // pickSize, which the fallback answers with 0.
        if (other.count == 0 && !ci.isUndo()) {
            clear();
        } else {
            // With the fallback strategy the size follows the source: a source of 3 items gives 3
            // slots here and 3 items copied.
            setSize(strategy.pickSize(other.count, count, ci), false);
            if (deep)
                strategy.deepCopy(other.objects, objects, Math.min(count, other.count), other, count, ci);
            else
                strategy.shallowCopy(other.objects, objects, Math.min(count, other.count), other, count, ci);
        }
    }

    public final void copy(CopySource source, CopyInfo ci) {
        copyInternal(source, ci, true);
    }

    public final void shallowCopy(CopySource source, CopyInfo ci) {
        copyInternal(source, ci, false);
    }
    public final CopySource shallowClone(CopyInfo copyInfo) {
        // The clone's type comes from newInstance, so subclasses that override it get clones of
        // their own type.
        ObjectArray result = (ObjectArray) newInstance(copyInfo);
        result.shallowCopy(this, copyInfo);
        return result;
    }

    /**
     * Bypasses the strategy: the source's references are copied as they are, up to its count.
     */
    public void directCopy(CopySource c, CopyInfo ci) {
		ObjectArray ba = (ObjectArray) c;
		setSize(ba.getSize(), false);
		System.arraycopy(ba.objects, 0, objects, 0, getSize());
	}
	public final CopySource directClone(CopyInfo copyInfo) {
		ObjectArray result = (ObjectArray) newInstance(copyInfo);
		result.directCopy(this, copyInfo);
        return result;
	}

    /**
     * Expects from + howMany to be at most count. For example, with count 5, delete(1, 2) moves
     * items 3 and 4 to slots 1 and 2, nulls slots 3 and 4, and leaves count 3.
     */
    public void delete(int from, int howMany) {
        int del = count - howMany, i;
        for(i = from + howMany; i < count; i++)
            objects[i - howMany] = objects[i];
        while (del < count)
            objects[del++] = null;
        setCount(count - howMany);
    }

/**
 * Matches by identity, not equals; null is never found.
 */
public int find(Object item) {
	if(item != null) {
		for(int i = 0; i < count; i++) {
			if(item == objects[i])
				return i;
		}
	}
	return -1;
}

public Class getComponentType(){return objects.getClass().getComponentType();}

/**
 * Returns the first non-null slot below count. For [null, null, x], p runs to 2 and gives 2; if
 * every slot is null or count is 0, it gives -1.
 */
public int getFirst(){
	int p = -1;
	while (p + 1 < count && objects[++p] == null) ;
	// p ends on the last slot when every item is null
	return p >= 0 && objects[p] != null ? p : -1;
}

/**
 * Returns -1 when every slot is null or the array is empty.
 */
public int getLast(){
	int p = count - 1;
	while (p >= 0 && objects[p] == null)
		p--;
	return p;
}

/**
 * Returns null at or above count, which ends Iterator; a negative index fails on the array access.
 */
public final Object getObject(int index) {return index < count ? objects[index] : null;}

public final int getSize(){return count;}

/**
 * Never shrinks; a smaller size does nothing.
 */
public void growSize(int size) {
    if (size > count)
	    setSize(size, false);
}

public void insert(int after, int insert) {
    // Inside the items, move shifts the tail right and nulls the gap. With count 4, insert(1, 2)
    // copies slots 1 to 3 into 3 to 5 and nulls 1 and 2, giving count 6. At or past the end, it
    // only extends the size.
    if (after < count) {
        move(after, after + insert, count - after);
    } else {
        setSize(after + insert, false);
    }
}

public final boolean isEmpty() {return count == 0;}

public void move(int from, int to, int size) {
    // The length is clamped to the items that exist from `from` on, and to no less than 0.
    size = Math.max(0, Math.min(size, count - from));
    if (from < to) {
        growSize(to + size);
    }
    if (from < count) {
        System.arraycopy(objects, from, objects, to, size);
    }
    // Nulls the source slots the copy did not overwrite. Forward: those before `to`. Backward with
    // overlap: those after the copied block, so move(3, 1, 4) nulls 5 and 6. Otherwise: the whole
    // source range.
    if (from < to) {
        clear(from, Math.min(size, to - from));
    } else if (from < to + size) {
        clear(to + size, from - to);
    } else {
        clear(from, size);
    }

}

public void preAllocate(Class componentType, int size) {
    // Any existing items are dropped. On a fresh array getGrowSize gives 4, so size 0 gives
    // capacity 0, 2 gives 4 and 10 gives 10.
    setObjects(newArray(componentType, computeCapacity(size, false)));
	setCount(0);
}

public void preAllocate(int size) {
	// Raises the capacity but sets the count back to 0 without nulling the slots.
	setSize(size, false);
	setCount(0);
}

public void safePreAllocate(int size) {
    int old = count;
    // A size below count nulls the items from size up, but the count is then put back to its old
    // value.
    setSize(size, false);
    setCount(old);
}

public void remove(Object item){
	// With assertions on, a missing item fails here; otherwise it is ignored.
	assert find(item) >= 0;
	int l = find(item);
	if(l >= 0)
		delete(l, 1);
}

public final void growAndSetObject(int i, Object s) {
	// Raises the count to i + 1 when needed, so the item can be read through getObject.
	growSize(i + 1);
	objects[i] = s;
}

public final void setObject(int i, Object s) { // Not synchronized
	// No count check: a write at or above the count is not returned by getObject, and one past the
	// capacity throws.
	objects[i] = s;
}

public int getGrowSize() {
	// One sixth of the count, kept between 4 and 1024: count 12 gives 4, 60 gives 10, and 12000
	// gives 1024.
	return Math.min(1024, Math.max(4, count / 6));
}

protected final int computeCapacity(int size, boolean shrink) {
    int bs = objects != null ? objects.length : 0;
	if (!shrink) {
		// When growing, for example with length 8 and count 8, size 9 gives 8 + 4 = 12 and size 30
		// gives 30. Shrinking uses the exact size.
		if (size > bs) { // Only grow above currently allocated
			bs += getGrowSize();
			if (bs < size)
				bs = size;
		} else
			return bs;
	} else
		bs = size;
	return bs;
}

private void setCount(int count) {
    this.count = count;
    // Every count change goes through here, so the hook sees it.
    onSizeChanged();
}

protected void onSizeChanged() {}

public void setSize(int size, boolean shrink) {
    int l = objects != null ? objects.length : 0;
    int capacity = computeCapacity(size, shrink);
    if (size < count) {
        // Items being cut off are nulled before any reallocation, so none survive in spare
        // capacity.
        clear(size, count - size);
    }
    if (capacity != l) {

		if(capacity > l) {
			Object[] temp = allocateArray(capacity);
			if(l > 0){
				System.arraycopy(objects, 0, temp, 0, l);
			}
			setObjects(temp);
		} else if (capacity > 0) {
			// A smaller array only comes from the shrink path. If it cannot be allocated, the
			// larger array is kept and only the count changes.
			try {
			    Object[] temp = allocateArray(capacity);
				System.arraycopy(objects, 0, temp, 0, capacity);
				setObjects(temp);
			} catch (OutOfMemoryError me) {
				// keep the larger array when the smaller one can't be allocated
			}
		} else
				clear();
	}
	setCount(size);
    }

public void shrink(){
    int s = count;
	while(s > 0 && objects[s - 1] == null)
		s--;
	// Only trailing null slots are trimmed, and the array is sized to fit exactly. Any failure
	// leaves things as they were.
	if(s < count) { // Shrink
		try {
			setSize(s, true);
		} catch(Throwable e) {
		}
	}
}

    protected void setObjects(Object[] newObjects) {
        // SortedArray overrides this to keep its typed view in step.
        this.objects = newObjects;
    }

    protected Object[] allocateArray(int newSize) {
        // Reuses the current array's component type, so objects must already be set.
        return newArray(objects.getClass().getComponentType(), newSize);
    }

    protected Object[] newArray(Class componentType, int newSize) {
        return (Object[]) Array.newInstance(componentType, newSize);
    }

    public java.util.Iterator iterator() {
        return new Iterator();
    }

}
