/*
 * Packs an object's copy bookkeeping into one long copyState. When the top bit is clear it is a
 * handle into a CopyInfo's destination table. Otherwise its upper 32 bits are a tag and its lower
 * 32 bits an index or flag value. During a copy, the source records its new copy either through
 * that handle or, when it sits in an ItemArray index table, by placing the copy at its index in
 * the table's destination array. Undo copies skip all of this recording, and the remaining
 * accessors read and write the tagged index forms.
 */
package app.binary;

public class CopyableIndexedObject extends ChartData
    implements Copyable, IndexedItem
{

    public CopyableIndexedObject()
    {
        // Starts in the exact state that isUninitializedIndexFlag tests for; its top bit is set,
        // so no copy handle is assumed.
        copyState = 0x8000000500000000L;
    }

    protected CopyableIndexedObject(CopyableIndexedObject source, CopyInfo ci)
    {
        super(source, ci);
        copyState = 0x8000000500000000L;
        // The new object registers itself as the source's copy, either through the source's handle
        // or through its slot in the copy of the index table.
        if (ci == null || ci.isUndo())
            return;
        if (source.hasCopyHandle())
            source.setDstCopy(this, ci);
        else
        if (source.isCopyIndex())
            ((ItemArray)source.copyIndexTable.getDstCopy(ci)).setObject(source.getCopyIndex(), this);
    }

    private boolean hasCopyHandle()
    {
        return (copyState & 0x8000000000000000L) == 0L;
    }

    public CopyTarget getDstCopy(CopyInfo ci)
    {
        // Lookup order: the index table's copy when the table has one for ci, then the handle,
        // else this object. A stale handle also yields this object, through CopyInfo.getDstCopy.
        if (ci == null || ci.isUndo())
            return this;
        if (copyIndexTable != null && copyIndexTable.hasDstCopy(ci))
            return (CopyTarget)((ItemArray)copyIndexTable.getDstCopy(ci)).getCopy(copyIndexTable, this, ci);
        if (hasCopyHandle())
            return ci.getDstCopy(copyState, this);
        else
            return this;
    }

    public void setDstCopy(CopyTarget dst, CopyInfo ci)
    {
        if (ci == null || ci.isUndo() || this == dst)
            return;
        // While the handle is still valid, the destination recorded first is kept and dst is
        // ignored.
        if (!ci.isValidCopyHandle(copyState))
            copyState = ci.addDstCopy(this, dst);
    }

    protected void copyExtraState(CopyTarget src, CopyInfo ci)
    {
    }

    public final CopyableContainer newInstance(CopyInfo ci)
    {
        // targetIndexed means the copy is tracked through copyState rather than through an index
        // table. Setting copyState to 0 first makes hasCopyHandle true and the handle invalid, so
        // the setDstCopy call below records the new copy.
        boolean targetIndexed = ci != null && (copyIndexTable == null || !copyIndexTable.hasDstCopy(ci));
        if (targetIndexed && !ci.isUndo())
            copyState = 0L;
        CopyableContainer copy = sharedNewInstance(ci);
        if (ci != null && !ci.isUndo())
            if (targetIndexed)
                setDstCopy((CopyTarget)copy, ci);
            else
            if (isCopyIndex())
                ((ItemArray)copyIndexTable.getDstCopy(ci)).setObject(getCopyIndex(), copy);
        return copy;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo ci)
    {
        return super.newInstance(ci);
    }

    public final void copy(CopySource src, CopyInfo ci)
    {
        CopyableIndexedObject value = (CopyableIndexedObject)src;
        if (ci != null && !ci.isUndo() && (value.copyIndexTable == null || !value.copyIndexTable.hasDstCopy(ci)))
            value.setDstCopy(this, ci);
        sharedCopy(src, ci);
    }

    protected void sharedCopy(CopySource src, CopyInfo ci)
    {
        super.copy(src, ci);
    }

    public final void dispose()
    {
        // When an index table is set, base disposal runs only if the table reports this object as
        // its owner.
        if (copyIndexTable == null || copyIndexTable.isOwner(this))
            disposeBase();
    }

    protected void disposeBase()
    {
        super.dispose();
    }

    public boolean hasDstCopy(CopyInfo ci)
    {
        // The ternary binds looser than &&. The handle check therefore runs only when ci is
        // non-null and a handle is held; otherwise the answer comes from the index table.
        return ci != null && hasCopyHandle() ? ci.isValidCopyHandle(copyState) : copyIndexTable != null && copyIndexTable.hasDstCopy(ci);
    }

    public int getAnyIndex()
    {
        // Returns the lower 32 bits, whatever form copyState holds.
        return (int)copyState;
    }

    public final boolean isUsedIndexFlag()
    {
        return copyState == 0x8000000400000000L;
    }

    public void setUsedIndexFlag()
    {
        if (copyState == 0x8000000300000000L)
            copyState = 0x8000000400000000L;
    }

    public final boolean isUnusedIndexFlag()
    {
        return copyState == 0x8000000300000000L;
    }

    public void setUnusedIndexFlag()
    {
        copyState = 0x8000000300000000L;
    }

    public final boolean isUninitializedIndexFlag()
    {
        return copyState == 0x8000000500000000L;
    }

    public void setUninitializedIndexFlag()
    {
        copyState = 0x8000000500000000L;
    }

    public boolean isCopyIndex()
    {
        return (copyState & 0xffffffff00000000L) == 0xe000000100000000L;
    }

    public int getCopyIndex()
    {
        return (int)copyState;
    }

    public void setCopyIndex(int value, CopyInfo ci)
    {
        // Example: value 7 gives 0xe000000100000007. The mask drops the sign extension of negative
        // values, so they cannot overwrite the tag.
        copyState = value & 0xffffffffL | 0xe000000100000000L;
    }

    public void setCopyIndex(int value, CopySource src, CopyInfo ci)
    {
        setCopyIndex(value, ci);
        copyExtraState((CopyTarget)src, ci);
    }

    private void copy(ItemArray array, long indexParam, CopyInfo ci)
    {
        copyState = indexParam;
        copyIndexTable = array;
    }

    /**
     * Attaches the table and sets the unused flag, which setUsedIndexFlag can later turn into the
     * used flag.
     */
    public final void prepareForCopy(ItemArray array, CopyInfo ci)
    {
        copy(array, 0x8000000300000000L, ci);
    }

    public final void prepareForCopy(ItemArray array, int index, CopyInfo ci)
    {
        copy(array, index & 0xffffffffL | 0xe000000100000000L, ci);
    }

    public boolean isApplicationIndex()
    {
        return (copyState & 0xffffffff00000000L) == 0xc000000600000000L;
    }

    public int getApplicationIndex()
    {
        return (int)copyState;
    }

    public void setApplicationIndex(int index)
    {
        copyState = index & 0xffffffffL | 0xc000000600000000L;
    }

    public boolean isLegacyNewIndexCompatible()
    {
        // The mask test accepts both the legacy tag and the copy index tag, but not the
        // application index tag.
        return (copyState & 0xa000000000000000L) == 0xa000000000000000L || copyState == 0x8000000400000000L || copyState == 0x8000000300000000L || copyState == 0x8000000500000000L;
    }

    public final boolean isLegacyNewIndexDefined()
    {
        return (copyState & 0xe000000000000000L) == 0xe000000000000000L;
    }

    public int getLegacyNewIndex()
    {
        // Example: after setLegacyNewIndex(5), copyState is 0xe000000000000005 and 5 comes back.
        // The uninitialized state falls through to -3, the unused flag gives -1 and the used flag
        // gives -2, matching the cases in setLegacyNewIndex.
        if (hasCopyHandle())
            return -3;
        if ((copyState & 0xa000000000000000L) == 0xa000000000000000L)
            return (int)copyState;
        if (copyState == 0x8000000300000000L)
            return -1;
        return copyState != 0x8000000400000000L ? -3 : -2;
    }

    public void setLegacyNewIndex(int index)
    {
        if (index >= 0)
        {
            copyState = index & 0xffffffffL | 0xe000000000000000L;
            return;
        }
        switch (index)
        {
        case -3: 
            copyState = 0x8000000500000000L;
            break;

        case -2: 
            copyState = 0x8000000400000000L;
            break;

        case -1: 
            copyState = 0x8000000300000000L;
            break;

        // Other negative values are stored like non-negative ones, so -7 becomes
        // 0xe0000000fffffff9 and reads back as -7.
        default:
            copyState = index & 0xffffffffL | 0xe000000000000000L;
            break;
        }
    }

    private long copyState;
    private ItemArray copyIndexTable;
}
