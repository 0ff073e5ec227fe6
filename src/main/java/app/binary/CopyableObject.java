/*
 * Routes the copy lifecycle of an object (new instance, copy, set-destination copy, dispose)
 * through one overridable dispatcher, copyWithStrategy, which picks the superclass step from flags
 * on the CopyStrategy it is given. Each entry point fetches a fixed strategy from CopyStrategy and
 * hands it to the dispatcher, so a subclass can override copyWithStrategy alone to see every
 * operation.
 */
package app.binary;

public class CopyableObject extends CopyableIndexedObject {
    private static Class[] classes;
    static Class constantsClass;
    static Class copyInfoClass;
    static Class copyStrategyClass;
    
    public CopyableObject() {
    }
    
    protected CopyableObject(final CopyableObject copyableObject, final CopyInfo copyInfo) {
        super(copyableObject, copyInfo);
    }
    
    @Override
    protected final CopyableContainer sharedNewInstance(final CopyInfo copyInfo) {
        // The new object, not this one, runs the new-instance strategy with this as source; a
        // strategy flagged as none of copy, set-destination copy or dispose makes the shown
        // dispatcher do nothing.
        final CopyableObject copyableObject = (CopyableObject)this.newInstanceEx(copyInfo);
        copyableObject.copyWithStrategy(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());
        return copyableObject;
    }
    
    protected CopyableContainer newInstanceEx(final CopyInfo copyInfo) {
        return super.sharedNewInstance(copyInfo);
    }
    
    @Override
    protected final void copyExtraState(final CopyTarget copyTarget, final CopyInfo copyInfo) {
        // A non-null target dispatches with this as source; its dispatcher calls back
        // applySetDstCopy on this object, which runs the superclass step with the original target,
        // so the target's override sees the operation first.
        if (copyTarget != null) {
            ((CopyableObject)copyTarget).copyWithStrategy(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
        }
        else {
            super.copyExtraState(copyTarget, copyInfo);
        }
    }
    
    private final void applySetDstCopy(final CopyTarget copyTarget, final CopyInfo copyInfo, final boolean b) {
        super.copyExtraState(copyTarget, copyInfo);
    }
    
    protected final void sharedCopy(final CopySource copySource, final CopyInfo copyInfo) {
        this.copyWithStrategy(copySource, copyInfo, CopyStrategy.getCopyMethodStrategy());
    }
    
    @Override
    protected final void disposeBase() {
        final CopyInfo copyInfo = CopyInfo.getCopyInfo();
        this.copyWithStrategy(this, copyInfo, CopyStrategy.getDisposeMethodStrategy());
        copyInfo.release();
    }
    
    /**
     * Flags are tested in the order copy, set-destination copy, dispose, and only the first that
     * holds runs; a source that is not a CopyableObject makes the cast throw ClassCastException.
     */
    protected void copyWithStrategy(final CopySource copySource, final CopyInfo copyInfo, final CopyStrategy copyStrategy) {
        final CopyableObject copyableObject = (CopyableObject)copySource;
        if (copyStrategy.isCopy()) {
            super.sharedCopy(copySource, copyInfo);
        }
        else if (copyStrategy.isSetDstCopy()) {
            copyableObject.applySetDstCopy(this, copyInfo, true);
        }
        else if (copyStrategy.isDispose()) {
            super.disposeBase();
        }
    }
    
    /**
     * The array strategy of copyable objects: that of IndexedItem, which the copyable base's
     * would otherwise make ambiguous.
     */
    public static class ArrayStrategy extends IndexedItem.ArrayStrategy {
    }

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
    
    static {
        // Each class is resolved by name once and cached in its field; a missing class surfaces as
        // NoClassDefFoundError.
        CopyableObject.classes = new Class[] { (CopyableObject.constantsClass == null) ? (CopyableObject.constantsClass = loadClass("app.binary.CopySource")) : CopyableObject.constantsClass, (CopyableObject.copyInfoClass == null) ? (CopyableObject.copyInfoClass = loadClass("app.binary.CopyInfo")) : CopyableObject.copyInfoClass, (CopyableObject.copyStrategyClass == null) ? (CopyableObject.copyStrategyClass = loadClass("app.binary.CopyStrategy")) : CopyableObject.copyStrategyClass };
    }
}
