package pivot;

import app.binary.ClassLoaderUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.ItemArray;
import app.binary.SharedCopyable;

import java.util.ArrayList;

/**
 * A pivot rule: the part of a table, or of a cache, that a calculated item formula or an area
 * format applies to. It is given by its type and flags as stored in the file, and by a list of
 * filters, each selecting items of one field. The flags are those of the rule record: 0x100
 * partial, 0x200 no header, 0x400 no data, 0x800 row grand total, 0x1000 column grand total,
 * 0x4000 cache based.
 */
public class DataItem extends SharedCopyable
{
    /** What a rule applies to: a calculated item formula or an area format. */
    public interface Data extends CopySource
    {
    }

    private final FieldIndexLookup container;
    private int type;
    private int flags;
    private int flags1;
    private int partialRow1, partialRow2, partialCol1, partialCol2;
    private PivotField field;
    private Data data;
    private final ArrayList filters = new ArrayList();

    DataItem(FieldIndexLookup container, int type, int flags)
    {
        this.container = container;
        this.type = type;
        this.flags = container instanceof DataCache ? flags | 0x4000 : flags & ~0x4000;
    }

    /**
     * A rule over data items, of a cache (the rules of calculated items) or of a table.
     */
    static DataItem createDataItemsRule(DataCache cache, boolean noHeader, boolean noData)
    {
        return new DataItem(cache, 1, (noHeader ? 0x200 : 0) | (noData ? 0x400 : 0));
    }

    static DataItem createDataItemsRule(PivotTable2 table, boolean noHeader, boolean noData, boolean partial)
    {
        return new DataItem(table, 1, (noHeader ? 0x200 : 0) | (noData ? 0x400 : 0) | (partial ? 0x100 : 0));
    }

    /** A rule over the button (title) of one field. */
    static DataItem createFieldTitleRule(PivotTable2 table, PivotField field)
    {
        DataItem rule = new DataItem(table, 5, 0);
        rule.field = field;
        return rule;
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new DataItem((FieldIndexLookup)CopyUtil.getDstCopy(container, info), type, flags);
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        DataItem src = (DataItem)source;
        flags1 = src.flags1;
        partialRow1 = src.partialRow1;
        partialRow2 = src.partialRow2;
        partialCol1 = src.partialCol1;
        partialCol2 = src.partialCol2;
        super.sharedCopy(source, info);
        field = (PivotField)CopyUtil.getDstCopy(src.field, info);
        data = (Data)CopyUtil.getDstCopy(src.data, info);
        filters.clear();
        for (int i = 0; i < src.filters.size(); i++)
            filters.add(((PivotFilter)src.filters.get(i)).clone(info));
    }

    protected FieldIndexLookup getFieldContainer() { return container; }
    protected boolean isCacheBased() { return (flags & 0x4000) != 0; }
    protected int getType() { return type; }
    protected int getFlags() { return flags; }
    protected boolean isPartial() { return (flags & 0x100) != 0; }
    protected boolean isNoHeader() { return (flags & 0x200) != 0; }
    protected boolean isNoData() { return (flags & 0x400) != 0; }
    protected boolean isRowGrandTotal() { return (flags & 0x800) != 0; }
    protected boolean isColumnGrandTotal() { return (flags & 0x1000) != 0; }
    protected boolean isIndentedHeading() { return (flags1 & 2) != 0; }
    protected void setFlags1(int flags1) { this.flags1 = flags1; }
    protected int getPartialRow1() { return partialRow1; }
    protected int getPartialRow2() { return partialRow2; }
    protected int getPartialCol1() { return partialCol1; }
    protected int getPartialCol2() { return partialCol2; }

    protected void setPartial(int row1, int row2, int col1, int col2)
    {
        partialRow1 = row1;
        partialRow2 = row2;
        partialCol1 = col1;
        partialCol2 = col2;
    }

    protected void setField(PivotField field) { this.field = field; }

    /**
     * The field of a button rule, else the field of the first filter.
     */
    protected PivotFieldBase getField() throws PivotError
    {
        if (field != null)
            return field;
        if (filters.isEmpty())
            throw new PivotError(PivotError.eFieldRequired);
        return getFilter(0).getAbstractField();
    }

    protected Data getData() { return data; }
    protected void setData(Data data) { this.data = data; }

    protected int getFilterCount() { return filters.size(); }
    protected PivotFilter getFilter(int index) { return (PivotFilter)filters.get(index); }
    protected void addFilter(PivotFilter filter) { filters.add(filter); }

    /** True when some filter names a field that is gone. */
    protected boolean isHidden()
    {
        for (int i = 0; i < filters.size(); i++)
            if (getFilter(i).isUnused())
                return true;
        return false;
    }

    /** Marks the items of every filter used. */
    protected void reset()
    {
        for (int i = 0; i < filters.size(); i++)
            getFilter(i).setItemsUsed();
    }

    protected void finishRead()
    {
        for (int i = 0; i < filters.size(); i++)
            getFilter(i).finishRead();
    }

    /**
     * True when this rule selects the same part as the other: same type and flags, and for every
     * filter a matching one in the other.
     */
    protected boolean replaces(DataItem other)
    {
        if (type != other.type || flags != other.flags || field != other.field || filters.size() != other.filters.size())
            return false;
        for (int i = 0; i < filters.size(); i++)
        {
            int j = 0;
            while (j < other.filters.size() && !getFilter(i).matches(other.getFilter(j)))
                j++;
            if (j == other.filters.size())
                return false;
        }
        return true;
    }

    protected boolean supersedes(DataItem other)
    {
        return replaces(other);
    }

    protected boolean refersTo(PivotFieldBase field, PivotItem2 item)
    {
        for (int i = 0; i < filters.size(); i++)
            if (getFilter(i).anyMatch(field, item))
                return true;
        return false;
    }

    protected boolean matchesAt(PivotTable2 table, int rowIndex, int colIndex)
    {
        for (int i = 0; i < filters.size(); i++)
            if (!getFilter(i).appliesToLineItems(table, rowIndex, colIndex))
                return false;
        return true;
    }

    protected boolean appliesTo(PivotArea area, FormulaCell.Record record, int maxIndex)
    {
        for (int i = 0; i < filters.size(); i++)
            if (!getFilter(i).meetsCriteria(area, record, maxIndex))
                return false;
        return true;
    }

    /** Marks the items of the table that every filter selects; true if all of them hit. */
    protected boolean hitItems(PivotTable2 table)
    {
        boolean hit = true;
        for (int i = 0; i < filters.size(); i++)
            hit &= getFilter(i).hitItems(table);
        return hit;
    }

    public static class Array extends ItemArray
    {
        static Class ruleClass;
        private DataItem[] items;

        public Array()
        {
            super(ruleClass != null ? ruleClass : (ruleClass = ClassLoaderUtil.classForName("pivot.DataItem")));
        }

        protected CopyableContainer sharedNewInstance(CopyInfo info) { return new Array(); }

        protected void setArray(Object[] array)
        {
            super.setArray(array);
            items = (DataItem[])array;
        }

        protected DataItem getItem(int index) { return items[index]; }
    }
}
