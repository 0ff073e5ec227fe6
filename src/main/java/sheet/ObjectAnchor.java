/*
 * Anchors a drawing object by first and last cell, each with an in-cell offset, and keeps pixel
 * size across row and column changes. Callers must run prepareForFixup before such a change and
 * fixup after it, because fixup works only from the saved pixels. It also crops, grows and tests
 * overlap and containment.
 */
package sheet;

import app.drawing.ClientAnchor;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * Anchor information for drawing objects.  When m_bDontSize is set, the pixel
 * position and size are recorded before a row or column change and the anchor
 * cells are recomputed from them afterwards.
 */

public class ObjectAnchor extends FineRange
	implements ClientAnchor, Placeable
{

	public ObjectAnchor()
	{
	}

	public ObjectAnchor(DrawingAnchor drawinganchor, Worksheet worksheet)
	{
		this();
		copy(drawinganchor, worksheet);
	}

	public CopyableContainer newInstance(CopyInfo copyinfo)
	{
		return new ObjectAnchor();
	}

	public void copy(CopySource copysource, CopyInfo copyinfo)
	{
		super.copy(copysource, copyinfo);
		ObjectAnchor objectanchor = (ObjectAnchor) copysource;
		m_bDontMove = objectanchor.m_bDontMove;
		m_bDontSize = objectanchor.m_bDontSize;
	}

	public void copy(DrawingAnchor drawinganchor, Worksheet worksheet)
	{
		super.copyFields(drawinganchor);
		m_bDontMove = drawinganchor.m_bDontMove;
		m_bDontSize = drawinganchor.m_bDontSize;
	}

	public void prepareForFixup(Worksheet worksheet)
	{
		if (m_bDontSize)
		{
			m_x = worksheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
			m_y = worksheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
			m_nWidth = worksheet.m_colInfo.getLPosPixels(getCol2(), m_nC2) - m_x;
			m_nHeight = worksheet.m_rowInfo.getLPosPixels(getRow2(), m_nR2) - m_y;
		}
	}

	public void fixup(Worksheet worksheet)
	{
		if (m_bDontSize)
		{
			// With m_bDontMove the start cell is rebuilt from the saved pixel origin, so the
			// object stays put; otherwise the origin is reread from the current start cell, so the
			// object moves with its cells.
			if (m_bDontMove)
			{
				worksheet.m_colInfo.calcRCFromLPosPixels(m_x);
				setCol1(worksheet.m_colInfo.resultRow);
				m_nC1 = (short) worksheet.m_colInfo.resultOffset;
				worksheet.m_rowInfo.calcRCFromLPosPixels(m_y);
				setRow1(worksheet.m_rowInfo.resultRow);
				m_nR1 = (short) worksheet.m_rowInfo.resultOffset;
			} else
			{
				m_x = worksheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
				m_y = worksheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
			}
			// The end cell always comes from origin plus saved size, which keeps the size fixed;
			// each calcRCFromLPosPixels answer is read from resultRow and resultOffset straight
			// away, before the next call replaces it.
			worksheet.m_colInfo.calcRCFromLPosPixels(m_x + m_nWidth);
			setCol2(worksheet.m_colInfo.resultRow);
			m_nC2 = (short) worksheet.m_colInfo.resultOffset;
			worksheet.m_rowInfo.calcRCFromLPosPixels(m_y + m_nHeight);
			setRow2(worksheet.m_rowInfo.resultRow);
			m_nR2 = (short) worksheet.m_rowInfo.resultOffset;
		}
	}

	/**
	 * Places the anchor from left and right columns and top and bottom rows, each with its
	 * fraction of a cell: columns in 1/1024 and rows in 1/256, as DrawingAnchor.setPosition does.
	 */
	public void setBounds(double left, double top, double right, double bottom)
	{
		setCol1((int) left);
		// For example, left 2.5 gives column 2 with offset 512, and top 3.25 gives row 3 with
		// offset 64.
		m_nC1 = (short) ((left - getCol1()) * 1024.0);
		setCol2((int) right);
		m_nC2 = (short) ((right - getCol2()) * 1024.0);
		setRow1((int) top);
		m_nR1 = (short) ((top - getRow1()) * 256.0);
		setRow2((int) bottom);
		m_nR2 = (short) ((bottom - getRow2()) * 256.0);
	}

	public void union(ClientAnchor clientanchor)
	{
		union(this, (ObjectAnchor) clientanchor);
	}

	public void addSize(int i, int j)
	{
		setRow2(getRow2() + i);
		setCol2(getCol2() + j);
	}

	public void cropTop(int i)
	{
		super.setRow1(i);
		m_nR1 = 0;
	}

	public void cropLeft(int i)
	{
		super.setCol1(i);
		m_nC1 = 0;
	}

	public void cropBottom(int i)
	{
		// The end moves to the next row or column with zero offset, which intersects and
		// isContainedBy treat as stopping just before that index.
		super.setRow2(i + 1);
		m_nR2 = 0;
	}

	public void cropRight(int i)
	{
		super.setCol2(i + 1);
		m_nC2 = 0;
	}

	public boolean intersects(int i, int j, int k, int l)
	{
		// Arguments are top row, left column, bottom row and right column, inclusive; a zero end
		// offset makes the last covered index one less, e.g. row2 5 with m_nR2 0 ends at row 4.
		return i <= (m_nR2 == 0 ? getRow2() - 1 : getRow2()) && k >= getRow1() && j <= (m_nC2 == 0 ? getCol2() - 1 : getCol2()) && l >= getCol1();
	}

	public boolean isContainedBy(int i, int j, int k, int l)
	{
		return getRow1() >= i && getCol1() >= j && (m_nR2 == 0 ? getRow2() - 1 : getRow2()) <= k && (m_nC2 == 0 ? getCol2() - 1 : getCol2()) <= l;
	}

	public long m_x;
	public long m_y;
	public long m_nWidth;
	public long m_nHeight;
	public boolean m_bDontMove;
	public boolean m_bDontSize;
}
