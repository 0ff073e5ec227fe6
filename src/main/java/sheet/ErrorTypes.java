/*
 * Defines localized error types for sheet operations as static EType constants. Each constant
 * binds the SheetResources class to an int code, and most also take a short value. The resources
 * class is loaded on first use and cached in sheetResources.
 */
package sheet;

import app.binary.LocalizedException;
import app.binary.ResourceElement;

public class ErrorTypes extends ResourceElement
{
    public ErrorTypes()
    {
    }

    public ErrorTypes(LocalizedException.EType etype)
    {
        super(etype);
    }

    /**
     * Constants are built in declaration order. sheetResources starts as null, so the first
     * constant loads the class and the rest reuse it. The field has no initializer, so later
     * static initialization leaves the stored value in place.
     */
    public static final LocalizedException.EType ePartialMergedCell = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x4000000e, (short)53);
    public static final LocalizedException.EType eInsertShiftOffWorkbook = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x40000012, (short)13);
    public static final LocalizedException.EType ePartialArrayFormula = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x4000000f, (short)49);
    public static final LocalizedException.EType ePasteOverflowsSheet = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x40000014, (short)28);
    /**
     * This constant and the next are built without the short argument.
     */
    public static final LocalizedException.EType eBadExtractRange = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x40000015);
    public static final LocalizedException.EType eFreezePanesConflict = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x4000000b);
    public static final LocalizedException.EType eInvalidObject = new LocalizedException.EType(ErrorTypes.sheetResources != null ? ErrorTypes.sheetResources : (ErrorTypes.sheetResources = classForName("sheet.SheetResources")), 0x4000001f, (short)37);
    static Class sheetResources;

    /**
     * A missing resources class surfaces as NoClassDefFoundError with the lookup failure as its
     * cause.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
