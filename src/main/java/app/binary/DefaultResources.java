package app.binary;

public class DefaultResources extends ElementBase
{
	public static final LocalizedException.EType eGeneric = new LocalizedException.EType(classForName("app.binary.ErrorResources"),
			1073741828, (short)35);

	public DefaultResources(LocalizedException.EType etype)
	{
		super(etype);
	}

	public DefaultResources()
	{
		this(eGeneric);
	}
	/*
	 * Load a class by name, failing with NoClassDefFoundError if it is missing.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception becomes an Error, keeping it as cause, so eGeneric can be set
			// in a static field initializer.
			throw (NoClassDefFoundError) new NoClassDefFoundError().
					initCause(e);
		}
	}
}
