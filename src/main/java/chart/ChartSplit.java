package chart;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import util.MathUtil;

public class ChartSplit extends ChartData {

	//ChartSplit determines two things:
	//1. Which values should go on secondary axis.
	//2. What the gap and size of the split bars are when shown side by
	//side of the pie.

	//Split type: 0 - position, 1 - value, 2 - percent, 3 - custom.
	public short m_sSplitType;

	//Split by position:
	//Number of points at the end that go to the secondary part.
	//If m_bAutoSplit is true, m_iSplitPosition isn't accurate.  Force getter
	//to compute auto value before returning.
	public int m_iSplitPosition;

	//Split by percent:
	//Points below m_iSplitPercent percent of the absolute total go to the secondary part.
	public int m_iSplitPercent;

	//Split by value:
	//Points below this value go to the secondary part.
	//If m_bAutoSplit is true, m_dSplitValue isn't accurate.  Force getter
	//to compute auto value, (mean absolute Y value), before returning.
	public double m_dSplitValue;

	//Whether the split position or value is computed automatically.
	public boolean m_bAutoSplit;

	//Percent size that the split part takes of the parent pie.
	public int m_iSizePercent;

	//Gap ratio between the split bars.
	public int m_iGapRatio;

	public boolean m_bBarOfPie;

	private ChartGroup2 chartGroup;

	ChartSplit(ChartGroup2 group) {
		this.chartGroup = group;

	}

	/**
	 * chartGroup is not set here; copy() assigns it from the source's mapped group.
	 */
	protected ChartSplit(ChartSplit src, CopyInfo iNou) {
		super(src, iNou);
	}

	public CopyableContainer newInstance(CopyInfo iNou) {
		return new ChartSplit(this, iNou);
	}

	public void copy(CopySource src, CopyInfo iNou) {
		ChartSplit s = (ChartSplit) src;

		m_bBarOfPie = s.m_bBarOfPie;
		m_bAutoSplit = s.m_bAutoSplit;
		m_sSplitType = s.m_sSplitType;
		m_iSplitPosition = s.m_iSplitPosition;
		m_dSplitValue = s.m_dSplitValue;
		m_iSplitPercent = s.m_iSplitPercent;
		m_iSizePercent = s.m_iSizePercent;
		m_iGapRatio = s.m_iGapRatio;

		super.copy(src, iNou);
		// Maps to the destination's group so the copy does not point back into the source chart.
		chartGroup = (ChartGroup2) CopyUtil.getDstCopy(s.chartGroup, iNou);
	}

	public int getGapRatio() {
		return m_iGapRatio;
	}

	public int getSizePercent() {
		return m_iSizePercent;
	}

	public int getSplitPercent() {
		return m_iSplitPercent;
	}

	/**
	 * With auto split on, the position is recomputed on every read.
	 */
	public int getSplitPosition() {
		updateAutoSplitPosition();
		return m_iSplitPosition;
	}

	public short getSplitType() {
		return m_sSplitType;
	}

	public double getSplitValue() {
		updateAutoSplitValue();
		return m_dSplitValue;
	}

	public boolean isAutoSplit() {
		return m_bAutoSplit;
	}

	public boolean isBarOfPie() {
		return m_bBarOfPie;
	}

	/**
	 * Custom membership is stored on the points of the series chosen by getYValue.
	 */
	public boolean isSplitCustom(int i) {
		SeriesPoint point = getYValue().getDataPointImpl(i);
		return point.secondary;
	}

	public void setBarOfPie(boolean bBarOfPie) {
		if (m_bBarOfPie == bBarOfPie)
			return;
		m_bBarOfPie = bBarOfPie;
		// Bar-of-pie, gap and size changes only mark the chart modified; point membership is
		// unchanged.
		updateSplit(true, false);
	}

	public void setGapRatio(int iGapRatio) {
		if (m_iGapRatio == iGapRatio)
			return;
		m_iGapRatio = iGapRatio;
		updateSplit(true, false);
	}

	public void setSizePercent(int iSizePercent) {
		if (m_iSizePercent == iSizePercent)
			return;
		m_iSizePercent = iSizePercent;
		updateSplit(true, false);
	}

	public void setSplitCustom(int i, boolean b) {
		SeriesPoint point = getYValue().getDataPointImpl(i);
		if (point.secondary != b) {
			point.secondary = b;
			// Membership is recomputed only when the current type uses it. Any explicit edit turns
			// auto split off.
			if (m_sSplitType == 3)
				updateSplit(true, true);
			m_bAutoSplit = false;
		}
	}

	public void setSplitPercent(int iSplitPercent) {
		if (m_iSplitPercent == iSplitPercent)
			return;
		m_iSplitPercent = iSplitPercent;
		if (m_sSplitType == 2)
			updateSplit(true, true);
		m_bAutoSplit = false;
	}

	public void setSplitPosition(int iSplitPos, boolean bAutoSplit) {
		if (m_iSplitPosition == iSplitPos && m_bAutoSplit == bAutoSplit)
			return;
		m_iSplitPosition = iSplitPos;
		// The caller sets auto explicitly here. With auto on, applying the split recomputes the
		// position.
		m_bAutoSplit = bAutoSplit;
		if (m_sSplitType == 0)
			updateSplit(true, true);
	}

