package app.binary;

/**
 * Copy strategies of arrays.
 */
public class CopyStrategies
{
    /**
     * The strategy of an array of copyable objects (see CopyableContainer.ArrayStrategy), with the
     * steps that pair a destination element already in place with its source, for a subclass that
     * reuses such elements instead of making new instances.
     */
    public static class ArrayStrategy extends CopyableContainer.ArrayStrategy
    {
        /**
         * Registers dst as the destination copy of src, as making a new instance would.
         */
        protected void copyStateIn(SharedCopyable src, SharedCopyable dst, CopyInfo info, boolean changeable)
        {
            src.applyDstCopy(dst, info, changeable);
        }

        /**
         * Lets dst prepare for the copy from src, as a copy does when it first pairs the two.
         */
        protected void copyStateOut(SharedCopyable dst, SharedCopyable src, CopyInfo info)
        {
            dst.onPrecopy(src, info);
        }
    }
}
