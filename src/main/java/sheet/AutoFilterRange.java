/*
 * Declares what an autofilter range adds to a cell area that is also a copy target: two setEntry
 * forms taking a character buffer, one of them with font runs, and an advanced filter call.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyTarget;
import app.binary.LocalizedException;
import app.paint.FontRunList;

/**
 * The autofilter API.
 */
public interface AutoFilterRange extends CellArea, CopyTarget
{
	public int setEntry(CharBuffer charbuffer) throws CopyException, LocalizedException;
	/**
	 * Advanced call for an autofilter range.
	 */
	public void advancedFilter(Formula listrange, boolean andCopy,
			boolean distinct, Formula criterionrange) throws CopyException,
			LocalizedException;

	public int setEntry(CharBuffer charbuffer, FontRunList rgFnts) throws CopyException, LocalizedException;
}
