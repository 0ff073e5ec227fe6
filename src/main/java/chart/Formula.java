/*
 * Exposes a chart model through a flat set of getters and setters, most of which call getLock,
 * reach one object in the model, and call releaseLock. Most properties come in two forms. One acts
 * on whatever the chart view currently has selected, found through the getSelected helpers and
 * their type codes. The other addresses the object directly by axis group and index, series index,
 * data point index or trend line index. Range checks through CopyUtil run before the lock is
 * taken, and the stock-group and series-line setters write every matching plot group while their
 * getters read only the first. Methods that resolve a selection or an index put releaseLock in a
 * finally block, or in each branch of a fallback chain, so one release follows the one
 * acquisition.
 */
package chart;

import view.UndoableChange;
import view.ViewController;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.ProcessingException;
import app.binary.SparseArray;
import app.binary.CalcContext;
import app.binary.ObjectUtil;
import app.drawing.DrawingModel;

/**
 * Keeps no chart data of its own: every property read or written here goes to the wrapped chart or
 * to an object it hands out. Changes made through one Formula therefore show in any other Formula
 * over the same chart. The selection is the exception, since it is read from each instance's own
 * ChartView.
 */
public class Formula implements Chart2 {
	/**
	 * The wrapped model. It is assigned only in the constructor, so getLock and releaseLock reach
	 * the same chart for the life of this object.
	 */
	private Chart chart;
	/**
	 * Null until getChartView builds one or setChartView installs one. Its selection info is what
	 * the getSelected helpers read, so replacing it changes which object the selection-based
	 * methods act on.
	 */
	private ChartView chartView;
	
	/**
	 * Wraps an existing chart, or builds and initialises a new one when chart2 is null. The lock
	 * group is used only on the build path, so passing both a chart and a lock group ignores the
	 * group.
	 */
	public Formula(Chart chart2, LockGroup lockGroup) {
		this.chart = chart2;
		// A supplied chart is taken as it stands: no model source is set here and init is not
		// called.
		if (chart2 != null)
			return;
		// Built as a ChartImpl so that the cast passed to ChartEnvironment2 below holds.
		this.chart = new ChartImpl();
		// A null lock group becomes a new LockGroup, so ChartEnvironment2 is never given null from
		// this constructor.
		if (lockGroup == null) {
			lockGroup = new LockGroup();
		}
		// The model source is installed before the first getLock call and before init runs.
		chart.setModelSource(new ChartEnvironment2((ChartImpl) chart, lockGroup));
		// init(true) runs between getLock and releaseLock, as the other model changes in this
		// class do. initChart repeats the same init and also invalidates the chart.
		getLock();
		chart.init(true);
		releaseLock();
	}

	/**
	 * Listener registration is forwarded to the chart under its lock; removeChartListener is the
	 * matching call.
	 */
	public void addChartListener(ChartListener chartListener) {
		getLock();
		chart.addChartListener(chartListener);
		releaseLock();
	}

	/**
	 * View listeners are registered through a separate chart call from chart listeners, and
	 * removeViewListener undoes this one.
	 */
	public void addViewListener(ChartListener2 chartListener2) {
		getLock();
		chart.addViewListener(chartListener2);
		releaseLock();
	}

