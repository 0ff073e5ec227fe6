package formula;

/** A public class that allows to implement a shared copyable object that knows
 * nothing about the copy process itself and calls a gang of inherited methods. */

public class SharedCopyable extends OperandUtil
        implements app.binary.CopyableObject
    {
    /**
     * Per-instance copy state, which the shared callback reaches through getHelper.
     */
    private final app.binary.CopyHandle copyHandle = new app.binary.CopyHandle();

    /* Returns whether the source object has a destination object */
    public final boolean hasDstCopy( app.binary.CopyInfo ai )
        { return copyHandle.hasDstCopy( this , ai , callback ); }

    /* Returns the destination object, if applicable */
    public app.binary.CopyTarget getDstCopy( app.binary.CopyInfo ai )
        { return copyHandle.getDstCopy( this , ai , callback ); }

    /** Sets the destination object. */
    protected final void setDstCopyInternal( app.binary.CopyTarget dj , app.binary.CopyInfo ai , boolean link )
        { copyHandle.setDstCopy( this , (app.binary.CopyableObject) dj , ai , link , callback ); }

    /** Sets the destination object. */
    public final void setDstCopy( app.binary.CopyTarget dj , app.binary.CopyInfo ai )
        { setDstCopyInternal( dj , ai , true ); }

    /** Is additionally called to set a new source */
    protected void applySetDstCopy( app.binary.CopyTarget dj , app.binary.CopyInfo ai , boolean link ) { }

    /** If overriden, needs to be customized. Return true to skip the normal copy mechanism */
    protected boolean copy( app.binary.CopyInfo ai ) { return false; }

    /** Creates a new instance through the base class */
    protected app.binary.CopyableContainer newSharedInstance( app.binary.CopyInfo ai ) { return super.newInstance( ai ); }

    /** Returns a new destination instance when copying this instance */
    public final app.binary.CopyableContainer newInstance( app.binary.CopyInfo ai )
        { return copy(ai) ? this : copyHandle.newInstance( this , ai , callback ); }

    /** Delegates to the base class implementation */
    protected final app.binary.CopySource copySharedBase( app.binary.CopyInfo ai )
        { return super.copySharedBase( ai ); }

    /**
     * The source's own copy hook decides. When it returns true the copy handle is skipped and
     * nothing is copied here; otherwise the source's handle is passed alongside this object's.
     */
    public final void copy( app.binary.CopySource y_ , app.binary.CopyInfo ai )
        {
        SharedCopyable cc = (SharedCopyable) y_;
        if (!cc.copy(ai)) copyHandle.copy( cc , this , cc.copyHandle , ai , callback );
        }

    /** Called to notify the object that it will be destroyed */
    public final void dispose() { copyHandle.dispose( this , callback ); }

    /** IMPLEMENT: Called before copying from a source */
    protected void precopyFrom( app.binary.CopySource y_ , app.binary.CopyInfo ai ) { }

    /** The base implementation: copy the base data */
    protected void copyFromBase( app.binary.CopySource y_ , app.binary.CopyInfo ai )
        { super.copy( y_ , ai ); }

    /** The base implementation: dispose the base data */
    protected void disposeShared( ) { super.dispose(); }

    /** IMPLEMENT: Can indicate to copy on demand ? */
    protected boolean canCopyOnDemand( app.binary.CopyInfo ai ) { return false; }

    /** IMPLEMENT: Called to create an on-demand copy */
    protected app.binary.CopyableObject createDstCopy( app.binary.CopyInfo ai ) { return null; }

    /** IMPLEMENT: For indicating the borrowing client */
    protected app.binary.CopyTarget getBorrowingClient2() { return null; }

    /**
     * One static callback serves every instance. Each method casts its argument to SharedCopyable,
     * so the copy handle must pass only objects of this class, or a ClassCastException follows.
     */
    private static app.binary.CopyHandle.Callback callback =
        new app.binary.CopyHandle.Callback()
            {
            @Override
            public app.binary.CopyHandle getHelper( app.binary.CopyableObject obj )
                    { return ((SharedCopyable) obj).copyHandle; }
            @Override
            public void onSetDstCopy( app.binary.CopyTarget target , app.binary.CopyableObject s , app.binary.CopyInfo ai , boolean link )
                { ((SharedCopyable) target).applySetDstCopy( s , ai , link ); }

            // Goes to the base class newInstance, not the final one here, which itself hands off
            // to the copy handle.
            @Override
            public app.binary.CopyableContainer sharedNewInstance( app.binary.CopyTarget target , app.binary.CopyInfo ai )
                { return ((SharedCopyable) target).newSharedInstance( ai ); }
            // Copies through the base class copy, not through the final copy of this class that
            // routes back into the copy handle.
            @Override
            public void sharedCopy( app.binary.CopySource s_ , app.binary.CopyableObject obj , app.binary.CopyInfo ai )
                { ((SharedCopyable) obj).copyFromBase( s_ , ai ); }
            // Disposes through the base class, not through the final dispose that calls the copy
            // handle.
            @Override
            public void sharedDispose( app.binary.CopyTarget dp )
                { ((SharedCopyable) dp).disposeShared(); }

            @Override
            public void precopy( app.binary.CopySource s_ , app.binary.CopyableObject obj , app.binary.CopyInfo ai )
                { ((SharedCopyable) obj).precopyFrom( s_ , ai ); }

            // On-demand copies stay off unless a subclass overrides canCopyOnDemand and
            // createDstCopy.
            @Override
            public boolean hasDstCopyOnDemand( app.binary.CopyTarget target , app.binary.CopyInfo ai )
                { return ((SharedCopyable) target).canCopyOnDemand( ai ); }
            @Override
            public app.binary.CopyableObject makeDstCopy( app.binary.CopyTarget target , app.binary.CopyInfo ai )
                { return ((SharedCopyable) target).createDstCopy( ai ); }

            @Override
            public app.binary.CopyTarget getBorrowingClient( app.binary.CopyTarget target )
                { return ((SharedCopyable) target).getBorrowingClient2(); }
            };
    }
