/*
 * Defines a protection-related exception and three error kinds, each built from the sheet
 * resources class, a code and a short value.
 */
package sheet;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

public class ProtectionErrors extends EncryptionException
{
	public ProtectionErrors()
	{
	}

	public ProtectionErrors(LocalizedException.EType eType)
	{
		super(eType);
	}

    /**
     * Static initializers run in order, so this must stay above the EType constants that use it.
     */
    static Class classSheetResources = classForNameChecked("sheet.SheetResources");

	public static final LocalizedException.EType eLockedCells = new LocalizedException.EType(classSheetResources,0x4000000C,(short)29);
	public static final LocalizedException.EType eSheetIsProtected = new LocalizedException.EType(classSheetResources,0x4000000D,(short)71);
	public static final LocalizedException.EType eBookIsProtected = new LocalizedException.EType(classSheetResources,0x40000017,(short)71);

	/**
	 * Turns a missing class into a NoClassDefFoundError with the original as its cause, so class
	 * setup fails instead of continuing with null.
	 */
	static Class classForNameChecked(String name)
	{
	    Class targetClass;
	    try
	    {
	      targetClass = Class.forName(name);
	    }
	    catch (final ClassNotFoundException e)
	    {
	      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	    }
	    return targetClass;
	}
}
