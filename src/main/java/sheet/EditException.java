package sheet;

import app.binary.LocalizedException;

/**
 * An edit of a sheet's drawing refused because the sheet is protected.
 */
public class EditException extends ProtectionErrors
{
    public EditException(LocalizedException.EType eType)
    {
        super(eType);
    }
}
