package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Segment;

/**
 * Stand-in for the category axis layout of the chart renderer, which is not in this project. It
 * spreads the divisions of the scale evenly along the axis line and lays out no labels.
 */
class AxisDelegateImpl extends SeriesRendererBase
{
	AxisDelegateImpl(AxisPointMapper axis)
	{
		super(axis);
	}

	/**
	 * The length of count divisions.
	 */
	int getDivisionLength(double value, int count)
	{
		int divisions = Math.max(1, getScale().getMajorDivisionsForLayout());
		return (int)(count * length() / divisions);
	}

	/**
	 * The point of the given division along the axis line.
	 */
	int getDivisionPoint(double value)
	{
		Segment segment = getSegment();
		int divisions = Math.max(1, getScale().getMajorDivisionsForLayout());
		int offset = (int)(value * length() / divisions);
		if (host.m_bVertical)
			return host.m_bReversed ? segment.y1 + offset : segment.y2 - offset;
		return host.m_bReversed ? segment.x2 - offset : segment.x1 + offset;
	}

	private double length()
	{
		return host.getLength2D();
	}

	void initTextStyleInfo(TextRenderer text)
	{
	}

	int adjustInsetsForVertical(int area)
	{
		return area;
	}

	String getSelectedTip()
	{
		return getPainter().getRscString(0x40000015);
	}

	void scaleForLayout(DrawContext context)
	{
	}

	void sizeLabelMax(Bounds layout, int margin, int scale)
	{
	}
}
