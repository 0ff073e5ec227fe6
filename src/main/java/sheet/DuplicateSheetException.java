package sheet;

import app.binary.ErrorBase;
import app.binary.LocalizedException;

/**
 * A sheet name that another sheet of the book already has.
 */
public class DuplicateSheetException extends ErrorBase
{
    public static final LocalizedException.EType eDuplicateSheetName =
        new LocalizedException.EType(SheetResources.class, 0x40000009);

    public DuplicateSheetException(LocalizedException.EType errorType)
    {
        super(errorType);
    }
}
