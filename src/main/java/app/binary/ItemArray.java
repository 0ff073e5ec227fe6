package app.binary;

/**
 * A table of indexed items (see IndexedItem), such as the fonts or cell formats of a book. Equal
 * items are kept once (makeNew), unused items are dropped by compact, and an item's index in the
 * table is its index in a saved file (setNewIndexToIdentity). When a table is copied, its items
 * copy into the same slots of the copied table, so getCopy finds them there.
 */
public class ItemArray extends SparseArray implements Copyable
{
    public ItemArray(Class componentType)
    {
        super(componentType);
    }

    public ItemArray(Class componentType, ObjectArray.Strategy strategy)
    {
        super(componentType, strategy);
    }

    public ItemArray(Class componentType, int size, ObjectArray.Strategy strategy)
    {
        super(componentType, size, strategy);
    }

    /**
     * Makes the new instance through sharedNewInstance, which subclasses override.
     */
    public final CopyableContainer newInstance(CopyInfo info)
    {
        return sharedNewInstance(info);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new ItemArray(getComponentType());
    }

    /**
     * Records the destination table before the items are copied, so each item finds its copy there.
     */
    protected void copyInternal(CopySource source, CopyInfo ci, boolean deep)
    {
        ((ItemArray)source).setDstCopy(this, ci);
        super.copyInternal(source, ci, deep);
    }

    public boolean hasDstCopy(CopyInfo ci)
    {
        return ci != null && ci.isValidCopyHandle(dstCopyHandle);
    }

    public CopyTarget getDstCopy(CopyInfo ci)
    {
        return ci != null ? ci.getDstCopy(dstCopyHandle, this) : this;
    }

    public void setDstCopy(CopyTarget dst, CopyInfo ci)
    {
        // Registered once per copy operation; undo copies keep no mapping.
        if (ci != null && !ci.isUndo() && dst != this && !ci.isValidCopyHandle(dstCopyHandle))
            dstCopyHandle = ci.addDstCopy(this, dst);
    }

    /**
     * The item of this table that stands for item of srcTable: while srcTable is copied into this
     * table, the item copied into its slot; else its registered copy; else an equal item of this
     * table, or a copy of it added to this table.
     */
    public Object getCopy(ItemArray srcTable, IndexedItem item, CopyInfo ci)
    {
        if (item == null || srcTable == this)
            return item;
        boolean tableCopied = srcTable.hasDstCopy(ci) && srcTable.getDstCopy(ci) == this;
        if (tableCopied && item.isCopyIndex())
            return getObject(item.getCopyIndex());
        CopyTarget target = (CopyTarget)item;
        // While the table is copied, an item's own copy is looked up through the table, here.
        if (!tableCopied && target.hasDstCopy(ci))
            return target.getDstCopy(ci);
        int index = findEquals(item);
        Object copy = index >= 0 ? getObject(index) : getObject(add(item.clone(ci)));
        target.setDstCopy((CopyTarget)copy, ci);
        return copy;
    }

    /**
     * Returns the item of this table that equals item, adding item when there is none.
     */
    public Object makeNew(Object item)
    {
        int index = findEquals(item);
        return getObject(index >= 0 ? index : add(item));
    }

    /**
     * The index of the first item that compares equal to item, or -1.
     */
    public int findEquals(Object item)
    {
        for (int i = 0; i < getSize(); i++)
        {
            CopySource other = (CopySource)getObject(i);
            if (other != null && compareItems(other, (CopySource)item, null) == 0)
                return i;
        }
        return -1;
    }

    /**
     * The index of the item of this table that equals item, which is added when there is none.
     */
    public int makeNewIndex(Object item)
    {
        return find(makeNew(item));
    }

    /**
     * The copy of item in this table: its registered copy, else a copy of it added to this table.
     */
    public Object makeCopy(CopySource item, CopyInfo ci)
    {
        if (((CopyTarget)item).hasDstCopy(ci))
            return ((CopyTarget)item).getDstCopy(ci);
        return getObject(add(item.clone(ci)));
    }

    /**
     * Only the table that holds an item disposes it.
     */
    public boolean isOwner(Object item)
    {
        return find(item) >= 0;
    }

    /**
     * Marks the items from index from on as unused, before the used ones are marked again and the
     * rest removed by compact.
     */
    public void prepareNewIndex(int from)
    {
        for (int i = from; i < getSize(); i++)
        {
            IndexedItem item = (IndexedItem)getObject(i);
            if (item != null)
                item.setUnusedIndexFlag();
        }
    }

    public void setNewIndexToUnused()
    {
        prepareNewIndex(0);
    }

    /**
     * Removes the removable items from index from on; the others keep their order.
     */
    public void compact(int from)
    {
        int to = from;
        for (int i = from; i < getSize(); i++)
        {
            Object item = getObject(i);
            if (item == null || !isRemovable((CopyableContainer)item))
                setObject(to++, item);
        }
        setSize(to, false);
    }

    protected boolean isRemovable(CopyableContainer item)
    {
        return ((IndexedItem)item).isUnusedIndexFlag();
    }

    /**
     * Makes each item's index in a saved file its index in this table.
     */
    public void setNewIndexToIdentity()
    {
        for (int i = getSize(); --i >= 0; )
        {
            IndexedItem item = (IndexedItem)getObject(i);
            if (item != null)
                item.setLegacyNewIndex(i);
        }
    }

    /**
     * Numbers the used items in table order from index from on, as their index in a saved file;
     * returns how many are used.
     */
    public int setNewUsedIndexes(int from)
    {
        int used = 0;
        for (int i = 0; i < getSize(); i++)
        {
            IndexedItem item = (IndexedItem)getObject(i);
            if (item != null && item.isUsedIndexFlag())
                item.setLegacyNewIndex(from + used++);
        }
        return used;
    }

    private long dstCopyHandle;
}
