/*
 * Drawing mode value built from a short, passed unchanged to ShortEnum.
 */
package app.drawing;

import app.binary.ShortEnum;

public final class DrawingModeType
        extends ShortEnum
{



    public DrawingModeType( short f )
    { super(f); }

}
