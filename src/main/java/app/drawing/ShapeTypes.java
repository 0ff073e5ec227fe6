/*
 * Named shape codes 0 to 4. The same numbers are the m_eShape codes tested in AutoShape and
 * DrawingPane2, where 3 and 4 get a text body.
 */
package app.drawing;

public interface ShapeTypes extends DrawingSurface
{
	public static final ShapeType eShapeRectangle = new ShapeType (
		(short) 0);
	public static final ShapeType eShapeOval = new ShapeType (
		(short) 1);
	public static final ShapeType eShapeLine = new ShapeType (
		(short) 2);
	public static final ShapeType eShapeTextBox = new ShapeType (
		(short) 3);
	public static final ShapeType eShapeComment = new ShapeType (
		(short) 4);
}
