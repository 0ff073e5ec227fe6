/*
 * Declares the copy and paste error kinds as LocalizedException types that share SheetResources as
 * the class they are keyed to. Each kind has its own code. An instance is built either without a
 * type or with one handed on unchanged.
 */
package sheet;

import app.binary.DefaultResources;
import app.binary.LocalizedException;

/**
 * Errors of copy, paste and sheet edits whose source or target does not fit.
 */
public class CopyException extends DefaultResources
{
    /**
     * Each kind differs from the others only by its code.
     */
    public static final LocalizedException.EType eNoMultipleSheets = new LocalizedException.EType(SheetResources.class, 0x40000010);
    public static final LocalizedException.EType eOnlyOneArea = new LocalizedException.EType(SheetResources.class, 0x40000013);
    public static final LocalizedException.EType eOnlyOneCell = new LocalizedException.EType(SheetResources.class, 0x4000001a);
    public static final LocalizedException.EType eLastSheet = new LocalizedException.EType(SheetResources.class, 0x4000001b);
    public static final LocalizedException.EType eCopyPasteOverlap = new LocalizedException.EType(SheetResources.class, 0x4000001c);

    public CopyException()
    {
    }

    /**
     * Passes the given type on to the DefaultResources constructor.
     */
    public CopyException(LocalizedException.EType type)
    {
        super(type);
    }
}
