/*
 * Describes a copy between books or sheets and tells copy code whether it crosses a book, sheet or
 * cell boundary, or belongs to an undo save or rollback. Each flag is 1 for "same" and 0 for
 * "crossing". A nonzero copyType marks undo work and makes every between test false. When source
 * and destination differ, the destination is registered on the source through setDstCopy.
 */
package sheet;

import app.binary.CopyInfo;

public abstract class SheetCopyInfo extends CopyInfo
{

    public SheetCopyInfo()
    {
        this(null);
    }

    protected SheetCopyInfo(CopyInfo source)
    {
        super(source);
        // The defaults mean same sheet and same book. cellCopyFlag is only ever set here, so
        // isCopyBetweenCells holds whenever copyType is 0.
        sheetCopyFlag = 1;
        cellCopyFlag = 0;
        bookCopyFlag = 1;
        copyType = 0;
        // 0x8000 marks an undo save, 0x4000 an undo rollback.
        if(source != null)
            if(source.isUndoSave())
                copyType |= 0x8000;
            else
            if(source.isUndoRollback())
                copyType |= 0x4000;
    }

    public SheetCopyInfo(Book dst, Book src)
    {
        // this() runs first, so the flags are reset before setBooks adjusts them.
        this();
        setBooks(dst, src);
    }

    public SheetCopyInfo(Worksheet dst, Worksheet src)
    {
        this();
        setSheets(dst, src);
    }

    public boolean isCopyBetweenBooks()
    {
        return copyType == 0 && bookCopyFlag == 0;
    }

    public boolean isCopyBetweenSheets()
    {
        return copyType == 0 && sheetCopyFlag == 0;
    }

    public boolean isCopyBetweenCells()
    {
        return copyType == 0 && cellCopyFlag == 0;
    }

    public final boolean isNullCopyInfo()
    {
        return m_book == null;
    }

    protected void setBooks(Book dst, Book src)
    {
        srcBook = src;
        m_book = dst;
        sheetCopyFlag = 0;
        // For example, copying from book A to book B sets the flag to 0. Copying within book A
        // leaves it at 1.
        bookCopyFlag = srcBook != m_book ? 0 : 1;
        if(src != dst)
            src.setDstCopy(dst, this);
    }

    protected void setSheets(Worksheet dst, Worksheet src)
    {
        setBooks(dst.m_book, src.m_book);
        srcSheet = src;
        dstSheet = dst;
        // setBooks has already cleared sheetCopyFlag. A copy within one sheet sets it back to 1
        // and registers no mapping.
        if(src == dst)
            sheetCopyFlag = 1;
        else
            src.setDstCopy(dst, this);
    }

    protected short getCopyType()
    {
        return copyType;
    }

    public void setCopyType(short type)
    {
        // Any nonzero type disables all three between tests.
        copyType = type;
    }

    public boolean isUndoSave()
    {
        // Because copyType is a short, setting bit 0x8000 makes it negative, and the mask keeps
        // bit 15 and every sign-extended bit above it. For example, 0x8000 stored as -32768 tests
        // as an undo save.
        return (copyType & 0xffff8000) != 0;
    }

    public boolean isUndoRollback()
    {
        return (copyType & 0x4000) != 0;
    }

    public Worksheet getDstSheet()
    {
        return dstSheet;
    }

    public Worksheet getSrcSheet()
    {
        return srcSheet;
    }

    public Book getSrcBook()
    {
        return srcBook;
    }
    public Book getDstBook()
    {
        return m_book;
    }

    private Worksheet dstSheet;
    private Worksheet srcSheet;
    private Book srcBook;
    private Book m_book;
    private int sheetCopyFlag;
    private int cellCopyFlag;
    private int bookCopyFlag;
    private short copyType;
}
