package app.binary;

/**
 * Base of the copyable containers. A copy is a new instance from newInstance, filled by copy;
 * subclasses override the two and keep the rest.
 */
public class ChartData extends ObjectUtil implements CopyableContainer {

    public ChartData() {
    }

    /**
     * Copy constructor for subclasses; the base has no state to take over.
     */
    protected ChartData(ChartData src, CopyInfo info) {
    }

    /**
     * Not supported here; subclasses that are copied override this.
     */
    public CopyableContainer newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    /**
     * The base has no state, so there is nothing to copy.
     */
    public void copy(CopySource src, CopyInfo info) {
    }

    public CopySource clone(CopyInfo info) {
        CopyableContainer copy = newInstance(info);
        copy.copy(this, info);
        return copy;
    }

    protected CopySource makeCopy2(CopyInfo info) {
        return clone(info);
    }

    public void clear() {
    }

    public void shrink() {
    }

    /**
     * Adapter that forwards the container calls to the enclosing object as well.
     */
    protected abstract class InnerAdapter extends ObjectUtil.InnerAdapter implements CopyableContainer {

        private final ChartData outer = ChartData.this;

        public CopyableContainer newInstance(CopyInfo info) {
            return (CopyableContainer)fromOuter(outer.newInstance(info));
        }

        public void copy(CopySource src, CopyInfo info) {
            // src must be an InnerAdapter or null, as in ObjectUtil.InnerAdapter.
            outer.copy((src != null) ? ((InnerAdapter)src).outer : null, info);
        }

        public void clear() {
            outer.clear();
        }

        public void shrink() {
            outer.shrink();
        }
    }
}
