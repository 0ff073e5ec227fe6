package sheet;

import app.binary.LocalizedException;

/**
 * A change refused because cells, a sheet or the book are protected; the error types are those
 * of ProtectionErrors.
 */
public class ProtectionException extends ProtectionErrors
{
    public ProtectionException(LocalizedException.EType eType)
    {
        super(eType);
    }
}
