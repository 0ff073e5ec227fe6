/*
 * Keeps the distinct values of one pivot cache column as typed items in cacheItems, with
 * recordItems giving each record its item, or else a compact finalStore that holds the records
 * until ensureItemList turns it into the item list. The add methods find an existing item through
 * per-type key caches (hash tables plus the blank and boolean slots) or create one; resetCaches
 * drops these caches and buildCaches refills them from the item list. When every cache is empty
 * and the list is not, findItem searches the list directly. Grouping lives in dstCopy, a
 * PivotField5 whose subtype chooses how base and derived items relate, and regroupItems,
 * ungroupItems and expandGroups rebuild items and linked fields before notifying the owning
 * DataCache. Calculated items enter through putCalculatedItem once fireAddCalcItem has let every
 * listener object, and finishCalc recomputes the content flags, widens ranges and drops the caches
 * after reading.
 */
package pivot;

import sheet.FormattedCell;
import sheet.Formula;

import app.resources.Messages;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.ClassLoaderUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.DoubleList;
import app.binary.FormatFlag;
import app.binary.ItemArray;
import app.binary.ListenerEventException;
import app.binary.ListenerList;
import app.binary.ListenerSource;
import app.binary.LocalizedException;
import app.binary.Calculator;
import app.binary.ValueIterator;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

// Cache field holding the distinct items of a pivot cache column, their grouping and their calculated items
public class PivotItem extends CopyableIndexedObject implements PivotFieldBase, ListenerSource
{
    /**
     * Item array for PivotItem objects that keeps a typed view of its backing array, so getItem
     * returns a PivotItem without a cast at each call.
     */
    public static class Array extends ItemArray
    {
        private PivotItem[] items;

        protected CopyableContainer sharedNewInstance(CopyInfo info) { return new Array(); }

        // Array overrides
        protected void setArray(Object[] array)
        {
            super.setArray(array);
            // The cast holds because the backing array is created for the class handed to the
            // superclass constructor.
            items = (PivotItem[])array;
        }

        protected PivotItem getItem(int index) { return items[index]; }
        /**
         * Searches only the positions after index and returns the first one whose item name
         * compares equal to name, passing the item's cache calc group and true to compare; returns
         * -1 when none matches. For example with index 0 the scan starts at 1, so position 0
         * itself is never reported.
         */
        protected int indexOfSameName(CharBuffer name, int index)
        {
            for (int i = index + 1; i < getSize(); i++)
            {
                PivotItem item = getItem(i);
                if (item.getName().compare(item.getGroup3().getCalcGroup(), name, true) == 0) return i;
            }
            return -1;
        }

        /**
         * The conditional assignment loads the item class on first construction and stores it in
         * the shared static field, so later arrays reuse it.
         */
        public Array() { super(itemClass == null ? itemClass = ClassLoaderUtil.classForName("pivot.PivotItem") : itemClass); }
    }

    public static class CacheDoubleArray extends DoubleList
    {
        /**
         * Clamps the growth step between 100 and 25000 based on the current size: a list of 40
         * grows by 100, one of 3000 by 3000, and one of 60000 by 25000.
         */
        public int getGrowSize() { return Math.min(25000, Math.max(100, getSize())); }

        public final CopyableContainer newInstance(CopyInfo info) { return new CacheDoubleArray(); }
        /**
         * Adds nothing to the inherited copy; it exists to make the method final for this list.
         */
        public final void copy(CopySource object, CopyInfo info)
        {
            super.copy(object, info);
        }
    }

    public static class MediatedListenerList extends ListenerList
    {
        /**
         * Hands the event to its own dispatch method, so each Event instance decides which
         * Listener method is called for it.
         */
        protected void notifyListener(EventListener listener, EventObject e) throws LocalizedException
        {
            ((Event)e).dispatch((Listener)listener);
        }

        public MediatedListenerList()
        {
            // Same lazy loading as in Array, here for the nested Listener interface, stored in the
            // shared listenerClass field.
            super(listenerClass == null ? listenerClass = ClassLoaderUtil.classForName("pivot.PivotItem$Listener") : listenerClass);
        }
    }

    public class UnitTestInterface extends ChartData
    {
    }

    // Listener referenced by ListenerSource
    public static interface Listener extends EventListener
    {
        /**
         * Called on each listener by fireAddCalcItem before a calculated item is added; the type
         * of a thrown ListenerEventException is mapped there to a PivotErrors code.
         */
        public abstract void onAddCalcItemEvent() throws ListenerEventException;
        /**
         * Called by fireAlternateValueStorage; if any listener throws, that method reports false.
         */
        public abstract void onAlternateBifValueStorageEvent() throws ListenerEventException;
    }

    public static class Event extends EventObject
    {
        /**
         * Does nothing here; the two instances created in the constructors override it to call one
         * fixed Listener method each.
         */
        protected void dispatch(Listener listener) throws ListenerEventException { }

        Event(PivotItem source)
        {
            super(source);
        }
    }

    /**
     * Lazily loaded class objects shared by all instances of MediatedListenerList and Array.
     */
    static Class listenerClass;
    static Class itemClass;

    // Key caches over the item list, rebuilt on demand
    private PivotItem3 nullItem;
    /**
     * The slot index is always chosen as flag ? 0 : 1, here, in removeItemAt, cloneItem,
     * buildCaches and findItem; both slots are cleared by resetCaches.
     */
    private PivotItem3[] booleanItems = new PivotItem3[2]; // true at 0, false at 1
    /**
     * Date/time items keyed by their packed value; like the other maps it stays null until the
     * first item of that type is added or buildCaches runs.
     */
    private Map dateTimeItems;
    private Map numberItems;
    private Map integerItems;
    /**
     * Created as a StringItem.Hashtable built on the cache's string comparator, so text lookups
     * follow that comparator rather than plain equality.
     */
    private Map stringItems;

    // Initial capacities of the key caches, remembered from their last size
    private int dateTimeCapacity;
    private int numberCapacity;
    private int stringCapacity;

    /**
     * Set only inside ensureItemList; while it is true the add methods neither start a new compact
     * store nor call ensureItemList again.
     */
    private boolean converting; // True while the compact store is turned into the item list
    /**
     * Consumed and reset to 0 by addDoubleItem when it creates the numeric compact store.
     */
    private int preAllocateCount; // Records to pre-allocate once the compact store is created
    private boolean dataItemsRule;
    private boolean deleted;
    /**
     * Distinct items of the field; item indexes used by getItem and addToInitialAt point into this
     * array.
     */
    private PivotItem3.Array cacheItems = new PivotItem3.Array();
    private MediatedListenerList listeners = new MediatedListenerList();
    private CharBuffer name;
    private boolean cannotUseCustomSubtotals;
    private boolean fieldUsedMultipleTimes;
    private boolean generic;
    private boolean incrementNotPositive;
    private boolean mustUngroup;

    // Content flags recalculated from the items
    private boolean hasNumbers;
    private boolean allIntegers;
    private boolean hasText;
    private boolean noNumbersOrDates;
    private boolean optionFlag;
    private boolean onlyDates;
    private boolean hasDates;

    private boolean classFlag;
    private boolean derivedItem;
    private boolean wideIndex; // Record indexes into the items take two bytes in the file
    private int derivedRecord; // Counts the grouping changes
    /**
     * Grouping state of the field, null while ungrouped; when set, the base/derived accessors
     * below ask it instead of the item list.
     */
    private PivotField5 dstCopy;
    private FinalStore finalStore; // Compact storage of the records, used instead of the item list while set
    private DataCache group;
    /**
     * Many records share one item, so the array is created with allowDups returning true.
     */
    private PivotItem3.Array recordItems; // Item of each record
    private FormatFlag formatFlag;
    /**
     * One event object per instance, reused for every notification.
     */
    private Event addCalcItemEvent;
    private Event alternateStorageEvent;

    protected PivotItem(PivotItem source, CopyInfo info)
    {
        super(source, info);
        try
        {
            // Duplicates must be allowed because many records point at the same item.
            recordItems = new PivotItem3.Array() { public boolean allowDups() { return true; }};
            addCalcItemEvent = new Event(source)
            {
                protected void dispatch(Listener listener) throws ListenerEventException
                {
                    listener.onAddCalcItemEvent();
                }
            };
            alternateStorageEvent = new Event(source)
            {
                protected void dispatch(Listener listener) throws ListenerEventException
                {
                    listener.onAlternateBifValueStorageEvent();
                }
            };
            // Resolves the owning cache to its counterpart in the copy, so the new field belongs
            // to the copied cache rather than the source's.
            group = (DataCache)CopyUtil.getDstCopy(source.group, info);
        } catch (Throwable e)
        {
            // rethrow throws the caught throwable unchanged, so checked exceptions from the block
            // escape without being declared.
            throw rethrow(e);
        }
    }

