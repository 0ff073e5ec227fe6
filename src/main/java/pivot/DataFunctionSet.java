/*
 * Defines the summary functions a pivot data field can apply, plus the name and number format it
 * exposes. EFunctionType holds one shared instance per function, each tagged with a short code
 * from 0 to 10. s_functions lists those instances in code order so callers can iterate them or
 * index them by code. The setters can reject a value by throwing the declared pivot or localized
 * exceptions.
 */
package pivot;

import app.binary.EnumBase;
import app.binary.LocalizedException;
import app.binary.NumberFormat;

public interface DataFunctionSet {
   /**
    * Array position equals each type's code, e.g. s_functions[2] is eAverage with code 2; adding a
    * type means keeping the constants and this array in step.
    */
   DataFunctionSet.EFunctionType[] s_functions = new DataFunctionSet.EFunctionType[]{DataFunctionSet.EFunctionType.eSum, DataFunctionSet.EFunctionType.eCount, DataFunctionSet.EFunctionType.eAverage, DataFunctionSet.EFunctionType.eMax, DataFunctionSet.EFunctionType.eMin, DataFunctionSet.EFunctionType.eProduct, DataFunctionSet.EFunctionType.eCountNums, DataFunctionSet.EFunctionType.eStdDev, DataFunctionSet.EFunctionType.eStdDevp, DataFunctionSet.EFunctionType.eVar, DataFunctionSet.EFunctionType.eVarp};

   NumberFormat getNumberFormat();

   void setNumberFormat(NumberFormat format) throws PivotSubtotalException, LocalizedException;

   String getName();

   void setName(String name) throws PivotNameException, LocalizedException;

   public static final class EFunctionType extends EnumBase {
      public static final DataFunctionSet.EFunctionType eSum = new DataFunctionSet.EFunctionType((short)0);
      public static final DataFunctionSet.EFunctionType eCount = new DataFunctionSet.EFunctionType((short)1);
      public static final DataFunctionSet.EFunctionType eAverage = new DataFunctionSet.EFunctionType((short)2);
      public static final DataFunctionSet.EFunctionType eMax = new DataFunctionSet.EFunctionType((short)3);
      public static final DataFunctionSet.EFunctionType eMin = new DataFunctionSet.EFunctionType((short)4);
      public static final DataFunctionSet.EFunctionType eProduct = new DataFunctionSet.EFunctionType((short)5);
      public static final DataFunctionSet.EFunctionType eCountNums = new DataFunctionSet.EFunctionType((short)6);
      public static final DataFunctionSet.EFunctionType eStdDev = new DataFunctionSet.EFunctionType((short)7);
      public static final DataFunctionSet.EFunctionType eStdDevp = new DataFunctionSet.EFunctionType((short)8);
      public static final DataFunctionSet.EFunctionType eVar = new DataFunctionSet.EFunctionType((short)9);
      public static final DataFunctionSet.EFunctionType eVarp = new DataFunctionSet.EFunctionType((short)10);

      /**
       * Protected so that only the constants above and subclasses create instances; the code
       * itself is held by EnumBase.
       */
      protected EFunctionType(short value) {
         super(value);
      }
   }
}
