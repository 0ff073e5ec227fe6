/*
 * Builds and draws one series as a filled area polygon. init sizes the corner arrays to twice the
 * series size. layout traces the plot values forward along the upper edge and the extra values
 * backward along the lower edge, and draw fills the result with the series' backdrop pen and fill.
 * init must run before layout, because layout writes into the arrays that init allocates.
 * Selection hit-tests the same polygon.
 */
package chart;

import app.paint.DrawContext;
import app.paint.Polygon;
import app.paint.Region;

class AreaPlot extends SeriesDecorations
{	
	Polygon points;

	AreaPlot(ChartContext2 ctx)
	{
		super(ctx);
		points = new Polygon();
	}

	/**
	 * A polygon needs at least three corners to enclose any area.
	 */
	public boolean isPaintable()
	{
		return points.npoints > 2;
	}
	public boolean checkType(Series series)
	{
		return series.getType() == 2;
	}
	public void draw(DrawContext g)
	{
		g.setPen(m_series.getBackDrop().getLineStyle());
		setFillForSeries(g, m_series);
		ChartContext2.drawPolygon(g, points);
	}
	public void init(Series series)
	{
		super.init(series);
		// getSeriesType returns 2, so a series of 4 values needs 8 corners. The arrays are
		// replaced only when that count changes and are reused otherwise.
		int pointsLength = getSize() * getSeriesType();
		if (points.npoints != pointsLength)
		{
			points.xpoints = new int[pointsLength];
			points.ypoints = new int[pointsLength];
			points.npoints = pointsLength;
		}
	}
	public void layout(DrawContext g)
	{
		AxisLayout xAxis = getXScale();
		AxisLayout yAxis = getYScale();
		PlotValues values = getPlotValues();
		int size = getSize();
		// the polygon runs forward along the values and back along the extra values
		int inverseIndex = size * 2 - 1;
		for (int i = 0; i < size; i++)
		{
			PlotValue value = values.getValue(i);
			int x = xAxis.getPointOfValue(value.getXValue(), false);
			int y = yAxis.getPointOfValue(value.getYValue(), false);
			int offset = 100;
			int extra = yAxis.getPointOfValue(value.getExtraValue(), false);
			// The label anchor sits halfway between the value and extra-value pixels: with offset
			// 100, y 40 and extra 80 give (50*40 + 50*80)/100 = 60.
			int z = ((offset - 50) * y + 50 * extra) / 100;
			points.xpoints[i] = x;
			points.xpoints[inverseIndex] = x;
			points.ypoints[i] = y;
			points.ypoints[inverseIndex] = extra;
			getPointLabelInfo(i).layoutCentered(g, x, z);
			// With size 3, the loop pairs i = 0, 1, 2 with indices 5, 4, 3, so the second half of
			// the arrays runs back toward the start and closes the outline.
			inverseIndex--;
		}
	}
	void selectLabels(SelectionState state)
	{
		if (points.contains(state.m_x, state.m_y))
			state.setNewSelectable(this);
	}
	short getSeriesType()
	{
		return 2;
	}
	public void getSelectionRgn(Region rgn)
	{
		SelectionState.getSelRgn4Polygon(rgn, points);
	}
	public void getSelectionRgn4DataPoint(Region rgn, int dataPointIndex)
	{

	}

}
