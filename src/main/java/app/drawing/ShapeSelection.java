package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

/**
 * Keeps the shapes selected on one drawing, which of them has focus, and the selection type.
 * Public readers call update() first, so shapes deleted or regrouped since the last change are
 * replaced before they are reported.
 */
public class ShapeSelection extends SharedCopyable {

	boolean needsUpdate = true;

	/**
	 * Nesting depth of beginUpdateLock(). While it is above zero, update() only records that it
	 * was asked for.
	 */
	int updateLock = 0;

	boolean updateDeferred;

	final DrawingSelectionListener listener;

	short selectionType;

	ShapeSheet drawing;

	SparseArray selected = new SparseArray(ShapeImpl.class);

	ShapeImpl focus = null;

	public ShapeSelection(DrawingSelectionListener drawingselectionlistener) {
		listener = drawingselectionlistener;
		drawing = drawingselectionlistener.getDrawing();
	}

	protected ShapeSelection(ShapeSelection shapeselection, CopyInfo copyinfo) {
		super(shapeselection, copyinfo);
		listener = (DrawingSelectionListener) CopyUtil.getDstCopy(shapeselection.listener, copyinfo);
	}

	public CopyableContainer sharedNewInstance(CopyInfo copyinfo) {
		return new ShapeSelection(this, copyinfo);
	}

	public void sharedCopy(CopySource copysource, CopyInfo copyinfo) {
		ShapeSelection shapeselection = (ShapeSelection) copysource;
		selectionType = shapeselection.selectionType;
		super.sharedCopy(copysource, copyinfo);
		drawing = (ShapeSheet) CopyUtil.getDstCopy(shapeselection.drawing, copyinfo);
		selected.shallowCopy(shapeselection.selected, copyinfo);
		focus = (ShapeImpl) CopyUtil.getDstCopy(shapeselection.focus, copyinfo);
		// Undo copies keep the copied state as it is. Any other copy forces a recheck against the
		// copied drawing.
		if (!copyinfo.isUndo())
			needsUpdate = true;
	}

	public ShapeImpl[] getShapes() {
		update();
		ShapeImpl ashapeimpl[] = new ShapeImpl[selected.getSize()];
		// The backing array may be longer than the count, so only the first getSize() entries are
		// copied.
		System.arraycopy(selected.getObjects(), 0, ashapeimpl, 0, selected.getSize());
		return ashapeimpl;
	}

	/**
	 * Makes the shape the focus. It is appended only when not already selected, so the list never
	 * holds duplicates.
	 */
	private void addSelectedShape(ShapeImpl shapeimpl) {
		if (focus != shapeimpl && selected.find(shapeimpl) >= 0)
			focus = shapeimpl;

		if (focus != shapeimpl) {
			selected.add(focus = shapeimpl);
		} 
		
	}

