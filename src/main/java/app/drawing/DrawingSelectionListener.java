package app.drawing;

import Y.CopyTarget;

public interface DrawingSelectionListener extends CopyTarget {
    void drawingSelectionChanged();

    ShapeSheet getDrawing();
}
