/*
 * Draws a bubble series. For each data point it keeps a Bounds and a Polygon in two SparseArrays,
 * which init sizes to the point count. layout must run after init and before draw or hit-testing,
 * because it fills both shapes from the axis positions of the x and y values and sizes each bubble
 * from the point's extra value. draw then paints an oval from the bounds when antialiasing is on,
 * or the polygon otherwise. Selection hit-tests against the polygon and builds selection regions
 * from the bounds midpoints.
 */
package chart;

import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Polygon;
import app.paint.Region;

class BubbleSeries extends SeriesDecorations
{
	private SparseArray bubbleShapes;
	private SparseArray bubbleBounds;
	/**
	 * Class objects cached lazily by the constructor through classForName, so each lookup runs
	 * once per class rather than once per series.
	 */
	static Class polygonClass;
	static Class boundsClass;

	BubbleSeries(ChartContext2 painter)
	{
		super(painter);
		Object polygon = polygonClass != null ? ((Object) (polygonClass)) : (polygonClass = classForName("app.paint.Polygon"));
		bubbleShapes = new SparseArray(((Class) (polygon)));
		Object bounds = boundsClass != null ? ((Object) (boundsClass)) : (boundsClass = classForName("app.paint.Bounds"));
		bubbleBounds = new SparseArray(((Class) (bounds)));
	}

	public boolean checkType(Series series)
	{
		// Accepts only series whose type code is 9.
		return series.getType() == 9;
	}

	public void draw(DrawContext drawContext)
	{
		for (int i = 0; i < getSize(); i++)
		{
			DataPoint dataPoint = getDataPoint(i);
			drawContext.setPen(dataPoint.getBackDrop().getLineStyle());
			setFillForPoint(drawContext, dataPoint);
			if (drawContext.isAntialiasingOn())
			{
				Bounds bubbleBounds = getBubbleBounds(i);
				drawContext.oval(bubbleBounds.x, bubbleBounds.y, bubbleBounds.width, bubbleBounds.height);
			}
			else
			{
				Polygon bubbleShape = getBubbleShape(i);
				ChartContext2.drawPolygon(drawContext, bubbleShape);
			}
		}

	}

	public void init(Series series)
	{
		super.init(series);
		ChartContext2.resizeArray(bubbleShapes, getSize());
		ChartContext2.resizeArray(bubbleBounds, getSize());
	}

	public void layout(DrawContext drawContext)
	{
		AxisLayout xAxis = getXScale();
		AxisLayout yAxis = getYScale();
		PlotValues plotValues = getPlotValues();
		ChartGroup plotGroup = getPlotGroup();
		getPlot();
		// The group's bubble size is a percentage, so 100 gives a factor of 1.0.
		double bubbleSize = (double)plotGroup.getBubbleSize() / 100D;
		int xLen = xAxis.getLength2D();
		int yLen = yAxis.getLength2D();
		int bubbleMax = Math.min(xLen, yLen);
		for (int i = 0; i < getSize(); i++)
		{
			PlotValue plotValue = plotValues.getValue(i);
			double xValue = plotValue.getXValue();
			int xPoint = xAxis.getPointOfValue(xValue, false);
			double yValue = plotValue.getYValue();
			int yPoint = yAxis.getPointOfValue(yValue, false);
			double extraValue = plotValue.getExtraValue();
			double bubbleValue = bubbleSize * extraValue;
			// Example: axes 400 and 300 long, bubble size 100 and extra value 1.0 give 300 * 1.0 /
			// 4 = 75. bubbleRadius then holds this full width, and bubbleRadius2 = 37 is the
			// offset that centres the square on the point.
			double bubbleDia = (double)bubbleMax * bubbleValue / 4D;
			int bubbleRadius = (int)bubbleDia;
			int bubbleRadius2 = bubbleRadius / 2;
			Bounds eBounds = getBubbleBounds(i);
			eBounds.setBounds(xPoint - bubbleRadius2, yPoint - bubbleRadius2, bubbleRadius, bubbleRadius);
			Polygon polygon = getBubbleShape(i);
			// Rebuilds the polygon as a full 360-degree sweep starting at -90 inside the bubble
			// bounds, so it outlines the same bubble that draw paints.
			GeometryHelper.wedge(polygon, eBounds, -90D, 360D, false);
			getPointLabelInfo(i).layoutBeside(drawContext, xPoint, yPoint, bubbleRadius2);
		}

	}

	void selectLabels(SelectionState selection)
	{
		for (int i = 0; i < getSize(); i++)
		{
			Polygon bubbleShape = getBubbleShape(i);
			// Points are tested in index order, the first polygon containing the click wins, and
			// the loop stops there.
			if (!bubbleShape.contains(selection.m_x, selection.m_y))
				continue;
			DataPointSelection pointInfo = getPointInfo(i);
			compareGUISelection(selection, pointInfo);
			break;
		}

	}

	Polygon getBubbleShape(int i)
	{
		return (Polygon)bubbleShapes.getObject(i);
	}

	Bounds getBubbleBounds(int i)
	{
		return (Bounds)bubbleBounds.getObject(i);
	}

	public void getSelectionRgn(Region region)
	{
		for (int i = getSize(); --i >= 0;){
			Bounds bubbleBounds = getBubbleBounds(i);
			SelectionState.addMidPoint(region, bubbleBounds);
		}

	}

	public void getSelectionRgn4DataPoint(Region region, int dataPointIdx)
	{
		Bounds bubbleBounds = getBubbleBounds(dataPointIdx);
		SelectionState.addMidPoint(region, bubbleBounds);
	}

	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			// Turns a missing class into an unchecked NoClassDefFoundError, keeping the
			// ClassNotFoundException as its cause.
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}
}