	/**
	 * Selection form: getSelectedSeries raises the invalid-selection error unless a series is
	 * selected, and the finally block still releases the lock in that case. The returned int is
	 * whatever Series.addTrendLine reports.
	 */
	public int addTrendLine() throws LocalizedException {
		getLock();
		try {
			return getSelectedSeries().addTrendLine();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * seriesIndex is a series index, and the selection is not consulted.
	 */
	public int addTrendLine(int seriesIndex) throws LocalizedException {
		getLock();
		try {
			return getSeries(seriesIndex).addTrendLine();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Clones the chart through its own cloneWithModelSource and wraps the result, without taking
	 * this object's lock. The wrapper gets a non-null chart, so it neither inits nor creates a
	 * lock group. Its chartView field starts null, so it builds its own ChartView on first use
	 * rather than sharing this one.
	 */
	public Chart2 cloneWithModelSource() {
		Chart chart2 = chart.cloneWithModelSource();
		return new Formula(chart2, null);
	}

	/**
	 * getChartSelection rejects only an empty selection, so whatever kind of object is selected is
	 * passed to the selection state's delete. The finally block releases the lock if either step
	 * throws.
	 */
	public void delete() throws LocalizedException {
		getLock();
		try {
			getChartSelection().delete();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns a new format object from the chart. The stock-line and series-line getters fall back
	 * to this same call when the plot has no matching group.
	 */
	public DataPointFormat createFormat() {
		getLock();
		DataPointFormat dataPointFormat = chart.createFormat();
		releaseLock();
		return dataPointFormat;
	}

	public MaxSizeRect createCoordinateSystem() {
		getLock();
		MaxSizeRect maxSizeRect = chart.createCoordinateSystem();
		releaseLock();
		return maxSizeRect;
	}

	/**
	 * The string goes to the chart unchanged. The edit is only built here; fireUndoableEdit is the
	 * separate call that delivers it to the controller.
	 */
	public UndoableChange createUndoableEdit(String s) {
		getLock();
		UndoableChange undoableChange = chart.createUndoableEdit(s);
		releaseLock();
		return undoableChange;
	}

	/**
	 * getController goes through getChartView, which builds a view when none exists, so the view
	 * is never null here. Only a null controller makes this a no-op, and then the change is
	 * dropped without error.
	 */
	public void fireUndoableEdit(UndoableChange undoableChange) {
		getLock();
		ViewController viewController = getController();
		if (viewController != null) {
			viewController.fireUndoableEdit(undoableChange);
		}
		releaseLock();
	}

	/**
	 * Reports false rather than failing when the view has no controller, matching
	 * fireUndoableEdit, which drops edits in that same case.
	 */
	public boolean wantsUndoableEdit() {
		getLock();
		ViewController viewController = getController();
		boolean flag = viewController != null ? viewController
				.wantsUndoableEdit() : false;
		releaseLock();
		return flag;
	}

	/**
	 * The two 3D shape properties come in a selection form and a series-index form. The setters
	 * validate with CopyUtil before locking; the getters do no checks.
	 */
	public int get3DSeriesNumSides() throws LocalizedException {
		getLock();
		try {
			return getSelectedSeries().getNumSides();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Reads the series by index through getSeriesAPI, so nothing needs to be selected. Any
	 * exception from that lookup still reaches the finally that releases the lock.
	 */
	public int get3DSeriesNumSides(int seriesIndex) throws LocalizedException {
		getLock();
		try {
			return getSeries(seriesIndex).getNumSides();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The top ratio follows the same pattern as the side count: selected series here, a series by
	 * index in the overload below.
	 */
	public int get3DSeriesTopRatio() throws LocalizedException {
		getLock();
		try {
			return getSelectedSeries().getTopRatio();
		} finally {
			releaseLock();
		}
	}

	public int get3DSeriesTopRatio(int seriesIndex) throws LocalizedException {
		getLock();
		try {
			return getSeries(seriesIndex).getTopRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * axisGroup selects the axis group and axisIndex the axis within it, as passed to getAxisAPI.
	 */
	public DataPointFormat getAxisFormat(short axisGroup, int axisIndex)
			throws LocalizedException {
		// Reaches the axis through getAxisAPI instead of the selection helpers, so the selection
		// type is never checked on this path.
		getLock();
		try {
			return getAxis(axisGroup, axisIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * getSelectedAxisScale first requires an axis selection and then takes that axis's scale. With
	 * a series or a data point selected this throws, and the finally releases the lock.
	 */
	public short getAxisScaleUnit() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getBaseUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Addressed form of the base unit: axisGroup and axisIndex pick the axis, whose scale is then
	 * read.
	 */
	public short getAxisScaleUnit(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getBaseUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The base unit and its interval are read separately but written together, by
	 * setAxisScaleUnitAndInterval.
	 */
	public int getAxisScaleUnitInterval() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getBaseUnitInterval();
		} finally {
			releaseLock();
		}
	}

	public int getAxisScaleUnitInterval(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getBaseUnitInterval();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Only a selection form exists for the major unit type and its interval;
	 * setAxisScaleMajorUnitAndInterval writes both at once.
	 */
	public short getAxisScaleMajorUnitType() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMajorUnitType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Interval half of the pair written by setAxisScaleMajorUnitAndInterval; reading it needs an
	 * axis selection.
	 */
	public int getAxisScaleMajorUnitInterval() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMajorUnitInterval();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The auto-base-unit flag can be read and written only through the selected axis; no addressed
	 * overload exists.
	 */
	public boolean isAxisScaleAutoBaseUnit() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().isAutoBaseUnit();
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleAutoBaseUnit(boolean auto)
			throws LocalizedException {
		getLock();
		try {
			getSelectedAxisScale().setAutoBaseUnit(auto);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The unit type majorUnit and interval majorUnitInterval are set together in one call.
	 */
	public void setAxisScaleMajorUnitAndInterval(short majorUnit, int majorUnitInterval)
			throws LocalizedException {
		getLock();
		try {
			getSelectedAxisScale().setMajorUnitAndInterval(majorUnit, majorUnitInterval);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The intersection value is read alone but written together with its auto flag through
	 * setAxisScaleIntersection. isAxisScaleAutomaticIntersection reads that flag.
	 */
	public double getAxisScaleIntersection() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getIntersection();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleIntersection(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getIntersection();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Length ratio is an axis property, not a scale property, so this goes through getSelectedAxis
	 * without the getScale step.
	 */
	public int getAxisLengthRatio() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxis().getLengthRatio();
		} finally {
			releaseLock();
		}
	}

	public int getAxisLengthRatio(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxis(axisGroup, axisIndex).getLengthRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Major unit, minimum, maximum and minor unit each have a selection form and an addressed
	 * form. The matching isAxisScaleAuto methods report whether each is automatic.
	 */
	public double getAxisScaleMajorUnit() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMajorUnit();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMajorUnit(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getMajorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The maximum has no setter of its own; it is written together with the minimum through
	 * setAxisScaleValueRange.
	 */
	public double getAxisScaleMaximum() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMaximum();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMaximum(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getMaximum();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMinimum() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMinimum();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMinimum(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getMinimum();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMinorUnit() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getMinorUnit();
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMinorUnit(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getMinorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The type is read from the scale, while setAxisScaleType writes it through the axis's
	 * setScaleType.
	 */
	public short getAxisScaleType() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxisScale().getType();
		} finally {
			releaseLock();
		}
	}

	public short getAxisScaleType(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisScale(axisGroup, axisIndex).getType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Goes from the addressed axis to its title. There is no selection form for the title format.
	 */
	public DataPointFormat getAxisTitleFormat(short axisGroup, int axisIndex)
			throws LocalizedException {
		getLock();
		try {
			return getAxisTitle(axisGroup, axisIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Axis type has a selection form only, and there is no setter for it in this class.
	 */
	public short getAxisType() throws LocalizedException {
		getLock();
		try {
			return getSelectedAxis().getType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Plot-level settings like this one read the plot from getPlotAPI and need no selection.
	 * setBarGapRatio validates with checkBarGapRatio before locking.
	 */
	public int getBarGapRatio() {
		getLock();
		int i = getPlot().getBarGapRatio();
		releaseLock();
		return i;
	}

	/**
	 * The gap between categories is stored on the plot as the X gap ratio. The setter validates it
	 * with checkXGapRatio.
	 */
	public int getBarGapRatioBetweenCategories() {
		getLock();
		int i = getPlot().getXGapRatio();
		releaseLock();
		return i;
	}

	/**
	 * Plot-wide bubble size. The setter range-checks it through checkBubbleSize before locking.
	 */
	public int getBubbleSize() {
		getLock();
		int i = getPlot().getBubbleSize();
		releaseLock();
		return i;
	}

	/**
	 * The reference is read under the lock but returned after the release. Calls the caller then
	 * makes on it are outside this wrapper's locking.
	 */
	public Chart getChart() {
		getLock();
		Chart chart2 = chart;
		releaseLock();
		return chart2;
	}

	/**
	 * The chart-wide format lives on the chart itself; getPlotFormat reads the plot's format
	 * separately.
	 */
	public DataPointFormat getChartFormat() {
		getLock();
		DataPointFormat dataPointFormat = chart.getFormat();
		releaseLock();
		return dataPointFormat;
	}

	/**
	 * Tries the selected series' plot group first. If that selection check throws, the error is
	 * dropped and the selected data point's plot group is used instead. When neither is selected,
	 * the second LocalizedException propagates and the outer finally releases the lock once.
	 */
	public GroupSettings getChartGroup() throws LocalizedException {
		getLock();
		try {
			GroupSettings groupSettings;
			try {
				groupSettings = getSelectedSeriesPlotGroup().getAPI();
			} catch (LocalizedException _ex) {
				groupSettings = getSelectedDataPointPlotGroup().getAPI();
			}
			return groupSettings;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the API object of the plot's 3D properties. No matching setter exists in this class.
	 */
	public Chart3DOptions getChartModel3D() {
		getLock();
		Chart3DOptions chart3DOptions = getPlot3D().getAPI();
		releaseLock();
		return chart3DOptions;
	}

	/**
	 * getModelSource takes and releases the lock again inside this call, so the lock is acquired
	 * twice in a nested way here. The same happens in the plot-visible-values and size-with-window
	 * accessors.
	 */
	public Object getChartModelLink() {
		getLock();
		Object obj = getModelSource().getChartModelLink();
		releaseLock();
		return obj;
	}

	/**
	 * The chart title comes from getTitleAPI; the axis titles use getAxisTitle instead.
	 */
	public DataPointFormat getChartTitleFormat() {
		getLock();
		DataPointFormat dataPointFormat = getTitle().getFormat();
		releaseLock();
		return dataPointFormat;
	}

	/**
	 * The setter validates with checkChartType before locking and passes two true flags to the
	 * chart.
	 */
	public short getChartType() {
		getLock();
		short word0 = chart.getChartType();
		releaseLock();
		return word0;
	}

	/**
	 * Builds the view lazily and without the lock, passing the chart and a null second argument.
	 * Many locked methods reach it through getSelectionInfo, getController, getDrawing and
	 * getUIHelper.
	 */
	public ChartView getChartView() {
		if (chartView == null) {
			chartView = new ChartView(chart, null);
		}
		return chartView;
	}

	/**
	 * Not locked itself. fireUndoableEdit and wantsUndoableEdit call it with the lock already held
	 * and treat a null result as no controller.
	 */
	public ViewController getController() {
		return getChartView().getController();
	}

	/**
	 * Series-level data label: getSeriesDataLabel takes the series by index, then its data label.
	 */
	public DataPointFormat getDataLabelFormat(int seriesIndex)
			throws LocalizedException {
		getLock();
		try {
			return getSeriesDataLabel(seriesIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Per-point data label, reached through getDataPointAPI and then the point's label.
	 */
	public DataPointFormat getDataLabelFormat(int seriesIndex, int dataPointIndex)
			throws LocalizedException {
		getLock();
		try {
			return getDataPointDataLabel(seriesIndex, dataPointIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The data label lines belong to the plot, so no index or selection is involved.
	 */
	public DataPointFormat getDataLabelLinesFormat() {
		getLock();
		DataPointFormat dataPointFormat = getPlot().getDataLabelLines()
				.getFormat();
		releaseLock();
		return dataPointFormat;
	}

	/**
	 * getSelectedDataLabel accepts two selection type codes, 12 and 10, unlike the other selection
	 * helpers, which each accept one. The text is read from the label's current style.
	 */
	public String getDataLabelText() throws LocalizedException {
		getLock();
		try {
			return getSelectedDataLabel().getStyle().getText();
		} finally {
			releaseLock();
		}
	}

	/**
	 * seriesIndex is the series index and dataPointIndex the data point index, as passed to getDataPointAPI.
	 */
	public String getDataLabelText(int seriesIndex, int dataPointIndex)
			throws LocalizedException {
		getLock();
		try {
			return getDataPointDataLabel(seriesIndex, dataPointIndex).getStyle().getText();
		} finally {
			releaseLock();
		}
	}

	/**
	 * validateData runs on the chart before the count is read. The indexed overload below skips
	 * that step.
	 */
	public int getDataPointCount() throws LocalizedException {
		getLock();
		try {
			validateData();
			return getSelectedSeries().getDataPointCount();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Counts points of the series at seriesIndex without calling validateData first.
	 */
	public int getDataPointCount(final int seriesIndex) throws LocalizedException {
		getLock();
		try {
			return this.getSeries(seriesIndex).getDataPointCount();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Only a selected data point (type code 11) is accepted. A selected series does not fall back
	 * to the plot-level getExplosion.
	 */
	public int getDataPointExplosion() throws LocalizedException {
		getLock();
		try {
			return getSelectedDataPoint().getExplosion();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Addressed form of the point explosion; the series and point indexes go to getDataPointAPI
	 * unchanged.
	 */
	public int getDataPointExplosion(int seriesIndex, int pointIndex) throws LocalizedException {
		getLock();
		try {
			return this.getDataPoint(seriesIndex, pointIndex).getExplosion();
		} finally {
			releaseLock();
		}
	}
	
	public DataPointFormat getDataPointFormat(final int seriesIndex, final int dataPointIndex) throws LocalizedException {
		getLock();
		try {
			return this.getDataPoint(seriesIndex, dataPointIndex).getFormat();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Looks the series up by name through getSeriesAPI(String). Any exception from that lookup
	 * still reaches the finally.
	 */
	public String[] getDataPointNames(final String seriesName) throws LocalizedException {
		getLock();
		try {
			return this.getSeriesByName(seriesName).getDataPointNames();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Read through the private getChartDataSource, which calls the chart directly, so the lock is
	 * taken only once here.
	 */
	public ChartDataSource getDataSource() {
		getLock();
		final ChartDataSource dataSource = getChartDataSource();
		releaseLock();
		return dataSource;
	}
	
	/**
	 * Public and locked. The model-source accessors below call it while they already hold the
	 * lock.
	 */
	public ChartHost getModelSource() {
		getLock();
		final ChartHost modelSource = chart.getModelSource();
		releaseLock();
		return modelSource;
	}
	
	/**
	 * Plot-wide doughnut setting. setDoughnutPercent validates through checkDoughnutPercent before
	 * locking.
	 */
	public int getDoughnutPercent() {
		getLock();
		int i = this.getPlot().getDoughnutPercent();
		this.releaseLock();
		return i;
	}
	
	/**
	 * Reads only the first stock plot group, while setDownBarsFormat writes every stock group.
	 * With no stock group, a new format from createFormat is returned, so the absence of stock
	 * groups is not an error here.
	 */
	public DataPointFormat getDownBarsFormat() {
		getLock();
		DataPointFormat format = null;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			format = this.chart.createFormat();
		} else {
			format = firstStockPlotGroup.getStockDownBars().getFormat();
		}
		this.releaseLock();
		return format;
	}
	
	/**
	 * The drawing model comes from the view, not the chart. hasDrawing asks the chart instead.
	 */
	public DrawingModel getDrawing() {
		this.getLock();
		final DrawingModel drawingModel = this.getChartView().getDrawingModel();
		this.releaseLock();
		return drawingModel;
	}
	
	/**
	 * Same first-group read and createFormat fallback as getDownBarsFormat, for the drop lines.
	 */
	public DataPointFormat getDropLinesFormat() {
		getLock();
		DataPointFormat format = null;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			format = this.chart.createFormat();
		} else {
			format = firstStockPlotGroup.getStockDropLines().getFormat();
		}
		this.releaseLock();
		return format;
	}
	
	/**
	 * Reads only a selected error-bars object (type code 23). The typed methods below can also
	 * work from a selected series.
	 */
	public short getErrorBarsType() throws LocalizedException {
		getLock();
		try {
			return this.getSelectedErrorBars().getType();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * getErrorBars picks the error bars of this type from the selected error bars' series, or from
	 * the selected series when the first check fails. The type value is passed through unchanged.
	 */
	public short getErrorBarsSource(short type) throws LocalizedException {
		this.getLock();
		try {
			return this.getErrorBars(type).getSource();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getErrorBarsValue(short type) throws LocalizedException {
		this.getLock();
		try {
			return this.getErrorBars(type).getValue();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * First-group read with the createFormat fallback, for high-low lines.
	 */
	public DataPointFormat getHighLowLinesFormat() {
		this.getLock();
		DataPointFormat format = null;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			format = this.chart.createFormat();
		} else {
			format = firstStockPlotGroup.getStockHighLowLines().getFormat();
		}
		this.releaseLock();
		return format;
	}
	
	/**
	 * Every lock in this class is taken through here and released through releaseLock. A method
	 * that adds a getLock needs exactly one matching release on each exit path.
	 */
	public void getLock() {
		chart.getLock();
	}
	
	/**
	 * The legend is reached through getLegendAPI, and legend-wide settings need no selection.
	 */
	public DataPointFormat getLegendFormat() {
		this.getLock();
		final DataPointFormat format = this.getLegend().getFormat();
		this.releaseLock();
		return format;
	}
	
	/**
	 * A legend item is addressed by index through getLegendItemAPI; the indexed removeLegendItem
	 * uses the same lookup.
	 */
	public DataPointFormat getLegendItemFormat(int legendItemIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getLegendItem(legendItemIndex).getFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	public String[] getLegendNames() {
		this.getLock();
		final String[] names = this.getLegend().getNames();
		this.releaseLock();
		return names;
	}
	
	/**
	 * setLegendPlacement range-checks the value through checkLegendPlacement; this read does no
	 * check.
	 */
	public short getLegendPlacement() {
		this.getLock();
		final short placement = this.getLegend().getPlacement();
		this.releaseLock();
		return placement;
	}
	
	/**
	 * Major and minor division counts have both forms, with no range check here or in their
	 * setters.
	 */
	public int getAxisScaleMajorDivisions() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().getMajorDivisions();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getAxisScaleMajorDivisions(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).getMajorDivisions();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Grid format has only the addressed form, while grid visibility has both.
	 */
	public DataPointFormat getMajorGridFormat(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMajorGrid().getFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getMajorTickLength() throws ProcessingException {
		throw new ProcessingException();
	}
	
	public int getMajorTickLength(short axisGroup, int axisIndex) throws ProcessingException {
		throw new ProcessingException();
	}
	
	/**
	 * Tick style is read from the axis's major tick object, the same object that holds the tick
	 * label position.
	 */
	public short getMajorTickStyle() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().getMajorTick().getStyle();
		} finally {
			this.releaseLock();
		}
	}
	
	public short getMajorTickStyle(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMajorTick().getStyle();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Minor divisions follow the same selection and addressed pattern as the major divisions.
	 */
	public int getAxisScaleMinorDivisions() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().getMinorDivisions();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getAxisScaleMinorDivisions(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).getMinorDivisions();
		} finally {
			this.releaseLock();
		}
	}
	
	public DataPointFormat getMinorGridFormat(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMinorGrid().getFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getMinorTickLength() throws ProcessingException {
		throw new ProcessingException();
	}
	
	public int getMinorTickLength(short axisGroup, int axisIndex) throws ProcessingException {
		throw new ProcessingException();
	}
	
	/**
	 * Minor tick style comes from the axis's minor tick object; only the major tick carries a
	 * label position here.
	 */
	public short getMinorTickStyle() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().getMinorTick().getStyle();
		} finally {
			this.releaseLock();
		}
	}
	
	public short getMinorTickStyle(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMinorTick().getStyle();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The setter validates with checkEmptyValuesType before locking.
	 */
	public short getPlotEmptyValuesType() {
		this.getLock();
		final short emptyValuesType = this.getPlot().getEmptyValuesType();
		this.releaseLock();
		return emptyValuesType;
	}
	
	public DataPointFormat getPlotFormat() {
		this.getLock();
		final DataPointFormat format = this.getPlot().getFormat();
		this.releaseLock();
		return format;
	}
	
	/**
	 * Print settings all live on the chart's PrintInfo and are returned as stored there.
	 */
	public double getPrintBottomMargin() {
		this.getLock();
		final double bottomMargin = this.getPrintInfo().getBottomMargin();
		this.releaseLock();
		return bottomMargin;
	}
	
	public double getPrintLeftMargin() {
		this.getLock();
		final double leftMargin = this.getPrintInfo().getLeftMargin();
		this.releaseLock();
		return leftMargin;
	}
	
	/**
	 * setPrintPaperSize passes its value through without a CopyUtil check, unlike print scale and
	 * print size.
	 */
	public short getPrintPaperSize() {
		this.getLock();
		final short paperSize = this.getPrintInfo().getPaperSize();
		this.releaseLock();
		return paperSize;
	}
	
	public double getPrintRightMargin() {
		this.getLock();
		final double rightMargin = this.getPrintInfo().getRightMargin();
		this.releaseLock();
		return rightMargin;
	}
	
	/**
	 * setPrintScale validates with checkPrintScale before locking.
	 */
	public int getPrintScale() {
		this.getLock();
		final int scale = this.getPrintInfo().getScale();
		this.releaseLock();
		return scale;
	}
	
	/**
	 * setPrintSize validates with checkPrintSize before locking.
	 */
	public short getPrintSize() {
		this.getLock();
		final short printSize = this.getPrintInfo().getPrintSize();
		this.releaseLock();
		return printSize;
	}
	
	public double getPrintTopMargin() {
		this.getLock();
		final double topMargin = this.getPrintInfo().getTopMargin();
		this.releaseLock();
		return topMargin;
	}
	
	/**
	 * Fills a new SelectionState3 from the live selection through loadFrom. setSelection is the
	 * reverse, writing one back with saveTo.
	 */
	public SelectionState3 getSelection() {
		this.getLock();
		final SelectionState3 selectionState3 = new SelectionState3();
		selectionState3.loadFrom(this.getSelectionInfo());
		this.releaseLock();
		return selectionState3;
	}
	
	/**
	 * Any non-empty selection has its format read through the selection state itself; an empty
	 * selection fails in getChartSelection.
	 */
	public DataPointFormat getSelectionFormat() throws LocalizedException {
		this.getLock();
		try {
			return this.getChartSelection().getSelectedFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Counted by the plot, not by the selection.
	 */
	public int getSeriesCount() {
		this.getLock();
		final int seriesCount = this.getPlot().getSeriesCount();
		this.releaseLock();
		return seriesCount;
	}
	
	/**
	 * Plot-wide explosion, separate from getDataPointExplosion. setExplosion checks with
	 * checkExplosion, not checkDataPointExplosion.
	 */
	public int getExplosion() {
		this.getLock();
		final int explosion = this.getPlot().getExplosion();
		this.releaseLock();
		return explosion;
	}
	
	public DataPointFormat getSeriesFormat(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Tries three selections in turn: series, then data point, then trend line. Each step that
	 * succeeds releases the lock itself before returning. A failed selection check throws before
	 * its release, so the catch moves on with the lock still held. The last step releases in
	 * finally, so every path releases once, including the one where nothing fits. Example: with a
	 * trend line selected, the first two checks throw and the trend line's series index is
	 * returned.
	 */
	public int getSeriesIndex() throws LocalizedException {
		this.getLock();
		try {
			final int index = this.getSelectedSeries().getIndex();
			this.releaseLock();
			return index;
		}
		catch (LocalizedException ex) {
			try {
				final int seriesIndex = this.getSelectedDataPoint().getSeriesIndex();
				this.releaseLock();
				return seriesIndex;
			}
			catch (LocalizedException ex2) {
				try {
					return this.getSelectedTrendLine().getSeriesIndex();
				} finally {
					this.releaseLock();
				}
			}
		}
	}
	
	/**
	 * The data point index has only the selection form and no fallback, unlike getSeriesIndex.
	 */
	public int getDataPointIndex() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedDataPoint().getIndex();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads the first plot group of any kind, not only stock groups, and falls back to a new
	 * format when there is none. setSeriesLinesFormat writes all groups from getPlotGroups(false).
	 */
	public DataPointFormat getSeriesLinesFormat() {
		this.getLock();
		DataPointFormat dataPointFormat = null;
		final ChartGroup firstPlotGroup = this.getPlot().getFirstPlotGroup();
		if (firstPlotGroup == null) {
			dataPointFormat = this.chart.createFormat();
		} else {
			dataPointFormat = firstPlotGroup.getSeriesLines().getFormat();
		}
		this.releaseLock();
		return dataPointFormat;
	}
	
	/**
	 * Name by index; getSeriesNames lists all names from the plot instead.
	 */
	public String getSeriesName(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getName();
		} finally {
			this.releaseLock();
		}
	}
	
	public String[] getSeriesNames() {
		this.getLock();
		final String[] seriesNames = this.getPlot().getSeriesNames();
		this.releaseLock();
		return seriesNames;
	}
	
	/**
	 * Display order has both forms and no range check in this class.
	 */
	public int getSeriesDisplayOrder() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedSeries().getDisplayOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getSeriesDisplayOrder(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getDisplayOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Tries the selected series, then a selected data point, then a selected data label, with the
	 * same release pattern as getSeriesIndex. Each success releases before returning, and the last
	 * attempt releases in finally. If no step fits, the data label helper's exception propagates.
	 */
	public short getSeriesType() throws LocalizedException {
		this.getLock();
		try {
			final short type = this.getSelectedSeries().getType();
			this.releaseLock();
			return type;
		}
		catch (LocalizedException ex) {
			try {
				final short seriesType = this.getSelectedDataPoint().getSeriesType();
				this.releaseLock();
				return seriesType;
			}
			catch (LocalizedException ex2) {
				try {
					return this.getSelectedDataLabel().getSeriesType();
				} finally {
					this.releaseLock();
				}
			}
		}
	}
	
	/**
	 * Indexed read. setSeriesType with an index checks the new type through the series' checkType
	 * before writing.
	 */
	public short getSeriesType(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getType();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The series' y-axis index has both forms; setYAxisCount controls how many y axes the plot
	 * has.
	 */
	public int getSeriesYAxisIndex() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedSeries().getYAxisIndex();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getSeriesYAxisIndex(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getYAxisIndex();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Plot-wide start angle, validated by checkStartAngle in the setter.
	 */
	public int getStartAngle() {
		this.getLock();
		final int startAngle = this.getPlot().getStartAngle();
		this.releaseLock();
		return startAngle;
	}
	
	/**
	 * Tick frequency and tick label frequency are separate scale properties. Label frequency also
	 * has an auto flag, settable only in the selection form.
	 */
	public int getAxisScaleTickFrequency() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().getTickFrequency();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getAxisScaleTickFrequency(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).getTickFrequency();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getAxisScaleTickLabelFrequency() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().getLabelFrequency();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getAxisScaleTickLabelFrequency(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).getLabelFrequency();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The label position is kept on the major tick, so there is no minor tick position accessor
	 * here.
	 */
	public short getTickLabelPosition() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().getMajorTick().getLabelPosition();
		} finally {
			this.releaseLock();
		}
	}
	
	public short getTickLabelPosition(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMajorTick().getLabelPosition();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Counts trend lines on the selected series; the indexed overload counts on a series given by
	 * index.
	 */
	public int getTrendLineCount() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedSeries().getTrendLineCount();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getTrendLineCount(int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).getTrendLineCount();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Selection form: getSelectedTrendLine accepts only type code 19. The indexed form reaches the
	 * trend line through getTrendLineAPI with a series index and a trend line index.
	 */
	public double getTrendLineForecastBackward() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getForecastBackward();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getTrendLineForecastBackward(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getForecastBackward();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getTrendLineForecastForward() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getForecastForward();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getTrendLineForecastForward(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getForecastForward();
		} finally {
			this.releaseLock();
		}
	}
	
	public DataPointFormat getTrendLineFormat(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getFormat();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getTrendLineIntercept() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getIntercept();
		} finally {
			this.releaseLock();
		}
	}
	
	public double getTrendLineIntercept(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getIntercept();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getTrendLineOrder() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getTrendLineOrder(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getTrendLinePeriod() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getPeriod();
		} finally {
			this.releaseLock();
		}
	}
	
	public int getTrendLinePeriod(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getPeriod();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The trend line text is its name; setTrendLineText writes it back through setName.
	 */
	public String getTrendLineText() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getName();
		} finally {
			this.releaseLock();
		}
	}
	
	public String getTrendLineText(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getName();
		} finally {
			this.releaseLock();
		}
	}
	
	public short getTrendLineType() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().getType();
		} finally {
			this.releaseLock();
		}
	}
	
	public short getTrendLineType(int seriesIndex, int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).getType();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Comes from the view, which is built here if needed while the lock is held.
	 */
	public SelectionState2 getUIHelper() {
		this.getLock();
		final SelectionState2 uiHelper = this.getChartView().getUIHelper();
		this.releaseLock();
		return uiHelper;
	}
	
	/**
	 * Same first-group read and fallback as the down bars.
	 */
	public DataPointFormat getUpBarsFormat() {
		this.getLock();
		DataPointFormat dataPointFormat = null;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			dataPointFormat = this.chart.createFormat();
		} else {
			dataPointFormat = firstStockPlotGroup.getStockUpBars().getFormat();
		}
		this.releaseLock();
		return dataPointFormat;
	}
	
	/**
	 * setYAxisCount validates with checkYAxisCount and calls setAxesCountExtended.
	 */
	public int getYAxisCount() {
		this.getLock();
		final int yAxisCount = this.getPlot().getYAxisCount();
		this.releaseLock();
		return yAxisCount;
	}
	
	/**
	 * Both arguments go to the chart unchanged.
	 */
	public String[] getValueFormats(final int n, final CalcContext calcContext) {
		this.getLock();
		final String[] valueFormats = this.chart.getValueFormats(n, calcContext);
		this.releaseLock();
		return valueFormats;
	}
	
	/**
	 * Asks the chart, whereas getDrawing asks the view for its drawing model.
	 */
	public boolean hasDrawing() {
		this.getLock();
		final boolean drawing = this.chart.hasDrawing();
		this.releaseLock();
		return drawing;
	}
	
	/**
	 * Runs init(true) like the constructor, then invalidate(true), both within one lock hold.
	 */
	public void initChart() {
		this.getLock();
		this.chart.init(true);
		this.chart.invalidate(true);
		this.releaseLock();
	}
	
	/**
	 * do3Dimensional and is3Dimensional are separate plot queries; set3Dimensional is the only 3D
	 * switch in this class.
	 */
	public boolean do3Dimensional() {
		this.getLock();
		final boolean do3Dimensional = this.getPlot().do3Dimensional();
		this.releaseLock();
		return do3Dimensional;
	}
	
	public boolean is3Dimensional() {
		this.getLock();
		final boolean is3Dimensional = this.getPlot().is3Dimensional();
		this.releaseLock();
		return is3Dimensional;
	}
	
	/**
	 * Chart-level display flags like this one are read straight from the chart, not from the plot.
	 */
	public boolean isAllowSelections() {
		this.getLock();
		final boolean allowSelections = this.chart.isAllowSelections();
		this.releaseLock();
		return allowSelections;
	}
	
	public boolean isAntialiasing() {
		this.getLock();
		final boolean antialiasing = this.chart.isAntialiasing();
		this.releaseLock();
		return antialiasing;
	}
	
	/**
	 * The plot answers this; unexplode is the matching plot-wide call.
	 */
	public boolean isAnyExploded() {
		this.getLock();
		final boolean anyExploded = this.getPlot().isAnyExploded();
		this.releaseLock();
		return anyExploded;
	}
	
	public boolean isAutomaticLayout() {
		this.getLock();
		final boolean autoLayout = this.chart.isAutoLayout();
		this.releaseLock();
		return autoLayout;
	}
	
	/**
	 * Adjacent visibility is an axis property with both forms.
	 */
	public boolean isAxisAdjacentVisible() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().isShowAdjacent();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisAdjacentVisible(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).isShowAdjacent();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The auto-intersection flag is read here, but written only together with the value through
	 * setAxisScaleIntersection.
	 */
	public boolean isAxisScaleAutomaticIntersection() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoIntersection();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutomaticIntersection(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutoIntersection();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Cross-between and cross-max are scale flags, each with a selection form and an addressed
	 * form for reading and writing.
	 */
	public boolean isAxisScaleCrossBetween() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isCrossBetween();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleCrossBetween(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isCrossBetween();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleCrossMax() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isCrossMax();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleCrossMax(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isCrossMax();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Multiple levels has only a selection form and no setter in this class.
	 */
	public boolean isAxisScaleMultipleLevels() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isMultipleLevels();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reverse order has both forms, read from and written to the scale.
	 */
	public boolean isAxisScaleReversed() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isReverseOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleReversed(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isReverseOrder();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The overall automatic flag has its own setter, setAxisScaleAutomatic, separate from the
	 * per-part auto flags below.
	 */
	public boolean isAxisScaleAutomatic() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutomatic();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutomatic(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutomatic();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Only a selection form exists. The auto flag is written by the two-argument
	 * setAxisScaleTickLabelFrequency.
	 */
	public boolean isAxisScaleAutoTickLabelFrequency() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoLabelFrequency();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Each part of the scale (major unit, maximum, minimum, minor unit) has its own auto flag with
	 * both forms.
	 */
	public boolean isAxisScaleAutoMajorUnit() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoMajorUnit();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMajorUnit(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutoMajorUnit();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMaximum() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoMaximum();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMaximum(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutoMaximum();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMinimum() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoMinimum();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMinimum(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutoMinimum();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMinorUnit() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isAutoMinorUnit();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleAutoMinorUnit(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isAutoMinorUnit();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Axis visibility has both forms and is read from the axis, not its scale.
	 */
	public boolean isAxisVisible() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisVisible(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads isAutoText from the label's current style, again under the two data label type codes.
	 */
	public boolean isDataLabelAutomaticText() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedDataLabel().getStyle().isAutoText();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isDataLabelAutomaticText(int seriesIndex, int dataPointIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getDataPointDataLabel(seriesIndex, dataPointIndex).getStyle().isAutoText();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Plot-level data label lines, shared by all series.
	 */
	public boolean isDataLabelLinesVisible() {
		this.getLock();
		final boolean visible = this.getPlot().getDataLabelLines().isVisible();
		this.releaseLock();
		return visible;
	}
	
	/**
	 * False when the plot has no stock group; otherwise the first stock group's drop lines decide.
	 */
	public boolean isDropLinesVisible() {
		this.getLock();
		boolean visible = false;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			visible = false;
		} else {
			visible = firstStockPlotGroup.getStockDropLines().isVisible();
		}
		this.releaseLock();
		return visible;
	}
	
	/**
	 * Typed error bars are found through getErrorBars, so a selected series also works here.
	 */
	public boolean isErrorBarsTeeTop(short type) throws LocalizedException {
		this.getLock();
		try {
			return this.getErrorBars(type).isTeeTop();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isErrorBarsVisible(short type) throws LocalizedException {
		this.getLock();
		try {
			return this.getErrorBars(type).isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * False without a stock group; otherwise the first stock group's high-low lines decide.
	 */
	public boolean isHighLowLinesVisible() {
		this.getLock();
		boolean visible = false;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			visible = false;
		} else {
			visible = firstStockPlotGroup.getStockHighLowLines().isVisible();
		}
		this.releaseLock();
		return visible;
	}
	
	/**
	 * Tries the selected series first and, if that check throws, the selected data point. The
	 * series path releases before returning; the data point path releases in finally, so each path
	 * releases once, including the failure of both.
	 */
	public boolean isInvertNegative() throws LocalizedException {
		this.getLock();
		try {
			final boolean invertNegative = this.getSelectedSeries().isInvertNegative();
			this.releaseLock();
			return invertNegative;
		}
		catch (LocalizedException ex) {
			try {
				return this.getSelectedDataPoint().isInvertNegative();
			} finally {
				this.releaseLock();
			}
		}
	}
	
	/**
	 * Series by index; the selection is not consulted.
	 */
	public boolean isInvertNegative(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).isInvertNegative();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * A single point by series and point index through getDataPointAPI.
	 */
	public boolean isInvertNegative(final int seriesIndex, final int dataPointIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getDataPoint(seriesIndex, dataPointIndex).isInvertNegative();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Legend visibility comes from the legend object; setLegendVisible writes it without a check.
	 */
	public boolean isLegendVisible() {
		this.getLock();
		final boolean visible = this.getLegend().isVisible();
		this.releaseLock();
		return visible;
	}
	
	/**
	 * Logarithmic scaling has both forms, read from the axis's scale.
	 */
	public boolean isAxisScaleLogarithmic() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxisScale().isLogarithmic();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isAxisScaleLogarithmic(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxisScale(axisGroup, axisIndex).isLogarithmic();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Grid visibility has both forms, and the grid object comes from the axis.
	 */
	public boolean isMajorGridVisible() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().getMajorGrid().isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isMajorGridVisible(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMajorGrid().isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isMinorGridVisible() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedAxis().getMinorGrid().isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isMinorGridVisible(short axisGroup, int axisIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getAxis(axisGroup, axisIndex).getMinorGrid().isVisible();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Chart-level painting flag, set without a check by setOnScreenPainting.
	 */
	public boolean isOnScreenPainting() {
		this.getLock();
		final boolean onScreenPainting = this.chart.isOnScreenPainting();
		this.releaseLock();
		return onScreenPainting;
	}
	
	/**
	 * False without a stock group; otherwise the first group's flag, while setOpenCloseBarsVisible
	 * sets every stock group.
	 */
	public boolean isOpenCloseBarsVisible() {
		this.getLock();
		boolean stockOpenCloseBarsVisible = false;
		final ChartGroup firstStockPlotGroup = this.getPlot().getFirstStockPlotGroup();
		if (firstStockPlotGroup == null) {
			stockOpenCloseBarsVisible = false;
		} else {
			stockOpenCloseBarsVisible = firstStockPlotGroup.isStockOpenCloseBarsVisible();
		}
		this.releaseLock();
		return stockOpenCloseBarsVisible;
	}
	
	public boolean isPiesWeighted() {
		this.getLock();
		final boolean pieWeighting = this.getPlot().isPieWeighting();
		this.releaseLock();
		return pieWeighting;
	}
	
	public boolean isPivotGraph() {
		this.getLock();
		final boolean pivotGraph = this.chart.isPivotGraph();
		this.releaseLock();
		return pivotGraph;
	}
	
	/**
	 * Stacked and percent are separate plot flags with separate setters.
	 */
	public boolean isPlotStacked() {
		this.getLock();
		final boolean stacked = this.getPlot().isStacked();
		this.releaseLock();
		return stacked;
	}
	
	public boolean isPlotPercent() {
		this.getLock();
		final boolean percent = this.getPlot().isPercent();
		this.releaseLock();
		return percent;
	}
	
	/**
	 * Reads from the model source, calling the locked getModelSource while the lock is already
	 * held.
	 */
	public boolean isPlotVisibleValuesOnly() {
		this.getLock();
		final boolean plotVisibleValuesOnly = this.getModelSource().isPlotVisibleValuesOnly();
		this.releaseLock();
		return plotVisibleValuesOnly;
	}
	
	/**
	 * The centring and landscape flags are print settings on PrintInfo.
	 */
	public boolean isPrintHCenter() {
		this.getLock();
		final boolean hCenter = this.getPrintInfo().isHCenter();
		this.releaseLock();
		return hCenter;
	}
	
	public boolean isPrintLandscape() {
		this.getLock();
		final boolean landscape = this.getPrintInfo().isLandscape();
		this.releaseLock();
		return landscape;
	}
	
	public boolean isPrintNoColor() {
		this.getLock();
		final boolean noColor = this.getPrintInfo().isNoColor();
		this.releaseLock();
		return noColor;
	}
	
	public boolean isPrintVCenter() {
		this.getLock();
		final boolean vCenter = this.getPrintInfo().isVCenter();
		this.releaseLock();
		return vCenter;
	}
	
	/**
	 * Bars-as-lines is a series flag with both forms.
	 */
	public boolean isSeriesDrawBarsAsLines() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedSeries().isBarAsLine();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isSeriesDrawBarsAsLines(final int seriesIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getSeries(seriesIndex).isBarAsLine();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Also reads through the locked getModelSource, nesting a second lock acquisition.
	 */
	public boolean isSizeWithWindow() {
		this.getLock();
		final boolean sizeWithWindow = this.getModelSource().isSizeWithWindow();
		this.releaseLock();
		return sizeWithWindow;
	}
	
	/**
	 * False when the plot has no plot group; otherwise the first group's series lines decide.
	 */
	public boolean isSeriesLinesVisible() {
		this.getLock();
		boolean visible = false;
		final ChartGroup firstPlotGroup = this.getPlot().getFirstPlotGroup();
		if (firstPlotGroup == null) {
			visible = false;
		} else {
			visible = firstPlotGroup.getSeriesLines().isVisible();
		}
		this.releaseLock();
		return visible;
	}
	
	/**
	 * Auto-intercept is read here, but written only together with the intercept value by
	 * setTrendLineIntercept.
	 */
	public boolean isTrendLineAutomaticIntercept() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().isAutoIntercept();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isTrendLineAutomaticIntercept(final int seriesIndex, final int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).isAutoIntercept();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Auto-text is read here and written with the text by setTrendLineText.
	 */
	public boolean isTrendLineAutomaticText() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().isAutoText();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isTrendLineAutomaticText(final int seriesIndex, final int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).isAutoText();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The equation and R-squared display flags each have a selection and an indexed form.
	 */
	public boolean isTrendLineDisplayEquation() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().isDisplayEquation();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isTrendLineDisplayEquation(final int seriesIndex, final int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).isDisplayEquation();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isTrendLineDisplayRSquared() throws LocalizedException {
		this.getLock();
		try {
			return this.getSelectedTrendLine().isDisplayRSquared();
		} finally {
			this.releaseLock();
		}
	}
	
	public boolean isTrendLineDisplayRSquared(final int seriesIndex, final int trendLineIndex) throws LocalizedException {
		this.getLock();
		try {
			return this.getTrendLine(seriesIndex, trendLineIndex).isDisplayRSquared();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Color variation is a plot flag with a plain setter.
	 */
	public boolean isVarySeriesColors() {
		this.getLock();
		final boolean varyColors = this.getPlot().isVaryColors();
		this.releaseLock();
		return varyColors;
	}
	
	/**
	 * Pairs with getLock; every locked method calls this once on each path it takes.
	 */
	public void releaseLock() {
		this.chart.releaseLock();
	}
	
	/**
	 * Reverses addChartListener under the same lock.
	 */
	public void removeChartListener(final ChartListener chartListener) {
		this.getLock();
		this.chart.removeChartListener(chartListener);
		this.releaseLock();
	}
	
	public void removeViewListener(final ChartListener2 chartListener2) {
		this.getLock();
		this.chart.removeViewListener(chartListener2);
		this.releaseLock();
	}
	
	/**
	 * Deletes the selected legend item, which is accepted only under type code 22.
	 */
	public void removeLegendItem() throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedLegendItem().delete();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Deletes the legend item at the given index without consulting the selection.
	 */
	public void removeLegendItem(final int legendItemIndex) throws LocalizedException {
		this.getLock();
		try {
			this.getLegendItem(legendItemIndex).delete();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Deletes the selected trend line itself.
	 */
	public void removeTrendLine() throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().delete();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Here index counts trend lines within the selected series; a selected trend line does not
	 * satisfy the check.
	 */
	public void removeTrendLine(final int index) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedSeries().removeTrendLine(index);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Both the series and the trend line are addressed by index, so nothing needs to be selected.
	 */
	public void removeTrendLine(final int seriesIndex, final int index) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).removeTrendLine(index);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The second argument to set3Dimensional is always true from this method.
	 */
	public void set3Dimensional(final boolean is3D) {
		this.getLock();
		this.getPlot().set3Dimensional(is3D, true);
		this.releaseLock();
	}
	
	/**
	 * The range check runs before the lock is taken, so a rejected value does not touch the lock
	 * or the selection.
	 */
	public void set3DSeriesNumSides(final int numSides) throws LocalizedException {
		if (!CopyUtil.checkNumSides(numSides)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getSelectedSeries().setNumSides(numSides);
		} finally {
			this.releaseLock();
		}
	}
	
	public void set3DSeriesNumSides(final int seriesIndex, final int numSides) throws LocalizedException {
		if (!CopyUtil.checkNumSides(numSides)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getSeries(seriesIndex).setNumSides(numSides);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * checkTopRatio runs before locking, as with the side count.
	 */
	public void set3DSeriesTopRatio(final int topRatio) throws LocalizedException {
		if (!CopyUtil.checkTopRatio(topRatio)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getSelectedSeries().setTopRatio(topRatio);
		} finally {
			this.releaseLock();
		}
	}
	
	public void set3DSeriesTopRatio(final int seriesIndex, final int topRatio) throws LocalizedException {
		if (!CopyUtil.checkTopRatio(topRatio)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getSeries(seriesIndex).setTopRatio(topRatio);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Chart-level flags like this one are written straight to the chart under the lock, without a
	 * range check.
	 */
	public void setAllowFontScale(final boolean allowFontScale) {
		this.getLock();
		this.chart.setAllowFontScale(allowFontScale);
		this.releaseLock();
	}
	
	public void setAllowSelections(final boolean allowSelections) {
		this.getLock();
		this.chart.setAllowSelections(allowSelections);
		this.releaseLock();
	}
	
	public void setAntialiasing(final boolean antialiasing) {
		this.getLock();
		this.chart.setAntialiasing(antialiasing);
		this.releaseLock();
	}
	
	public void setAutomaticLayout(final boolean autoLayout) {
		this.getLock();
		this.chart.setAutoLayout(autoLayout);
		this.releaseLock();
	}
	
	/**
	 * Adjacent visibility is written on the axis, not its scale.
	 */
	public void setAxisAdjacentVisible(final boolean showAdjacent) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().setShowAdjacent(showAdjacent);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisAdjacentVisible(short axisGroup, int axisIndex, boolean showAdjacent) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).setShowAdjacent(showAdjacent);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Base unit and interval are written in one call on the selected axis's scale.
	 */
	public void setAxisScaleUnitAndInterval(final short baseUnit, final int baseUnitInterval) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setBaseUnitAndInterval(baseUnit, baseUnitInterval);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleUnitAndInterval(short axisGroup, int axisIndex, short baseUnit, int baseUnitInterval) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setBaseUnitAndInterval(baseUnit, baseUnitInterval);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Cross-between is written on the scale; usesCrossBetween tells whether the chart applies it.
	 */
	public void setAxisScaleCrossBetween(final boolean crossBetween) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setCrossBetween(crossBetween);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleCrossBetween(short axisGroup, int axisIndex, boolean crossBetween) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setCrossBetween(crossBetween);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleCrossMax(final boolean crossMax) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setCrossMax(crossMax);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleCrossMax(short axisGroup, int axisIndex, boolean crossMax) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setCrossMax(crossMax);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Axis format is written only in the addressed form.
	 */
	public void setAxisFormat(short axisGroup, int axisIndex, DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Writes the value and the auto flag in one call; isAxisScaleAutomaticIntersection reads the
	 * flag back.
	 */
	public void setAxisScaleIntersection(final double intersection, final boolean autoIntersection) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setIntersection(intersection, autoIntersection);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleIntersection(short axisGroup, int axisIndex, double intersection, boolean autoIntersection) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setIntersection(intersection, autoIntersection);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Length ratio is written on the axis, as it is read.
	 */
	public void setAxisLengthRatio(final int lengthRatio) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().setLengthRatio(lengthRatio);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisLengthRatio(short axisGroup, int axisIndex, int lengthRatio) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).setLengthRatio(lengthRatio);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Major and minor units are written on the scale, each with both forms.
	 */
	public void setAxisScaleMajorUnit(final double majorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setMajorUnit(majorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleMajorUnit(short axisGroup, int axisIndex, double majorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setMajorUnit(majorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleMinorUnit(final double minorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setMinorUnit(minorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleMinorUnit(short axisGroup, int axisIndex, double minorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setMinorUnit(minorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * min and max are passed to setMinAndMax together, in that order, as minimum and maximum.
	 */
	public void setAxisScaleValueRange(final double min, final double max) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setMinAndMax(min, max);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Addressed counterpart of setAxisScaleValueRange; min and max go to setMinAndMax in the same
	 * order.
	 */
	public void setAxisScaleValueRange(short axisGroup, int axisIndex, double min, double max) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setMinAndMax(min, max);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleReversed(final boolean reverseOrder) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setReverseOrder(reverseOrder);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleReversed(short axisGroup, int axisIndex, boolean reverseOrder) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setReverseOrder(reverseOrder);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the overall automatic flag; the per-part auto setters below are separate calls.
	 */
	public void setAxisScaleAutomatic(final boolean automatic) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setAutomatic(automatic);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutomatic(short axisGroup, int axisIndex, boolean automatic) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setAutomatic(automatic);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Each per-part auto setter has a selection form and an addressed form.
	 */
	public void setAxisScaleAutoMajorUnit(final boolean autoMajorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setAutoMajorUnit(autoMajorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMajorUnit(short axisGroup, int axisIndex, boolean autoMajorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setAutoMajorUnit(autoMajorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMaximum(final boolean autoMaximum) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setAutoMaximum(autoMaximum);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMaximum(short axisGroup, int axisIndex, boolean autoMaximum) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setAutoMaximum(autoMaximum);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMinimum(final boolean autoMinimum) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setAutoMinimum(autoMinimum);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMinimum(short axisGroup, int axisIndex, boolean autoMinimum) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setAutoMinimum(autoMinimum);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMinorUnit(final boolean autoMinorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setAutoMinorUnit(autoMinorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleAutoMinorUnit(short axisGroup, int axisIndex, boolean autoMinorUnit) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setAutoMinorUnit(autoMinorUnit);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Axis title format is written only in the addressed form.
	 */
	public void setAxisTitleFormat(short axisGroup, int axisIndex, DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisTitle(axisGroup, axisIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Visibility is written on the axis, not its scale.
	 */
	public void setAxisVisible(final boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisVisible(short axisGroup, int axisIndex, boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * checkBarGapRatio runs before the lock is taken.
	 */
	public void setBarGapRatio(final int barGapRatio) throws LocalizedException {
		if (!CopyUtil.checkBarGapRatio(barGapRatio)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setBarGapRatio(barGapRatio);
		this.releaseLock();
	}
	
	public void setBarGapRatioBetweenCategories(final int xGapRatio) throws LocalizedException {
		if (!CopyUtil.checkXGapRatio(xGapRatio)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setXGapRatio(xGapRatio);
		this.releaseLock();
	}
	
	public void setBubbleSize(final int bubbleSize) throws LocalizedException {
		if (!CopyUtil.checkBubbleSize(bubbleSize)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setBubbleSize(bubbleSize);
		this.releaseLock();
	}
	
	/**
	 * The chart-wide format is set on the chart itself; setPlotFormat covers the plot.
	 */
	public void setChartFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		this.chart.setFormat(format);
		this.releaseLock();
	}
	
	/**
	 * The chart title is reached through getTitleAPI.
	 */
	public void setChartTitleFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		this.getTitle().setFormat(format);
		this.releaseLock();
	}
	
	/**
	 * Declared with ErrorDefinitions, the type throwBadArgument declares, rather than
	 * LocalizedException. Both true flags go to setChartType unchanged.
	 */
	public void setChartType(final short chartType) throws ErrorDefinitions {
		if (!CopyUtil.checkChartType(chartType)) {
			throwBadArgument();
		}
		this.getLock();
		this.chart.setChartType(chartType, true, true);
		this.releaseLock();
	}
	
	/**
	 * Not locked. Replacing the view changes where every selection-based method looks for its
	 * selection and where the controller comes from.
	 */
	public void setChartView(final ChartView chartView) {
		this.chartView = chartView;
	}
	
	/**
	 * The int is handed to the chart's chartWizard unchanged.
	 */
	public void setChartWizardFormat(final int chartFormat) throws LocalizedException {
		this.getLock();
		this.chart.chartWizard(chartFormat);
		this.releaseLock();
	}
	
	/**
	 * Series-level label, reached by series index through getSeriesDataLabel.
	 */
	public void setDataLabelFormat(final int seriesIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getSeriesDataLabel(seriesIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setDataLabelFormat(final int seriesIndex, final int dataPointIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getDataPointDataLabel(seriesIndex, dataPointIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Plot-level data label lines; no index or selection is used.
	 */
	public void setDataLabelLinesFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		this.getPlot().getDataLabelLines().setFormat(format);
		this.releaseLock();
	}
	
	public void setDataLabelLinesVisible(final boolean visible) {
		this.getLock();
		this.getPlot().getDataLabelLines().setVisible(visible);
		this.releaseLock();
	}
	
	/**
	 * The setter goes through createStyle, while the getters read getStyle. text and auto are passed
	 * to setText unchanged.
	 */
	public void setDataLabelText(final String text, final boolean auto) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedDataLabel().createStyle().setText(text, auto);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * seriesIndex and dataPointIndex address the data point whose label is written. The style is obtained through
	 * createStyle, as in the selection form.
	 */
	public void setDataLabelText(final int seriesIndex, final int dataPointIndex, final String text, final boolean auto) throws LocalizedException {
		this.getLock();
		try {
			this.getDataPointDataLabel(seriesIndex, dataPointIndex).createStyle().setText(text, auto);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Validated with checkDataPointExplosion, distinct from the check in the plot-wide
	 * setExplosion.
	 */
	public void setDataPointExplosion(final int explosion) throws LocalizedException {
		if (!CopyUtil.checkDataPointExplosion(explosion)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getSelectedDataPoint().setExplosion(explosion);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setDataPointExplosion(final int seriesIndex, final int dataPointIndex, final int explosion) throws LocalizedException {
		if (!CopyUtil.checkDataPointExplosion(explosion)) {
			throwBadArgument();
		}
		this.getLock();
		try {
			this.getDataPoint(seriesIndex, dataPointIndex).setExplosion(explosion);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setDataPointFormat(final int seriesIndex, final int dataPointIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getDataPoint(seriesIndex, dataPointIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * checkDoughnutPercent runs before locking.
	 */
	public void setDoughnutPercent(final int doughnutPercent) throws LocalizedException {
		if (!CopyUtil.checkDoughnutPercent(doughnutPercent)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setDoughnutPercent(doughnutPercent);
		this.releaseLock();
	}
	
	/**
	 * Writes the same format to every stock plot group from getStockPlotGroups, cast to
	 * ChartGroup2; with none the loop does nothing. The matching getter reads the first group
	 * only.
	 */
	public void setDownBarsFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockDownBars().setFormat(format);
		}
		this.releaseLock();
	}
	
	/**
	 * Drop lines format goes to every stock group, as the down bars format does.
	 */
	public void setDropLinesFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockDropLines().setFormat(format);
		}
		this.releaseLock();
	}
	
	/**
	 * Visibility is set on every stock group, while isDropLinesVisible reads only the first.
	 */
	public void setDropLinesVisible(final boolean visible) {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockDropLines().setVisible(visible);
		}
		this.releaseLock();
	}
	
	/**
	 * Error bars are found by type through getErrorBars, from a selected error-bars object's
	 * series or else the selected series.
	 */
	public void setErrorBarsSource(final short type, final short source) throws LocalizedException {
		this.getLock();
		try {
			this.getErrorBars(type).setSource(source);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setErrorBarsTeeTop(final short type, final boolean teeTop) throws LocalizedException {
		this.getLock();
		try {
			this.getErrorBars(type).setTeeTop(teeTop);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setErrorBarsValue(final short type, final double value) throws LocalizedException {
		this.getLock();
		try {
			this.getErrorBars(type).setValue(value);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setErrorBarsVisible(final short type, final boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getErrorBars(type).setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * High-low lines format is written to every stock group.
	 */
	public void setHighLowLinesFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockHighLowLines().setFormat(format);
		}
		this.releaseLock();
	}
	
	/**
	 * High-low visibility is set on every stock group.
	 */
	public void setHighLowLinesVisible(final boolean visible) {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockHighLowLines().setVisible(visible);
		}
		this.releaseLock();
	}
	
	/**
	 * Writes to the selected series or, if that check throws, the selected data point; the outer
	 * finally releases once on every path.
	 */
	public void setInvertNegative(final boolean invertNegative) throws LocalizedException {
		this.getLock();
		try {
			try {
				this.getSelectedSeries().setInvertNegative(invertNegative);
			}
			catch (LocalizedException ex) {
				this.getSelectedDataPoint().setInvertNegative(invertNegative);
			}
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Series by index; the selection is not consulted.
	 */
	public void setInvertNegative(final int seriesIndex, final boolean invertNegative) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).setInvertNegative(invertNegative);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Single point by series and point index.
	 */
	public void setInvertNegative(final int seriesIndex, final int dataPointIndex, final boolean invertNegative) throws LocalizedException {
		this.getLock();
		try {
			this.getDataPoint(seriesIndex, dataPointIndex).setInvertNegative(invertNegative);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Legend-wide format, no selection needed.
	 */
	public void setLegendFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		this.getLegend().setFormat(format);
		this.releaseLock();
	}
	
	public void setLegendItemFormat(final int legendItemIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getLegendItem(legendItemIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * checkLegendPlacement runs before locking.
	 */
	public void setLegendPlacement(final short placement) throws LocalizedException {
		if (!CopyUtil.checkLegendPlacement(placement)) {
			throwBadArgument();
		}
		this.getLock();
		this.getLegend().setPlacement(placement);
		this.releaseLock();
	}
	
	public void setLegendVisible(final boolean visible) {
		this.getLock();
		this.getLegend().setVisible(visible);
		this.releaseLock();
	}
	
	/**
	 * Logarithmic flag on the selected axis's scale.
	 */
	public void setAxisScaleLogarithmic(final boolean logarithmic) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setLogarithmic(logarithmic);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleLogarithmic(short axisGroup, int axisIndex, boolean logarithmic) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setLogarithmic(logarithmic);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Division counts are passed to the scale without a check here.
	 */
	public void setAxisScaleMajorDivisions(final int majorDivisions) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setMajorDivisions(majorDivisions);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleMajorDivisions(short axisGroup, int axisIndex, int majorDivisions) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setMajorDivisions(majorDivisions);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Grid format has only the addressed form.
	 */
	public void setMajorGridFormat(short axisGroup, int axisIndex, DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMajorGrid().setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Grid visibility is written on the selected axis's major grid.
	 */
	public void setMajorGridVisible(final boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().getMajorGrid().setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMajorGridVisible(short axisGroup, int axisIndex, boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMajorGrid().setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMajorTickLength(final int majorTickLen) throws ProcessingException {
		throw new ProcessingException();
	}
	
	public void setMajorTickLength(short axisGroup, int axisIndex, int majorTickLen) throws ProcessingException {
		throw new ProcessingException();
	}
	
	/**
	 * Style is written on the major tick, the same object that holds the label position.
	 */
	public void setMajorTickStyle(final short style) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().getMajorTick().setStyle(style);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMajorTickStyle(short axisGroup, int axisIndex, short style) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMajorTick().setStyle(style);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Minor divisions are written without a check here.
	 */
	public void setAxisScaleMinorDivisions(final int minorDivisions) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setMinorDivisions(minorDivisions);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleMinorDivisions(short axisGroup, int axisIndex, int minorDivisions) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setMinorDivisions(minorDivisions);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Minor grid format, addressed form only.
	 */
	public void setMinorGridFormat(short axisGroup, int axisIndex, DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMinorGrid().setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMinorGridVisible(final boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().getMinorGrid().setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMinorGridVisible(short axisGroup, int axisIndex, boolean visible) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMinorGrid().setVisible(visible);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMinorTickLength(final int minorTickLen) throws ProcessingException {
		throw new ProcessingException();
	}
	
	public void setMinorTickLength(short axisGroup, int axisIndex, int minorTickLen) throws ProcessingException {
		throw new ProcessingException();
	}
	
	/**
	 * Minor tick style, written on the axis's minor tick object.
	 */
	public void setMinorTickStyle(final short style) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().getMinorTick().setStyle(style);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setMinorTickStyle(short axisGroup, int axisIndex, short style) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMinorTick().setStyle(style);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Chart-level flag, no range check.
	 */
	public void setOnScreenPainting(final boolean onScreenPainting) {
		this.getLock();
		this.chart.setOnScreenPainting(onScreenPainting);
		this.releaseLock();
	}
	
	/**
	 * Sets the open-close bars flag on every stock plot group.
	 */
	public void setOpenCloseBarsVisible(final boolean visible) {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).setStockOpenCloseBarsVisible(visible);
		}
		this.releaseLock();
	}
	
	/**
	 * Percent and stacked are set by separate plot calls.
	 */
	public void setPlotPercent(final boolean percent) {
		this.getLock();
		this.getPlot().setPercent(percent);
		this.releaseLock();
	}
	
	public void setPiesWeighted(final boolean pieWeighting) {
		this.getLock();
		this.getPlot().setPieWeighting(pieWeighting);
		this.releaseLock();
	}
	
	/**
	 * checkEmptyValuesType runs before locking.
	 */
	public void setPlotEmptyValuesType(final short emptyValuesType) throws LocalizedException {
		if (!CopyUtil.checkEmptyValuesType(emptyValuesType)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setEmptyValuesType(emptyValuesType);
		this.releaseLock();
	}
	
	/**
	 * The plot format is separate from the chart format set by setChartFormat.
	 */
	public void setPlotFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		this.getPlot().setFormat(format);
		this.releaseLock();
	}
	
	public void setPlotStacked(final boolean stacked) {
		this.getLock();
		this.getPlot().setStacked(stacked);
		this.releaseLock();
	}
	
	/**
	 * Writes through the locked getModelSource while the lock is already held here.
	 */
	public void setPlotVisibleValuesOnly(final boolean plotVisibleValuesOnly) {
		this.getLock();
		this.getModelSource().setPlotVisibleValuesOnly(plotVisibleValuesOnly);
		this.releaseLock();
	}
	
	/**
	 * Margins are passed to PrintInfo as given, without a range check here.
	 */
	public void setPrintBottomMargin(final double bottomMargin) {
		this.getLock();
		this.getPrintInfo().setBottomMargin(bottomMargin);
		this.releaseLock();
	}
	
	public void setPrintHCenter(final boolean hCenter) {
		this.getLock();
		this.getPrintInfo().setHCenter(hCenter);
		this.releaseLock();
	}
	
	public void setPrintLandscape(final boolean landscape) {
		this.getLock();
		this.getPrintInfo().setLandscape(landscape);
		this.releaseLock();
	}
	
	public void setPrintLeftMargin(final double leftMargin) {
		this.getLock();
		this.getPrintInfo().setLeftMargin(leftMargin);
		this.releaseLock();
	}
	
	public void setPrintNoColor(final boolean noColor) {
		this.getLock();
		this.getPrintInfo().setNoColor(noColor);
		this.releaseLock();
	}
	
	/**
	 * No CopyUtil check for paper size.
	 */
	public void setPrintPaperSize(final short paperSize) throws LocalizedException {
		this.getLock();
		this.getPrintInfo().setPaperSize(paperSize);
		this.releaseLock();
	}
	
	public void setPrintRightMargin(final double rightMargin) {
		this.getLock();
		this.getPrintInfo().setRightMargin(rightMargin);
		this.releaseLock();
	}
	
	/**
	 * checkPrintScale runs before locking.
	 */
	public void setPrintScale(final int scale) throws LocalizedException {
		if (!CopyUtil.checkPrintScale(scale)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPrintInfo().setScale(scale);
		this.releaseLock();
	}
	
	/**
	 * checkPrintSize runs before locking.
	 */
	public void setPrintSize(final short printSize) throws LocalizedException {
		if (!CopyUtil.checkPrintSize(printSize)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPrintInfo().setPrintSize(printSize);
		this.releaseLock();
	}
	
	public void setPrintTopMargin(final double topMargin) {
		this.getLock();
		this.getPrintInfo().setTopMargin(topMargin);
		this.releaseLock();
	}
	
	public void setPrintVCenter(final boolean vCenter) {
		this.getLock();
		this.getPrintInfo().setVCenter(vCenter);
		this.releaseLock();
	}
	
	/**
	 * Copies the given state into the live selection with saveTo, the reverse of getSelection.
	 */
	public void setSelection(final SelectionState3 selectionState3) throws LocalizedException {
		this.getLock();
		selectionState3.saveTo(this.getSelectionInfo());
		this.releaseLock();
	}
	
	/**
	 * Writes the format to whatever is selected; an empty selection fails in getChartSelection.
	 */
	public void setSelectionFormat(final DataPointFormat selectedFormat) throws LocalizedException {
		this.getLock();
		try {
			this.getChartSelection().setSelectedFormat(selectedFormat);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Bars-as-lines flag on the selected series.
	 */
	public void setSeriesDrawBarsAsLines(final boolean barAsLine) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedSeries().setBarAsLine(barAsLine);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setSeriesDrawBarsAsLines(final int seriesIndex, final boolean barAsLine) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).setBarAsLine(barAsLine);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Plot-wide explosion, checked with checkExplosion before locking.
	 */
	public void setExplosion(final int explosion) throws LocalizedException {
		if (!CopyUtil.checkExplosion(explosion)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setExplosion(explosion);
		this.releaseLock();
	}
	
	/**
	 * Series format by index; the selection is not consulted.
	 */
	public void setSeriesFormat(final int seriesIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Writes every group from getPlotGroups(false), cast to ChartGroup2, while
	 * getSeriesLinesFormat reads only the first plot group.
	 */
	public void setSeriesLinesFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		final SparseArray plotGroups = this.getPlot().getPlotGroups(false);
		for (int i = 0; i < plotGroups.getSize(); ++i) {
			((ChartGroup2)plotGroups.getObject(i)).getSeriesLines().setFormat(format);
		}
		this.releaseLock();
	}
	
	/**
	 * Visibility is set on every group from getPlotGroups(false).
	 */
	public void setSeriesLinesVisible(final boolean visible) {
		this.getLock();
		final SparseArray plotGroups = this.getPlot().getPlotGroups(false);
		for (int i = 0; i < plotGroups.getSize(); ++i) {
			((ChartGroup2)plotGroups.getObject(i)).getSeriesLines().setVisible(visible);
		}
		this.releaseLock();
	}
	
	/**
	 * Display order is passed through without a range check.
	 */
	public void setSeriesDisplayOrder(final int displayOrder) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedSeries().setDisplayOrder(displayOrder);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setSeriesDisplayOrder(final int seriesIndex, final int displayOrder) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).setDisplayOrder(displayOrder);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The type check needs the series, so it runs inside the lock; throwBadArgument inside the try
	 * still lets the finally release.
	 */
	public void setSeriesType(final short type) throws LocalizedException {
		this.getLock();
		try {
			final Series series = this.getSelectedSeries();
			if (!series.checkType(type)) {
				throwBadArgument();
			}
			series.setType(type);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Same in-lock type check as the selection form, on the series at seriesIndex.
	 */
	public void setSeriesType(final int seriesIndex, final short type) throws LocalizedException {
		this.getLock();
		try {
			final Series api = this.getSeries(seriesIndex);
			if (!api.checkType(type)) {
				throwBadArgument();
			}
			api.setType(type);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * No range check on the y-axis index in this class; getYAxisCount reports how many y axes
	 * exist.
	 */
	public void setSeriesYAxisIndex(final int yAxisIndex) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedSeries().setYAxisIndex(yAxisIndex);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setSeriesYAxisIndex(final int seriesIndex, final int yAxisIndex) throws LocalizedException {
		this.getLock();
		try {
			this.getSeries(seriesIndex).setYAxisIndex(yAxisIndex);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Writes through the locked getModelSource while the lock is already held.
	 */
	public void setSizeWithWindow(final boolean sizeWithWindow) {
		this.getLock();
		this.getModelSource().setSizeWithWindow(sizeWithWindow);
		this.releaseLock();
	}
	
	/**
	 * checkStartAngle runs before locking.
	 */
	public void setStartAngle(final int startAngle) throws LocalizedException {
		if (!CopyUtil.checkStartAngle(startAngle)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setStartAngle(startAngle);
		this.releaseLock();
	}
	
	/**
	 * Tick frequency is written on the scale without a check.
	 */
	public void setAxisScaleTickFrequency(final int tickFrequency) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setTickFrequency(tickFrequency);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleTickFrequency(short axisGroup, int axisIndex, int tickFrequency) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setTickFrequency(tickFrequency);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * One-argument form; the two-argument overload also sets the auto flag.
	 */
	public void setAxisScaleTickLabelFrequency(final int labelFrequency) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setLabelFrequency(labelFrequency);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The frequency and its auto flag go to the scale in one call.
	 */
	public void setAxisScaleTickLabelFrequency(final int labelFrequency, final boolean autoLabelFrequency) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxisScale().setLabelFrequency(labelFrequency, autoLabelFrequency);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Addressed form without the auto flag.
	 */
	public void setAxisScaleTickLabelFrequency(short axisGroup, int axisIndex, int labelFrequency) throws LocalizedException {
		this.getLock();
		try {
			this.getAxisScale(axisGroup, axisIndex).setLabelFrequency(labelFrequency);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Written through the selected axis's setScaleType, while getAxisScaleType reads the type from
	 * the axis's scale.
	 */
	public void setAxisScaleType(final short scaleType) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().setScaleType(scaleType);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setAxisScaleType(short axisGroup, int axisIndex, short scaleType) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).setScaleType(scaleType);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The label position is written on the major tick.
	 */
	public void setTickLabelPosition(final short labelPosition) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedAxis().getMajorTick().setLabelPosition(labelPosition);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTickLabelPosition(short axisGroup, int axisIndex, short labelPosition) throws LocalizedException {
		this.getLock();
		try {
			this.getAxis(axisGroup, axisIndex).getMajorTick().setLabelPosition(labelPosition);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Display flags for the equation and R-squared are written on the trend line without checks.
	 */
	public void setTrendLineDisplayEquation(final boolean displayEquation) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setDisplayEquation(displayEquation);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineDisplayEquation(final int seriesIndex, final int trendLineIndex, final boolean displayEquation) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setDisplayEquation(displayEquation);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineDisplayRSquared(final boolean displayRSquared) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setDisplayRSquared(displayRSquared);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineDisplayRSquared(final int seriesIndex, final int trendLineIndex, final boolean displayRSquared) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setDisplayRSquared(displayRSquared);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Forecast distances are doubles passed through without checks.
	 */
	public void setTrendLineForecastBackward(final double forecastBackward) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setForecastBackward(forecastBackward);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineForecastBackward(final int seriesIndex, final int trendLineIndex, final double forecastBackward) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setForecastBackward(forecastBackward);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineForecastForward(final double forecastForward) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setForecastForward(forecastForward);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineForecastForward(final int seriesIndex, final int trendLineIndex, final double forecastForward) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setForecastForward(forecastForward);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineFormat(final int seriesIndex, final int trendLineIndex, final DataPointFormat format) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setFormat(format);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Order and period are passed through unchecked.
	 */
	public void setTrendLineOrder(final int order) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setOrder(order);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineOrder(final int seriesIndex, final int trendLineIndex, final int order) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setOrder(order);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLinePeriod(final int period) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setPeriod(period);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLinePeriod(final int seriesIndex, final int trendLineIndex, final int period) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setPeriod(period);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * The value and the auto flag go to setIntercept with a trailing true, the same in both forms.
	 */
	public void setTrendLineIntercept(final double intercept, final boolean autoIntercept) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setIntercept(intercept, autoIntercept, true);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineIntercept(final int seriesIndex, final int trendLineIndex, final double intercept, final boolean autoIntercept) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setIntercept(intercept, autoIntercept, true);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * text and auto are passed to setName with a trailing true, in the same order as the indexed
	 * overload.
	 */
	public void setTrendLineText(final String text, final boolean auto) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setName(text, auto, true);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineText(final int seriesIndex, final int trendLineIndex, final String text, final boolean auto) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setName(text, auto, true);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Trend line type is passed through unchecked, unlike the series type.
	 */
	public void setTrendLineType(final short type) throws LocalizedException {
		this.getLock();
		try {
			this.getSelectedTrendLine().setType(type);
		} finally {
			this.releaseLock();
		}
	}
	
	public void setTrendLineType(final int seriesIndex, final int trendLineIndex, final short type) throws LocalizedException {
		this.getLock();
		try {
			this.getTrendLine(seriesIndex, trendLineIndex).setType(type);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Up bars format is written to every stock group.
	 */
	public void setUpBarsFormat(final DataPointFormat format) throws LocalizedException {
		this.getLock();
		final SparseArray stockPlotGroups = this.getPlot().getStockPlotGroups();
		for (int i = 0; i < stockPlotGroups.getSize(); ++i) {
			((ChartGroup2)stockPlotGroups.getObject(i)).getStockUpBars().setFormat(format);
		}
		this.releaseLock();
	}
	
	/**
	 * checkYAxisCount runs before locking, and setAxesCountExtended is called with true.
	 */
	public void setYAxisCount(final int count) throws LocalizedException {
		if (!CopyUtil.checkYAxisCount(count)) {
			throwBadArgument();
		}
		this.getLock();
		this.getPlot().setAxesCountExtended(count, true);
		this.releaseLock();
	}
	
	/**
	 * Color variation is set on the plot.
	 */
	public void setVarySeriesColors(final boolean varyColors) {
		this.getLock();
		this.getPlot().setVaryColors(varyColors);
		this.releaseLock();
	}
	
	/**
	 * Plot-wide reset of explosion, under the lock.
	 */
	public void unexplode() {
		this.getLock();
		this.getPlot().unexplode();
		this.releaseLock();
	}
	
	/**
	 * The uses queries are chart-level and take no selection.
	 */
	public boolean usesAxes() {
		this.getLock();
		final boolean usesAxes = this.chart.usesAxes();
		this.releaseLock();
		return usesAxes;
	}
	
	public boolean usesCrossBetween() {
		this.getLock();
		final boolean usesCrossBetween = this.chart.usesCrossBetween();
		this.releaseLock();
		return usesCrossBetween;
	}
	
	public boolean usesDataLabelLines() {
		this.getLock();
		final boolean usesDataLabelLines = this.chart.usesDataLabelLines();
		this.releaseLock();
		return usesDataLabelLines;
	}
	
	public boolean usesScaleType() {
		this.getLock();
		final boolean usesScaleType = this.chart.usesScaleType();
		this.releaseLock();
		return usesScaleType;
	}
	
	public boolean usesSizeValues() {
		this.getLock();
		final boolean usesSizeValues = this.chart.usesSizeValues();
		this.releaseLock();
		return usesSizeValues;
	}
	
	// The getSelected... helpers fail with an invalid-selection error when
	// the current selection is not of the expected type.
	private SelectionState getChartSelection() throws LocalizedException {
		// Only selection type code 0 is rejected; for any other type the selection state itself is
		// returned.
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() == 0) {
			throwInvalidSelection();
		}
		return selectionInfo;
	}
	
	/**
	 * Accepts only selection type code 5 and casts the selected item to Axis2.
	 * getSelectedAxisScale and every axis selection form build on this.
	 */
	private Axis2 getSelectedAxis() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 5) {
			throwInvalidSelection();
		}
		return (Axis2)selectionInfo.getSelectedItem();
	}
	
	/**
	 * Accepts two codes, 12 and 10, and casts the item to DataLabel3.
	 */
	private DataLabel3 getSelectedDataLabel() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		final short curSelectedType = selectionInfo.getCurSelectedType();
		if (curSelectedType != 12 && curSelectedType != 10) {
			throwInvalidSelection();
		}
		return (DataLabel3)selectionInfo.getSelectedItem();
	}
	
	/**
	 * Used as the fallback step in getChartGroup.
	 */
	private ChartGroup getSelectedDataPointPlotGroup() throws LocalizedException {
		return this.getSelectedDataPoint().getPlotGroup();
	}
	
	/**
	 * Only type code 11. The fallback chains in getSeriesIndex, getSeriesType and the
	 * invert-negative methods move on when this check throws.
	 */
	private DataPoint getSelectedDataPoint() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 11) {
			throwInvalidSelection();
		}
		return (DataPoint)selectionInfo.getSelectedItem();
	}
	
	/**
	 * Only type code 23, cast to DataPoint2.
	 */
	private DataPoint2 getSelectedErrorBars() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 23) {
			throwInvalidSelection();
		}
		return (DataPoint2)selectionInfo.getSelectedItem();
	}
	
	// Error bars of the given type, taken from the selected error bars' series or else from the selected series.
	private DataPoint2 getErrorBars(final short type) throws LocalizedException {
		// The first failure is dropped, so when neither fits, the caller sees the exception from
		// getSelectedSeries.
		try {
			return this.getSelectedErrorBars().getSeries().getErrorBarsFromType(type);
		}
		catch (LocalizedException ex) {
			return this.getSelectedSeries().getErrorBarsFromType(type);
		}
	}
	
	/**
	 * Only type code 22, cast to SeriesItem.
	 */
	private SeriesItem getSelectedLegendItem() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 22) {
			throwInvalidSelection();
		}
		return (SeriesItem)selectionInfo.getSelectedItem();
	}
	
	/**
	 * Axis selection first, then that axis's scale.
	 */
	private Axis getSelectedAxisScale() throws LocalizedException {
		return this.getSelectedAxis().getScale();
	}
	
	/**
	 * Only type code 9, cast to Series. It is the first step of the chains in getChartGroup,
	 * getSeriesIndex, getSeriesType and the invert-negative methods.
	 */
	private Series getSelectedSeries() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 9) {
			throwInvalidSelection();
		}
		return (Series)selectionInfo.getSelectedItem();
	}
	
	private ChartGroup getSelectedSeriesPlotGroup() throws LocalizedException {
		return this.getSelectedSeries().getPlotGroup();
	}
	
	/**
	 * Only type code 19, cast to TrendLine.
	 */
	private TrendLine getSelectedTrendLine() throws LocalizedException {
		final SelectionState selectionInfo = this.getSelectionInfo();
		if (selectionInfo.getCurSelectedType() != 19) {
			throwInvalidSelection();
		}
		return (TrendLine)selectionInfo.getSelectedItem();
	}
	
	/**
	 * axisGroup is the axis group and axisIndex the axis index. Both are passed to getAxisAPI unchanged, and no
	 * range check is made here.
	 */
	private Axis2 getAxis(final short axisGroup, final int axisIndex) throws LocalizedException {
		return this.chart.getAxisAPI(axisGroup, axisIndex);
	}
	
	/**
	 * Addressed axis, then its title.
	 */
	private ChartTitle getAxisTitle(final short axisGroup, final int axisIndex) throws LocalizedException {
		return this.getAxis(axisGroup, axisIndex).getTitle();
	}
	
	private DataLabel3 getSeriesDataLabel(final int seriesIndex) throws LocalizedException {
		return this.getSeries(seriesIndex).getDataLabel();
	}
	
	private DataLabel3 getDataPointDataLabel(final int seriesIndex, final int dataPointIndex) throws LocalizedException {
		return this.getDataPoint(seriesIndex, dataPointIndex).getDataLabel();
	}
	
	/**
	 * seriesIndex is the series index and dataPointIndex the data point index, passed through unchanged.
	 */
	private DataPoint getDataPoint(final int seriesIndex, final int dataPointIndex) throws LocalizedException {
		return this.chart.getDataPointAPI(seriesIndex, dataPointIndex);
	}
	
	/**
	 * Unlocked; getDataSource holds the lock around it.
	 */
	private ChartDataSource getChartDataSource() {
		return this.chart.getDataSource();
	}
	
	private LegendEntryGroup getLegend() {
		return this.chart.getLegendAPI();
	}
	
	private SeriesItem getLegendItem(final int legendItemIndex) throws LocalizedException {
		return this.chart.getLegendItemAPI(legendItemIndex);
	}
	
	/**
	 * Plot lookup used by every plot-level setting. It takes no lock of its own, so callers hold
	 * it.
	 */
	private ChartImpl2 getPlot() {
		return this.chart.getPlotAPI();
	}
	
	private PrintInfo getPrintInfo() {
		return this.chart.getPrintInfo();
	}
	
	private Axis getAxisScale(final short axisGroup, final int axisIndex) throws LocalizedException {
		return this.getAxis(axisGroup, axisIndex).getScale();
	}
	
	/**
	 * Goes through getChartView, so a view is built on first use even from a getter.
	 */
	private SelectionState getSelectionInfo() {
		return this.getChartView().getSelectionInfo();
	}
	
	/**
	 * The index goes to getSeriesAPI unchanged.
	 */
	private Series getSeries(final int seriesIndex) throws LocalizedException {
		return this.chart.getSeriesAPI(seriesIndex);
	}
	
	private Series getSeriesByName(final String name) throws LocalizedException {
		return this.chart.getSeriesAPI(name);
	}
	
	/**
	 * The plot's 3D properties, used by getChartModel3D.
	 */
	private Chart3DProperties getPlot3D() {
		return this.getPlot().getThreed();
	}
	
	private ChartTitle getTitle() {
		return this.chart.getTitleAPI();
	}
	
	/**
	 * seriesIndex is the series index and trendLineIndex the trend line index within that series.
	 */
	private TrendLine getTrendLine(final int seriesIndex, final int trendLineIndex) throws LocalizedException {
		return this.chart.getTrendLineAPI(seriesIndex, trendLineIndex);
	}
	
	/**
	 * Wraps ObjectUtil.throwF1BadArgument. Callers place it before getLock or inside a try, so
	 * lock and release stay paired.
	 */
	private static void throwBadArgument() throws ErrorDefinitions {
		ObjectUtil.throwF1BadArgument();
	}
	
	/**
	 * Wraps ObjectUtil.throwF1InvalidSelection for the getSelected helpers.
	 */
	private static void throwInvalidSelection() throws LocalizedException {
		ObjectUtil.throwF1InvalidSelection();
	}
	
	/**
	 * getDataPointCount() is the only caller in this class.
	 */
	private void validateData() {
		this.chart.validateData();
	}
}
