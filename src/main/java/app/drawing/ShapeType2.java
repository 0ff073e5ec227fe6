/*
 * DrawingModeType constants 1 to 4 for autoshape, form control, picture and group; ShapeRange
 * compares shapes' types against these by identity.
 */
package app.drawing;

public abstract interface ShapeType2
{
  public static final DrawingModeType eAutoShape = new DrawingModeType((short) 1);

  public static final DrawingModeType eFormControl = new DrawingModeType((short) 2);

  public static final DrawingModeType ePicture = new DrawingModeType((short) 3);

  public static final DrawingModeType eGroup = new DrawingModeType((short) 4);
}
