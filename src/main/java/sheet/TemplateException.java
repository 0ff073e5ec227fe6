package sheet;

import app.binary.LocalizedException;

/**
 * The Excel template named for a save is missing or can't be read.
 */
public class TemplateException extends LocalizedException
{
    public static final LocalizedException.EType eBadOrMissingExcelTemplate =
            new LocalizedException.EType(SheetResources.class, 0x4000002A);

    public TemplateException(LocalizedException.EType eType, Throwable cause)
    {
        super(eType);
        initCause(cause);
    }
}
