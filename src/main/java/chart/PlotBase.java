package chart;

import app.binary.ObjectArray;
import app.paint.Bounds;
import app.paint.DrawContext;

/**
 * Stand-in for the line and scatter series layout of the chart renderer, which is not in this
 * project. It places every plottable point on the axes and keeps the marker position; it paints
 * nothing.
 */
class PlotBase extends SeriesDecorations
{
	private ObjectArray markers = new ObjectArray(Bounds.class);

	PlotBase(ChartContext2 painter)
	{
		super(painter);
	}

	public void layout(DrawContext context)
	{
		PlotValues values = getPlotValues();
		for (int i = 0, n = Math.min(getSize(), values.getValueCount()); i < n; i++)
		{
			PlotValue value = values.getValue(i);
			layoutMarker(context, i, getXScale().getPointOfValue(value.getXValue(), false), getYScale().getPointOfValue(value.getYValue(), false));
		}
	}

	void layoutMarker(DrawContext context, int index, int x, int y)
	{
		getPointBounds(index).setBounds(x, y, 0, 0);
	}

	Bounds getPointBounds(int index)
	{
		if (index >= markers.getSize())
			markers.setSize(index + 1, true);
		if (markers.getObject(index) == null)
			markers.setObject(index, new Bounds());
		return (Bounds)markers.getObject(index);
	}

	Bounds getLastPoint(boolean last)
	{
		return getPointBounds(getSize() - 1);
	}

	int getValueScaleX(int index)
	{
		return getPointBounds(index).x;
	}

	int getValueScaleY(int index)
	{
		return getPointBounds(index).y;
	}

	int getCategoryScaleY(int index)
	{
		return getValueScaleY(index);
	}
}
