package pivot;

import sheet.CellData2;
import sheet.CellRange2;
import sheet.CellRange3;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ResourceBase;

/**
 * The data area of a pivot table: its data fields (the summaries of source fields), and the
 * values field that stands for all of them in the row or column area.
 */
public class PivotData extends PivotViewBase
{
    /**
     * The values field: the field of the data fields, which the row or column area shows when the
     * table has several of them.
     */
    public static class DataField extends PivotFieldImpl
    {
        /** Named by the catalog's data caption, until the file names it. */
        DataField(PivotTable2 table)
        {
            super(table, null, new CharBuffer(table.dataName()));
        }

        public CopyableContainer sharedNewInstance(CopyInfo info)
        {
            return new DataField((PivotTable2)getPivotTable().getDstCopy(info));
        }

        protected boolean isDataField2() { return true; }

        /** The data field a line shows, or the null item. */
        protected PivotItem2 getValueItem(int index)
        {
            PivotData data = getPivotTable().getDataArea();
            return index >= 0 && index < data.getFieldCount() ? (PivotItem2)data.getSummary(index) : getNullItem();
        }

        protected int getBaseIndex()
        {
            return getPivotTable().getDataArea().getFieldCount();
        }

        protected int getItemCount() { return getPivotTable().getDataArea().getFieldCount(); }

        public PivotItem2 getAbstractItem(int index) { return getValueItem(index); }

        /** It stands in the row or column area only. */
        protected boolean isFilterAllowed() { return false; }

        public CharBuffer getSourceName() { return getName(); }

        protected void validate() { }

        protected void attach(PivotTable2 table) { }

        void refreshValues() { }
    }

    private final DataField valuesField;

    PivotData(PivotTable2 table)
    {
        super(table, 0x40000042);
        valuesField = new DataField(table);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new PivotData((PivotTable2)getContext().getDstCopy(info));
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        super.sharedCopy(source, info);
        valuesField.copy(((PivotData)source).valuesField, info);
    }

    protected short getAreaType() { return 4; }

    protected DataField getValuesField() { return valuesField; }

    protected int getFieldCount() { return getFieldCount2(); }

    protected int getCount() { return getFieldCount2(); }

    protected Summary getSummary(int index) { return (Summary)getFieldAt(index); }

    protected Summary getDataField(int index) { return index >= 0 && index < getFieldCount() ? getSummary(index) : null; }

    protected int getDataFieldCount() { return getFieldCount(); }

    /** Adds a data field that summarizes the source field with the function. */
    protected Summary addDataField(PivotFieldImpl source, short function, int displayFormat, CharBuffer name) throws app.binary.LocalizedException
    {
        Summary summary = new Summary(source, function, displayFormat, name);
        addField2(summary);
        summary.setArea(this);
        return summary;
    }

    /**
     * A source field moved here is summarized by a new data field; the second data field puts
     * the values field last in the area of the data axis.
     */
    protected void moveField(PivotViewBase source, PivotField field, int index, boolean refreshField) throws app.binary.LocalizedException
    {
        if (!(field instanceof Summary))
            field = new Summary((PivotFieldImpl)field);
        super.moveField(source, field, index, refreshField);
        field.setArea(this);
        if (getFieldCount() > 1 && valuesField.getArea() == null)
            getContext().currentArea().moveField(null, valuesField, -1);
    }

    /** With one data field left, the values field leaves its area. */
    protected void removeField(PivotField field, boolean refreshField) throws app.binary.LocalizedException
    {
        super.removeField(field, refreshField);
        if (getFieldCount() < 2 && valuesField.getArea() != null)
            valuesField.getArea().removeField(valuesField);
    }

    /** The default name of a data field: the function's format applied to the source name. */
    protected CharBuffer buildName(PivotFieldImpl source, short function, CharBuffer name)
    {
        return new CharBuffer(ResourceBase.formatString(getContext().getFunctionFormat(function), source.getName().toString()));
    }

    protected boolean containsCell(int row, int col)
    {
        CellRange2 bounds = getContext().getBounds();
        return row >= getContext().getFirstDataRow() && row <= bounds.getRow2()
            && col >= getContext().getFirstDataColumn() && col <= bounds.getCol2();
    }

    // PivotViewBase

    protected LayoutInfo getLayout(int index) { return null; }

    protected int getLayoutCount() { return 0; }

    protected void applyLayout(IterationSpec spec, CellRange3 range)
    {
    }

    protected PivotField getFieldCell(int row, int col)
    {
        return null;
    }

    protected void refresh()
    {
    }

    protected boolean isInside(CellRange3 range) { return getSelectionArea().contains(range); }

    protected boolean isOnEdge(CellRange3 range) { return false; }

    protected boolean isOverlapping(CellRange3 range) { return getSelectionArea().intersects(range); }

    protected int getOverlapStart(CellRange3 range) { return 0; }

    protected int getOverlapEnd(CellRange3 range) { return getFieldCount() - 1; }

    protected boolean trySelect(int row1, int col1, int row2, int col2)
    {
        return false;
    }

    protected boolean handleDrop(int row, int col, CellData2 data)
    {
        return false;
    }
}
