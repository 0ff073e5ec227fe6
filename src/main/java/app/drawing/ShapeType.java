/*
 * A shape code wrapped as an enumerated value through EnumValue.
 */
package app.drawing;

import app.binary.EnumValue;

public final class ShapeType extends EnumValue
{
	public ShapeType (short type)
	{
		super (type);
	}
}
