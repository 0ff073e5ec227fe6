/*
 * An item with a line style, a visibility flag, a data-point format and deletion.
 */
package chart;

import app.binary.LocalizedException;

public interface StyledItem {
   LineFormat3 getLineStyle();

   boolean isVisible();

   void delete();

   void setVisible(boolean visible);

   DataPointFormat getFormat();

   void setFormat(DataPointFormat format) throws LocalizedException;
}
