package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.drawing.ClientAnchor;
import app.paint.ObjectBounds;

/**
 * Anchor of a shape drawn on a chart, in chart coordinates of 0 to 4000 on each side.
 * m_bDontSize is set when the shape keeps its size as the chart is resized.
 */
public class ChartAnchor extends ObjectBounds implements ClientAnchor
{
	public boolean m_bDontSize;

	public ChartAnchor()
	{
	}

	public ChartAnchor(ChartArea area)
	{
		super(area);
		m_bDontSize = area.m_bDontSize;
	}

	public CopyableContainer newInstance(CopyInfo info)
	{
		return new ChartAnchor();
	}

	public void copy(CopySource src, CopyInfo info)
	{
		ChartAnchor anchor = (ChartAnchor)src;
		copy(anchor);
		m_bDontSize = anchor.m_bDontSize;
	}

	public void copy(ChartArea area)
	{
		super.copy(area);
		m_bDontSize = area.m_bDontSize;
	}

	public void union(ClientAnchor anchor)
	{
		super.union((ChartAnchor)anchor);
	}

	/**
	 * Keeps a shape that does not size with the chart at its size when the chart is scaled.
	 */
	void fixup(double scaleX, double scaleY)
	{
		if (m_bDontSize)
		{
			right = left + (int)((right - left) / scaleX + 0.5);
			bottom = top + (int)((bottom - top) / scaleY + 0.5);
		}
	}

	public boolean isModelCoordinates()
	{
		return true;
	}
}
