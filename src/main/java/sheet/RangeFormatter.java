package sheet;

/**
 * Base for applying one style change to a range of a worksheet. Subclasses supply changeFormat,
 * which edits a style in place. Styles already produced in a run are reused through
 * findFormatIndex.
 */
public abstract class RangeFormatter
{
	public Book m_book;
	Worksheet sheet;
	public boolean m_bCheckEveryFormat;
	boolean useChangeFormat;
	boolean updating;
	CellStyle changeFormat;
	CellRange2 range;
	int currentRow;
	int currentCol;
	FormattedCell currentCell;
	public boolean m_bFill;
	CellStyle[] clear;

	RangeFormatter()
	{
		this.range = new CellRange2();
	}

	public RangeFormatter(Worksheet worksheet, CellRange2 cellrange2)
	{
		this.range = new CellRange2(cellrange2);
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		this.m_bFill = true;
	}

	/**
	 * Puts the single style in clear so runUpdate takes the one-style path instead of walking
	 * cells. It returns the restyled style, and clear goes back to null afterwards so later runs
	 * use the range path.
	 */
	CellStyle applyFormat(Worksheet worksheet, CellStyle cellstyle2, boolean flag)
	{
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		this.clear = new CellStyle[1];
		this.clear[0] = cellstyle2;
		this.m_bFill = true;
		CellStyle cellstyle3 = this.runUpdate(flag);
		this.clear = null;
		return cellstyle3;
	}

	/**
	 * Restyles the range the formatter was made with.
	 */
	void apply(boolean flag)
	{
		this.runUpdate(flag);
	}

	void applyRange(Worksheet worksheet, int i, int j, int k, int l, boolean flag)
	{
		this.range.set(i, j, k, l);
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		this.m_bFill = true;
		this.runUpdate(flag);
	}

	/**
	 * For each run of lines i..j in rowcolumnlist, every line of rowcolumnlist1 is checked. Where
	 * merging with the old style and merging with the restyled style give different results, the
	 * intersection gets explicit cells, so restyling the line alone does not change what those
	 * cells show. flag true means the outer lines are columns.
	 */
	void applyCrossFormats(int i, int j, OutlineInfo rowcolumnlist, OutlineInfo rowcolumnlist1, boolean flag)
	{
		CellRange2 cellrange2 = new CellRange2();
		int l;
		// Each LineInfo covers a run of lines, and l is clamped to j. For example, i=2, j=9 and a
		// run ending at 5 gives passes 2..5, then 6.. onward, so every line is visited once.
		for (int k = i; k <= j; k = l + 1)
		{
			LineInfo lineinfo = rowcolumnlist.getInfo(k);
			l = Math.min(j, lineinfo.getLastRC());
			CellStyle cellstyle2 = lineinfo.getFormat();
			CellStyle cellstyle = this.findFormatIndex(cellstyle2);
			LineInfo lineinfo1 = rowcolumnlist1.getHead();
			while (lineinfo1 != null)
			{
				CellStyle cellstyle3 = lineinfo1.getFormat();
				CellStyle cellstyle4;
				CellStyle cellstyle1;
				if (flag)
				{
					cellstyle1 = this.findFormatIndex(this.sheet.mergeFormats(cellstyle3, cellstyle2));
					cellstyle4 = this.sheet.mergeFormats(cellstyle3, cellstyle);
				}
				else
				{
					cellstyle1 = this.findFormatIndex(this.sheet.mergeFormats(cellstyle2, cellstyle3));
					cellstyle4 = this.sheet.mergeFormats(cellstyle, cellstyle3);
				}
				// intersections whose merged style would change get their own cells
				if (cellstyle1 != cellstyle4)
				{
					if (flag)
						cellrange2.set(lineinfo1.getFirstRC(), k, lineinfo1.getLastRC(), l);
					else
						cellrange2.set(k, lineinfo1.getFirstRC(), l, lineinfo1.getLastRC());
					cellstyle1.setUnusedIndexFlag();
					this.sheet.createNewValueCells(cellrange2.getRow1(), cellrange2.getCol1(), cellrange2.getRow2(), cellrange2.getCol2(), cellstyle1);
				}
				lineinfo1 = lineinfo1.next;
			}
		}

	}

