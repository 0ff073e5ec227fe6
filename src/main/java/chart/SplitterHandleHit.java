package chart;

import app.binary.CompareOptions;

/**
 * How the chart sorts its series and data points: series by index rather than display order,
 * data points by their percentage rather than by x value.
 */
class SplitterHandleHit extends CompareOptions
{
	private boolean sortSeriesByIndex;
	private boolean sortDataPointByPercentValue;

	void setSortSeriesByIndex()
	{
		sortSeriesByIndex = true;
	}

	boolean isSortSeriesByIndex()
	{
		return sortSeriesByIndex;
	}

	boolean isSortDataPointByPercentValue()
	{
		return sortDataPointByPercentValue;
	}
}
