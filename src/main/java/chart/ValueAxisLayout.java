package chart;

import app.binary.LocalizedException;

/**
 * Stand-in for the value axis layout of the chart renderer, which is not in this project. It
 * maps the scale from its minimum to its maximum linearly along the axis line.
 */
class ValueAxisLayout extends AxisLayout
{
	ValueAxisLayout(AxisGroup group)
	{
		super(group);
	}

	public boolean checkType(short type)
	{
		return type == 1 || type == 3;
	}

	int getLengthOfDivision(double width)
	{
		double span = scaleValue(2) - scaleValue(0);
		return span > 0.0 ? (int)(width * getLength2D() / span) : 0;
	}

	int getNumTrendLinePoints()
	{
		return Math.max(2, getLength2D() / 10);
	}

	int getPointOfDivision(double division)
	{
		return getPointOfValue(scaleValue(0) + division * scaleValue(1), true);
	}

	int getPointOfIntersection()
	{
		return getPointOfValue(m_scale.getIntersectionForLayout(), true);
	}

	int getPointOfValue(double value, boolean primary)
	{
		int offset = getLengthOfDivision(value - scaleValue(0));
		if (m_bVertical)
			return m_bReversed ? m_segment.y1 + offset : m_segment.y2 - offset;
		return m_bReversed ? m_segment.x2 - offset : m_segment.x1 + offset;
	}

	int getPointOfValueForLabel(int tick, int labelType)
	{
		return getPointOfDivision(tick);
	}

	int getPointOfValueForTick(int tick, boolean opposite)
	{
		return getPointOfDivision(tick);
	}

	int getPointOfValueForAxisLine(double value)
	{
		return getPointOfValue(value, true);
	}

	/**
	 * The minimum (0), major unit (1) or maximum (2) of the scale; a value scale has them all.
	 */
	private double scaleValue(int which)
	{
		try
		{
			return which == 0 ? m_scale.getMinimum() : which == 1 ? m_scale.getMajorUnit() : m_scale.getMaximum();
		}
		catch (LocalizedException e)
		{
			return 0.0;
		}
	}
}
