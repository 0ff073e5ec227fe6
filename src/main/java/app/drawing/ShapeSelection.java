/*
 * Tracks which shapes of one drawing are selected, which one has focus and the selection type, and
 * tells the listener after each change. Most public readers and changers first call update(),
 * which lazily repairs the list when needsUpdate is set by setNeedsUpdate or a non-undo copy,
 * swapping deleted or nested shapes for their top-level group or a deleted group's members.
 * Selection changes ask the drawing's client to allow the shape first (removeSelection only when
 * asked), so a refusal throws before state changes. While an update lock is held, update only
 * records that it was skipped and runs on release.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

public class ShapeSelection extends SharedCopyable {

	boolean needsUpdate = true;

	int updateLock = 0;

	boolean updateDeferred;

	final DrawingSelectionListener listener;

	short selectionType;

	ShapeSheet drawing;

	SparseArray selected = new SparseArray(ShapeImpl.class);

	ShapeImpl focus = null;

	public ShapeSelection(DrawingSelectionListener selectionListener) {
		listener = selectionListener;
		drawing = selectionListener.getDrawing();
	}

	protected ShapeSelection(ShapeSelection old, CopyInfo copyInfo) {
		super(old, copyInfo);
		listener = (DrawingSelectionListener) CopyUtil.getDstCopy(old.listener, copyInfo);
	}

	public CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
		return new ShapeSelection(this, copyInfo);
	}

	/**
	 * selectionType is copied, and needsUpdate is raised only for non-undo copies, so an undo copy
	 * is used as is while other copies are repaired on first use.
	 */
	public void sharedCopy(CopySource source, CopyInfo copyInfo) {
		ShapeSelection selection = (ShapeSelection) source;
		selectionType = selection.selectionType;
		super.sharedCopy(source, copyInfo);
		drawing = (ShapeSheet) CopyUtil.getDstCopy(selection.drawing, copyInfo);
		selected.shallowCopy(selection.selected, copyInfo);
		focus = (ShapeImpl) CopyUtil.getDstCopy(selection.focus, copyInfo);
		if (!copyInfo.isUndo())
			needsUpdate = true;
	}

	/**
	 * Returns a fresh array sized to the selection, so later selection changes do not alter it.
	 */
	public ShapeImpl[] getShapes() {
		update();
		ShapeImpl shapes[] = new ShapeImpl[selected.getSize()];
		System.arraycopy(selected.getObjects(), 0, shapes, 0, selected.getSize());
		return shapes;
	}

	/**
	 * Makes shape the focus, appending it only if absent. Example: with [A, B] focused on B,
	 * adding A just moves focus to A; adding C gives [A, B, C] focused on C.
	 */
	private void addSelectedShape(ShapeImpl shape) {
		if (focus != shape && selected.find(shape) >= 0)
			focus = shape;

		if (focus != shape) {
			selected.add(focus = shape);
		} 
		
	}

	public void addSelection(ShapeImpl shape, short type) throws EncryptionException {
		update();
		checkSelection(shape, type);
		// Nothing happens when shape already has focus with the same type; pickSelectionType is
		// told whether more than one shape is selected after the add.
		if (focus != shape || type != selectionType) {
			if (focus != null)
				focus.invalidate();
			addSelectedShape(shape);
			selectionType = shape.pickSelectionType(selectionType, type, selected.getSize() > 1);
			shape.invalidate();
			listener.drawingSelectionChanged();
		}
		return;
	}

	public void clear() {
	}

	public boolean clearSelection() {
		update();
		if (!selected.isEmpty()) {
			invalidateSelected();
			selected.clear();
			selectionType = 0;
			focus = null;
			listener.drawingSelectionChanged();
			return true;
		}
		return false;
	}

	public ShapeImpl getFocus() {
		update();
		return focus;
	}

	public ShapeImpl getSelection(int i) {
		update();
		return (ShapeImpl) selected.getObject(i);
	}

	public int getSelectionCount() {
		update();
		return selected.getSize();
	}

	public short getSelectionType() {
		update();
		return selectionType;
	}

	public boolean isSelected(ShapeImpl shape) {
		update();
		return selected.find(shape) >= 0;
	}

	public void removeSelection(ShapeImpl shape, boolean checkAllowed) throws EncryptionException {
		update();
		// With checkAllowed set, a refused selection throws before anything is removed.
		if (checkAllowed)
			drawing.getClient().checkAllowSelection(shape, (short) 0);
		int index = selected.find(shape);
		if (index < 0)
			return;
		selected.delete(index, 1);
		// When the focused shape is removed, focus moves to the first remaining shape, or focus
		// and type reset when none remain.
		if (focus == shape)
			if (selected.isEmpty()) {
				focus = null;
				selectionType = 0;
			} else {
				(focus = (ShapeImpl) selected.getObject(0)).invalidate();
			}
		shape.invalidate();
		listener.drawingSelectionChanged();
	}

	public void setNeedsUpdate() {
		needsUpdate = true;
	}

	void invalidateSelected() {
		update();
		int i = selected.getSize();
		while (i-- > 0) {
			ShapeImpl shape = (ShapeImpl) selected.getObject(i);
			shape.invalidate();
		}
	}

	public void setFocus(ShapeImpl shape, short type) throws EncryptionException {
		update();
		checkSelection(shape, type);
		// An already selected shape only takes focus, without notifying the listener; otherwise it
		// replaces the whole selection.
		if (isSelected(shape)) {
			if (shape != focus) {
				focus.invalidate();
				focus = shape;
				focus.invalidate();
			}
		} else {
			setSelection(shape, type);
		}
	}

	public void setSelection(ShapeImpl shape, short type) throws EncryptionException {
		update();
		checkSelection(shape, type);
		// Skips all work when shape is already the only selection with this type.
		if (selected.getSize() != 1 || selected.getObject(0) != shape || selectionType != type) {
			invalidateSelected();
			selected.clear();
			selected.add(focus = shape);
			selectionType = shape.pickSelectionType(selectionType, type, false);
			shape.invalidate();
			listener.drawingSelectionChanged();
		}
	}

	public void update() {
		if (updateLock == 0) {
			boolean changed = false;
			if (needsUpdate) {
				// Drop shapes that are deleted or no longer top level, selecting their
				// top-level group or the shapes of a deleted group instead.
				int i = selected.getSize();
				// Walks from the end so that deleting entry i leaves the unvisited entries in
				// place.
				while (i-- > 0) {
					ShapeImpl shape = (ShapeImpl) selected.getObject(i);
					if (shape.deleted || !shape.isTopLevel()) {
						if (focus == shape) {
							selectionType = 0;
							focus = null;
						}
						GroupShapeImpl parentGroup = null;
						if (!shape.isTopLevel())
							parentGroup = shape.getParentGroupShape();
						selected.delete(i, 1);
						if (parentGroup != null && parentGroup.isTopLevel() && !parentGroup.isPatriarchGroup())
							addSelectedShape(parentGroup);
						// A deleted group is replaced by every drawing shape that shares its
						// regroup ID.
						if (shape.isGroup() && shape.deleted) {
							int regroupId = shape.getRegroupID();
							for (int k = 0; k < drawing.getShapeCount(); k++) {
								ShapeImpl member = drawing.getShapeImpl(k);
								if (member.getRegroupID() == regroupId)
									addSelectedShape(member);
							}

						}
						changed = true;
					}
				}
				if (selected.isEmpty()) {
					changed |= selectionType != 0;
					selectionType = 0;
				} else {
					// Any change also moves focus to the first entry, even if focus survived.
					// Example: with [A, B, C] focused on C and B deleted, focus becomes A.
					changed |= focus == null;
					if (changed)
						focus = (ShapeImpl) selected.getObject(0);
				}
				needsUpdate = false;
			}
			if (changed)
				listener.drawingSelectionChanged();
		} else {
			updateDeferred = true;
		}
	}

	void checkAllowChangesAll() throws EncryptionException {
		for (int i = 0; i < selected.getSize(); i++)
			drawing.getClient().checkAllowChanges((ShapeImpl) selected.getObject(i));

	}

	void checkSelection(ShapeImpl shape, short type) throws EncryptionException {
		drawing.getClient().checkAllowSelection(shape, type);
	}

	// Defers update() until the matching endUpdateLock().
	void beginUpdateLock() {
		if (updateLock++ == 0)
			updateDeferred = false;
	}

	/**
	 * Only the outermost release runs update, and only if a call was skipped while locked.
	 */
	void endUpdateLock() {
		if (--updateLock == 0 && updateDeferred)
			update();
	}

	/**
	 * All selected shapes are checked before any is deleted, so one refusal throws before anything
	 * changes; deletion runs under the update lock, and the final update runs even if none was
	 * deferred. The drawing lock is released on every exit.
	 */
	public void delete() throws EncryptionException, LocalizedException {
		getLock();
		try {
			checkAllowChangesAll();
			beginUpdateLock();
			try {
				for (int i = 0; i < selected.getSize(); i++) {
					ShapeImpl shape = (ShapeImpl) selected.getObject(i);
					shape.delete();
				}
			} finally {
				endUpdateLock();
			}
			update();
		} finally {
			releaseLock();
		}
	}

	public void getLock() {
		drawing.getLock();
	}

	public void releaseLock() {
		drawing.releaseLock();
	}
}
