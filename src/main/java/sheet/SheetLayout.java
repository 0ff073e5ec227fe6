package sheet;

/**
 * Row or column layout of a sheet view: which rows or columns are shown,
 * their pixel positions and the frozen range in front of them.
 */
public class SheetLayout
{

	// Rows or columns that are currently shown, with their pixel positions.
	// Entries before firstCellIndex belong to the frozen range,
	// entries from firstCellIndex up to cellCount to the normal area.

	CellRangeBounds[] cells;
	/**
	 * One entry per shown row/column, holding its number, rebuilt at the end of rebuildLayout().
	 * Its length then equals cellCount.
	 */
	int[] rowIndices = new int[0];

	/**
	 * Holds a copy of this layout taken just before a rebuild, so computeScrollRange() can compare
	 * the old and new positions.
	 */
	SheetLayout snapshot;
	SheetGridPainter painter; //The painter that this info is attached to

	// Current row or column
	final RCModel model;

	private RangeBounds bounds = new RangeBounds();
	/**
	 * Holds the current (first normal) row/column. It can be shared between layouts through the
	 * second constructor.
	 */
	static class RCModel
	{
		private int value;

		int getValue() {
			return value;
		}

		void setValue(int v) {
			value = v;
		}
	}

	// row or column the next rebuild starts from
	int dirtyFrom;

	// Start and count of the frozen range, and the last row/column numbers
	int frozenStart, frozenCount, firstRow, maxRow;

	// Smallest row/column number of the normal area
	int frozenLimit;

	// Status flags
	boolean dirty;        // True if a row/column after the shown range was requested
	boolean needsRecalc;         // True if we are out of date
	boolean isLimited;           // True if page breaks are ignored
	boolean hasFrozen;
	boolean isColumn;            // True for columns, False for rows
	boolean started;
	boolean wrapped;
	int endPos, startPos;
	int startBreak; 						//last pixel of the header
	int lastBreakPos; 						//last pixel of the shown cells
	int baseSize;						//base pixel position of start of sheet

	int firstCellIndex, cellCount, lastRow, visibleEnd;

//see updateSheetView()
	int scrollStartRow, scrollEndRow;

	int pendingStart, pendingEnd; //Start/end non content areas..
	int outlineLevel;
	int cachedIndex;

	SheetLayout()
	{
		super();
		model = new RCModel();
	}

	SheetLayout(RCModel model)
	{
		super();
		this.model = model;
	}

	void initialize(SheetGridPainter painter, boolean column, boolean frozen, int first, boolean wrap)
	{
		this.painter = painter;
		isColumn = column;
		hasFrozen = frozen;
		this.firstRow = maxRow = first;
		needsRecalc = true;
		started = true;
		wrapped = wrap;
	}

	ColumnMetrics getRowInfoModel()
	{
		return isColumn ? painter.rowMetrics : painter.colMetrics;
	}

	public final short getRCFromLPosOffset()
	{
		return scrollrange[0];
	}

	public final int getRCFromLPosRC()
	{
		return ipos[0];
	}

	final long getScrollPosStart() {
		return scrollPos[0];
	}

	final long getScrollPosEnd() {
		return scrollPos[1];
	}

	boolean isPrintingMode() {

		return hasFrozen;
	}

	boolean isDirty()
	{
		return needsRecalc || dirty;
	}

	Worksheet getWorksheet()
	{
		return painter.worksheet;
	}


	PageBreaks getLayoutRoot()
	{
		getWorksheet();
		final PrintSetup ms = getWorksheet().layout;
		return  isColumn ? ms.colBreaks : ms.rowBreaks;
	}

	private long[] scrollPos = new long[2];

