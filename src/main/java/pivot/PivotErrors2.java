/*
 * Defines localized pivot error types, each built from the pivot resource bundle class and a
 * message key; the class is loaded by name once and then reused.
 */
package pivot;

import app.binary.LocalizedException;

public class PivotErrors2 extends PivotErrors
{
	public PivotErrors2( LocalizedException.EType eType )
	{
		super( eType );
	}

	public static final LocalizedException.EType eGeneric = new LocalizedException.EType(
			PivotErrors2.resourcesClass == null ? ( PivotErrors2.resourcesClass = loadClass("pivot.PivotResourceBundle") )
					: PivotErrors2.resourcesClass, 1073741832 );

	public static final LocalizedException.EType eCannotMoveDataToPage = new LocalizedException.EType(
			PivotErrors2.resourcesClass == null ? ( PivotErrors2.resourcesClass = loadClass("pivot.PivotResourceBundle") )
					: PivotErrors2.resourcesClass, 1073741831 );

	public static final LocalizedException.EType eDataFieldNotAvailable = new LocalizedException.EType(
			PivotErrors2.resourcesClass == null ? ( PivotErrors2.resourcesClass = loadClass("pivot.PivotResourceBundle") )
					: PivotErrors2.resourcesClass, 1073741833 );

	/**
	 * Has no initializer, so the value stored while the first constant initializes is kept, and
	 * later constants reuse it.
	 */
	static Class resourcesClass;

	static Class loadClass( String string )
	{
		try
		{
			try
			{
				return Class.forName( string );
			}
			catch( ClassNotFoundException e )
			{
				// A missing class becomes a NoClassDefFoundError with the original exception as
				// its cause, and rethrow passes it on unchecked.
				throw ( (NoClassDefFoundError) new NoClassDefFoundError()
						.initCause( e ) );
			}
		}
		catch( Throwable thrown )
		{
			throw rethrow( thrown );
		}
	}

	// Rethrows any throwable without declaring it.
	private static < T extends Throwable > RuntimeException rethrow(
			Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
