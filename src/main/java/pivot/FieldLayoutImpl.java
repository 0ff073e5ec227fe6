/*
 * Keeps the layout options of one pivot field: display form, blank lines, page breaks and top
 * subtotals. Every public getter and setter takes the owning field's lock around its single read
 * or write. writeTo and readFrom move the values to and from a PivotFieldImpl record, and copyFrom
 * duplicates them from another layout. Those three run without taking the lock, so a caller that
 * needs exclusion must already hold it.
 */
package pivot;

public class FieldLayoutImpl implements PivotLayoutOptions {
    private PivotLayoutOptions.EDisplayForm displayForm;
    private boolean blankLines;
    private boolean pageBreaks;
    private boolean topSubtotals;
    /**
     * Cast from the PivotField given to the constructor, so a PivotField of another class fails
     * there with ClassCastException. Both lock methods delegate to it.
     */
    private final PivotFieldImpl field;

    FieldLayoutImpl(PivotField pivotField) {
        field = (PivotFieldImpl) pivotField;
    }

    public void getLock() {
        field.getLock();
    }

    public void releaseLock() {
        field.releaseLock();
    }

    public PivotLayoutOptions.EDisplayForm getDisplayForm() {
        getLock();
        // The value is copied to a local while the lock is held, so the value returned is the one
        // read under the lock. The other getters follow the same pattern.
        PivotLayoutOptions.EDisplayForm form = displayForm;
        releaseLock();
        return form;
    }

    public void setDisplayForm(PivotLayoutOptions.EDisplayForm form) {
        getLock();
        displayForm = form;
        releaseLock();
    }

    public void setWantBlankLines(boolean blankLines) {
        getLock();
        this.blankLines = blankLines;
        releaseLock();
    }

    public void setWantPageBreaks(boolean pageBreaks) {
        getLock();
        this.pageBreaks = pageBreaks;
        releaseLock();
    }

    public void setWantTopSubtotals(boolean topSubtotals) {
        getLock();
        this.topSubtotals = topSubtotals;
        releaseLock();
    }

    public boolean wantBlankLines() {
        getLock();
        boolean blankLines = this.blankLines;
        releaseLock();
        return blankLines;
    }

    public boolean wantPageBreaks() {
        getLock();
        boolean pageBreaks = this.pageBreaks;
        releaseLock();
        return pageBreaks;
    }

    public boolean wantTopSubtotals() {
        getLock();
        boolean topSubtotals = this.topSubtotals;
        releaseLock();
        return topSubtotals;
    }

    protected void writeTo(PivotFieldImpl record) {
        // The record stores only an outline flag. Any form other than eOutline, null included, is
        // written as false.
        record.setOutlineForm(displayForm == PivotLayoutOptions.EDisplayForm.eOutline);
        record.setInsertBlankRow(blankLines);
        record.setTopSubtotals(topSubtotals);
        record.setPageBreaks(pageBreaks);
    }

    protected void readFrom(PivotFieldImpl record) {
        // Reading maps the flag to one of two forms, eOutline or eTabular. A form other than these
        // two comes back as eTabular after a write and read.
        displayForm = record.isOutlineForm() ? PivotLayoutOptions.EDisplayForm.eOutline : PivotLayoutOptions.EDisplayForm.eTabular;
        blankLines = record.isInsertBlankRow();
        topSubtotals = record.isTopSubtotals();
        pageBreaks = record.isPageBreaks();
    }

    protected void copyFrom(FieldLayoutImpl other) {
        displayForm = other.displayForm;
        blankLines = other.blankLines;
        topSubtotals = other.topSubtotals;
        pageBreaks = other.pageBreaks;
    }
}
