/*
 * Walks the non-null cells of a Book sheet by sheet, from m_nSheet1 to m_nSheet2, restarting the
 * inherited range walk on each sheet.
 */
package sheet;

public class CellIterator2 extends RangeIterator
	{
	public Book m_book;
	public int m_nSheet;
	public int m_nSheet1;
	public int m_nSheet2;
	
	public CellIterator2(Book book)
	{
		m_book = book;
		m_nSheet1 = 0;
		// By default the upper sheet bound is the largest positive short.
		m_nSheet2 = 0x7FFF;
	}

	// Get the first non-null cell in Book
	public boolean getFirst()
	{
		// Starts one before m_nSheet1 because getNextSheet pre-increments the sheet number.
		m_nSheet = m_nSheet1 - 1;
		return getNextSheet();
	}

	public final boolean getNext()
	{
		while (m_nCol < m_nCol2)
		{
			if ((m_cell = m_row.m_cells[++m_nCol]) != null) return true;
		}
		return getNextRow() || getNextSheet();
	}

	public boolean getNextSheet()
	{
		// The loop also ends at the first sheet number with no sheet, so sheets after a gap are
		// not reached.
		while (++m_nSheet <= m_nSheet2 && (m_sheet = m_book.getSheetImpl(m_nSheet)) != null)
		{
			if (super.getFirst()) return true;
		}
		return false;
	}
}
