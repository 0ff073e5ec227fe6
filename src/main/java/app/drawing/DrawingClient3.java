/*
 * Callbacks the drawing code makes on its host client. Check methods refuse new shapes, a
 * selection or changes by throwing EncryptionException. Factories build drawings, textboxes and
 * shape formats, and anchor methods convert a ClientAnchor to and from pixel and EMU rectangles
 * and sizes. Notices fire as shapes are added, deleted, grouped, placed or ungrouped.
 * ShapeSelection calls checkAllowSelection before selection changes and checkAllowChanges on each
 * selected shape before deleting any, and SelectTool reads the exception's type to choose a
 * cursor.
 */
package app.drawing;

import app.binary.ClientBase;
import app.binary.CopyTarget;
import app.binary.EncryptionException;
import app.binary.FileRecoverable;
import app.paint.LongRect;
import app.paint.LongSize;

public interface DrawingClient3 extends ClientBase, CopyTarget {

	public abstract void checkAllowNewShapes() throws EncryptionException;

	/**
	 * Returning normally allows the selection; the short is the requested selection type, which
	 * SelectTool and removeSelection pass as 0.
	 */
	public abstract void checkAllowSelection(ShapeImpl shapeimpl, short word0) throws EncryptionException;

	public abstract void checkAllowChanges(ShapeImpl shapeimpl) throws EncryptionException;

	public abstract Legend createClientTextbox();

	public abstract ShapeSheet createDrawing(DrawingGroup drawinggroup);

	public abstract ShapeSheet createDrawing(DrawingGroup drawinggroup, int i, FileRecoverable filerecoverable);

	public abstract ShapeTreeWalker createShapeFormat(DrawingGroup drawinggroup);

	public abstract ClientAnchor getClientAnchor(long l, long l1, long l2, long l3);

	public abstract ClientAnchor getClientAnchor(ClientAnchor clientanchor, ShapeTag shapetag);

	public abstract void getRectPixels(ClientAnchor clientanchor, LongRect rect);

	public abstract void getRectEMUs(ClientAnchor clientanchor, LongRect rect);

	public abstract ShapeTag getShapeAnchor(ClientAnchor clientanchor);

	public abstract void getSizePixels(ClientAnchor clientanchor, LongSize size);

	public abstract void getSizeEMUs(ClientAnchor clientanchor, LongSize size);

	public abstract void initNewShape(ShapeImpl shapeimpl);

	public abstract void onAddShape(ShapeImpl shapeimpl);

	public abstract void onDeleteShape(ShapeImpl shapeimpl);

	public abstract void onGroupShape(ShapeImpl shapeimpl);

	public abstract void onPlacingShape(ShapeImpl shapeimpl);

	public abstract void onPlacedShape(ShapeImpl shapeimpl);

	public abstract void onUngroupShape(ShapeImpl shapeimpl);

	public abstract void setModified();

	public abstract void setRectPixels(ClientAnchor clientanchor, LongRect rect);

	public abstract void setRectEMUs(ClientAnchor clientanchor, LongRect rect);

	public abstract void setSizePixels(ClientAnchor clientanchor, long l, long l1);

	public abstract void setSizeEMUs(ClientAnchor clientanchor, long l, long l1);
}
