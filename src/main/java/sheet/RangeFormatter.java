/*
 * Abstract restyling pass over a worksheet range. Subclasses supply changeFormat, which edits the
 * style it is given, and dontChangeFormat. runUpdate maps either one style, for applyFormat, or
 * the range's row and column infos and cells. Each old style is replaced by a changed copy from
 * findFormatIndex, which records the copy's index on the source style for reuse. Whole rows or
 * columns are restyled through line info, and applyCrossFormats first gives explicit cells to any
 * intersections whose merged style would otherwise change. Both success and failure end by
 * updating the range's rows or invalidating the book.
 */
package sheet;

public abstract class RangeFormatter
{
	public Book m_book;
	Worksheet sheet;
	/**
	 * When true, findFormatIndex ignores an index recorded on the source style and builds the
	 * changed copy again.
	 */
	public boolean m_bCheckEveryFormat;
	/**
	 * When true, findFormatIndex returns changeFormat for every style, and cloneWithChange merges
	 * its use flags.
	 */
	boolean useChangeFormat;
	/**
	 * True only while the cell loop runs; cleared after it and on failure.
	 */
	boolean updating;
	CellStyle changeFormat;
	CellRange2 range;
	/**
	 * Position and cell being restyled, set before each unmapStyles or findFormatIndex step;
	 * currentCell is non-null only inside the cell loops.
	 */
	int currentRow;
	int currentCol;
	FormattedCell currentCell;
	/**
	 * Seeds runUpdate's local fill flag: CellIterator3 is used when it stays true, RangeIterator
	 * otherwise.
	 */
	public boolean m_bFill;
	/**
	 * Non-null only during applyFormat; it switches runUpdate to mapping that single style.
	 */
	CellStyle[] clear;

	/**
	 * Leaves sheet and book unset, so applyFormat or applyRange, which set them, must run rather
	 * than apply.
	 */
	RangeFormatter()
	{
		this.range = new CellRange2();
	}

	public RangeFormatter(Worksheet worksheet, CellRange2 range)
	{
		this.range = new CellRange2(range);
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		this.m_bFill = true;
	}

	CellStyle applyFormat(Worksheet worksheet, CellStyle format, boolean docChange)
	{
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		// runUpdate maps clear[0] in place, and the mapped style is returned after the field is
		// reset to null.
		this.clear = new CellStyle[1];
		this.clear[0] = format;
		this.m_bFill = true;
		CellStyle restyled = this.runUpdate(docChange);
		this.clear = null;
		return restyled;
	}

	/**
	 * Restyles the range the formatter was made with.
	 */
	void apply(boolean docChange)
	{
		this.runUpdate(docChange);
	}

	void applyRange(Worksheet worksheet, int row1, int col1, int row2, int col2, boolean docChange)
	{
		this.range.set(row1, col1, row2, col2);
		this.sheet = worksheet;
		this.m_book = worksheet.m_book;
		this.m_bFill = true;
		this.runUpdate(docChange);
	}

