package app.binary;

/**
 * The number format of a cell format.
 */
public class CellNumberFormat extends NumberFormatImpl {

    public CellNumberFormat(GroupSource source) {
        super(source);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new CellNumberFormat(source);
    }

    /** Keeps the pattern defined only when other defines the same one. */
    public void combine(CellNumberFormat other) {
        if (!other.isDefineProp(eFormat) || !getCustomFormat().equals(other.getCustomFormat())) {
            setDefineProp(eFormat, false);
            setDefineProp(eType, false);
        }
    }
}
