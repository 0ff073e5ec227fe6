/*
 * An IOException subtype with only a no-argument constructor and no message.
 */
package sheet;

import java.io.IOException;

public class ExportException extends IOException
{

	public ExportException()
	{
	}
}
