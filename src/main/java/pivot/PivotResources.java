/*
 * Error type for pivot resources, with four EType constants tied to a class loaded by name during
 * static initialisation. loadClass turns a missing class into a NoClassDefFoundError with the
 * original exception as its cause. That failure therefore surfaces when PivotResources is first
 * initialised.
 */
package pivot;

import app.binary.LocalizedException;

import app.binary.ErrorBase;

public class PivotResources extends ErrorBase
{
	/**
	 * This field must stay above the EType constants, because static initialisers run in textual
	 * order and the constants read it.
	 */
	private static final Class resourcesClass = loadClass("pivot.PivotResourceBundle");

	public PivotResources(LocalizedException.EType e)	{ super(e); }

	public static final LocalizedException.EType eDuplicateItemName		= new LocalizedException.EType(resourcesClass,1073741835);
	public static final LocalizedException.EType eDuplicateFieldName		= new LocalizedException.EType(resourcesClass,1073741834);
	public static final LocalizedException.EType eDuplicatePivotRangeName = new LocalizedException.EType(resourcesClass,1073741843);
	public static final LocalizedException.EType eCalcName				= new LocalizedException.EType(resourcesClass,1073741846);

	// Loads the resources class by name
	static Class loadClass(String name)
		{
		try
			{
			return Class.forName(name);
			}
		catch (ClassNotFoundException e)
			{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
			}
		}
}
