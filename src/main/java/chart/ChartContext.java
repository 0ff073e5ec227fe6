package chart;

import app.drawing.DrawingGroupHolder;

/**
 * A format that belongs to a chart.
 */
public interface ChartContext extends DrawingGroupHolder
{
	ChartImpl getChart();
}