	public void addSelection(ShapeImpl shapeimpl, short word0) throws EncryptionException {
		update();
		checkSelection(shapeimpl, word0);
		if (focus != shapeimpl || word0 != selectionType) {
			if (focus != null)
				focus.invalidate();
			addSelectedShape(shapeimpl);
			// The last argument tells the shape whether this is now a multiple selection.
			selectionType = shapeimpl.pickSelectionType(selectionType, word0, selected.getSize() > 1);
			shapeimpl.invalidate();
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

	public boolean isSelected(ShapeImpl shapeimpl) {
		update();
		return selected.find(shapeimpl) >= 0;
	}

	public void removeSelection(ShapeImpl shapeimpl, boolean flag) throws EncryptionException {
		update();
		// With flag set, a refused selection throws before anything is removed.
		if (flag)
			drawing.getClient().checkAllowSelection(shapeimpl, (short) 0);
		int i = selected.find(shapeimpl);
		if (i < 0)
			return;
		selected.delete(i, 1);
		// Focus passes to the first remaining shape, or to null when none remain.
		if (focus == shapeimpl)
			if (selected.isEmpty()) {
				focus = null;
				selectionType = 0;
			} else {
				(focus = (ShapeImpl) selected.getObject(0)).invalidate();
			}
		shapeimpl.invalidate();
		listener.drawingSelectionChanged();
	}

	public void setNeedsUpdate() {
		needsUpdate = true;
	}

	void invalidateSelected() {
		update();
		int i = selected.getSize();
		while (i-- > 0) {
			ShapeImpl shapeimpl = (ShapeImpl) selected.getObject(i);
			shapeimpl.invalidate();
		}
	}

	public void setFocus(ShapeImpl shapeimpl, short word0) throws EncryptionException {
		update();
		checkSelection(shapeimpl, word0);
		if (isSelected(shapeimpl)) {
			if (shapeimpl != focus) {
				focus.invalidate();
				focus = shapeimpl;
				focus.invalidate();
			}
		} else {
			setSelection(shapeimpl, word0);
		}
	}

	public void setSelection(ShapeImpl shapeimpl, short word0) throws EncryptionException {
		update();
		checkSelection(shapeimpl, word0);
		// When this shape is already the only selection with the same type, nothing changes and
		// the listener is not called.
		if (selected.getSize() != 1 || selected.getObject(0) != shapeimpl || selectionType != word0) {
			invalidateSelected();
			selected.clear();
			selected.add(focus = shapeimpl);
			selectionType = shapeimpl.pickSelectionType(selectionType, word0, false);
			shapeimpl.invalidate();
			listener.drawingSelectionChanged();
		}
	}

	public void update() {
		if (updateLock == 0) {
			boolean flag = false;
			if (needsUpdate) {
				// Drop shapes that are deleted or no longer top level, selecting their
				// top-level group or the shapes of a deleted group instead.
				int i = selected.getSize();
				// Walks backwards so deleting entry i does not shift the entries still to visit.
				// Shapes appended by addSelectedShape land past i and are not rechecked in this
				// pass.
				while (i-- > 0) {
					ShapeImpl shapeimpl = (ShapeImpl) selected.getObject(i);
					if (shapeimpl.deleted || !shapeimpl.isTopLevel()) {
						if (focus == shapeimpl) {
							selectionType = 0;
							focus = null;
						}
						GroupShapeImpl groupshapeimpl = null;
						if (!shapeimpl.isTopLevel())
							groupshapeimpl = shapeimpl.getParentGroupShape();
						selected.delete(i, 1);
						if (groupshapeimpl != null && groupshapeimpl.isTopLevel() && !groupshapeimpl.isPatriarchGroup())
							addSelectedShape(groupshapeimpl);
						if (shapeimpl.isGroup() && shapeimpl.deleted) {
							// The remaining shapes that share the deleted group's regroup id are
							// selected in its place.
							int j = shapeimpl.getRegroupID();
							for (int k = 0; k < drawing.getShapeCount(); k++) {
								ShapeImpl shapeimpl1 = drawing.getShapeImpl(k);
								if (shapeimpl1.getRegroupID() == j)
									addSelectedShape(shapeimpl1);
							}

						}
						flag = true;
					}
				}
				if (selected.isEmpty()) {
					flag |= selectionType != 0;
					selectionType = 0;
				} else {
					flag |= focus == null;
					// Any change in this pass moves focus to the first remaining shape, even if
					// the old focus survived.
					if (flag)
						focus = (ShapeImpl) selected.getObject(0);
				}
				needsUpdate = false;
			}
			if (flag)
				listener.drawingSelectionChanged();
		} else {
			updateDeferred = true;
		}
	}

	void checkAllowChangesAll() throws EncryptionException {
		for (int i = 0; i < selected.getSize(); i++)
			drawing.getClient().checkAllowChanges((ShapeImpl) selected.getObject(i));

	}

	void checkSelection(ShapeImpl shapeimpl, short word0) throws EncryptionException {
		drawing.getClient().checkAllowSelection(shapeimpl, word0);
	}

	// Defers update() until the matching endUpdateLock().
	void beginUpdateLock() {
		// Only the outermost begin clears the deferred flag, so nested locks share one pending
		// update.
		if (updateLock++ == 0)
			updateDeferred = false;
	}

	void endUpdateLock() {
		if (--updateLock == 0 && updateDeferred)
			update();
	}

	public void delete() throws EncryptionException, LocalizedException {
		getLock();
		try {
			// Every selected shape is checked before any is deleted, so one refusal leaves all of them
			// in place.
			checkAllowChangesAll();
			// Fix-ups are deferred so that deleting shapes in the loop cannot change the list being
			// walked.
			beginUpdateLock();
			try {
				for (int i = 0; i < selected.getSize(); i++) {
					ShapeImpl shapeimpl = (ShapeImpl) selected.getObject(i);
					shapeimpl.delete();
				}
			} finally {
				endUpdateLock();
			}
			// If endUpdateLock already ran a deferred update, needsUpdate is clear and this call does
			// nothing.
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
