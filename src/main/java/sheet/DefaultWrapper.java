/*
 * SheetControl subclass whose constructors forward to the superclass, passing selection type 0
 * when none is given.
 */
package sheet;

class DefaultWrapper extends SheetControl
{
	DefaultWrapper(final SheetController defSheet,final boolean isFormat)
	{
		this(defSheet,(short) 0,isFormat);
	}

	DefaultWrapper(final SheetController defSheet,final short selectType,final boolean isFormat)
	{
		super(defSheet,selectType,isFormat);
	}
}