	/**
	 * Rebuilds the layout and returns true when the old and new shown ranges overlap and the
	 * current row/column moved. offsets[0] is then the pixel shift of the rows/columns kept; it is
	 * left alone otherwise. rows gets the pixel range to repaint.
	 */
	boolean computeScrollRange(int[] offsets, int[] rows)
	{
		SheetLayout oldbi = snapshot;
		if (oldbi == null) {
			oldbi = snapshot = new SheetLayout();
		}
		// The copy must be taken before rebuildLayout() overwrites the positions.
		oldbi.copyFrom(this);

		rebuildLayout();
		boolean doAlt = false;

		// Only when the old and the new range overlap
		if (oldbi.model.getValue() <= getCachedIndex() &&
			oldbi.getCachedIndex() >= model.getValue()) {

			if (model.getValue() < oldbi.model.getValue()) {

				// Moved up or to the left: find the old first row/column
				int i = firstCellIndex;
				// The overlap test above guarantees the old first row/column is in the new normal
				// area, so this scan stops inside cells.
				while (cells[i].firstCol < oldbi.model.getValue()) {
					i++;
				}

				if (i > firstCellIndex) {
					offsets[0] = cells[i-1].lastRow - endPos;
				}
				doAlt = true;
			}
			else if (model.getValue() > oldbi.model.getValue()) {

				// Moved down or to the right: find the old last row/column
				int i = cellCount - 1;
				while (cells[i].firstCol > oldbi.lastRow) {
					i--;
				}

				// New pixel end of the old last row/column, minus its old pixel end.
				offsets[0] = cells[i].lastRow - oldbi.cells[oldbi.cellCount - 1].lastRow;

				doAlt = true;
			}
		}
		rows[0] = endPos + 1;
		// Repaint up to the larger of the old and new cell ends, plus 2, capped at visibleEnd
		// below.
		rows[1] = (lastBreakPos <= oldbi.lastBreakPos ? oldbi.lastBreakPos : lastBreakPos) + 2;

		if (rows[1] > visibleEnd) rows[1] = visibleEnd;
		//don't go past visible end
		return doAlt;
	}

	private short[] scrollrange = new short[1];
	private int[] ipos = new int[1];
	private int[] colInfoBuf = new int[1];
	private short[] rowInfoBuf = new short[1];
	private long[] maxRange = new long[2];

	public void calcRCFromLPos(long largePos)
	{
		calcRCFromLPos(largePos, (short)0);
	}

	public void calcRCFromLPos(long largePos, short n)
	{
		computeRCFromLPos(largePos, ipos, scrollrange, n);
	}

	void updateBreaks(int req, int ie, boolean v)
	{
		computeBreakRange(req,ie,scrollPos,v);
	}

	/**
	 * Compute the sheet column or row number which is at the given layout
	 * position.  Also compute the offset of the position within the returned row or column,
	 * scaled by n (or 256 for columns and 1024 for rows when n is 0).
	 */
	void computeRCFromLPos(long largePos, int[] ipos, short[] scrollrange, short n)
	{
		// Worked example for the scaling: dx 256, a position 10 pixels into a 40 pixel column
		// gives 256 * 10 / 40 + 0.5 = 64.5, stored as 64.
		double dx;

		int iRC = model.getValue();
		ColumnMetrics rowInfoModel = getRowInfoModel();
		int iSize = rowInfoModel.scaledSize(iRC);
		int iPos = endPos;

		if(n != 0)  dx = n;
		else  dx	= isColumn ? 256.0 : 1024.0;

		// Walk back from endPos while the position lies before it. Reaching row/column 0 returns
		// offset 0.
		while (iPos > largePos) {
			if (iRC == 0) {
				ipos[0] = iRC;
				scrollrange[0] = 0;
				return;
			}
			iRC--;
			iSize = rowInfoModel.scaledSize(iRC);
			iPos -= iSize;
		}
		// Walk forward. Reaching firstRow returns the full scale dx as the offset.
		while (iPos + iSize <= largePos) {
			if (iRC == firstRow) {
				ipos[0] = iRC;
				scrollrange[0] = (short) dx;
				return;
			}
			iPos += iSize;
			iRC++;
			iSize = rowInfoModel.scaledSize(iRC);
		}
		//offset of the position within the row/column
		ipos[0] = iRC;
		scrollrange[0] = (short) (dx * ((double) largePos - iPos) / iSize + 0.5);
	}

	/**
	 * Only the normal area is searched. With checkBounds, a miss before endPos maps to the
	 * row/column before the current one (at least 0), and a miss after maps to lastRow + 1 (at
	 * most maxRow).
	 */
	boolean hitTest(int pos, CellPosition cellPos, boolean checkBounds)
	{
		int iRC = 0;
		boolean doTest = false;

		int i = firstCellIndex;
		while (i != cellCount) {
			if (pos >= cells[i].firstRow && pos <= cells[i].lastRow) {
				iRC = cells[i].firstCol;
				doTest = true;
				break;
			}
			i++;
		}
		if (checkBounds && !doTest) {
			if (pos <= endPos) {
				iRC = model.getValue() - 1;
				if (iRC < 0) iRC = 0;
			}
			else {
				iRC = lastRow + 1;
				if (iRC > maxRow) iRC = maxRow;
			}
			doTest = true;
		}
		if (doTest) {
			if (isColumn)
				cellPos.row = iRC;
			else
				cellPos.col = iRC;
		}
		return doTest;
	}

