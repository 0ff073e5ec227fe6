/*
 * Models one item of a pivot field: its cache item (sourceRef), its index, an optional custom name
 * and a byte of state bits for hidden, collapsed, calculated, detail and hit. The item's name is
 * the custom name or text built from the cache value. A calculated item's formula is found by
 * filtering the cache's rules down to this item. Position, visibility and detail changes go
 * through the owning PivotFieldImpl and mark the pivot table dirty. The nested Array keeps a typed
 * view of its items and supplies name lookup and item comparison, while API wraps an item for
 * outside callers.
 */
package pivot;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ClassLoaderUtil;
import app.binary.CompareOptions;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.ItemArray;
import app.binary.LocalizedException;
import app.binary.LockGroup;

/**
* Represent the item within a pivot field
*/
public class PivotFieldItem extends CopyableIndexedObject implements PivotItem2 {
    private final PivotFieldImpl fields;
    /**
     * Only 0 marks an ordinary row or column item; any other value is treated as a non-row/column
     * item by isRowOrColumnItem and by compareItems.
     */
    private final int itemIndex;
    /**
     * May be null; such an item fills an empty cell, has no source name and copies no value.
     */
    private final PivotItem3 sourceRef;
    private PivotFieldItem calcItem;
    private CharBuffer customName;
    /**
     * Bit 1 is hidden, 2 collapsed, 4 calculated, 8 detail and 0x10 hit; for example, 0x05 is a
     * hidden calculated item.
     */
    private byte flags = 0;

    private boolean filterEnabled;
    
    /**
     * Created on first use by getItemAPI and then reused, so an item hands out one wrapper at a
     * time.
     */
    private transient API api;
    /**
     * Caches the class looked up by PivotFieldItem.Array, so the lookup by name runs only while this is still
     * null.
     */
    static Class arrayClass;
    
    protected PivotFieldItem(PivotFieldImpl fields, int itemIndex, PivotItem3 sourceRef, CharBuffer customName) {
        this.fields = fields;
        this.itemIndex = itemIndex;
        this.sourceRef = sourceRef;
        this.customName = customName;
    }
    protected PivotFieldItem(PivotFieldImpl fields, PivotItem3 sourceRef) {
        this(fields, 0, sourceRef, null);
    }

    @Override
    public CopyableContainer sharedNewInstance(CopyInfo info) {
        // The new item points at the destination copies of the field and of the cache item (or
        // null) and starts with no name; sharedCopy sets the name, flags and calc item.
        PivotFieldImpl dstFields2 = (PivotFieldImpl) fields.getDstCopy(info);
        PivotItem3 dstSourceRef = (sourceRef != null) ? (PivotItem3) sourceRef.getDstCopy(info) : null;
        return new PivotFieldItem(dstFields2, itemIndex, dstSourceRef, null);
    }
    @Override
    public void sharedCopy(CopySource src, CopyInfo info) {
        PivotFieldItem srcItem = (PivotFieldItem) src;
        flags = srcItem.flags;
        // The copy gets a new CharBuffer built from the source name, whereas copySettings takes
        // the source buffer object itself.
        customName = (srcItem.customName != null) ? new CharBuffer(srcItem.customName) : null;
        super.sharedCopy(src, info);
        // calcItem is mapped to its counterpart in the copy through getDstCopy.
        calcItem = (srcItem.calcItem != null) ? (PivotFieldItem) srcItem.calcItem.getDstCopy(info) : null;
    }

    @Override
    public int compare(CopySource obj, CompareOptions options) {
        PivotFieldItem srcItem = (PivotFieldItem) obj;
        // Items compare only by their cache items, so names and flags play no part.
        return getSourceRef().compare(srcItem.getSourceRef(), options);
    }

