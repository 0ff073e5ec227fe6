/*
 * Drag tool that moves the selected shapes of a drawing pane. While dragging, invert paints every
 * selected shape shifted by the drag distance, and restrictMovement clamps the snapped offset in
 * snapRect so the selection stays inside the visible panes. finishPlacement then applies that
 * offset through moveSelection.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.paint.Point2;
import app.paint.LongRect;

class ShapeMoveTool extends ShapeHitTool {
    Point2 dragOffset = new Point2();
    LongRect selectionBounds = new LongRect();
    LongRect clientBounds = new LongRect();

    ShapeMoveTool(ControllerView anchorSet) {
	super(anchorSet, (short) 29, true, ShapeToolContext.eContextShape);
    }

    protected void finishPlacement()
	    throws EncryptionException {
	DrawingPane2 view = (DrawingPane2) getView();
	InsertDeleteEdit edit = null;
	// The undo edit is created before the move and fired only after it, and only when the
	// controller asks for undoable edits.
	if (controller.wantsUndoableEdit()) {
	    edit = InsertDeleteEdit.getPropertiesEdit(view, 1073741829);
	}
	view.moveSelection(pane, snapRect);
	if (edit != null) {
	    controller.fireUndoableEdit(edit);
	}
    }

    protected void invert(ShapeRenderer2 renderer, Point2 start, Point2 end) {
	// dragOffset is a reused field, overwritten on each call with end minus start; for example,
	// start (10, 20) and end (25, 15) give (15, -5).
	dragOffset.set(end.x - start.x, end.y - start.y);
	DrawingPane2 view = (DrawingPane2) getView();
	DrawingPane painter = view.getPainter(pane, 3);
	for (ShapeView shapeView = painter.getFirstShapeView(); shapeView != null; shapeView = shapeView.getNext()) {
	    if (shapeView.isSelected()) {
		painter.paintShape(renderer, shapeView, dragOffset);
	    }
	}
    }

    /**
     * Clamps offset so the box around the selected shapes stays inside the union of the visible
     * panes' bounds, e.g. client left 0, selection left 50 and snapRect.x -80 gives -50.
     * selectionBounds first serves as scratch for pane bounds, and is overwritten only if a shape
     * is selected.
     */
    protected boolean restrictMovement() {
	DrawingPane2 view = (DrawingPane2) getView();
	DrawingPane painter = view.getPainter(pane, 3);
	painter.getClientPainter().getDocBounds(clientBounds);
	// Panes are numbered 0 to 3. The current pane's bounds were already read above, so that pane
	// is skipped.
	for (int i = 0; i < 4; i++) {
	    if ((i != pane) && (view.isVisiblePane(i))) {
		view.getPainter(i, 3).getClientPainter().getDocBounds(selectionBounds);
		clientBounds.union(selectionBounds);
	    }
	}
	ShapeView shapeView = painter.getFirstShapeView();
	while ((shapeView != null) && (!shapeView.isSelected())) {
	    shapeView = shapeView.getNext();
	}
	if (shapeView != null) {
	    selectionBounds.copy(shapeView.getLRC());
	    for (; shapeView != null; shapeView = shapeView.getNext()) {
		if (shapeView.isSelected()) {
		    selectionBounds.union(shapeView.getLRC());
		}
	    }
	}
	snapRect.x = (int) Math.max(snapRect.x, clientBounds.left - selectionBounds.left);
	snapRect.x = (int) Math.min(snapRect.x, clientBounds.right - selectionBounds.right);
	snapRect.y = (int) Math.max(snapRect.y, clientBounds.top - selectionBounds.top);
	snapRect.y = (int) Math.min(snapRect.y, clientBounds.bottom - selectionBounds.bottom);
	return true;
    }
}
