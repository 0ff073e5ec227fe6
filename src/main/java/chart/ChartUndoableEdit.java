/*
 * Undo step for a chart that works by swapping whole chart states. The constructor copies the
 * target chart into a private snapshot. Undo and redo both call swapState, which exchanges the
 * live chart's content with the snapshot, so one toggle serves both directions. die clears both
 * references, so undo and redo may only be called before it.
 */
package chart;

import view.UndoableChange;

public class ChartUndoableEdit implements UndoableChange {
    private ChartImpl working;
    private ChartImpl target;
    private String presentationName;

    public ChartUndoableEdit(final ChartImpl toCopy, final String group) {
        this.target = toCopy;
        (this.working = new ChartImpl()).copy(this.target);
        this.presentationName = group;
    }

    @Override
    public void die() {
        this.working = null;
        this.target = null;
    }

    @Override
    public String getPresentationName() {
        return this.presentationName;
    }

    @Override
    public void redo() {
        this.swapState();
    }

    @Override
    public void undo() {
        this.swapState();
    }

    /**
     * No secondary undo is kept: this setter ignores its argument and getSecondaryUndo always
     * returns null.
     */
    @Override
    public void setSecondaryUndo(final UndoableChange secondary) {
    }

    @Override
    public UndoableChange getSecondaryUndo() {
        return null;
    }

    public static ChartUndoableEdit getUndoableEdit(final Chart source, final int groupId) {
        // The presentation name is looked up by id in the resource strings of the chart's group
        // before the edit is built.
        return getUndoableEdit(source, ChartResources.getResources(source.getGroup()).getString(groupId));
    }

    public static ChartUndoableEdit getUndoableEdit(final Chart source, final String group) {
        return new ChartUndoableEdit((ChartImpl)source, group);
    }

    /**
     * Swaps through a temporary chart: the live state goes to tmp, the snapshot goes into the live
     * chart, then tmp goes into the snapshot. Without tmp, the live state would be overwritten
     * before it reached the snapshot. The copies run between getLock and releaseLock on the live
     * chart.
     */
    private void swapState() {
        this.target.getLock();
        final ChartImpl tmp = new ChartImpl();
        tmp.copy(this.target);
        this.target.copy(this.working);
        this.working.copy(tmp);
        this.target.releaseLock();
    }
}