    /**
     * Maps an index i to the bit number i + 2, so typeFlagBit(0) is 2; an index outside 0..10
     * throws.
     */
    private static final int[] typeFlagBits = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    protected static int typeFlagBit(int i) {
            return typeFlagBits[i];
    }
    protected final void setHiddenFlag(boolean b) {
            setFlag((byte) 1, b);
            // The field receives the hidden state just set, after the bit has changed.
            fields.updateHiddenItems(isHiddenFlag());
    }
    protected final void setCollapsedFlag(boolean b) {
            setFlag((byte) 2, b);
            // The field receives the collapsed state just set, after the bit has changed.
            fields.updateCollapsedItems(isCollapsedFlag());
    }
    protected final void setCalcFlag(boolean b) {
            setFlag((byte) 4, b);
    }
    protected final void setDetailFlag(boolean b) {
            setFlag((byte) 8, b);
    }
    private void setFlag(byte mask, boolean b) {
            if (b)
                    flags |= mask;
            else
                    flags &= ~mask;
    }
    /** Takes the flags and the name of the item that this one replaces. */
    protected void copySettings(PivotFieldItem item) {
            flags = item.flags;
            // The name buffer object is shared with item rather than rebuilt.
            customName = item.customName;
    }
    public void setHit() {
            // The hit bit is independent of the other state bits and is not reported to the field.
            flags |= 0x10;
    }
    public void clearHit() {
            flags &= ~0x10;
    }
    protected final boolean isHiddenFlag() {
            return (flags & 1) != 0;
    }
    protected final boolean isCollapsedFlag() {
            return (flags & 2) != 0;
    }
    protected final boolean isCalcFlag() {
            return (flags & 0x0004) != 0;
    }
    protected final boolean isDetailFlag() {
            return (flags & 0x0008) != 0;
    }
    public final boolean isHit() {
            return (flags & 0x10) != 0;
    }

