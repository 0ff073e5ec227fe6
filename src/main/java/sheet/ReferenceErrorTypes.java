/*
 * A typed error carrying one LocalizedException.EType; each of the four constants pairs
 * SheetResources with a code, and FormulaEngine.getConsolidationRange declares this type as
 * thrown.
 */
package sheet;

import app.binary.DefaultTypedObject;
import app.binary.LocalizedException;

public class ReferenceErrorTypes
    extends DefaultTypedObject
{
    public static final LocalizedException.EType eMissingRowFieldName       = new LocalizedException.EType( SheetResources.class, 0x40000026 );
    public static final LocalizedException.EType eMissingColumnFieldName    = new LocalizedException.EType( SheetResources.class, 0x40000027 );
    public static final LocalizedException.EType eNoSingleRowColumnSource   = new LocalizedException.EType( SheetResources.class, 0x40000025 );
    public static final LocalizedException.EType eInvalidSourceReference    = new LocalizedException.EType( SheetResources.class, 0x40000028 );

    /**
     * The given type goes to DefaultTypedObject unchanged; nothing here requires it to be one of
     * the four constants.
     */
    public ReferenceErrorTypes( LocalizedException.EType _type )
    {
        super(_type);
    }
}
