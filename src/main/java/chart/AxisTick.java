/*
 * Stores the tick style and label position of one axis as shorts, rejects values outside 0 to 3 by
 * throwing ErrorDefinitions, and calls invalidateAxis(true) on the owning axis only when a setter
 * changes a value. A new tick starts with style 0 and label position 3. The needs and reset pairs
 * let the axis test a tick and then bring it back to a default.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;

/**
 * Major or minor tick marks of one axis. Style 0 is none, 1 inside, 2 outside and 3 across the
 * axis; label position 0 is none, 1 low, 2 high and 3 next to the axis.
 */
public class AxisTick extends SharedCopyable implements TickFormat
{
	public short m_sStyle;
	public short m_sLabelPosition;
	private Axis3 axis;

	AxisTick(Axis3 axis)
	{
		this.axis = axis;
		resetTick();
	}

	protected AxisTick(AxisTick src, CopyInfo info)
	{
		super(src, info);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new AxisTick(this, info);
	}

	protected void sharedCopy(CopySource src, CopyInfo info)
	{
		AxisTick tick = (AxisTick)src;
		m_sStyle = tick.m_sStyle;
		m_sLabelPosition = tick.m_sLabelPosition;
		super.sharedCopy(src, info);
		// The axis is looked up as its counterpart in the copy, so a copied tick invalidates the
		// copied axis rather than the source's.
		axis = (Axis3)CopyUtil.getDstCopy(tick.axis, info);
	}

	public short getLabelPosition()
	{
		return m_sLabelPosition;
	}

	public short getStyle()
	{
		return m_sStyle;
	}

	public boolean isVisible()
	{
		return m_sStyle != 0;
	}

	public void setLabelPosition(short pos) throws LocalizedException
	{
		if (pos < 0 || pos > 3)
			throw new ErrorDefinitions();
		if (m_sLabelPosition != pos)
		{
			m_sLabelPosition = pos;
			axis.invalidateAxis(true);
		}
	}

	public void setStyle(short style) throws LocalizedException
	{
		if (style < 0 || style > 3)
			throw new ErrorDefinitions();
		if (m_sStyle != style)
		{
			m_sStyle = style;
			axis.invalidateAxis(true);
		}
	}

	/**
	 * Copies only the two values and keeps this tick's own axis, without calling invalidateAxis.
	 */
	void copyLineFrom(AxisTick other)
	{
		m_sStyle = other.m_sStyle;
		m_sLabelPosition = other.m_sLabelPosition;
	}

	void resetTick()
	{
		m_sStyle = 0;
		m_sLabelPosition = 3;
	}

	boolean needsLabelPositionReset()
	{
		return m_sLabelPosition != 3;
	}

	boolean needsCategoryLabelPositionReset()
	{
		return m_sLabelPosition == 0;
	}

	void resetLabelPosition()
	{
		m_sLabelPosition = 3;
	}

	boolean needsStyleReset()
	{
		return m_sStyle == 3;
	}

	void resetStyle()
	{
		m_sStyle = 2;
	}
}
