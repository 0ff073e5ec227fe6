/*
 * Gives indexed access to child shapes, a count, a drawing-mode type test and a description.
 */
package app.drawing;

import app.binary.LocalizedException;
import app.binary.ReferenceException;

public interface ShapeContainer extends ShapeObject {
    ShapeObject getShape(int i) throws ReferenceException, LocalizedException;

    int getShapeCount();

    boolean isTypeInRange(DrawingModeType drawingModeType);

    String getDescription();
}
