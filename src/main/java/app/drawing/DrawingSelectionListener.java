/*
 * Listener told when a drawing's selection changes, naming that drawing.
 */
package app.drawing;

import app.binary.CopyTarget;

public interface DrawingSelectionListener extends CopyTarget {
    void drawingSelectionChanged();

    ShapeSheet getDrawing();
}
