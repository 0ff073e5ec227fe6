package app.binary;

/**
 * An interface for a container object that supports copy and rollback operations.
 */
public interface CopyableContainer extends CopySource {

	/**
	 * A single strategy instance shared by every user of this constant. Its saved copies are
	 * overwritten by each undo save made through it.
	 */
	ArrayStrategy s_arrayStrategy = new ArrayStrategy();

	/**
	 * Create a new instance of the same type.
	 */
	CopyableContainer newInstance(CopyInfo info);
	
	/**
	 * Copy the contents of another container into this one.
	 */
	void copy(CopySource src,CopyInfo info);

	/**
	 * Clear the contents of this container.
	 */
	void clear();

	/**
	 * Shrink the internal dynamic arrays to the minimum size required to hold the current elements.
	 */
	void shrink();
	
	/**
	 * Copy strategy for arrays of containers; keeps the source elements of an undo save for a later rollback.
	 */
	class ArrayStrategy extends SparseArray.StrategyImpl implements SparseArray.Strategy {
		/**
		 * Source elements kept by the last undo save, indexed like the array elements.
		 */
		private CopyableContainer copies[];
		
		public ObjectArray.Strategy getInstanceCopy() {
			// Each array copy gets its own strategy, so saved copies are not shared with the
			// source.
			return new ArrayStrategy();
		}

		public void deepNewInstance(Object srcElts [], Object dstElts [], int nElts, ObjectArray cls, int deadTag, CopyInfo info) {
			CopyableContainer trueSrcElts[] = (CopyableContainer [])srcElts;
			CopyableContainer trueDstElts[] = (CopyableContainer [])dstElts;
			ArrayStrategy clsStategy = (ArrayStrategy)((SparseArray) cls).getStrategy();
			// On undo rollback, destination slots take the objects preserved by the earlier undo
			// save. That save must have covered at least nElts elements.
			boolean copy = info != null && info.isUndoRollback();
			for (int i = 0; i < nElts; ++i) {
				CopyableContainer get = trueSrcElts[i];
				if (get == null) {
					trueDstElts[i] = null;
					continue;
				}
				if (copy) {
					// reuse the objects preserved for undo
					trueDstElts[i] = clsStategy.copies[i];
					continue;
				}
				CopyableContainer set = trueDstElts[i];
				// An existing destination is reused only when its class is exactly the same.
				// Otherwise a new instance is made.
				if (set == null || set.getClass() != get.getClass()) {
					set = get.newInstance(info);
					trueDstElts[i] = set;
				}
			}
		}
		
		public void deepCopy(Object srcElts [], Object dstElts [], int nElts, ObjectArray cls, int deadTag, CopyInfo info) {
			CopyableContainer trueSrcElts[] = (CopyableContainer [])srcElts;
			CopyableContainer trueDstElts[] = (CopyableContainer [])dstElts;
			boolean copy = info != null && info.isUndoRollback();
			if (copy) {
				// copy from preserved copies
				ArrayStrategy clsStategy = (ArrayStrategy)cls.getStrategy();
				for (int i = 0; i < nElts; ++i) {
					// Each destination slot receives the preserved object, which is then refilled
					// from the source. A null preserved slot stays null.
					CopyableContainer set = trueDstElts[i] = clsStategy.copies[i];
					if (set != null) {
						set.copy(trueSrcElts[i],info);
					}
				}
			} else {
				for (int i = 0; i < nElts; ++i) {
					CopySource get = (CopySource)trueSrcElts[i];
					
					// a null source gives a null destination
					if (get == null) {
						trueDstElts[i] = null;
						continue;
					}
					
					CopyableContainer set = trueDstElts[i];
					if (set != null && set.getClass() == get.getClass()) {
						set.copy(get,info);
					} else {
						dstElts[i] = get.clone(info);
					}
				}
				if (info != null && info.isUndoSave() && nElts > 0) {
					// The array only grows. A smaller save leaves older entries past nElts in
					// place.
					if (copies == null || nElts > copies.length) {
						copies = new CopyableContainer[nElts];
					}
					// preserve the elements of the source array for a later rollback
					System.arraycopy(trueSrcElts,0,copies,0,nElts);
				}
			}
		}
	}
}