    public void setName(CharBuffer name) {
            // The first name creates a new buffer; later names are loaded into the existing buffer
            // with init.
            if (customName == null)
                    customName = new CharBuffer(name);
            else
                    customName.init(name);
    }
    /**
    * @return true if a name has been set for this item
    */
    protected boolean hasName() {
            return customName != null;
    }
    protected CharBuffer getNameValue() {
            return customName;
    }
    protected boolean isFilterEnabled() {
        return filterEnabled;
    }
    protected void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }
    /** Puts the value of the cache item into the cell value; a subtotal item has none. */
    protected void copyValueTo(CellValue value) {
        if (sourceRef != null)
            sourceRef.getValueInValue(value);
    }

    protected boolean isRowOrColumnItem() {
        // Only index 0 counts as a row or column item.
        return itemIndex == 0;
    }

    /**
    * @return The item index
    */
    protected int getItemIndex() {
            return itemIndex;
    }
    protected PivotItem3 getSourceRef() {
            return sourceRef;
    }
    protected void setCalcItem(PivotFieldItem item) {
            calcItem = item;
    }
    protected PivotFieldItem getCalcItem() {
            return calcItem;
    }
    protected final PivotFieldImpl getFields() {
            return fields;
    }

    /**
    * @return true if this item is of type null
    */
    public boolean isNullItem() {
            return false;
    }

    /**
    * @return true if this item is a summary item
    */
    public boolean isSummary() {
            return false;
    }

    /**
    * Check this is valid for a pivot field item name
    * @throws PivotResources on failure
    */
    public void checkName(CharBuffer name) throws PivotResources {

        // Check not duplicate

        if (getFields().indexOfName(name) > -1)
            throw new PivotResources(PivotResources.eDuplicateItemName);
    }

    protected final PivotTable2 getPivotRange2() {
            return getFields().getPivotTable();
    }

    public final LockGroup getGroup() {
            return getFields().getGroup();
    }

    /**
    * @return the name of the item which defaults to the source name
    */
    public CharBuffer getName() {
            // For example, with no custom name, a cache text value "East" gives the name "East".
            CharBuffer name = this.customName;
            if (name == null) {
                name = getSourceName();
            }
            return name;
    }
    
    /**
     * @return the formula if this is a calculated item 
     */
    public String getFormula(CalcContext context) {
        // Returns null for items without the calculated bit, and "=" when the bit is set but no
        // rule matches.
        String formulaStr = null;
        if (isCalcFlag()) {
            FormulaBase.Item expr = getItemFormula();
            if (expr != null) {
                RecordContext rcValues = getPivotRange2().getRecordContext((RecordContext) null);
                formulaStr = expr.unparse2(rcValues, context).toString();
            } else {
                formulaStr = "=";
            }
        }
        return formulaStr;
    }

    /**
     * @return the formula of this calculated item, or null when its rule cannot be found
     */
    protected FormulaBase.Item getItemFormula() {
        // Calculated items are expected to refer to StringItem cache items; any other kind fails
        // this cast.
        StringItem strItem = (StringItem) getSourceRef();

        DataCache cache = getPivotRange2().getCache();
        // Builds a filter on this field's cache field that holds just this item, then asks the
        // cache for the last rule matching it; that rule's data is the formula.
        DataItem calculator = DataItem.createDataItemsRule(cache, false, true);
        ItemCriteria criteria = new ItemCriteria(calculator, getFields().getCacheField(), true);
        criteria.setFlags(1);
        calculator.addFilter(criteria);
        criteria.addItem(strItem);
        DataItem rule = cache.newLastRelevantEvaluator(getPivotRange2()).findLastMatching(calculator);
        return rule != null ? (FormulaBase.Item) rule.getData() : null;
    }
    
    /**
     * Sets the formula of a calculated item
     * @throws PivotErrors if this is not a calculated item
     */
    public void setFormula(String formulaStr, CalcContext context) throws PivotErrors, PivotResources, LocalizedException {
        if (isCalcFlag()) {
            StringItem strItem = (StringItem) getSourceRef();
            // The formula is stored on the field under the cache item's text.
            getFields().putCalculatedItem(strItem.getText(), new CharBuffer(formulaStr), context);
        } else {
            throw new PivotErrors(PivotErrors.eFieldNotCalcItem);
        }
    }
    
    /**
    * @return the name of this field item taken from its source in the cache
    */
    public CharBuffer getSourceName() {
            CharBuffer name = null;
            PivotItem3 sourceRef = getSourceRef();
            if (sourceRef != null) {
                PivotFieldImpl fields = getFields();
                PivotTable2 pivotRange2 = getPivotRange2();
                LockGroup group = getGroup();
                // Date/time values and numbers are formatted by the field, with true marking a
                // date. Blank text falls back to the table's empty-item caption, then to its
                // default caption.
                if (sourceRef instanceof DateTimeValue) {
                    name = fields.formatItemName(sourceRef.getDefaultValue(), true);
                } else if (sourceRef.isNumeric()) {
                    name = fields.formatItemName(sourceRef.getDefaultValue(), false);
                } else {
                    name = sourceRef.getValueAsCharBuffer(group);
                    if (name == null || name.isEmpty()) {
                        name = pivotRange2.getEmptyItemCaption();
                        if (name == null)
                                name = pivotRange2.getDefaultEmptyItemCaption();                        
                    }
                }
            }
            return name;
    }

    /**
    * @return the ordinal position of this item within its field
    */
    public int getPosition() {
            return getFields().indexOfItem(this);
    }

    @Override
    public void setPosition(int pos) throws PivotErrors {
        // Moving an item to its current position does nothing and leaves the table clean.
        if (getPosition() != pos) {
            PivotFieldImpl fields2 = getFields();
            if (fields2.isSorting())
                throw new PivotErrors(PivotErrors.eCantMoveItemsWhenSorting);
            int fieldCount = fields2.getItemCount();
            // Any out-of-range target goes to the last slot; with 4 items, both 9 and -1 become 3.
            if (pos < 0 || pos >= fieldCount)
                pos = fieldCount-1;
            // moveItem takes the target position first and the current one second.
            fields2.moveItem(pos, getPosition());
            getPivotRange2().markDirty();
        }  
    }

    /**
    * @return true if the item is calculated
    */
    public boolean isCalculated() {
            return isCalcFlag();
    }
    /**
    * @return true if the item is to appear in the table
    */
    public boolean isVisible() {
            return !isHiddenFlag();
    }
    /**
    *
    * @param b true if the Item is to be displayed
    */
    public void setVisibility(boolean b) {
        // Visibility is stored inverted, as the hidden bit.
        setHiddenFlag(!b);
        getPivotRange2().markDirty();
    }

    /**
    * @return true if we are showing the detail value cells for this ItemField i.e. if it is expanded
    */
    public boolean isShowingDetail() {
        return !isCollapsedFlag();
    }

    /**
    * Sets whether the detail of this ItemField is shown.
    * @param b true if the setting is to show the detail
    */
    public void setShowDetail(boolean b)  {
        // Showing detail is stored inverted, as the collapsed bit.
        setCollapsedFlag(!b);
        getPivotRange2().markDirty();
    }

    protected void fillValue(CellValue value) {
        // An item without a cache item gives an empty cell, even if it has a custom name.
        if (sourceRef != null) {
            if (customName != null)
                value.setCharBuffer(customName);
            else {
                sourceRef.getValueInValue(value);
            }
        } else {
            value.setEmpty();
        }
    }
    
    public PivotDataField getItemAPI() {
        if (api == null)
            api = new API();
        return api;
    }
    public static PivotFieldItem fromAPI(PivotDataField item) {
        // Null maps to null. Any non-null argument must be an instance of PivotFieldItem.API.
        return (item != null) ? (PivotFieldItem) ((API) item).getItem() : null;
    }
    
    /**
     * Wraps every element of list in order, so a list of 3 yields 3 API wrappers, one per item.
     */
    protected static PivotDataField[] toAPIArray(PivotItem2.Array list) {
        final int N = list.getSize();
        PivotDataField[] array = new PivotDataField[N];
        for (int i = 0; i < N; i++) {
            array[i] = list.getItem2(i).getItemAPI();
        }
        return array;
    }
    
    public static class Array extends ItemArray {
        private PivotFieldItem[] items;
        public Array() {
            // The first Array built resolves the class by name and stores it in arrayClass; later
            // ones reuse it.
            super(arrayClass == null ? arrayClass = ClassLoaderUtil.classForName("pivot.PivotFieldItem") : arrayClass);
        }
        protected CopyableContainer sharedNewInstance(CopyInfo info) {
            return new PivotFieldItem.Array();
        }
        protected void setItems(Object[] items2) {
            // The typed reference is kept in step with the base class's array on every set.
            super.setItems(items2);
            // A typed copy of the array reference, so the array passed in must be an PivotFieldItem[].
            items = (PivotFieldItem[]) items2;
        }
        protected PivotFieldItem getItemAt(int i) {
            return items[i];
        }
        /**
         * Searches from the last item down, so with duplicate names the highest index wins. The
         * lock group comes from the first item checked, and names compare with the flag true.
         * Returns -1 when nothing matches or the array is empty.
         */
        protected int indexOfName(CharBuffer name) {
            int pos = -1;
            LockGroup group = null;
            int i = getSize();
            while (--i >= 0) {
                PivotFieldItem item = (PivotFieldItem) getItemAt(i);
                if (group == null)
                    group = item.getGroup();
                CharBuffer itemName = item.getName();
                if (itemName != null) {
                    if (itemName.compare(group, name, true) == 0) {
                        pos = i;
                        break;
                    }

                }
            }
            return pos;
        }
        /**
         * Puts detail items, then non-row/column items, in a block at the bottom when subtotals
         * are at the bottom and at the top otherwise. Ordinary items are then ordered by legacy
         * index, sorting priority, cache value or sort values, depending on the field's settings.
         * Equal keys in these steps give -1 rather than 0.
         */
        protected int compareItems(CopySource src1, CopySource src2, CompareOptions options) {

            PivotFieldItem item1 = (PivotFieldItem) src1;
            PivotFieldItem item2 = (PivotFieldItem) src2;

            PivotFieldImpl fields = item1.getFields();
            LockGroup group = fields.getGroup();
            int ret = 0;
            // The detail test applies only when sorting is applied or the field has no sort
            // settings; with subtotals at the bottom, a detail item against an ordinary one gives
            // 1.
            if (item1.isDetailFlag() && (fields.hasSortSettings() && fields.isSortApplied() || !fields.hasSortSettings())) {
                ret =  (item2.isDetailFlag() ? 0 : (fields.isSubtotalAtBottom() ? 1 : -1));



            } else if (item2.isDetailFlag() && (fields.hasSortSettings() && fields.isSortApplied() || !fields.hasSortSettings())) {
                ret =  (fields.isSubtotalAtBottom() ? -1 : 1);
            } else if (!item1.isRowOrColumnItem()) {
                // Two non-row/column items compare equal; against an ordinary item they follow the
                // subtotal position.
                ret =  (item2.isRowOrColumnItem() ? (fields.isSubtotalAtBottom() ? 1 : -1) : 0);
            } else if (!item2.isRowOrColumnItem()) {
                ret =  (fields.isSubtotalAtBottom() ? -1 : 1);
            } else if (fields.useLegacyOrder() && !fields.isSortApplied()) {
                // Unsorted legacy fields keep the cache's legacy order.
                ret =  (item1.getSourceRef().getLegacyNewIndex() <= item2.getSourceRef().getLegacyNewIndex()) ? -1 : 1;
            } else if (!fields.isSortApplied() && item1.getSourceRef().getSortingPriority() != item2.getSourceRef().getSortingPriority()) {
                ret =  (item1.getSourceRef().getSortingPriority() <= item2.getSourceRef().getSortingPriority()) ? -1 : 1;
            } else if (fields.getSortField() == null) {
                ret = (item1.getSourceRef().compare(group, item2.getSourceRef(), true, true) <= 0 ) ? -1 : 1;
            } else {
                // Sort values are looked up by each cache item's legacy index; the larger value
                // sorts later, so 5.0 against 2.0 gives 1.
                double v1 = fields.getSortValues().getValue(item1.getSourceRef().getLegacyNewIndex());
                double v2 = fields.getSortValues().getValue(item2.getSourceRef().getLegacyNewIndex());
                if (v1 > v2) {
                    ret =  1;
                } else if (v1 < v2) {
                    ret =  -1;
                } else if (item1.getSourceRef().getSortingPriority() != item2.getSourceRef().getSortingPriority()) {
                    ret =  (item1.getSourceRef().getSortingPriority() <= item2.getSourceRef().getSortingPriority()) ? -1 : 1;
                } else {
                    // Last tie-break: legacy index for legacy fields, otherwise the cache value
                    // comparison.
                    ret =  fields.useLegacyOrder() ? (item1.getSourceRef().getLegacyNewIndex() <= item2.getSourceRef().getLegacyNewIndex()) ? -1 : 1 :
                            (byte) ((item1.getSourceRef().compare(group, item2.getSourceRef(), true, true) <= 0 ) ? -1 : 1);
                }
            }
            return ret;
        }

        
    }

    protected class API extends PivotItem2.API {
        /**
         * Set from the enclosing instance at construction, so a wrapper always answers for the
         * item that created it.
         */
        private final PivotFieldItem owner;
        private PivotFieldItem getOwner() {
            return owner;
        }
        protected LockGroup getGroup() {
            return getOwner().getGroup();
        }
        protected PivotItem2 getItem() {
            return getOwner();
        }
        protected PivotTable2 getPivotRange() {
            return getOwner().getPivotRange2();
        }
        protected API() {
            owner = PivotFieldItem.this;
        }
    }
}
