package pivot;

import app.binary.SharedCopyable;

/**
 * Compact storage of the record values of one cache field, used in place of its item list while
 * the values allow it.
 */
public abstract class FinalStore extends SharedCopyable
{
    /** Adds a blank record. */
    protected abstract void add();

    /**
     * Enters the stored records into the field as items. Returns false, leaving the store in use,
     * when the store declines.
     */
    protected abstract boolean makeItemList(PivotItem field, boolean convert);

    /** The item of the record, or null outside the records. */
    protected abstract PivotItem3 getItemFromRecord(int record);

    protected abstract int getSize();

    protected abstract void preAllocate(int count);

    protected abstract void releaseItem();

    /** Sets the field's content flags from the stored values. */
    protected abstract void setFlags(PivotItem field);
}
