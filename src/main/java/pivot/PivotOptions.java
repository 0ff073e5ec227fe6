/*
 * Declares the options of one pivot table as getter and setter pairs that a dialog reads and
 * writes, plus a getLock and releaseLock pair. Only setName and setPageWrapCount declare
 * LocalizedException, so these are the two setters that can reject a value.
 */
package pivot;

import app.binary.LocalizedException;

/**
 * The options of a pivot table as a dialog edits them.
 */
public interface PivotOptions
{
    /**
     * Declared alongside releaseLock; a caller that takes the lock here is expected to give it
     * back with releaseLock.
     */
    void getLock();

    void releaseLock();

    String getName();

    void setName(String name) throws LocalizedException;

    /**
     * Each display flag is paired with its own text: this flag with getErrorString, and
     * displayNullString with getNullString.
     */
    boolean displayErrorString();

    void setDisplayErrorString(boolean display);

    String getErrorString();

    void setErrorString(String text);

    boolean displayNullString();

    void setDisplayNullString(boolean display);

    String getNullString();

    void setNullString(String text);

    int getPageWrapCount();

    /**
     * Can throw LocalizedException, so a caller must be ready for a count to be rejected.
     */
    void setPageWrapCount(int count) throws LocalizedException;

    boolean isDrillDownEnabled();

    void setDrillDownEnabled(boolean enabled);

    boolean preserveFormatting();

    void setPreserveFormatting(boolean preserve);

    boolean repeatLabelsWhenPrinting();

    void setRepeatLabelsWhenPrinting(boolean repeat);

    boolean alwaysDisplayItems();

    void setAlwaysDisplayItems(boolean display);

    boolean subtotalHiddenPageItems();

    void setSubtotalHiddenPageItems(boolean subtotal);

    boolean useAcrossPageLayout();

    void setUseAcrossPageLayout(boolean across);

    boolean useAutoFormat();

    void setUseAutoFormat(boolean use);

    boolean wantColumnGrandTotal();

    void setWantColumnGrandTotal(boolean want);

    boolean wantMergedLabels();

    void setWantMergedLabels(boolean want);

    boolean wantPrintedTitles();

    void setWantPrintedTitles(boolean want);

    boolean wantRowGrandTotal();

    void setWantRowGrandTotal(boolean want);
}
