/*
 * Ties a pivot field to one cache field and keeps its item list in step with that cache field's
 * derived items. loadItems rebuilds the list when the cache's items change, and attach, validate,
 * refreshValues, putCalculatedItem and deleteCalculatedItem2 all go through it. getItemRecords
 * gives each item the cache records that carry it; PivotArea.buildLines indexes that result by
 * item position. A page selection is kept as an index into the items, -1 for all; loadItems finds
 * it again by name and refreshPageItem drops one that runs past the list. The subtotal, sort and
 * show settings are plain fields, and layout reads them through getEffectiveSubtotalType and the
 * index getters.
 */
package pivot;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.DoubleList;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * A field of a pivot table over one cache field: its items (one per cache item, plus subtotal
 * items), its subtotals, sorting and showing settings, and for a page field the selected item.
 * The settings are those of the field records of the file.
 */
public class PivotFieldImpl extends PivotField
{
    /**
     * The values field of PivotData passes null here. getName allows for that, and that subclass
     * overrides attach, validate and refreshValues, which would otherwise reach loadItems.
     */
    private final PivotItem cacheField;
    /**
     * Display order: matched cache items keep their old places, new cache items follow, and items
     * of other kinds come last (see loadItems).
     */
    private final PivotFieldItem.Array items = new PivotFieldItem.Array();
    private PivotField2.ESubtotalType subtotalType = PivotField2.ESubtotalType.eAutomatic;
    private int subtotalCount = 1;
    /**
     * One flag per custom subtotal function, indexes 0 to 10; PivotArea.addLines walks exactly
     * that range when the type is eCustom.
     */
    private final boolean[] subtotals = new boolean[11];
    private String subtotalName;
    /**
     * Summaries of the item flags, recomputed by updateHiddenItems and updateCollapsedItems after
     * a rebuild, or set directly through their setters.
     */
    private boolean hasHiddenItems;
    private boolean hasHiddenDetail;
    private boolean showAllItems;
    private boolean dragToRow = true;
    private boolean dragToColumn = true;
    private boolean dragToPage = true;
    private boolean dragToHide = true;
    private boolean autoSort;
    private boolean ascendingSort = true;
    private boolean autoShow;
    private boolean topAutoShow;
    private boolean calculatedField;
    private boolean pageBreaks;
    private boolean hideNewItems;
    private boolean outlineForm = true;
    private boolean insertBlankRow;
    private boolean topSubtotals;
    private int autoShowCount;
    /**
     * Data field indexes as read from the file, -1 for none; getSortFieldIndex(false) and
     * getShowFieldIndex(false) return them.
     */
    private int autoSortDataIndex = -1;
    private int autoShowDataIndex = -1;
    /**
     * Index into the book's value formats; 0 also makes hasCalcBase false.
     */
    private int numberFormat;
    private Summary sortField;
    private Summary showField;
    /**
     * Index into items, -1 meaning no single item is selected; getStartIndex reports -1 as 0x7FFD.
     */
    private int selectedItem = -1;
    /**
     * Filled lazily by getSortValues and not copied by sharedCopy.
     */
    private final transient DoubleList sortValues = new DoubleList();

    PivotFieldImpl(PivotTable2 table, PivotItem cacheField, CharBuffer name)
    {
        // sharedNewInstance passes a null name, so getName falls back to the cache field's name.
        super(table, name);
        this.cacheField = cacheField;
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new PivotFieldImpl((PivotTable2)getPivotTable().getDstCopy(info), (PivotItem)cacheField.getDstCopy(info), null);
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        PivotFieldImpl src = (PivotFieldImpl)source;
        // The sort and show data fields are mapped through CopyUtil so that they refer to the
        // copied table's data fields, not the source table's.
        super.sharedCopy(source, info);
        items.copy(src.items, info);
        subtotalType = src.subtotalType;
        subtotalCount = src.subtotalCount;
        System.arraycopy(src.subtotals, 0, subtotals, 0, subtotals.length);
        subtotalName = src.subtotalName;
        hasHiddenItems = src.hasHiddenItems;
        hasHiddenDetail = src.hasHiddenDetail;
        showAllItems = src.showAllItems;
        dragToRow = src.dragToRow;
        dragToColumn = src.dragToColumn;
        dragToPage = src.dragToPage;
        dragToHide = src.dragToHide;
        autoSort = src.autoSort;
        ascendingSort = src.ascendingSort;
        autoShow = src.autoShow;
        topAutoShow = src.topAutoShow;
        calculatedField = src.calculatedField;
        pageBreaks = src.pageBreaks;
        hideNewItems = src.hideNewItems;
        outlineForm = src.outlineForm;
        insertBlankRow = src.insertBlankRow;
        topSubtotals = src.topSubtotals;
        autoShowCount = src.autoShowCount;
        autoSortDataIndex = src.autoSortDataIndex;
        autoShowDataIndex = src.autoShowDataIndex;
        numberFormat = src.numberFormat;
        selectedItem = src.selectedItem;
        sortField = (Summary)CopyUtil.getDstCopy(src.sortField, info);
        showField = (Summary)CopyUtil.getDstCopy(src.showField, info);
    }

