package formula;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import sheet.Book;

/**
 * The state of unparsing a formula to its text. The tokens put the text of their operands into
 * the buffers as onto a stack, m_iBuf being the top; operators and calls join the buffers of
 * their operands.
 */
public class CalcContext2
{
    private static int s_nSourceHandles;

    public CharBuffer[] m_bufs;
    public int m_iBuf = -1;
    /** 0x40000 gives numbers in their exact encoded form */
    public int m_flags;
    public final FormulaBuilder m_calcEngine;
    /** the separators of the language of the text */
    public CalcContext m_bli;
    /** scratch value for the text of constants */
    public final CellValue m_val = new CellValue();
    /** the book of the formula: references to it show no book name */
    public Book book;
    /** the cell that relative references count from */
    public int refRow, refCol;

    public CalcContext2( FormulaBuilder engine )
        { m_calcEngine = engine; }

    /** Hands out a new handle for a kind of source object. */
    public static synchronized int newSourceHandle()
        { return ++s_nSourceHandles; }

    /** Makes room for a formula of n tokens and empties the buffers. */
    void init( int n, Book book, int row, int col, CalcContext bli, int flags )
        {
        if (m_bufs == null || m_bufs.length < n + 2)
            {
            m_bufs = new CharBuffer[n + 2];
            for (int i = 0; i < m_bufs.length; i++)
                m_bufs[i] = new CharBuffer();
            }
        for (int i = 0; i < m_bufs.length; i++)
            m_bufs[i].clear();
        m_iBuf = -1;
        this.book = book;
        refRow = row;
        refCol = col;
        m_bli = bli;
        m_flags = flags;
        }

    public int rowOffset() { return refRow; }

    public int colOffset() { return refCol; }

    public int row( int row, boolean relative )
        { return relative ? (row + refRow) & 0x3fffffff : row; }

    public int col( int col, boolean relative )
        { return relative ? (col + refCol) & 0x7fff : col; }
}
