/*
 * Selection wrapper for the data labels of one series' points. It keeps a typed list of
 * PointDataLabel objects for hit outlines. Format, delete and the selected item all go to the
 * single series-level data label, reached through the SeriesPoints owner. The selection is
 * paintable only while the owner reports at least one visible label, and it can never be dragged.
 */
package chart;

import app.binary.LocalizedException;
import app.binary.ObjectArray;
import app.paint.Region;

class DataLabelCollection implements ChartSelection {
    SeriesPoints owner;
    private ObjectArray labels;
    /**
     * Element class of the label list, loaded by name the first time an instance is built and
     * cached for later instances.
     */
    static Class dataLabelClass;

    DataLabelCollection() {
        this.labels = new ObjectArray((DataLabelCollection.dataLabelClass == null) ? (DataLabelCollection.dataLabelClass = loadClass("chart.PointDataLabel")) : DataLabelCollection.dataLabelClass);
    }

    int getCount() {
        return this.labels.getSize();
    }

    ObjectArray getLabels() {
        return this.labels;
    }

    PointDataLabel labelAt(final int index) {
        return (PointDataLabel)this.labels.getObject(index);
    }

    /**
     * Must be set before any selection method is used, since they all go through owner.
     */
    void setOwner(final SeriesPoints owner) {
        this.owner = owner;
    }

    private DataLabel3 seriesDataLabel() {
        return this.owner.m_series.getDataLabel();
    }

    @Override
    public Draggable createSelectionDraggable(final Selection mouser) {
        return null;
    }

    @Override
    public void delete() {
        this.seriesDataLabel().delete();
    }

    @Override
    public void getAPISelectionParams(final int[] p) {
        this.owner.getAPISelectionParams(p);
    }

    @Override
    public void getSelectionRgn(final Region reg) {
        // Walks the labels from last to first; the add call sits in the loop's update clause, so
        // it runs after each decrement. With a count of 2: the test moves i to 1 and labelAt(1) is
        // added, then the test moves i to 0 and labelAt(0) is added, then the test fails. An empty
        // collection adds nothing.
        for (int i = this.getCount(); i-- > 0; SelectionState.addSideMidPoints(reg, this.labelAt(i))) {}
    }

    @Override
    public DataPointFormat getSelectedFormat() {
        return this.seriesDataLabel().getFormat();
    }

    @Override
    public Object getSelectedItem() {
        return this.seriesDataLabel();
    }

    @Override
    public String getSelectedTip() {
        return null;
    }

    @Override
    public short getSelectedType() {
        // Type code 10, the code that SelectionState2.validate maps to m_bSelSeriesDataPointLabel.
        return 10;
    }

    @Override
    public boolean isSelectionDraggable() {
        return false;
    }

    @Override
    public boolean isSelectionPaintable() {
        return this.owner.countVisibleLabels() > 0;
    }

    @Override
    public void setSelectedFormat(final DataPointFormat fmt) throws LocalizedException {
        this.seriesDataLabel().setFormat(fmt);
    }

    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked error that keeps the original exception as its
            // cause, so construction fails instead of going on with a null class.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