	// Computes the start and end pixel of the rows/columns req..ie,
	//   in the normal area or (oddN false) in the frozen range.
	void computeBreakRange(int req, int ie, long[] range, boolean oddN)
	{
		ColumnMetrics rowInfoModel = getRowInfoModel();
		int startPix = endPos + 1;
		int endPix = lastBreakPos;
		int firstIndex = firstCellIndex;
		int lastIndex = cellCount - 1;
		int firstRC = model.getValue();
		int lastRC = lastRow;
		long lStart = 0L;
		long lEnd = 0L;

		// Frozen range: from the header end to endPos, using cells 0 to firstCellIndex - 1.
		if (!oddN) {
			startPix = startBreak + 1;
			endPix = endPos;
			firstIndex = 0;
			lastIndex = firstCellIndex - 1;
			firstRC = frozenStart;
			lastRC = (lastIndex < 0) ? firstRC : cells[lastIndex].firstCol;
		}

		boolean endDone = false;
		int k = firstIndex;
		if (req < firstRC) {
			// before the shown range: count back from its start
			lStart = startPix;
			int j = firstRC - 1;
			if (j >= ie) {
				// Sizes are summed per run from getFirstRC(), so a run of equal rows/columns costs
				// one step. Once the total passes -1073741823, the remaining runs are skipped.
				while (j > ie) {
					int first = rowInfoModel.rowOrColumn(j).getFirstRC();
					if (first < ie + 1) first = ie + 1;
					lStart -= (long) rowInfoModel.scaledSize(j) * (j - first + 1);
					j = (lStart >= -1073741823L ? first : ie) - 1;
				}
				// ie also lies before the shown range: the end is the pixel just before the start
				// of row/column ie + 1.
				lEnd = lStart - 1L;
				endDone = true;
			}
			while (j >= req) {
				int first = rowInfoModel.rowOrColumn(j).getFirstRC();
				if (first < req) first = req;
				lStart -= (long) rowInfoModel.scaledSize(j) * (j - first + 1);
				j = (lStart >= -1073741823L ? first : req) - 1;
			}
		}
		else if (req <= lastRC) {
			while (req > cells[k].firstCol) k++;
			lStart = cells[k].firstRow;
		}

		if (!endDone) {
			if (ie <= lastRC) {
				while (k < lastIndex && ie >= cells[k + 1].firstCol) k++;
				// An ie between shown cells, which means a hidden one, ends on the pixel before
				// the next shown cell.
				lEnd = ie < cells[k].firstCol ? (long) (cells[k].firstRow - 1) : cells[k].lastRow;
			}
			else {
				// after the shown range: count on from its end
				lEnd = endPix;
				int j = lastRC + 1;
				if (j <= req) {
					while (j < req) {
						int last = rowInfoModel.rowOrColumn(j).getLastRC();
						if (last > req - 1) last = req - 1;
						lEnd += (long) rowInfoModel.scaledSize(j) * (last - j + 1);
						// Same run stepping forward. Past 1073741823, summing stops.
						j = (lEnd <= 1073741823L ? last : req) + 1;
					}
					lStart = lEnd + 1L;
				}
				while (j <= ie) {
					int last = rowInfoModel.rowOrColumn(j).getLastRC();
					if (last > ie) last = ie;
					lEnd += (long) rowInfoModel.scaledSize(j) * (last - j + 1);
					j = (lEnd <= 1073741823L ? last : ie) + 1;
				}
			}
		}
		range[0] = lStart;
		range[1] = lEnd;
	}

