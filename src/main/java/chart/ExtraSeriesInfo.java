package chart;

/**
 * Stand-in for the secondary bar or pie of a bar-of-pie chart in the chart renderer, which is not
 * in this project. It holds the labels of the secondary points.
 */
class ExtraSeriesInfo extends SeriesPoints
{
	ExtraSeriesInfo(ChartContext2 painter)
	{
		super(painter);
	}

	void checkSelection(SelectionState selection)
	{
		checkLabelHit(selection);
	}
}
