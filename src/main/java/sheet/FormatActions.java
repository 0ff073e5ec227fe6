/*
 * Range formatter hooks: each marks a style as using its format, and changeFormat also stores the
 * FormatFlag given at construction as the style's value format.
 */
package sheet;

import app.binary.FormatFlag;

class FormatActions extends RangeFormatter
{
	FormatFlag m_bUseFormat;

	FormatActions(Worksheet sb, CellRange2 sets, FormatFlag bUseFormat)
	{
		super(sb, sets);
		m_bUseFormat = bUseFormat;
	}

	public void dontChangeFormat(final CellStyle format)
	{
		format.m_bUseFormat = true;
	}

	public void changeFormat(final CellStyle format)
	{
		format.m_valueFormat = m_bUseFormat;
		format.m_bUseFormat = true;
	}
}
