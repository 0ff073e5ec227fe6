/*
 * Callbacks for starting, ending and cancelling a cell edit held in a CharBuffer, and for
 * hyperlink clicks.
 */
package sheet;

import app.binary.CharBuffer;

public interface CellEditHandler extends ObjectMarker
{
	boolean startEdit(CharBuffer value, boolean enableFormulas);
	boolean endEdit(CharBuffer value, boolean enableFormulas);
	void cancelEdit();
	boolean hyperlinkClicked(String link, int id);
}
