package pivot;

import sheet.Book;
import sheet.Worksheet;

/**
 * What pivot table options belong to: the sheet that names the tables, its book, and their lock.
 */
public interface PivotOwner
{
    Worksheet getTable();

    Book getContext();

    void getLock();

    void releaseLock();
}
