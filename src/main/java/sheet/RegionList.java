/*
 * Keeps an ordered list of rectangular cell ranges, optionally tied to a worksheet, and answers
 * add, subtract, containment, intersection and bounds queries over them. Adding can first coalesce
 * the new range into existing areas: a range already inside an area is dropped, and a range that
 * contains an area, or in YES mode shares an edge with one, is unioned into it, repeating until
 * nothing changes. Subtracting removes overlapping areas and re-appends the fragments left outside
 * the subtracted range. One scratch range is shared by add and getBounds, so a returned bounds
 * object is overwritten by the next such call.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CharValue;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

import java.util.Iterator;

public class RegionList extends ChartData
    implements AreaList
{

    /**
     * True when both ranges span the same columns and other touches the band from one row above
     * range to one row below it; row1 - 1 is clamped at 0 and row2 + 1 at the fixed upper bound.
     * Example: range rows 5-7 and other rows 8-10 give the band 4-8, which hits row 8, so they
     * count as adjacent; an overlap also counts.
     */
    private static boolean isVerticallyAdjacent(CellRange2 range, CellRange2 other)
    {
        return range.getCol1() == other.getCol1() && range.getCol2() == other.getCol2() && other.intersects(Math.max(0, range.getRow1() - 1), range.getCol1(), Math.min(range.getRow2() + 1, 1073741823), range.getCol2());
    }

    /**
     * Column counterpart of isVerticallyAdjacent: it needs the same rows and checks a band widened
     * by one column on each side, clamped at 0 and at the fixed upper bound.
     */
    private static boolean isHorizontallyAdjacent(CellRange3 range, CellRange3 other)
    {
        return range.getRow1() == other.getRow1() && range.getRow2() == other.getRow2() && other.intersects(range.getRow1(), Math.max(0, range.getCol1() - 1), range.getRow2(), Math.min(range.getCol2() + 1, 32767));
    }

    protected CellRange2 newArea()
    {
        return new CellRange2();
    }

    /**
     * New areas come from newArea, so a subclass that overrides it controls the type of every area
     * appended through this path.
     */
    private CellRange2 addNewArea()
    {
        CellRange2 cellrange2 = newArea();
        areas.add(cellrange2);
        return cellrange2;
    }

    public CellRange2.Array getAreas()
    {
        return areas;
    }

    /**
     * Returns true when the given range was absorbed, either because an area already contains it
     * or because it was unioned into one; returns false at once for mode NO or an empty list.
     * Example: areas hold rows 0-1, cols 0-1, and the range is rows 2-3, cols 0-1 in mode YES. The
     * two ranges are vertically adjacent, so the area grows to rows 0-3 and the method returns
     * true.
     */
    public boolean coalesce(CellRange2 cellrange2, Coalesce coalesce)
    {
        boolean result = false;
        if(getAreaCount() > 0 && coalesce != Coalesce.NO)
        {
            CellRange2 current = cellrange2;
            boolean changed = true;
            while(changed)
            {
                changed = false;
                for(Iterator iterator = areas.iterator(); iterator.hasNext();)
                {
                    CellRange2 other = (CellRange2)iterator.next();
                    if(other != current)
                    {
                        // When another area already covers current, current is removed if it is in
                        // the list and set to null; changed stays false, so the outer loop ends
                        // and the method returns true.
                        if(other.contains(current))
                        {
                            if(areas.contains(current))
                                removeArea(current);
                            current = null;
                            break;
                        }
                        // Containment always triggers a union; edge adjacency triggers one only in
                        // YES mode, because YES_EXCLUDE_BORDERING skips the adjacency tests.
                        if(current.contains(other) || coalesce != Coalesce.YES_EXCLUDE_BORDERING && (isVerticallyAdjacent(current, other) || isHorizontallyAdjacent(current, other)))
                        {
                            // The other area grows in place and becomes current, and the scan
                            // restarts, because the larger area may now contain or touch areas
                            // that were checked before.
                            other.union(current);
                            if(areas.contains(current))
                                removeArea(current);
                            current = other;
                            changed = true;
                            break;
                        }
                    }
                }

            }

            return current != cellrange2;
        } else
        {
            return result;
        }
    }

    /**
     * Runs the single-range coalesce on each area by index; getAreaCount is re-read on every pass
     * because merges remove entries from the list.
     */
    public void coalesce(Coalesce coalesce)
    {
        if(getAreaCount() > 1 && coalesce != Coalesce.NO)
        {
            for(int i = 0; i < getAreaCount(); i++)
                coalesce(getArea(i), coalesce);

        }
    }

    public void coalesce()
    {
        coalesce(Coalesce.YES);
    }

    /**
     * Appends the given range as is, without coalescing and without going through newArea.
     */
    public void addDirect(CellRange3 cellrange3)
    {
        areas.add(cellrange3);
    }

    /**
     * The range is tested in scratch first; if coalesce absorbs it, nothing is appended and null
     * is returned, otherwise a fresh area with these bounds is appended and returned. With NO,
     * coalesce returns false immediately, so duplicates and overlaps are appended too.
     */
    public CellRange2 add(int row1, int col1, int row2, int col2, Coalesce coalesce)
    {
        scratch.set(row1, col1, row2, col2);
        if(coalesce(scratch, coalesce))
        {
            return null;
        } else
        {
            CellRange2 cellrange2 = addNewArea();
            cellrange2.set(row1, col1, row2, col2);
            return cellrange2;
        }
    }

    public CellRange2 add(int row1, int col1, int row2, int col2)
    {
        return add(row1, col1, row2, col2, Coalesce.NO);
    }

    public CellRange2 add(int row, int col, Coalesce coalesce)
    {
        return add(row, col, row, col, coalesce);
    }

    public CellRange2 add(int row, int col)
    {
        return add(row, col, Coalesce.NO);
    }

    public CellRange2 add(CellRange3 cellrange3, Coalesce coalesce)
    {
        return add(cellrange3.getRow1(), cellrange3.getCol1(), cellrange3.getRow2(), cellrange3.getCol2(), coalesce);
    }

    public CellRange2 add(CellRange3 cellrange3)
    {
        return add(cellrange3.getRow1(), cellrange3.getCol1(), cellrange3.getRow2(), cellrange3.getCol2());
    }

    /**
     * Adds every area of the other list in its order with the given mode; each one is copied into
     * a new area rather than shared.
     */
    public void add(RegionList regionlist, Coalesce coalesce)
    {
        int count = regionlist.getAreaCount();
        for(int index = 0; index < count; index++)
            add(regionlist.getAreaConst(index), coalesce);

    }

    public void add(RegionList regionlist)
    {
        add(regionlist, Coalesce.NO);
    }

    /**
     * An area equal to the subtracted range is removed, and the method returns at once. Otherwise,
     * unless exactOnly is set, each overlapping area is removed; if it is not wholly covered, its
     * fragments are appended at the end without coalescing. The i-- revisits the slot that the
     * removal shifted into.
     */
    protected void subtractArea(CellRange3 cellrange3, boolean exactOnly)
    {
        CellRange2 intersection = new CellRange2();
        for(int i = 0; i < getAreaCount(); i++)
        {
            CellRange2 area = getArea(i);
            if(cellrange3.equals(area))
            {
                removeArea(area);
                return;
            }
            if(!exactOnly && intersection.intersect(cellrange3, area))
            {
                removeArea(area);
                if(!cellrange3.contains(area))
                {
                    CellRange2.Array array = area.fragment(intersection.getRow1(), intersection.getCol1(), intersection.getRow2(), intersection.getCol2());
                    int size = array.getSize();
                    for(int index = 0; index < size; index++)
                    {
                        CellRange2 piece = array.get(index);
                        // The fragment that equals the intersection is the part being subtracted,
                        // so only the other pieces are re-added.
                        if(!piece.equals(intersection))
                            add(piece);
                    }

                }
                i--;
            }
        }

    }

    public void subtract(CellRange3 cellrange3)
    {
        subtractArea(cellrange3, false);
    }

    public final void clearAreas()
    {
        areas.clear();
    }

    /**
     * Unlike clearAreas, this also detaches the worksheet.
     */
    public void clear()
    {
        clearAreas();
        m_sheet = null;
    }

    /**
     * Reports true only when a single area covers the whole rectangle, so a rectangle split across
     * two areas gives false.
     */
    public boolean contains(int row1, int col1, int row2, int col2)
    {
        int count = getAreaCount();
        for(int index = 0; index < count; index++)
            if(areas.get(index).contains(row1, col1, row2, col2))
                return true;

        return false;
    }

    public boolean contains(CellRange3 cellrange3)
    {
        return contains(cellrange3.getRow1(), cellrange3.getCol1(), cellrange3.getRow2(), cellrange3.getCol2());
    }

    public boolean contains(int row, int col)
    {
        return contains(row, col, row, col);
    }

    /**
     * Takes the source's sheet and re-adds its areas with NO, so order and duplicates are kept.
     */
    public void copy(RegionList regionlist)
    {
        clear();
        m_sheet = regionlist.m_sheet;
        add(regionlist);
    }

    /**
     * Always creates a plain RegionList; copy(CopySource, CopyInfo) then fills it from the source.
     */
    public CopyableContainer newInstance(CopyInfo copyinfo)
    {
        return new RegionList();
    }

    public void copy(CopySource copysource, CopyInfo copyinfo)
    {
        copy((RegionList)copysource);
    }

    /**
     * The comparison is order-sensitive: the same areas in a different order compare unequal.
     */
    public boolean equals(RegionList regionlist)
    {
        int count = getAreaCount();
        if(count == regionlist.getAreaCount())
        {
            for(int index = 0; index < count; index++)
                if(areas.get(index).equals(regionlist.areas.get(index)) == false)
                    return false;

            return true;
        } else
        {
            return false;
        }
    }

    public final int getAreaCount()
    {
        return areas.getSize();
    }

    public final CellRange2 getArea(int i)
    {
        return areas.get(i);
    }

    public final CellRange3 getAreaConst(int i)
    {
        return areas.get(i);
    }

    public void getArea(int i, CellRange2 cellrange2)
    {
        cellrange2.copy(getAreaConst(i));
    }

    protected void removeArea(CellRange2 cellrange2)
    {
        areas.remove(cellrange2);
    }

    protected boolean containsExact(CellRange3 cellrange3)
    {
        return areas.findEquals(cellrange3) >= 0;
    }

    public boolean hasArea(CellRange3 cellrange3)
    {
        return areas.find(cellrange3) >= 0;
    }

    public static void areasToText(CellRange2.Array array, CharBuffer charbuffer, boolean absRow, boolean absCol, Worksheet worksheet, CalcContext calccontext, String s)
    {
        CharValue charvalue = calccontext.m_ctListSeparator;
        charbuffer.clear();
        int i = 0;
        int size = array.getSize();
        while(i < size) 
        {
            CellRange2 cellrange2 = array.get(i);
            if(charbuffer.m_nLength != 0)
                charbuffer.append(charvalue);
            
            if ( s != null ) 
            {
               charbuffer.append('@');
               charbuffer.append(s);
               charbuffer.append('!');
            }
            if(worksheet != null)
            {
                charbuffer.append('\'');
                charbuffer.append(worksheet.getName());
                charbuffer.append('\'');
                charbuffer.append('!');
            }
            if ( s != null ) 
            {
               SheetRefs.formatArea(cellrange2.getRow1(), cellrange2.getCol1(), cellrange2.getRow1(), cellrange2.getCol1(), absRow, absCol, absRow, absCol, false, charbuffer);
            } else {
               SheetRefs.formatArea(cellrange2.getRow1(), cellrange2.getCol1(), cellrange2.getRow2(), cellrange2.getCol2(), absRow, absCol, absRow, absCol, false, charbuffer);
            }
            i++;
        }
    }

    /**
     * Replaces all areas with a single new one and sets the sheet; the four-argument form keeps
     * the current sheet.
     */
    public final CellRange2 set(Worksheet worksheet, int row1, int col1, int row2, int col2)
    {
        m_sheet = worksheet;
        areas.clear();
        CellRange2 cellrange2 = addNewArea();
        cellrange2.set(row1, col1, row2, col2);
        return cellrange2;
    }

    public final CellRange2 set(int row1, int col1, int row2, int col2)
    {
        return set(m_sheet, row1, col1, row2, col2);
    }

    public boolean intersects(int row1, int col1, int row2, int col2)
    {
        int count = getAreaCount();
        for(int index = 0; index < count; index++)
            if(areas.get(index).intersects(row1, col1, row2, col2))
                return true;

        return false;
    }

    /**
     * Copies the first area into scratch and unions the rest into it; with no areas it returns
     * scratch as reset by set(0, 0). The result is the shared scratch object, so callers must copy
     * it before the next add or getBounds.
     */
    public CellRange3 getBounds()
    {
        scratch.set(0, 0);
        int count = getAreaCount();
        for(int index = 0; index < count; index++)
        {
            CellRange3 cellrange3 = getAreaConst(index);
            if(index == 0)
                scratch.copy(cellrange3);
            else
                scratch.union(cellrange3);
        }

        return scratch;
    }

    /**
     * Areas are joined with semicolons; an empty list prints EMPTY REGION.
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int count = getAreaCount();
        for(int index = 0; index < count; index++)
        {
            if(index > 0)
                stringbuffer.append(";");
            stringbuffer.append(getArea(index));
        }

        if(stringbuffer.length() == 0)
            stringbuffer.append("EMPTY REGION");
        return stringbuffer.toString();
    }

    public RegionList()
    {
        areas = new CellRange2.Array();
        spareAreas = new CellRange2.Array();
    }

    public RegionList(Worksheet worksheet)
    {
        this();
        m_sheet = worksheet;
    }

    /**
     * Shares the source's worksheet reference but copies its areas into new ones without
     * coalescing.
     */
    public RegionList(RegionList regionlist)
    {
        this();
        m_sheet = regionlist.m_sheet;
        add(regionlist);
    }

    public RegionList(CellRange3 cellrange3)
    {
        this();
        add(cellrange3);
    }

    /**
     * Order matters here, because index access, equals and subtractArea all walk the list by
     * position.
     */
    private final CellRange2.Array areas;
    private final CellRange2.Array spareAreas;
    /**
     * May be null; copy, set and clear update it.
     */
    public Worksheet m_sheet;
    /**
     * Working range shared by add and getBounds.
     */
    private final transient CellRange2 scratch = new CellRange2();

    // Inner-class: Coalesce
    public static final class Coalesce {

       /**
        * Modes are compared by identity: NO never merges, YES_EXCLUDE_BORDERING merges only on
        * containment, and YES also merges edge-adjacent areas.
        */
       public static final Coalesce NO = new Coalesce();
       public static final Coalesce YES_EXCLUDE_BORDERING = new Coalesce();
       public static final Coalesce YES = new Coalesce();
    }
}
