package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ClassLoaderUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.ItemArray;
import app.binary.SharedCopyable;

import com.selnotia.ss.CalcFieldValue;

/**
 * A name that a pivot formula refers to: a cache field, or one item of a field, given by index or
 * by its position relative to the current item. The file gives the indexes, which applyTo turns
 * into references. In a formula the name takes the value the table gives it.
 */
public class PivotNameRecord extends SharedCopyable implements CalcFieldValue
{
    private boolean nameError;
    private boolean paired;
    private boolean relative;
    private boolean next;
    private int fieldIndex;
    private int itemIndex;
    private DataCache group;
    private PivotItem field;
    private PivotItem3 item;
    private final transient CellValue value = new CellValue();
    private transient int index;

    public PivotNameRecord()
    {
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new PivotNameRecord();
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        PivotNameRecord src = (PivotNameRecord)source;
        nameError = src.nameError;
        paired = src.paired;
        relative = src.relative;
        next = src.next;
        fieldIndex = src.fieldIndex;
        itemIndex = src.itemIndex;
        super.sharedCopy(source, info);
        group = (DataCache)CopyUtil.getDstCopy(src.group, info);
        field = (PivotItem)CopyUtil.getDstCopy(src.field, info);
        item = (PivotItem3)CopyUtil.getDstCopy(src.item, info);
    }

    public boolean isNameError() { return nameError; }
    public void setNameError(boolean nameError) { this.nameError = nameError; }

    /** True for a reference to an item of the field, false for the field itself. */
    public boolean isPaired() { return paired; }
    public void setPaired(boolean paired) { this.paired = paired; }

    public boolean isRelative() { return relative; }
    public void setRelative(boolean relative) { this.relative = relative; }

    public boolean isNext() { return next; }
    public void setNext(boolean next) { this.next = next; }

    public void setFieldIndex(int fieldIndex) { this.fieldIndex = fieldIndex; }
    public void setItemIndex(int itemIndex) { this.itemIndex = itemIndex; }

    /** The offset of a relative item reference. */
    public int getRelativePosition() { return itemIndex; }

    /** The place among the formula's names, set as the formula is written. */
    public int getIndex() { return index; }
    protected void setIndex(int index) { this.index = index; }

    public PivotItem getField() { return field; }
    public PivotItem3 getItem() { return item; }

    protected void setGroup(DataCache group) { this.group = group; }

    public CellValue getValue() { return value; }

    /** The item's text, or the field's name. */
    public void unparse(CharBuffer text)
    {
        text.append(item != null ? item.getValueAsCharBuffer(group.getCalcGroup()) : field.getName());
    }

    /**
     * Resolves the indexes against the cache: the field by its index, and an item reference that
     * is not relative by the item's index within the field.
     */
    protected void applyTo(DataCache cache)
    {
        group = cache;
        if (nameError)
            return;
        field = cache.getCell(fieldIndex);
        item = paired && !relative && field != null ? field.getBaseItemAt(itemIndex) : null;
    }

    public static class Array extends ItemArray
    {
        static Class recordClass;
        private PivotNameRecord[] items;

        public Array()
        {
            super(recordClass != null ? recordClass : (recordClass = ClassLoaderUtil.classForName("pivot.PivotNameRecord")));
        }

        protected CopyableContainer sharedNewInstance(CopyInfo info) { return new Array(); }

        protected void setArray(Object[] array)
        {
            super.setArray(array);
            items = (PivotNameRecord[])array;
        }

        public PivotNameRecord getItem(int index) { return items[index]; }
    }
}
