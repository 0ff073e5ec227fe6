package chart;

import app.paint.CellAlignment;

/**
 * The text alignment part of a chart format (SeriesFormat2).
 */
public class SeriesFormatTextProps extends CellAlignment implements AxisOrientation
{
	SeriesFormatTextProps(ChartContext context)
	{
		super(context);
	}
}
