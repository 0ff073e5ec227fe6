package app.binary;

/**
 * This class implements context local variables that are initialized
 * within the context when first accessed. Implementing classes
 * should override the {@link #initialValue(LockGroup) initialValue()} 
 * method to provide a value for lazy initialization of the slot 
 * within the accessed context.
 */
public abstract class ContextLocal {
    private int contextKey;

    protected ContextLocal() {
        // Each instance reserves its own slot id, so instances never share a slot.
        contextKey = LockGroup.nextId();
    }
    /**
     * Returns the value in the given context. If this context-local
     * does not have a value in the context, it is created 
     *
     * @param lg the context to access. May not be null.
     * @return the value stored in the context.
     */
    public final Object get(LockGroup lg) {
        // lg must not be null.
        Object val = lg.getSlot(contextKey);
        // A null initial value is not cached, so initialValue runs again on the next get.
        if(val == null) val = lg.setSlot(contextKey, initialValue(lg));
        return val;
    }

    protected abstract Object initialValue(LockGroup lg);

    /**
     * Holds a slot id reserved from the lock group.
     */
    public static class WithSet {
        /**
         * Reserves a slot id as soon as the instance is created.
         */
        private final int key = LockGroup.nextId();

        private class Handle {
        }
    }
}
