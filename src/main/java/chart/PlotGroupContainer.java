/*
 * Holds one axis set of a chart: its index, its location, its plot groups in a sorted sparse
 * array, and its axis objects. Index 0 is the primary set and owns the x and z axes. Any other set
 * creates only a y axis and reads x and z from the chart's set 0. Most methods act on the y axis
 * always and on x and z only for the primary set. makePlotGroup finds or makes plot groups by
 * type, setSeriesType moves series between them, and limit queries fold minima or maxima across
 * the groups.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.SharedCopyable;
import app.binary.SortedArray;
import app.binary.SparseArray;
import app.paint.Bounds;

public class PlotGroupContainer extends SharedCopyable
{
	/**
	 * The class is loaded on first construction and reused by every later instance as the element
	 * class of the plot group array.
	 */
	static Class plotGroupClass;

	private ChartImpl2 chartImpl;
	private int index;
	private Bounds location;
	private SparseArray plotGroups;
	
	private EmptySeries zAxis;
	private CategoryAxis2 xAxis;
	private ValueAxisInfo yAxis;
	
	/**
	 * Constructor
	 */
	PlotGroupContainer(ChartImpl2 chartImpl, int index)
	{
		this.chartImpl = chartImpl;
		this.index = index;
		location = new Bounds();
		plotGroups = new SparseArray(plotGroupClass != null ? plotGroupClass : (plotGroupClass = loadClass("chart.ChartGroup2")));
		yAxis = new ValueAxisInfo(this);
		// Non-primary sets leave xAxis and zAxis null, so code that reads those fields directly
		// checks isPrimary first, while the accessors redirect to set 0.
		if (isPrimary())
		{
			xAxis = new CategoryAxis2(this);
			zAxis = new EmptySeries(this);
		}
	}
	/**
	 * Constructor
	 */
	protected PlotGroupContainer(PlotGroupContainer src, CopyInfo info)
	{
		super(src, info);
	}
	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new PlotGroupContainer(this, info);
	}
	protected void sharedCopy(CopySource parent, CopyInfo info)
	{
		PlotGroupContainer src = (PlotGroupContainer) parent;
		plotGroups = (SparseArray) CopyUtil.clone(src.plotGroups, info);
		yAxis = (ValueAxisInfo) CopyUtil.clone(src.yAxis, info);
		xAxis = (CategoryAxis2) CopyUtil.clone(src.xAxis, info);
		zAxis = (EmptySeries) CopyUtil.clone(src.zAxis, info);
		location = (Bounds) CopyUtil.clone(src.location, info);
		index = src.index;
		super.sharedCopy(parent, info);
		chartImpl = (ChartImpl2) CopyUtil.getDstCopy(src.chartImpl, info);
	}

	//----------------------------------------------------------
	public void addSeriesToPlotGroup(SeriesImpl seriesImpl, short effectType)
	{
		makePlotGroup(effectType).addSeries(seriesImpl);
	}
	/**
	 * Returns true as soon as any plot group reports it and false when there are no groups;
	 * doStack runs the same scan.
	 */
	public boolean doPercent()
	{
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			if (getPlotGroupImpl(i).doPercent())
				return true;
		}
		return false;
	}
	public boolean doStack()
	{
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			if (getPlotGroupImpl(i).doStack())
				return true;
		}
		return false;
	}
	public boolean isPlotGroupsEmpty()
	{
		return plotGroups.isEmpty();
	}
	//----------------------------------------------------------
	public int getIndex()
	{
		return index;
	}
	public Bounds getLocation()
	{
		return location;
	}
	public int getPlotGroupCount()
	{
		return plotGroups.getSize();
	}
	public ChartGroup2 getPlotGroupImpl(int i)
	{
		return (ChartGroup2) plotGroups.getObject(i);
	}
	/**
	 * Groups are kept sorted, so this returns whichever group sorts first, not the first one
	 * added.
	 */
	public ChartGroup2 getPrimaryPlotGroup()
	{
		return getPlotGroupImpl(0);
	}

	//----------------------------------------------------------
	public CategoryAxis2 getXAxisImpl()
	{
		// A secondary set borrows set 0's x axis, so getXScale and isValueXAxis also answer for
		// set 0 there.
		return isPrimary() ? xAxis : chartImpl.getXAxisImpl(0);
	}
	public ValueAxisInfo getYAxisImpl()
	{
		return yAxis;
	}
	public EmptySeries getZAxisImpl()
	{
		return isPrimary() ? zAxis : chartImpl.getZAxisImpl(0);
	}
	//----------------------------------------------------------
	public ChartGroup2 makePlotGroup(short effectType)
	{
		// Type 5 is stored as type 0, so requests for either type share one group.
		if (effectType == 5)
			effectType = 0;

		ChartGroup2 group = null;
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			ChartGroup2 plotGroup = getPlotGroupImpl(i);
			if (plotGroup.getType() == effectType)
			{
				group = plotGroup;
				break;
			}
		}
		// A new group is added and the array is re-sorted, so group indices read before this call
		// may now point to a different group.
		if (group == null)
		{
			group = new ChartGroup2(this);
			group.resetDefaults();
			group.setType(effectType);
			plotGroups.add(group);
			plotGroups.sort();
		}
		return group;
	}
	
	//----------------------------------------------------------
	void layoutGrid(SortedArray allAxes)
	{
		yAxis.applyTextFormat(allAxes);
		if (isPrimary())
		{
			xAxis.applyTextFormat(allAxes);
			zAxis.applyTextFormat(allAxes);
		}
	}
	void layoutAll()
	{
		yAxis.resetText();
		if (isPrimary())
		{
			xAxis.resetText();
			zAxis.resetText();
		}
	}
	void layoutPlotGroups()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			ChartGroup2 plotGroup = getPlotGroupImpl(i);
			plotGroup.applyErrorBars();
		}
	}
	void applyTrendLinesAll()
	{
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			ChartGroup2 grp = getPlotGroupImpl(i);
			grp.applyTrendLines();
		}
	}
	void refreshAxes()
	{
		yAxis.flushText();
		if (isPrimary())
		{
			xAxis.flushText();
			zAxis.flushText();
		}
	}

	final ChartImpl getChartOptions()
	{
		return chartImpl.options;
	}
	final ChartImpl2 getChartImpl()
	{
		return chartImpl;
	}
	final AbstractScale getXScale()
	{
		return getXAxisImpl().m_scale;
	}
	final AbstractScale getYScale()
	{
		return getYAxisImpl().m_scale;
	}
	final AbstractScale getZScale()
	{
		return getZAxisImpl().m_scale;
	}

	double getAxesLimit(boolean min, boolean sheetValues)
	{
		// Scans every axis set of the chart, not just this one. Per-set results stay unchecked
		// until the single getCheckedLimit at the end; for a minimum over sets yielding 3 and -2,
		// the fold gives -2 before that check.
		int count = chartImpl.getAxesCount();
		double limit = CopyUtil.initLimit(min);
		for (int i = 0; i < count; i++)
		{
			PlotGroupContainer axisImpl = chartImpl.getAxesImpl(i);
			double value = axisImpl.getPlotGroupLimit(min, sheetValues);
			limit = min ? Math.min(value, limit) : Math.max(value, limit);
		}
		return CopyUtil.getCheckedLimit(limit);
	}
	private double getPlotGroupLimit(boolean min, boolean sheetValues)
	{
		double limit = CopyUtil.initLimit(min);
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			double value = getPlotGroupImpl(i).findSeriesLimit(min, sheetValues);
			limit = min ? Math.min(value, limit) : Math.max(value, limit);
		}
		return limit;
	}
	/**
	 * Uses the same fold as getPlotGroupLimit but over each group's alternate series limit, and
	 * checks the result before returning. getLimit does the same with data point limits.
	 */
	double getPlotGroupCheckedLimit(boolean min, boolean sheetValues)
	{
		double limit = CopyUtil.initLimit(min);
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			double value = getPlotGroupImpl(i).findSeriesAltLimit(min, sheetValues);
			limit = min ? Math.min(value, limit) : Math.max(value, limit);
		}
		return CopyUtil.getCheckedLimit(limit);
	}
	double getLimit(boolean min)
	{
		double limit = CopyUtil.initLimit(min);
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			double value = getPlotGroupImpl(i).findDataPointLimit(min);
			limit = min ? Math.min(value, limit) : Math.max(value, limit);
		}
		return CopyUtil.getCheckedLimit(limit);
	}
	void setPlotGroupsFlag(boolean flag)
	{
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
			getPlotGroupImpl(i).setSeriesDirty(flag);
	}
	void disposeAll()
	{
		yAxis.resetLine();
		if (isPrimary())
		{
			xAxis.resetLine();
			zAxis.resetLine();
		}
		// Axes are reset to their defaults before the groups are cleared; secondary sets reset
		// only their y axis.
		plotGroups.clear();
	}

	//----------------------------------------------------------
	boolean isAutoLayout()
	{
		// True only when the y title uses automatic bounds and, on the primary set, the x and z
		// titles do too. The checks stop at the first false.
		boolean autoLoc = yAxis.m_title.m_location.isAutoBounds();
		if (autoLoc && isPrimary())
		{
			autoLoc = xAxis.m_title.m_location.isAutoBounds();
			if (autoLoc)
				autoLoc = zAxis.m_title.m_location.isAutoBounds();
		}
		return autoLoc;
	}
	boolean isPrimary()
	{
		return index == 0;
	}
	boolean isValueXAxis()
	{
		return getXAxisImpl().isValueScale();
	}
	void removeEmptyPlotGroups()
	{
		// Runs backward so that deleting index i does not shift groups still waiting to be
		// visited; the array is shrunk afterwards.
		for (int i = getPlotGroupCount(); i-- > 0;)
		{
			ChartGroup2 plotGroup = getPlotGroupImpl(i);
			if (plotGroup.isSeriesEmpty())
				plotGroups.delete(i, 1);
		}
		plotGroups.shrink();
	}
	void removeSeriesFromGroups(SeriesImpl seriesImpl)
	{
		// The count is re-read on each pass, and the scan stops at the first group that reports
		// removing the series, so at most one group loses it.
		for (int i = 0; i < getPlotGroupCount(); i++)
		{
			ChartGroup2 group = getPlotGroupImpl(i);
			if (group.removeSeries(seriesImpl))
				break;
		}
	}
	void setLocationAuto(boolean auto)
	{
		yAxis.m_title.m_location.setAutoBounds(auto);
		if (isPrimary())
		{
			xAxis.m_title.m_location.setAutoBounds(auto);
			zAxis.m_title.m_location.setAutoBounds(auto);
		}
	}
	//----------------------------------------------------------
	void resetLayout()
	{
		yAxis.rebuildText();
		if (isPrimary())
		{
			xAxis.rebuildText();
			zAxis.rebuildText();
		}
	}
	void addAxisLegendItems(Legend legend)
	{
		yAxis.addAxisLines(legend);
		if (isPrimary())
		{
			xAxis.addAxisLines(legend);
			zAxis.addAxisLines(legend);
		}
	}
	void layoutTitles()
	{
		// Scale data is refreshed before the titles are laid out.
		updateDataBindings();
		yAxis.m_title.layout();
		if (isPrimary())
		{
			xAxis.m_title.layout();
			zAxis.m_title.layout();
		}
	}
	private void updateDataBindings()
	{
		updateXScaleData();
		updateZScaleData();
		updateAxesData();
	}
	private void updateXScaleData()
	{
		// Together with updateAxesData, this splits the primary x scale by kind. A category x
		// scale is refreshed here whether or not the chart uses axes, while a value x scale is
		// refreshed only in updateAxesData and only when the chart uses axes.
		if (isPrimary() && !isValueXAxis())
			getXScale().updateData();
	}
	private void updateZScaleData()
	{
		// Only the primary set of a 3D chart that uses axes refreshes its z scale.
		if (getChartOptions().usesAxes() && chartImpl.do3Dimensional())
			if (isPrimary())
				getZScale().updateData();
	}
	void updateAxesData()
	{
		if (getChartOptions().usesAxes())
		{
			getYScale().updateData();
			if (isPrimary() && isValueXAxis())
				getXScale().updateData();
		}
	}
	void setPlotGroupsVisibility(boolean visible)
	{
		if (isPrimary())
		{
			xAxis.setVisibility(visible);
			zAxis.setVisibility(visible);
		}
		yAxis.setVisibility(visible);
		// Error bars and trend lines are re-applied after the axes change visibility.
		layoutPlotGroups();
		applyTrendLinesAll();
	}
	void setSeriesType(short effectType, short subType, boolean applyTrend, boolean singleCall)
	{
		if (isPrimary())
		{
			xAxis.updateTicksForType(effectType, subType, applyTrend);
			zAxis.updateTicksForType(effectType, subType, applyTrend);
		}
		yAxis.updateTicksForType(effectType, subType, applyTrend);
		layoutPlotGroups();
		applyTrendLinesAll();

		// Only series on this axis set whose type can change are moved, and only when their type
		// differs from the target. With subType 5, a series of valid type keeps its type and stays
		// put, while one with an invalid type moves to a type 0 group.
		int seriesCount = chartImpl.getSeriesCount();
		for (int i = 0; i < seriesCount; i++)
		{
			SeriesImpl seriesImpl = chartImpl.getSeriesImpl(i);
			if (seriesImpl.isTypeChangeable() && seriesImpl.getAxesIndex() == index)
			{
				// 5 takes over each series' own type, falling back to 0 for invalid combinations
				short type = subType;
				if (type == 5)
				{
					type = seriesImpl.getType();
					if (!CopyUtil.checkValidCombinationType(type))
						type = 0;
				}
				if (seriesImpl.getType() != type)
				{
					removeSeriesFromGroups(seriesImpl);
					addSeriesToPlotGroup(seriesImpl, type);
				}
			}
		}
		// Without singleCall, groups emptied here are left in place.
		if (singleCall)
			removeEmptyPlotGroups();
	}
	boolean hasStockOptions()
	{
		int count = getPlotGroupCount();
		for (int i = 0; i < count; i++)
		{
			ChartGroup2 group = getPlotGroupImpl(i);
			if (group.doStockOptions())
				return true;
		}
		return false;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class becomes a NoClassDefFoundError with the original exception as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
