/*
 * Routes copying, disposal and destination-copy tracking through inherited CopyHandle helpers,
 * passing one static callback that forwards each step back to protected hooks on the
 * SharedCopyable involved. The public entry points are final, so subclasses change behaviour by
 * overriding hooks such as sharedCopy, sharedNewInstance, shouldSkipCopy and makeDstCopy2. When
 * shouldSkipCopy is true for a CopyInfo, newInstance returns this object and copy does nothing.
 * InnerAdapter offers the same destination-copy calls on an inner object by forwarding them to the
 * enclosing instance.
 */
package app.binary;

/**
 * Copyable handle whose copy handling is delegated through a shared callback.
 */
public class SharedCopyable extends CopyHandle implements BorrowingCopyable{

    /**
     * One callback instance is shared by all objects; each method casts the handle or dst it
     * receives to SharedCopyable, so any other type fails with ClassCastException.
     */
    private static CopyHandle.Callback hasDstCopy = new CopyHandle.Callback() 
    {
        public void sharedCopy(CopySource src, Copyable dst, CopyInfo info) 
        {
            ((SharedCopyable)dst).sharedCopy(src, info);
        }

        public void sharedDispose(CopyTarget handle) 
        {
            ((SharedCopyable)handle).sharedDispose2();
        }

        public boolean hasDstCopyOnDemand(CopyTarget handle, CopyInfo info) 
        {
            return ((SharedCopyable)handle).hasDstCopyOnDemand2(info);
        }

        public CopyTarget getBorrowingClient(CopyTarget handle) {
            return ((SharedCopyable)handle).getBorrowingClient();
        }

        public Copyable makeDstCopy(CopyTarget handle, CopyInfo info) 
        {
            return ((SharedCopyable)handle).makeDstCopy2(info);
        }

        public CopyHandle getHelper(Copyable dst) 
        {
            return (SharedCopyable)dst;
        }

        public void onSetDstCopy(CopyTarget handle, Copyable dst, CopyInfo info, boolean indep) 
        {
            ((SharedCopyable)handle).onDstCopySet(dst, info, indep);
        }

        public CopyableContainer sharedNewInstance(CopyTarget h, CopyInfo info) 
        {
            return ((SharedCopyable)h).sharedNewInstance(info);
        }

        public void precopy(CopySource src, Copyable dst, CopyInfo info) 
        {
            ((SharedCopyable)dst).onPrecopy(src, info);
        }
    };

    public SharedCopyable() {
    }

    protected SharedCopyable(SharedCopyable src, CopyInfo info) {
        super(src, info);
        // After the inherited copy constructor runs, the new object is registered as the source's
        // destination copy for this info, flagged not changeable.
        src.applyDstCopy(this, info, false);
    }

    public final boolean hasDstCopy(CopyInfo info) {
        return hasDstCopy(this, info, hasDstCopy);
    }
    public CopyTarget getDstCopy(CopyInfo info) {
        return getDstCopy(this, info, hasDstCopy);
    }

    protected final void applyDstCopy(CopyTarget dst, CopyInfo info, boolean changeable) {
        // A null dst is still passed on unless copying is skipped for this info; a non-null dst is
        // always passed on.
        if(dst != null || !shouldSkipCopy(info))
            setDstCopy(this, (Copyable)dst, info, changeable, hasDstCopy);
    }
    public final void setDstCopy(CopyTarget other, CopyInfo info) {
        applyDstCopy(other, info, true);
    }

    protected void onDstCopySet(CopyTarget other, CopyInfo info, boolean changeable) {}

    /** Tells whether copying should be skipped for the given info;
     * false by default.
     */
    protected boolean shouldSkipCopy(CopyInfo info) {
        return false;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info) {
        return super.newInstance(info);
    }
    public final CopyableContainer newInstance(CopyInfo info) {
        // When copying is skipped, callers get this same object back instead of a new instance.
        return shouldSkipCopy(info) ? this : newInstance(this, info, hasDstCopy);
    }

    protected final CopySource makeCopy2(CopyInfo info) {
        return super.makeCopy2(info);
    }
    public final void copy(CopySource src, CopyInfo info) {
        final SharedCopyable ssHdl = (SharedCopyable)src;
        // Whether to skip is decided by the source, not by this object.
        if(!ssHdl.shouldSkipCopy(info))
          copy(ssHdl, this, ssHdl, info, hasDstCopy);
    }

    public final void dispose() {
        dispose(this, hasDstCopy);
    }

    protected void onPrecopy(CopySource other, CopyInfo info) {}

    /**
     * Hook reached through the callback; by default it runs the inherited copy, which the final
     * copy method never calls directly.
     */
    protected void sharedCopy(CopySource src, CopyInfo info) {
        super.copy(src, info);
    }

    protected void sharedDispose2() {
      super.dispose();
    }

    /**
     * By default no destination copy is made on demand, and makeDstCopy2 returns null.
     */
    protected boolean hasDstCopyOnDemand2(CopyInfo info) {
        return false;
    }

    protected Copyable makeDstCopy2(CopyInfo info) {
        return null;
    }

    /** Returns the client for which a copy was made.
     * @return null by default
     */
    public CopyTarget getBorrowingClient() {
        return null;
    }

    public final CopyTarget makeDstCopyForClient(CopyTarget client, CopyInfo info) {
        return makeDstCopyForClient(this, client, info, hasDstCopy);
    }

    /**
     * Each adapter is bound at construction to the enclosing SharedCopyable and forwards
     * destination-copy calls to it, converting results back with fromOuter.
     */
    public abstract class InnerAdapter extends ChartData.InnerAdapter implements BorrowingCopyable {

        private final SharedCopyable outer;

        private SharedCopyable getOuter() {
            return this.outer;
        }

        public CopyTarget makeDstCopyForClient(CopyTarget client, CopyInfo info) {
            return (InnerAdapter)fromOuter(this.outer.makeDstCopyForClient(client, info));
        }

        /** Returns the client for which a copy was made.
         * @return null by default
         */
        public CopyTarget getBorrowingClient() {
            return null;
        }

        public boolean hasDstCopy(CopyInfo info) {
            return this.outer.hasDstCopy(info);
        }
        public CopyTarget getDstCopy(CopyInfo info) {
            return (InnerAdapter)fromOuter(this.outer.getDstCopy(info));
        }
        public void setDstCopy(CopyTarget dst, CopyInfo info) {
            // The destination must itself be an InnerAdapter; its enclosing object becomes the
            // outer's destination copy, and null is passed on as null.
            this.outer.setDstCopy(dst != null?((InnerAdapter)dst).getOuter():null, info);
        }

        protected InnerAdapter() {
            this.outer = SharedCopyable.this;
        }

    }


}
