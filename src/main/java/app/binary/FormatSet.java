package app.binary;

/**
 * Base of the cell formats: the number format part. A subclass that has no number format of its
 * own must be a GroupSource, which the number format gets its group from.
 */
public abstract class FormatSet extends CopyableIndexedObject {
    private NumberFormatImpl m_number;

    protected FormatSet() {
    }

    protected FormatSet(FormatSet src, CopyInfo info) {
        super(src, info);
    }

    public NumberFormatImpl getNumberFormat() {
        if (m_number == null)
            m_number = new CellNumberFormat((GroupSource)this);
        return m_number;
    }

    protected void sharedCopy(CopySource src, CopyInfo info) {
        super.sharedCopy(src, info);
        getNumberFormat().copy(((FormatSet)src).getNumberFormat(), info);
    }

    /** Compares the number formats. */
    public int compare(CopySource src, CopyInfo info) {
        return getNumberFormat().compare(((FormatSet)src).getNumberFormat(), info);
    }
}
