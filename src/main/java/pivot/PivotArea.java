package pivot;

import sheet.CellData2;
import sheet.CellRange3;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * The row or the column area of a pivot table: its fields and its lines, one per row (or column)
 * of the table's body. Each line holds the item of every field of the area.
 */
public class PivotArea extends PivotViewBase
{
    private final short type;
    private final FormulaCell.Array lines = new FormulaCell.Array();

    /** type is 1 for the row area and 2 for the column area. */
    PivotArea(PivotTable2 table, short type)
    {
        super(table, type == 1 ? 0x40000040 : 0x40000041);
        this.type = type;
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new PivotArea((PivotTable2)getContext().getDstCopy(info), type);
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        super.sharedCopy(source, info);
        lines.copy(((PivotArea)source).lines, info);
    }

    protected short getAreaType() { return type; }

    protected void addField(PivotFieldImpl field) throws app.binary.LocalizedException
    {
        addField2(field);
        field.setArea(this);
    }

    protected void moveField(PivotViewBase source, PivotField field, int index, boolean refreshField) throws app.binary.LocalizedException
    {
        super.moveField(source, field, index, refreshField);
        field.setArea(this);
    }

    protected boolean hasDataField() { return indexOfField(getContext().getDataArea().getValuesField()) >= 0; }

    // Lines

    protected void setLineCount(int count) { lines.preAllocate(count); }

    protected FormulaCell addLine(short repeat, short type, int sameCount)
    {
        FormulaCell line = new FormulaCell(repeat, type, sameCount);
        lines.add(line);
        return line;
    }

    protected int getCount() { return lines.getSize(); }

    protected FormulaCell getFormulaCell(int index) { return lines.getItem(index); }

    /** The item of the field on the line, or null. */
    protected PivotItem2 getLineItem(PivotField field, int lineIndex)
    {
        int fieldIndex = indexOfField(field);
        FormulaCell line = lineIndex >= 0 && lineIndex < getCount() ? getFormulaCell(lineIndex) : null;
        return line != null && fieldIndex >= 0 && fieldIndex < line.getTokenCount() ? line.getToken(fieldIndex) : null;
    }

    protected boolean isHiddenLine(FormulaCell line)
    {
        for (int i = 0; i < line.getTokenCount(); i++)
        {
            PivotItem2 item = line.getToken(i);
            if (item instanceof PivotFieldItem && ((PivotFieldItem)item).isHiddenFlag())
                return true;
        }
        return false;
    }

    /** The first table row (or column) of the body, where line 0 is. */
    private int getFirstLine()
    {
        return type == 1 ? getContext().getFirstDataRow() : getContext().getFirstDataColumn();
    }

    /** The index of the first line the range covers, at least 0. */
    protected int getFirstLineIndex(CellRange3 range)
    {
        return Math.max(0, (type == 1 ? range.getRow1() : range.getCol1()) - getFirstLine());
    }

    /** The index of the last line the range covers, at most the last line. */
    protected int getLastLineIndex(CellRange3 range)
    {
        return Math.min(getCount() - 1, (type == 1 ? range.getRow2() : range.getCol2()) - getFirstLine());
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

    protected boolean isOnEdge(CellRange3 range)
    {
        return type == 1 ? range.getCol1() == getSelectionArea().getCol1() : range.getRow1() == getSelectionArea().getRow1();
    }

    protected boolean isOverlapping(CellRange3 range) { return getSelectionArea().intersects(range); }

    protected int getOverlapStart(CellRange3 range) { return getFirstLineIndex(range); }

    protected int getOverlapEnd(CellRange3 range) { return getLastLineIndex(range); }

    protected boolean trySelect(int row1, int col1, int row2, int col2)
    {
        return false;
    }

    protected boolean handleDrop(int row, int col, CellData2 data)
    {
        return false;
    }
}
