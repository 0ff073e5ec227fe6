/*
 * Routes the copy hooks of SharedCopyable through one applyStrategy method, passing a CopyStrategy
 * that names the step: new instance, pre-copy, copy, destination-copy setup or dispose. The base
 * applyStrategy forwards copy and dispose to the superclass. It turns a destination-copy setup
 * into a call back on the source. Subclasses can override applyStrategy or allocateInstance to
 * change a single step.
 */
package app.binary;

public class CopyableObject2 extends SharedCopyable {
    private static Class[] classes;

    public CopyableObject2() {
    }

    protected CopyableObject2(CopyableObject2 src, CopyInfo info) {
        super(src, info);
    }

    protected final CopyableContainer sharedNewInstance(CopyInfo info) {
        // allocateInstance defaults to the superclass's instance creation; the new copy then
        // receives the new-instance step with this as source.
        CopyableObject2 copy = (CopyableObject2)allocateInstance(info);
        copy.applyStrategy(this, info, CopyStrategy.getNewInstanceMethodStrategy());

        return copy;
    }

    protected CopyableContainer allocateInstance(CopyInfo info) {
        return super.sharedNewInstance(info);
    }

    protected final void onDstCopySet(CopyTarget other, CopyInfo info,boolean changeable) {
        // With a changeable, non-null destination, the destination's applyStrategy handles the
        // step, and in the base version it calls setDstCopyDirect back on this source.
        if ((!changeable) || (other == null))
            super.onDstCopySet(other, info, changeable);
        else
            ((CopyableObject2)other).applyStrategy(this, info, CopyStrategy.getSetDstCopyMethodStrategy());
    }

    private final void setDstCopyDirect(CopyTarget other, CopyInfo info,boolean changeable) {
        super.onDstCopySet(other, info, changeable);
    }

    protected final void onPrecopy(CopySource src, CopyInfo info) {
        applyStrategy(src, info, CopyStrategy.getPreCopyMethodStrategy());
    }

    protected final void sharedCopy(CopySource src, CopyInfo info) {
        applyStrategy(src, info, CopyStrategy.getCopyMethodStrategy());
    }

    protected final void sharedDispose2() {
        // The dispose step runs against a CopyInfo fetched here and released once applyStrategy
        // returns.
        CopyInfo info = CopyInfo.getCopyInfo();
        applyStrategy(this, info, CopyStrategy.getDisposeMethodStrategy());
        info.release();
    }

    protected void applyStrategy(CopySource source, CopyInfo info, CopyStrategy strategy)
    {
        // The cast runs for every strategy, so the source must be a CopyableObject2 even for
        // dispose, where it is this.
        CopyableObject2 srcObject = (CopyableObject2)source;
        if (strategy.isCopy())
            super.sharedCopy(source, info);
        else if (strategy.isSetDstCopy())
            srcObject.setDstCopyDirect(this, info, true);
        else if (strategy.isDispose())
            super.sharedDispose2();
    }

    public static Class loadClass(String name) {
    	try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Unlike classForName, a missing class is printed and reported as null.
            e.printStackTrace();
        }
        return null;
    }

    static
    {

        // The three cached fields have no initializers, so the values set here remain after class
        // initialization.
        classes = new Class[] 
                              { CopyableObject2.constantsClass == null ? (CopyableObject2.constantsClass = classForName("app.binary.CopySource")) : CopyableObject2.constantsClass, 
                                CopyableObject2.copyInfoClass == null ? (CopyableObject2.copyInfoClass = classForName("app.binary.CopyInfo")) : CopyableObject2.copyInfoClass, 
                                CopyableObject2.copyStrategyClass == null ? (CopyableObject2.copyStrategyClass = classForName("app.binary.CopyStrategy")) : CopyableObject2.copyStrategyClass }; }
    
    static Class constantsClass;
    static Class copyInfoClass;
    static Class copyStrategyClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {

			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
