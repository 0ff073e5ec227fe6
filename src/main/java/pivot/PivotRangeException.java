/*
 * Signals an invalid pivot range, with one localized error type resolved through
 * PivotResourceBundle.
 */
package pivot;

import app.binary.ElementBase;
import app.binary.LocalizedException;

public class PivotRangeException extends ElementBase {
   public static final LocalizedException.EType eInvalidPivotRange = new LocalizedException.EType(PivotResourceBundle.class, 1073741866);

   /**
    * Falls back to the base class's generic type.
    */
   public PivotRangeException() {
      this(eGeneric);
   }

   public PivotRangeException(LocalizedException.EType type) {
      super(type);
   }
}
