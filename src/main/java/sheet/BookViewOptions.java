/*
 * Holds the sheet selection given at construction (null for the no-argument form), with an empty
 * initialize hook and two option checks that always report false.
 */
package sheet;

public class BookViewOptions
{

    public BookViewOptions(SheetSelection sheetselection)
    {
        bookView = sheetselection;
    }

    public BookViewOptions()
    {
        this((SheetSelection)null);
    }

    protected void initialize()
        throws ExportException
    {
    }

    public SheetSelection getBookView()
    {
        return bookView;
    }

    boolean isStripParameters()
    {
        return false;
    }

    boolean isFailIfNoExcelTemplate()
    {
        return false;
    }

    /**
     * Fixed at construction and may be null.
     */
    private final SheetSelection bookView;
}
