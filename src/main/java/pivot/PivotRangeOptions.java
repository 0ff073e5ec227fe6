/*
 * Holds the options of one pivot range as plain fields, among them its name, the error and null
 * display strings, the page wrap count, grand totals and printing choices. Every getter and setter
 * wraps its field access in the owner's getLock and releaseLock, and the validating setters
 * release the lock before throwing. loadFrom copies all options from a PivotTable2 and saveTo
 * writes them back, converting between String and CharBuffer; neither of them takes the lock.
 */
package pivot;

import app.binary.CharBuffer;
import app.binary.LockGroup;

public class PivotRangeOptions implements PivotOptions
{

    /**
     * Starts from the table's default range name and fixed defaults. Grand totals, drill-down,
     * auto format, preserved formatting, repeated print labels, always-display items and
     * null-string display are on; everything else is off, both strings are null and the wrap count
     * is 0.
     */
    protected PivotRangeOptions(PivotOwner owner)
    {
        this.owner = owner;
        name = owner.getTable().getPivotRangeDefaultName(null).toString();
        displayErrorString = false;
        displayNullString = true;
        errorString = null;
        nullString = null;
        pageWrapCount = 0;
        drillDownEnabled = true;
        preserveFormatting = true;
        repeatLabelsWhenPrinting = true;
        subtotalHiddenPageItems = false;
        useAcrossPageLayout = false;
        useAutoFormat = true;
        wantColumnGrandTotal = true;
        wantMergedLabels = false;
        wantPrintedTitles = false;
        wantRowGrandTotal = true;
        alwaysDisplayItems = true;
    }

    /**
     * Locking is delegated to the owner; this class keeps no lock of its own.
     */
    public void getLock()
    {
        owner.getLock();
    }

    public void releaseLock()
    {
        owner.releaseLock();
    }

    /**
     * Copies the field into a local while locked and returns it after the release, so the caller
     * gets the value from the locked read. The other getters follow the same pattern.
     */
    public String getName()
    {
        getLock();
        String retval = name;
        releaseLock();
        return retval;
    }

    /**
     * Checks, through the lock group's equalsIgnoreCase, first for a name equal to the empty
     * string and then for a name already held by another range in the owner's table. A name the
     * group judges equal to the current name skips the duplicate lookup. The lock is released
     * before each throw.
     */
    public void setName(String newName) throws PivotNameException, PivotResources
    {
        getLock();
        LockGroup g = owner.getContext().getGroup();
        if(g.equalsIgnoreCase(newName, ""))
        {
            releaseLock();
            throw new PivotNameException(PivotNameException.eInvalidPivotRangeName);
        }
        // The lookup wraps the new name in a CharBuffer; a non-null result means another range
        // already holds that name.
        if(!g.equalsIgnoreCase(newName, name) && owner.getTable().getPivotRangeImpl(new CharBuffer(newName)) != null)
        {
            releaseLock();
            throw new PivotResources(PivotResources.eDuplicatePivotRangeName);
        }
        else
        {
            // The lock is released here on the success path.
            name = newName;
            releaseLock();
            return;
        }
    }

    public boolean displayErrorString()
    {
        getLock();
        boolean retval = displayErrorString;
        releaseLock();
        return retval;
    }

    public boolean displayNullString()
    {
        getLock();
        boolean retval = displayNullString;
        releaseLock();
        return retval;
    }

    public String getErrorString()
    {
        getLock();
        String retval = errorString;
        releaseLock();
        return retval;
    }

    public String getNullString()
    {
        getLock();
        String retval = nullString;
        releaseLock();
        return retval;
    }

    public int getPageWrapCount()
    {
        getLock();
        int retval = pageWrapCount;
        releaseLock();
        return retval;
    }

    public boolean isDrillDownEnabled()
    {
        getLock();
        boolean retval = drillDownEnabled;
        releaseLock();
        return retval;
    }

    public boolean preserveFormatting()
    {
        getLock();
        boolean retval = preserveFormatting;
        releaseLock();
        return retval;
    }

    public boolean repeatLabelsWhenPrinting()
    {
        getLock();
        boolean retval = repeatLabelsWhenPrinting;
        releaseLock();
        return retval;
    }

