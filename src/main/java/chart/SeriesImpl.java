/*
 * Holds one chart series and keeps its data points in step with the chart's data source.
 * refreshData sizes the point array to the source's count for this series index, refreshes each
 * point's type and plottable state, and drops the cached plot values. getPlotValues rebuilds that
 * cache lazily from the plottable points, and Limits and the trend lines read from it, so every
 * change to the points must end in invalidatePlotValues. Changes of type or axes group go through
 * moveTo, which detaches from the current plot group before the axes add the series again. Many
 * setters end with fireChanged, which reports to the chart under the series index.
 */
package chart;

import app.binary.CellValue;
import app.binary.CompareOptions;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SortedArray;
import app.binary.SparseArray;

/**
 * One data series of a chart: its data points, formats, data label, legend entry, error bars
 * and trend lines. Its type is the type of the plot group it belongs to.
 */
public class SeriesImpl extends SharedCopyable implements Series
{
	/**
	 * Formats of the series as a whole; points keep their own settings, which applyFormat,
	 * applyMarkerFormat and resetFormat clear.
	 */
	public SeriesFormat m_backDrop;
	public MarkerFormat2 m_marker;
	public DataLabelImpl m_dataLabel;
	public LegendItem m_legendItem;
	public boolean m_bVisible;
	public boolean m_bBarAsLine;
	public int m_iNumSides;
	public int m_iTopRatio;
	// x and y limits of the plottable values
	final Limits values = new Limits();
	// the percentages of the data points
	final Totals totals = new Totals();
	private ChartImpl chart;
	/**
	 * Null while the series is in no plot group; getType then falls back to the chart type, and
	 * usesAxes, usesLineDisplay and the error bar filter give false.
	 */
	private ChartGroup2 plotGroup;
	private int index;
	/**
	 * Starts equal to index; setDisplayOrder changes only this, and compare orders by it unless
	 * the options ask for the index.
	 */
	private int displayOrder;
	/**
	 * Slot i holds the SeriesPoint of point i; refreshData resizes it to the source's count.
	 */
	private SparseArray dataPoints;
	private SparseArray errorBars;
	private SparseArray trendLines;
	// the bar-of-pie point that stands for the secondary points
	private SeriesPoint dummyPoint;
	/**
	 * Null until getPlotValues builds it, and again after invalidatePlotValues.
	 */
	private PlotValues plotValues;

	/**
	 * The point array starts empty and plotGroup null; points appear only once refreshData runs,
	 * directly or through initDefaults.
	 */
	SeriesImpl(ChartImpl chart, int index)
	{
		this.chart = chart;
		this.index = index;
		this.displayOrder = index;
		m_backDrop = new SeriesFormat(chart);
		m_marker = new MarkerFormat2();
		m_dataLabel = new DataLabelImpl(this);
		m_legendItem = new SeriesLegendEntry(this);
		dataPoints = new SparseArray(SeriesPoint.class);
		errorBars = new SparseArray(ErrorBar.class);
		trendLines = new SparseArray(SeriesStyle.class);
	}

	protected SeriesImpl(SeriesImpl src, CopyInfo info)
	{
		// Only the base is called here; the fields are filled by sharedCopy.
		super(src, info);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new SeriesImpl(this, info);
	}

	protected void sharedCopy(CopySource src, CopyInfo info)
	{
		SeriesImpl other = (SeriesImpl)src;
		m_backDrop = (SeriesFormat)CopyUtil.clone(other.m_backDrop, info);
		m_marker = (MarkerFormat2)CopyUtil.clone(other.m_marker, info);
		m_dataLabel = (DataLabelImpl)CopyUtil.clone(other.m_dataLabel, info);
		m_legendItem = (LegendItem)CopyUtil.clone(other.m_legendItem, info);
		dataPoints = (SparseArray)CopyUtil.clone(other.dataPoints, info);
		errorBars = (SparseArray)CopyUtil.clone(other.errorBars, info);
		trendLines = (SparseArray)CopyUtil.clone(other.trendLines, info);
		m_bVisible = other.m_bVisible;
		m_bBarAsLine = other.m_bBarAsLine;
		m_iNumSides = other.m_iNumSides;
		m_iTopRatio = other.m_iTopRatio;
		index = other.index;
		displayOrder = other.displayOrder;
		// chart and plotGroup are looked up through the copy info after the base copy instead of
		// being cloned; plotValues and dummyPoint stay null, so the copy builds them on first use.
		super.sharedCopy(src, info);
		chart = (ChartImpl)CopyUtil.getDstCopy(other.chart, info);
		plotGroup = (ChartGroup2)CopyUtil.getDstCopy(other.plotGroup, info);
	}

