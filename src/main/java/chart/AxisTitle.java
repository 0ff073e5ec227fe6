package chart;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

/**
 * The title of one axis. Its value comes from the chart source.
 */
public class AxisTitle extends LabelBase implements ChartTitle
{
	/**
	 * Null when the chart source gives no title for the axis.
	 */
	CellValue value;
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

	public String getText()
	{
		return value != null ? valueToBuffer(owner.getChartWizardBuffer()).toString() : null;
	}

	public boolean isVisible()
	{
		return value != null && valueToBuffer(owner.getChartWizardBuffer()).getLength() > 0;
	}

	public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer dst)
	{
		return owner.formatValueInto(value, null, dst);
	}

	LabelBase getParentLabel()
	{
		return owner.m_label;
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
