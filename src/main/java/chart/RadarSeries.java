package chart;

/**
 * Stand-in for a part of the chart renderer that is not in this project: it holds the state
 * that the layout and painting classes of this package share, and lets them run.
 */
class RadarSeries extends SeriesDecorations
{
	RadarSeries(ChartContext2 painter)
	{
		super(painter);
	}
}
