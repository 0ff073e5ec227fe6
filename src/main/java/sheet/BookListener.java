/*
 * Declares the callbacks a workbook raises around initialization, load updates, recalculation,
 * clipboard completion, change notices, errors, validation failures and automatic column or row
 * sizing. It also declares factories for a palette and a text layout. The nested Adapter supplies
 * do-nothing defaults, so an implementer overrides only the callbacks it cares about.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.LocalizedException;
import app.paint.Palette;
import app.paint.TextLayout;

public interface BookListener extends ObjectMarker
{
   void bookInited();
   void bookUpdate(boolean loading) throws InterruptedException;
   Palette createPalette();
   TextLayout createTextLayout();
   void endClipboard();
   void endRecalc(boolean updated);
   /**
    * Detailed change notice: a tag and an attribute, plus sheet and element values describing
    * where the change applies. The two-argument overload below carries only a sheet and an
    * attribute.
    */
   void modified(int tag, int attribute, int sheet,
             int changeElement, int element, int sheet2,
             int element12, int element22);
   void modified(int sheet, int attribute);
   void showError(String error);
   void startRecalc();
   /**
    * The returned short replaces the incoming code; Adapter returns code unchanged, which keeps
    * the caller's own validation outcome.
    */
   public short validationFailed(Worksheet2 sheet, int row,
      int col, short code, CharBuffer entry, CharBuffer value);
   boolean setColumnWidthAuto(Worksheet2 sheet, int row1, int col1,
                              int row2, int col2, boolean setDefaults) throws LocalizedException;
   boolean setRowHeightAuto(Worksheet2 sheet, int row1, int col1,
                            int row2, int col2, boolean setDefaults) throws LocalizedException;
   void setColumnWidthAuto(Worksheet2 sheet, RangeCopy r) throws LocalizedException;
   Object getBookModel();
   
   /**
    * Every method here either does nothing or returns a neutral value: null for the factories and
    * the model, false for the two boolean sizing calls, and the given code for validationFailed.
    */
   class Adapter implements BookListener
   {
      public void bookInited()
      {
      }

      public void bookUpdate(boolean loading) throws InterruptedException
      {
      }

      public Palette createPalette()
      {
         return null;
      }

      public TextLayout createTextLayout()
      {
          return null;
      }

      public void endClipboard()
      {
      }

      public void endRecalc(boolean updated)
      {
      }

      public void modified(int tag, int attribute, int sheet, int changeElement,
                           int element, int sheet2,
                           int element12, int element22)
      {
      }

      public void modified(int sheet, int attribute)
      {
      }

      public void showError(String error)
      {
      }

      public void startRecalc()
      {
      }

      public short validationFailed(Worksheet2 sheet, int row,
                                      int col, short code, CharBuffer entry, CharBuffer value)
      {
          return code;
      }
      
      /**
       * Both boolean auto-size calls answer false here; the RangeCopy overload of
       * setColumnWidthAuto has no result and an empty body.
       */
      public boolean setColumnWidthAuto(Worksheet2 sheet, int row1, int col1,
            int row2, int col2, boolean setDefaults) throws LocalizedException
      {
          return false;
      }

      public boolean setRowHeightAuto(Worksheet2 sheet, int row1, int col1,
            int row2, int col2, boolean setDefaults) throws LocalizedException
      {
          return false;
      }
      
      public void setColumnWidthAuto(Worksheet2 sheet, RangeCopy r) 
      throws LocalizedException
      {
      }

      public Object getBookModel()
      {
         return null;
      }
   }
}
