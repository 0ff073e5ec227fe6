package app.binary;

public class CopyHandle extends ChartData {
	/**
	 * Zero when nothing is registered. Validity is always checked through CopyInfo, never by
	 * comparing with zero.
	 */
	private long dstCopyHandle;	// handle of the registered destination copy
	private Copyable undoRef;	// source client kept for undo rollback

	public CopyHandle() {
		dstCopyHandle = 0;
		undoRef = null;
	}

	/**
	 * A clone starts unregistered and holds no undo reference.
	 */
	protected CopyHandle(CopyHandle cClone, CopyInfo info) {
		super(cClone,info);
		this.dstCopyHandle = 0;
		this.undoRef = null;
	}
	
	
	protected final Copyable helper() {
		return undoRef;
	}
	
	

	/**
	 * CopyHandle.Callback interface.
	 * <p>This interface is used by the CopyHandle class to interact with its client.</p>
	 */
	public abstract static class Callback {
		/**
		 * Return the CopyHandle associated with the input object.
		 */
		public abstract CopyHandle getHelper(Copyable type);
		
		/**
		 * Called when the output copy for the input is set.
		 */
		public abstract void onSetDstCopy(CopyTarget srcClient, Copyable dstClient, CopyInfo info, boolean tentative);

		/**
		 * A free instance of the same type of object.
		 */
		public abstract CopyableContainer sharedNewInstance(CopyTarget srcClient, CopyInfo info);

		/**
		 * Called before the shared copy when a new source/destination pair is registered.
		 */
		public abstract void precopy(CopySource src, Copyable dst, CopyInfo info);

		/**
		 * Shared state copy.
		 */
		public abstract void sharedCopy(CopySource src, Copyable dst, CopyInfo info);

		/**
		 * Dispose of the current object.
		 */
		public abstract void sharedDispose(CopyTarget dst);


		/**
		 * Return true if input has a copy available for the given parameters.
		 */
		public abstract boolean hasDstCopyOnDemand(CopyTarget input, CopyInfo info);

		/**
		 * Make a copy of the given input.
		 */
		public abstract Copyable makeDstCopy(CopyTarget input, CopyInfo info);


		public abstract CopyTarget getBorrowingClient(CopyTarget cContent);
	}


	/**
	 * Check whether this handle has a registered DstCopy.
	 */
	public final boolean hasDstCopy(Copyable dst, CopyInfo info, Callback callback) {
		// True when a copy is already registered or the callback can make one on demand.
		return info.isValidCopyHandle(this.dstCopyHandle) || callback.hasDstCopyOnDemand(dst,info);
	}

	/**
	 * Get the current DstCopy for this handle.
	 * <p>If there is no match for the input and there is a copy on demand for the input, choose the copy on demand.
	 */
	public final CopyTarget getDstCopy(Copyable dst, CopyInfo info, Callback callback) {
		// With no valid handle, an on-demand copy is made and registered. If none is made, the
		// lookup below still runs with the old handle.
		if (!info.isValidCopyHandle(this.dstCopyHandle)) {
			if (callback.hasDstCopyOnDemand(dst,info)) {
				Copyable cNew = callback.makeDstCopy(dst,info);
				if (cNew != null) {
					setDstCopy(dst,cNew,info,false,callback);	// cache the new copy
				}
			}
		}
		return info.getDstCopy(dstCopyHandle,dst);
	}

	/**
	 * Make a new copy of the given object within the copy protocol, unless one is already registered.
	 * @param src a non-null source object
	 * @param dstShallow a possibly null destination; not used
	 * @param info copy operation information object
	 * @param callback client to extract more information about an object
	 * @return the source during undo, else the registered or newly made copy.
	 */
	public final CopyTarget makeDstCopyForClient(Copyable src, CopyTarget dstShallow, CopyInfo info, Callback callback) {
		// During undo the source stands for its own copy and nothing is registered.
		if (info.isUndo()) {
			return src;
		}

		CopyTarget result;

		if (info.isValidCopyHandle(this.dstCopyHandle)) {			// already converted
			result = info.getDstCopy(this.dstCopyHandle,src);
		}
		else {
			CopyTarget next;
			Copyable cNew = callback.makeDstCopy(src,info);
			if (cNew != null) {
				setDstCopy(src,cNew,info,false,callback);	// cache the new copy
				next = cNew;
			}
			else next = null;
			// Null when the callback makes no copy. A new copy is registered with load set to
			// false.
			return next;
		}
		
		return (CopyTarget)result;
	}

