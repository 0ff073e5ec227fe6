/*
 * Lazily recomputed state tied to a RangeCopy: clear, invalidate and unhook mark it dirty, and
 * validate runs onValidate only while dirty.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.SharedCopyable;

public abstract class ValidatedHook extends SharedCopyable implements RangeFormulaHost {
	/**
	 * Set during onValidate so a nested validate call returns at once instead of recursing.
	 */
	private boolean hooked = false;
	private boolean dirty = false;
	private RangeCopy rangeCopy;

	protected ValidatedHook(RangeCopy rangeCopy) {
		this.rangeCopy = rangeCopy;
	}

	public void clear() {
		super.clear();
		this.dirty = true;
	}

	protected void sharedCopy(CopySource src, CopyInfo wb) {
		this.dirty = ((ValidatedHook)src).dirty;
		super.sharedCopy(src, wb);
	}

	public final RangeCopy getSSRange() {
		return this.rangeCopy;
	}

	public final void invalidate() {
		this.dirty = true;
	}

	public final void invalidateSSRange() {
		this.rangeCopy.setNeedsHooked();
	}

	public final boolean isControlling() {
		return this.rangeCopy.getControllingHook() == this;
	}

	protected abstract void onValidate();

	public final void unhook() {
		this.invalidate();
	}

	public final void validate() {
		this.onBeforeValidate();
		// onBeforeValidate still runs even when nothing is dirty or a validation is already in
		// progress.
		if(!this.dirty || this.hooked) {
			return;
		}

		this.hooked = true;
		try {
			this.onValidate();
			// Dirty is cleared only if onValidate returns normally, so a failure leaves the hook
			// to be validated again.
			this.dirty = false;
		} finally {
			this.hooked = false;
		}
	}

	protected void onBeforeValidate() {
	}
}
