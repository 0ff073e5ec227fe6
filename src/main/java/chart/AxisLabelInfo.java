package chart;

import app.paint.Bounds;

/**
 * Stand-in for one laid out axis label of the chart renderer, which is not in this project: its
 * text and its rectangle.
 */
class AxisLabelInfo extends Bounds
{
	String label;
}
