package pivot;

import sheet.CellData2;
import sheet.CellRange3;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

import java.util.ArrayList;
import java.util.BitSet;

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

    protected void removeField(PivotField field, boolean refreshField) throws app.binary.LocalizedException
    {
        super.removeField(field, refreshField);
        field.setArea(null);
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

    /**
     * Works out the lines from the records used: one for each item of the first field and, within
     * it, for each item of the next field that has records; an outer field's subtotals after its
     * items, and the grand totals at the end. Gives the records of each line.
     */
    protected ArrayList buildLines(BitSet used, boolean grandTotal)
    {
        lines.clear();
        ArrayList records = new ArrayList();
        BitSet[][] sets = new BitSet[getFieldCount2()][];
        for (int i = 0; i < sets.length; i++)
            if (!getFieldAt(i).isDataField2())
                sets[i] = ((PivotFieldImpl)getFieldAt(i)).getItemRecords();
        PivotItem2[] tokens = new PivotItem2[sets.length];
        addLines(0, tokens, used, sets, records);
        if (getCount() == 0)
            addLine((short)0, 0, tokens, -1, used, records);
        if (grandTotal && sets.length > (getFieldIndex() >= 0 ? 1 : 0))
            addTotals(0, (short)13, tokens, used, records);
        return records;
    }

    /** Adds the lines of the items of the field at the depth, and of the fields within them. */
    private void addLines(int depth, PivotItem2[] tokens, BitSet records, BitSet[][] sets, ArrayList out)
    {
        if (depth == tokens.length)
        {
            addLine((short)0, depth, tokens, -1, records, out);
            return;
        }
        PivotField field = getFieldAt(depth);
        PivotData data = getContext().getDataArea();
        for (int i = 0, n = field.isDataField2() ? data.getFieldCount() : sets[depth].length; i < n; i++)
        {
            BitSet subset = records;
            if (field.isDataField2())
                tokens[depth] = data.getSummary(i);
            else
            {
                PivotFieldImpl items = (PivotFieldImpl)field;
                subset = (BitSet)records.clone();
                // a calculated item keeps the records of the other items, which its formula names
                if (!items.getItem(i).isCalcFlag())
                    subset.and(sets[depth][i]);
                if (!items.getItem(i).isRowOrColumnItem() || !isFieldAllowed(items, items.getItem(i)) || subset.isEmpty() && !items.isShowAllItems())
                    continue;
                tokens[depth] = items.getItem(i);
            }
            addLines(depth + 1, tokens, subset, sets, out);
            if (!field.isDataField2())
            {
                PivotFieldImpl items = (PivotFieldImpl)field;
                PivotField2.ESubtotalType type = items.getEffectiveSubtotalType();
                for (int f = -1; f < 11; f++)
                    if (f < 0 ? type == PivotField2.ESubtotalType.eAutomatic : type == PivotField2.ESubtotalType.eCustom && items.isSubtotalEnabled(f))
                        addTotals(depth + 1, f < 0 ? (short)1 : FormulaCell.lookupType(f), tokens, subset, out);
            }
        }
    }

    /** Adds a total line, one for each data field when the values field lies within it. */
    private void addTotals(int count, short type, PivotItem2[] tokens, BitSet records, ArrayList out)
    {
        if (getFieldIndex() < count)
            addLine(type, count, tokens, -1, records, out);
        else
            for (int i = 0; i < getContext().getDataArea().getFieldCount(); i++)
                addLine(type, count, tokens, i, records, out);
    }

    /**
     * Adds a line of the type over the first count items given, and the data field given, if
     * any, else that of the values field among the items. A line of items labels those that
     * differ from the line before; a total labels its last.
     */
    private void addLine(short type, int count, PivotItem2[] tokens, int data, BitSet records, ArrayList out)
    {
        FormulaCell line = new FormulaCell(0, false, false, type, count, data >= 0, data);
        if (data < 0 && getFieldIndex() >= 0 && getFieldIndex() < count)
            line.setFormat(getContext().getDataArea().indexOfField((Summary)tokens[getFieldIndex()]));
        FormulaCell last = getCount() > 0 ? getFormulaCell(getCount() - 1) : null;
        int same = 0;
        while (type == 0 && last != null && same < Math.min(count, last.getCount()) && last.getToken(same) == tokens[same])
            same++;
        line.setRow(type == 0 ? same : Math.max(count - 1, 0));
        for (int i = 0; i < tokens.length; i++)
            line.addToken(i < count ? tokens[i] : data >= 0 && i == getFieldIndex() ? getContext().getDataArea().getSummary(data) : getFieldAt(i).getNullItem());
        lines.add(line);
        out.add(records);
    }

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
