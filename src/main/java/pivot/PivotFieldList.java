/*
 * Keeps an ordered, copyable list of DataItem entries for a pivot table, together with the rules
 * for changing it. Adding drops any entry the newcomer supersedes; replacing, removing and
 * filtering go by the entries' own replaces, refersTo and isHidden checks or by identity. Most
 * loops run from the end, so deleting the current entry never shifts one not yet visited. The
 * inner evaluator searches the same list against a PivotTable2 given when it is built.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.RecordBase;
import app.binary.SharedCopyable;
import java.util.Iterator;
import resource.IterationUtils;

public class PivotFieldList extends SharedCopyable
{

    protected PivotFieldList()
    {
    }

    /**
     * Walks backwards so a deletion at i leaves the indices below i unchanged. Every superseded
     * entry is removed, and then the new one is appended, so it becomes the last entry.
     */
    protected void addField(DataItem pField)
    {
        for (int i = fields.getSize(); i-- > 0;)
        {
            DataItem pPrevious = fields.getItem(i);
            if (pField.supersedes(pPrevious))
                fields.delete(i, 1);
        }

        fields.add(pField);
    }

    public void clear()
    {
        // Resets the shared base state first, then empties the list of entries.
        super.clear();
        fields.clear();
    }

    /**
     * Searches the enclosing list; because it is an inner class bound to PivotFieldList.this, it
     * always sees the list's current contents rather than a snapshot.
     */
    final class LastRelevantEvaluator extends RecordBase
    {

        /**
         * Scans from the end, so when several entries match the given index and row-or-column
         * value, the one added last wins. Returns null when none matches or the list is empty.
         */
        DataItem findLastRelevant(int index, int rowOrCol)
        {
            for (int i = fieldList.getFieldCount(); i-- > 0;)
            {
                DataItem pField = fieldList.getFieldAt(i);
                if (pField.matchesAt(pivotInfo, index, rowOrCol))
                    return pField;
            }

            return null;
        }

        /**
         * Returns the last entry that replaces the given one, or null if none does.
         */
        DataItem findLastMatching(DataItem pOtherField)
        {
            for (int i = fieldList.getFieldCount(); --i >= 0;)
            {
                DataItem pThis = fieldList.getFieldAt(i);
                if (pThis.replaces(pOtherField))
                    return pThis;
            }

            return null;
        }

        /**
         * Forward scan that stops at the first applicable entry. i reaches the count only when no
         * entry applied, so an empty list yields false.
         */
        boolean hasRelevant(PivotArea pLocation, FormulaCell.Record pCell, int index)
        {
            int i;
            for (i = 0; i < fieldList.getFieldCount(); i++)
            {
                DataItem pDataField = fieldList.getFieldAt(i);
                if (pDataField.appliesTo(pLocation, pCell, index))
                    break;
            }

            return i != fieldList.getFieldCount();
        }

        private final PivotFieldList fieldList = PivotFieldList.this;
        private PivotTable2 pivotInfo;

        LastRelevantEvaluator(PivotTable2 pivotInfo_)
        {
            pivotInfo = pivotInfo_;
        }
    }


    void removeHidden()
    {
        for (int i = getFieldCount(); i-- > 0;)
        {
            DataItem pDataField = getFieldAt(i);
            if (pDataField.isHidden())
                fields.delete(i, 1);
        }

    }

    int getFieldCount()
    {
        return fields.getSize();
    }

    DataItem getFieldAt(int index)
    {
        return fields.getItem(index);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo copyInfo)
    {
        return new PivotFieldList();
    }

    /**
     * Removes at most one entry, matched by identity; if the same object was added twice, the last
     * occurrence goes.
     */
    void removeField(DataItem pField)
    {
        for (int i = fields.getSize(); i-- > 0;)
        {
            DataItem pThis = fields.getItem(i);
            if (pThis == pField)
            {
                fields.delete(i, 1);
                break;
            }
        }

    }

    /**
     * Copies the source list's entries through the container's own copy, passing copyInfo along.
     */
    protected void sharedCopy(CopySource copySource, CopyInfo copyInfo)
    {
        PivotFieldList copy = (PivotFieldList)copySource;
        fields.copy(copy.fields, copyInfo);
    }

    /**
     * Puts the given entry into the slot of the last entry that replaces it, so the position is
     * kept; if no entry replaces it, the list is unchanged.
     */
    protected void replaceField(DataItem pField) throws PivotErrors
    {
        for (int i = getFieldCount(); --i >= 0;)
        {
            DataItem pThis = getFieldAt(i);
            if (pThis.replaces(pField))
            {
                fields.setObject(i, pField);
                break;
            }
        }

    }

    /**
     * Unlike removeField, deletes every entry that refers to the given field and item.
     */
    protected void removeFieldsMatching(PivotFieldBase field, PivotItem2 item)
    {
        for (int i = getFieldCount(); i-- > 0;)
        {
            DataItem pField = getFieldAt(i);
            if (!pField.refersTo(field, item))
                continue;
            fields.delete(i, 1);
        }

    }

    /**
     * Filters the list's iterator down to entries whose field is the same object as the given one.
     * An entry whose getField throws PivotError is skipped rather than ending the walk.
     */
    protected Iterator fieldIteratorFor(final PivotFieldBase field)
    {
        return IterationUtils.select(fields.iterator(), new IterationUtils.Selector() {

            public boolean select(Object o)
            {
                try
                {
                    DataItem t = (DataItem)o;
                    return t.getField() == field;
                }
                catch (PivotError e)
                {}
                return false;
            }

        }
);
    }

    /**
     * Holds the entry at position before the move, so it can be written into the target slot
     * afterwards.
     */
    protected void moveField(int position, int target)
    {
        DataItem pField = fields.getItem(position);
        fields.move(target, position, 1);
        fields.setObject(target, pField);
    }

    /**
     * Disposes each entry but leaves all of them in the list.
     */
    protected void disposeFields()
    {
        for (int i = getFieldCount(); i-- > 0;)
        {
            DataItem pField = fields.getItem(i);
            pField.dispose();
        }

    }

    private final DataItem.Array fields = new DataItem.Array();


}
