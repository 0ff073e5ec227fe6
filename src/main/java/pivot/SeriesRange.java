/*
 * Abstract field that holds items derived from a base field, together with a table mapping record
 * slots to those derived items. It also holds the settings of a numeric series: an increment, plus
 * initial and final values whose flags choose whether defaults apply. Base items and records are
 * read from the data range, or from the shared copy when the data range is null. Subclasses supply
 * how the initial and final values are stored.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;

public abstract class SeriesRange extends PivotField5 {
    private final PivotItem3.Array derivedItems = new PivotItem3.Array();
    private boolean useDefaultInitial;
    private boolean useDefaultFinal;
    private double increment;
    /**
     * Unlike derivedItems, this array allows duplicate entries, so several record slots can hold
     * the same item.
     */
    private final PivotItem3.Array derivedRecords = new PivotItem3.Array();

    public SeriesRange(PivotItem field, PivotItem sourceField, int itemCount, int recordCount) {
        super(field, sourceField);
        // Both arrays are preallocated from the counts given. Both default flags start true, and
        // the increment starts at 0.
        this.derivedItems.safePreAllocate(itemCount);
        derivedRecords.allowDups();
        derivedRecords.safePreAllocate(recordCount);
        useDefaultInitial = true;
        useDefaultFinal = true;
    }

    public void sharedCopy(CopySource source, CopyInfo map) {
        SeriesRange other = (SeriesRange) source;
        useDefaultInitial = other.useDefaultInitial;
        useDefaultFinal = other.useDefaultFinal;
        increment = other.increment;
        // Items are copied through copy and records through shallowCopy, each with the same map.
        // The superclass copy runs between the two.
        derivedItems.copy(other.derivedItems, map);
        super.sharedCopy(source, map);
        derivedRecords.shallowCopy(other.derivedRecords, map);
    }

    public void addLabel(PivotItem3 item) {
        derivedItems.add(item);
    }

    protected void setDerivedItem(PivotItem3 item, int i) {
        derivedItems.setObject(i, item);
    }

    protected void insertDerivedItem(PivotItem3 item, int i) {
        derivedItems.insert(item, i);
    }

    protected void compactDerivedItems() {
        derivedItems.compact(0);
    }

    protected PivotItem3 getBaseItem(int i) {
        // The three base accessors share one rule: use the data range when it is set, otherwise
        // the shared copy.
        return !isDataRangeNull() ? getDataRange().getItem(i) : getSharedCopy().getItem(i);
    }

    protected PivotItem3 getBaseRecord(int i) {
        return !isDataRangeNull() ? getDataRange().getRecordItem(i) : getSharedCopy().getRecordItem(i);
    }

    protected int getNumBaseItems() {
        return !isDataRangeNull() ? getDataRange().getItemCount() : getSharedCopy().getItemCount();
    }

    /** The group items are numbered by their place, as the file refers to them. */
    protected void afterRead() {
        derivedItems.setNewIndexToIdentity();
    }

    protected PivotItem3 getDerivedItem(int i) {
        return derivedItems.getItem(i);
    }

    protected PivotItem3 findDerivedItem(PivotItem3 item) {
        int index = derivedItems.findEquals(item);
        // A negative index from findEquals means no equal item, so null is returned.
        if (index >= 0) {
            return getDerivedItem(index);
        }
        return null;
    }

    protected PivotItem3 getDerivedRecord(int i) {
        return derivedRecords.getItem(i);
    }

    protected int getNumDerivedItems() {
        return derivedItems.getSize();
    }

    protected void clearDerivedItems() {
        derivedItems.clear();
    }

    protected void preAllocateDerivedItems(int i) {
        derivedItems.safePreAllocate(i);
    }

    protected void setNumDerivedRecords(int i) {
        // Resizes the record table. Its entries are then filled through setDerivedRecord.
        derivedRecords.setSize(i, false);
    }

    protected void setDerivedRecord(int i, PivotItem3 item) {
        derivedRecords.setObject(i, item);
    }

    /**
     * Sets each derived item's new index to its position, the same step afterRead performs.
     */
    protected void resetItemIndexToIdentity() {
        derivedItems.setNewIndexToIdentity();
    }

    protected void resetItemIndexToUnused() {
        derivedItems.setNewIndexToUnused();
    }

    public boolean useDefaultInitialValue() {
        return useDefaultInitial;
    }

    public void setUseDefaultInitialValue(boolean useDefaultInitial) {
        this.useDefaultInitial = useDefaultInitial;
    }

    public boolean useDefaultFinalValue() {
        return useDefaultFinal;
    }

    public void setUseDefaultFinalValue(boolean useDefaultFinal) {
        this.useDefaultFinal = useDefaultFinal;
    }

    public double getIncrement() {
        return increment;
    }

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    protected abstract double getFinalValue();

    protected abstract double getInitialValue();

    protected abstract void setFinalValue(double value);

    protected abstract void setInitialValue(double value);
}
