/*
 * Base for tools that create a shape by dragging out a region. hit accepts a press only inside the
 * drawing client of some pane, and invert paints the region's outline for the controller's current
 * drawing mode. restrictMovement enforces a minimum size and keeps the dragged corner inside the
 * visible panes. finishPlacement asks the subclass to add the shape, wrapped in an undo edit when
 * one is wanted.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.paint.ObjectBounds;
import app.paint.Point2;

abstract class ShapePlacementTool extends ShapePlacement implements
	DrawingTag {
    private ObjectBounds unionBounds = new ObjectBounds();
    private ObjectBounds paneBounds = new ObjectBounds();

    ShapePlacementTool(ControllerView anchorSet) {
	super(anchorSet, (short) 23, true);
    }
    
    public boolean hit() {
	if (super.hit()) {
	    DrawingPane2 view = getDrawingView();
	    int x = getX();
	    int y = getY();
	    int hitPane = view.getPane(x, y);
	    // A negative pane number means the point lies outside every pane.
	    if (hitPane < 0) {
		return false;
	    }
	    return view.getPainter(hitPane, 3).isInDrawingClient(x, y);
	}
	return false;
    }

    protected void invert(ShapeRenderer2 renderer,
	    Point2 start, Point2 end) {
	DrawingPane painter = getDrawingView().getPainter(pane, 0);
	ControllerView modeController = getModeController();
	short modeType = modeController.getDrawingModeType();
	short modeShape = modeController.getDrawingModeShape();
	painter.paintRegion(renderer, start,
		end, modeType, modeShape, false, isAllowFlip(modeShape));
    }

    /**
     * Subclasses add the shape for the current mode, and also supply the undo resource id and
     * whether a mode shape may be flipped.
     */
    protected abstract void addShape(DrawingPane2 view,
	    ControllerView modeController) throws EncryptionException;

    protected abstract int getUndoResourceID();

    protected abstract boolean isAllowFlip(short shape);

    /**
     * An EncryptionException while adding the shape cancels the drawing mode instead of
     * propagating, and the undo edit is then not fired.
     */
    public void finishPlacement() {
	ControllerView modeController = getModeController();
	try {
	    DrawingPane2 view = getDrawingView();
	    InsertDeleteEdit edit = null;
	    if (modeController.wantsUndoableEdit()) {
		edit = InsertDeleteEdit
			.getInsDelShapeEdit(view, getUndoResourceID());
	    }
	    addShape(view, modeController);
	    if (edit != null) {
		modeController.fireUndoableEdit(edit);
	    }
	} catch (EncryptionException e) {
	    modeController.cancelDrawingMode();
	}
    }

    /**
     * Once moved, for non-line shapes, the current point is kept at least 8 from the anchor in the
     * drag direction (snapRect), e.g. anchor.x 100, positive snapRect.x and current.x 103 gives
     * 108. The clamp to the union of visible pane bounds runs afterwards, so it wins.
     */
    protected boolean restrictMovement() {
	DrawingPane2 view = getDrawingView();
	view.getPainter(pane, 3)
		.getClientPainter().getDocBounds(unionBounds);
	// Bounds accumulate into unionBounds, with paneBounds as scratch for each other visible pane.
	for (int i = 0; i < 4; i++) {
	    if ((i != pane) && (view.isVisiblePane(i))) {
		view.getPainter(i, 3)
			.getClientPainter().getDocBounds(paneBounds);
		unionBounds.union(paneBounds);
	    }
	}
	if ((moved) && (isNotLineShape())) {
	    currentRect.x = (snapRect.x <= 0 ? Math.min(currentRect.x, anchorRect.x - 8) : Math
		    .max(currentRect.x, anchorRect.x + 8));
	    currentRect.y = (snapRect.y <= 0 ? Math.min(currentRect.y, anchorRect.y - 8) : Math
		    .max(currentRect.y, anchorRect.y + 8));
	}
	currentRect.x = Math.min(Math.max(currentRect.x, unionBounds.left),
		unionBounds.right);
	currentRect.y = Math
		.min(Math.max(currentRect.y, unionBounds.top), unionBounds.bottom);
	return false;
    }
    
    /**
     * Mode shape 2 is exempt from the minimum-size rule in restrictMovement.
     */
    final boolean isNotLineShape() {
	return getModeShape() != 2;
    }

    final ControllerView getModeController() {
	return (ControllerView) getController();
    }

    final short getModeType() {
	return getModeController().getDrawingModeType();
    }

    final short getModeShape() {
	return getModeController().getDrawingModeShape();
    }

    final DrawingPane2 getDrawingView() {
	return (DrawingPane2) getView();
    }
}
