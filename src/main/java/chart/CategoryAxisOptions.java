/*
 * Category axis settings that add a cross-between flag and a label offset to CategoryAxis. copy,
 * init and initDefaults keep both fields in step with the base class. The flag feeds
 * doCrossBetween, which in turn selects the default maximum of 0.5, and changing it through
 * setCrossBetween marks the layout dirty.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;

public class CategoryAxisOptions extends CategoryAxis
{
	public boolean m_bCrossBetween;
	public short m_sLabelOffset;

	/**
	 * Constructor
	 */
	CategoryAxisOptions(Axis3 axis3)
	{
		super(axis3);
	}
	/**
	 * Constructor
	 */
	protected CategoryAxisOptions(CategoryAxisOptions src, CopyInfo info)
	{
		super(src, info);
	}
	public CopyableContainer newInstance(CopyInfo info)
	{
		return new CategoryAxisOptions(this, info);
	}

	public void copy(CopySource src, CopyInfo info)
	{
		CategoryAxisOptions src2 = (CategoryAxisOptions) src;
		m_bCrossBetween = src2.m_bCrossBetween;
		m_sLabelOffset = src2.m_sLabelOffset;
		super.copy(src, info);
	}

	public boolean doCrossBetween()
	{
		// Crossing between needs the base class to allow it, and then either this flag or a chart
		// that does not use cross-between.
		if (!super.doCrossBetween())
			return false;
		else
			return m_bCrossBetween || !getChart().usesCrossBetween();
	}
	public int getExtendedValueCount()
	{
		return ChartImpl.roundToInt(getLayout().getMaxTrendLineValue(true));
	}
	public double getIntersectionForLayout()
	{
		double intersect = m_dIntersection;
		int majorDivisions = getMajorDivisionsForLayout() + 1;
		// Clamps the intersection to one past the major division count, then shifts it to
		// zero-based. With 4 divisions, an intersection of 10 (or m_bCrossMax) gives 4, while an
		// intersection of 2 gives 1.
		if (m_bCrossMax || m_dIntersection > majorDivisions)
			intersect = majorDivisions;
		return intersect - 1;
	}
	public short getType()
	{
		return 0;
	}
	public boolean isCrossBetween() throws LocalizedException
	{
		return m_bCrossBetween;
	}
	public void setCrossBetween(boolean crossBetween) throws LocalizedException
	{
		// Only a real change marks the layout dirty.
		if (m_bCrossBetween != crossBetween)
		{
			m_bCrossBetween = crossBetween;
			setLayoutDirty(true);
		}
	}
	boolean isValidIntersection(double dValue)
	{
		// The value is truncated to int before the check, so 2.7 is checked as 2.
		return CopyUtil.checkCategoryScaleValue((int) dValue);
	}
	int getDefaultIntersection()
	{
		return 1;
	}
	double getDefaultMax()
	{
		if (doCrossBetween())
			return 0.5D;
		else
			return 0;
	}
	void initDefaults()
	{
		super.initDefaults();
		m_bCrossBetween = true;
		m_sLabelOffset = 100;
	}
	public void init(CategoryAxisOptions axisopt)
	{
		super.init(axisopt);
		m_bCrossBetween = axisopt.m_bCrossBetween;
		m_sLabelOffset = axisopt.m_sLabelOffset;
	}
}