	protected CellStyle runUpdate(boolean flag)
	{
		boolean flag1 = false;
		try
		{
			this.currentCell = null;
			// Done before any findFormatIndex call in this run.
			this.m_book.m_formats.setNewIndexToUnused();
			if (this.clear != null)
			{
				this.clear[0] = this.findFormatIndex(this.clear[0]);
			}
			else
			{
				// cleared once whole rows or columns were restyled through their line info
				boolean flag3 = this.m_bFill;
				boolean flag2 = false;
				boolean flag5 = this.range.isWholeRows();
				boolean flag6 = this.range.isWholeCols();
				// Whole sheet in a one-sheet book: every book format from index 21 on is restyled
				// directly, except the sheet defaults and the column header style.
				if (flag5 && flag6 && this.m_book.getSheetCount() == 1)
				{
					this.currentCol = 1;
					this.currentRow = 1;
					for (int i1 = 21; i1 < this.m_book.getFormatCount(); i1++)
					{
						CellStyle cellstylex = this.m_book.getFormat(i1);
						if (cellstylex != this.sheet.defaultCellFormat && cellstylex != this.sheet.defaultRowFormat && cellstylex != this.sheet.colHeaderStyle)
							this.changeFormat(cellstylex);
					}

				}
				// Whole columns, or whole rows that reach the last row.
				if (flag6 || flag5 && this.range.getRow2() == 0x3fffffff)
				{
					if (!flag5)
						this.applyCrossFormats(this.range.getCol1(), this.range.getCol2(), this.sheet.m_colInfo, this.sheet.m_rowInfo, true);
					flag3 = false;
					this.currentRow = this.range.getRow1() + 1;
					this.currentCol = this.range.getCol1();
					int k1 = this.range.getNrCols();
					// Split into first column, middle block and last column, with currentCol set
					// before each call so changeFormat can see the position. For columns 2..6 the
					// calls are (2,2), (3,5) and (6,6). A single column gives only the first call.
					this.sheet.m_colInfo.unmapStyles(this.currentCol, this.currentCol, this);
					if (k1 > 2)
						this.sheet.m_colInfo.unmapStyles(++this.currentCol, this.range.getCol2() - 1, this);
					if (k1 > 1)
					{
						this.currentCol = this.range.getCol2();
						this.sheet.m_colInfo.unmapStyles(this.currentCol, this.range.getCol2(), this);
					}
				}
				if (flag5)
					if (this.range.getRow1() > 0 && this.range.getRow2() == 0x3fffffff)
					{
						flag3 = false;
						this.currentRow = 0;
						this.currentCol = this.range.getCol1() + 1;
						this.sheet.m_rowInfo.remapStyles(this.currentRow, this.range.getRow1() - 1, this);
					}
					else
					{
						if (!flag6)
							this.applyCrossFormats(this.range.getRow1(), this.range.getRow2(), this.sheet.m_rowInfo, this.sheet.m_colInfo, false);
						flag3 = false;
						this.currentRow = this.range.getRow1();
						this.currentCol = this.range.getCol1() + 1;
						int l1 = this.range.getRow2();
						if (flag6)
						{
							LineInfo lineinfo;
							// With whole columns too, the end moves back past rows whose info
							// still has the default format. If none remain, l1 is -1 and no rows
							// are unmapped.
							for (lineinfo = this.sheet.getRowInfo(l1); lineinfo != null && lineinfo.getFormat() == this.m_book.getDefaultFormat(); lineinfo = lineinfo.getPrev());
							l1 = lineinfo == null ? -1 : lineinfo.getLastRC();
						}
						if (l1 >= this.currentRow)
						{
							// Same three-part split as for columns, counted in rows.
							int l2 = l1 - this.currentRow + 1;
							this.sheet.m_rowInfo.unmapStyles(this.currentRow, this.currentRow, this);
							if (l2 > 2)
								this.sheet.m_rowInfo.unmapStyles(++this.currentRow, l1 - 1, this);
							if (l2 > 1)
							{
								this.currentRow = l1;
								this.sheet.m_rowInfo.unmapStyles(this.currentRow, this.currentRow, this);
							}
						}
					}
				this.updating = true;
				boolean flag7 = this.m_book.isPrecisionAsDisplayed();
				boolean flag8 = false;
				int j1;
				// flag3 stays true only when no row or column info pass ran.
				if (flag3)
				{
					CellIterator3 worksheetiterator = new CellIterator3(this.sheet, this.range);
					if (worksheetiterator.start())
						do
						{
							this.currentRow = worksheetiterator.row;
							this.currentCol = worksheetiterator.col;
							this.currentCell = worksheetiterator.cell;
							CellStyle cellstyle1 = worksheetiterator.cell.m_format;
							CellStyle cellstyle2 = this.findFormatIndex(cellstyle1);
							worksheetiterator.cell.setFormat(cellstyle2);
							j1 = 0;
							// A changed number format forces a recalc later. Number cells are
							// re-applied under the new format only when precision-as-displayed is
							// on.
							if (cellstyle1.m_valueFormat != cellstyle2.m_valueFormat)
							{
								flag8 = true;
								j1 = !flag7 || !worksheetiterator.cell.isNumber() ? 0 : 1;
							}
							if (!worksheetiterator.cell.isExtendedCell())
								if (worksheetiterator.cell.isEmpty() && worksheetiterator.cell.m_format == this.m_book.getDefaultFormat())
								{
									worksheetiterator.cellRow.clear(this.currentCol);
									flag2 = true;
								}
								else if (j1 != 0)
									cellstyle2.m_valueFormat.setPrecisionAsDisplayed(this.m_book.getGroup(), worksheetiterator.cell);
						}
						while (worksheetiterator.next());
				}
				else
				{
					RangeIterator muiiterator = new RangeIterator(this.sheet, this.range);
					if (muiiterator.getFirst())
						do
						{
							this.currentRow = muiiterator.m_nRow;
							this.currentCol = muiiterator.m_nCol;
							this.currentCell = muiiterator.m_cell;
							CellStyle cellstyle1 = muiiterator.m_cell.m_format;
							CellStyle cellstyle2 = this.findFormatIndex(cellstyle1);
							muiiterator.m_cell.setFormat(cellstyle2);
							j1 = 0;
							if (cellstyle1.m_valueFormat != cellstyle2.m_valueFormat)
							{
								flag8 = true;
								j1 = !flag7 || !muiiterator.m_cell.isNumber() ? 0 : 1;
							}
							if (!muiiterator.m_cell.isExtendedCell())
								if (muiiterator.m_cell.isEmpty() && muiiterator.m_cell.m_format == this.m_book.getDefaultFormat())
								{
									muiiterator.m_row.clear(this.currentCol);
									flag2 = true;
								}
								else if (j1 != 0)
									cellstyle2.m_valueFormat.setPrecisionAsDisplayed(this.m_book.getGroup(), muiiterator.m_cell);
						}
						while (muiiterator.getNext());
				}
				if (flag8)
					this.m_book.invalidateRecalc();
				this.updating = false;
				if (flag2)
					this.sheet.shrinkRows(this.range.getRow1(), this.range.getRow2());
			}
		}
		catch (Throwable throwable)
		{
			this.updating = false;
			if (!flag1)
				this.m_book.resetFormats();
			if (this.clear != null)
				this.m_book.invalidate(144);
			else
				this.sheet.updateRows(this.range.getRow1(), this.range.getRow2(), 2080, 3, false, flag);
			throw throwable;
		}
		// On success flag1 is true, so resetFormats is skipped.
		flag1 = true;
		this.updating = false;
		if (!flag1)
			this.m_book.resetFormats();
		if (this.clear != null)
			this.m_book.invalidate(144);
		else
			this.sheet.updateRows(this.range.getRow1(), this.range.getRow2(), 2080, 3, false, flag);
		// Non-null only in the one-style mode used by applyFormat.
		return this.clear == null ? null : this.clear[0];
	}

