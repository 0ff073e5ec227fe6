/*
 * Point storage grows on demand: writing to a point past the end extends the list and creates
 * empty three-slot points for the gap. setName, setDataPointValue and any real change of count
 * call the owner's invalidate. Copying clones the point lists and the name, and maps the owner to
 * its counterpart in the copy destination.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CellValue;
import app.binary.SparseArray;

/**
 * Named list of data points, where each point is a SparseArray of CellValue values that starts with three
 * slots. Every change notifies the owner.
 */
class ValueSeries extends app.binary.ChartData {
    /**
     * After copy this is the destination counterpart of the source's owner, as looked up by
     * CopyUtil.getDstCopy.
     */
    private ChartData owner;
    private CellValue name;
    /**
     * Outer list indexed by point; each element is a SparseArray of CellValue indexed by value
     * slot.
     */
    private SparseArray pointValues;
    // element classes of the arrays, loaded on first use
    static Class arrayClass;
    static Class valueClass;

    ValueSeries(final ChartData owner) {
        this.owner = owner;
        this.pointValues = new SparseArray((ValueSeries.arrayClass == null) ? (ValueSeries.arrayClass = loadClass("app.binary.SparseArray")) : ValueSeries.arrayClass);
    }

    protected ValueSeries(final ValueSeries copyFrom, final CopyInfo copyDst) {
        // Sets none of this class's fields, so pointValues, name and owner stay null until copy
        // fills them.
        super(copyFrom, copyDst);
    }

    @Override
    public CopyableContainer newInstance(final CopyInfo copyDst) {
        return new ValueSeries(this, copyDst);
    }

    @Override
    public void copy(final CopySource src, final CopyInfo copyDst) {
        final ValueSeries copyFrom = (ValueSeries)src;
        this.pointValues = (SparseArray)CopyUtil.clone(copyFrom.pointValues, copyDst);
        this.name = (CellValue)CopyUtil.clone(copyFrom.name, copyDst);
        super.copy(src, copyDst);
        this.owner = (ChartData)CopyUtil.getDstCopy(copyFrom.owner, copyDst);
    }

    /**
     * Unlike the setter, this does not grow the list, so the point must already exist.
     */
    public CellValue getDataPointValue(final int point, final int index) {
        return (CellValue)this.getValueSeries(point).getObject(index);
    }

    public int getDataPointCount() {
        return this.pointValues.getSize();
    }

    public CellValue getName() {
        return this.name;
    }

    public void setDataPointCount(final int new_count) {
        final int old_count = this.getDataPointCount();
        // Equal counts do nothing and do not notify the owner. When the list shrinks, the loop
        // does not run.
        if (old_count != new_count) {
            this.pointValues.setSize(new_count, true);
            // Only the new indexes get a fresh three-slot point: going from 2 to 5 creates points
            // 2, 3 and 4.
            for (int i = old_count; i < new_count; ++i) {
                final SparseArray point = new SparseArray((ValueSeries.valueClass == null) ? (ValueSeries.valueClass = loadClass("app.binary.CellValue")) : ValueSeries.valueClass);
                point.setSize(3, true);
                this.pointValues.setObject(i, point);
            }
            this.invalidateOwner();
        }
    }

    public void setDataPointValue(final int point, final int index, final CellValue v) {
        // Writing to point 4 of a two-point series first grows it to 5 points, leaving points 2
        // and 3 empty; in that case the owner is invalidated twice.
        if (point >= this.getDataPointCount()) {
            this.setDataPointCount(point + 1);
        }
        this.getValueSeries(point).setObject(index, v);
        this.invalidateOwner();
    }

    public void setName(final CellValue v) {
        this.name = v;
        this.invalidateOwner();
    }

    private SparseArray getValueSeries(final int point) {
        return (SparseArray)this.pointValues.getObject(point);
    }

    private void invalidateOwner() {
        this.owner.invalidate();
    }

    /**
     * A missing class becomes an unchecked error that keeps the original exception as its cause.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