	boolean updateSheetView(int xStart, int xEnd, boolean withBase)
	{
		// This pair of arguments selects the whole range, from pixel 0 to the end of the cells.
		if (xStart == 0 && xEnd == firstRow) {
			scrollStartRow = 0;
			scrollEndRow = lastBreakPos - 1;
		}
		else if (prepareSheetViewInfo(bounds, xStart, xEnd, withBase)) {
			// The requested range lies fully outside the area, so both ends are set to a single
			// pixel just outside it.
			if (xStart > bounds.colFlags || xEnd < bounds.rowFlags) {
				if(xEnd == bounds.rowFlags - 1) scrollStartRow = scrollEndRow = bounds.row1 - 2;
				else scrollEndRow = scrollStartRow = bounds.col1 + 2;
			}
			else {
				int n = bounds.row2;		//current array index

				//First check for starting column
				if (xStart < bounds.rowFlags) {
					scrollStartRow = bounds.row1 - 2;
				}
				else {
					while (xStart > cells[n].firstCol) n++;
					scrollStartRow = 1 + cells[n].firstRow;
				}

				if (xEnd > bounds.colFlags) {
					// Past the area: 2 pixels beyond when the cells reach visibleEnd, otherwise 1
					// pixel before their end.
					scrollEndRow = bounds.col1 + (bounds.col1 >= visibleEnd ? 2 : -1);
				}
				else {
					while (xEnd > cells[n].firstCol) n++;
					// xEnd fell on a gap (hidden row/column), so take the shown cell before it.
					if (xEnd < cells[n].firstCol) n--;
					scrollEndRow =  cells[n].lastRow - 1;
				}
			}
		}
		else  return false;

		return true;
	}

	// Fills in the index and pixel bounds of the normal area (bi true) or
	//   of the frozen range; false if that area is empty or does not
	//   reach the given range.
	boolean prepareSheetViewInfo(RangeBounds ref, int iRange, int ie, boolean bi)
	{
		// ref.row2/col2 get the first and last cell index, rowFlags/colFlags their row/column
		// numbers, and row1/col1 the start and end pixel. A range that ends just before or starts
		// just after the area still counts as reaching it.
		if (bi) {
			ref.row2 = firstCellIndex;
			ref.col2 = cellCount - 1;
			if (ref.row2 > ref.col2) return false;
			ref.colFlags = cells[ref.col2].firstCol;
			if (iRange - 1 > ref.colFlags) return false;
			ref.rowFlags = cells[firstCellIndex].firstCol;
			if (ie + 1 < ref.rowFlags) return false;
			ref.row1 = endPos + 1;
			ref.col1 = lastBreakPos;
		}
		else {
			ref.row2 = 0;
			ref.col2 = firstCellIndex - 1;
			if (0 > ref.col2) return false;
			ref.colFlags = cells[ref.col2].firstCol;
			if (iRange - 1 > ref.colFlags) return false;
			ref.rowFlags = cells[0].firstCol;
			if (ie + 1 < ref.rowFlags) return false;
			ref.row1 = startBreak + 1;
			ref.col1 = endPos;
		}
		return true;
	}

	void refreshIfDirty()
	{
		// An existing dirtyFrom is kept, so a pending rebuild start is never moved.
		if (!isDirty()) setDirtyFrom(model.getValue());
	}

	void setDirtyFrom(int row)
	{
		dirtyFrom = row;
		needsRecalc = true;
	}

	void setFrozen(int start, int count)
	{
		// Removing the frozen range shows its rows/columns again in the normal area, so the
		// rebuild starts at frozenStart.
		if (frozenCount > 0 && count == 0) setDirtyFrom(frozenStart);
		frozenStart = start;
		frozenCount = count;
		refreshIfDirty();
	}

	void setMaxRow(int row)
	{
		maxRow = row;
		refreshIfDirty();
	}

	void setFrozenLimit(int row)
	{
		frozenLimit = row;
		refreshIfDirty();
	}

	boolean isRowVisible(int row)
	{
		return getRowInfoModel().scaledSize(row) != 0;
	}

	/**
	 * Rebuilds the layout if it is out of date.
	 */
	void updateIfNeeded()
	{
		if (isDirty()) rebuildLayout();
	}

