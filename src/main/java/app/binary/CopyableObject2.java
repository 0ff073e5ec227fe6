package app.binary;

/**
 * Copy, pre-copy, dispose, new-instance and set-destination callbacks all pass through
 * applyStrategy, so a subclass overrides that one method.
 */
public class CopyableObject2 extends SharedCopyable {
    private static Class[] classes;

    public CopyableObject2() {
    }

    protected CopyableObject2(CopyableObject2 paramCopyableObject2, CopyInfo paramCopyInfo) {
        super(paramCopyableObject2, paramCopyInfo);
    }

    /**
     * allocateInstance builds the object, then the new-instance strategy runs on it. The base
     * applyStrategy does nothing for that strategy.
     */
    protected final CopyableContainer sharedNewInstance(CopyInfo paramCopyInfo) {
        CopyableObject2 localCopyableObject2 = (CopyableObject2)allocateInstance(paramCopyInfo);
        localCopyableObject2.applyStrategy(this, paramCopyInfo, CopyStrategy.getNewInstanceMethodStrategy());

        return localCopyableObject2;
    }

    protected CopyableContainer allocateInstance(CopyInfo paramCopyInfo) {
        return super.sharedNewInstance(paramCopyInfo);
    }

    /**
     * Only setting a non-null target goes through the target's applyStrategy. Clearing, or a null
     * target, goes straight to the base.
     */
    protected final void onDstCopySet(CopyTarget paramCopyTarget, CopyInfo paramCopyInfo,boolean paramBoolean) {
        if ((!paramBoolean) || (paramCopyTarget == null))
            super.onDstCopySet(paramCopyTarget, paramCopyInfo, paramBoolean);
        else
            ((CopyableObject2)paramCopyTarget).applyStrategy(this, paramCopyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
    }

    /**
     * Lets applyStrategy reach the base onDstCopySet without passing back through the override.
     */
    private final void setDstCopyDirect(CopyTarget paramCopyTarget, CopyInfo paramCopyInfo,boolean paramBoolean) {
        super.onDstCopySet(paramCopyTarget, paramCopyInfo, paramBoolean);
    }

    protected final void onPrecopy(CopySource paramCopySource, CopyInfo paramCopyInfo) {
        applyStrategy(paramCopySource, paramCopyInfo, CopyStrategy.getPreCopyMethodStrategy());
    }

    protected final void sharedCopy(CopySource paramCopySource, CopyInfo paramCopyInfo) {
        applyStrategy(paramCopySource, paramCopyInfo, CopyStrategy.getCopyMethodStrategy());
    }

    protected final void sharedDispose2() {
        CopyInfo localCopyInfo = CopyInfo.getCopyInfo();
        applyStrategy(this, localCopyInfo, CopyStrategy.getDisposeMethodStrategy());
        localCopyInfo.release();
    }

    /**
     * The source must be a CopyableObject2, or the cast throws. Strategies other than copy,
     * set-destination and dispose do nothing here.
     */
    protected void applyStrategy(CopySource source, CopyInfo info, CopyStrategy strategy)
    {
        CopyableObject2 localCopyableObject2 = (CopyableObject2)source;
        if (strategy.isCopy())
            super.sharedCopy(source, info);
        else if (strategy.isSetDstCopy())
            localCopyableObject2.setDstCopyDirect(this, info, true);
        else if (strategy.isDispose())
            super.sharedDispose2();
    }

    /**
     * Prints the stack trace and returns null when the class is missing, unlike classForName,
     * which throws.
     */
    public static Class loadClass(String paramString) {
    	try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localThrowable) {
            localThrowable.printStackTrace();
        }
        return null;
    }

    static
    {

        // Resolved when the class loads; a missing class fails that load with
        // NoClassDefFoundError.
        classes = new Class[] 
                              { CopyableObject2.constantsClass == null ? (CopyableObject2.constantsClass = classForName("app.binary.CopySource")) : CopyableObject2.constantsClass, 
                                CopyableObject2.copyInfoClass == null ? (CopyableObject2.copyInfoClass = classForName("app.binary.CopyInfo")) : CopyableObject2.copyInfoClass, 
                                CopyableObject2.copyStrategyClass == null ? (CopyableObject2.copyStrategyClass = classForName("app.binary.CopyStrategy")) : CopyableObject2.copyStrategyClass }; }
    
    static Class constantsClass;
    static Class copyInfoClass;
    static Class copyStrategyClass;
	static Class classForName(String paramString) {
		try {
			return Class.forName(paramString);
		} catch (ClassNotFoundException localClassNotFoundException) {

			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
		}
	}
}