	/**
	 * Associate the input and output objects for the current transaction.
	 */
	public final void setDstCopy(Copyable src, Copyable dst, CopyInfo info, boolean load, Callback callback) {
		if (info.isUndo()) {
			// Under undo the handle follows the hint. The callback fires only when the handle
			// changes, so repeated calls notify once.
			if (this.dstCopyHandle != info.getHint()) {
				this.dstCopyHandle = info.getHint();
				callback.onSetDstCopy(src,dst,info,load);
			}
		}
		else {
			// A source mapping to itself is never registered. An already valid handle is kept, so
			// the first registration wins.
			if (src != dst && !info.isValidCopyHandle(this.dstCopyHandle)) {
				this.dstCopyHandle = info.addDstCopy(src,dst);
				callback.onSetDstCopy(src,dst,info,load);
			}
		}
	}

	/**
	 * Construct a new object of the given type from a source object in a mirror protocol;
	 * in this case the type of the object does not change.
	 */
	public final Copyable newInstance(Copyable src, CopyInfo info, Callback callback) {
		Copyable dst;
		if (info != null && info.isUndoRollback() == true)
		{
			// Rollback reuses the reference kept by an earlier undo save instead of creating an
			// instance.
			this.dstCopyHandle = info.getHint();
			dst = undoRef;
		}
		else
		{
			dst = (Copyable)callback.sharedNewInstance(src,info);
			if (info != null)
			{
				if (info.isUndoSave())
				{
					this.dstCopyHandle = info.getHint();
					// The undo reference is set on the new copy's own handle, not on this one.
					callback.getHelper(dst).undoRef = src;
				}
				else if (!info.isValidCopyHandle(this.dstCopyHandle))
				{
					this.dstCopyHandle = info.addDstCopy(src,dst);
				}
			}
		}
		// Fires on every path, unlike setDstCopy.
		callback.onSetDstCopy(src,dst,info,false);
		return dst;
	}

	/**
	 * General copy operation. For cases where the source and destination type do not change.
	 */
	public final void copy(Copyable src, Copyable dst, CopyHandle cContent, CopyInfo info, Callback callback) {
		// Registration uses cContent's handle. precopy runs only when a pair is first registered
		// and always before sharedCopy. sharedCopy also runs when info is null.
		if (info != null) {
			if (info.isUndo()) {
				if (cContent.dstCopyHandle != info.getHint()) {
					cContent.dstCopyHandle = info.getHint();
					callback.onSetDstCopy(src,dst,info,false);
					callback.precopy(src,dst,info);
				}
			}
			else if (!info.isValidCopyHandle(cContent.dstCopyHandle)) {
				cContent.dstCopyHandle = info.addDstCopy(src,dst);
				callback.onSetDstCopy(src,dst,info,false);
				callback.precopy(src,dst,info);
			}
		}
		callback.sharedCopy(src,dst,info);
	}

	/**
	 * Dispose of the client unless an undo reference is held.
	 */
	public final void dispose(CopyTarget dst, Callback callback) {
		// Disposal is skipped while an undo reference is held.
		if (this.undoRef == null) {
			callback.sharedDispose(dst);
		}
	}

	/**
	 * Not supported here; subclasses override this.
	 */
	public CopyableContainer newInstance(CopyInfo info) {
		throw new UnsupportedOperationException();
	}
	
	public void copy(CopySource src,CopyInfo info) {
		super.copy(src,info);
	}

	/**
	 * Get the undo rollback state reference.
	 */
	public final Copyable getUndoRef(CopyInfo info) {
		// The info argument is ignored.
		return this.undoRef;
	}
	
	
	static Class findClass(String name) {
                Class result = null;
                try {
                        // Returns null after printing the stack trace when the class cannot be
                        // found.
                        result = Class.forName(name);
                } 
                catch (ClassNotFoundException e) {
                	e.printStackTrace();
                }
                return result;
	}
        
	// Parameter type lists for reflective calls.
	public static Class [] s_sharedNewInstanceArgs =
			new Class [] {
					CopyHandle.copyInfoClass == null
					? (CopyHandle.copyInfoClass = app.binary.CopyInfo.class)
					: CopyHandle.copyInfoClass
	};
	public static Class [] s_sharedCopyArgs =
			new Class [] {
					CopyHandle.constantsClass == null
					? (CopyHandle.constantsClass = app.binary.CopySource.class)
					: CopyHandle.constantsClass,
					CopyHandle.copyInfoClass == null
					? (CopyHandle.copyInfoClass = app.binary.CopyInfo.class)
					: CopyHandle.copyInfoClass
	};

	public static Class [] s_makeDstCopyArgs =
			new Class [] { CopyHandle.copyInfoClass == null ? (CopyHandle.copyInfoClass = app.binary.CopyInfo.class) : CopyHandle.copyInfoClass };
	
	static Class copyInfoClass, constantsClass;
}
