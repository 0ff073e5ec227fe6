/*
 * Final EnumBase subtype built directly from a short value.
 */
package sheet;

import app.binary.EnumBase;

public final class ShortWrapper extends EnumBase
{
	public ShortWrapper(short s)
	{
		super(s);
	}
}
