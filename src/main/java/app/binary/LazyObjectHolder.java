/*
 * Holds one BorrowingCopyable, created on the first getObject call through the subclass's
 * createObject, and routes copying and disposal of the holder to that object. Whether the object
 * counts as shared depends on getCurrentClient. That method returns null here, so every path takes
 * the unshared branch unless a subclass supplies a client. Shared objects are copied per client
 * with makeDstCopyForClient, unshared ones get a new instance or a content copy, and a replaced
 * object is disposed through CopyUtil. Cloning, shallow copying and the deep and shared
 * new-instance routes throw UnsupportedOperationException.
 */
package app.binary;

public abstract class LazyObjectHolder extends SharedCopyable implements CopyableNode
{
    public final BorrowingCopyable getObject()
    {
        if (lazyObject == null)
            lazyObject = createObject();
        return lazyObject;
    }

    public final boolean hasObject()
    {
        return lazyObject != null;
    }

    /**
     * Unlike getObject, this never creates the object.
     */
    public final BorrowingCopyable getObjectIfThere()
    {
        return lazyObject;
    }

    protected abstract BorrowingCopyable createObject();

    public void clear()
    {
        // Drops the reference without disposing the object; deepClear disposes first.
        lazyObject = null;
        super.clear();
    }

    public void deepClear()
    {
        dispose();
        clear();
    }

    protected void sharedDispose2()
    {
        // A shared object is disposed only by the client that borrowed it.
        if (lazyObject != null && (!isSharedObject() || getCurrentClient() == lazyObject.getBorrowingClient()))
            lazyObject.dispose();
    }

    public final CopyableContainer deepNewInstance(CopyInfo ci)
    {
        throw new UnsupportedOperationException();
    }

    protected CopyableContainer sharedNewInstance(CopyInfo ci)
    {
        throw new UnsupportedOperationException();
    }

    public CopySource shallowClone(CopyInfo ci)
    {
        throw new UnsupportedOperationException();
    }

    public CopySource directClone(CopyInfo ci)
    {
        throw new UnsupportedOperationException();
    }

    protected void onDstCopySet(CopyTarget dst, CopyInfo ci, boolean force)
    {
        LazyObjectHolder copy = (LazyObjectHolder)dst;
        // A shared object that already has a copy reuses it; one that has none gets it made for
        // its client when the holder is copied. Otherwise the copy's own object, created if
        // absent, is recorded as our destination.
        if (force && lazyObject != null)
            if (isSharedObject())
            {
                if (lazyObject.hasDstCopy(ci))
                    copy.lazyObject = (BorrowingCopyable)lazyObject.getDstCopy(ci);
            }
            else
                lazyObject.setDstCopy(copy.getObject(), ci);
        super.onDstCopySet(dst, ci, force);
    }

    protected void onPrecopy(CopySource src, CopyInfo ci)
    {
        LazyObjectHolder source = (LazyObjectHolder)src;
        // The source's object is recorded as copied into this holder's object, which is created
        // here if absent, before the superclass step runs.
        if (source.lazyObject != null && !isSharedObject())
            source.lazyObject.setDstCopy(getObject(), ci);
        super.onPrecopy(src, ci);
    }

    public void preallocateForCopy(CopySource src, CopyInfo ci)
    {
        LazyObjectHolder source = (LazyObjectHolder)src;
        BorrowingCopyable original = lazyObject;
        // Records this holder as the source's copy before the object is replaced.
        source.applyDstCopy(this, ci, false);
        BorrowingCopyable lazyObjectDst = source.lazyObject;
        if (lazyObjectDst == null)
            lazyObject = null;
        else
        if (isSharedObject())
            lazyObject = (BorrowingCopyable)lazyObjectDst.makeDstCopyForClient(getCurrentClient(), ci);
        else
            lazyObject = (BorrowingCopyable)lazyObjectDst.newInstance(ci);
        // Disposes the object this holder had before, unless it was kept.
        if (original != lazyObject)
            CopyUtil.dispose(original, ci);
    }

    protected void sharedCopy(CopySource src, CopyInfo ci)
    {
        LazyObjectHolder source = (LazyObjectHolder)src;
        BorrowingCopyable original = lazyObject;
        BorrowingCopyable lazyObjectSrc = source.lazyObject;
        if (lazyObjectSrc == null)
            lazyObject = null;
        else
        if (isSharedObject() && !ci.isUndo())
            lazyObject = (BorrowingCopyable)lazyObjectSrc.makeDstCopyForClient(getCurrentClient(), ci);
        else
        if (isSharedObject())
            // an undo keeps the state of the object, which a rollback puts back in the object itself
            lazyObject = (BorrowingCopyable)lazyObjectSrc.clone(ci);
        else
            getObject().copy(source.getObject(), ci);
        // The superclass copy runs after the new object is in place, and the replaced object is
        // disposed only after that.
        super.sharedCopy(src, ci);
        if (original != lazyObject)
            CopyUtil.dispose(original, ci);
    }

    public void shallowCopy(CopySource src, CopyInfo ci)
    {
        throw new UnsupportedOperationException();
    }

    protected final boolean isSharedObject()
    {
        return getCurrentClient() != null;
    }

    protected CopyTarget getCurrentClient()
    {
        return null;
    }

    public void directCopy(CopySource src, CopyInfo ci)
    {
        LazyObjectHolder source = (LazyObjectHolder)src;
        source.applyDstCopy(this, ci, false);
        // Both holders then point to the same object; nothing is copied.
        lazyObject = source.lazyObject;
    }

    public void setObject(BorrowingCopyable value)
    {
        // Replaces the reference without disposing the previous object.
        lazyObject = value;
    }

    private BorrowingCopyable lazyObject;
}
