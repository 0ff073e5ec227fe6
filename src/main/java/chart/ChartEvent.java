/*
 * Describes one chart change as a bit mask plus an optional index and sub-index. Package code
 * first calls setFlags, which also clears both indexes to -1, and then may narrow the event with
 * setIndex or setIndexes.
 */
package chart;

import java.util.EventObject;

/**
 * A change event for a chart.
 */
public class ChartEvent
	extends EventObject
{
	/**
	 * Bit mask read by the is* methods. Repaint and layout bits pair up: plot 0x1/0x2, legend
	 * 0x4/0x8, series 0x10/0x20, data point 0x40/0x80 and chart 0x200/0x400. Title has only the
	 * repaint bit 0x100, and 0x800 is the init-plot-layout bit.
	 */
	private int flags;
	private int index;
	private int subIndex;

	public boolean isInitPlotLayout()
	{
		return ( flags & 0x800 ) != 0;
	}

	public boolean isLayoutChart()
	{
		return ( flags & 0x400 ) != 0;
	}

	public boolean isLayoutDataPoint()
	{
		return ( flags & 0x80 ) != 0;
	}

	public boolean isLayoutLegend()
	{
		return ( flags & 0x8 ) != 0;
	}

	public boolean isLayoutPlot()
	{
		return ( flags & 0x2 ) != 0;
	}

	public boolean isLayoutSeries()
	{
		return ( flags & 0x20 ) != 0;
	}

	public boolean isRepaintChart()
	{
		return ( flags & 0x200 ) != 0;
	}

	public boolean isRepaintDataPoint()
	{
		return ( flags & 0x40 ) != 0;
	}

	public boolean isRepaintLegend()
	{
		return ( flags & 0x4 ) != 0;
	}

	public boolean isRepaintPlot()
	{
		return ( flags & 0x1 ) != 0;
	}

	public boolean isRepaintSeries()
	{
		return ( flags & 0x10 ) != 0;
	}

	public boolean isRepaintTitle()
	{
		return ( flags & 0x100 ) != 0;
	}

	ChartEvent( Object source )
	{
		super( source );
	}

	void setFlags( int flags )
	{
		this.flags = flags;
		subIndex = index = -1;
	}

	void setIndex( int index )
	{
		this.index = index;
		// A lone index drops any earlier sub-index, so a stale sub-index never pairs with the new
		// index.
		subIndex = -1;
	}

	void setIndexes( int index, int subIndex )
	{
		this.index = index;
		this.subIndex = subIndex;
	}

}