    public boolean alwaysDisplayItems()
    {
        getLock();
        boolean retval = alwaysDisplayItems;
        releaseLock();
        return retval;
    }

    public void setAlwaysDisplayItems(boolean newAlwaysDisplayItems)
    {
        getLock();
        alwaysDisplayItems = newAlwaysDisplayItems;
        releaseLock();
    }

    public void setDisplayErrorString(boolean newDisplayErrorString)
    {
        getLock();
        displayErrorString = newDisplayErrorString;
        releaseLock();
    }

    public void setDisplayNullString(boolean newDisplayNullString)
    {
        getLock();
        displayNullString = newDisplayNullString;
        releaseLock();
    }

    public void setErrorString(String newErrorString)
    {
        getLock();
        errorString = newErrorString;
        releaseLock();
    }

    /**
     * Empty and null both store null, whereas setErrorString stores its argument as given.
     */
    public void setNullString(String newNullString)
    {
        getLock();
        nullString = newNullString != null && newNullString.length() != 0 ? newNullString : null;
        releaseLock();
    }

    /**
     * Accepts 0 through 255 inclusive: 255 is stored, while -1 or 256 releases the lock and throws
     * ePageWrapCountInvalid, leaving the old value in place.
     */
    public void setPageWrapCount(int newPageWrapCount) throws PivotSubtotalException
    {
        getLock();
        if(newPageWrapCount < 0 || newPageWrapCount > 255)
        {
            releaseLock();
            throw new PivotSubtotalException(PivotSubtotalException.ePageWrapCountInvalid);
        } else
        {
            pageWrapCount = newPageWrapCount;
            releaseLock();
            return;
        }
    }

    public void setDrillDownEnabled(boolean newDrillDownEnabled)
    {
        getLock();
        drillDownEnabled = newDrillDownEnabled;
        releaseLock();
    }

    public void setPreserveFormatting(boolean newPreserveFormatting)
    {
        getLock();
        preserveFormatting = newPreserveFormatting;
        releaseLock();
    }

    public void setRepeatLabelsWhenPrinting(boolean newRepeatLabelsWhenPrinting)
    {
        getLock();
        repeatLabelsWhenPrinting = newRepeatLabelsWhenPrinting;
        releaseLock();
    }

    public void setSubtotalHiddenPageItems(boolean newSubtotalHiddenPageItems)
    {
        getLock();
        subtotalHiddenPageItems = newSubtotalHiddenPageItems;
        releaseLock();
    }

    public void setUseAcrossPageLayout(boolean newUseAcrossPageLayout)
    {
        getLock();
        useAcrossPageLayout = newUseAcrossPageLayout;
        releaseLock();
    }

    public void setUseAutoFormat(boolean newUseAutoFormat)
    {
        getLock();
        useAutoFormat = newUseAutoFormat;
        releaseLock();
    }

    public void setWantColumnGrandTotal(boolean newWantColumnGrandTotal)
    {
        getLock();
        wantColumnGrandTotal = newWantColumnGrandTotal;
        releaseLock();
    }

    public void setWantMergedLabels(boolean newWantMergedLabels)
    {
        getLock();
        wantMergedLabels = newWantMergedLabels;
        releaseLock();
    }

    public void setWantPrintedTitles(boolean newWantPrintedTitles)
    {
        getLock();
        wantPrintedTitles = newWantPrintedTitles;
        releaseLock();
    }

    public void setWantRowGrandTotal(boolean newWantRowGrandTotal)
    {
        getLock();
        wantRowGrandTotal = newWantRowGrandTotal;
        releaseLock();
    }

    public boolean subtotalHiddenPageItems()
    {
        getLock();
        boolean retval = subtotalHiddenPageItems;
        releaseLock();
        return retval;
    }

    public boolean useAcrossPageLayout()
    {
        getLock();
        boolean retval = useAcrossPageLayout;
        releaseLock();
        return retval;
    }

    public boolean useAutoFormat()
    {
        getLock();
        boolean retval = useAutoFormat;
        releaseLock();
        return retval;
    }

