package chart;

/**
 * Stand-in for the bar-of-pie layout of the chart renderer, which is not in this project: the pie
 * of the primary points with the secondary ones beside it.
 */
class Formulas extends SeriesRenderer
{
	private ExtraSeriesInfo extra;

	Formulas(ChartContext2 painter)
	{
		super(painter);
		extra = new ExtraSeriesInfo(painter);
	}

	ExtraSeriesInfo getExtraSeriesInfo()
	{
		return extra;
	}
}
