/*
 * Limits the borders a range edit can apply to what the cells just outside the range agree on.
 * When the range is vertical, it compares the cell above the range with the cell below it in the
 * current column. Otherwise it compares the cell left of the range with the cell right of it in
 * the current row. Each border side whose style or color differs between those two cells is
 * cleared from the format being written. The flags set in the constructor, and the
 * updating/currentRow/currentCol state, come from RangeFormatter, which drives changeFormat for
 * each cell.
 */
package sheet;

import app.paint.CellBorder;

class BorderFormatter extends RangeFormatter
{
	boolean vertical;

	BorderFormatter(Worksheet model, CellRange2 range, boolean vert)
	{
		super(model, range);
		m_bCheckEveryFormat = true;
		m_bFill = false;
		// Chooses whether changeFormat looks above and below the range (true) or to its left and
		// right (false).
		vertical = vert;
	}

	public void dontChangeFormat(CellStyle format)
	{
		// Cells that are left unchanged still report that they use a border.
		format.m_bUseBorder = true;
	}

	// clears border sides that differ between the cells on either side of the range
	public void changeFormat(CellStyle format)
	{
		// Formats without a border, or calls made outside an update pass, are left untouched.
		if (format.m_bUseBorder && updating)
		{
			int r = currentRow, c;
			CellStyle format1, format2;

			if (vertical)
			{
				c = currentCol;
				r = range.getRow1() - 1;
				format1 = sheet.getTmpFormat(sheet.getCell(r, c), r, c, 1);

				r = range.getRow2() + 1;
				format2 = sheet.getTmpFormat(sheet.getCell(r, c), r, c, 2);
			}
			else
			{
				r = currentRow;
				c = range.getCol1() - 1;

				format1 = sheet.getTmpFormat(sheet.getCell(r, c), r, c, 1);

				c = range.getCol2() + 1;
				format2 = sheet.getTmpFormat(sheet.getCell(r, c), r, c, 2);
			}

			CellBorder border1 = format1.m_border, border2 = format2.m_border;
			CellBorder border = format.m_border;

			// Each side is cleared only when the two outer cells disagree, for example top style 1
			// above the range and top style 2 below it.
			if (border2.m_nTopStyle != border1.m_nTopStyle || border2.m_nTopColor != border1.m_nTopColor)
			{
				border.m_nTopColor = 0;
				border.m_nTopStyle = 0;
			}

			if (border2.m_nLeftStyle != border1.m_nLeftStyle || border2.m_nLeftColor != border1.m_nLeftColor)
			{
				border.m_nLeftColor = 0;
				border.m_nLeftStyle = 0;
			}

			if (border2.m_nBottomStyle != border1.m_nBottomStyle || border2.m_nBottomColor != border1.m_nBottomColor)
			{
				border.m_nBottomColor = 0;
				border.m_nBottomStyle = 0;
			}

			if (border2.m_nRightStyle != border1.m_nRightStyle || border2.m_nRightColor != border1.m_nRightColor)
			{
				border.m_nRightColor = 0;
				border.m_nRightStyle = 0;
			}

			// If every side ended up zero, the format no longer carries a border at all.
			if ((border.m_nTopStyle | border.m_nTopColor | border.m_nLeftStyle | border.m_nLeftColor |
				border.m_nBottomStyle | border.m_nBottomColor | border.m_nRightStyle | border.m_nRightColor) == 0)
				format.m_bUseBorder = false;
		}
	}
}
