package sheet;

import app.paint.DocumentContext;

/**
 * Document context that can also return its Book.
 */
public interface WorkbookHolder extends DocumentContext
{
    public Book getBook();
} // end of WorkbookHolder interface
