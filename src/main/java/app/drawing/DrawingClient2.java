/*
 * Declares what a drawing host provides: a split-pane view that can copy containers and gives
 * access to the active drawing, its selection, per-pane painters, the textbox editor, the view
 * scale and saved view state. Callers bracket their work with getLock and releaseLock.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import view.AbstractComponent;
import view.SplitPaneView;

public interface DrawingClient2 extends SplitPaneView, CopyableContainer {

    ArgEvaluator getUndoableObject();

    void clientCopy(CopySource source, CopyInfo copyInfo);

    boolean canEditPasteShapes();

    /**
     * Reports a disallowed selection by throwing EncryptionException;
     * ShapeRange.API.isAllowSelection turns that exception into false.
     */
    void checkAllowSelection(ShapeImpl shape, short mode)
            throws EncryptionException;

    DrawingClient getClientPainter(int pane);

    TextboxEditor getClientController();

    ShapeSheet getActiveDrawing();

    DrawingClient3 getActiveDrawingClient();

    DrawingPane2 getDrawingView();

    void getLock();

    int getPane(int x, int y);

    ShapeSelection getDrawingSelection();

    int getViewScale();

    boolean hasActiveDrawing();

    boolean isScrollable();

    boolean isVisiblePane(int pane);

    ShapeView newShapeView(ShapeImpl shape, AbstractComponent component);

    void release(ShapeView view);

    void releaseLock();

    void restoreViewState(Object state);

    Object saveViewState();
}
