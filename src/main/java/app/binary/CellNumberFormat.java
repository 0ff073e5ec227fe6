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

    /** Takes the pattern of other where other defines one, as the other parts of a format combine. */
    public void combine(CellNumberFormat other) {
        if (other.isDefineProp(eFormat))
            setValueFormatObject(other.getValueFormatObject());
    }
}