    /**
     * Builds an empty field. onlyDates and noNumbersOrDates start true, matching what updateFlags
     * yields for zero items, and all key caches stay null until the first add.
     */
    protected PivotItem(DataCache group)
    {
        try
        {
            recordItems = new PivotItem3.Array() { public boolean allowDups() { return true; }};
            addCalcItemEvent = new Event(this)
            {
                protected void dispatch(Listener listener) throws ListenerEventException
                {
                    listener.onAddCalcItemEvent();
                }
            };
            alternateStorageEvent = new Event(this)
            {
                protected void dispatch(Listener listener) throws ListenerEventException
                {
                    listener.onAlternateBifValueStorageEvent();
                }
            };
            this.group = group;
            name = null;
            onlyDates = true;
            noNumbersOrDates = true;
            nullItem = null;
            dateTimeItems = null;
            numberItems = null;
            integerItems = null;
            stringItems = null;
            // Initial capacity for the first hash table of each type; resetCaches later replaces
            // it with the size the table had reached.
            dateTimeCapacity = 1024;
            numberCapacity = 1024;
            stringCapacity = 1024;
            finalStore = null;
        } catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    protected PivotItem(DataCache group, CharBuffer name)
    {
        // Delegates to the one-argument constructor and then sets the name; without this
        // constructor the name stays null until setName.
        this(group);
        this.name = name;
    }

    /**
     * Creates the copy through the copy constructor; sharedCopy then fills in the field values.
     */
    public CopyableContainer sharedNewInstance(CopyInfo info) { return new PivotItem(this, info); }

    /**
     * Copies the flags and counters one by one, makes its own CharBuffer for the name, clones
     * dstCopy and finalStore with the same CopyInfo, and resolves formatFlag to its copy. The key
     * caches are not copied.
     */
    public void sharedCopy(CopySource object, CopyInfo info)
    {
        PivotItem source = (PivotItem)object;
        cacheItems.copy(source.cacheItems, info);
        listeners.copy(source.listeners, info);
        name = source.name != null ? new CharBuffer(source.name) : null;
        cannotUseCustomSubtotals = source.cannotUseCustomSubtotals;
        fieldUsedMultipleTimes = source.fieldUsedMultipleTimes;
        generic = source.generic;
        incrementNotPositive = source.incrementNotPositive;
        mustUngroup = source.mustUngroup;
        hasNumbers = source.hasNumbers;
        allIntegers = source.allIntegers;
        hasText = source.hasText;
        noNumbersOrDates = source.noNumbersOrDates;
        optionFlag = source.optionFlag;
        onlyDates = source.onlyDates;
        hasDates = source.hasDates;
        classFlag = source.classFlag;
        derivedItem = source.derivedItem;
        wideIndex = source.wideIndex;
        derivedRecord = source.derivedRecord;
        dstCopy = source.dstCopy != null ? (PivotField5)source.dstCopy.clone(info) : null;
        finalStore = source.finalStore != null ? (FinalStore)source.finalStore.clone(info) : null;
        super.sharedCopy(object, info);
        // recordItems is filled with shallowCopy after the inherited copy, whereas cacheItems uses
        // copy.
        recordItems.shallowCopy(source.recordItems, info);
        formatFlag = source.formatFlag != null ? (FormatFlag)source.formatFlag.getDstCopy(info) : null;
        // On an undo rollback the key caches, which were not copied, are dropped so they can be
        // rebuilt from the restored item list.
        if (info.isUndoRollback()) resetCaches();
    }

    /**
     * Equality test rather than an ordering: returns 0 when the names, flags, derivedRecord, items
     * and compact store all match, otherwise 1. wideIndex, deleted, dataItemsRule, dstCopy,
     * recordItems and formatFlag take no part in it.
     */
    public int compare(CopySource object, CopyInfo info)
    {
        PivotItem other = (PivotItem)object;
        return (name == null && other.name == null
                || name != null && other.name != null && name.equals(other.name))
                && cannotUseCustomSubtotals == other.cannotUseCustomSubtotals
                && fieldUsedMultipleTimes == other.fieldUsedMultipleTimes && generic == other.generic
                && incrementNotPositive == other.incrementNotPositive && mustUngroup == other.mustUngroup
                && hasNumbers == other.hasNumbers && allIntegers == other.allIntegers && hasText == other.hasText
                && noNumbersOrDates == other.noNumbersOrDates && optionFlag == other.optionFlag && onlyDates == other.onlyDates
                && hasDates == other.hasDates && classFlag == other.classFlag && derivedItem == other.derivedItem
                && derivedRecord == other.derivedRecord && cacheItems.equals(other.cacheItems, info) && (finalStore != null
                ? other.finalStore != null && finalStore.equals(other.finalStore) : other.finalStore == null) ? 0 : 1;
    }

    /**
     * Returns the stored name, which may be null when the one-argument constructor was used and
     * setName was never called.
     */
    public CharBuffer getName() { return eCalcNameOrName(); }

    private CharBuffer eCalcNameOrName() { return name; }

    protected boolean getCannotUseCustomSubtotals() { return cannotUseCustomSubtotals; }

    protected boolean getGeneric()
    {
        return generic;
    }

    protected boolean getIncrementNotPositive()
    {
        return incrementNotPositive;
    }

    protected boolean getMustUngroup()
    {
        return mustUngroup;
    }

    /**
     * Reads hasNumbers, which updateFlags sets when any NumericItem is present and clears again
     * when any DateTimeValue is present.
     */
    protected boolean getEquals()
    {
        return hasNumbers;
    }

    /**
     * Reads allIntegers, which updateFlags leaves true only when numbers exist and each equals
     * Math.rint of itself.
     */
    protected boolean getFind()
    {
        return allIntegers;
    }

    /**
     * Reads hasText, which updateFlags sets for a StringItem and for any item that is neither
     * numeric nor date/time.
     */
    protected boolean getFinishRead()
    {
        return hasText;
    }

    /**
     * Reads noNumbersOrDates, which updateFlags clears as soon as a NumericItem or DateTimeValue
     * is found.
     */
    protected boolean getFormatString()
    {
        return noNumbersOrDates;
    }

    protected boolean getOptionFlag()
    {
        return optionFlag;
    }

    /**
     * Reads onlyDates, which stays true only when the field has no items or every item is a
     * DateTimeValue.
     */
    protected boolean getBaseItem()
    {
        return onlyDates;
    }

    /**
     * Reads hasDates, set by updateFlags when any DateTimeValue is present.
     */
    protected boolean getBaseRecord()
    {
        return hasDates;
    }

    protected boolean getGetClass()
    {
        return classFlag;
    }

    protected boolean getDerivedItem()
    {
        return derivedItem;
    }

    /**
     * Counter bumped by setDefaultRange, setRuleWithType and ungroupItems; compare treats fields
     * with different counts as unequal.
     */
    protected int getDerivedRecord()
    {
        return derivedRecord;
    }

    // True if there are numbers, text or dates
    protected boolean requiresRebuild() { return hasNumbers || hasText || hasDates; }

    // True if there are numbers only
    protected boolean canCopyItem() { return getEquals() && !getFinishRead() && !getBaseRecord(); }

    public boolean isDeleted()
    {
        return deleted;
    }

    protected boolean getCreateDataItemsRule()
    {
        return dataItemsRule;
    }

    protected void setCannotUseCustomSubtotals(boolean flag)
    {
        this.cannotUseCustomSubtotals = flag;
    }

    protected void setFieldUsedMultipleTimes(boolean flag)
    {
        this.fieldUsedMultipleTimes = flag;
    }

    protected void setGeneric(boolean flag)
    {
        this.generic = flag;
    }

    protected void setIncrementNotPositive(boolean flag)
    {
        this.incrementNotPositive = flag;
    }

    protected void setMustUngroup(boolean flag)
    {
        this.mustUngroup = flag;
    }

    protected void setEquals(boolean flag)
    {
        this.hasNumbers = flag;
    }

    protected void setFind(boolean flag)
    {
        this.allIntegers = flag;
    }

    protected void setFinishRead(boolean flag)
    {
        this.hasText = flag;
    }

    protected void setFormatString(boolean flag)
    {
        this.noNumbersOrDates = flag;
    }

    protected void setOptionFlag(boolean flag)
    {
        this.optionFlag = flag;
    }

    protected void setBaseItem(boolean flag)
    {
        this.onlyDates = flag;
    }

    protected void setBaseRecord(boolean flag)
    {
        this.hasDates = flag;
    }

    protected void setGetClass(boolean flag)
    {
        this.classFlag = flag;
    }

    protected void setDerivedItem(boolean flag) { this.derivedItem = flag; }

    protected boolean isWideIndex() { return wideIndex; }

    protected void setWideIndex(boolean flag) { this.wideIndex = flag; }

    // Calculated fields are CellContainers
    protected boolean isCalculated() { return false; }

    /**
     * Each call marks one grouping change; the value only grows.
     */
    protected void incrementDerivedRecord()
    {
        derivedRecord++;
    }

    protected void setCreateDataItemsRule(boolean flag)
    {
        dataItemsRule = flag;
    }

    /**
     * Owning DataCache, fixed at construction or resolved during copy.
     */
    protected final DataCache getGroup3() { return group;}

    protected FormatFlag getItemFromRecord() { return formatFlag; }
    protected void setItemFromRecord(FormatFlag semantics) { this.formatFlag = semantics;}
    /**
     * True when this field's getLegacyNewIndex lies below the cache's find count; createDstCopy
     * uses the opposite test when choosing a list grouping.
     */
    protected boolean isWithinFindCount() { return getLegacyNewIndex() < group.getFindCount(); }
    protected final Calculator getStringComparator() { return getGroup3().getStringComparator();}
    /**
     * Grows the item list ahead of a known number of adds.
     */
    protected void preAllocateItems(int count)
    {
        cacheItems.preAllocate(count);
    }

    protected void setName(CharBuffer name) { this.name = name; }

    /**
     * Forwards only when dstCopy is a SeriesRange; with any other grouping, or none, since
     * instanceof is false for null, the call does nothing.
     */
    protected void setInitialValue2(double initialValue)
    {
        if (dstCopy instanceof SeriesRange)
            ((SeriesRange)dstCopy).setInitialValue(initialValue);
    }

    /**
     * Forwards the six date parts only to an IndexedRangeState grouping and ignores the call
     * otherwise.
     */
    protected void setInitialRange(int year, int month, int day, int hour, int minute, int second)
    {
        if (dstCopy instanceof IndexedRangeState)
            ((IndexedRangeState)dstCopy).setInitialValue(year, month, day, hour, minute, second);
    }

    protected void setFinalValue2(double finalValue)
    {
        if (dstCopy instanceof SeriesRange)
            ((SeriesRange)dstCopy).setFinalValue(finalValue);
    }

    protected void setFinalRange(int year, int month, int day, int hour, int minute, int second)
    {
        if (dstCopy instanceof IndexedRangeState)
            ((IndexedRangeState)dstCopy).setFinalValue(year, month, day, hour, minute, second);
    }

    /**
     * Data range of the grouping, or null while ungrouped; regroupItems resets the index of the
     * field returned here.
     */
    protected PivotItem getDstOwner() { return hasDstCopy2() ? dstCopy.getDataRange() : null;}

    protected void setIncrement2(double increment)
    {
        if (dstCopy instanceof SeriesRange)
            ((SeriesRange)dstCopy).setIncrement(increment);
    }

    /**
     * Marks every item's new index as unused in one pass over cacheItems.
     */
    protected final void markUnusedIndexes() { cacheItems.setNewIndexToUnused(); }

    protected final PivotField5 getDstCopy2() { return dstCopy; }
    protected final void setDstCopy2(PivotField5 fields) { this.dstCopy = fields;}
    protected final boolean hasDstCopy2() { return dstCopy != null; }

    // Remove the item at the index, and with removeKey also from the key caches and the calculated items
    private void removeItemAt(int index, boolean removeKey, RecordContext record)
    {
        // The key is read before the delete because the item leaves the list in the next step.
        PivotItem3 item = cacheItems.getItem(index);
        Object recordSource = item.getKey();
        cacheItems.delete(index, 1);

        // Without removeKey only the list changes; every caller in this class passes true.
        if (!removeKey) return;

        // Picks the cache by the item's class in the same order buildCaches fills them, so each
        // item is removed from the one table that holds it.
        if (item instanceof NumericItem)
        {
            if (numberItems != null) numberItems.remove(recordSource);
        } else if (item instanceof StringItem)
        {
            if (stringItems != null) stringItems.remove(recordSource);
        } else if (item instanceof DateTimeValue)
        {
            if (dateTimeItems != null) dateTimeItems.remove(recordSource);
        } else if (item instanceof BlankValueItem)
        {
            nullItem = null;
        } else if (item instanceof BooleanValue)
        {
            int booleanIndex = ((BooleanValue)item).getBooleanValue() ? 0 : 1;
            this.booleanItems[booleanIndex] = null;
        } else if (item instanceof IntegerItem && integerItems != null)
        {
            integerItems.remove(recordSource);
        }
        // Runs only when removeKey is set; for calculated items it lets the formulas refresh their
        // names.
        updateCalculatedItems(item, record);
    }

    /**
     * For a calculated item, every formula entry the cache's formula list reports for this field
     * recalculates its names with the removed item and the record context, which is null when
     * removeItem(item) was used.
     */
    private void updateCalculatedItems(PivotItem3 item, RecordContext record)
    {
        if (item.isCalculated())
        {
            Iterator outerItemIterator = getGroup3().getFormulaList().fieldIteratorFor(this);
            while (outerItemIterator.hasNext())
            {
                FormulaBase.Item entry = (FormulaBase.Item)((DataItem)outerItemIterator.next()).getData();
                entry.recalcNames(item, record);
            }
        }
    }

    private void removeItem(PivotItem3 item, RecordContext record)
    {
        removeItemAt(cacheItems.find(item), true, record);
    }

    private void removeItem(PivotItem3 item)
    {
        removeItemAt(cacheItems.find(item), true, null);
    }

    /**
     * Chooses the grouping from the flags. With mustUngroup: only dates plus hasDates gives
     * GroupedState, only dates without hasDates gives IndexedRangeState, numbers give
     * NumericGrouping. Otherwise, with incrementNotPositive or a non-derived field at or past the
     * cache's find count, numbers/text/dates give PivotItemList and anything else PivotItemGroup.
     * For example an empty field with mustUngroup has onlyDates true and hasDates false, so it
     * gets an IndexedRangeState over targetCache. When no case applies dstCopy is left as it was.
     */
    protected void createDstCopy(int format, PivotItem targetCache, int position)
    {
        if (getMustUngroup())
        {
            if (getBaseItem())
            {
                if (getBaseRecord())
                    dstCopy = new GroupedState(this, position, group.getRowIndex());
                else dstCopy = new IndexedRangeState(this, targetCache, position, group.getRowIndex());
            }
            else if (getEquals()) dstCopy = new NumericGrouping(this, position, group.getRowIndex());
        } else if (getIncrementNotPositive() || !getDerivedItem() && getLegacyNewIndex() >= getGroup3().getFindCount())
        {
            if (requiresRebuild())
            {
                dstCopy = new PivotItemList(this);
            }
            else
            {
                dstCopy = new PivotItemGroup(this, targetCache);
                // In this branch the flag takes the value of format > 0, so format 0 sets it to
                // false.
                setIncrementNotPositive(format > 0);
                setCannotUseCustomSubtotals(true);
            }
        }
        // The value format is applied to whatever grouping the field holds after the choice above.
        if (hasDstCopy2()) dstCopy.setValueFormat(format);
    }

    /**
     * A per-record blank with the compact store active and no conversion running goes into the
     * store. Otherwise the one shared blank item is reused or created, marked used, and given to
     * the record only when isPointer is set.
     */
    protected void addNullItem(boolean isPointer)
    {
        if (finalStore == null || !isPointer || converting)
        {
            // The compact store can't keep this item, so switch to the item list
            if (finalStore != null && !converting) ensureItemList(true, false);

            // The nullItem slot keeps the field to at most one blank item while it stays filled.
            PivotItem3 item = nullItem;
            if (item == null)
            {
                item = new BlankValueItem();
                this.cacheItems.add(item);
                nullItem = (PivotItem3)item;
            }
            item.setUsedIndexFlag();
            if (isPointer) addToInitial(item);
        }
        else finalStore.add();
    }

    /**
     * Numbers go to the compact store only when it is a NumericItemList; any other case uses the
     * item list with numberItems as the lookup, adding a record entry only for isPointer.
     */
    protected void addDoubleItem(double number, boolean isPointer)
    {
        // Start with the compact number store while there are no items yet
        if (finalStore == null && this.cacheItems.getSize() == 0 && isPointer && !converting)
        {
            finalStore = new NumericItemList();
            finalStore.preAllocate(preAllocateCount);
            preAllocateCount = 0;
        }

        if (finalStore != null && isPointer && !converting && finalStore instanceof NumericItemList)
            ((NumericItemList)finalStore).addNumber(number);
        else
        {
            if (finalStore != null && !converting) ensureItemList(true, false);
            if (numberItems == null) numberItems = new Hashtable(numberCapacity);
            // Keys use Double.equals through the hash table, so 0.0 and -0.0 become separate
            // items.
            Double key = new Double(number);
            PivotItem3 item = (PivotItem3)numberItems.get(key);
            if (item == null)
            {
                item = new NumericItem(number);
                this.cacheItems.add(item);
                numberItems.put(key, item);
            }
            if (isPointer) addToInitial(item);
            item.setUsedIndexFlag();
        }
    }

    /**
     * Date/time values always use the item list; an active compact store is converted first.
     */
    protected void addCompositeItem(int month, int day, int year, int hour, int minute, int second, boolean isPointer)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);

