package chart;

import app.binary.LocalizedException;
import app.paint.DrawContext;
import app.paint.Point2;

/**
 * Stand-in for a spoke axis of a radar plot in the chart renderer, which is not in this project.
 * It keeps the angle of the spoke and lays out and paints nothing.
 */
class PointLayout2 extends ChartComponent
{
	double angle;
	private RadarAxisGroup owner;

	PointLayout2(RadarAxisGroup owner)
	{
		super(owner.chart);
		this.owner = owner;
	}

	/**
	 * The point of the value along the spoke, the minimum at the centre.
	 */
	void getValuePoint(Point2 point, double value, boolean clip)
	{
		double min = 0.0;
		double max = 1.0;
		try
		{
			min = m_scale.getMinimum();
			max = m_scale.getMaximum();
		}
		catch (LocalizedException e)
		{
			// a value scale has both
		}
		double radius = max > min ? getLength2D() * (value - min) / (max - min) : 0.0;
		point.x = m_segment.x1 + (int)GeometryHelper.getAdjacent(radius, angle);
		point.y = m_segment.y1 + (int)GeometryHelper.getOpposite(radius, angle);
	}

	void setAngle(double angle)
	{
		this.angle = angle;
	}

	/**
	 * The spokes after the first share its scale.
	 */
	void initScaleFromFirst()
	{
		m_scale = owner.getFirstAxis().m_scale;
	}

	int getLength2D()
	{
		return (int)GeometryHelper.getRadius(m_segment.x1, m_segment.y1, m_segment.x2, m_segment.y2);
	}

	public boolean checkType(short type)
	{
		return type == 1;
	}

	public boolean isVisibleForInit()
	{
		return owner.isRadarEnabled() && m_axis.isVisible();
	}

	public void getAxisLineCoordinates(Point2 start, Point2 end, double value, boolean max)
	{
	}

	public void getGridCoordinates(Point2 start, Point2 end, int tick, boolean major, boolean opposite)
	{
	}

	public void getLabelCoordinates(Point2 anchor, int label, int type)
	{
	}

	public void getTickCoordinates(Point2 start, Point2 end, int tick, int length, short position, boolean opposite)
	{
	}

	public void getTitleCoordinates(DrawContext context, Point2 anchor)
	{
	}
}