	/**
	 * For each run of lines first..last in lines, every line of crossLines is checked. Where
	 * merging with the old style and merging with the restyled style give different results, the
	 * intersection gets explicit cells, so restyling the line alone does not change what those
	 * cells show. columns true means the outer lines are columns.
	 */
	void applyCrossFormats(int first, int last, OutlineInfo lines, OutlineInfo crossLines, boolean columns)
	{
		CellRange2 cells = new CellRange2();
		int runLast;
		// Each LineInfo covers a run of lines, and runLast is clamped to last. For example, first=2, last=9 and a
		// run ending at 5 gives passes 2..5, then 6.. onward, so every line is visited once.
		for (int k = first; k <= last; k = runLast + 1)
		{
			LineInfo line = lines.getInfo(k);
			runLast = Math.min(last, line.getLastRC());
			// The line's old style and its restyled copy are both compared against every cross
			// line below.
			CellStyle oldFormat = line.getFormat();
			CellStyle newFormat = this.findFormatIndex(oldFormat);
			LineInfo crossLine = crossLines.getHead();
			while (crossLine != null)
			{
				CellStyle crossFormat = crossLine.getFormat();
				CellStyle newMerge;
				CellStyle restyledOldMerge;
				if (columns)
				{
					// restyledOldMerge restyles the merge of the old styles, and newMerge merges
					// with the restyled line style. The line style goes first for rows and second
					// for columns. The two results are compared by identity.
					restyledOldMerge = this.findFormatIndex(this.sheet.mergeFormats(crossFormat, oldFormat));
					newMerge = this.sheet.mergeFormats(crossFormat, newFormat);
				}
				else
				{
					restyledOldMerge = this.findFormatIndex(this.sheet.mergeFormats(oldFormat, crossFormat));
					newMerge = this.sheet.mergeFormats(newFormat, crossFormat);
				}
				// intersections whose merged style would change get their own cells
				if (restyledOldMerge != newMerge)
				{
					if (columns)
						cells.set(crossLine.getFirstRC(), k, crossLine.getLastRC(), runLast);
					else
						cells.set(k, crossLine.getFirstRC(), runLast, crossLine.getLastRC());
					restyledOldMerge.setUnusedIndexFlag();
					this.sheet.createNewValueCells(cells.getRow1(), cells.getCol1(), cells.getRow2(), cells.getCol2(), restyledOldMerge);
				}
				crossLine = crossLine.next;
			}
		}

	}

