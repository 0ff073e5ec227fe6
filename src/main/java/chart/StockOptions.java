/*
 * Holds the stock-chart settings of one chart group. These are whether open-close bars show, two
 * StockBar parts for up and down bars, and two GroupItem parts for drop lines and high-low lines.
 * The constructor builds all four parts from the group. sharedNewInstance and sharedCopy make a
 * copy whose parts are cloned through CopyUtil within one CopyInfo. The visibility setter marks
 * the owning group dirty.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;

/**
 * Stock options of one plot group: drop lines, high-low lines and the up and down (open-close)
 * bars.
 */
public class StockOptions extends SharedCopyable
{
	public boolean m_bOpenCloseBarsVisible;
	public StockBar m_upBars;
	public StockBar m_downBars;
	public GroupItem m_dropLines;
	public GroupItem m_highLowLines;
	private ChartGroup2 group;

	StockOptions(ChartGroup2 group)
	{
		this.group = group;
		m_upBars = new StockBar(group);
		m_downBars = new StockBar(group);
		m_dropLines = new GroupItem(group.getModel());
		m_highLowLines = new GroupItem(group.getModel());
	}

	protected StockOptions(StockOptions src, CopyInfo info)
	{
		super(src, info);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new StockOptions(this, info);
	}

	protected void sharedCopy(CopySource src, CopyInfo info)
	{
		StockOptions other = (StockOptions)src;
		m_bOpenCloseBarsVisible = other.m_bOpenCloseBarsVisible;
		m_upBars = (StockBar)CopyUtil.clone(other.m_upBars, info);
		m_downBars = (StockBar)CopyUtil.clone(other.m_downBars, info);
		m_dropLines = (GroupItem)CopyUtil.clone(other.m_dropLines, info);
		m_highLowLines = (GroupItem)CopyUtil.clone(other.m_highLowLines, info);
		super.sharedCopy(src, info);
		// The group is looked up as its copy in the same copy operation, so the copy refers to the
		// copied group rather than to the source's group.
		group = (ChartGroup2)CopyUtil.getDstCopy(other.group, info);
	}

	/**
	 * Active when any of the stock elements is shown.
	 */
	boolean isActive()
	{
		return m_bOpenCloseBarsVisible || m_dropLines.isVisible() || m_highLowLines.isVisible();
	}

	boolean isOpenCloseBarsVisible()
	{
		return m_bOpenCloseBarsVisible;
	}

	void setOpenCloseBarsVisible(boolean visible)
	{
		// Marks the group dirty only on a real change, so setting the current value again does no
		// work.
		if (m_bOpenCloseBarsVisible != visible)
		{
			m_bOpenCloseBarsVisible = visible;
			group.markDirtyFull(false);
		}
	}

	void resetDefaults()
	{
		m_bOpenCloseBarsVisible = false;
		m_dropLines.resetDefaults();
		m_highLowLines.resetDefaults();
		m_upBars.init(false);
		m_downBars.init(false);
	}
}
