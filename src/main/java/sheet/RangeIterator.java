package sheet;

/**
 * RangeIterator allows direct (un-nested iteration) through the cells of a specified CellRange2.
 */
public class RangeIterator {
    // Cell range
    public int            m_nOrgCol1;
    public int            m_nOrgCol2;
    public int            m_nOrgRow1;

    public int            m_nOrgRow2;
    public int            m_nRow;
    public int            m_nCol;

    // Current bounds
    public int            m_nCol1;
    public int            m_nCol2;
    public int            m_nRow1;
    public int            m_nRow2;

    // Current position 
    public FormattedCell  m_cell;
    public CellColumn m_row;
    public Worksheet      m_sheet;

    /**
     * this() sets the default full-sheet end bounds before the sheet is stored.
     */
    public RangeIterator(Worksheet sheet) {
        this();
        m_sheet = sheet;
    }

    /**
     * Initialize RangeIterator
     */
    public RangeIterator(Worksheet sheet, int row1, int col1, int row2, int col2) {
        init(sheet, row1, col1, row2, col2);
    }

    /**
     * Initialize RangeIterator
     */
    public RangeIterator() {
        // The default end bounds are the largest row and column, the same values ParsedArea uses
        // for an endpoint with no row or column. The start bounds default to 0.
        m_nOrgRow2 = 1073741823;
        m_nOrgCol2 = 32767;
    }

    /**
     * Initialize RangeIterator
     */
    public RangeIterator(Worksheet sheet, CellRange2 range) {
        init(sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }

    /**
     * Initialize RangeIterator
     */
    public void init(Worksheet sheet, int row1, int col1, int row2, int col2) {
        m_sheet = sheet;
        m_nOrgRow1 = row1;
        m_nOrgCol1 = col1;
        m_nOrgRow2 = row2;
        m_nOrgCol2 = col2;
    }

    /**
     * Move to the first cell in the range (returns true if a cell was found)
     */
    public boolean getFirst() {
        int nUsedRow1, nUsedRow2;

        nUsedRow1 = m_sheet.getRow1();
        nUsedRow2 = m_sheet.getRow2();

        // The requested rows are clamped to the sheet's used rows; for example, 0..1073741823 with
        // used rows 5..20 becomes 5..20.
        m_nRow1 = m_nOrgRow1 < nUsedRow1?nUsedRow1:m_nOrgRow1;
        m_nRow2 = m_nOrgRow2 > nUsedRow2?nUsedRow2:m_nOrgRow2;

        // This starts one row early because getNextRow() increments before reading.
        m_nRow  = m_nRow1-1;

        return getNextRow();
    }

    /**
     * Move to the next cell in the range (returns true if a cell was found, false if past range end)
     */
    public boolean getNext() {
        // Null cells are skipped within the current row up to m_nCol2.
        while (m_nCol<m_nCol2)
            if ((m_cell = m_row.m_cells[++m_nCol]) != null)
                return true;
        return getNextRow();
    }

    /**
     * Move to the next row in the range (returns true if a cell was found, false if past range end)
     */
    public boolean getNextRow() {
        int nCol,nCol1,nCol2;
        while (m_nRow < m_nRow2)
            if ((m_row = m_sheet.getUncheckedRow(++m_nRow)) != null) {
                nCol1 = m_nOrgCol1;
                nCol2 = m_nOrgCol2;
                // The end column is clamped to the row's getCell2(). A row whose getCell2() lies
                // before the start column is skipped.
                if (m_row.getCell2() < nCol2) {
                    nCol2 = m_row.getCell2();
                    if (nCol1>nCol2)
                        continue;
                }
                // Columns nCol1..nCol2 are scanned inclusively; the break comes after nCol2 has
                // been checked.
                for (nCol = nCol1;;++nCol) {
                    if ((m_cell = m_row.m_cells[nCol]) != null) {
                        // m_nCol1 records the first non-null column found, not the requested start
                        // column.
                        m_nCol1 = m_nCol = nCol;
                        m_nCol2 = nCol2;
                        return true;
                    }
                    if (nCol == nCol2)
                        break;
                }
            }
        return false;
    }
}