	/**
	 * Series sort by display order, or by index when the options ask for it.
	 */
	public int compare(CopySource src, CompareOptions options)
	{
		SeriesImpl other = (SeriesImpl)src;
		// Only SplitterHandleHit options can ask for the index; null or any other options sort by
		// display order, e.g. orders 2 and 5 give -1.
		boolean byIndex = options instanceof SplitterHandleHit && ((SplitterHandleHit)options).isSortSeriesByIndex();
		int mine = byIndex ? index : displayOrder;
		int theirs = byIndex ? other.index : other.displayOrder;
		return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
	}

	public int compare(CopySource src)
	{
		return compare(src, (CompareOptions)null);
	}

	/**
	 * Sets the same shape values that isDefaultFormat checks (4 sides, top ratio 100, not drawn as
	 * a line), makes the formats automatic, then reloads the points from the source.
	 */
	void initDefaults()
	{
		m_bVisible = true;
		m_bBarAsLine = false;
		m_iNumSides = 4;
		m_iTopRatio = 100;
		m_backDrop.init(false);
		m_marker.setAuto();
		m_dataLabel.clearAll();
		m_legendItem.reset();
		refreshData();
	}

	// ---- owner

	ChartImpl getChart()
	{
		return chart;
	}

	ChartImpl getOwnerChart()
	{
		return chart;
	}

	Legend findLegend()
	{
		return chart.m_legend;
	}

	public ChartGroup2 getPlotGroupImpl()
	{
		return plotGroup;
	}

	void setChartGroup(ChartGroup2 group)
	{
		plotGroup = group;
	}

	public ChartGroup getPlotGroup()
	{
		return plotGroup;
	}

	public int getPlotGroupIndex()
	{
		return chart.m_plot.getPlotGroups(false).find(plotGroup);
	}

	public int getPlottablePlotGroupIndex()
	{
		return chart.m_plot.getPlotGroups(true).find(plotGroup);
	}

	public int getAxesIndex()
	{
		// A detached series reports axes group 0.
		return plotGroup != null ? plotGroup.getAxesIndex() : 0;
	}

	boolean usesAxes()
	{
		return plotGroup != null && plotGroup.usesAxes();
	}

	/**
	 * Moves the series to the plot group of the same type on another axes group.
	 */
	void setAxesIndex(int axesIndex, boolean fire)
	{
		// Nothing moves and no event fires when the series is already on that axes group.
		if (axesIndex != getAxesIndex())
			moveTo(chart.m_plot.getAxesImpl(axesIndex), getType(), fire);
	}

	void moveToAxes(int axesIndex, boolean fire)
	{
		setAxesIndex(axesIndex, fire);
	}

	private void moveTo(PlotGroupContainer axes, short type, boolean fire)
	{
		// detach clears plotGroup, so the series sits in no group until addSeriesToPlotGroup
		// places it under the given type; refreshAxes runs after the add.
		detach();
		axes.addSeriesToPlotGroup(this, type);
		chart.m_plot.refreshAxes();
		if (fire)
			fireChanged(true);
	}

	/**
	 * Leaves the plot group.
	 */
	void detach()
	{
		if (plotGroup != null)
			plotGroup.getAxes().removeSeriesFromGroups(this);
		// Cleared even when the series had no group.
		plotGroup = null;
	}

	boolean isTypeChangeable()
	{
		return plotGroup != null;
	}

	// ---- type

	public short getType()
	{
		return plotGroup != null ? plotGroup.getType() : chart.getChartType();
	}

	public void setType(short type)
	{
		setSeriesType(type, true);
	}

	void setSeriesType(short type, boolean fire)
	{
		// The same type is a no-op; a detached series moves to the primary axes.
		if (type != getType())
			moveTo(plotGroup != null ? plotGroup.getAxes() : chart.m_plot.getPrimaryAxes(), type, fire);
	}

