package sheet;

/**
 * Iterates cells across every book in the cache, skipping books flagged m_bNeverRecalc. The
 * overrides change only what getBook and getSheet report, never the iteration.
 */
public class BookIterator extends CellRange2
{

    private SheetCache      source;

    private boolean	reverse;

    /**
     * -1 until first() runs, so an early next() returns false. After that it holds the book count.
     */
    private int		first = -1;
    private int		bookIndex;
    private Book	currentBook;
    private Worksheet	sheetOverride;
    private Book	bookOverride;

    private CellCursor cursor = new CellCursor();


    public BookIterator(SheetCache sheetcache )
    {
        source = sheetcache;
    }

    public Book getBook()
    {
        return bookOverride != null ? bookOverride : currentBook;
    }

    public void setBookOverride( Book book )
    {
        bookOverride = book;
    }

    public void clearBookOverride()
    {
        bookOverride = null;
    }

    public Worksheet getSheet()
    {
        return sheetOverride != null ? sheetOverride : cursor.getSheet();
    }

    /**
     * Returns -1 when there is no current or override sheet.
     */
    public int getSheetNumber()
    {
        Worksheet worksheet = getSheet();
        return worksheet != null ? worksheet.getSheetNumber() : -1;
    }

    public void setSheetOverride( Worksheet worksheet )
    {
        sheetOverride = worksheet;
    }

    public void clearSheetOverride()
    {
        sheetOverride = null;
    }

    public FormattedCell getCell()
    {
        return  cursor.getCell();
    }

    public int  getRow()
    {
        return  cursor.getRow();
    }

    public int  getCol()
    {
        return  cursor.getCol();
    }


    public FormulaHolder getFormulaContainer()
    {
        return  cursor.getFormulaContainer();
    }


    /**
     * Uses reverse order by default.
     */
    public boolean first()
    {
        return first( true );
    }

    //Step to the first cell
    //----------------------------------------------------------------------
    public boolean first(boolean fReverse)
    {
        reverse = fReverse;
        first = source.getBookCount();
        bookIndex = -1;
        return next();
    }

    //Step to the next cell
    //----------------------------------------------------------------------
    public boolean next()
    {
        // Continues in the current book first, then moves to the next eligible book whose cursor
        // finds a first cell.
        if( bookIndex < first )
        {
            if( cursor.next() )
                return true;
            for( ; ++bookIndex < first; )
            {
                if( !(currentBook = source.getBook( bookIndex )).m_bNeverRecalc && cursor.first( currentBook, reverse ) )
                    return true;
            }

        }
        return false;
    }
}
