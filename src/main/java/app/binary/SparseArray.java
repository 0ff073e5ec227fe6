package app.binary;

/**
 * An ObjectArray whose slots may hold null. Subclasses keep a typed view of the storage through
 * setItems or setArray, which are called whenever the storage array is replaced.
 */
public class SparseArray extends ObjectArray {

    public SparseArray(Class componentType) {
        super(componentType);
    }

    public SparseArray(Class componentType, Strategy strategy) {
        super(componentType, strategy);
    }

    public SparseArray(Class componentType, int size, Strategy strategy) {
        super(componentType, size, strategy);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new SparseArray(getComponentType());
    }

    protected void setObjects(Object[] newObjects) {
        super.setObjects(newObjects);
        setItems(newObjects);
        setArray(newObjects);
    }

    /** Called with each new storage array. */
    protected void setItems(Object[] items) {
    }

    /** Called with each new storage array, after setItems. */
    protected void setArray(Object[] array) {
    }

    /** Sorts the items ascending by their compare. */
    public void sort() {
        sortItems(false, null);
    }

    /** Sorts the items ascending by their compare with the given options. */
    public void sort(CompareOptions options) {
        sortItems(false, options);
    }

    /**
     * Sorts the items by compareItems; the sort is stable, and null items go to the end.
     */
    protected void sortItems(boolean descending, final CompareOptions options) {
        final int sign = descending ? -1 : 1;
        java.util.Arrays.sort(objects, 0, getSize(), new java.util.Comparator() {
            public int compare(Object a, Object b) {
                if (a == null || b == null)
                    return a == null ? (b == null ? 0 : 1) : -1;
                return sign * compareItems((CopySource)a, (CopySource)b, options);
            }
        });
    }

    protected int compareItems(CopySource a, CopySource b, CompareOptions options) {
        return options != null ? a.compare(b, options) : a.compare(b);
    }
}