	/**
	 * Brings the labels and points in line with a new chart type.
	 */
	void setSeriesType(short type, short subType, boolean singleCall)
	{
		m_dataLabel.update(type, subType, singleCall);
		// Each point's label and type follow the new type before the cached values are dropped.
		for (int i = getPointCount(); i-- > 0;)
		{
			SeriesPoint point = getDataPointImpl(i);
			point.updateDataLabel(type, subType, singleCall);
			point.updateType();
		}
		invalidatePlotValues();
	}

	public boolean checkType(short type)
	{
		return getType() == type;
	}

	public boolean usesLineDisplay()
	{
		return plotGroup != null && plotGroup.usesLineDisplay();
	}

	// ---- index and name

	public int getIndex()
	{
		return index;
	}

	void setIndex(int index)
	{
		this.index = index;
	}

	public int getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(int order) throws LocalizedException
	{
		// The order must lie in 0 to series count - 1, e.g. with 3 series, 3 throws; the orders of
		// other series are not changed here.
		if (order < 0 || order >= chart.m_plot.getSeriesCount())
			throw new app.binary.ErrorDefinitions();
		displayOrder = order;
		// Resorting the group's series array, which compare orders, puts this series in its new
		// display position.
		if (plotGroup != null)
			plotGroup.getSeriesArray().sort();
		fireChanged(true);
	}

	public String getName()
	{
		// Formats into the chart's shared buffer and copies the result out as a String.
		return getLegendBuffer(chart.getChartWizardBuffer()).toString();
	}

	/**
	 * The name from the chart source, or the default name of the series.
	 */
	FormattedNumberBuffer getLegendBuffer(FormattedNumberBuffer buffer)
	{
		CellValue name = chart.getDataSource().getSeriesNameValue(index);
		chart.formatValueInto(name, null, buffer);
		// An empty result after formatting, e.g. a blank name cell, falls back to the default name
		// for this index.
		if (buffer.getLength() == 0)
			buffer.append(chart.getDefaultSeriesName(index).toString());
		return buffer;
	}

