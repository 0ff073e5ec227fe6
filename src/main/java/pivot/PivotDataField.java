/*
 * Describes one data field of a pivot table: whether it is calculated or a summary, its name,
 * source name and position, whether detail is shown, whether it is visible, and its formula in
 * both a plain and a local form. Each setter may refuse a change by throwing the declared pivot
 * exceptions.
 */
package pivot;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

public interface PivotDataField {
   boolean isCalculated();

   String getName();

   void setName(String name) throws PivotRangeException, PivotResources, PivotNameException, LocalizedException;

   int getPosition();

   void setPosition(int position) throws EncryptionException, PivotRangeException, PivotErrors, PivotError, LocalizedException;

   boolean isShowingDetail();

   void setShowDetail(boolean showDetail) throws PivotRangeException, LocalizedException;

   boolean isVisible();

   void setVisibility(boolean visible) throws PivotRangeException, LocalizedException;

   String getSourceName();

   String getFormula();

   String getFormulaLocal();

   void setFormula(String formula) throws PivotErrors, PivotResources, PivotRangeException, LocalizedException;

   void setFormulaLocal(String formula) throws PivotErrors, PivotResources, PivotRangeException, LocalizedException;

   boolean isSummary();
}