        // Create the date/time index if it doesn't already exist
        if (dateTimeItems == null) dateTimeItems = new Hashtable(dateTimeCapacity);
        // The packed value is the lookup key; findItem's date branch compares getPackedValue with
        // the key it is given.
        Object binding = DateTimeValue.packDateTime(month, day, year, hour, minute, second);
        PivotItem3 item = (PivotItem3)dateTimeItems.get(binding);
        if (item == null)
        {
            item = new DateTimeValue(month, day, year, hour, minute, second);
            this.cacheItems.add(item);
            dateTimeItems.put(binding, item);
        }
        if (isPointer) addToInitial(item);
        item.setUsedIndexFlag();
    }

    /**
     * Works on the grouping dstCopy, not on cacheItems or the key caches, so dstCopy must be set.
     * A negative position adds a new label; a per-record add reuses the derived item at position
     * when it is a StringItem with the same text under the calc group, or inserts a new one there;
     * otherwise the new item is passed to dstCopy.removeItem at that position.
     */
    protected PivotItem3 addStringItemAt(CharBuffer str, int position, boolean isPointer)
    {
        if (position < 0)
        {
            StringItem stringItem = new StringItem(str);
            dstCopy.addLabel(stringItem);
            stringItem.setUsedIndexFlag();
            return stringItem;
        } else if (isPointer)
        {
            PivotItem3 pivotItem3 = dstCopy.getDerivedItem(position);
            if (!(pivotItem3 instanceof StringItem) || (((PivotItem3)pivotItem3).getValueAsCharBuffer(getGroup3().getCalcGroup())).compare(getGroup3().getCalcGroup(), str) != 0)
            {
                pivotItem3 = new StringItem(str);
                dstCopy.insertItem((PivotItem3)pivotItem3, position);
            }
            // The used flag goes to whichever item now sits at position, reused or newly inserted.
            dstCopy.getDerivedItem(position).setUsedIndexFlag();
            return (PivotItem3)pivotItem3;
        } else
        {
            StringItem stringItem = new StringItem(str);
            dstCopy.removeItem(stringItem, position);
            stringItem.setUsedIndexFlag();
            return stringItem;
        }
    }

    /**
     * Without isPointer an existing derived item with the same text is reused; this path casts
     * dstCopy to SeriesRange, so it needs that grouping. Otherwise a new label is always added.
     */
    protected PivotItem3 addStringItem(CharBuffer str, boolean isPointer)
    {
        StringItem stringItem = new StringItem(str);
        if (!isPointer)
        {
            PivotItem3 pivotItem3 = ((SeriesRange)dstCopy).findDerivedItem(stringItem);
            if (pivotItem3 != null)
            {
                pivotItem3.setUsedIndexFlag();
                return pivotItem3;
            }
        }
        dstCopy.addLabel(stringItem);
        stringItem.setUsedIndexFlag();
        return stringItem;
    }

    /**
     * Text values use the item list; an active compact store is converted first, and the table
     * follows the cache's string comparator.
     */
    protected void addStringKeyedItem(CharBuffer str, boolean isPointer)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);

        // Create the text index if it doesn't already exist
        if (stringItems == null) stringItems = new StringItem.Hashtable(getStringComparator(), stringCapacity);
        PivotItem3 item = (PivotItem3)stringItems.get(str);
        if (item == null)
        {
            item = new StringItem(str);
            this.cacheItems.add(item);
            // The item's own copy of the text is the key, so a reused buffer can't change it.
            stringItems.put(item.getKey(), item);
        }
        if (isPointer) addToInitial(item);
        item.setUsedIndexFlag();
    }

    /**
     * The IntegerItem keeps the raw number; only the lookup key is converted. For example with
     * makeBool the value 70000 reaches the conversion as 4464, its low 16 bits.
     */
    protected void addIntegerItem(int number, boolean makeBool, boolean isPointer)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);

        // Create the integer index if it doesn't already exist
        if (integerItems == null) integerItems = new Hashtable();
        // The value is cast to short first, so only its low 16 bits reach the conversion. The key is
        // the internal error code, so an Excel code and the same error given internally share one item.
        Integer key = new Integer(makeBool ? (int)FormattedCell.cvtFromExcelError((short)number) : number);

        PivotItem3 item = (PivotItem3)integerItems.get(key);
        if (item == null)
        {
            item = new IntegerItem(number, makeBool);
            this.cacheItems.add(item);
            integerItems.put(key, item);
        }
        if (isPointer) addToInitial(item);
        item.setUsedIndexFlag();
    }

    /**
     * Booleans need no table: the two slots hold at most one true and one false item while they
     * stay filled.
     */
    protected void addBooleanItem(boolean flag, boolean isPointer)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);

        int booleanIndex = flag ? 0 : 1;
        PivotItem3 item = this.booleanItems[booleanIndex];
        if (item == null)
        {
            item = new BooleanValue(flag);
            this.cacheItems.add(item);
            this.booleanItems[booleanIndex] = (PivotItem3)item;
        }
        if (isPointer) addToInitial(item);
        item.setUsedIndexFlag();
    }

    // Add a list item holding the first newIndex items; lists among them are flattened
    protected PivotItem3 addMultiItem(CharBuffer str, PivotItem3.Array items, int newIndex)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);

        if (str == null) str = makeUniqueItemName(Messages.getResources(getGroup3().getCalcGroup()).getString(1073741867));
        if (stringItems == null) stringItems = new StringItem.Hashtable(getStringComparator(), stringCapacity);
        PivotItemList2 list = new PivotItemList2(str);
        for (int itemCount = 0; itemCount < newIndex; itemCount++)
        {
            PivotItem3 item = items.getItem(itemCount);
            if (item instanceof PivotItemList2)
            {
                PivotItemList2 itemList = (PivotItemList2)item;
                int listItemCount = itemList.getItemCount();
                for (int listCount = 0; listCount < listItemCount; listCount++)
                {
                    list.addItem(itemList.getItem(listCount));
                }
            } else list.addItem(items.getItem(itemCount));
        }
        this.cacheItems.add(list);
        // The list is entered in the text index under its name, so findItem with that name returns
        // the list.
        stringItems.put(str, list);
        list.setUsedIndexFlag();
        return list;
    }

    // Add the string item of a calculated item; it is not entered in the text index
    private PivotItem3 addCalcStringItem(CharBuffer str)
    {
        if (stringItems == null) stringItems = new StringItem.Hashtable(getStringComparator(), stringCapacity);
        StringItem item = new StringItem(str);
        // The calculated flag makes removeItemAt refresh formulas, makes hasCalculatedItems true,
        // and so blocks rebuildIndex and the alternate storage.
        item.setCalculated(true);
        this.cacheItems.add(item);
        item.setUsedIndexFlag();
        return item;
    }

    // Add a copy of the item and enter it in the matching key cache
    protected PivotItem3 cloneItem(PivotItem3 item)
    {
        if (finalStore != null && !converting) ensureItemList(true, false);
        Object recordSource = item.getKey();

        // The copy is made with the calc engine's null copy info.
        PivotItem3 newItem = (PivotItem3)item.clone(getGroup3().getCalcEngine2().getNullCopyInfo());
        this.cacheItems.add(newItem);
        if (item instanceof NumericItem)
        {
            if (numberItems == null) numberItems = new Hashtable(numberCapacity);
            numberItems.put(recordSource, newItem);
        } else if (item instanceof StringItem)
        {
            if (stringItems == null) stringItems = new StringItem.Hashtable(getStringComparator(), stringCapacity);
            stringItems.put(recordSource, newItem);
        } else if (item instanceof DateTimeValue)
        {
            if (dateTimeItems == null) dateTimeItems = new Hashtable(dateTimeCapacity);
            dateTimeItems.put(recordSource, newItem);
        } else if (item instanceof BlankValueItem)
        {
            nullItem = newItem;
        } else if (item instanceof BooleanValue)
        {
            BooleanValue boolenItem = (BooleanValue)newItem;
            int booleanIndex = boolenItem.getBooleanValue() ? 0 : 1;
            this.booleanItems[booleanIndex] = boolenItem;
        } else if (item instanceof IntegerItem)
        {
            if (integerItems == null) integerItems = new Hashtable();
            integerItems.put(recordSource, newItem);
        }
        return newItem;
    }

    // Recalculate the content flags from the items
    private void updateFlags()
    {
        setEquals(false);
        setFinishRead(false);
        setBaseRecord(false);
        setFormatString(true);
        setBaseItem(true);
        setFind(true);
        if (finalStore == null)
        {
            // getItemCount goes through ensureItemList with clearCaches set, so this step also
            // drops the key caches.
            int itemCount = getItemCount();
            for (int count = 0; count < itemCount; count++)
            {
                PivotItem3 item = cacheItems.getItem(count);
                if (item instanceof StringItem)
                {
                    setBaseItem(false);
                    setFinishRead(true);
                } else if (item instanceof NumericItem)
                {
                    setBaseItem(false);
                    setFormatString(false);
                    setEquals(true);
                    double number = item.getDefaultValue();
                    if (number != Math.rint(number)) setFind(false);
                } else if (item instanceof DateTimeValue)
                {
                    setBaseRecord(true);
                    setFormatString(false);
                } else
                {
                    setBaseItem(false);
                    setFinishRead(true);
                }
            }
            // An empty field whose grouping is an IndexedRangeState without a data range counts as
            // dated: hasDates takes onlyDates, which is still true here.
            if (itemCount == 0 && dstCopy instanceof IndexedRangeState && dstCopy.getDataRange() == null)
                setBaseRecord(getBaseItem());
            // allIntegers is only meaningful with numbers, and hasNumbers is cleared whenever
            // dates are present.
            if (!getEquals()) setFind(false);
            if (getBaseRecord()) setEquals(false);
        } else finalStore.setFlags(this);
    }

    // Widen the default initial and final values of the range to cover all items
    private void updateRange()
    {
        if (getMustUngroup())
        {
            SeriesRange seriesRange = (SeriesRange)getDstCopy2();
            // getItemCount here also drops the key caches.
            int itemCount = getItemCount();
            for (int count = 0; count < itemCount; count++)
            {
                double number = cacheItems.getItem(count).getDefaultValue();
                if (seriesRange.useDefaultInitialValue() && number < seriesRange.getInitialValue()) seriesRange.setInitialValue(number);
                if (seriesRange.useDefaultFinalValue() && number > seriesRange.getFinalValue()) seriesRange.setFinalValue(number);
            }
        }
    }

    /**
     * Drops the record mapping and the compact store without converting it, so values held only in
     * the store are gone.
     */
    protected final void resetFinalValue()
    {
        recordItems.clear();
        finalStore = null;
    }

    /**
     * Empties records and items and drops the key caches, which would otherwise point at removed
     * items.
     */
    protected void resetAll()
    {
        recordItems.clear();
        cacheItems.clear();
        resetCaches();
    }

    protected void addToInitialAt(int key)
    {
        // Adds a record entry by item index into cacheItems.
        recordItems.add(cacheItems.getObject(key));
    }

    protected void addToInitial(PivotItem3 item)
    {
        recordItems.add(item);
    }

    /**
     * Converts the compact store first, keeping the key caches, then returns the item at the index
     * or null for a negative index.
     */
    protected PivotItem3 getItem(int itemIndex)
    {
        ensureItemList(true, false);
        return itemIndex < 0 ? null : (PivotItem3)this.cacheItems.getObject(itemIndex);
    }

    public PivotItem2 getAbstractItem(int itemIndex)
    {
        return itemIndex < 0 ? null : getItem(itemIndex);
    }

    /**
     * Out-of-range records, negative or at or past the cache's row index, give null; otherwise the
     * answer comes from the compact store when active, else from recordItems.
     */
    protected PivotItem3 getRecordItem(int record)
    {
        if (record < 0 || record >= group.getRowIndex()) return null;
        if (finalStore == null) return (PivotItem3)recordItems.getObject(record);
        else return finalStore.getItemFromRecord(record);
    }

    public ListenerList getListenerList() { return listeners; }

    /**
     * Returns the item list size, or the compact store size when the store refuses to convert;
     * either way the key caches are dropped.
     */
    protected int getItemCount()
    {
        return ensureItemList(false, true) ? cacheItems.getSize() : finalStore.getSize();
    }

    /**
     * When grouped, base items come from the grouping; otherwise from the item list, with null for
     * a negative index.
     */
    protected PivotItem3 getBaseItemAt(int baseItemIndex)
    {
        ensureItemList(true, false);
        if (hasDstCopy2()) return dstCopy.getBaseItem(baseItemIndex);
        else return baseItemIndex < 0 ? null : (PivotItem3)this.cacheItems.getObject(baseItemIndex);
    }

    /**
     * Checks the compact store before the grouping, the reverse of getDerivedRecordAt.
     */
    protected PivotItem3 getBaseRecordAt(int baseRecordIndex)
    {
        if (finalStore != null)
            return finalStore.getItemFromRecord(baseRecordIndex);
        else if (hasDstCopy2())
            return dstCopy.getBaseRecord(baseRecordIndex);
        else
            return baseRecordIndex < 0 ? null : (PivotItem3)recordItems.getObject(baseRecordIndex);
    }

    protected int getBaseItemCount()
    {
        return hasDstCopy2() ? dstCopy.getNumBaseItems() : cacheItems.getSize();
    }

    protected PivotItem3 getDerivedItemAt(int derivedItemIndex)
    {
        ensureItemList(true, false);
        if (hasDstCopy2()) return dstCopy.getDerivedItem(derivedItemIndex);
        else return derivedItemIndex < 0 ? null : this.cacheItems.getItem(derivedItemIndex);
    }

    /**
     * Checks the grouping before the compact store, so a grouped field never reads records from
     * the store here.
     */
    protected PivotItem3 getDerivedRecordAt(int derivedRecordIndex)
    {
        if (hasDstCopy2()) return dstCopy.getDerivedRecord(derivedRecordIndex);
        else if (finalStore != null)
            return finalStore.getItemFromRecord(derivedRecordIndex);
        else return derivedRecordIndex < 0 ? null : recordItems.getItem(derivedRecordIndex);
    }

    /**
     * Converts the compact store and drops the key caches before counting.
     */
    protected int getDerivedItemCount()
    {
        ensureItemList(true, true);
        return hasDstCopy2() ? dstCopy.getNumDerivedItems() : cacheItems.getSize();
    }

    /**
     * Sets each item's new index to its position and lets the grouping redo its post-read step.
     */
    protected void resetIndexToIdentity()
    {
        cacheItems.setNewIndexToIdentity();
        if (hasDstCopy2()) dstCopy.afterRead();
    }

    /**
     * Keeps the capacity of each date, number and text table for the next rebuild: a table that
     * held 5000 numbers makes the next number table start at 5000. The integer table's size is not
     * kept.
     */
    protected void resetCaches()
    {
        // Drop the key caches but remember their sizes for the next rebuild
        nullItem = null;
        this.booleanItems[0] = null;
        this.booleanItems[1] = null;
        integerItems = null;
        if (dateTimeItems != null)
        {
            dateTimeCapacity = dateTimeItems.size();
            dateTimeItems = null;
        }
        if (numberItems != null)
        {
            numberCapacity = numberItems.size();
            numberItems = null;
        }
        if (stringItems != null)
        {
            stringCapacity = stringItems.size();
            stringItems = null;
        }
    }

    // Enter all items in the key caches
    private void buildCaches()
    {
        int itemCount = cacheItems.getSize();
        while (--itemCount >= 0)
        {
            PivotItem3 item = cacheItems.getItem(itemCount);
            Object recordSource = item.getKey();
            if (item instanceof NumericItem)
            {
                if (numberItems == null) numberItems = new Hashtable(numberCapacity);
                numberItems.put(recordSource, item);
            } else if (item instanceof StringItem)
            {
                if (stringItems == null) stringItems = new StringItem.Hashtable(getStringComparator(), stringCapacity);
                stringItems.put(recordSource, item);
            } else if (item instanceof DateTimeValue)
            {
                if (dateTimeItems == null) dateTimeItems = new Hashtable(dateTimeCapacity);
                dateTimeItems.put(recordSource, item);
            } else if (item instanceof BlankValueItem)
            {
                nullItem = item;
            } else if (item instanceof BooleanValue)
            {
                BooleanValue booleanValue = (BooleanValue)item;
                int booleanIndex = booleanValue.getBooleanValue() ? 0 : 1;
                this.booleanItems[booleanIndex] = booleanValue;
            } else if (item instanceof IntegerItem)
            {
                if (integerItems == null) integerItems = new Hashtable();
                integerItems.put(recordSource, item);
            }
        }
    }

    // Drop the unused items; up to 32500 items they are appended again instead
    protected void reindexItems()
    {
        if (finalStore == null)
        {
            int newIndex = cacheItems.getSize();
            boolean indexFlag = (newIndex <= 32500);
            for (int itemCount = 0; itemCount < newIndex; ++itemCount)
            {
                PivotItem3 item = cacheItems.getItem(itemCount);
                if (item.isUnusedIndexFlag())
                {
                    cacheItems.setObject(itemCount, null);
                    if (indexFlag)
                    {
                        cacheItems.add(item);
                        item.setAppend(true);
                        item.setUsedIndexFlag();
                    }
                } else item.setAppend(false);
            }
        }
        // Runs even with the compact store active, and recomputes the flags through updateFlags.
        compactItems();
    }

    protected void compactItems()
    {
        cacheItems.compact(0);
        updateFlags();
    }

    // Drop the appended items unless there are calculated items
    protected void rebuildIndex()
    {
        // Fields holding calculated items keep their item list as it is.
        if (hasCalculatedItems()) return;

        int itemCount = cacheItems.getSize();
        while (--itemCount >= 0)
        {
            PivotItem3 item = cacheItems.getItem(itemCount);
            if (item.getAppend()) item.setUnusedIndexFlag();
            else item.setUsedIndexFlag();
        }

        // After compaction the new indexes are reset to match the positions.
        compactItems();
        resetIndexToIdentity();
    }

    protected void resetEntries() throws PivotErrors
    {
        // Delegates to the grouping; without one nothing happens.
        if (hasDstCopy2()) dstCopy.resetEntries(false);
    }

    protected void resetEntries2() throws PivotErrors
    {
        if (hasDstCopy2()) dstCopy.resetEntries2(false);
    }

    protected void prepareDstCopy()
    {
        // Lets the grouping prepare before records are read; prepareDstCopy and completeDstCopy
        // bracket the read.
        if (hasDstCopy2()) dstCopy.beforeRead();
    }

    protected void completeDstCopy()
    {
        if (hasDstCopy2()) dstCopy.afterRead();
    }

    /**
     * Flags come first, then the range is widened and the key caches built during reading are
     * released before the grouping finishes its read.
     */
    protected void finishCalc()
    {
        updateFlags();
        updateRange();
        resetCaches();
        if (hasDstCopy2()) dstCopy.finishRead();
    }

    /**
     * The increment is checked before any change, so 0 throws eIncrementNotPositive and leaves the
     * field unchanged. An existing grouping must be a NumericGrouping, because it is cast to one.
     */
    protected void setDefaultRange(boolean useDefaultInitial, boolean useDefaultFinal, double initialValue, double finalValue, double increment) throws PivotErrors
    {
        ensureItemList(true, true);
        if (increment <= 0.0) throw new PivotErrors(PivotErrors.eIncrementNotPositive);
        if (!hasDstCopy2()) dstCopy = new NumericGrouping(this, 0, getGroup3().getRowIndex());
        NumericGrouping grouping = (NumericGrouping)dstCopy;
        grouping.setUseDefaultInitialValue(useDefaultInitial);
        grouping.setUseDefaultFinalValue(useDefaultFinal);
        grouping.setInitialValue(initialValue);
        grouping.setFinalValue(finalValue);
        grouping.setIncrement(increment);
        grouping.resetEntries2(true);
        incrementDerivedRecord();
    }

    /**
     * Acts here when the field is ungrouped or its grouping has no data range; otherwise the call
     * goes to the data range field. Only group type 8 checks the increment.
     */
    protected void setRuleWithType(int groupType, boolean useDefaultInitial, boolean useDefaultFinal, double initialValue, double finalValue, double increment) throws PivotErrors, LocalizedException
    {
        if (!hasDstCopy2() || dstCopy.isDataRangeNull())
        {
            ensureItemList(true, true);
            if (groupType == 8 && increment <= 0.0)
                throw new PivotErrors(PivotErrors.eIncrementNotPositive);

            DataCache cache = getGroup3();
            // The formula notice is sent before any old grouping is undone and replaced.
            cache.fireFormula(this);
            if (hasDstCopy2()) dstCopy.ungroup();
            // The first range type from the iterator goes to this field's new GroupedState.
            ValueIterator items = new ValueIterator(groupType);
            dstCopy = new GroupedState(this, 0, cache.getRowIndex());
            IndexedRangeState range = (IndexedRangeState)dstCopy;
            range.setRangeType(items.next());
            range.setUseDefaultInitialValue(useDefaultInitial);
            range.setUseDefaultFinalValue(useDefaultFinal);
            range.setInitialValue(initialValue);
            range.setFinalValue(finalValue);
            range.setIncrement(increment);
            range.resetEntries2(true);

            // One further field for each remaining group value
            while (items.hasNext())
            {
                // Each extra field gets an IndexedRangeState that points back at this field as its
                // source.
                PivotItem cacheField = group.addNamedCell((CharBuffer)null);
                cacheField.dstCopy = new IndexedRangeState(cacheField, this, 0, cache.getRowIndex());
                IndexedRangeState subRange = (IndexedRangeState)cacheField.dstCopy;
                subRange.setRangeType(items.next());
                subRange.prepareRange();
                subRange.resetEntries2(true);
                cacheField.incrementDerivedRecord();
            }
            incrementDerivedRecord();
            // Marked for refresh before the group notice goes out.
            cache.markNeedsRefresh();
            cache.fireGroup(this);
        } else
            dstCopy.getDataRange().setRuleWithType(groupType, useDefaultInitial, useDefaultFinal, initialValue, finalValue, increment);
    }

    // Shell sort by the items' legacy new index
    private static void sortItems(PivotItem3.Array items, int itemCount, boolean ascending)
    {
        for (int size = itemCount; (size /= 2) > 0;)
        {
            for (int i = size; i < itemCount; i++)
            {
                PivotItem3 toInsert = items.getItem(i);
                int k;
                // k starts at i, which is at least size, so k - size never goes below 0, and the
                // loop stops once k drops under size.
                for (k = i; (items.getItem(k - size).getLegacyNewIndex() > toInsert.getLegacyNewIndex()) ^ ascending;)
                {
                    items.setObject(k, items.getItem(k - size));
                    k -= size;
                    if (k < size) break;
                }
                items.setObject(k, toInsert);
            }
        }
    }

    /**
     * Groups the selected items into one new list item. The selection is sorted by increasing
     * getLegacyNewIndex first. Depending on the grouping the target is this field, its total
     * range, or a new field created over this field or its data range. Selected items that belong
     * to lists are taken apart before the new list is added.
     */
    protected void regroupItems(PivotItem3.Array items) throws LocalizedException
    {
        ensureItemList(true, true);
        resetIndexToIdentity();

        int sourceItemCount = getItemCount();
        // Lookups below go through findItem and findMatchingItem, which need the key caches
        // filled.
        buildCaches();
        PivotItem totalRange = null;
        int regroupListCount = items.getSize();
        sortItems(items, items.getSize(), false);
        PivotItem3[] list = new PivotItem3[regroupListCount];
        int groupsToDeleteCount = 0;
        PivotItem3[] listsWithItemsToReUse = new PivotItem3[regroupListCount];
        int listsWithItemsToReUseCount = 0;

        // With a PivotItemGroup, selected items that are lists are gathered; their count decides
        // below whether this field is the target.
        if (hasDstCopy2() && dstCopy instanceof PivotItemGroup)
        {
            // Find all the lists
            for (int listsCount = 0; listsCount < regroupListCount; listsCount++)
            {
                if (items.getItem(listsCount) instanceof PivotItemList2)
                {
                    list[groupsToDeleteCount++] = items.getItem(listsCount);
                }
            }
        }
        else if (getIncrementNotPositive())
        {
            totalRange = dstCopy.getTotalRange();
            totalRange.buildCaches();
            PivotItem3[] groupsToCleanUp = new PivotItem3[cacheItems.getSize()];
            Object[] groupsToKeep = new Object[cacheItems.getSize()];
            int numericSourceItemCount = 0;

            // Collect the selected items that the total range doesn't hold
            for (int listsCount = 0; listsCount < regroupListCount; listsCount++)
            {
                if (totalRange.findMatchingItem(items.getItem(listsCount)) == null)
                {
                    groupsToKeep[numericSourceItemCount] = items.getItem(listsCount).getKey();
                    groupsToCleanUp[numericSourceItemCount++] = items.getItem(listsCount);
                }
            }
            // Find the lists of the total range that contain any of them
            if (numericSourceItemCount > 0)
            {
                int numericTargetItems = totalRange.getItemCount();
                for (int regroupCount = 0; regroupCount < numericTargetItems; regroupCount++)
                {
                    boolean groupFlag = false;
                    if (totalRange.getItem(regroupCount) instanceof PivotItemList2)
                    {
                        PivotItemList2 itemList = (PivotItemList2)totalRange.getItem(regroupCount);
                        int listItemCount = itemList.getItemCount();
                        for (int listsCount = 0; listsCount < listItemCount; listsCount++)
                        {
                            Object targetItemValue = itemList.getItem(listsCount).getKey();
                            for (int i = 0; i < numericSourceItemCount; i++)
                            {
                                Object sourceItemValue = groupsToKeep[i];
                                // Keys match only when they are the same object or equal values of
                                // the same class, so a Double 1.0 never matches an Integer 1.
                                if ((targetItemValue == sourceItemValue) || (targetItemValue != null && sourceItemValue != null && targetItemValue.getClass() == sourceItemValue.getClass() && targetItemValue.equals(sourceItemValue)))
                                {
                                    listsWithItemsToReUse[listsWithItemsToReUseCount++] = itemList;
                                    groupFlag = true;
                                    break;
                                }
                            }
                            if (groupFlag) break;
                        }
                    }
                }
            }
        }

        DataCache cache = getGroup3();
        PivotItem targetCache;
        // Target case: a PivotItemGroup with no selected lists and no incrementNotPositive flag,
        // or a PivotItemList grouping. Marked lists are removed from the target and their members
        // put back as single items before the selection is turned into the new list.
        if (dstCopy instanceof PivotItemGroup && groupsToDeleteCount == 0 && !getIncrementNotPositive() || dstCopy instanceof PivotItemList)
        {
            if (dstCopy instanceof PivotItemGroup)
            {
                dstCopy.getDataRange().buildCaches();
                targetCache = this;
            } else
            {
                targetCache = dstCopy.getTotalRange();
                if (totalRange == null) targetCache.buildCaches();
                totalRange = targetCache;
            }
            if (listsWithItemsToReUseCount > 0)
            {
                int index = listsWithItemsToReUseCount;
                while (--index > -1)
                {
                    targetCache.removeItem(listsWithItemsToReUse[index]);
                }
                for (int regroupCount = 0; regroupCount < listsWithItemsToReUseCount; regroupCount++)
                {
                    PivotItemList2 arrangedItems = (PivotItemList2)listsWithItemsToReUse[regroupCount];
                    for (int i = 0; i < arrangedItems.getItemCount(); i++)
                    {
                        targetCache.cloneItem(arrangedItems.getItem(i));
                    }
                }
            }
            // Replace the selected items by the target's own ones and remove them from it
            for (int count = 0; count < regroupListCount; count++)
            {
                // Each selected entry is swapped for the target's own item so the new list refers
                // to items in the target field.
                PivotItem3 arrangedItem = targetCache.findMatchingItem(items.getItem(count));
                items.setObject(count, arrangedItem);
                targetCache.removeItem(arrangedItem);
            }
            targetCache.addMultiItem(((PivotItemGroup)targetCache.getDstCopy2()).generateUniqueName(), items, regroupListCount);
        } else if (!hasDstCopy2())
        {
            // Create the grouping field over this field
            cache.resetIndexes();
            CharBuffer targetField = cache.makeUniqueName(getName());
            targetCache = cache.addCell(false);
            targetCache.setName(targetField);
            targetCache.createDstCopy(0, this, cache.getRowIndex());
            dstCopy = new PivotItemList(this);
            dstCopy.setTotalRange(targetCache);
            dstCopy.setRightRange(targetCache);
            targetCache.getDstCopy2().setLeftRange(this);
            for (int count = 0; count < sourceItemCount; count++)
            {
                // find gives -1 for items not in the selection, so only unselected items are
                // cloned.
                if (items.find(getItem(count)) == -1)
                {
                    targetCache.cloneItem(getItem(count));
                }
            }
            targetCache.addMultiItem(((PivotItemGroup)targetCache.getDstCopy2()).generateUniqueName(), items, items.getSize());
        } else if (dstCopy.getTotalRange() != null)
        {
            dstCopy.getDataRange().buildCaches();
            targetCache = this;
            for (int count = 0; count < regroupListCount; count++)
            {
                removeItem(items.getItem(count));
            }
            // Replace the selected lists by their members
            for (int regroupCount = regroupListCount; --regroupCount >= 0;)
            {
                if (items.getItem(regroupCount) instanceof PivotItemList2)
                {
                    PivotItemList2 itemList = (PivotItemList2)items.getItem(regroupCount);
                    int listItemCount = itemList.getItemCount();
                    for (int listsCount = 0; listsCount < listItemCount; listsCount++)
                    {
                        items.add(itemList.getItem(listsCount));
                    }
                    items.delete(regroupCount, 1);
                }
            }
            targetCache.addMultiItem(((PivotItemGroup)dstCopy).generateUniqueName(), items, items.getSize());
        } else
        {
            // Create the grouping field over the data range
            cache.resetIndexes();
            PivotItem dataRange = dstCopy.getDataRange();
            dataRange.buildCaches();
            targetCache = cache.addCell(false);
            targetCache.setName(cache.makeUniqueName(dataRange.getName()));
            targetCache.createDstCopy(0, dataRange, cache.getRowIndex());
            dstCopy.setTotalRange(targetCache);
            dstCopy.setRightRange(targetCache);
            targetCache.getDstCopy2().setLeftRange(this);

            for (int count = 0; count < sourceItemCount; count++)
            {
                if (items.find(getItem(count)) == -1)
                {
                    targetCache.cloneItem(getItem(count));
                }
            }
            targetCache.addMultiItem(((PivotItemGroup)targetCache.getDstCopy2()).generateUniqueName(), items, items.getSize());
        }

        // The grouping owner's indexes are reset and the target's entries rebuilt before the cache
        // is refreshed and notified. Then every field whose caches were built above is cleared
        // again.
        PivotItem owner = targetCache.getDstOwner();
        owner.resetIndexToIdentity();
        targetCache.resetEntries2();
        cache.markNeedsRefresh();
        cache.fireGroup(this);
        targetCache.resetCaches();
        if (totalRange != null && targetCache != totalRange) totalRange.resetCaches();
        if (owner != this) owner.resetCaches();
        resetCaches();
    }

    /**
     * A PivotItemList grouping is left untouched. Otherwise the grouping is undone and counted.
     * With isPointer the caches are built here; expandGroups passes false because it already built
     * them.
     */
    protected void ungroupItems(boolean isPointer) throws LocalizedException
    {
        if (dstCopy instanceof PivotItemList) return;

        ensureItemList(true, true);
        dstCopy.ungroup();
        incrementDerivedRecord();
        if (isPointer) buildCaches();

        DataCache cache = getGroup3();
        PivotItem total = null;
        PivotItem dataRange = null;
        // For a PivotItemGroup the data range and its right range get their caches built before
        // the ungroup notice and cleared after it.
        if (dstCopy instanceof PivotItemGroup)
        {
            dataRange = dstCopy.getDataRange();
            if (dataRange != null)
            {
                dataRange.buildCaches();
                if (dataRange.hasDstCopy2())
                {
                    total = dataRange.getDstCopy2().getRightRange();
                    total.buildCaches();
                }
                dataRange.resetIndexToIdentity();
            }
        }

        cache.fireUngroup(this);
        cache.markNeedsRefresh();
        if (total != null) total.resetCaches();
        if (dataRange != null) dataRange.resetCaches();
        resetCaches();
    }

    // Replace the selected lists by their members and ungroup when no list is left
    protected void expandGroups(PivotItem3.Array items) throws LocalizedException
    {
        if (dstCopy instanceof PivotItemList) return;

        ensureItemList(true, true);
        buildCaches();

        for (int listsCount = items.getSize(); --listsCount >= 0;)
        {
            PivotItem3 item = items.getItem(listsCount);
            if (item instanceof PivotItemList2)
            {
                PivotItemList2 list = (PivotItemList2)item;
                removeItem(item);
                int listItemCount = list.getItemCount();
                for (int itemCount = 0; itemCount < listItemCount; itemCount++)
                    cloneItem(list.getItem(itemCount));
            }
        }

        // getItemCount drops the key caches, but the scan below reads the list through getItem,
        // which does not need them.
        int itemCount = getItemCount();
        boolean groupFlag = false;
        for (int listCount = 0; listCount < itemCount; listCount++)
        {
            if (getItem(listCount) instanceof PivotItemList2)
            {
                groupFlag = true;
                break;
            }
        }
        DataCache cache = getGroup3();
        // With no list left the field is ungrouped; otherwise only a refresh is requested.
        if (!groupFlag) ungroupItems(false);
        else cache.markNeedsRefresh();
        resetIndexToIdentity();
        resetCaches();
    }

    // Format the name with 1, 2, ... until no text or list item has it
    protected CharBuffer makeUniqueItemName(String name)
    {
        int suffixCount = 1;
        CharBuffer unique = new CharBuffer();
        for (; ; )
        {
            String text = Messages.formatString(name, Integer.toString(suffixCount));
            unique.init(text);
            int count = 0;
            while (count < cacheItems.getSize())
            {
                PivotItem3 item = cacheItems.getItem(count);
                if (item instanceof StringItem || item instanceof PivotItemList2)
                {
                    CharBuffer buffer = item.getValueAsCharBuffer(getGroup3().getCalcGroup());
                    if (getStringComparator().compare(unique.m_chars, unique.m_nLength, buffer.m_chars, buffer.m_nLength, true) == 0)
                    {
                        suffixCount++;
                        break;
                    }
                }
                count++;
            }
            // count reaches the list size only when the scan finished without a clash.
            if (count == cacheItems.getSize()) return unique;
        }
    }

    // Notify the listeners about an added calculated item; grouped fields block it
    protected void fireAddCalcItem() throws PivotErrors
    {
        for (int count = group.getCellCount(); --count >= 0; )
        {
            PivotItem field = group.getCell(count);
            PivotField5 entry = field.getDstCopy2();
            if (entry != null)
            {
                if (entry instanceof SeriesRange || field == this && entry instanceof PivotItemGroup)
                    throw new PivotErrors(PivotErrors.eMustUngroup);
            }
        }
        try
        {
            listeners.notifyAll(addCalcItemEvent);
        } catch (ListenerEventException e)
        {
            // Listener objections map to the matching PivotErrors code; any other type becomes
            // eGeneric.
            if (e.getType() == PivotErrors.eFieldUsedMultipleTimes) throw new PivotErrors(PivotErrors.eFieldUsedMultipleTimes);
            else if (e.getType() == PivotErrors.eCannotUseCustomSubtotals) throw new PivotErrors(PivotErrors.eCannotUseCustomSubtotals);
            else throw new PivotErrors(PivotErrors.eGeneric);
        } catch (LocalizedException e)
        {
            // Other listener failures are rethrown unchecked.
            throw new UndeclaredThrowableException(e);
        }
    }

    // Insert a calculated item, or give an existing calculated item a new formula
    public void putCalculatedItem(CharBuffer name, Formula uiformula, RecordContext pFields, CalcContext context) throws PivotErrors, PivotResources, LocalizedException
    {
        fireAddCalcItem();
        group.resetIndexes();
        // This call drops the key caches, so the findItem lookup below searches the item list
        // directly, which also finds calculated text items that are not in the text index.
        ensureItemList(true, true);

        PivotFieldImpl field = pFields.getPivotTable().getField(getLegacyNewIndex());
        PivotItem3 oldTarget = null;
        if (name == null || name.length() == 0)
        {
            name = makeUniqueItemName(Messages.getResources(group.getCalcEngine2().getGroup()).getString(1073741825));
        } else // The name may only be in use by a calculated item
        {
            int fieldItem = field.indexOfName(name);
            if (fieldItem >= 0)
            {
                PivotFieldItem item = field.getItem(fieldItem);
                if (!item.isCalcFlag())
                    throw new PivotResources(PivotResources.eCalcName);
                oldTarget = item.getSourceRef();
            } else
            {
                oldTarget = findItem(name);
                if (oldTarget != null)
                    throw new PivotResources(PivotResources.eCalcName);
            }
        }

        // The formula entry is tied to this field by a filter whose criteria list the target item.
        FormulaBase.Item base = new FormulaBase.Item(uiformula, pFields.getNames());
        DataItem entry = DataItem.createDataItemsRule(getGroup3(), false, true);
        entry.setData(base);
        ItemCriteria key = new ItemCriteria(entry, this, true);
        key.setFlags(1);
        entry.addFilter(key);

        // A new item is added to the formula list, while an existing one has its formula entry
        // replaced.
        if (oldTarget == null)
        {
            PivotItem3 baseTarget = addCalcStringItem(name);
            getGroup3().getFormulaList().addField(entry);
            key.addItem(baseTarget);
        } else
        {
            key.addItem(oldTarget);
            getGroup3().getFormulaList().replaceField(entry);
        }
        // Flags, cell indexes, refresh and key caches are all updated because the item list
        // changed.
        updateFlags();
        group.resetCellIndexes();
        group.markNeedsRefresh();
        resetCaches();
    }

    /**
     * Drops the formula entries for the item, removes it from the list and caches, then flags it
     * unused.
     */
    protected void attachItem(PivotItem3 item, RecordContext recs) throws LocalizedException
    {
        ensureItemList(true, true);
        group.getFormulaList().removeFieldsMatching(this, item);
        removeItem(item, recs);
        item.setUnusedIndexFlag();

        updateFlags();
        group.resetCellIndexes();
        group.markNeedsRefresh();
    }

    // Find the item with the key; without key caches the item list is searched
    protected PivotItem3 findItem(Object key)
    {
        boolean sourceItemCount = cacheItems.getSize() > 0 && numberItems == null && stringItems == null && dateTimeItems == null && this.booleanItems[0] == null && this.booleanItems[1] == null && integerItems == null && nullItem == null;
        int newIndex = cacheItems.getSize();
        if (key instanceof Double)
        {
            if (sourceItemCount)
            {
                double number = (Double)key;
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                {
                    PivotItem3 item = cacheItems.getItem(itemCount);
                    if (item instanceof NumericItem && item.getDefaultValue() == number) return item;
                }
                return null;
            } else
            {
                return numberItems != null ? (PivotItem3)numberItems.get(key) : null;
            }
        }
        if (key instanceof CharBuffer)
        {
            if (sourceItemCount)
            {
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                {
                    PivotItem3 item = cacheItems.getItem(itemCount);
                    if (item instanceof StringItem && item.getValueAsCharBuffer(group.getCalcGroup()).compare((CharBuffer)key) == 0)
                        return item;
                }
                return null;
            } else return stringItems != null ? (PivotItem3)stringItems.get(key) : null;
        }
        if (key instanceof Long)
        {
            if (sourceItemCount)
            {
                long number = (Long)key;
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                {
                    PivotItem3 item = cacheItems.getItem(itemCount);
                    if (item instanceof DateTimeValue && ((DateTimeValue)item).getPackedValue() == number) return item;
                }
                return null;
            } else
            {
                return dateTimeItems != null ? (PivotItem3)dateTimeItems.get(key) : null;
            }
        }
        if (key == null)
        {
            if (sourceItemCount)
            {
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                    if (cacheItems.getItem(itemCount) instanceof BlankValueItem) return cacheItems.getItem(itemCount);
                return null;
            } else
            {
                return nullItem != null ? (PivotItem3)nullItem : null;
            }
        }
        if (key instanceof Boolean)
        {
            if (sourceItemCount)
            {
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                {
                    PivotItem3 item = cacheItems.getItem(itemCount);
                    if (item instanceof BooleanValue && ((BooleanValue)item).getBooleanValue() == ((Boolean)key).booleanValue())
                        return cacheItems.getItem(itemCount);
                }
                return null;
            } else return (PivotItem3)this.booleanItems[((Boolean)key).booleanValue() ? 0 : 1];
        }
        if (key instanceof Integer)
        {
            if (sourceItemCount)
            {
                for (int itemCount = 0; itemCount < newIndex; itemCount++)
                {
                    PivotItem3 item = cacheItems.getItem(itemCount);
                    if (item instanceof IntegerItem && ((IntegerItem)item).getValue() == ((Integer)key).intValue())
                        return cacheItems.getItem(itemCount);
                }
                return null;
            } else return integerItems != null ? (PivotItem3)integerItems.get(key) : null;
        }
        return null;
    }

    /**
     * An empty list gives null. With every cache empty, items are compared one by one through
     * compare with false and true; otherwise the lookup goes through findItem with the item's key.
     */
    protected PivotItem3 findMatchingItem(PivotItem3 item)
    {
        if (cacheItems.getSize() == 0) return null;

        boolean oneCount = numberItems == null && stringItems == null &&
                dateTimeItems == null && this.booleanItems[0] == null && this.booleanItems[1] == null && integerItems == null && nullItem == null;
        if (oneCount)
        {
            int itemCount = cacheItems.getSize();
            for (int count = 0; count < itemCount; count++)
            {
                if (cacheItems.getItem(count).compare(getGroup3().getCalcGroup(), item, false, true) == 0)
                    return cacheItems.getItem(count);
            }
            return null;
        }
        return findItem(item.getKey());
    }

    /**
     * Before any item exists, and outside conversion, the count is saved for the compact store
     * that addDoubleItem may create; otherwise the record list grows.
     */
    protected void preAllocateCopy(int count)
    {
        if (cacheItems.getSize() <= 0 && !converting) preAllocateCount = count;
        else recordItems.preAllocate(count);
    }

    // Remove the calculated items that are no longer used
    protected void refreshCalcItems(RecordContext pFields)
    {
        if (finalStore == null)
        {
            for (int baseCount = getBaseItemCount(); --baseCount >= 0; )
            {
                PivotItem3 item = getBaseItemAt(baseCount);
                if (item.isCalculated() && item.isUnusedIndexFlag())
                {
                    item.setUnusedIndexFlag();
                    removeItemAt(baseCount, true, pFields);
                }
            }
        }
    }

    // Turn the compact store into the item list if it allows it; true if the item list is in use
    private boolean ensureItemList(boolean combineEntries, boolean clearCaches)
    {
        if (finalStore != null)
        {
            // The flag stays set only for the duration of the conversion, so items added during it
            // go straight to the list.
            this.converting = true;
            if (finalStore.makeItemList(this, combineEntries))
            {
                finalStore = null;
                updateRange();
            }
            this.converting = false;
        }
        if (clearCaches) resetCaches();
        return finalStore == null;
    }

    /**
     * Calculated items are marked used and not appended before compaction, so they keep their
     * place.
     */
    protected void markCalculatedItems()
    {
        if (finalStore == null)
        {
            for (int count = 0; count < cacheItems.getSize(); count++)
            {
                PivotItem3 item = cacheItems.getItem(count);
                if (item != null && item.isCalculated())
                {
                    item.setAppend(false);
                    item.setUsedIndexFlag();
                }
            }
            compactItems();
        }
    }

    // Build the key caches of this field and of the fields chained to its right
    protected void buildCacheChain()
    {
        buildCaches();
        PivotField5 field = getDstCopy2();
        if (field != null)
        {
            for (PivotItem item = field.getRightRange(); item != null; item = item.getDstCopy2().getRightRange())
            {
                item.setUsedIndexFlag();
                item.buildCaches();
            }
        }
    }

    // Ask the listeners to store the values elsewhere when there are many distinct items; true if done
    protected boolean fireAlternateValueStorage()
    {
        if (finalStore != null && finalStore.getSize() < 250)
        {
            ensureItemList(true, true);
            this.cacheItems.setNewIndexToIdentity();
        }
        if (!hasDstCopy2() && (finalStore != null
                || this.cacheItems.getSize() > 250 && this.cacheItems.getSize() >= 0.95 * group.getRowIndex() && !hasCalculatedItems()))
        {
            try
            {
                listeners.notifyAll(alternateStorageEvent);
                return true;
            } catch (LocalizedException e)
            {
                // A failing listener means the values stay where they are, reported as false.
                return false;
            }
        }
        return false;
    }

    /**
     * Reports false while the compact store is active, without converting it.
     */
    protected boolean hasCalculatedItems()
    {
        if (finalStore != null) return false;
        for (int i = 0; i < cacheItems.getSize(); i++)
        {
            if (cacheItems.getItem(i).isCalculated()) return true;
        }
        return false;
    }

    /**
     * Static accessors hand out the live internal fields themselves, so changes made through them
     * act directly on this field.
     */
    static FinalStore accessFinalStore(PivotItem item)
    {
        return item.finalStore;
    }

    static PivotItem3.Array accessCacheItems(PivotItem item)
    {
        return item.cacheItems;
    }

    static PivotItem3.Array accessRecordItems(PivotItem item)
    {
        return item.recordItems;
    }

    static PivotItem3 accessNullItem(PivotItem item)
    {
        return item.nullItem;
    }

    static PivotItem3[] accessBooleanItems(PivotItem item)
    {
        return item.booleanItems;
    }

    static Map accessDateTimeItems(PivotItem item)
    {
        return item.dateTimeItems;
    }

    static Map accessNumberItems(PivotItem item)
    {
        return item.numberItems;
    }

    static Map accessIntegerItems(PivotItem item)
    {
        return item.integerItems;
    }

    static Map accessStringItems(PivotItem item)
    {
        return item.stringItems;
    }

    static int accessDateTimeCapacity(PivotItem item)
    {
        return item.dateTimeCapacity;
    }

    static int accessNumberCapacity(PivotItem item)
    {
        return item.numberCapacity;
    }

    static int accessStringCapacity(PivotItem item)
    {
        return item.stringCapacity;
    }

    static PivotField5 accessDstCopy(PivotItem item)
    {
        return item.dstCopy;
    }

    /**
     * The unchecked generic cast is erased, so any throwable, checked or not, leaves through the
     * caller's throw statement unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T)e;
    }
}