	/**
	 * With useChangeFormat every style maps to changeFormat. Otherwise each source style is
	 * cloned, changed and registered once, and its new index is stored on it. A thousand cells
	 * sharing one style then cost one clone, unless m_bCheckEveryFormat forces a fresh one each
	 * time.
	 */
	CellStyle findFormatIndex(CellStyle cellstyle2)
	{
		if (this.useChangeFormat)
			return this.changeFormat;
		CellStyle cellstyle3;
		if (cellstyle2.isLegacyNewIndexDefined() && !this.m_bCheckEveryFormat)
		{
			cellstyle3 = this.m_book.getFormat(cellstyle2.getLegacyNewIndex());
		}
		else
		{
			CellStyle cellstyle = (CellStyle) cellstyle2.clone(this.m_book.getNullCopyInfo());
			this.changeFormat(cellstyle);
			CellStyle cellstyle1 = this.m_book.newFormat(cellstyle);
			cellstyle2.setLegacyNewIndex(this.m_book.m_formats.find(cellstyle1));
			cellstyle3 = cellstyle1;
		}
		return cellstyle3;
	}

	/**
	 * Works on a clone and leaves the argument untouched. With useChangeFormat the clone gains
	 * every "use" flag that changeFormat sets; flags are only added, never cleared.
	 */
	CellStyle cloneWithChange(CellStyle cellstyle)
	{
		CellStyle cellstyle1 = (CellStyle) cellstyle.clone(this.m_book.getNullCopyInfo());
		if (this.useChangeFormat)
		{
			cellstyle1.m_bUseAlignmentAndWrap |= this.changeFormat.m_bUseAlignmentAndWrap;
			cellstyle1.m_bUseBorder |= this.changeFormat.m_bUseBorder;
			cellstyle1.m_bUseFont |= this.changeFormat.m_bUseFont;
			cellstyle1.m_bUseFormat |= this.changeFormat.m_bUseFormat;
			cellstyle1.m_bUseLockedAndHidden |= this.changeFormat.m_bUseLockedAndHidden;
			cellstyle1.m_bUsePattern |= this.changeFormat.m_bUsePattern;
		}
		else
		{
			this.dontChangeFormat(cellstyle1);
		}
		return this.m_book.newFormat(cellstyle1);
	}

	public abstract void dontChangeFormat(CellStyle cellstyle);

	/**
	 * Edits the given style in place; it is called on clones and on book formats.
	 */
	public abstract void changeFormat(CellStyle cellstyle);
}
