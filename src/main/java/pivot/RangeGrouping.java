package pivot;

import util.CopyMap;
import util.Copyable;

/**
 * Derives grouped items from a base field over an initial value, final value and increment.
 * derivedItems holds the group items and derivedRecords holds one value per record.
 */
public abstract class RangeGrouping extends FieldGrouping {
    private final ItemValue.Array derivedItems = new ItemValue.Array();
    private boolean useDefaultInitial;
    private boolean useDefaultFinal;
    private double increment;
    private final ItemValue.Array derivedRecords = new ItemValue.Array();

    public RangeGrouping(CacheField field, CacheField sourceField, int itemCount, int recordCount) {
        super(field, sourceField);
        this.derivedItems.safePreAllocate(itemCount);
        // Records may repeat because many records fall into the same group; derivedItems does not
        // allow duplicates.
        derivedRecords.allowDups();
        derivedRecords.safePreAllocate(recordCount);
        // Both bounds start on their defaults until a setter clears the flag.
        useDefaultInitial = true;
        useDefaultFinal = true;
    }

    public void sharedCopy(Copyable source, CopyMap map) {
        RangeGrouping other = (RangeGrouping) source;
        useDefaultInitial = other.useDefaultInitial;
        useDefaultFinal = other.useDefaultFinal;
        increment = other.increment;
        // Items are copied through the map, while records are shallow-copied after the base class
        // has copied its share.
        derivedItems.copy(other.derivedItems, map);
        super.sharedCopy(source, map);
        derivedRecords.shallowCopy(other.derivedRecords, map);
    }

    public void addLabel(ItemValue item) {
        derivedItems.add(item);
    }

    protected void setDerivedItem(ItemValue item, int i) {
        derivedItems.setObject(i, item);
    }

    protected void insertDerivedItem(ItemValue item, int i) {
        derivedItems.insert(item, i);
    }

    protected void compactDerivedItems() {
        derivedItems.compact(0);
    }

    /**
     * getBaseItem, getBaseRecord and getNumBaseItems all make the same parent-or-source choice, so
     * their indexes refer to the same field.
     */
    protected ItemValue getBaseItem(int i) {
        return usesParentField() ? getParentField().getItem(i) : getSourceField().getItem(i);
    }

    protected ItemValue getBaseRecord(int i) {
        return usesParentField() ? getParentField().getRecordValue(i) : getSourceField().getRecordValue(i);
    }

    protected int getNumBaseItems() {
        return usesParentField() ? getParentField().getItemCount() : getSourceField().getItemCount();
    }

    protected ItemValue getDerivedItem(int i) {
        return derivedItems.getItem(i);
    }

    /**
     * Returns null when no equal derived item exists.
     */
    protected ItemValue findDerivedItem(ItemValue item) {
        int index = derivedItems.findEquals(item);
        if (index >= 0) {
            return getDerivedItem(index);
        }
        return null;
    }

    protected ItemValue getDerivedRecord(int i) {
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
        derivedRecords.setSize(i, false);
    }

    protected void setDerivedRecord(int i, ItemValue item) {
        derivedRecords.setObject(i, item);
    }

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