	/**
	 * Rebuilds the list of shown rows/columns and their pixel positions,
	 * frozen range first, then the normal area from the current row/column.
	 */
	void rebuildLayout()
	{
		OutlineInfo ti = null;

		outlineLevel = 0;
		pendingStart = pendingEnd = baseSize;

		ColumnMetrics rowInfo = getRowInfoModel();

		if (!isPrintingMode() && painter.bookView != null) {

			painter.bookView.invalidateSelection();
			final boolean doOL = painter.bookView.getSheetViewInfo().isShowOutlines();

			if (doOL) {
				final Worksheet sh = getWorksheet();
				OutlineInfo oi;
				if (isColumn) {
					oi = sh.m_colInfo;
					ti = sh.m_rowInfo;
				}
				else {
					oi = sh.m_rowInfo;
					ti = sh.m_colInfo;
				}
				outlineLevel = oi.maxOutlineLevel;
				if (outlineLevel > 0) {
					outlineLevel++;
					// Bit 1 is checked for columns, bit 2 for rows.
					if ((painter.pane & (isColumn ? 1 : 2
					)) != 0) {
						// Worked example: maxOutlineLevel 2 gives outlineLevel 3 and 4 + 13 * 3 =
						// 43 pixels.
						pendingEnd += 4 + (13 * outlineLevel); //space for the outline symbols
					}
				}

				if (ti.maxOutlineLevel == 0) ti = null;

			}
		}

		startPos = pendingEnd;
		// endPos and startBreak both start on the last header pixel. Frozen cells then extend
		// endPos.
		endPos = startBreak = startPos + rowInfo.headerSize() - 1;

		cellCount = 0;

		int firstVisible = getFirstVisibleRow();
		if (dirtyFrom < firstVisible) dirtyFrom = firstVisible;

		// Frozen rows/columns before dirtyFrom
		if (frozenCount != 0) {

			// Frozen rows/columns from dirtyFrom on are left out.
			int lastFrozen = frozenStart + frozenCount - 1;lastFrozen = (dirtyFrom <= lastFrozen) ? dirtyFrom - 1 : lastFrozen;

			int iTemp = startBreak + 1;

			for (int iRC = frozenStart; iRC <= lastFrozen; iRC++) {

				int iSize = rowInfo.scaledSize(iRC);
				if (iSize != 0) {
					CellRangeBounds cell = cellAt(cellCount);
					cell.firstRow = iTemp;
					cell.lastRow = iTemp + iSize - 1;

					lastRow = iRC;
					cell.firstCol = iRC;
					cell.enabled = false;

					endPos += iSize;
					cellCount++;
					iTemp += iSize;
					// If we are beyond the end of the displayable area then break
					if (iTemp >= visibleEnd) break;
				}
			}
			if (cellCount != 0)
				cellAt(cellCount - 1).enabled = true;
		}

		firstCellIndex = cellCount;

		// A row/column after the shown range was requested: start the
		//   normal area so that it still fits on screen.
		boolean bAgain = dirty;

		// Walks back from the requested row/column while the sizes still fit before visibleEnd.
		// The earliest one that fits becomes dirtyFrom. bAgain is never set again, so this runs
		// once.
		while (bAgain) {
			bAgain = false;
			int endPos2 = endPos + 1;
			int nRC = findVisibleRow(getCachedIndex(), dirtyFrom);
			int fitRC = nRC;
			int prevRC;
			do {
				int iSize = rowInfo.scaledSize(nRC);
				if (iSize != 0) {
					endPos2 += iSize;
					if (endPos2 > visibleEnd) break;
					fitRC = nRC;
				}
				prevRC = nRC;
				nRC--;
			}
			while (prevRC > firstVisible);
			dirty = bAgain;
			if (!bAgain) {
				dirtyFrom = fitRC;
				needsRecalc = true;
				break;
			}
		}

		// Now compute the normal area of the sheet.
		int rangeIndex;
		bAgain = false;
		do {
			PageBreaks pageBreaks = getLayoutRoot();

			// Compute position of start of normal area
			int endPos2 = endPos + 1;

			int iRC = findVisibleRow(model.getValue(), dirtyFrom);

			rangeIndex = cellCount;

			cachedIndex = iRC;
			lastRow = iRC;
			model.setValue(iRC);

			// The sign bit of the next break is masked off. With isLimited, no break is ever
			// reached.
			int next_break = isLimited ? Integer.MAX_VALUE : pageBreaks.getNextBreak(iRC + 1) & 0x7fffffff;
			CellRangeBounds curCell;

			boolean lastpaged = false;

			while (true) {
				// Only add this range if it's visible
				int iSize = rowInfo.scaledSize(iRC);

				if (iRC + 1 == next_break && !hasFrozen) lastpaged = true;

				if (iSize != 0) {
					curCell = cellAt(rangeIndex);

					curCell.firstRow = endPos2;
					curCell.lastRow = endPos2 + iSize - 1;
					lastRow = iRC;
					curCell.firstCol = iRC;
					// enabled marks a cell that ends on a page break, or the last cell before
					// maxRow.
					curCell.enabled = lastpaged;
					lastpaged = false;
					endPos2 += iSize;
					rangeIndex++;

					// If we are beyond the end of the displayable area then break
					if (endPos2 >= visibleEnd) {
						if (endPos2 == visibleEnd) cachedIndex = iRC;
						else if (wrapped) {
							if ((rangeIndex > firstCellIndex + 1)) {
								rangeIndex--;
								lastRow = cellAt(rangeIndex - 1).firstCol;
							}
						}
						break;
					}
				}
				else { // hidden
					int rowval = rowInfo.rowOrColumn(iRC).getLastRC();
					// A hidden run is skipped in one step, but never to maxRow or beyond.
					if (rowval >= maxRow) rowval = maxRow - 1;
					// If hidden, then skip to last hidden value
					if (rowval > iRC) {
						iRC = rowval;
						if (iRC >= next_break)  lastpaged = true;
					}

				}
				cachedIndex = iRC;
				iRC++;
				if (iRC - 1 >= maxRow) {
					if (!hasFrozen && rangeIndex > firstCellIndex) {
						cellAt(rangeIndex - 1).enabled = true;
					}
					break;
				}
				// Has hit next page break
				if (iRC >= next_break) {
					// In printing mode the normal area ends at the first page break.
					if (!hasFrozen) {
						next_break = pageBreaks.getNextBreak(iRC + 1) & 0x7fffffff;
					}
					else break;
				}
			}

		}
		while (bAgain);

		needsRecalc = false;

		cellCount = rangeIndex;

		// Compute the pixel position that follows the cell area
		lastBreakPos = (cellCount == 0) ? startBreak : cellAt(cellCount - 1).lastRow;

		if (!isPrintingMode() && painter.bookView != null) {
			painter.bookView.createBookViewInfo = true;
			painter.bookView.invalidateScrollPos(false);
		}
		painter.markDirty();

		// The array is only replaced when the cell count changes.
		if (rowIndices.length != rangeIndex) rowIndices = new int[rangeIndex];

		while (rangeIndex-- > 0) {
			rowIndices[rangeIndex] = cells[rangeIndex].firstCol;
			if (ti != null) {
				// lastCol and flags receive the outline level and border state from ti for this
				// row/column number. They are only set when ti has outline levels.
				cells[rangeIndex].lastCol = ti.outlineLevelAt(rowIndices[rangeIndex]);
				cells[rangeIndex].flags = ti.outlineBorderState(rowIndices[rangeIndex]);
			}
		}

	}

