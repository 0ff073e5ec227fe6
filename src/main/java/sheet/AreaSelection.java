/*
 * Keeps a multi-area cell selection, an ordered list of selected sheets and three header-selection
 * flags, with lock calls forwarded to a LockGroup. Public mutators run checkNeedsHooked, change
 * state, report through markChanged with a change code and area index, then invalidate; _add and
 * _clear change state only. Areas and headers push each other out: newArea clears the header
 * flags, and selecting a header clears the areas. The copy constructor takes the copied lock
 * group, and sharedCopy copies areas, flags and sheets.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.ChangeType;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.LockGroup;
import app.binary.SharedCopyable;

/**
A shareable selection of areas on sheets, with a pluggable lock group.
 */
public abstract class AreaSelection extends SharedCopyable implements  AreaList
{
	/**
	 * Change codes handed to markChanged; changeAdded and changeModified go with an area index,
	 * changeReset with -1, and changeRemoved with the deleted index.
	 */
	final int changeReset = 0,changeModified = 1,changeAdded = 2,changeRemoved = 3;
	/**
	 * Live area list; getAreas returns this same object, so edits made through it skip
	 * checkNeedsHooked, markChanged and invalidate.
	 */
	private final CellRange2.Array areas = new CellRange2.Array();
	private final app.binary.LockGroup group;
	/**
	 * Selected sheets, most recently added or promoted first; _add never inserts a sheet that is
	 * already present by identity.
	 */
	private final Worksheet.Array sheets = new Worksheet.Array();
	private boolean  colHeaderSelected = false,rowHeaderSelected = false,topLeftHeaderSelected = false;

	protected AreaSelection(final LockGroup pivotGroup)
	{
		super();
		group = pivotGroup;
	}

	protected AreaSelection(final AreaSelection source,final CopyInfo opt)
	{
		super(source,opt);
		// Areas, sheets and flags are not copied here; sharedCopy fills them.
		group = (LockGroup) source.group.getDstCopy(opt);
	}

	public LockGroup getGroup()
	{
		return group;
	}

	public void getLock()
	{
		group.getLock();
	}

	public void releaseLock()
	{
		group.releaseLock();
	}

	protected void sharedCopy(final CopySource copyFrom,final CopyInfo opt)
	{
		final AreaSelection src = (AreaSelection) copyFrom;
		areas.copy(src.areas,opt);
		colHeaderSelected = src.colHeaderSelected;
		rowHeaderSelected = src.rowHeaderSelected;
		topLeftHeaderSelected = src.topLeftHeaderSelected;
		super.sharedCopy(copyFrom,opt);
		sheets.shallowCopy(src.sheets,opt);
	}

	// Change notification hook; does nothing here.
	void markChanged(final int how,final int at)
	{
	}

	/**
	 * Subclass hook run first by the public methods that read or change areas or sheets, except
	 * _add and _clear; markChangedArea and markReset skip it too.
	 */
	protected abstract void checkNeedsHooked();

	protected abstract void invalidate();

	/**
	 * Appends an empty range for the caller to fill; it neither reports nor invalidates, which the
	 * add and set methods do next.
	 */
	public CellRange2 newArea()
	{
		// Mark whole-row/col/sheet inactive...
		rowHeaderSelected = topLeftHeaderSelected = colHeaderSelected = false;
		final CellRange2 current = new CellRange2();
		areas.add(current);
		return current;
	}

	/**
	Moves the sheet to the front if it is already selected.
	 */
	private boolean promoteSheet(final Worksheet work)
	{
		// Searches backward by identity; with sheets [A, B, C], promoting C finds index 2, leaves
		// C at index 0 and returns true.
		int start;
		for (start = sheets.getSize();start-- > 0;) {

			if (sheets.get(start) == work) {
				sheets.move(0,1,start);
				sheets.setObject(0,work);
				return true;
			}
		}
		return false;
	}

