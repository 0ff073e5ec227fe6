package pivot;

import app.binary.ElementBase;
import app.binary.LocalizedException;

/**
 * Error of a pivot table definition that can't be applied.
 */
public class PivotDefinitionException extends ElementBase
{
    public PivotDefinitionException(LocalizedException.EType type)
    {
        super(type);
    }
}
