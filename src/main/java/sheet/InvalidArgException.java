package sheet;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;

/**
 * An argument out of its range; the sheet errors about ranges, references and formulas are kinds
 * of it. eGeneric is the bad-argument error.
 */
public class InvalidArgException extends ErrorDefinitions
{
    public InvalidArgException(LocalizedException.EType eType)
    {
        super(eType);
    }
}
