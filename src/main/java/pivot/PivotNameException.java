/*
 * Signals an invalid pivot name, with one error type each for item, field and pivot range names,
 * each tied to a message in PivotResourceBundle.
 */
package pivot;

import app.binary.ErrorBase;
import app.binary.LocalizedException;

public class PivotNameException extends ErrorBase {
   public static final LocalizedException.EType eInvalidItemName = new LocalizedException.EType(PivotResourceBundle.class, 1073741837);
   public static final LocalizedException.EType eInvalidFieldName = new LocalizedException.EType(PivotResourceBundle.class, 1073741836);
   public static final LocalizedException.EType eInvalidPivotRangeName = new LocalizedException.EType(PivotResourceBundle.class, 1073741844);

   public PivotNameException(LocalizedException.EType type) {
      super(type);
   }
}
