/*
 * Declares three localized error types for sheet operations, each built from a resource class and
 * a numeric message key, two of them with an extra short argument. The resource class is looked up
 * by name on first use and cached in resourcesClass, so the later constants reuse it.
 */
package sheet;

import app.binary.LocalizedException;

/**
 * Error types for sheet operations.
 */
public class SheetErrors extends InvalidArgException {
  /**
   * Error for an illegal range.
   */
  public static final LocalizedException.EType eIllegalRange = new LocalizedException.EType(SheetErrors.resourcesClass == null ? (SheetErrors.resourcesClass = loadClass("sheet.SheetResources")) : SheetErrors.resourcesClass, 1073741853);

  /**
   * Error for an invalid formula.
   */
  public static final LocalizedException.EType eBadFormula = new LocalizedException.EType(SheetErrors.resourcesClass == null ? (SheetErrors.resourcesClass = loadClass("sheet.SheetResources")) : SheetErrors.resourcesClass, 1073741848, (short) 4);

  /**
   * Error for a bad row/column reference.
   */
  public static final LocalizedException.EType eBadRC = new LocalizedException.EType(SheetErrors.resourcesClass == null ? (SheetErrors.resourcesClass = loadClass("sheet.SheetResources")) : SheetErrors.resourcesClass, 1073741841, (short) 7);

  static Class resourcesClass;

  public SheetErrors(LocalizedException.EType initMember) {
    super(initMember);
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError carrying the original exception as its cause,
   * so a failed lookup aborts class initialization.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError n = new NoClassDefFoundError();
      n.initCause(e);
      throw n;
    }
  }
}
