package app.filter;

import app.binary.LocalizedException;
import sheet.ErrorTypes;

/**
 * The error of an advanced filter whose copy-to range does not fit; a copy-to range on another
 * sheet is reported the same way.
 */
public class Separator extends ErrorTypes
{
    public static final LocalizedException.EType eBadExtractRange = ErrorTypes.eBadExtractRange;
    public static final LocalizedException.EType eOnlyCopyToActiveSheet = ErrorTypes.eBadExtractRange;

    public Separator(LocalizedException.EType type)
    {
        super(type);
    }
}
