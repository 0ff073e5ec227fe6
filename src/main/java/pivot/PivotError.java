/*
 * An exception type for pivot operations that carries one localized error type, plus the constants
 * for those types. Each constant pairs a resource class with a message code. The first four use
 * the sheet resources, and the remaining seven use the pivot resource bundle, which is resolved by
 * name through loadClass.
 */
package pivot;

import sheet.CopyException;
import sheet.SheetResources;

import app.binary.LocalizedException;

public class PivotError
  extends CopyException
{

  /**
   * Passes the given type through to CopyException unchanged.
   */
  public PivotError(LocalizedException.EType typeA)
  {
    super(typeA);
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError with the cause attached; thrown from a
   * static initializer, this Error fails initialization of PivotError.
   */
  static Class loadClass(String s)
  {
    Class r;
    try
    {
      r = Class.forName(s);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
    }

    return r;
  }

  /**
   * The first constant loads the resource class, and the later ones reuse the cached reference.
   * Each constant has its own code.
   */
  // The sheet catalog's errors about the source range of a table
  public static final LocalizedException.EType eNoMultipleSheets = new LocalizedException.EType(SheetResources.class, 0x40000010);
  public static final LocalizedException.EType eOnlyOneArea = new LocalizedException.EType(SheetResources.class, 0x40000013);
  public static final LocalizedException.EType eInvalidSourceReference = new LocalizedException.EType(SheetResources.class, 0x40000028);
  public static final LocalizedException.EType eInvalidF1DataSource = new LocalizedException.EType(SheetResources.class, 0x4000002B);

  /**
   * resourcesClass has no initializer, so the value stored here during class initialization is not
   * overwritten when its declaration below is reached.
   */
  public static final LocalizedException.EType eNoMultipleFields = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741851);
  public static final LocalizedException.EType eFieldRequired = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741852);
  public static final LocalizedException.EType eCannotGroup = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741855);
  public static final LocalizedException.EType eCannotUngroup = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741856);
  public static final LocalizedException.EType eCannotShowHideDetail = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741857);
  public static final LocalizedException.EType eCannotReorder = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741858);
  public static final LocalizedException.EType eCannotHide = new LocalizedException.EType(PivotError.resourcesClass == null ? (PivotError.resourcesClass = loadClass("pivot.PivotResourceBundle")) : PivotError.resourcesClass, 1073741859);
  static Class resourcesClass;
}