    public boolean wantColumnGrandTotal()
    {
        getLock();
        boolean retval = wantColumnGrandTotal;
        releaseLock();
        return retval;
    }

    public boolean wantMergedLabels()
    {
        getLock();
        boolean retval = wantMergedLabels;
        releaseLock();
        return retval;
    }

    public boolean wantPrintedTitles()
    {
        getLock();
        boolean retval = wantPrintedTitles;
        releaseLock();
        return retval;
    }

    public boolean wantRowGrandTotal()
    {
        getLock();
        boolean retval = wantRowGrandTotal;
        releaseLock();
        return retval;
    }

    /**
     * A null table leaves every option unchanged. Otherwise each option is overwritten, and null
     * error or null texts stay null instead of being turned into strings.
     */
    protected void loadFrom(PivotTable2 table)
    {
        if(table == null)
            return;
        // The table name has to be non-null, because it is converted with toString on the next
        // line.
        assert table.getName() != null;

        name = table.getName().toString();
        displayErrorString = table.isDisplayErrorString();
        displayNullString = table.isDisplayNullString();
        CharBuffer tmp = table.getErrorText();
        errorString = tmp != null ? tmp.toString() : null;
        tmp = table.getNullText();
        nullString = tmp != null ? tmp.toString() : null;
        pageWrapCount = table.getPageWrapCount();
        drillDownEnabled = table.isDrillDownEnabled();
        preserveFormatting = table.isPreserveFormatting();
        subtotalHiddenPageItems = table.isSubtotalHiddenPageItems();
        useAcrossPageLayout = table.isUseAcrossPageLayout();
        useAutoFormat = table.isUseAutoFormat();
        wantMergedLabels = table.isWantMergedLabels();
        wantRowGrandTotal = table.isWantRowGrandTotal();
        wantColumnGrandTotal = table.isWantColumnGrandTotal();
        alwaysDisplayItems = table.isAlwaysDisplayItems();
        wantPrintedTitles = table.isWantPrintedTitles();
        repeatLabelsWhenPrinting = table.isRepeatLabelsWhenPrinting();
    }

    /**
     * Mirror of loadFrom: each option is pushed into the table, with non-null strings wrapped in
     * new CharBuffers and nulls passed through.
     */
    protected void saveTo(PivotTable2 table)
    {
        assert table != null;

        table.setName(new CharBuffer(name));
        table.setDisplayErrorString(displayErrorString);
        table.setDisplayNullString(displayNullString);
        table.setErrorString(errorString != null ? new CharBuffer(errorString) : null);
        table.setNullString(nullString != null ? new CharBuffer(nullString) : null);
        table.setPageWrapCount(pageWrapCount);
        table.setDrillDownEnabled(drillDownEnabled);
        table.setPreserveFormatting(preserveFormatting);
        table.setSubtotalHiddenPageItems(subtotalHiddenPageItems);
        table.setUseAcrossPageLayout(useAcrossPageLayout);
        table.setUseAutoFormat(useAutoFormat);
        table.setWantRowGrandTotal(wantRowGrandTotal);
        table.setWantColumnGrandTotal(wantColumnGrandTotal);
        table.setWantMergedLabels(wantMergedLabels);
        table.setAlwaysDisplayItems(alwaysDisplayItems);
        table.setWantPrintedTitles(wantPrintedTitles);
        table.setRepeatLabelsWhenPrinting(repeatLabelsWhenPrinting);
    }

    /**
     * Supplies the lock, the context whose group compares names, and the table used for default
     * and duplicate names.
     */
    private PivotOwner owner;
    private String name;
    private boolean displayErrorString;
    private boolean displayNullString;
    private String errorString;
    private String nullString;
    private int pageWrapCount;
    private boolean drillDownEnabled;
    private boolean preserveFormatting;
    private boolean repeatLabelsWhenPrinting;
    private boolean subtotalHiddenPageItems;
    private boolean useAcrossPageLayout;
    private boolean useAutoFormat;
    private boolean wantColumnGrandTotal;
    private boolean wantMergedLabels;
    private boolean wantPrintedTitles;
    private boolean wantRowGrandTotal;
    private boolean alwaysDisplayItems;

}
