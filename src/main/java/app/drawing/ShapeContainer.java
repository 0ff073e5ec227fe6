package app.drawing;

import Y.LocalizedException;
import Y.ReferenceException;

public interface ShapeContainer extends ShapeObject {
    ShapeObject getShape(int i) throws ReferenceException, LocalizedException;

    int getShapeCount();

    boolean isTypeInRange(DrawingModeType drawingModeType);

    String getDescription();
}
