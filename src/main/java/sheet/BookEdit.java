/*
 * Records an undoable change to a book by snapshotting the book into a private copy when the edit
 * is built, then undoing and redoing by swapping the live book with that copy under the book's
 * lock, so one swap serves both directions. The constructors register the edit with the book, and
 * die unregisters it and releases the copy just once. The view-based constructor also keeps the
 * selected range and view state, which travel with the swap. An optional secondary undo is chained
 * around each swap, and static factories pick the concrete edit kind, resolving labels from
 * resource keys.
 */
package sheet;

import view.UndoableChange;

public abstract class BookEdit implements UndoableChange, FormulaVisitor {
	BookView2 view;
	Book book;
	String presentationName;
	/**
	 * Range captured at construction and passed as undo info on every copy this edit makes.
	 */
	RangeCopy selectedRange;
	StepHandler secondaryWorkbook;
	/**
	 * Snapshot of the book on the other side of this edit; replaced on each swap and released in
	 * die.
	 */
	Book copy;
	/**
	 * View state matching copy; exchanged with the live view state whenever the book is swapped.
	 */
	Object viewState;
	private UndoableChange secondaryUndo;
	/**
	 * Keeps die from unregistering the edit or releasing the copy a second time.
	 */
	private boolean disposed;

	protected BookEdit(BookView2 bookView, String undoType) {
		this.view = bookView;
		this.presentationName = undoType;
		this.book = this.view.getBook();
		// Read before the snapshot below because copyInto passes this range as undo info.
		this.selectedRange = this.view.getSelectedRange(null);
		this.book.registerEdit(this);
		this.copy = new Book(this.book.getGroup(), true);
		this.copyInto(this.copy, this.book, false);
		this.viewState = this.view.saveViewState(this.book.getNullCopyInfo());
	}

	/**
	 * Leaves view, selectedRange and viewState null, so swaps for this form touch only book
	 * contents.
	 */
	protected BookEdit(Book book) {
		this.book = book;
		this.book.registerEdit(this);
		this.copy = new Book(this.book.getGroup(), true);
		this.copyInto(this.copy, this.book, false);
	}

	protected short copyTypeFor(boolean undo) {
		return undo?(short)16385:(short)-32767;
	}

	/**
	 * Uses fresh options for each copy; the undo flag is true only when the live book is restored
	 * from the snapshot.
	 */
	protected void copyInto(Book dst, Book src, boolean undo) {
		CopyOptions options = new CopyOptions();
		options.setUndoInfo(this.selectedRange);
		options.setCopyType(this.copyTypeFor(undo));
		dst.copy(src, options);
	}

	// Swaps the book's current state with the saved copy; the previous state becomes the new copy.
	protected void cleanupAfterSwapError() {
		try {
			if(this.secondaryWorkbook != null) {
				this.secondaryWorkbook.saveStep();
			}

			// Captured before the book is overwritten so it reflects the state being swapped out;
			// stays null when there is no view.
			Object swap = this.view != null?this.view.saveViewState(this.book.getNullCopyInfo()):null;
			Book newCopy = new Book(this.book.getGroup(), true);
			// Must run before the restore below, which overwrites the live book this snapshot is
			// taken from.
			this.copyInto(newCopy, this.book, false);
			if(this.secondaryWorkbook != null) {
				this.secondaryWorkbook.rollbackStep();
			}

			this.copyInto(this.book, this.copy, true);
			// The old snapshot leaves its group before newCopy takes its place.
			this.copy.quitGroup();
			this.copy = newCopy;
			if(swap != null) {
				this.view.restoreViewState(this.viewState, this.book.getNullCopyInfo());
				this.viewState = swap;
			}

		} catch (RuntimeException e) {
			if(this.secondaryWorkbook != null) {
				this.secondaryWorkbook.cleanupAfterSwapError();
			}

			throw e;
		} catch (Error e) {
			if(this.secondaryWorkbook != null) {
				this.secondaryWorkbook.cleanupAfterSwapError();
			}

			throw e;
		}
	}

	public void die() {
		if(!this.disposed) {
			this.disposed = true;
			if(this.secondaryWorkbook != null) {
				this.secondaryWorkbook.die();
			}

			this.book.unregisterEdit(this);
			this.copy.quitGroup();
		}

	}

	public String getPresentationName() {
		return this.presentationName;
	}

	/**
	 * Redo runs the secondary change before the swap while undo runs it after, mirroring each
	 * other.
	 */
	public void redo() {
		try {
			this.book.getLock();
			if(this.secondaryUndo != null) {
				this.secondaryUndo.redo();
			}

			this.cleanupAfterSwapError();
		} finally {
			// The lock is released even when the swap or the secondary change throws.
			this.book.releaseLock();
		}

	}

	public void undo() {
		try {
			this.book.getLock();
			this.cleanupAfterSwapError();
			if(this.secondaryUndo != null) {
				this.secondaryUndo.undo();
			}
		} finally {
			this.book.releaseLock();
		}

	}

	public void setSecondaryUndo(UndoableChange secondaryUndo_) {
		this.secondaryUndo = secondaryUndo_;
	}

	public UndoableChange getSecondaryUndo() {
		return this.secondaryUndo;
	}

	/**
	 * Walks the snapshot rather than the live book, so formulas held only in the other state are
	 * reached too.
	 */
	public void visitAllFormulas(boolean formulasOnly_, boolean mergeAreas_, boolean strict_, short target_) throws InterruptedException {
		this.copy.visitAllFormulas(formulasOnly_, mergeAreas_, null, true, false, strict_, target_);
		if(this.secondaryWorkbook != null) {
			this.secondaryWorkbook.visitAllFormulas(formulasOnly_, mergeAreas_, strict_, target_);
		}

	}

	public static BookEdit getGlobalEdit(Book ti) {
		return new UndoableNameEdit(ti);
	}

	/**
	 * Looks the label up in the group's resources, then defers to the String overload.
	 */
	public static BookEdit getGlobalEdit(BookView2 bookView, int resourceKey) {
		return getGlobalEdit(bookView, SheetResources.getResources(bookView.getGroup()).getString(resourceKey));
	}

	public static BookEdit getGlobalEdit(BookView2 bookView, String undoType) {
		return new UndoableNameEdit(bookView, undoType);
	}

	public static BookEdit getRegionEdit(BookView2 bookView, int resourceKey) {
		return getRegionEdit(bookView, SheetResources.getResources(bookView.getGroup()).getString(resourceKey));
	}

	public static BookEdit getRegionEdit(BookView2 bookView, String name) {
		return new ViewStringRecord(bookView, name);
	}

	public static BookEdit getSheetEdit(BookView2 bookView, String name) {
		return new ControlCell(bookView, name);
	}

	public static BookEdit getNonCellEdit(BookView2 bookView, int resourceId, boolean leftToRight) {
		return getNonCellEdit(bookView, SheetResources.getResources(bookView.getGroup()).getString(resourceId), leftToRight);
	}

	public static BookEdit getNonCellEdit(BookView2 bookView, String label, boolean leftToRight) {
		return new UndoableAction(bookView, label, leftToRight);
	}
}
