package app.binary;

//**************************************************************************
	//
	//    CopyHintObject
	//
	//**************************************************************************
	public class CopyHintObject extends SharedCopyable implements PointPainter
	{
	    
	    public CopyHintObject() {
	    }
	    
	    protected CopyHintObject(CopyHintObject source, CopyInfo info) {
	        super(source, info);
	    }
	    public int getCopyHint() {
	        return copyHint;
	    }
	    
	    /**
	     * Sets the copy hint. This object will be omitted from copy info with the same hint value.
	     * The initial value is <code>0</code>.
	     * @param copyHint
	     * @return The previous value
	     */
	    public int setCopyHint(int copyHint) {
	        // Returning the old value lets a caller restore it after a temporary change.
	        int previous = this.copyHint;
	        this.copyHint = copyHint;
	        return previous;
	    }
        /**
         * Hint compared with the copy info's hint to decide whether to skip a copy.
         */
        private int copyHint;
        /**
         * Returns true when the copy info carries the same hint as this object.
         */
        protected final boolean shouldSkipCopy(CopyInfo info) {
            // A null info never skips. The hint starts at 0, so an info with hint 0 skips every
            // object whose hint was never set.
            return info != null && copyHint == info.getHint();
        }
	}
