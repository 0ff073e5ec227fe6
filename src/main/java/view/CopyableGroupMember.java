/*
 * Funnels every phase of the copy lifecycle (new instance, destination set, precopy, copy and
 * dispose) into one dispatchCopy method, tagged with a CopyStrategy, so subclasses can handle all
 * phases by overriding that single method. The final hooks each pick a strategy and call
 * dispatchCopy. The base dispatchCopy then routes copy, destination-set and dispose back to
 * GroupMember's own handling. Destination-set takes a round trip: the source dispatches on the
 * target, and the target's default dispatch calls back into the source's private setDstCopyBase.
 */
package view;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyStrategy;
import app.binary.CopyTarget;
import app.binary.CopyableContainer;

public class CopyableGroupMember extends GroupMember
{
    
    /**
     * Class objects for the copy-callback parameter types, resolved by name once at class load.
     */
    private static Class[] classes;
    static Class constantsClass;
    static Class copyInfoClass;
    static Class copyStrategyClass;
    
    public CopyableGroupMember() {
    }
    
    protected CopyableGroupMember(final CopyableGroupMember copyableGroupMember, final CopyInfo copyInfo) {
        super(copyableGroupMember, copyInfo);
    }
    
    /**
     * Allocates the new object first, then runs the new-instance strategy on that object with this
     * one as the source.
     */
    protected final CopyableContainer sharedNewInstance(final CopyInfo copyInfo) {
        final CopyableGroupMember copyableGroupMember = (CopyableGroupMember)this.allocateInstance(copyInfo);
        copyableGroupMember.dispatchCopy(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());
        return copyableGroupMember;
    }
    
    /**
     * Override point for allocation; by default it uses GroupMember's instance creation.
     */
    protected CopyableContainer allocateInstance(final CopyInfo copyInfo) {
        return super.sharedNewInstance(copyInfo);
    }
    
    /**
     * When b is true and the target is non-null, the target dispatches with this as source, and
     * its default dispatch calls this object's setDstCopyBase, so GroupMember's handling still
     * runs. Otherwise, the call goes straight to the base.
     */
    protected final void onDstCopySet(final CopyTarget copyTarget, final CopyInfo copyInfo, final boolean b) {
        if (b && copyTarget != null) {
            ((CopyableGroupMember)copyTarget).dispatchCopy(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
        }
        else {
            super.onDstCopySet(copyTarget, copyInfo, b);
        }
    }
    
    private void setDstCopyBase(final CopyTarget copyTarget, final CopyInfo copyInfo, final boolean b) {
        super.onDstCopySet(copyTarget, copyInfo, b);
    }
    
    protected final void onPrecopy(final CopySource copySource, final CopyInfo copyInfo) {
        this.dispatchCopy(copySource, copyInfo, CopyStrategy.getPreCopyMethodStrategy());
    }
    
    protected final void sharedCopy(final CopySource copySource, final CopyInfo copyInfo) {
        this.dispatchCopy(copySource, copyInfo, CopyStrategy.getCopyMethodStrategy());
    }
    
    /**
     * Uses a one-off CopyInfo with this object as its own source, and releases it after dispatch.
     */
    protected final void sharedDispose2() {
        final CopyInfo copyInfo = CopyInfo.getCopyInfo();
        this.dispatchCopy(this, copyInfo, CopyStrategy.getDisposeMethodStrategy());
        copyInfo.release();
    }
    
    /**
     * A strategy for which isCopy, isSetDstCopy and isDispose are all false does nothing here, so
     * precopy and new-instance dispatches are no-ops unless a subclass handles them.
     */
    protected void dispatchCopy(final CopySource copySource, final CopyInfo copyInfo, final CopyStrategy copyStrategy) {
        final CopyableGroupMember copyableGroupMember = (CopyableGroupMember)copySource;
        if (copyStrategy.isCopy()) {
            super.sharedCopy(copySource, copyInfo);
        }
        else if (copyStrategy.isSetDstCopy()) {
            copyableGroupMember.setDstCopyBase(this, copyInfo, true);
        }
        else if (copyStrategy.isDispose()) {
            super.sharedDispose2();
        }
    }
    
    /**
     * A missing class becomes a NoClassDefFoundError that keeps the original exception as its
     * cause.
     */
    static Class classFor(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
    
    static {
        CopyableGroupMember.classes = new Class[] { (CopyableGroupMember.constantsClass != null) ? CopyableGroupMember.constantsClass : (CopyableGroupMember.constantsClass = classFor("app.binary.CopySource")), (CopyableGroupMember.copyInfoClass != null) ? CopyableGroupMember.copyInfoClass : (CopyableGroupMember.copyInfoClass = classFor("app.binary.CopyInfo")), (CopyableGroupMember.copyStrategyClass != null) ? CopyableGroupMember.copyStrategyClass : (CopyableGroupMember.copyStrategyClass = classFor("app.binary.CopyStrategy")) };
    }
}
