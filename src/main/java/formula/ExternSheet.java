package formula;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;

/**
 * A book and a range of its sheets, as references to other sheets name them (an entry of the
 * EXTERNSHEET record). The engine keeps one for each such range; -2 for a sheet means the book
 * itself, as names of the book use it.
 */
public class ExternSheet extends CopyableIndexedObject
{
    public SupBook supBook;
    public short firstSheet, lastSheet;

    public ExternSheet( SupBook supBook, int firstSheet, int lastSheet )
        {
        this.supBook = supBook;
        this.firstSheet = (short) firstSheet;
        this.lastSheet = (short) lastSheet;
        }

    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo ci )
        { return new ExternSheet( (SupBook) supBook.getDstCopy( ci ), firstSheet, lastSheet ); }

    @Override
    protected void sharedCopy( CopySource src, CopyInfo ci )
        {
        ExternSheet other = (ExternSheet) src;
        firstSheet = other.firstSheet;
        lastSheet = other.lastSheet;
        }

    /** 0 when both name the same book and sheets, else 1. */
    public int compare( CopySource src )
        {
        ExternSheet other = (ExternSheet) src;
        return other.supBook == supBook && other.firstSheet == firstSheet && other.lastSheet == lastSheet ? 0 : 1;
        }
}