	public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer)
	{
		return getLegendBuffer(buffer);
	}

	// ---- data points

	int getPointCount()
	{
		return dataPoints.getSize();
	}

	public int getDataPointCount()
	{
		return getPointCount();
	}

	public SeriesPoint getDataPointImpl(int point)
	{
		return (SeriesPoint)dataPoints.getObject(point);
	}

	public DataPoint getDataPoint(int point)
	{
		return getDataPointImpl(point);
	}

	boolean hasDataPoint(int point)
	{
		return point >= 0 && point < getPointCount();
	}

	SeriesPoint getFirstDataPoint()
	{
		return getDataPointImpl(0);
	}

	SeriesPoint getDummyPoint()
	{
		// Made once, with its index equal to the point count at that moment, one past the last
		// real point; later count changes do not move it.
		if (dummyPoint == null)
			dummyPoint = new SeriesPoint(this, getPointCount());
		return dummyPoint;
	}

	public String[] getDataPointNames()
	{
		int count = getPointCount();
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = getDataPointImpl(i).getName();
		return names;
	}

	public SparseArray getPlottableDataPoints(boolean all)
	{
		// The pool belongs to the chart and is emptied on each call, so its contents are replaced
		// by the next call from any series.
		SparseArray points = chart.getDataPointImplPool();
		points.setSize(0, false);
		for (int i = 0, n = getPointCount(); i < n; i++)
		{
			SeriesPoint point = getDataPointImpl(i);
			if (all || point.isPlottable())
				points.add(point);
		}
		return points;
	}

	/**
	 * Reads the number of points and their values from the chart source.
	 */
	void refreshData()
	{
		ChartDataSource source = chart.getDataSource();
		// A series index at or past the source's series count gets zero points.
		int count = source.getSeriesCount() > index ? source.getDataPointCount(index) : 0;
		int old = getPointCount();
		if (old != count)
		{
			dataPoints.setSize(count, true);
			// Only slots from the old count upward get new points, so points already there keep
			// their settings.
			for (int i = old; i < count; i++)
				dataPoints.setObject(i, new SeriesPoint(this, i));
		}
		// A detached series accepts no empty values.
		boolean acceptEmpty = plotGroup != null && plotGroup.acceptsEmptyValues(false);
		for (int i = 0; i < count; i++)
		{
			SeriesPoint point = getDataPointImpl(i);
			point.updateType();
			point.updatePlottable(acceptEmpty, false);
		}
		invalidatePlotValues();
	}

	void invalidate()
	{
		refreshData();
	}

	void refresh(boolean fire)
	{
		invalidatePlotValues();
		if (fire)
			fireChanged(true);
	}

	// ---- plot values

	public PlotValues getPlotValues()
	{
		if (plotValues == null)
		{
			// Only plottable points enter, with the sort value as x, so value i here need not be
			// point i.
			plotValues = new PlotValues(3);
			for (int i = 0, n = getPointCount(); i < n; i++)
			{
				SeriesPoint point = getDataPointImpl(i);
				if (point.isPlottable())
					plotValues.addValue(point.getSortValue(), point.getYValue());
			}
		}
		return plotValues;
	}

	/**
	 * With longDimension set, every point counts, the ones that cannot be plotted as 0.
	 */
	public PlotValues getPlotValues(boolean longDimension)
	{
		if (!longDimension)
			return getPlotValues();
		// Built fresh on each call and never cached.
		PlotValues all = new PlotValues(3);
		for (int i = 0, n = getPointCount(); i < n; i++)
		{
			SeriesPoint point = getDataPointImpl(i);
			// Unplottable points keep their slot with y 0, e.g. y values 5, blank, 7 give 5, 0, 7.
			all.addValue(point.getSortValue(), point.isPlottable() ? point.getYValue() : 0.0);
		}
		return all;
	}

	void invalidatePlotValues()
	{
		plotValues = null;
		// Error bars are invalidated together with the series values.
		for (int i = errorBars.getSize(); i-- > 0;)
			getErrorBar(i).invalidate();
	}

	public double getAbsoluteYValueTotal(boolean plottableOnly)
	{
		double total = 0.0;
		for (int i = 0, n = getPointCount(); i < n; i++)
		{
			SeriesPoint point = getDataPointImpl(i);
			// Absolute values are summed, so -3 and 5 total 8.
			if (!plottableOnly || point.isPlottable())
				total += point.getYValueAbsolute();
		}
		return total;
	}

	/**
	 * The x (alt false) and y (alt true) limits of the plottable values; a logarithmic scale
	 * skips values that are not positive.
	 */
	final class Limits
	{
		double getMinValue(boolean log)
		{
			return limit(true, false, log);
		}

		double getMaxValue(boolean log)
		{
			return limit(false, false, log);
		}

		double getMinAltValue(boolean log)
		{
			return limit(true, true, log);
		}

		double getMaxAltValue(boolean log)
		{
			return limit(false, true, log);
		}

		private double limit(boolean min, boolean y, boolean log)
		{
			// Starts from CopyUtil.initLimit, which comes back unchanged when no value qualifies.
			double limit = CopyUtil.initLimit(min);
			PlotValues plot = getPlotValues();
			for (int i = plot.getValueCount(); i-- > 0;)
			{
				PlotValue value = plot.getValue(i);
				double v = y ? value.getYValue() : value.getXValue();
				// With log set, values 0 and -2 are skipped, e.g. y values -2, 0, 3, 8 give a
				// minimum of 3.
				if (log && v <= 0.0)
					continue;
				limit = min ? Math.min(limit, v) : Math.max(limit, v);
			}
			return limit;
		}
	}

	/**
	 * Gives every point its percentage of the series' absolute total.
	 */
	final class Totals
	{
		void calculate()
		{
			// The total counts only plottable points but every point gets a share, e.g. absolute
			// values 1 and 3 give 25 and 75; a zero total gives every point 0 instead of dividing
			// by zero.
			double total = getAbsoluteYValueTotal(true);
			for (int i = getPointCount(); i-- > 0;)
			{
				SeriesPoint point = getDataPointImpl(i);
				point.ensurePlotValue().setExtraValue(total == 0.0 ? 0.0 : point.getYValueAbsolute() * 100.0 / total);
			}
		}
	}

	// ---- formats

	public BackDrop getBackDrop()
	{
		return m_backDrop;
	}

	public boolean isDefaultFormat()
	{
		return m_backDrop.isDefaultBackDropFormat(false) && m_marker.isMarkerAuto(index) && !m_dataLabel.hasLabel()
			&& m_dataLabel.getStyleImpl().m_sType == 0 && m_iNumSides == 4 && m_iTopRatio == 100 && !m_bBarAsLine;
	}

	int getDefaultFillColorPaletteIndex()
	{
		return getAutoPaletteIndex();
	}

	int getDefaultPenColorPaletteIndex()
	{
		// Line types outline in the series' own palette colour; other types use the fixed index 8.
		return usesLineDisplay() ? getAutoPaletteIndex() : 8;
	}

	public int getAutoPaletteIndex()
	{
		return CopyUtil.getSeriesAutoPaletteIndex(index, usesLineDisplay());
	}

	public int getAutoLineWidth()
	{
		return usesLineDisplay() ? 30 : 15;
	}

	public DataPointFormat getFormat()
	{
		SeriesFormat2 format = new SeriesFormat2(chart);
		writeFormat(format);
		return format;
	}

	public void setFormat(DataPointFormat format) throws LocalizedException
	{
		// The cast accepts only a SeriesFormat2; any other DataPointFormat throws
		// ClassCastException.
		SeriesFormat2 formatImpl = (SeriesFormat2)format;
		formatImpl.values2Indexes();
		readFormat(formatImpl);
		fireChanged(true);
	}

	/**
	 * Fills the format from this series.
	 */
	void writeFormat(SeriesFormat2 format)
	{
		m_backDrop.applyToRange(format, getDefaultFillColorPaletteIndex(), 9, getDefaultPenColorPaletteIndex(), getAutoLineWidth());
		try
		{
			// The series index chooses the automatic marker.
			m_marker.applyMarkerAuto(format, index);
		}
		catch (app.binary.ErrorDefinitions e)
		{
			// the automatic marker of a series index is always a valid style
		}
		m_dataLabel.writeFormat(format);
	}

	/**
	 * Takes the defined parts of the format over into this series.
	 */
	void readFormat(SeriesFormat2 format)
	{
		// Defining either the fill or the line makes the backdrop read from the format.
		if (format.fill().isDefined() || format.line().isDefined())
			m_backDrop.readFrom(format);
		if (format.marker().isDefined())
			m_marker.apply(format);
		// The data label reads the format on each call, without a defined check.
		m_dataLabel.readFormat(format);
	}

	/**
	 * Like readFormat, and the points drop their own settings of what the format defines.
	 */
	void applyFormat(SeriesFormat2 format)
	{
		readFormat(format);
		// Each point clears only the parts the format defines, so its settings for the other parts
		// remain.
		for (int i = getPointCount(); i-- > 0;)
		{
			SeriesPoint point = getDataPointImpl(i);
			if (format.fill().isDefined() || format.line().isDefined())
				point.clearBackDrop();
			if (format.marker().isDefined())
				point.clearMarker();
		}
	}

	void applyMarkerFormat(SeriesFormat2 format)
	{
		m_marker.apply(format);
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).clearMarker();
	}

	void updateFormat(SeriesFormat2 format)
	{
		readFormat(format);
	}

	/**
	 * Back to the automatic format, then the defined parts of the given format.
	 */
	void resetFormat(SeriesFormat2 format)
	{
		// The automatic state and the point resets come first so the format's defined parts land
		// on a fresh series; the data label is only re-read, not reset.
		m_backDrop.setAuto();
		m_marker.setAuto();
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).reset();
		readFormat(format);
	}

	/**
	 * Style 1 gives an automatic line, style 2 no line; the fill stays automatic.
	 */
	void applyStyle(short style, boolean fire)
	{
		m_backDrop.m_fill.setAuto();
		// Any style other than 2, including 1, gives an automatic line.
		if (style == 2)
			m_backDrop.m_line.setNone();
		else
			m_backDrop.m_line.setAuto();
		if (fire)
			fireChanged(false);
	}

	void formatChanged()
	{
		findLegend().invalidate();
	}

	// ---- fonts of the labels

	void applyFormat(SortedArray fonts)
	{
		m_dataLabel.addItems(fonts);
		m_legendItem.addItems(fonts);
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).addItems(fonts);
	}

	void refreshLayout()
	{
		m_dataLabel.initialize();
		m_legendItem.initialize();
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).initLabels();
	}

	void refreshLabels()
	{
		m_dataLabel.update();
		m_legendItem.update();
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).updateLabels();
	}

	void resetSeries()
	{
		// Only an existing label has its font size adjusted.
		LabelBase label = m_dataLabel.hasLabel() ? m_dataLabel.getLabelImpl() : null;
		if (label != null)
			label.adjustFontSize();
	}

	void resetLayout()
	{
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).clearLabels();
	}

	// ---- legend

	void resetLegendItems()
	{
		m_legendItem.reset();
		for (int i = getPointCount(); i-- > 0;)
			getDataPointImpl(i).m_legendItem.reset();
		// Trend line legend entries are reset along with the series and point entries.
		for (int i = getTrendLineCount(); i-- > 0;)
			getTrendLineImpl(i).m_legendItem.reset();
	}

	void addLegendItems(Legend legend)
	{
		// Adds only the series entry; point and trend line entries are added by the two methods
		// below.
		legend.addItem(m_legendItem);
	}

	void addPointLegendItems(Legend legend)
	{
		for (int i = 0, n = getPointCount(); i < n; i++)
			legend.addItem(getDataPointImpl(i).m_legendItem);
	}

	void addTrendLineLegendItems(Legend legend)
	{
		for (int i = 0, n = getTrendLineCount(); i < n; i++)
			legend.addItem(getTrendLineImpl(i).m_legendItem);
	}

	// ---- 3-D shape

	public int getTopRatio()
	{
		return m_iTopRatio;
	}

	/**
	 * Shape changes fire with full set to false, while moves and reorders fire with full set to
	 * true.
	 */
	public void setTopRatio(int ratio)
	{
		m_iTopRatio = ratio;
		fireChanged(false);
	}

	public int getNumSides()
	{
		return m_iNumSides;
	}

	public void setNumSides(int sides)
	{
		m_iNumSides = sides;
		fireChanged(false);
	}

	public boolean isCylinder()
	{
		// Zero sides marks a cylinder.
		return m_iNumSides == 0;
	}

	public boolean isBarAsLine()
	{
		return m_bBarAsLine;
	}

	public void setBarAsLine(boolean barAsLine)
	{
		m_bBarAsLine = barAsLine;
		fireChanged(false);
	}

	public boolean isInvertNegative()
	{
		return m_backDrop.m_fill.isInvertNegative();
	}

	public void setInvertNegative(boolean invert)
	{
		m_backDrop.m_fill.setInvertNegative(invert);
		fireChanged(false);
	}

	public int getYAxisIndex()
	{
		return getAxesIndex();
	}

	public void setYAxisIndex(int axesIndex) throws LocalizedException
	{
		// The index must lie in 0 to axes count - 1; a valid index equal to the current one fires
		// nothing.
		if (axesIndex < 0 || axesIndex >= chart.m_plot.getAxesCount())
			throw new app.binary.ErrorDefinitions();
		setAxesIndex(axesIndex, true);
	}

	public DataLabel3 getDataLabel()
	{
		return m_dataLabel;
	}

	public int getDataLabelFontHeightMinReduce()
	{
		return m_dataLabel.getLabelImpl().getFontHeightMinReduce();
	}

	// ---- error bars

	SparseArray getErrorBarsArray()
	{
		return errorBars;
	}

	private ErrorBar getErrorBar(int i)
	{
		return (ErrorBar)errorBars.getObject(i);
	}

	/**
	 * The error bar of the given type, made when the series has none yet.
	 */
	public ErrorBar getErrorBarsImplFromType(short type)
	{
		// Returns the first bar of the type found counting from the end; a new bar gets its line
		// reset and is appended, so later calls find it.
		for (int i = errorBars.getSize(); i-- > 0;)
		{
			if (getErrorBar(i).m_sType == type)
				return getErrorBar(i);
		}
		ErrorBar bar = new ErrorBar(this, type);
		bar.resetLine();
		errorBars.add(bar);
		return bar;
	}

	public DataPoint2 getErrorBarsFromType(short type) throws LocalizedException
	{
		// Only types 1 to 4 are accepted; others throw before any bar is made.
		if (type < 1 || type > 4)
			throw new app.binary.ErrorDefinitions();
		return getErrorBarsImplFromType(type);
	}

	public SparseArray getPlottableErrorBars()
	{
		SparseArray bars = chart.getErrorBarImplPool();
		bars.setSize(0, false);
		for (int i = 0, n = errorBars.getSize(); i < n; i++)
		{
			ErrorBar bar = getErrorBar(i);
			// A bar counts only if it is visible and the plot group draws bars in its direction; a
			// detached series yields none.
			if (bar.m_bVisible && plotGroup != null && plotGroup.usesErrorBars(bar.isXDirection()))
				bars.add(bar);
		}
		return bars;
	}

	void clearErrorBars(boolean xDirection)
	{
		// Deleting while counting down leaves the indexes still to visit valid.
		for (int i = errorBars.getSize(); i-- > 0;)
		{
			if (getErrorBar(i).isXDirection() == xDirection)
				errorBars.delete(i, 1);
		}
	}

	/**
	 * The limit reached by the visible error bars along y (y true) or x.
	 */
	double getErrorBarsLimit(boolean min, boolean y)
	{
		double limit = CopyUtil.initLimit(min);
		SparseArray bars = getPlottableErrorBars();
		for (int i = bars.getSize(); i-- > 0;)
		{
			ErrorBar bar = (ErrorBar)bars.getObject(i);
			// Bars in the other direction are skipped: with y true, x-direction bars are dropped;
			// the ends' extra values give the limit.
			if (bar.isXDirection() == y)
				continue;
			PlotValues ends = bar.getPlotValues();
			for (int j = ends.getValueCount(); j-- > 0;)
			{
				double v = ends.getValue(j).getExtraValue();
				limit = min ? Math.min(limit, v) : Math.max(limit, v);
			}
		}
		return limit;
	}

	// ---- trend lines

	public int getTrendLineCount()
	{
		return trendLines.getSize();
	}

	public SeriesStyle getTrendLineImpl(int i)
	{
		return (SeriesStyle)trendLines.getObject(i);
	}

	public TrendLine getTrendLine(int i)
	{
		return getTrendLineImpl(i);
	}

	public int addTrendLine() throws LocalizedException
	{
		// Only plot groups that use trend lines accept one; addTrendLineNoCheck skips this check
		// and the notifications.
		if (plotGroup == null || !plotGroup.usesTrendLines())
			throw new app.binary.ErrorDefinitions();
		int i = addTrendLineNoCheck();
		findLegend().invalidate();
		fireChanged(true);
		return i;
	}

	public int addTrendLineNoCheck()
	{
		SeriesStyle trendLine = new SeriesStyle(this);
		trendLines.add(trendLine);
		// The new line is appended, so its index is the size minus 1.
		return trendLines.getSize() - 1;
	}

	public void removeTrendLine(int i) throws LocalizedException
	{
		if (i < 0 || i >= getTrendLineCount())
			throw new app.binary.ErrorDefinitions();
		trendLines.delete(i, 1);
		findLegend().invalidate();
		fireChanged(true);
	}

	void clearTrendLines()
	{
		// Unlike removeTrendLine, this neither invalidates the legend nor fires a change.
		trendLines.setSize(0, false);
	}

	double getTrendLineLimit(boolean min, boolean y)
	{
		double limit = CopyUtil.initLimit(min);
		for (int i = getTrendLineCount(); i-- > 0;)
		{
			// Each line gives the limit of its fitted curve; with no lines the initial limit is
			// returned.
			double v = getTrendLineImpl(i).getLimitValue(min, y);
			limit = min ? Math.min(limit, v) : Math.max(limit, v);
		}
		return limit;
	}

	// ---- changes

	void setDirty(boolean full)
	{
		// Whatever full says, only the cached values are dropped.
		invalidatePlotValues();
	}

	void fireChanged(boolean full)
	{
		// Full changes and shape-only changes send different codes, each with the series index.
		chart.fireSeriesChanged(full ? 1536 : 3, index);
	}
}