	protected CellStyle runUpdate(boolean docChange)
	{
		boolean succeeded = false;
		try
		{
			this.currentCell = null;
			// Must precede every findFormatIndex call of this pass.
			this.m_book.m_formats.setNewIndexToUnused();
			if (this.clear != null)
			{
				this.clear[0] = this.findFormatIndex(this.clear[0]);
			}
			else
			{
				// cleared once whole rows or columns were restyled through their line info
				boolean fill = this.m_bFill;
				boolean cellsCleared = false;
				boolean wholeRows = this.range.isWholeRows();
				boolean wholeCols = this.range.isWholeCols();
				// The whole range of a one-sheet book restyles each book format from index 21 on
				// in place. The sheet's default cell and row formats and its column header style
				// are skipped.
				if (wholeRows && wholeCols && this.m_book.getSheetCount() == 1)
				{
					this.currentCol = 1;
					this.currentRow = 1;
					for (int formatIndex = 21; formatIndex < this.m_book.getFormatCount(); formatIndex++)
					{
						CellStyle format = this.m_book.getFormat(formatIndex);
						if (format != this.sheet.defaultCellFormat && format != this.sheet.defaultRowFormat && format != this.sheet.colHeaderStyle)
							this.changeFormat(format);
					}

				}
				// The column pass splits the range into the first column, the middle columns as
				// one block and the last column. Example: columns 2..6 call unmapStyles for 2..2,
				// 3..5 and 6..6; columns 2..3 call it for 2 and then 3; a single column calls it
				// once.
				if (wholeCols || wholeRows && this.range.getRow2() == 0x3fffffff)
				{
					if (!wholeRows)
						this.applyCrossFormats(this.range.getCol1(), this.range.getCol2(), this.sheet.m_colInfo, this.sheet.m_rowInfo, true);
					fill = false;
					this.currentRow = this.range.getRow1() + 1;
					this.currentCol = this.range.getCol1();
					int nCols = this.range.getNrCols();
					this.sheet.m_colInfo.unmapStyles(this.currentCol, this.currentCol, this);
					if (nCols > 2)
						this.sheet.m_colInfo.unmapStyles(++this.currentCol, this.range.getCol2() - 1, this);
					if (nCols > 1)
					{
						this.currentCol = this.range.getCol2();
						this.sheet.m_colInfo.unmapStyles(this.currentCol, this.range.getCol2(), this);
					}
				}
				if (wholeRows)
					if (this.range.getRow1() > 0 && this.range.getRow2() == 0x3fffffff)
					{
						fill = false;
						this.currentRow = 0;
						this.currentCol = this.range.getCol1() + 1;
						this.sheet.m_rowInfo.remapStyles(this.currentRow, this.range.getRow1() - 1, this);
					}
					else
					{
						if (!wholeCols)
							this.applyCrossFormats(this.range.getRow1(), this.range.getRow2(), this.sheet.m_rowInfo, this.sheet.m_colInfo, false);
						fill = false;
						this.currentRow = this.range.getRow1();
						this.currentCol = this.range.getCol1() + 1;
						int lastRow = this.range.getRow2();
						if (wholeCols)
						{
							LineInfo rowInfo;
							// With whole columns too, the end moves back past rows whose info
							// still has the default format. If none remain, lastRow is -1 and no rows
							// are unmapped.
							for (rowInfo = this.sheet.getRowInfo(lastRow); rowInfo != null && rowInfo.getFormat() == this.m_book.getDefaultFormat(); rowInfo = rowInfo.getPrev());
							lastRow = rowInfo == null ? -1 : rowInfo.getLastRC();
						}
						// Split the same way as the columns; it is skipped when the trim left
						// lastRow below the first row.
						if (lastRow >= this.currentRow)
						{
							int nRows = lastRow - this.currentRow + 1;
							this.sheet.m_rowInfo.unmapStyles(this.currentRow, this.currentRow, this);
							if (nRows > 2)
								this.sheet.m_rowInfo.unmapStyles(++this.currentRow, lastRow - 1, this);
							if (nRows > 1)
							{
								this.currentRow = lastRow;
								this.sheet.m_rowInfo.unmapStyles(this.currentRow, this.currentRow, this);
							}
						}
					}
				this.updating = true;
				boolean precisionAsDisplayed = this.m_book.isPrecisionAsDisplayed();
				boolean formatChanged = false;
				int reapply;
				// fill stays true only when no row or column info pass ran.
				if (fill)
				{
					CellIterator3 iterator = new CellIterator3(this.sheet, this.range);
					if (iterator.start())
						do
						{
							this.currentRow = iterator.row;
							this.currentCol = iterator.col;
							this.currentCell = iterator.cell;
							CellStyle oldFormat = iterator.cell.m_format;
							CellStyle newFormat = this.findFormatIndex(oldFormat);
							// A changed value format marks the book for recalc. With precision as
							// displayed on, a number cell is also reapplied through the new value
							// format.
							iterator.cell.setFormat(newFormat);
							reapply = 0;
							if (oldFormat.m_valueFormat != newFormat.m_valueFormat)
							{
								formatChanged = true;
								reapply = !precisionAsDisplayed || !iterator.cell.isNumber() ? 0 : 1;
							}
							// Extended cells are never cleared. An empty cell whose new style is
							// the book default is removed from its row, and the rows are shrunk
							// after the loop.
							if (!iterator.cell.isExtendedCell())
								if (iterator.cell.isEmpty() && iterator.cell.m_format == this.m_book.getDefaultFormat())
								{
									iterator.cellRow.clear(this.currentCol);
									cellsCleared = true;
								}
								else if (reapply != 0)
									newFormat.m_valueFormat.setPrecisionAsDisplayed(this.m_book.getGroup(), iterator.cell);
						}
						while (iterator.next());
				}
				else
				{
					// Same per-cell steps, walked with RangeIterator after a row or column info
					// pass.
					RangeIterator iterator = new RangeIterator(this.sheet, this.range);
					if (iterator.getFirst())
						do
						{
							this.currentRow = iterator.m_nRow;
							this.currentCol = iterator.m_nCol;
							this.currentCell = iterator.m_cell;
							CellStyle oldFormat = iterator.m_cell.m_format;
							CellStyle newFormat = this.findFormatIndex(oldFormat);
							iterator.m_cell.setFormat(newFormat);
							reapply = 0;
							if (oldFormat.m_valueFormat != newFormat.m_valueFormat)
							{
								formatChanged = true;
								reapply = !precisionAsDisplayed || !iterator.m_cell.isNumber() ? 0 : 1;
							}
							if (!iterator.m_cell.isExtendedCell())
								if (iterator.m_cell.isEmpty() && iterator.m_cell.m_format == this.m_book.getDefaultFormat())
								{
									iterator.m_row.clear(this.currentCol);
									cellsCleared = true;
								}
								else if (reapply != 0)
									newFormat.m_valueFormat.setPrecisionAsDisplayed(this.m_book.getGroup(), iterator.m_cell);
						}
						while (iterator.getNext());
				}
				if (formatChanged)
					this.m_book.invalidateRecalc();
				this.updating = false;
				if (cellsCleared)
					this.sheet.shrinkRows(this.range.getRow1(), this.range.getRow2());
			}
		}
		catch (Throwable throwable)
		{
			// On any failure the formats are reset and the usual invalidation runs before the
			// throwable is rethrown.
			this.updating = false;
			if (!succeeded)
				this.m_book.resetFormats();
			if (this.clear != null)
				this.m_book.invalidate(144);
			else
				this.sheet.updateRows(this.range.getRow1(), this.range.getRow2(), 2080, 3, false, docChange);
			throw throwable;
		}
		// On success succeeded is true, so resetFormats is skipped.
		succeeded = true;
		this.updating = false;
		if (!succeeded)
			this.m_book.resetFormats();
		// applyFormat invalidates the book with 144; range passes update the range's rows with
		// docChange.
		if (this.clear != null)
			this.m_book.invalidate(144);
		else
			this.sheet.updateRows(this.range.getRow1(), this.range.getRow2(), 2080, 3, false, docChange);
		// The mapped style for applyFormat, null for range passes.
		return this.clear == null ? null : this.clear[0];
	}

