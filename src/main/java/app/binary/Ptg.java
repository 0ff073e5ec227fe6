package app.binary;

/**
 * Base of the shared items of a formula engine, such as named references, which its tables hold
 * once each.
 */
public class Ptg extends CopyableIndexedObject {
    /** Marks the item as used, so that its table keeps it. */
    public void setUsed() {
        setUsedIndexFlag();
    }
}