	// findVisibleIndex() that may stop at start or at 0
	//   when no visible row/column is found.

	int findVisibleRow(int start, int request)
	{
		return findVisibleIndex(start,request, false);
	}

	/**
	 * Returns a visible row/column number, searching from the request
	 * toward start.  Start is clamped to the valid range first.
	 * A request before or after the valid range is searched from
	 * that end of the range toward start.
	 */

	int findVisibleIndex(int start, int request, boolean bRear)
	{
		// dir comes from the unclamped start. With bRear false, a hidden row/column is returned
		// when the search reaches start or 0, or at once for a request below the valid range.
		int low = getFirstVisibleRow();
		int limit = request;
		final byte dir = (byte) ((limit >= start) ? 1 : -1);

		if (start < low) {
			start = low; //out of range
		}
		else if (start > maxRow) {
			start = maxRow;
		}

		ColumnMetrics rowInfoModel = getRowInfoModel();

		while (true) {
			if (limit < low) {
				int j = low;
				while (j < start) {
					if (isRowVisible(j) || !bRear) return j;
					j = rowInfoModel.edgeIndex(j, true);
				}
				return start;
			}
			if (limit > maxRow) {
				int j = maxRow;
				while (j > start) {
					if (isRowVisible(j)) return j;
					j = rowInfoModel.edgeIndex(j, false);
				}
				return start;
			}

			if (isRowVisible(limit)) return limit;
			if ((limit == start || limit == 0) && !bRear) return limit;
			limit = rowInfoModel.edgeIndex(limit, dir > 0);
		}
	}