	public void add(final int row,final int col)
	{
		checkNeedsHooked();
		newArea().set(row,col);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	public void add(final int row1,final int col1,final int row2,final int col2)
	{
		checkNeedsHooked();
		newArea().set(row1,col1,row2,col2);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	public void add(final CellRange2.Array areas)
	{
		checkNeedsHooked();
		// Count before appending, so markChanged reports the first new index once: with 2 existing
		// areas and 3 added, it reports index 2.
		final int an = this.areas.getSize();
		int at = 0;
		for (int stop = areas.getSize();at < stop;at++) {
			newArea().copy(areas.get(at));
		}
		markChanged(changeAdded,an);
		invalidate();
	}

	public void add(final Worksheet work)
	{
		checkNeedsHooked();
		_add(work);
		invalidate();
	}

	public void _add(final Worksheet work)
	{
		if (!promoteSheet(work)) {
			sheets.insert(work,0);
		}
	}

	public void add(final CellPosition cell)
	{
		checkNeedsHooked();
		newArea().set(cell);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	public void add(final CellPosition cell1,final CellPosition cell2)
	{
		checkNeedsHooked();
		newArea().set(cell1,cell2);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	public void add(final CellRange3 cell)
	{
		checkNeedsHooked();
		newArea().copy(cell);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	public CharBuffer areasToText(final CalcContext sourceSheet)
	{
		return areasToText(sourceSheet,false,false,null);
	}

	public CharBuffer areasToText(final CalcContext sourceSheet,final boolean saveWholeRows,final boolean saveWholeCols,final String listSep)
	{
		checkNeedsHooked();
		final CharBuffer buffer = new CharBuffer();
		RegionList.areasToText(areas,buffer,saveWholeRows,saveWholeCols,null,sourceSheet,listSep);
		return buffer;
	}

	public CharBuffer areasToText(final CalcContext sourceSheet,final String listSep)
	{
		return areasToText(sourceSheet,false,false,listSep);
	}

	public void clear()
	{
		checkNeedsHooked();
		_clear();
		markChanged(changeReset,-1);
		invalidate();
	}

	public void _clear()
	{
		sheets.clear();
		areas.clear();
		rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
	}

	/**
	 * Unlike clear, keeps the sheets and header flags.
	 */
	public void clearAreas()
	{
		checkNeedsHooked();
		areas.clear();
		markChanged(changeReset,-1);
		invalidate();
	}

	/**
	 * Ignores how and skips checkNeedsHooked; newArea still clears the header flags.
	 */
	protected void markChangedArea(final int row1,final int col1,final int row2,final int col2,final ChangeType how)
	{
		newArea().set(row1,col1,row2,col2);
		markChanged(changeAdded,areas.getSize() - 1);
		invalidate();
	}

	protected void markReset(final ChangeType how)
	{
		areas.clear();
		markChanged(changeReset,-1);
		invalidate();
	}

	public boolean clearHeaders()
	{
		checkNeedsHooked();
		// Whether any flag was set before clearing; invalidate runs either way and markChanged is
		// not called.
		final boolean result = colHeaderSelected | rowHeaderSelected | topLeftHeaderSelected;
		rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
		invalidate();
		return result;
	}

	public void clearSheets()
	{
		checkNeedsHooked();
		sheets.clear();
		invalidate();
	}

	public CellRange3 getAreaConst(final int at)
	{
		checkNeedsHooked();
		return areas.get(at);
	}

	public void getArea(final int idx,final CellRange2 out)
	{
		checkNeedsHooked();
		final CellRange2 source = areas.get(idx);
		out.copy(source);
	}

	public RangeCopy getArea(RangeCopy range, final int idx)
	{
		checkNeedsHooked();
		range = range != null ? range : new RangeCopy(getGroup());
		range._clear();
		int sa = sheets.getSize();
		// Walks backward because _add inserts at index 0: [A, B, C] is added as C, B, A and ends
		// as [A, B, C].
		while (sa-- > 0) {
			range._add(sheets.get(sa));
		}
		// Only the area at idx is copied.
		range.newArea().copy(areas.get(idx));
		range.invalidate();
		return range;
	}

	public int getAreaCount()
	{
		checkNeedsHooked();
		return areas.getSize();
	}

	public CellRange2.Array getAreas()
	{
		checkNeedsHooked();
		return areas;
	}

	public Worksheet[] getSheets()
	{
		// A fresh array, so later selection changes do not show in it.
		final Worksheet[] sheets = new Worksheet[getSheetCount()];
		System.arraycopy(this.sheets.getObjects(),0,sheets,0,sheets.length);
		return sheets;
	}

	public Worksheet getSheet(final int at)
	{
		checkNeedsHooked();
		return sheets.get(at);
	}

	public int getSheetCount()
	{
		checkNeedsHooked();
		return sheets.getSize();
	}

	public boolean isAnyHeaderSelected()
	{
		return colHeaderSelected | rowHeaderSelected | topLeftHeaderSelected;
	}

	public boolean isColHeaderSelected()
	{
		return colHeaderSelected;
	}

	public boolean isRowHeaderSelected()
	{
		return rowHeaderSelected;
	}

	public boolean isTopLeftHeaderSelected()
	{
		return topLeftHeaderSelected;
	}

	public void removeArea(final int idx)
	{
		checkNeedsHooked();
		areas.delete(idx,1);
		markChanged(changeRemoved,idx);
		invalidate();
	}

	public void removeSheet(final int at)
	{
		checkNeedsHooked();
		sheets.delete(at,1);
		invalidate();
	}

	/**
	Clear any (multi-area) selection and select the specified range.
	 */
	public void set(final CellRange3 area)
	{
		checkNeedsHooked();
		// newArea then clears the header flags; the sheets stay, and the change is reported as a
		// reset.
		areas.clear();
		newArea().copy(area);
		markChanged(changeReset,-1);
		invalidate();
	}

	public void setArea(final int idx,final CellReference cell)
	{
		checkNeedsHooked();
		// An index equal to the count appends through newArea, which clears the header flags; any
		// other index overwrites in place and keeps them. With 3 areas, idx 3 appends and reports
		// changeAdded at 3.
		if (idx == getAreaCount())
		{
			newArea().set(cell.getRow(),cell.getCol(),cell.getRow(),cell.getCol());
			markChanged(changeAdded,idx);
		}
		else
		{
			areas.get(idx).set(cell.getRow(),cell.getCol(),cell.getRow(),cell.getCol());
			markChanged(changeModified,idx);
		}
		invalidate();
	}

	public void setArea(final int idx,final int row1,final int col1,final int row2,final int col2)
	{
		checkNeedsHooked();
		if (idx == getAreaCount())
		{
			newArea().set(row1,col1,row2,col2);
			markChanged(changeAdded,idx);
		}
		else
		{
			areas.get(idx).set(row1,col1,row2,col2);
			markChanged(changeModified,idx);
		}
		invalidate();
	}

	public void setArea(final int idx,final CellRange3 area)
	{
		checkNeedsHooked();
		if (idx == getAreaCount())
		{
			newArea().copy(area);
			markChanged(changeAdded,idx);
		}
		else
		{
			areas.get(idx).copy(area);
			markChanged(changeModified,idx);
		}
		invalidate();
	}

	public void setColHeaderSelected(final boolean selected)
	{
		checkNeedsHooked();
		// Selecting clears the areas first, which already reports a reset and invalidates; the
		// other header flags stay as they are.
		if (selected) {
			clearAreas();
		}
		colHeaderSelected = selected;
		invalidate();
	}

	public void setHeadersSelected(final boolean topLeft,final boolean row,final boolean col)
	{
		checkNeedsHooked();
		// Does nothing, not even invalidate, unless some flag differs; areas are cleared only if a
		// flag ends up true.
		if ((topLeftHeaderSelected != topLeft) || (rowHeaderSelected != row) || (colHeaderSelected != col)) {
			if (topLeft | row | col) {
				clearAreas();
			}
			topLeftHeaderSelected = topLeft;
			rowHeaderSelected = row;
			colHeaderSelected = col;
			invalidate();
		}
	}

	public void setRowHeaderSelected(final boolean selected)
	{
		checkNeedsHooked();
		if (selected) {
			clearAreas();
		}
		rowHeaderSelected = selected;
		invalidate();
	}

	public void setTopLeftHeaderSelected(final boolean selected)
	{
		checkNeedsHooked();
		if (selected) {
			clearAreas();
		}
		topLeftHeaderSelected = selected;
		invalidate();
	}
}