    protected PivotItem getCacheField() { return cacheField; }

    /** The custom name, null when the field shows the name of its cache field. */
    protected CharBuffer getCaption() { return super.getName(); }

    public CharBuffer getName()
    {
        CharBuffer name = super.getName();
        // A custom name wins; without one the cache field's name is used, and with neither the
        // result is null.
        return name != null || cacheField == null ? name : cacheField.getName();
    }

    protected void getLock() { getPivotTable().lock(); }
    protected void releaseLock() { getPivotTable().unlock(); }

    // Items

    protected PivotFieldItem addItem(short type, int cacheIndex, CharBuffer customName)
    {
        // Only a regular item (type 0) with a cache index is bound to a derived cache item; other
        // kinds have no source.
        PivotItem3 source = type == 0 && cacheIndex >= 0 ? cacheField.getDerivedItemAt(cacheIndex) : null;
        PivotFieldItem item = new PivotFieldItem(this, type, source, customName);
        items.add(item);
        return item;
    }

    protected int getItemCount() { return items.getSize(); }

    protected int getItemCount2() { return getItemCount(); }

    protected PivotFieldItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null instead of failing, which getSelectedItem
        // and the name lookups rely on.
        return index >= 0 && index < items.getSize() ? items.getItemAt(index) : null;
    }

    public PivotItem2 getAbstractItem(int index) { return getItem(index); }

    protected int indexOfItem(PivotItem2 item) { return items.find(item); }

    protected int indexOfName(CharBuffer name) { return items.indexOfName(name); }

    protected PivotItem2 getAbstractItemByName(CharBuffer name) { return getItem(indexOfName(name)); }

    protected void moveItem(int to, int from)
    {
        // The item is removed before it is inserted, so to counts positions after the removal:
        // moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        PivotFieldItem item = getItem(from);
        items.delete(from, 1);
        items.insert(item, to);
    }

    /**
     * Rebuilds the items when the cache items (the groups of a grouped field) differ from theirs:
     * an item whose name stands keeps its place, flags and name, the new items follow in the
     * cache's order, then the items of other kinds; the table is then laid out anew.
     */
    protected void loadItems()
    {
        // Fast check first: the identity set starts with every derived item, and each row or
        // column item removes its own source from it.
        int n = cacheField.getDerivedItemCount();
        IdentityHashMap fresh = new IdentityHashMap();
        for (int i = 0; i < n; i++)
            fresh.put(cacheField.getDerivedItemAt(i), cacheField.getDerivedItemAt(i));
        boolean same = true;
        for (int i = 0; i < items.getSize(); i++)
            if (items.getItemAt(i).isRowOrColumnItem())
                same &= fresh.remove(items.getItemAt(i).getSourceRef()) != null;
        // Leftovers in fresh are cache items that no item shows yet: with cache items {A,B,C} and
        // items for A and B, C remains and the list is rebuilt.
        if (!same || !fresh.isEmpty())
        {
            // Taken before the items are cleared so the selection can be found again by name
            // afterwards.
            PivotFieldItem selected = getSelectedItem();
            PivotFieldItem[] made = new PivotFieldItem[n], old = new PivotFieldItem[items.getSize()];
            HashMap named = new HashMap();
            // Walking backwards lets the lowest index win when two derived items share a name,
            // since its put comes last.
            for (int i = n; --i >= 0;)
            {
                made[i] = new PivotFieldItem(this, 0, cacheField.getDerivedItemAt(i), null);
                made[i].setCalcFlag(made[i].getSourceRef().isCalculated());
                named.put(made[i].getSourceName().toString(), Integer.valueOf(i));
            }
            for (int i = 0; i < old.length; i++)
                old[i] = items.getItemAt(i);
            items.clear();
            for (int i = 0; i < old.length; i++)
            {
                // Each name is removed once matched, so a second old item with the same name gets
                // no new item and is dropped.
                Integer k = old[i].isRowOrColumnItem() ? (Integer)named.remove(old[i].getSourceName().toString()) : null;
                if (k != null)
                {
                    // The new item takes over the old item's settings and its place in the old
                    // order.
                    made[k.intValue()].copySettings(old[i]);
                    items.add(made[k.intValue()]);
                    made[k.intValue()] = null;
                }
            }
            // Cache items that no old item matched follow, in cache order.
            for (int i = 0; i < n; i++)
                if (made[i] != null)
                    items.add(made[i]);
            // Items that are not row or column items are kept as the same objects, after all cache
            // items.
            for (int i = 0; i < old.length; i++)
                if (!old[i].isRowOrColumnItem())
                    items.add(old[i]);
            // The selection is looked up by its name among the rebuilt items, since its index may
            // have moved.
            selectedItem = selected != null ? indexOfName(selected.getName()) : -1;
            // Hidden and collapsed items may have been dropped, so both summary flags are
            // recomputed.
            updateHiddenItems(false);
            updateCollapsedItems(false);
            getPivotTable().markDirty();
        }
        // Runs whether or not the list was rebuilt.
        items.setNewIndexToIdentity();
    }

    /** The records of the cache for each item: those whose value (or group) in the field is the item's. */
    protected BitSet[] getItemRecords()
    {
        // Sources are matched by identity. If two items share a source, only the later put
        // survives, so the earlier item's set stays empty.
        IdentityHashMap sets = new IdentityHashMap();
        BitSet[] records = new BitSet[items.getSize()];
        for (int i = 0; i < records.length; i++)
            sets.put(items.getItemAt(i).getSourceRef(), records[i] = new BitSet());
        // Records 0 to getRowIndex()-1: with values A,B,A,C and items A,B,C, A gets {0,2}, B {1}
        // and C {3}. Records whose derived item matches no item's source fall into no set.
        for (int r = 0, n = getPivotTable().getCache().getRowIndex(); r < n; r++)
        {
            BitSet set = (BitSet)sets.get(cacheField.getDerivedRecordAt(r));
            if (set != null)
                set.set(r);
        }
        return records;
    }

    protected void updateHiddenItems(boolean hidden)
    {
        // The argument is ignored; the flag is recomputed from the items, stopping at the first
        // hidden one.
        hasHiddenItems = false;
        for (int i = 0; i < items.getSize() && !hasHiddenItems; i++)
            hasHiddenItems = items.getItemAt(i).isHiddenFlag();
    }

    protected void updateCollapsedItems(boolean collapsed)
    {
        // The argument is ignored here too; the scan stops at the first collapsed item.
        hasHiddenDetail = false;
        for (int i = 0; i < items.getSize() && !hasHiddenDetail; i++)
            hasHiddenDetail = items.getItemAt(i).isCollapsedFlag();
    }

    protected PivotFieldItems getDataSettings()
    {
        // The settings object is bound to this field; setDataFieldSettings casts it back, so it
        // must come from PivotFieldItemsImpl.
        PivotFieldItemsImpl settings = new PivotFieldItemsImpl();
        settings.setField(this);
        return settings;
    }

    protected void setDataFieldSettings(PivotFieldItems settings) { ((PivotFieldItemsImpl)settings).applyTo(this); }

    protected boolean hasHiddenItems() { return hasHiddenItems; }
    protected void setHasHiddenItems(boolean value) { hasHiddenItems = value; }
    protected boolean hasHiddenDetail() { return hasHiddenDetail; }
    protected void setHasHiddenDetail(boolean value) { hasHiddenDetail = value; }

    /** The text of a number or date item, in the field's number format. */
    protected CharBuffer formatItemName(double value, boolean isDate)
    {
        FormatFlag format = getNumberFormat();
        // A date item shown in the book's default value format is given value format 14 instead.
        if (isDate && format == getBook3().getDefaultValueFormat())
            format = getBook3().getValueFormat(14);
        CellValue cell = new CellValue();
        cell.setValue(value);
        FormattedNumberBuffer text = new FormattedNumberBuffer();
        format.format(getGroup(), cell, text);
        return new CharBuffer(text);
    }

    // Page field

    protected PivotFieldItem getSelectedItem() { return getItem(selectedItem); }

    /**
     * Sets the index with no page-area or range check, unlike setPageItem; getItem and
     * refreshPageItem cope with an index outside the list.
     */
    protected void setSelectedPageItem(short index) { selectedItem = index; }

    /** The index of the selected page item, or the "all" marker 0x7FFD. */
    protected int getStartIndex() { return selectedItem >= 0 ? selectedItem : 0x7FFD; }

    protected void selectItem(int index) { selectedItem = index; }

    protected PivotFieldItem getPageItem() { return getSelectedItem(); }

    /**
     * Selects the page item, null for all, and marks the table to be laid out anew; a field
     * outside the page area is refused.
     */
    protected void setPageItem(PivotFieldItem item) throws PivotErrors
    {
        // A field outside the page area is refused before the selection changes.
        checkPageArea();
        selectedItem = item != null ? indexOfItem(item) : -1;
        getPivotTable().markDirty();
    }

    /** Selects the page item of that name; a name that is no item is refused. */
    protected void setPageName(String name) throws PivotErrors
    {
        // A name that is no item gives null from getItem, which becomes eNotAnItem here.
        PivotFieldItem item = getItem(indexOfName(new CharBuffer(name)));
        if (item == null)
            throw new PivotErrors(PivotErrors.eNotAnItem);
        setPageItem(item);
    }

    /** The items a page field can show, those of its cache items. */
    protected PivotItem2.Array getPageItems2() throws PivotErrors
    {
        // Only regular row or column items are offered; subtotal and other items are left out.
        checkPageArea();
        PivotItem2.Array list = new PivotItem2.Array();
        for (int i = 0; i < items.getSize(); i++)
            if (items.getItemAt(i).isRowOrColumnItem())
                list.add(items.getItemAt(i));
        return list;
    }

    private void checkPageArea() throws PivotErrors
    {
        // Also refuses a field that is in no area, since null is not the page area.
        if (getArea() != getPivotTable().getPageArea())
            throw new PivotErrors(PivotErrors.eFieldNotInPageArea);
    }

    /** Drops a selection that no longer names an item. */
    protected void refreshPageItem()
    {
        // Only the upper bound is checked; -1, meaning all, is left alone.
        if (selectedItem >= items.getSize())
            selectedItem = -1;
    }

    // Subtotals

    public PivotField2.ESubtotalType getSubtotalType() { return subtotalType; }
    public void setSubtotalType(PivotField2.ESubtotalType type) { subtotalType = type; }

    /** None for the inner field of its area, or one whose only inner field is the values field; else the type set. */
    protected PivotField2.ESubtotalType getEffectiveSubtotalType()
    {
        PivotViewBase area = getArea();
        // Also inner when the area's values field index equals its getLastIndex() and this field
        // sits just before it: with both at 2, the field at position 1 gets eNone.
        boolean inner = isInnerPosition() || area != null && area.getFieldIndex() == area.getLastIndex() && getPosition() == area.getFieldIndex() - 1;
        return inner ? PivotField2.ESubtotalType.eNone : subtotalType;
    }

    protected int getSubtotalCount() { return subtotalCount; }
    protected void setSubtotalCount(short count) { subtotalCount = count; }
    /**
     * index must be 0 to 10, else the array access throws.
     */
    protected boolean isSubtotalEnabled(int index) { return subtotals[index]; }
    protected void setSubtotal(int index, boolean enabled) { subtotals[index] = enabled; }
    protected String getSubtotalName() { return subtotalName; }
    protected void setSubtotalName(String name) { subtotalName = name; }

    // Field options

    protected boolean isShowAllItems() { return showAllItems; }
    protected void setShowAllItems(boolean value) { showAllItems = value; }
    protected void setDragToRow(boolean value) { dragToRow = value; }
    protected void setDragToColumn(boolean value) { dragToColumn = value; }
    protected void setDragToPage(boolean value) { dragToPage = value; }
    protected boolean isDragToHide() { return dragToHide; }
    protected void setDragToHide(boolean value) { dragToHide = value; }
    protected boolean isAutoSort() { return autoSort; }
    protected void setAutoSort(boolean value) { autoSort = value; }
    protected boolean isAscendingSort() { return ascendingSort; }
    protected void setAscendingSort(boolean value) { ascendingSort = value; }
    protected boolean isAutoShow() { return autoShow; }
    protected void setAutoShow(boolean value) { autoShow = value; }
    protected boolean isTopAutoShow() { return topAutoShow; }
    protected void setTopAutoShow(boolean value) { topAutoShow = value; }
    protected boolean isCalculatedField() { return calculatedField; }
    protected void setCalculatedField(boolean value) { calculatedField = value; }
    protected boolean isPageBreaks() { return pageBreaks; }
    protected void setPageBreaks(boolean value) { pageBreaks = value; }
    protected boolean isHideNewItems() { return hideNewItems; }
    protected void setHideNewItems(boolean value) { hideNewItems = value; }
    protected boolean isOutlineForm() { return outlineForm; }
    protected void setOutlineForm(boolean value) { outlineForm = value; }
    protected boolean isInsertBlankRow() { return insertBlankRow; }
    protected void setInsertBlankRow(boolean value) { insertBlankRow = value; }
    protected boolean isTopSubtotals() { return topSubtotals; }
    protected void setTopSubtotals(boolean value) { topSubtotals = value; }
    protected int getAutoShowCount() { return autoShowCount; }
    protected void setAutoShowCount(int count) { autoShowCount = count; }
    protected void setAutoSortDataIndex(int index) { autoSortDataIndex = index; }
    protected void setAutoShowDataIndex(int index) { autoShowDataIndex = index; }
    protected int getNumberFormatIndex() { return numberFormat; }
    protected void setNumberFormat(int index) { numberFormat = index; }

    protected FormatFlag getNumberFormat() { return getBook3().getValueFormat(numberFormat); }

    /**
     * Page placement follows the drag-to-page flag; data placement is never refused.
     */
    protected boolean isFilterAllowed() { return dragToPage; }
    protected boolean isColumnAllowed() { return dragToColumn; }
    protected boolean isRowAllowed() { return dragToRow; }
    protected boolean isDataAllowed() { return true; }

    // Sorting

    protected Summary getSortField() { return sortField; }
    protected void setSortField(Summary field) { sortField = field; }
    protected void setShowField(Summary field) { showField = field; }

    /** The data field index of the sort field, or the index read from the file when not resolved. */
    protected int getSortFieldIndex(boolean resolved)
    {
        // Resolved with a sort field gives its index in the data area; resolved without one gives
        // -1; unresolved gives the file's index, such as 2 even when no field is linked.
        return resolved && sortField != null ? getPivotTable().getDataArea().indexOfField(sortField) : resolved ? -1 : autoSortDataIndex;
    }

    protected int getShowFieldIndex(boolean resolved)
    {
        // Same three cases as getSortFieldIndex, for the show field.
        return resolved && showField != null ? getPivotTable().getDataArea().indexOfField(showField) : resolved ? -1 : autoShowDataIndex;
    }

    /**
     * Every sort query below follows autoSort alone; only isSubtotalAtBottom reads another flag.
     */
    protected boolean hasSortSettings() { return autoSort; }
    protected boolean isSortApplied() { return autoSort; }
    protected boolean isSorting() { return autoSort; }
    protected boolean isSubtotalAtBottom() { return !topSubtotals; }
    protected boolean useLegacyOrder() { return !autoSort; }

    /** The sort values by cache item index; one value for every item. */
    protected DoubleList getSortValues()
    {
        // Pads with zeros up to the cache item count and never shrinks: with 3 values and 5 items,
        // two zeros are added.
        for (int i = sortValues.getSize(), n = cacheField.getItemCount(); i < n; i++)
            sortValues.add(0);
        return sortValues;
    }

    // Calculated fields and data fields

    protected boolean isCalcField() { return cacheField.isCalculated(); }
    protected PivotItem getCalcCell() { return cacheField; }
    protected boolean isCalculated() { return isCalcField(); }

    /** The formula of a calculated field, without its '='; null for another field. */
    protected String getFormula(CalcContext info)
    {
        // A calculated field's cache field is cast to CellContainer, and its formula is unparsed
        // in the table's record context.
        return isCalcField() ? ((CellContainer)cacheField).getField().unparseFormula(getPivotTable().getRecordContext(null), info, false).toString() : null;
    }

    /** A field whose items are not all numbers is counted rather than summed; a calculated field is summed. */
    protected boolean isSingleSummary() { return !isCalcField() && (!cacheField.getEquals() || cacheField.getFinishRead()); }

    protected boolean hasCalcBase() { return numberFormat != 0; }

    /**
     * For a field that is not calculated, isSingleSummary is exactly the negation of this test.
     */
    protected boolean isNumeric2() { return cacheField.getEquals() && !cacheField.getFinishRead(); }

    public CharBuffer getSourceName() { return cacheField.getName(); }

    /** Gives the formula to the calculated item of the given name, adding the item if needed. */
    protected void putCalculatedItem(CharBuffer name, CharBuffer formula, CalcContext context) throws PivotErrors, PivotResources, LocalizedException
    {
        RecordContext record = getPivotTable().getRecordContext(null);
        // The shared record context is cleared and switched to item formulas before parsing, so
        // the formula is read as one for a calculated item.
        record.clear();
        record.setItemFormula(true);
        cacheField.putCalculatedItem(name, getBook3().getCalcEngine().parse(formula, getBook3(), record, null, context), record, context);
        // The items are rebuilt from the cache so that the new or changed item appears.
        loadItems();
    }

    protected FieldGroupDef createFieldGroupDef2() { return new FieldGroupDefImpl(this); }

    protected void applyFieldGroup(FieldGroupDef def) throws PivotErrors, LocalizedException { ((FieldGroupDefImpl)def).applyTo(cacheField); }

    protected boolean isGrouped2() { return cacheField.hasDstCopy2(); }

    protected void validateCalculatedItem() throws PivotErrors { cacheField.fireAddCalcItem(); }

    protected PivotFieldItem addCalculatedItemImpl(String name, String formula, CalcContext context) throws PivotErrors, PivotResources, LocalizedException
    {
        // The item is then looked up by name; getItem gives null if it can't be found.
        putCalculatedItem(new CharBuffer(name), new CharBuffer(formula), context);
        return getItem(indexOfName(new CharBuffer(name)));
    }

    protected int getCalculatedItemCount2()
    {
        // Counts the items flagged as calculated, in any position.
        int count = 0;
        for (int i = 0; i < items.getSize(); i++)
            if (items.getItemAt(i).isCalcFlag())
                count++;
        return count;
    }

    protected PivotFieldItem getCalculatedItem2(int index)
    {
        // Returns the index-th calculated item in item order: for index 1 with calculated items at
        // positions 2 and 5, the item at 5; null when there are fewer.
        for (int i = 0; i < items.getSize(); i++)
            if (items.getItemAt(i).isCalcFlag() && index-- == 0)
                return items.getItemAt(i);
        return null;
    }

    protected boolean hasCalculatedItem2() { return getCalculatedItemCount2() > 0; }

    /** Drops the calculated item of the name and its formula; an item that is not calculated is refused. */
    protected void deleteCalculatedItem2(String name) throws LocalizedException
    {
        PivotFieldItem item = getItem(indexOfName(new CharBuffer(name)));
        // A missing name and a regular item are refused with the same error.
        if (item == null || !item.isCalcFlag())
            throw new PivotErrors(PivotErrors.eFieldNotCalcItem);
        // The item's source is handed back to the cache field, then the items are rebuilt without
        // it.
        cacheField.attachItem(item.getSourceRef(), getPivotTable().getRecordContext(null));
        loadItems();
    }

    protected void ungroupImpl() throws LocalizedException
    {
        cacheField.ungroupItems(true);
    }

    // PivotField

    protected void refreshLayout()
    {
    }

    void refreshValues()
    {
        loadItems();
    }

    void clearState()
    {
        // Clears the hit state of each item.
        for (int i = 0; i < items.getSize(); i++)
            items.getItemAt(i).clearHit();
    }

    boolean isValidArea()
    {
        // A field in no area counts as valid.
        return getArea() == null || isAllowedIn(getArea());
    }

    protected void attach(PivotTable2 table)
    {
        loadItems();
    }

    /** Brings the items up to the cache before the field is written. */
    protected void validate()
    {
        // loadItems runs first because it can change the item count that refreshPageItem checks
        // the selection against.
        loadItems();
        refreshPageItem();
    }
}
