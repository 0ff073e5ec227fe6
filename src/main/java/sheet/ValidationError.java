/*
 * Error element that carries one of three localized error types held as constants; the no-argument
 * constructor uses the generic type.
 */
package sheet;

import app.binary.ElementBase;

import app.binary.LocalizedException;

public class ValidationError
  extends ElementBase
{
  /**
   * Each type is built from the sheet resources class, an int and a short, and two of them share
   * the short 40.
   */
  public static final LocalizedException.EType eGeneric = new LocalizedException.EType(SheetResources.class, 1073741849, (short)42);
  public static final LocalizedException.EType eBadValidationRule = new LocalizedException.EType(SheetResources.class, 1073741858, (short)40);
  public static final LocalizedException.EType eNoFormulaWithRule = new LocalizedException.EType(SheetResources.class, 1073741856, (short)40);
  
  public ValidationError()
  {
    this(eGeneric);
  }
  
  public ValidationError(LocalizedException.EType type)
  {
    super(type);
  }
}
