package pivot;

import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.ReferenceException;

/**
 * The public face of an area of a pivot table: the fields placed in it.
 */
public interface AnchorSet
{
    void getLock();

    void releaseLock();

    void addField(PivotField4 field) throws PivotErrors2, EncryptionException, PivotErrors, PivotRangeException, LocalizedException;

    PivotField4 getField(int index) throws ReferenceException;

    int getFieldCount();
}
