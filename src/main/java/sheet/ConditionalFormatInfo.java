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
    // whether the areas are anchors on the sheet, which move and size with its cells
    private boolean anchored;

    public static ConditionalFormatInfo create(Worksheet sheet)
    {
        ConditionalFormatInfo info = new ConditionalFormatInfo(sheet);
        info.anchored = true;
        return info;
    }

    ConditionalFormatInfo(Worksheet sheet)
    {
        super(sheet);
    }

    /**
     * A copy on another sheet anchors its areas there; one on the same sheet, as the writer makes
     * to split the areas, leaves the sheet's anchors alone.
     */
    public CopyableContainer newInstance(CopyInfo info)
    {
        Worksheet sheet = (Worksheet)m_sheet.getDstCopy(info);
        return sheet != m_sheet ? create(sheet) : new ConditionalFormatInfo(sheet);
    }

    public void copy(CopySource src, CopyInfo info)
    {
        ConditionalFormatInfo other = (ConditionalFormatInfo)src;
        setRegions(other);
        formats.copy(other.formats, info);
        needsRecalc = other.needsRecalc;
    }

    protected CellRange2 newArea()
    {
        Area area = new Area();
        if (anchored)
            area.insertAnchor(m_sheet, true);
        return area;
    }

    protected void removeArea(CellRange2 area)
    {
        super.removeArea(area);
        if (((Area)area).isOnSheet())
            ((Area)area).deleteAnchor(m_sheet, true);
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
        for (int i = getAreaCount(); i-- > 0;)
            removeArea(getArea(i));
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
     * An area of the formats as an anchor of its cells. It neither grows with an insert at its
     * edges nor is copied with the cells, and it goes with the formats of its cells; the formats
     * without areas leave the sheet.
     */
    private class Area extends RangeAnchor
    {
        Area()
        {
            super(m_sheet, 0, 0, 0, 0, eConditionalFormat, 124);
        }

        public boolean diesWithCells(short what)
        {
            return super.diesWithCells(what) && (what & 1) != 0;
        }

        // the copy of the formats makes its own areas, in an undo too
        public CellAnchor getClonedAnchor(CopyInfo info)
        {
            return null;
        }

        protected void beforeDelete()
        {
            removeArea(this);
            if (getAreaCount() == 0)
                m_sheet.removeConditionalFormat(ConditionalFormatInfo.this);
        }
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