	CellStyle findFormatIndex(CellStyle format)
	{
		if (this.useChangeFormat)
			return this.changeFormat;
		CellStyle result;
		// The first lookup of a source style clones it, lets changeFormat edit the clone,
		// registers it with newFormat and records its index on the source. Later lookups of that
		// source reuse the recorded index unless m_bCheckEveryFormat is set.
		if (format.isLegacyNewIndexDefined() && !this.m_bCheckEveryFormat)
		{
			result = this.m_book.getFormat(format.getLegacyNewIndex());
		}
		else
		{
			CellStyle clone = (CellStyle) format.clone(this.m_book.getNullCopyInfo());
			this.changeFormat(clone);
			result = this.m_book.newFormat(clone);
			format.setLegacyNewIndex(this.m_book.m_formats.find(result));
		}
		return result;
	}

	CellStyle cloneWithChange(CellStyle format)
	{
		// With useChangeFormat each of the six use flags is ORed in from changeFormat, so flags
		// are only ever turned on. Otherwise dontChangeFormat edits the clone, and either way the
		// result is registered with newFormat.
		CellStyle clone = (CellStyle) format.clone(this.m_book.getNullCopyInfo());
		if (this.useChangeFormat)
		{
			clone.m_bUseAlignmentAndWrap |= this.changeFormat.m_bUseAlignmentAndWrap;
			clone.m_bUseBorder |= this.changeFormat.m_bUseBorder;
			clone.m_bUseFont |= this.changeFormat.m_bUseFont;
			clone.m_bUseFormat |= this.changeFormat.m_bUseFormat;
			clone.m_bUseLockedAndHidden |= this.changeFormat.m_bUseLockedAndHidden;
			clone.m_bUsePattern |= this.changeFormat.m_bUsePattern;
		}
		else
		{
			this.dontChangeFormat(clone);
		}
		return this.m_book.newFormat(clone);
	}

	public abstract void dontChangeFormat(CellStyle format);

	/**
	 * Edits the style it receives in place: usually a clone, but in the whole-sheet pass the
	 * book's own formats.
	 */
	public abstract void changeFormat(CellStyle format);
}