	/**
	 * Returns the first row/column of the normal area, or the current
	 * row/column when the normal area is empty.
	 */

	int getLastVisibleIndex()
	{
		return (cellCount <= firstCellIndex) ? model.getValue()
				: cells[firstCellIndex].firstCol;
	}

	int getCurrentIndex() {
		return model.getValue();
	}

	int getCachedIndex() {
		return cachedIndex;
	}

	int getLastRow() {
		return lastRow;
	}
	int getMaxRow() {
		return maxRow;
	}

	/**
	 * Smallest row/column number of the normal area: past the frozen
	 * range unless printing, and not above maxRow.
	 */

	int getFirstVisibleRow() {

		// Worked example: frozenStart 0, frozenCount 3 and frozenLimit 1 give 3.
		int first = frozenLimit;
		if (!isPrintingMode() && frozenCount != 0 && first < frozenStart + frozenCount) {
			first = frozenStart + frozenCount;
		}
		if (first > maxRow)  first = maxRow;
		return first;
	}

	// Returns the start pixel of the cell k entries away from the cell
	//   that contains pixel i; i itself if no cell starts at or before it.
	int findBreakRow(int i, int k)
	{
		// j ends on the last cell starting at or before pixel i. j + k is then clamped to
		// 0..cellCount - 1.
		int j = cellCount;

		do {
			if (j-- <= 0) {
				return i;//not found
			}
		}
		while (cells[j].firstRow > i);

		k = Math.max(k + j, 0);
		k = Math.min(k, cellCount - 1);
		i = cells[k].firstRow;

		return i;
	}

	// Marks the layout as out of date when the given row/column is
	//   outside the shown range.
	boolean markDirtyAt(int iRC)
	{
		// Before the current row/column, a plain rebuild is needed. After cachedIndex, dirty makes
		// the rebuild move the normal area so the row/column fits on screen. Returns false when
		// iRC is already in range.
		boolean bValid = true;
		if (iRC < model.getValue()) {
			needsRecalc = true;
			dirtyFrom = iRC;
		}
		else if (iRC > cachedIndex) {
			dirty = true;
			dirtyFrom = iRC;
		}
		else
			bValid = false;
		return bValid;
	}

	/**
	 * Cell bounds are copied into this layout's own objects. rowIndices, isLimited, outlineLevel
	 * and the private buffers are not copied.
	 */
	void copyFrom(SheetLayout nb)
	{
			startPos = nb.startPos;
			startBreak =  nb.startBreak;
			endPos = nb.endPos;

			lastBreakPos = nb.lastBreakPos;
			baseSize = nb.baseSize;
			visibleEnd = nb.visibleEnd;

			frozenStart = nb.frozenStart;
			frozenCount = nb.frozenCount;

			firstCellIndex = nb.firstCellIndex;

			model.setValue(nb.model.getValue());
			lastRow = nb.lastRow;
			dirtyFrom = nb.dirtyFrom;
			cellCount = nb.cellCount;
			firstRow = nb.firstRow;
			cachedIndex = nb.cachedIndex;
			frozenLimit = nb.frozenLimit;
			maxRow = nb.maxRow;
			painter = nb.painter;

			copyCells(nb.cells, nb.cellCount);
			isColumn = nb.isColumn; // True for columns, False for rows
			needsRecalc = nb.needsRecalc;
					dirty = nb.dirty;

			hasFrozen = nb.hasFrozen;
			wrapped = nb.wrapped;
	}

	void copyCells(CellRangeBounds[] from, int count)
	{
		while (count-- > 0)
		{
			cellAt(count).copyFrom(from[count]);
		}
	}

// Returns the CellRangeBounds object for the specified index,
//   growing the list when the index is past its end.

	CellRangeBounds cellAt(int i)
	{
		final int len = cells == null ? 0 : cells.length;
		if (!(i < len)) {
			// Grows to 12 first, then by half: 12, 18, 27, and always to at least i + 1.
			int k = len < 12 ? 12 : len + (len / 2);
			if (k < i + 1) k = i + 1;
			CellRangeBounds[] rc2 = new CellRangeBounds[k];
			if (len > 0)
				System.arraycopy(cells, 0, rc2, 0, len);
			// Every new slot gets an object, so callers never receive null.
			for (int j = len; j < k; j++) rc2[j] = new CellRangeBounds();
			cells = rc2;
		}
		return cells[i];
	}

}
