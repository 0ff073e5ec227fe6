package pivot;

import sheet.Book;
import sheet.Refreshable;
import sheet.ValueSink;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;

/**
 * The external data a cache can be read with: the sheet and range names that the source was
 * given by. The connection to the external data is not part of this library, so a refresh
 * delivers no values and the cache keeps those it was read with.
 */
public class ExternalDataSource extends SharedCopyable implements Refreshable
{
    private final Book book;
    private final String sheetName;
    private final String rangeName;
    private DataCache cache;

    private ExternalDataSource(Book book, String sheetName, String rangeName)
    {
        this.book = book;
        this.sheetName = sheetName;
        this.rangeName = rangeName;
    }

    static ExternalDataSource create(Book book, DataCache cache, String sheetName, String rangeName)
    {
        ExternalDataSource source = new ExternalDataSource(book, sheetName, rangeName);
        source.cache = cache;
        return source;
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new ExternalDataSource(book, sheetName, rangeName);
    }

    protected void setCache(DataCache cache)
    {
        this.cache = cache;
    }

    protected String getSheetName() { return sheetName; }
    protected String getRangeName() { return rangeName; }

    /** 0 when both name the same sheet and range, else 1. */
    protected int compare(ExternalDataSource other, CopyInfo info)
    {
        return other != null && sheetName.equals(other.sheetName) && rangeName.equals(other.rangeName) ? 0 : 1;
    }

    public void refresh(ValueSink target)
    {
    }

    public void finishRead()
    {
    }
}
