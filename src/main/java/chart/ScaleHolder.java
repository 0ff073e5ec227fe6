/*
 * Line format item bound to an Axis3. getChart reads the chart through that axis, and onChanged
 * calls setLayoutDirty(false) on the axis's current scale. The shared copy resolves the axis
 * reference through CopyUtil.getDstCopy after the base class copy.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

public class ScaleHolder extends LineFormatItem
{
	private Axis3 chartRef;

	/**
	 * Constructor
	 */
	ScaleHolder(Axis3 axis3)
	{
		chartRef = axis3;
	}
	/**
	 * Constructor
	 */
	protected ScaleHolder(ScaleHolder src, CopyInfo info)
	{
		super(src, info);
	}
	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new ScaleHolder(this, info);
	}
	public void sharedCopy(CopySource src, CopyInfo info)
	{
		ScaleHolder src2 = (ScaleHolder) src;
		super.sharedCopy(src, info);
		chartRef = (Axis3) CopyUtil.getDstCopy(src2.chartRef, info);
	}

	ChartImpl getChart()
	{
		return chartRef.getChart();
	}
	void onChanged()
	{
		AbstractScale scaleImpl = chartRef.m_scale;
		scaleImpl.setLayoutDirty(false);
	}
}
