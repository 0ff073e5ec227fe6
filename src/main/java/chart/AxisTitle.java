package chart;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * The title of one axis. Its value comes from the chart source.
 */
public class AxisTitle extends TitleLabel
{
	private Axis3 axis;

	AxisTitle(Axis3 axis)
	{
		super(axis.getChart());
		this.axis = axis;
	}

	protected AxisTitle(AxisTitle other, CopyInfo info)
	{
		super(other, info);
	}

	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new AxisTitle(this, info);
	}

	public void sharedCopy(CopySource source, CopyInfo info)
	{
		AxisTitle other = (AxisTitle)source;
		value = (CellValue)CopyUtil.clone(other.value, info);
		super.sharedCopy(source, info);
		axis = (Axis3)CopyUtil.getDstCopy(other.axis, info);
	}

	void reset()
	{
		axis.invalidateFormat(false);
	}

	/**
	 * Reads the title of this axis from the chart source.
	 */
	void layout()
	{
		value = getDataSource().getAxisTitleValue(axis.getType(), axis.getIndex());
	}
}
