/*
 * Declares the properties of a data label. They are the type, the position, the separator text,
 * and flags for showing the value, the percentage, the series name, the category name and the
 * bubble size. It also holds the shared property keys and the twelve position constants.
 */
package chart;

import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.ShortEnum;

public interface DataLabelInfo extends PropertyHolder {
   /**
    * Each EProperty constant is a key for the PropertyHolder machinery.
    */
   DataLabelInfo.EProperty eType = new DataLabelInfo.EProperty();
   DataLabelInfo.EProperty ePosition = new DataLabelInfo.EProperty();
   DataLabelInfo.EProperty eSeparator = new DataLabelInfo.EProperty();
   /**
    * The position constants wrap short codes 0 through 11; 0 is the default position.
    */
   EPosition ePositionDefault = new EPosition((short)0);
   EPosition ePositionOutside = new EPosition((short)1);
   EPosition ePositionInside = new EPosition((short)2);
   EPosition ePositionCenter = new EPosition((short)3);
   EPosition ePositionAxis = new EPosition((short)4);
   EPosition ePositionAbove = new EPosition((short)5);
   EPosition ePositionBelow = new EPosition((short)6);
   EPosition ePositionLeft = new EPosition((short)7);
   EPosition ePositionRight = new EPosition((short)8);
   EPosition ePositionAuto = new EPosition((short)9);
   EPosition ePositionMoved = new EPosition((short)10);
   EPosition ePositionStacked = new EPosition((short)11);

   int getType();

   /**
    * Setting a type can fail with ErrorDefinitions.
    */
   void setType(int type) throws ErrorDefinitions;

   EPosition getPosition();

   void setPosition(EPosition position);

   String getSeparator();

   void setSeparator(String separator);

   boolean isShowBubbleSize();

   void setShowBubbleSize(boolean show);

   boolean isShowCategoryName();

   void setShowCategoryName(boolean show);

   boolean isShowPercentage();

   void setShowPercentage(boolean show);

   boolean isShowSeriesName();

   void setShowSeriesName(boolean show);

   boolean isShowValue();

   void setShowValue(boolean show);

   public static final class EProperty extends app.binary.PropertyHolder.EProperty {
      /**
       * This counter is static, so getNextPosition numbers across every EProperty instance rather
       * than per key.
       */
      private static int nextValue = 0;

      public int getNextPosition() {
         return nextValue++;
      }
   }

   public static final class EPosition extends ShortEnum {
      public EPosition(short value) {
         super(value);
      }
   }
}
