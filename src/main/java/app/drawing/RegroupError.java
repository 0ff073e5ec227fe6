/*
 * Element error carrying a LocalizedException type; eRegroupUnavailable ties the regroup failure
 * to a message id in CopyIndexTable's resources.
 */
package app.drawing;

import app.binary.ElementBase;
import app.binary.LocalizedException;

public
class RegroupError
	extends ElementBase
{
	// resource id of "rscRegroupUnavailable" (0x40000000 + 14)
	public static final LocalizedException.EType eRegroupUnavailable = new LocalizedException.EType(CopyIndexTable.class, 1073741838);
	
	public
	RegroupError(LocalizedException.EType eType)
	{
		super(eType);
	}


}
