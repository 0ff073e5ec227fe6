/*
 * Is the plot rectangle itself and holds one SeriesPoints layout per plottable series. init asks
 * the plot for its plottable series and has the subclass make a layout for each series type
 * through createSeriesInfo. Types for which that returns null are skipped. init must run before
 * getSize, getSeriesInfo or getLayoutIndex describe the current series. The bounds getters all
 * return this object, and layout and drawing are left to subclasses.
 */
package chart;

import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;

/**
 * Stand-in for the base of the plot layouts of the chart renderer, which is not in this project.
 * It keeps the plot rectangle and one series layout per plottable series, made by the subclass
 * for the series type. Its drawing steps paint nothing.
 */
abstract class PainterData extends Bounds
{
	ChartContext2 m_painter;
	/**
	 * Holds layouts in the order of the plot's plottable series, minus any series without a
	 * layout, so an index here need not match a series index.
	 */
	SparseArray m_seriesInfos = new SparseArray(SeriesPoints.class);
	boolean m_bVertical;
	private LegendLayout legendLayout;

	PainterData(ChartContext2 painter)
	{
		m_painter = painter;
	}

	abstract boolean checkType(short type);

	abstract SeriesPoints createSeriesInfo(short type);

	abstract void drawElements(DrawContext context, SelectionState selection);

	abstract void layout(DrawContext context);

	boolean isPaintable()
	{
		// A rectangle with zero or negative width or height is not painted.
		return width > 0 && height > 0;
	}

	/**
	 * Makes a series layout for every plottable series.
	 */
	void init()
	{
		ChartImpl2 plot = getPlot();
		SparseArray series = plot.getPlottableSeries(true);
		// Emptied first so that a later init rebuilds the layouts instead of appending to them.
		m_seriesInfos.setSize(0, false);
		for (int i = 0, n = series.getSize(); i < n; i++)
		{
			Series s = (Series)series.getObject(i);
			SeriesPoints info = createSeriesInfo(s.getType());
			if (info != null)
			{
				info.init(s);
				m_seriesInfos.add(info);
			}
		}
		m_bVertical = plot.isVertical();
	}

	void checkInit()
	{
		// Rebuilds on every call; no state marks the layouts as current.
		init();
	}

	void preLayoutAutoLast(DrawContext context)
	{
	}

	void layoutPlot(DrawContext context)
	{
	}

	void layoutSeries(DrawContext context)
	{
	}

	void add2PlotPaintRect(Bounds bounds)
	{
		// Grows the given bounds to take in this plot rectangle.
		bounds.add(this);
	}

	ChartImpl2 getPlot()
	{
		return m_painter.getPlot();
	}

	short getChartType()
	{
		return m_painter.getChart().getChartType();
	}

	boolean do3Dimensional()
	{
		return getPlot().do3Dimensional();
	}

	ChartGroup getPrimaryPlotGroup()
	{
		return getPlot().getPrimaryPlotGroup();
	}

	int getSize()
	{
		return m_seriesInfos.getSize();
	}

	SeriesPoints getSeriesInfo(int index)
	{
		return (SeriesPoints)m_seriesInfos.getObject(index);
	}

	SeriesPoints getSeriesPoints(int index)
	{
		return getSeriesInfo(index);
	}

	int getLayoutIndex(SeriesPoints info)
	{
		return m_seriesInfos.find(info);
	}

	int getLabelLineCount()
	{
		return getSize();
	}

	Bounds getBounds()
	{
		return this;
	}

	Bounds getInnerBounds()
	{
		return this;
	}

	Bounds getPlotRect(Series series)
	{
		return this;
	}

	LegendLayout getLegendLayout()
	{
		// Created on first use and kept for later calls.
		if (legendLayout == null)
			legendLayout = new LegendLayout(m_painter);
		return legendLayout;
	}

	void view2Model()
	{
	}

	void moveY(int dy)
	{
		// Moves the rectangle down by dy (up when negative); width and height stay as they are.
		y += dy;
	}

	BackDrop getBackDrop()
	{
		return getPlot().getBackDrop();
	}

	void beginGridPaint(DrawContext context, Bounds bounds)
	{
	}

	void endGridPaint(DrawContext context, Bounds bounds)
	{
	}

	void selectPlotArea(SelectionState selection, SeriesPoints info)
	{
	}

	void checkDataPointLabelsSelectionAPI(SelectionState selection)
	{
	}

	void drawBackDrop(DrawContext context)
	{
	}

	void drawBackground(DrawContext context, SelectionState selection)
	{
	}

	void drawGridlines(DrawContext context, SelectionState selection)
	{
	}

	void drawSeries(DrawContext context, SelectionState selection)
	{
	}

	void drawSeriesLines(DrawContext context, SelectionState selection)
	{
	}

	void drawDataLabels(DrawContext context, SelectionState selection)
	{
	}

	void drawExtraLabels(DrawContext context, SelectionState selection)
	{
	}

	void drawForeground(DrawContext context, SelectionState selection)
	{
	}

	void drawLabels(DrawContext context, SelectionState selection)
	{
	}

	void drawPlotItems(DrawContext context, SelectionState selection)
	{
	}

	void drawPoints(DrawContext context, SelectionState selection)
	{
	}
}
