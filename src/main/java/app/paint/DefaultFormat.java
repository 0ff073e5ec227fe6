/*
 * A CopyUtil subclass that adds only a public no-argument constructor.
 */
package app.paint;

import app.binary.CopyUtil;

public class DefaultFormat extends CopyUtil
{

	public DefaultFormat()
	{
		super();
	}

}
