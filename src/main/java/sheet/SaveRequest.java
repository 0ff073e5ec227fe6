package sheet;

import app.binary.LockGroup;

/**
 * The settings a book is saved with; a save works on a copy of them.
 */
public class SaveRequest
{
    private final Book book;
    private final WorkbookSettings settings;

    /**
     * Starts from what the last read of the book found, or from nothing for a new book.
     */
    SaveRequest(Book book)
    {
        this(book, new WorkbookSettings(book.getReadResults() != null ? book.getReadResults()
                : new ReadResult(book, DocumentFormat.CURRENT_FORMAT), null, null));
    }

    private SaveRequest(Book book, WorkbookSettings settings)
    {
        this.book = book;
        this.settings = settings;
    }

    public Workbook2 getDocumentSaveOptions()
    {
        return settings.getApi();
    }

    /**
     * Copies the settings under the given lock group, or under the book's when it is null.
     */
    SaveRequest createCopy(LockGroup lock)
    {
        return new SaveRequest(book, new WorkbookSettings(lock != null ? lock : book.getGroup(), settings));
    }
}
