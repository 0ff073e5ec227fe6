/*
 * Reads and writes a pivot table's display and layout options: showing all items, drill-down,
 * error and null strings, preserved formatting, subtotals of hidden page items, row and column
 * grand totals, auto format, merged labels, printed titles, page wrapping and layout, repeated
 * print labels, and the table name.
 */
package pivot;

import app.binary.LocalizedException;

public interface PivotTableProperties {
   void setAlwaysDisplayItems(boolean display);

   boolean alwaysDisplayItems();

   void setDrillDownEnabled(boolean enabled);

   boolean isDrillDownEnabled();

   void setDisplayErrorString(boolean display);

   boolean displayErrorString();

   void setDisplayNullString(boolean display);

   boolean displayNullString();

   String getErrorString();

   void setErrorString(String errorString);

   void setNullString(String nullString);

   String getNullString();

   void setPreserveFormatting(boolean preserve);

   boolean preserveFormatting();

   boolean subtotalHiddenPageItems();

   void setSubtotalHiddenPageItems(boolean subtotal);

   boolean wantRowGrandTotal();

   void setWantRowGrandTotal(boolean want);

   boolean wantColumnGrandTotal();

   void setWantColumnGrandTotal(boolean want);

   boolean useAutoFormat();

   void setUseAutoFormat(boolean use);

   boolean wantMergedLabels();

   void setWantMergedLabels(boolean want);

   boolean wantPrintedTitles();

   void setWantPrintedTitles(boolean want);

   int getPageWrapCount();

   /**
    * Together with setName, this is the only setter that declares checked exceptions for refusing
    * a value.
    */
   void setPageWrapCount(int count) throws PivotSubtotalException, LocalizedException;

   boolean useAcrossPageLayout();

   void setUseAcrossPageLayout(boolean use);

   boolean repeatLabelsWhenPrinting();

   void setRepeatLabelsWhenPrinting(boolean repeat);

   String getName();

   void setName(String name) throws PivotResources, PivotNameException, LocalizedException;
}
