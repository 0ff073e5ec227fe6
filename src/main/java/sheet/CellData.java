/*
 * Holds a cell's value with its style, formula and matrix flags, anchor, text runs and hyperlink
 * state, filled either from a FormattedCell or from a character buffer.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CellValue;
import app.paint.FontRunList;

class CellData extends CellValue
{
	CellStyle      format;

	boolean formula, matrix;
	boolean         formatFlag;
	boolean                hyperlinkFollowed;

	CellRange2 anchor;

	FontRunList textRuns;

	public void copy(FormattedCell cell)
	{
		super.copy(cell);

		format = cell.m_format;

		textRuns = cell.getTextRuns();
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	/**
	 * Unlike copy, takes the value from the buffer and drops any text runs.
	 */
	public void set(FormattedCell cell, CharBuffer cb)
	{
		setValue(cb);

		format = cell.m_format;

		textRuns = null;
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	public final boolean isFormula() { return this.formula; }
	public final boolean isMatrix() { return this.matrix; }

	/**
	 * Resets the value, style, text runs and anchor, but leaves the boolean flags as they are.
	 */
	public final void clear()
	{
		super.clear();
		format = null;
		textRuns = null;
		anchor = null;
	}
}
