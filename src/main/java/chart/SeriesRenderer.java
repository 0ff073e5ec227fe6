package chart;

import app.binary.ObjectArray;
import app.paint.DrawContext;

/**
 * Stand-in for the pie layout of the chart renderer, which is not in this project. It gives
 * every data point a slice of the pie in proportion to its share of the series and paints
 * nothing.
 */
class SeriesRenderer extends SeriesPoints
{
	SeriesInfo pieInfo = new SeriesInfo(this);
	private ObjectArray slices = new ObjectArray(ValueRange.class);

	SeriesRenderer(ChartContext2 painter)
	{
		super(painter);
	}

	public SeriesInfo getPieDelegate()
	{
		return pieInfo;
	}

	PlotLayout getPlotLayout()
	{
		return ((MixedChartGroup)getPlotInfo()).tileHelper;
	}

	/**
	 * The outline of the slice of the given point.
	 */
	ValueRange getPolygon(int index)
	{
		if (index >= slices.getSize())
			slices.setSize(index + 1, true);
		if (slices.getObject(index) == null)
			slices.setObject(index, new ValueRange());
		return (ValueRange)slices.getObject(index);
	}

	public void layout(DrawContext context)
	{
		getPlotLayout().getTile(pieInfo, context);
		layoutDataPoints(context, true);
	}

	void layoutDataPoints(DrawContext context, boolean zoom)
	{
		double total = 0.0;
		for (int i = getSize(); i-- > 0;)
			total += getDataPoint(i).getYValueAbsolute();
		pieInfo.m_dAbsoluteSeriesYValueTotal = total;
		pieInfo.m_centerX = pieInfo.m_rect.midX();
		pieInfo.m_centerY = pieInfo.m_rect.midY();
		double angle = getStartAngleForLayout() - 90.0;
		for (int i = 0, n = getSize(); i < n; i++)
		{
			ValueRange slice = getPolygon(i);
			slice.range.setBounds(pieInfo.m_rect);
			slice.start = angle;
			angle += total > 0.0 ? 360.0 * getDataPoint(i).getYValueAbsolute() / total : 0.0;
			slice.end = angle;
			buildWedge(slice, 0, 0, slice.range.halfWidth(), 0, true, false);
		}
	}

	void buildWedge(ValueRange slice, int links, int swapped, int radius, int offset, boolean close, boolean open)
	{
		GeometryHelper.wedge(slice, slice.range, slice.start, slice.end - slice.start, close);
	}

	void drawDataPoint(DrawContext context, DataPoint point)
	{
		setFillForPoint(context, point);
	}
}
