package sheet;

import app.binary.ElementBase;
import app.binary.LocalizedException;

/**
 * Carries a localized error type; the generic type by default.
 */
public class GenericRecord extends ElementBase
	{
	/**
	 * Error type used by the no-argument constructor.
	 */
	public static final LocalizedException.EType eGeneric =
		new LocalizedException.EType(SheetResources.class, 1073741846, (short)103);

	public GenericRecord()
		{this(eGeneric);}

	public GenericRecord(LocalizedException.EType errorType)
		{super(errorType);}
	}
