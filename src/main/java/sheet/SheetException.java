package sheet;

import app.binary.LocalizedException;

/**
 * An operation that does not fit the sheet, such as a paste or shift off its edge. The error types
 * are those of ErrorTypes.
 */
public class SheetException extends ErrorTypes
{
    public SheetException(LocalizedException.EType eType)
    {
        super(eType);
    }
}
