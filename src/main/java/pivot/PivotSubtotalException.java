package pivot;

import app.binary.ElementBase;
import app.binary.LocalizedException;

/**
 * Error of a pivot table setting that its subtotals, summaries or calculated items don't allow.
 */
public class PivotSubtotalException extends ElementBase
{
    public static final LocalizedException.EType eTwiceEnteredFieldsAndCalcItems = new LocalizedException.EType(PivotResourceBundle.class, 0x4000003D);
    public static final LocalizedException.EType eNoComplexSummariesAndCalcItems = new LocalizedException.EType(PivotResourceBundle.class, 0x4000003E);
    public static final LocalizedException.EType ePageWrapCountInvalid = new LocalizedException.EType(PivotResourceBundle.class, 0x4000003F);

    public PivotSubtotalException(LocalizedException.EType type)
    {
        super(type);
    }
}
