/*
 * Walks a rectangle of worksheet cells in row-major order, left to right within each row and then
 * down, and creates any missing cell it reaches. start() fixes the bounds and positions on the
 * first cell, and each next() advances one cell. The cell, row and col fields always describe the
 * current position. New cells get the format the worksheet resolves for that position and a fresh
 * change count from the book.
 */
package sheet;

import app.binary.ChartData;

class CellIterator3 extends ChartData
{
	FormattedCell cell;
	int row;
	int col;
	Worksheet worksheet;
	CellColumn cellRow;
	/**
	 * The requested bounds. By default they span rows 0..1073741823 and columns 0..32767.
	 */
	private CellRange2 range;
	/**
	 * A snapshot of range taken by start(), so changing range during a walk does not move its end.
	 */
	private CellRange2 copy;
	
	CellIterator3()
	{
		range = new CellRange2(0, 0, 1073741823, 32767);
		copy = new CellRange2();
	}
	
	CellIterator3(
		Worksheet worksheet)
	{
		this();
		this.worksheet = worksheet;
	}
	
	CellIterator3(
		Worksheet worksheet, 
		int row1, int col1, int row2, int col2)
	{
		this(worksheet);
		range.set(row1, col1, row2, col2);
	}
	
	CellIterator3(
		Worksheet worksheet, 
		CellRange2 range)
	{
		this(worksheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}
	
	/**
	 * Must run before next(), since it sets up copy and cellRow. Rows up to row2 are ensured
	 * before any of them is initialised.
	 */
	boolean start()
	{
		copy.copy(range);
		worksheet.ensureRowSize(copy.getRow2());
		row = copy.getRow1();
		return seekCell();
	}
	
	boolean seekCell()
	{
		cellRow = worksheet.initRow(row);
		col = copy.getCol1();
		cellRow.growCells(copy.getCol2());
		// The row's cell array has been grown to col2, so indexing any column of the range is in
		// bounds.
		if ((cell = cellRow.m_cells[col]) == null) {
			FormattedCell cell = new FormattedCell(worksheet, worksheet.resolveCellFormat(row, col));
			cellRow.m_cells[col] = cell;
			this.cell = cell;
			cell.setLastChangeCount(worksheet.m_book.m_relatedBooks.getNewChangeCount());
		}
		return true;
	}
	
	/**
	 * Returns false only on the last cell. For example, with columns 3..4 the walk goes (r,3),
	 * (r,4), then (r+1,3).
	 */
	boolean next()
	{
		if (col == copy.getCol2()) {
			if (row == copy.getRow2()) {
				return false;
			}
			++row;
			seekCell();
		} else {
			if ((cell = cellRow.m_cells[++col]) == null) {
				FormattedCell cell = new FormattedCell(worksheet, worksheet.resolveCellFormat(row, col));
				cellRow.m_cells[col] = cell;
				this.cell = cell;
				cell.setLastChangeCount(worksheet.m_book.m_relatedBooks.getNewChangeCount());
			}
		}
		
		return true;
	}
}
