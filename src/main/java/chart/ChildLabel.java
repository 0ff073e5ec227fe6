/*
 * Label whose parent, as returned by getParentLabel, is the main label of the chart that owns it.
 * Copying runs through LabelBase: sharedNewInstance builds a new ChildLabel with the copy
 * constructor, and sharedCopy leaves the work to the superclass.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class ChildLabel extends LabelBase {
    ChildLabel(final ChartImpl parentChart) {
        super(parentChart);
    }

    protected ChildLabel(final ChildLabel copyFrom, final CopyInfo copyDst) {
        super(copyFrom, copyDst);
    }

    @Override
    public CopyableContainer sharedNewInstance(final CopyInfo copyDst) {
        return new ChildLabel(this, copyDst);
    }

    @Override
    public void sharedCopy(final CopySource src, final CopyInfo copyDst) {
        super.sharedCopy(src, copyDst);
    }

    @Override
    LabelBase getParentLabel() {
        return this.owner.m_label;
    }
}
