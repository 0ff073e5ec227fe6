/*
 * Declares a shape container that can add a chart or a form control at a given position, where
 * either call may throw EncryptionException.
 */
package sheet;

import app.binary.EncryptionException;
import app.drawing.ShapeContainer2;
import app.drawing.ShapeObject;

public interface ChartHost extends ShapeContainer2
{

    ChartFormulaSource addChart( Positionable objectRefs )
        throws EncryptionException;

    ShapeObject addFormControl( ShortWrapper formClass, Positionable objectRefs )
        throws EncryptionException;

} // end of ChartHost interface
