/*
 * Holds the settings and series list of one group of series drawn together on a shared
 * PlotGroupContainer, and derives kind predicates such as isPie or usesStacking from the short
 * chartKind code. The owning model is always reached through axes, so getModel, getChartContext
 * and every dirty-marking helper depend on axes being set. Most setters act only when the value
 * actually changes, and they differ in what they trigger: a model redraw, a legend refresh, or a
 * data-source invalidation. Copying runs sharedNewInstance and then sharedCopy. The inner API
 * class wraps each accessor in the chart context's getLock/releaseLock.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.ObjectUtil;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

public class ChartGroup2 extends SharedCopyable
implements ChartGroup {
	/**
	 * Owning container. getModel reads it, so it must be assigned before anything that calls
	 * getModel. On copy it is remapped to the destination copy through getDstCopy instead of being
	 * cloned.
	 */
	private PlotGroupContainer axes;
	/**
	 * Kind code tested by the is* predicates, for example 6 for isPie and 10 for isBopPop. setType
	 * writes it with no change check and no dirty marking.
	 */
	private short chartKind;
	/**
	 * Lazily built API wrapper. getAPI caches it, so later calls return the same instance.
	 * sharedCopy does not copy it, so a copy builds its own on first use.
	 */
	private API calcContext;
	/**
	 * SparseArray of SeriesImpl. addSeries and a changed setDisplayOrder re-sort it. sharedCopy
	 * copies it with shallowClone rather than clone.
	 */
	private SparseArray seriesList;
	public StockOptions m_stock;
	public ChartSplit m_boppop;
	public GroupItem m_seriesLines;
	public boolean m_bRadarAxisLabels;
	public boolean m_bPercent;
	public boolean m_bPieWeighting;
	public boolean m_bStacked;
	public boolean m_bSurfaceFill;
	public boolean m_bVaryColors;
	public float m_fOpacity;
	public int m_iBarGapRatio;
	public int m_iBubbleSize;
	public int m_iDoughnutPercent;
	public int m_iFixedPieWidth;
	public int m_iMaxPieShrinkPercent;
	public int m_iStartAngle;
	public int m_iXGapRatio;

	/**
	 * axes is assigned first because the GroupItem construction calls getModel, which goes through
	 * axes. The series class is resolved once and cached in the static seriesImplClass. The
	 * numeric settings stay at their Java defaults, such as 0 for m_iXGapRatio, until
	 * resetDefaults runs.
	 */
	ChartGroup2(PlotGroupContainer axes) {
		this.axes = axes;
		this.seriesList = new SparseArray(seriesImplClass == null?(seriesImplClass = classForName("chart.SeriesImpl")):seriesImplClass);
		this.m_seriesLines = new GroupItem(this.getModel());
		this.m_boppop = new ChartSplit(this);
		this.m_stock = new StockOptions(this);
	}

	/**
	 * Only hands off to the superclass. sharedCopy fills in every field afterwards, so no field is
	 * set at this point.
	 */
	protected ChartGroup2(ChartGroup2 source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	public CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
		return new ChartGroup2(this, copyInfo);
	}

	/**
	 * Copies the scalar settings first, then clones the three sub-objects, then calls
	 * super.sharedCopy. The series list and axes are taken from the source only after that call.
	 * Because axes goes through getDstCopy, the copy points at the copied container, not the
	 * source's.
	 */
	protected void sharedCopy(CopySource source, CopyInfo copyInfo) {
		ChartGroup2 other = (ChartGroup2)source;
		this.chartKind = other.chartKind;
		this.m_bStacked = other.m_bStacked;
		this.m_bPercent = other.m_bPercent;
		this.m_bVaryColors = other.m_bVaryColors;
		this.m_bRadarAxisLabels = other.m_bRadarAxisLabels;
		this.m_bSurfaceFill = other.m_bSurfaceFill;
		this.m_bPieWeighting = other.m_bPieWeighting;
		this.m_iXGapRatio = other.m_iXGapRatio;
		this.m_iBarGapRatio = other.m_iBarGapRatio;
		this.m_iBubbleSize = other.m_iBubbleSize;
		this.m_iStartAngle = other.m_iStartAngle;
		this.m_iDoughnutPercent = other.m_iDoughnutPercent;
		this.m_iFixedPieWidth = other.m_iFixedPieWidth;
		this.m_iMaxPieShrinkPercent = other.m_iMaxPieShrinkPercent;
		this.m_fOpacity = other.m_fOpacity;
		this.m_seriesLines = (GroupItem)CopyUtil.clone(other.m_seriesLines, copyInfo);
		this.m_boppop = (ChartSplit)CopyUtil.clone(other.m_boppop, copyInfo);
		this.m_stock = (StockOptions)CopyUtil.clone(other.m_stock, copyInfo);
		super.sharedCopy(source, copyInfo);
		this.seriesList = (SparseArray)CopyUtil.shallowClone(other.seriesList, copyInfo);
		this.axes = (PlotGroupContainer)CopyUtil.getDstCopy(other.axes, copyInfo);
	}

	/**
	 * Returns 0 when both kinds match. Otherwise the result depends on the other group's kind. For
	 * example, if this group has kind 3 (isStep) and the other has kind 2, isStep is true and the
	 * result is -1. If the other has kind 0 and this group has kind 1, isAreaOrStep is false and
	 * the result is 1. When the other kind is outside 0 to 3, the result is 0.
	 */
	public int compare(CopySource other) {
		int otherType = ((ChartGroup2)other).getType();
		if(otherType == this.chartKind) {
			return 0;
		} else {
			switch(otherType) {
			case 0:
				return this.isAreaOrStep()?-1:1;
			case 1:
				return -1;
			case 2:
				return this.isStep()?-1:1;
			case 3:
				return 1;
			default:
				return 0;
			}
		}
	}

	/**
	 * Appends the series and links it back to this group. It then calls setDirty(false) on every
	 * series in the group and re-sorts the list, so the new series may not end up last.
	 */
	public void addSeries(SeriesImpl series) {
		this.seriesList.add(series);
		series.setChartGroup(this);
		this.setSeriesDirty(false);
		this.seriesList.sort();
	}

	public boolean do3Dimensional() {
		return this.getModel().do3Dimensional();
	}

	public boolean doFixedPieWidth() {
		return !this.isAutoPieWidth();
	}

	/**
	 * The percent flag alone is not enough: the kind must also pass usesStacking.
	 */
	public boolean doPercent() {
		return this.m_bPercent && this.usesStacking();
	}

	public boolean doStack() {
		// Either flag counts, so a percent-only group also stacks. Example: m_bPercent true on a
		// column kind (0) gives true, while the same flag on a pie kind (6) gives false.
		return this.m_bStacked || this.m_bPercent?this.usesStacking():false;
	}

	public boolean doStockOptions() {
		return this.m_stock.isActive()?this.usesStockOptions():false;
	}

	/**
	 * Three gates must all pass: the extended feature allows true interpolation, the model's
	 * m_sEmptyValuesType equals 2, and the kind passes usesTrueInterpolation. The first gate that
	 * fails returns false.
	 */
	public boolean doTrueInterpolation() {
		return !this.getChartContext().getExtendedFeatures().isAllowTrueInterpolation()?false:(this.getModel().m_sEmptyValuesType != 2?false:this.usesTrueInterpolation());
	}

	/**
	 * Creates the API wrapper on the first call and reuses it afterwards.
	 */
	public GroupSettings getAPI() {
		if(this.calcContext == null) {
			this.calcContext = new API();
		}

		return this.calcContext;
	}

	public int getAxesIndex() {
		return this.axes.getIndex();
	}

	public int getBarGapRatio() {
		return this.m_iBarGapRatio;
	}

	public int getBubbleSize() {
		return this.m_iBubbleSize;
	}

	public int getBOPPOPGapRatio() {
		return this.m_boppop.getGapRatio();
	}

	public int getBOPPOPSizePercent() {
		return this.m_boppop.getSizePercent();
	}

	public int getBOPPOPSplitPercent() {
		return this.m_boppop.getSplitPercent();
	}

	public int getBOPPOPSplitPosition() {
		return this.m_boppop.getSplitPosition();
	}

	public short getBOPPOPSplitType() {
		return this.m_boppop.getSplitType();
	}

	public double getBOPPOPSplitValue() {
		return this.m_boppop.getSplitValue();
	}

	/**
	 * Returns each series' getIndex in current list order. An empty group yields a zero-length
	 * array.
	 */
	public int[] getDisplayOrder() {
		int count = this.getSeriesCount();
		int[] order = new int[count];

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			order[i] = series.getIndex();
		}

		return order;
	}

	public int getDoughnutPercent() {
		return this.m_iDoughnutPercent;
	}

	public int getFixedPieWidth() {
		return this.m_iFixedPieWidth;
	}

	public int getMaxPieShrinkPercent() {
		return this.m_iMaxPieShrinkPercent;
	}

	/**
	 * Starts from the total and subtracts one for each series whose m_bVisible is false. Example:
	 * 3 series with one hidden gives 2.
	 */
	public int getPlottableSeriesCount() {
		int count = this.getSeriesCount();
		int plottable = count;

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			if(!series.m_bVisible) {
				--plottable;
			}
		}

		return plottable;
	}

	public Series getPlottableSeries(int index) {
		return this.getPlottableSeriesImpl(index);
	}

	/**
	 * The loop bound grows each time index is bumped, so every hidden series before the target
	 * stretches the scan. Example: with visibility [visible, hidden, visible] and index 1, i=1 is
	 * hidden so index becomes 2. The loop then also checks i=2, which is visible, and series 2 is
	 * returned.
	 */
	public SeriesImpl getPlottableSeriesImpl(int index) {
		// skip hidden series so that index counts only visible ones
		for(int i = 0; i <= index; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			if(!series.m_bVisible) {
				++index;
			}
		}

		return this.getSeriesImpl(index);
	}

	public SparseArray getSeriesArray() {
		return this.seriesList;
	}

	public int getSeriesCount() {
		return this.seriesList.getSize();
	}

	public Series getSeries(int index) {
		return this.getSeriesImpl(index);
	}

	public SeriesImpl getSeriesImpl(int index) {
		return (SeriesImpl)this.seriesList.getObject(index);
	}

	public StyledItem getSeriesLines() {
		return this.m_seriesLines;
	}

	public int getStartAngle() {
		return this.m_iStartAngle;
	}

	public BackDrop getStockDownBars() {
		return this.m_stock.m_downBars;
	}

	public StyledItem getStockDropLines() {
		return this.m_stock.m_dropLines;
	}

	public StyledItem getStockHighLowLines() {
		return this.m_stock.m_highLowLines;
	}

	public BackDrop getStockUpBars() {
		return this.m_stock.m_upBars;
	}

	public short getType() {
		return this.chartKind;
	}

	public int getXGapRatio() {
		return this.m_iXGapRatio;
	}

	public final boolean isAreaOrLine() {
		return this.chartKind == 2 || this.chartKind == 1;
	}

	public final boolean isAreaOrStep() {
		return this.chartKind == 2 || this.chartKind == 3;
	}

	public boolean isSeriesEmpty() {
		return this.seriesList.isEmpty();
	}

	public final boolean isBopPop() {
		return this.chartKind == 10;
	}

	public boolean isBOPPOPAutoSplit() {
		return this.m_boppop.isAutoSplit();
	}

	public boolean isBOPPOPSplitCustom(int index) {
		return this.m_boppop.isSplitCustom(index);
	}

	public boolean isBOPPOPTypeBar() {
		return this.m_boppop.isBarOfPie();
	}

	public final boolean isBubble() {
		return this.chartKind == 9;
	}

	public final boolean isColumnOrBar() {
		return this.chartKind == 0 || this.chartKind == 4;
	}

	public final boolean isDoughnut() {
		return this.chartKind == 7;
	}

	public final boolean isLine() {
		return this.chartKind == 1;
	}

	public boolean isLine2D() {
		return this.isLine() && !this.do3Dimensional();
	}

	public boolean isPercent() {
		return this.m_bPercent;
	}

	public final boolean isPie() {
		return this.chartKind == 6;
	}

	public boolean isPieWeighting() {
		return this.m_bPieWeighting;
	}

	public final boolean isRadar() {
		return this.chartKind == 11;
	}

	public final boolean isRadarArea() {
		return this.chartKind == 12;
	}

	public boolean isRadarAxisLabels() {
		return this.m_bRadarAxisLabels;
	}

	public final boolean isScatter() {
		return this.chartKind == 8;
	}

	public final boolean isStep() {
		return this.chartKind == 3;
	}

	public final boolean isSurface() {
		return this.chartKind == 13;
	}

	public boolean isStacked() {
		return this.m_bStacked;
	}

	public boolean isStockOpenCloseBarsVisible() {
		return this.m_stock.isOpenCloseBarsVisible();
	}

	public boolean isVaryColors() {
		return this.m_bVaryColors;
	}

	public boolean isXValueScale() {
		return this.axes.isValueXAxis();
	}

	/**
	 * find gives -1 when the series is not in the list; the method then returns false and changes
	 * nothing. Otherwise it deletes that one slot and calls shrink, so getSeriesCount drops by
	 * one. Finally it calls setDirty(false) on the remaining series.
	 */
	public boolean removeSeries(SeriesImpl series) {
		int position = this.seriesList.find(series);
		if(position != -1) {
			this.seriesList.delete(position, 1);
			this.seriesList.shrink();
			this.setSeriesDirty(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only on a real change and then marks the model dirty with false. Most numeric setters
	 * follow this pattern, while setXGapRatio and setRadarAxisLabels pass true.
	 */
	public void setBarGapRatio(int barGapRatio) {
		if(this.m_iBarGapRatio != barGapRatio) {
			this.m_iBarGapRatio = barGapRatio;
			this.setModelDirty(false);
		}

	}

	public void setBOPPOPGapRatio(int gapRatio) {
		this.m_boppop.setGapRatio(gapRatio);
	}

	public void setBOPPOPSizePercent(int sizePercent) {
		this.m_boppop.setSizePercent(sizePercent);
	}

	public void setBOPPOPSplitCustom(int index, boolean custom) {
		this.m_boppop.setSplitCustom(index, custom);
	}

	public void setBOPPOPSplitPercent(int splitPercent) {
		this.m_boppop.setSplitPercent(splitPercent);
	}

	public void setBOPPOPSplitPosition(int position, boolean flag) {
		this.m_boppop.setSplitPosition(position, flag);
	}

	public void setBOPPOPSplitType(short splitType) {
		this.m_boppop.setSplitType(splitType);
	}

	public void setBOPPOPSplitValue(double splitValue) {
		this.m_boppop.setSplitValue(splitValue);
	}

	public void setBOPPOPTypeBar(boolean barOfPie) {
		this.m_boppop.setBarOfPie(barOfPie);
	}

	public void setBubbleSize(int bubbleSize) {
		if(this.m_iBubbleSize != bubbleSize) {
			this.m_iBubbleSize = bubbleSize;
			this.setModelDirty(false);
		}

	}

	/**
	 * Each order entry is a series id, which getSeriesById resolves. order needs at least
	 * getSeriesCount entries, otherwise indexing past its end throws. slots records each current
	 * series' getDisplayOrder, and those values index the model's series array.
	 */
	public void setDisplayOrder(int[] order) {
		int count = this.getSeriesCount();
		ChartImpl2 model = this.getModel();
		int[] slots = new int[count];
		SparseArray reordered = new SparseArray(seriesImplClass == null?(seriesImplClass = classForName("chart.SeriesImpl")):seriesImplClass);
		reordered.setSize(count, true);

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			slots[i] = series.getDisplayOrder();
			reordered.setObject(i, model.getSeriesById(order[i]));
		}

		// Set to 1 only when some model slot receives a different series. When nothing moved, the
		// sort, legend refresh and dirty marking are skipped.
		int changed = 0;

		// The group keeps the same set of model slots; only the occupants change. Example: members
		// at model slots 4 and 7 with order {idB, idA} put B in slot 4 and A in slot 7.
		for(int i = 0; i < count; ++i) {
			int slot = slots[i];
			Object series = reordered.getObject(i);
			SparseArray modelSeries = model.getSeriesArray();
			if(modelSeries.getObject(slot) != series) {
				modelSeries.setObject(slot, series);
				changed = 1;
			}
		}

		if(changed != 0) {
			this.seriesList.sort();
			this.refreshLegend();
			this.setSeriesDirty(false);
			this.markDirtyFull(true);
		}

	}

	public void setDoughnutPercent(int doughnutPercent) {
		if(this.m_iDoughnutPercent != doughnutPercent) {
			this.m_iDoughnutPercent = doughnutPercent;
			this.setModelDirty(false);
		}

	}

	/**
	 * Percent changes the plotted values rather than only their look, so a change goes through
	 * invalidateDataSource instead of setModelDirty. setStacked does the same.
	 */
	public void setPercent(boolean percent) {
		if(this.m_bPercent != percent) {
			this.m_bPercent = percent;
			this.invalidateDataSource();
		}

	}

	public void setPieWeighting(boolean pieWeighting) {
		if(this.m_bPieWeighting != pieWeighting) {
			this.m_bPieWeighting = pieWeighting;
			this.setModelDirty(false);
		}

	}

	public void setRadarAxisLabels(boolean radarAxisLabels) {
		if(this.m_bRadarAxisLabels != radarAxisLabels) {
			this.m_bRadarAxisLabels = radarAxisLabels;
			this.setModelDirty(true);
		}

	}

	public void setStacked(boolean stacked) {
		if(this.m_bStacked != stacked) {
			this.m_bStacked = stacked;
			this.invalidateDataSource();
		}

	}

	public void setStartAngle(int startAngle) {
		if(this.m_iStartAngle != startAngle) {
			this.m_iStartAngle = startAngle;
			this.setModelDirty(false);
		}

	}

	public void setStockOpenCloseBarsVisible(boolean visible) {
		this.m_stock.setOpenCloseBarsVisible(visible);
	}

	/**
	 * Unlike the other setters, it neither checks for a change nor marks anything dirty, so a
	 * caller that changes the kind must trigger any refresh itself.
	 */
	public void setType(short type) {
		this.chartKind = type;
	}

	/**
	 * Vary-colors affects legend entries, so a change refreshes the legend as well as marking the
	 * model fully dirty.
	 */
	public void setVaryColors(boolean varyColors) {
		if(this.m_bVaryColors != varyColors) {
			this.m_bVaryColors = varyColors;
			this.refreshLegend();
			this.markDirtyFull(true);
		}

	}

	public void setXGapRatio(int xGapRatio) {
		if(this.m_iXGapRatio != xGapRatio) {
			this.m_iXGapRatio = xGapRatio;
			this.setModelDirty(true);
		}

	}

	public String toString() {
		return super.toString();
	}

	/**
	 * False only for the doughnut, pie and BOPPOP kinds (7, 6, 10). Every other kind code,
	 * including ones no predicate names, counts as using axes.
	 */
	public final boolean usesAxes() {
		return !this.isDoughnut() && !this.isPie() && !this.isBopPop();
	}

	/**
	 * Axis kinds minus the two radar kinds (11, 12).
	 */
	public final boolean usesAxesCartesian() {
		return this.usesAxes() && !this.usesAxesPolar();
	}

	public final boolean usesAxesPolar() {
		return this.isRadar() || this.isRadarArea();
	}

	/**
	 * For the y-axis call (xAxis false) the last term is always true, so only the cartesian and 2D
	 * checks apply. X-axis error bars additionally need a value x axis.
	 */
	public boolean usesErrorBars(boolean xAxis) {
		return this.usesAxesCartesian() && !this.do3Dimensional() && (!xAxis || this.isXValueScale());
	}

	/**
	 * Line display covers scatter, radar and 2D line. Radar area (12) and 3D line are excluded.
	 */
	public boolean usesLineDisplay() {
		return this.isScatter() || this.isRadar() || this.isLine2D();
	}

	public final boolean usesSecondaryDataPointValues() {
		return this.isBopPop();
	}

	public boolean usesSeriesLines() {
		// The BOPPOP kind always uses series lines. Any other kind needs the stacked or percent
		// flag, plus a column or bar kind, 2D, and a non-value x axis. Example: a stacked 2D
		// column on a category axis gives true, and the same chart in 3D gives false.
		return this.isBopPop()?true:(!this.m_bStacked && !this.m_bPercent?false:this.isColumnOrBar() && !this.do3Dimensional() && !this.isXValueScale());
	}

	/**
	 * Line kinds stack only in 2D. Column, bar, area and step stack in 2D or 3D.
	 */
	public boolean usesStacking() {
		return this.isColumnOrBar() || this.isAreaOrStep() || this.isLine2D();
	}

	public boolean usesStockOptions() {
		return this.isLine2D();
	}

	public boolean usesTrendLines() {
		// Depends on doStack, so toggling stacked or percent can switch trend lines off. This is
		// why invalidateDataSource calls applyTrendLines.
		return this.usesAxesCartesian() && !this.do3Dimensional() && !this.doStack();
	}

	public boolean usesTrueInterpolation() {
		return this.isAreaOrStep() || this.isLine();
	}

	/**
	 * Kinds without axes always allow varied colors. Axis kinds allow them only with exactly one
	 * series and not the surface kind (13). Example: a line group with 2 series gives false.
	 */
	public boolean usesVaryColors() {
		return !this.usesAxes()?true:this.getSeriesCount() == 1 && !this.isSurface();
	}

	public final boolean usesSizePlotValues() {
		return this.isBubble();
	}

	public final boolean usesY2PlotValues() {
		return this.isAreaOrStep() || this.isColumnOrBar();
	}

	public final boolean usesSplitStackedValues() {
		return this.isColumnOrBar();
	}

	/**
	 * Each kind group has its own rule. The strict flag matters only for kinds 2, 3 and 12. Kind 1
	 * also accepts empty values when true interpolation, stacking or 3D is active. Any kind code
	 * not listed falls through and returns false.
	 */
	boolean acceptsEmptyValues(boolean strict) {
		boolean result = false;
		switch(this.chartKind) {
		case 0:
		case 4:
		case 8:
		case 9:
		case 11:
			result = this.getModel().m_sEmptyValuesType == 1;
			break;
		case 1:
			result = this.getModel().m_sEmptyValuesType == 1 || this.doTrueInterpolation() || this.doStack() || this.do3Dimensional();
			break;
		case 2:
		case 3:
		case 12:
			result = strict?this.getModel().m_sEmptyValuesType == 1:true;
			break;
		case 6:
		case 13:
		case 7:
		case 10:
			result = true;
		}

		return result;
	}

	/**
	 * The loops count down from getSeriesCount()-1 to 0. Their bodies are empty because the
	 * clearing happens in the update clause. Each axis is checked and cleared independently, so a
	 * group can keep y-axis bars while losing x-axis ones.
	 */
	void applyErrorBars() {
		int index;
		if(!this.usesErrorBars(true)) {
			for(index = this.getSeriesCount(); index-- > 0; this.getSeriesImpl(index).clearErrorBars(true)) {
				;
			}
		}

		if(!this.usesErrorBars(false)) {
			for(index = this.getSeriesCount(); index-- > 0; this.getSeriesImpl(index).clearErrorBars(false)) {
				;
			}
		}

	}

	/**
	 * Strips trend lines from every series when the group's current settings no longer support
	 * them. Nothing is cleared while usesTrendLines holds.
	 */
	void applyTrendLines() {
		if(!this.usesTrendLines()) {
			for(int index = this.getSeriesCount(); index-- > 0; this.getSeriesImpl(index).clearTrendLines()) {
				;
			}
		}

	}

	boolean hasNegativeStackedArea() {
		// True only for a stacked area or step group that is either 3D or whose extended features
		// disallow negative stacked 2D area values. A non-stacked group always gives false.
		return !this.doStack()?false:(!this.isAreaOrStep()?false:this.do3Dimensional() || !this.getChartContext().getExtendedFeatures().isAllowNegativeStacked2DAreaValues());
	}

	boolean varyColorsActive() {
		return this.m_bVaryColors && this.usesVaryColors();
	}

	/**
	 * -1 is the auto sentinel that resetDefaults stores. Any other value, including 0, counts as a
	 * fixed width.
	 */
	boolean isAutoPieWidth() {
		return this.m_iFixedPieWidth == -1;
	}

	final PlotGroupContainer getAxes() {
		return this.axes;
	}

	final ChartImpl getChartContext() {
		return this.getModel().options;
	}

	final ChartImpl2 getModel() {
		return this.axes.getChartImpl();
	}

	/**
	 * Starts from CopyUtil.initLimit and folds in three values per series: the value extreme, the
	 * trend line limit, and the error bar limit. All are read with the non-alternate flag false.
	 * An empty group returns the initLimit value unchanged. Hidden series are not skipped.
	 */
	double findSeriesLimit(boolean isMin, boolean option) {
		double limit = CopyUtil.initLimit(isMin);
		int count = this.getSeriesCount();

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			double value;
			if(isMin) {
				value = series.values.getMinValue(option);
				limit = Math.min(limit, value);
			} else {
				value = series.values.getMaxValue(option);
				limit = Math.max(limit, value);
			}

			value = series.getTrendLineLimit(isMin, false);
			if(isMin) {
				limit = Math.min(limit, value);
			} else {
				limit = Math.max(limit, value);
			}

			double errorLimit = series.getErrorBarsLimit(isMin, false);
			if(isMin) {
				limit = Math.min(limit, errorLimit);
			} else {
				limit = Math.max(limit, errorLimit);
			}
		}

		return limit;
	}

	/**
	 * Same folding as findSeriesLimit, but over the alternate value extremes and with true passed
	 * to the trend line and error bar limits.
	 */
	double findSeriesAltLimit(boolean isMin, boolean option) {
		double limit = CopyUtil.initLimit(isMin);
		int count = this.getSeriesCount();

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			double value;
			if(isMin) {
				value = series.values.getMinAltValue(option);
				limit = Math.min(limit, value);
			} else {
				value = series.values.getMaxAltValue(option);
				limit = Math.max(limit, value);
			}

			value = series.getTrendLineLimit(isMin, true);
			if(isMin) {
				limit = Math.min(limit, value);
			} else {
				limit = Math.max(limit, value);
			}

			double errorLimit = series.getErrorBarsLimit(isMin, true);
			if(isMin) {
				limit = Math.min(limit, errorLimit);
			} else {
				limit = Math.max(limit, errorLimit);
			}
		}

		return limit;
	}

	/**
	 * Scans every data point of every series, hidden ones included, taking only getDataPointValue.
	 * Trend lines and error bars are ignored here.
	 */
	double findDataPointLimit(boolean isMin) {
		double limit = CopyUtil.initLimit(isMin);
		int count = this.getSeriesCount();

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			int pointCount = series.getDataPointCount();

			for(int point = 0; point < pointCount; ++point) {
				double value = series.getDataPointImpl(point).getDataPointValue();
				if(isMin) {
					limit = Math.min(value, limit);
				} else {
					limit = Math.max(value, limit);
				}
			}
		}

		return limit;
	}

	/**
	 * Adds getYValueAbsolute of each visible series that has a point at pointIndex. It returns 0.0
	 * when no series qualifies, and the order of iteration does not change the sum.
	 */
	double sumYValuesAt(int pointIndex) {
		double sum = 0.0D;
		int index = this.getSeriesCount();

		while(index-- > 0) {
			SeriesImpl series = this.getSeriesImpl(index);
			if(series.m_bVisible && series.hasDataPoint(pointIndex)) {
				sum += series.getDataPointImpl(pointIndex).getYValueAbsolute();
			}
		}

		return sum;
	}

	/**
	 * Sets the scalar defaults and then resets the three sub-objects. It marks nothing dirty, so a
	 * caller on a live chart must request the redraw itself.
	 */
	void resetDefaults() {
		this.m_bPieWeighting = false;
		this.m_bVaryColors = false;
		this.m_bPercent = false;
		this.m_bStacked = false;
		this.m_bSurfaceFill = true;
		this.m_bRadarAxisLabels = true;
		this.m_iXGapRatio = 100;
		this.m_iBarGapRatio = 0;
		this.m_iBubbleSize = 100;
		this.m_iStartAngle = 0;
		this.m_iDoughnutPercent = 50;
		this.m_iFixedPieWidth = -1;
		this.m_iMaxPieShrinkPercent = 35;
		this.m_fOpacity = 1.0F;
		this.m_seriesLines.resetDefaults();
		this.m_boppop.resetDefaults();
		this.m_stock.resetDefaults();
	}

	void setModelDirty(boolean full) {
		this.getModel().markDirty(full);
	}

	void markDirtyFull(boolean full) {
		this.getModel().markDirtyFull(full);
	}

	/**
	 * Applies the same flag to every series currently in the list. An empty group does nothing.
	 */
	void setSeriesDirty(boolean dirty) {
		int count = this.getSeriesCount();

		for(int i = 0; i < count; ++i) {
			SeriesImpl series = this.getSeriesImpl(i);
			series.setDirty(dirty);
		}

	}

	void refreshLegend() {
		this.getModel().refreshLegend();
	}

	/**
	 * Sets the chart context's data-source flag, then drops trend lines the new stacking state no
	 * longer supports. It then refreshes the legend and marks the model fully dirty.
	 */
	void invalidateDataSource() {
		this.getChartContext().m_bDataSourceNeedsValidated = true;
		this.applyTrendLines();
		this.refreshLegend();
		this.markDirtyFull(true);
	}

	static Class seriesImplClass;

	/**
	 * Converts the checked ClassNotFoundException into a NoClassDefFoundError that keeps the
	 * original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		}
	}
	/**
	 * Each getter and setter brackets its delegate call with getLock and releaseLock on the chart
	 * context. The validating setters check their argument before taking the lock, so a bad value
	 * throws through throwF1BadArgument while the lock is not held.
	 */
	public class API implements GroupSettings {
		public int getBarGapRatio() {
			this.getLock();
			int barGapRatio = ChartGroup2.this.getBarGapRatio();
			this.releaseLock();
			return barGapRatio;
		}

		public int getBopPopGapRatio() {
			this.getLock();
			int gapRatio = ChartGroup2.this.getBOPPOPGapRatio();
			this.releaseLock();
			return gapRatio;
		}

		public int getBopPopSizePercent() {
			this.getLock();
			int sizePercent = ChartGroup2.this.getBOPPOPSizePercent();
			this.releaseLock();
			return sizePercent;
		}

		public int getBopPopSplitPercent() {
			this.getLock();
			int splitPercent = ChartGroup2.this.getBOPPOPSplitPercent();
			this.releaseLock();
			return splitPercent;
		}

		public int getBopPopSplitPosition() {
			this.getLock();
			int splitPosition = ChartGroup2.this.getBOPPOPSplitPosition();
			this.releaseLock();
			return splitPosition;
		}

		public short getBopPopSplitType() {
			this.getLock();
			short splitType = ChartGroup2.this.getBOPPOPSplitType();
			this.releaseLock();
			return splitType;
		}

		public double getBopPopSplitValue() {
			this.getLock();
			double splitValue = ChartGroup2.this.getBOPPOPSplitValue();
			this.releaseLock();
			return splitValue;
		}

		public int getBubbleSize() {
			this.getLock();
			int bubbleSize = ChartGroup2.this.getBubbleSize();
			this.releaseLock();
			return bubbleSize;
		}

		public int[] getDisplayOrder() {
			this.getLock();
			int[] displayOrder = ChartGroup2.this.getDisplayOrder();
			this.releaseLock();
			return displayOrder;
		}

		public int getDoughnutPercent() {
			this.getLock();
			int doughnutPercent = ChartGroup2.this.getDoughnutPercent();
			this.releaseLock();
			return doughnutPercent;
		}

		public int getStartAngle() {
			this.getLock();
			int startAngle = ChartGroup2.this.getStartAngle();
			this.releaseLock();
			return startAngle;
		}

		public int getXGapRatio() {
			this.getLock();
			int xGapRatio = ChartGroup2.this.getXGapRatio();
			this.releaseLock();
			return xGapRatio;
		}

		public boolean isBopPopAutoSplit() {
			this.getLock();
			boolean autoSplit = ChartGroup2.this.isBOPPOPAutoSplit();
			this.releaseLock();
			return autoSplit;
		}

		public boolean isBopPopSplitCustom(int index) throws LocalizedException {
			this.getLock();
			boolean splitCustom = ChartGroup2.this.isBOPPOPSplitCustom(index);
			this.releaseLock();
			return splitCustom;
		}

		public boolean isBopPopTypeBar() {
			this.getLock();
			boolean typeBar = ChartGroup2.this.isBOPPOPTypeBar();
			this.releaseLock();
			return typeBar;
		}

		public boolean isDropLinesVisible() {
			this.getLock();
			boolean visible = ChartGroup2.this.getStockDropLines().isVisible();
			this.releaseLock();
			return visible;
		}

		public boolean isHighLowLinesVisible() {
			this.getLock();
			boolean visible = ChartGroup2.this.getStockHighLowLines().isVisible();
			this.releaseLock();
			return visible;
		}

		public boolean isOpenCloseBarsVisible() {
			this.getLock();
			boolean visible = ChartGroup2.this.isStockOpenCloseBarsVisible();
			this.releaseLock();
			return visible;
		}

		public boolean isPercent() {
			this.getLock();
			boolean percent = ChartGroup2.this.isPercent();
			this.releaseLock();
			return percent;
		}

		public boolean isPiesWeighted() {
			this.getLock();
			boolean pieWeighting = ChartGroup2.this.isPieWeighting();
			this.releaseLock();
			return pieWeighting;
		}

		public boolean isRadarCategoryLabelsVisible() {
			this.getLock();
			boolean radarAxisLabels = ChartGroup2.this.isRadarAxisLabels();
			this.releaseLock();
			return radarAxisLabels;
		}

		public boolean isSeriesLinesVisible() {
			this.getLock();
			boolean visible = ChartGroup2.this.getSeriesLines().isVisible();
			this.releaseLock();
			return visible;
		}

		public boolean isStacked() {
			this.getLock();
			boolean stacked = ChartGroup2.this.isStacked();
			this.releaseLock();
			return stacked;
		}

		public boolean isVaryColors() {
			this.getLock();
			boolean varyColors = ChartGroup2.this.isVaryColors();
			this.releaseLock();
			return varyColors;
		}

		/**
		 * The ratio is checked by CopyUtil.checkBarGapRatio before locking. The inner
		 * setBarGapRatio then marks the model dirty only if the value changed.
		 */
		public void setBarGapRatio(int ratio) throws LocalizedException {
			if(!CopyUtil.checkBarGapRatio(ratio)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBarGapRatio(ratio);
			this.releaseLock();
		}

		public void setBopPopGapRatio(int ratio) throws LocalizedException {
			if(!CopyUtil.checkBOPGapRatio(ratio)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBOPPOPGapRatio(ratio);
			this.releaseLock();
		}

		public void setBopPopSizePercent(int percent) throws LocalizedException {
			if(!CopyUtil.checkBOPSizePercent(percent)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBOPPOPSizePercent(percent);
			this.releaseLock();
		}

		/**
		 * Unlike the other split setters, this passes index and flag straight to the split object
		 * with no range check at this level.
		 */
		public void setBopPopSplitCustom(int index, boolean custom) throws LocalizedException {
			this.getLock();
			ChartGroup2.this.setBOPPOPSplitCustom(index, custom);
			this.releaseLock();
		}

		public void setBopPopSplitPercent(int percent) throws LocalizedException {
			if(!CopyUtil.checkBOPSplitPercent(percent)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBOPPOPSplitPercent(percent);
			this.releaseLock();
		}

		public void setBopPopSplitPosition(int position, boolean flag) throws LocalizedException {
			if(!CopyUtil.checkBOPSplitPosition(position)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBOPPOPSplitPosition(position, flag);
			this.releaseLock();
		}

		public void setBopPopSplitType(short splitType) throws LocalizedException {
			if(!CopyUtil.checkBOPSplitType(splitType)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBOPPOPSplitType(splitType);
			this.releaseLock();
		}

		public void setBopPopSplitValue(double splitValue) {
			this.getLock();
			ChartGroup2.this.setBOPPOPSplitValue(splitValue);
			this.releaseLock();
		}

		public void setBopPopTypeBar(boolean barOfPie) {
			this.getLock();
			ChartGroup2.this.setBOPPOPTypeBar(barOfPie);
			this.releaseLock();
		}

		public void setBubbleSize(int size) throws LocalizedException {
			if(!CopyUtil.checkBubbleSize(size)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setBubbleSize(size);
			this.releaseLock();
		}

		/**
		 * The delegate call runs inside try/finally, so the lock is released even when
		 * setDisplayOrder throws, for instance on an order array shorter than the series count.
		 */
		public void setDisplayOrder(int[] order) {
			this.getLock();
			try {
				ChartGroup2.this.setDisplayOrder(order);
			} finally {
				this.releaseLock();
			}
		}

		public void setDoughnutPercent(int percent) throws LocalizedException {
			if(!CopyUtil.checkDoughnutPercent(percent)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setDoughnutPercent(percent);
			this.releaseLock();
		}

		public void setDropLinesVisible(boolean visible) {
			this.getLock();
			ChartGroup2.this.getStockDropLines().setVisible(visible);
			this.releaseLock();
		}

		public void setHighLowLinesVisible(boolean visible) {
			this.getLock();
			ChartGroup2.this.getStockHighLowLines().setVisible(visible);
			this.releaseLock();
		}

		public void setOpenCloseBarsVisible(boolean visible) {
			this.getLock();
			ChartGroup2.this.setStockOpenCloseBarsVisible(visible);
			this.releaseLock();
		}

		public void setPercent(boolean percent) {
			this.getLock();
			ChartGroup2.this.setPercent(percent);
			this.releaseLock();
		}

		public void setPiesWeighted(boolean weighted) {
			this.getLock();
			ChartGroup2.this.setPieWeighting(weighted);
			this.releaseLock();
		}

		public void setSeriesLinesVisible(boolean visible) {
			this.getLock();
			ChartGroup2.this.getSeriesLines().setVisible(visible);
			this.releaseLock();
		}

		public void setStacked(boolean stacked) {
			this.getLock();
			ChartGroup2.this.setStacked(stacked);
			this.releaseLock();
		}

		public void setStartAngle(int angle) throws LocalizedException {
			if(!CopyUtil.checkStartAngle(angle)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setStartAngle(angle);
			this.releaseLock();
		}

		public void setRadarCategoryLabelsVisible(boolean visible) {
			this.getLock();
			ChartGroup2.this.setRadarAxisLabels(visible);
			this.releaseLock();
		}

		public void setVaryColors(boolean varyColors) {
			this.getLock();
			ChartGroup2.this.setVaryColors(varyColors);
			this.releaseLock();
		}

		public void setXGapRatio(int ratio) throws LocalizedException {
			if(!CopyUtil.checkXGapRatio(ratio)) {
				ObjectUtil.throwF1BadArgument();
			}

			this.getLock();
			ChartGroup2.this.setXGapRatio(ratio);
			this.releaseLock();
		}

		public boolean usesErrorBars(boolean xAxis) {
			this.getLock();
			boolean usesErrorBars = ChartGroup2.this.usesErrorBars(xAxis);
			this.releaseLock();
			return usesErrorBars;
		}

		public boolean usesTrendLines() {
			this.getLock();
			boolean usesTrendLines = ChartGroup2.this.usesTrendLines();
			this.releaseLock();
			return usesTrendLines;
		}

		public boolean usesVaryColors() {
			this.getLock();
			boolean usesVaryColors = ChartGroup2.this.usesVaryColors();
			this.releaseLock();
			return usesVaryColors;
		}

		/**
		 * Delegates to the chart context, which getChartContext reaches through the model, so this
		 * requires axes to be set.
		 */
		public void getLock() {
			ChartGroup2.this.getChartContext().getLock();
		}

		public void releaseLock() {
			ChartGroup2.this.getChartContext().releaseLock();
		}
	}
}
