package pivot;

import sheet.CopyException;

import app.binary.DefaultTypedObject;
import app.binary.EncryptionException;
import app.binary.LocalizedException;

/**
 * The public face of the pivot tables of a book view: the active and selected tables, fields
 * and cells, and the definition of a new table.
 */
public interface PivotRange
{
    PivotField4 getActiveField();

    PivotRangeDef getPivotRangeDef();

    PivotTable applyPivotRangeDef(PivotRangeDef rangeDef) throws PivotResources, PivotSubtotalException, PivotRangeException, LocalizedException, DefaultTypedObject;

    boolean isFieldLabelActive();

    PivotTable getActivePivotRange();

    void getLock();

    void releaseLock();

    PivotOperations getActiveCell() throws CopyException;

    PivotOperations getActiveCell(PivotOperations operations) throws CopyException;

    PivotOperations getSelectedRange();

    PivotOperations getSelectedRange(PivotOperations operations);

    void refresh(PivotTable pivotTable) throws EncryptionException, PivotErrors, DefaultTypedObject, LocalizedException;

    void setSelection(PivotOperations operations) throws PivotSubtotalException, LocalizedException;
}
