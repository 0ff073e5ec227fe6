package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SparseArray;

/**
 * The conditional formats of a sheet that share one set of areas. For a cell inside the areas the
 * rules are tried in order, and the first that holds formats the cell.
 */
public class ConditionalFormatInfo extends RegionList
{
    private final ConditionalFormat.Array formats = new ConditionalFormat.Array();
    // the record's recalc flag, kept for writing it back
    private boolean needsRecalc;

    public static ConditionalFormatInfo create(Worksheet sheet)
    {
        return new ConditionalFormatInfo(sheet);
    }

    ConditionalFormatInfo(Worksheet sheet)
    {
        super(sheet);
    }

    public CopyableContainer newInstance(CopyInfo info)
    {
        return new ConditionalFormatInfo((Worksheet)m_sheet.getDstCopy(info));
    }

    public void copy(CopySource src, CopyInfo info)
    {
        ConditionalFormatInfo other = (ConditionalFormatInfo)src;
        clearAreas();
        add(other);
        formats.copy(other.formats, info);
        needsRecalc = other.needsRecalc;
    }

    public void add(ConditionalFormat format)
    {
        formats.add(format);
    }

    public int getConditionalFormatCount()
    {
        return formats.getSize();
    }

    public ConditionalFormat getConditionalFormat(int i)
    {
        return formats.get(i);
    }

    /**
     * True when the rules equal the given ones, in the same order.
     */
    public boolean equals(ConditionalFormat[] other)
    {
        if (other.length != getConditionalFormatCount())
            return false;
        for (int i = 0; i < other.length; i++)
            if (!getConditionalFormat(i).equals(other[i]))
                return false;
        return true;
    }

    /**
     * Copies of the rules, which the caller may change without touching the sheet.
     */
    public ConditionalFormat[] createFormats(CopyInfo info)
    {
        ConditionalFormat[] result = new ConditionalFormat[getConditionalFormatCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = (ConditionalFormat)getConditionalFormat(i).clone(info);
        return result;
    }

    public void setRegions(RegionList regions)
    {
        clearAreas();
        add(regions);
    }

    public void addRegions(RegionList regions)
    {
        add(regions);
    }

    public void remove(int row1, int col1, int row2, int col2)
    {
        subtract(new CellRange2(row1, col1, row2, col2));
    }

    public void removeArea(CellRange2 area, boolean exactOnly)
    {
        subtractArea(area, exactOnly);
    }

    /**
     * A quick test against the bounds of all areas; false means no area holds the cell.
     */
    public boolean mayContain(int row, int col)
    {
        return getAreaCount() > 0 && getBounds().contains(row, col);
    }

    public boolean appliesTo(CellRange3 range)
    {
        return contains(range);
    }

    public void setNeedsRecalc(boolean needsRecalc)
    {
        this.needsRecalc = needsRecalc;
    }

    public boolean isCrossSheet()
    {
        return needsRecalc;
    }

    /**
     * Marks the formulas of the rules as used.
     */
    public void recalculate()
    {
        for (int i = getConditionalFormatCount(); i-- > 0;)
            getConditionalFormat(i).setFormulasAsUsed();
    }

    /**
     * The conditional formats of one sheet.
     */
    public static class Array extends SparseArray
    {
        public Array()
        {
            super(ConditionalFormatInfo.class);
        }

        public CopyableContainer newInstance(CopyInfo info)
        {
            return new Array();
        }

        public ConditionalFormatInfo get(int i)
        {
            return (ConditionalFormatInfo)getObject(i);
        }
    }
}
