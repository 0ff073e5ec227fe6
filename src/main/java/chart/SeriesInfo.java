package chart;

import app.paint.Bounds;

/**
 * Stand-in for the pie geometry of one series in the chart renderer, which is not in this
 * project: the rectangle and centre of the pie and the total it divides.
 */
class SeriesInfo
{
	Bounds m_rect = new Bounds();
	int m_centerX;
	int m_centerY;
	double m_dAbsoluteSeriesYValueTotal;
	SeriesPoints pointLabels;

	SeriesInfo(SeriesPoints points)
	{
		pointLabels = points;
	}

	int getLayoutIndex()
	{
		return pointLabels.getLayoutIndex();
	}

	int getDataPointInfoCount()
	{
		return pointLabels.getSize();
	}
}
