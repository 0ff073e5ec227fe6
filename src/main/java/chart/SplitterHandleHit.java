package chart;

import app.binary.CompareOptions;

/**
 * How the series and data points of a chart are sorted: series by their index, data points by
 * their value or, when set, by their share of the total.
 */
public class SplitterHandleHit extends CompareOptions
{
	private boolean sortSeriesByIndex;
	private boolean sortDataPointByPercentValue;

	public void setSortSeriesByIndex()
	{
		sortSeriesByIndex = true;
	}

	public boolean isSortSeriesByIndex()
	{
		return sortSeriesByIndex;
	}

	public boolean isSortDataPointByPercentValue()
	{
		return sortDataPointByPercentValue;
	}
}
