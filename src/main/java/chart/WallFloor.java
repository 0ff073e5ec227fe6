package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * The walls or the floor of a 3-D plot.
 */
public class WallFloor extends SeriesFormat
{
	WallFloor(ChartImpl chart)
	{
		super(chart);
	}

	protected WallFloor(WallFloor src, CopyInfo info)
	{
		super(src, info);
	}

	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new WallFloor(this, info);
	}

	public void sharedCopy(CopySource src, CopyInfo info)
	{
		super.sharedCopy(src, info);
	}

	void reset()
	{
		getPlot().markDirty(false);
	}

	/**
	 * The default 3-D style is an automatic line and fill.
	 */
	void applyDefaultStyle()
	{
		setAuto();
	}
}
