/*
 * Error type for drawing operations that an object, a grouped shape or a shape range does not
 * support. Each public constant pairs one resource class with a numeric code to build a
 * LocalizedException.EType, and the constructor passes that type to ProcessingException. The
 * shared class field is loaded by name on first use and then reused by the later constants.
 */
package app.drawing;

import app.binary.LocalizedException;
import app.binary.ProcessingException;

public class DrawingError extends ProcessingException
{
  /**
   * Static initializers run in declaration order, so this first constant loads and caches the
   * resource class, and the two after it read the cached value.
   */
  public static final LocalizedException.EType eNotSupportedByObject = new LocalizedException.EType(
    DrawingError.shapeResourcesClass != null ? DrawingError.shapeResourcesClass : 
      (DrawingError.shapeResourcesClass = classOf("app.drawing.CopyIndexTable")),
    0x4000000B
    );
  public static final LocalizedException.EType eNotSupportedByGroupedShape = new LocalizedException.EType(
    DrawingError.shapeResourcesClass != null ? DrawingError.shapeResourcesClass :
      (DrawingError.shapeResourcesClass = classOf("app.drawing.CopyIndexTable")),
    0x4000000D
    );
  public static final LocalizedException.EType eNotSupportedByShapeRange = new LocalizedException.EType(
    DrawingError.shapeResourcesClass != null ? DrawingError.shapeResourcesClass : 
      (DrawingError.shapeResourcesClass = classOf("app.drawing.CopyIndexTable")),
    0x4000000C
    );
  static Class shapeResourcesClass;

  public DrawingError(LocalizedException.EType etype)
  {
    super(etype);
  }

  /**
   * Turns a missing class into NoClassDefFoundError, with the original ClassNotFoundException kept
   * as its cause, so callers need no checked-exception handling.
   */
  static Class classOf(String s)
  {
    Class _L1;
    try
    {
      _L1 = Class.forName(s);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
    }
    return _L1;
  }
}