	public void setSplitType(short type) {
		if (m_sSplitType == type)
			return;
		m_sSplitType = type;
		updateSplit(true, true);
		m_bAutoSplit = false; //do explicitly.
	}

	public void setSplitValue(double dSplitValue) {
		if (m_dSplitValue == dSplitValue)
			return;
		m_dSplitValue = dSplitValue;
		m_bAutoSplit = false;
		if (m_sSplitType == 1)
			updateSplit(true, true);
	}

	void resetDefaults() {
		m_bBarOfPie = false;
		m_bAutoSplit = true;
		m_sSplitType = 0;
		// Ignored while m_bAutoSplit is true, since the position is recomputed.
		m_iSplitPosition = 2;
		m_iSplitPercent = 33;
		m_dSplitValue = (double) 0.0;
		m_iSizePercent = 75;
		m_iGapRatio = 100;
	}

	/**
	 * With bApplyType false the chart is only marked modified.
	 */
	void updateSplit(boolean bChartModified, boolean bApplyType) {
		chartGroup.setModelDirty(bChartModified);
		if (bApplyType)
			applySplitType();
	}

	//Mark each point as being primary or secondary according to the split type.
	void applySplitType() {
		switch (m_sSplitType) {
		case 3:
			applyCustomSplit();
			break;
		case 2:
			applyPercentSplit();
			break;
		case 0:
			applyPositionSplit();
			break;
		case 1:
			applyValueSplit();
			break;
		}

		SeriesImpl yValue = getYValue();
		// After any split the dummy point is plottable.
		SeriesPoint dummy = yValue.getDummyPoint();
		dummy.plottable = true;

		boolean needSecondary = !getAbsoluteYValueTotal();
		dummy.secondary = needSecondary; //Secondary iff no point is secondary
		yValue.refresh(false);
	}

	/**
	 * Example: 7 points give ceil(7/3) = 3, so the last three are secondary.
	 */
	private void updateAutoSplitPosition() {
		if (m_bAutoSplit) {
			//Set m_iSplitPosition to last third of points
			m_iSplitPosition = (int) MathUtil.ceil((double) (1.0*getYValue().getPointCount()) / 3.0);
		}
	}

	private void updateAutoSplitValue() {
		if (m_bAutoSplit) {
			//Default position for split is mean value.
			SeriesImpl yValue = getYValue();
			int cNPoints = yValue.getPointCount();
			double sum = (double) 0.0;
			int i = 0;
			for (i = 0; i < cNPoints; i++)
				sum += yValue.getDataPointImpl(i).getYValueAbsolute();
			// Mean of absolute values, while applyValueSplit compares signed values. Values 2, 4
			// and 9 give 5, so 2 and 4 become secondary. With no points the result is NaN.
			m_dSplitValue = sum / i;
		}
	}

	//True if any point is marked secondary.
	private boolean getAbsoluteYValueTotal() {
		SeriesImpl yvalue = getYValue();
		int count = yvalue.getPointCount();
		for (int i = 0; i < count; i++) {
			SeriesPoint point = yvalue.getDataPointImpl(i);
			if (point.secondary)
				return true;
		}
		return false;
	}

	//Custom split keeps the points as set through setSplitCustom.
	private void applyCustomSplit() {
	}

	private void applyPercentSplit() {
		SeriesImpl yValue = getYValue();
		int nPoints = yValue.getPointCount();
		double dPoints = yValue.getAbsoluteYValueTotal(true);
		// Example: total 200 at 33 percent gives 66. Points below 66 become secondary.
		double testDbl = dPoints * this.m_iSplitPercent / (double) 100.0;
		SeriesPoint point = null;
		for (int index = 0; index < nPoints; index++) {
			point = (SeriesPoint) yValue.getDataPointImpl(index);
			point.secondary = (point.getYValue() < testDbl);
		}
	}

	private void applyPositionSplit() {
		SeriesImpl yValue = getYValue();
		int cNPoints = yValue.getPointCount();
		updateAutoSplitPosition();
		// Example: 7 points with position 3 give limit 4, so indexes 4 to 6 are secondary. A
		// position above the count makes all points secondary; 0 makes none.
		int newLimitIndex = cNPoints - m_iSplitPosition;
		for (int index = 0; index < cNPoints; index++) {
			SeriesPoint pt = yValue.getDataPointImpl(index);
			pt.secondary = (index >= newLimitIndex);
		}
	}

	private void applyValueSplit() {
		SeriesImpl yValue = getYValue();
		int nPoints = yValue.getPointCount();
		updateAutoSplitValue();
		for (int index = 0; index < nPoints; index++) {
			SeriesPoint point = yValue.getDataPointImpl(index);
			point.secondary = (point.getYValue() < m_dSplitValue);
		}
	}

	//Returns the first visible series, or the first series if none is visible.
	private SeriesImpl getYValue() {
		for (int i = 0; i < chartGroup.getSeriesCount(); i++) {
			SeriesImpl yvalue = chartGroup.getSeriesImpl(i);
			if (yvalue.m_bVisible)
				return yvalue;
		}
		return chartGroup.getSeriesImpl(0);
	}

}//ChartSplit
