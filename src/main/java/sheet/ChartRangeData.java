/*
 * Keeps the worksheet references behind a chart: an optional link-range formula, the chart title,
 * the axis titles and a list of series, each with four formula slots (name, y-values, x-values or
 * categories, size values). Public getters and setters take lock(), parse or unparse formula text,
 * and call invalidate() after changes. validateData re-evaluates the link range when dirty,
 * rebuilds the series if its region moved, and then refreshes every slot through resetData.
 * buildSeries and addAreaSeries cut sheet areas into series, splitting off a leading row or column
 * of names or categories. formulaText works the other way, merging adjacent series back into one
 * rectangle, while getFormulaAt, getDataRefAt and getDepth walk every slot that has a formula in
 * one fixed order.
 */
package sheet;

import app.paint.TextStyle;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ElementBase;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SparseArray;

import chart.Axis3;
import chart.ChartDataSource;

public class ChartRangeData extends ChartSeriesBase {
	/**
	 * Element classes for the SparseArrays, looked up through loadClass the first time a list of
	 * that type is built and reused after that.
	 */
	static Class valueClass;
	static Class calcDataClass;
	static Class seriesDataClass;
	
	/**
	 * Link-range formula; setLinkRangeInternal stores one here only when its force flag is set,
	 * and hasFormulaData tests it.
	 */
	CalcData formulaData;
	CalcData titleData;
	CalcData xAxisData;
	CalcData yAxisData;
	/**
	 * Titles for further axes by index; getAxisDataAt grows this list on demand.
	 */
	SparseArray axisDataList;
	private SparseArray seriesList;
	/**
	 * True when each series runs along a sheet row; addAreaSeries reads it and may set it,
	 * setLinkRangeInternal sets it before building, and formulaText sets it on success.
	 */
	boolean seriesInRows;
	
	/**
	 * One formula and its last evaluated value; without a formula, data may instead hold literal
	 * text set by setText. updateState sets state to 3 when the evaluated points contain text, and
	 * SeriesData.getValueAt then ignores the formula.
	 */
	class CalcData extends ChartData implements FormulaHolder {
		Formula formula;
		CellValue data;
		short state;
	
		CalcData() {
			data = getCalcEngine().getValue();
			state = 1;
		}
		
		/**
		 * The copy belongs to the destination copy of this chart's data.
		 */
		public CopyableContainer newInstance(CopyInfo info) {
			return ((ChartRangeData) ChartRangeData.this.getDstCopy(info)).new CalcData();
		}
		
		public void copy(CopySource source, CopyInfo info) {
			CalcData original = (CalcData) source;
			// The CopyInfo must be a CopyOptions for the cast to succeed; a null formula stays
			// null. The value is copied into this slot's own data object.
			formula = original.formula != null ? original.formula.clone((CopyOptions) info) : null;
			data.copy(original.data);
			state = original.state;
		}
		
		boolean hasFormula() {
			return formula != null;
		}
		
		boolean isPointVisible(int index) {
			return data.isDataPointVisible(index);
		}
		
		public Formula getFormula() {
			return formula;
		}
		
		public Worksheet getSheet() {
			return getSheet2();
		}
		
		/**
		 * The chart takes its data from the new formula again, as when a fixup of references or
		 * an undo swaps it.
		 */
		public Formula swapFormula(Formula number) {
			Formula temp = formula;
			formula = number;
			// Unlike setFormula, the old value is not cleared here, so it stays until the next
			// refresh.
			ChartRangeData.this.invalidate();
			return temp;
		}
		
		/**
		 * With no change count to keep, setLastChangeCount has nothing to record.
		 */
		public final boolean hasChangeCount() {
			return false;
		}
		
		public void setLastChangeCount(int number) {
		}
		
		String getFormulaText(boolean languageBased) {
			CharBuffer text = unparseFormula(formula, languageBased);
			return text != null ? text.toString() : null;
		}
		
		/**
		 * Formula text when a formula is set, otherwise the stored literal text, such as a typed
		 * title.
		 */
		String getDisplayText(boolean languageBased) {
			String text = getFormulaText(languageBased);
			if (text == null)
				text = getPlainText();
			return text;
		}
		
		String getPlainText() {
			CharBuffer text = new CharBuffer();
			data.getText(text);
			return text.toString();
		}
		
		/**
		 * Resets state to 1, then sets 3 on the first text point found. A slot without a formula
		 * always ends at 1.
		 */
		void updateState() {
			state = 1;
			if (hasFormula()) {
				// Only points up to the chart's allowed maximum are scanned: with a maximum of
				// 4000 and 10 values, 10 are checked.
				int pointCount = Math.min(getChartData().getMaxDataPointCountAllowed(), getValueCount());
				for (int dp = 0; dp < pointCount; dp++) {
					app.binary.CellValue pt = getDataPoint(dp);
					if (pt != null && pt.isText()) {
						state = 3;
						break;
					}
				}
			}
		}
		
		int getValueCount() {
			// Passes the chart's plotVisibleOnly flag, so the count follows that setting.
			return data.getDataPointCount(m_fcChart.plotVisibleOnly, false);
		}
		
		app.binary.CellValue getDataPoint(int index) {
			return fetchDataPoint(index, m_fcChart.plotVisibleOnly);
		}
		
		app.binary.CellValue fetchDataPoint(int index, boolean scaledValues) {
			return data.getDataPoint(index, scaledValues, false);
		}
		
		/**
		 * With a formula, the result is evaluated again and copied in. Without one, literal text
		 * such as a typed title is kept, and any other leftover value is emptied.
		 */
		void refreshData() {
			if (hasFormula())
				data.copy(evaluateFormula(formula));
			else if (!data.isText())
				data.setEmpty();
		}
		
		void setFormula(Formula f) {
			formula = f;
			// The old value is emptied so it cannot appear until refreshData evaluates the new
			// formula.
			data.setEmpty();
		}
		
		/**
		 * Text that parses to no formula is allowed only when allowEmpty is set, and then empties
		 * the slot. Otherwise the formula is evaluated once, only to check its kind. A single cell
		 * passes. An area passes unless it spans several levels, and forOneSeriesOnly lifts that
		 * limit. A region also needs allowRegion. An array must be single-level. Anything on a
		 * chart sheet, or any other kind of value, throws eGeneric and leaves the slot unchanged.
		 */
		void setFormulaFromText(String text, boolean languageBased, boolean allowRegion, boolean forOneSeriesOnly, boolean allowEmpty) throws SheetErrors {
			Formula f = parseFormula(text, languageBased);
			if (f == null) {
				if (!allowEmpty)
					throw new SheetErrors(SheetErrors.eBadFormula);
			} else {
				boolean okay;
				CellValue value = evaluateFormula(f);
				Worksheet sheet = value.getSheet();
				if (sheet != null && sheet.isChartSheet()) {
					okay = false;
				} else if (value.isCell()) {
					okay = true;
				} else if (value.isArea()) {
					okay = forOneSeriesOnly || !value.isMultipleLevels(m_fcChart.plotVisibleOnly);
				} else if (value.isRegion()) {
					okay = allowRegion && (forOneSeriesOnly || !value.isMultipleLevels(m_fcChart.plotVisibleOnly));
				} else if (value.isEitherArray()) {
					okay = !value.getEitherArray().isMultipleLevels();
				} else {
					okay = false;
				}
				if (!okay)
					throw new SheetErrors(SheetErrors.eGeneric);
			}
			// The checked value is not kept; setFormula empties data and the next refresh fills
			// it.
			setFormula(f);
		}
		
		/**
		 * The text is tried as a formula with empty text allowed and regions refused. An
		 * eBadFormula error or any non-SheetErrors exception leaves the slot with no formula,
		 * while other SheetErrors, such as the eGeneric kind rejection, reach the caller.
		 */
		void setTextValue(String text, boolean languageBased) throws SheetErrors {
			try {
				setFormulaFromText(text, languageBased, false, false, true);
			} catch (SheetErrors err) {
				if (err.getType() != SheetErrors.eBadFormula)
					throw err;
				setFormula((Formula) null);
			} catch (Exception e) {
				setFormula((Formula) null);
			}
			// Non-empty text that did not become a formula is stored as literal text, so a title
			// that is not a valid reference is still shown.
			if (formula == null && text != null && text.length() > 0)
				setText(text);
		}
		
		/**
		 * Dropping the formula means refreshData keeps this text rather than evaluating anything.
		 */
		void setText(String text) {
			formula = null;
			data.setText(text);
		}
	}
	
	/**
	 * Four CalcData slots per series, used by the public methods as 0 name, 1 y-values, 2 x-values
	 * or categories, 3 size values.
	 */
	class SeriesData extends ChartData {
		private SparseArray points = new SparseArray(calcDataClass != null ? calcDataClass : (calcDataClass = loadClass("sheet.ChartRangeData$CalcData")));
	
		SeriesData() {
			// All four slots are filled at once, so getPoint(0..3) on a new series never returns
			// null.
			points.setSize(4, true);
			for (int w = 0; w < 4; w++)
				points.setObject(w, new CalcData());
		}
		
		public CopyableContainer newInstance(CopyInfo info) {
			return ((ChartRangeData) ChartRangeData.this.getDstCopy(info)).new SeriesData();
		}
		
		public void copy(CopySource source, CopyInfo info) {
			// The cloned array replaces the four slots the constructor made.
			points = (SparseArray) SheetRefs.clone(((SeriesData) source).points, info);
		}
		
		CalcData getPoint(int index) {
			return (CalcData) points.getObject(index);
		}
		
		int getPointCount() {
			return points.getSize();
		}
		
		Formula getFormulaAt(int index) {
			return getPoint(index).formula;
		}
		
		CellValue getDataAt(int index) {
			return getPoint(index).data;
		}
		
		void setFormulaAt(int index, Formula f) {
			getPoint(index).setFormula(f);
		}
		
		/**
		 * Reads point valueIndex of slot index. When the slot has no formula, or updateState found
		 * text in it, defaultValueAt(valueIndex) is used instead.
		 */
		app.binary.CellValue getValueAt(int valueIndex, int index) {
			CalcData point = getPoint(index);
			if (point.formula != null && point.state != 3)
				return point.getDataPoint(valueIndex);
			return defaultValueAt(valueIndex);
		}
		
		app.binary.CellValue getValueAt0() {
			// The name is read with scaledValues false, whatever plotVisibleOnly says.
			return getPoint(0).fetchDataPoint(0, false);
		}
		
		int getPointCountAt(int index) {
			return getPoint(index).getValueCount();
		}
		
		boolean isVisible() {
			// With plotVisibleOnly set, the series counts as visible only when the first y-value
			// point is visible.
			return !m_fcChart.plotVisibleOnly || getPoint(1).isPointVisible(0);
		}
	
		CharBuffer getDefaultName(int index) {
			return getChartData().getDefaultSeriesName(index);
		}
		
		/**
		 * Without a name formula, stored text is returned only when it differs from the default
		 * name, so an automatic name gives null.
		 */
		String getName(int index, boolean languageBased) {
			String text = getPoint(0).getFormulaText(languageBased);
			if (text == null && !isDefaultName(index))
				text = getNameText();
			return text;
		}
		
		String getNameText() {
			return getPoint(0).getPlainText();
		}
		
		void setText(String text) {
			getPoint(0).setText(text);
		}
	
		/**
		 * Compares the stored name text with the chart's default for this position. After a
		 * recalculating refresh fills an empty name with that default, this returns true.
		 */
		boolean isDefaultName(int index) {
			return getNameText().equals(getDefaultName(index).toString());
		}
	
		/**
		 * Every slot is evaluated again first, so the checks below see fresh values. On
		 * recalculation an empty name gets the default name for seriesIndex, and the x-value slot
		 * is checked for text points.
		 */
		void refresh(boolean recalculating, int seriesIndex) {
			for (short pt = 0; pt < getPointCount(); pt++) {
				CalcData point = getPoint(pt);
				point.refreshData();
				if (recalculating) {
					if (pt == 0) {
						CellValue data = point.data;
						if (data.isEmpty())
							data.setValue(getDefaultName(seriesIndex));
					} else if (pt == 2) {
						point.updateState();
					}
				}
			}
		}
	}
	
	/**
	 * Starts with four single slots, no extra axis titles and no series.
	 */
	ChartRangeData(ChartImpl chart) {
		super(chart);
		formulaData = new CalcData();
		titleData = new CalcData();
		xAxisData = new CalcData();
		yAxisData = new CalcData();
		axisDataList = new SparseArray(calcDataClass != null ? calcDataClass : (calcDataClass = loadClass("sheet.ChartRangeData$CalcData")));
		seriesList = new SparseArray(seriesDataClass != null ? seriesDataClass : (seriesDataClass = loadClass("sheet.ChartRangeData$SeriesData")));
	}
	
	/**
	 * Leaves the fields unset; sharedCopy fills them from the source.
	 */
	protected ChartRangeData(ChartRangeData data, CopyInfo info) {
		super(data, info);
	}
	
	public CopyableContainer sharedNewInstance(CopyInfo info) {
		return new ChartRangeData(this, info);
	}
	
	public void sharedCopy(CopySource source, CopyInfo info) {
		super.sharedCopy(source, info);
		ChartRangeData original = (ChartRangeData) source;
		formulaData = (CalcData) SheetRefs.clone(original.formulaData, info);
		titleData = (CalcData) SheetRefs.clone(original.titleData, info);
		xAxisData = (CalcData) SheetRefs.clone(original.xAxisData, info);
		yAxisData = (CalcData) SheetRefs.clone(original.yAxisData, info);
		axisDataList = (SparseArray) SheetRefs.clone(original.axisDataList, info);
		seriesList = (SparseArray) SheetRefs.clone(original.seriesList, info);
		seriesInRows = original.seriesInRows;
		// Marked dirty so the next validateData evaluates the copied references again.
		dirty = true;
	}
	
	public void addSeries() throws ElementBase {
		// A chart holds at most 255 series; one more throws ElementBase before anything changes.
		if (getSeriesCount() >= 255)
			throw new ElementBase();
		lock();
		seriesList.add(createSeriesData());
		seriesList.shrink();
		invalidate();
		unlock();
	}
	
	public String getAxisTitle(short type, int index) throws SheetErrors {
		lock();
		try {
			// getAxisData throws eGeneric for a type and index pair it does not map.
			return getAxisData(type, index).getDisplayText(false);
		} finally {
			unlock();
		}
	}
	
	public String getAxisTitleLocal(short type, int index) throws SheetErrors {
		lock();
		try {
			return getAxisData(type, index).getDisplayText(true);
		} finally {
			unlock();
		}
	}
	
	/**
	 * Categories live in the x-value slot of the first series and only exist on charts without a
	 * value scale; a slot without a formula gives null.
	 */
	public String getCategoryFormula() throws ElementBase {
		lock();
		try {
			checkCategoryAxis();
			return categoryData().getFormulaText(false);
		} finally {
			unlock();
		}
	}
	
	public String getCategoryFormulaLocal() throws ElementBase {
		lock();
		try {
			checkCategoryAxis();
			return categoryData().getFormulaText(true);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesName(int index) throws SheetErrors {
		lock();
		try {
			return checkedSeries(index).getName(index, false);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesNameLocal(int index) throws SheetErrors {
		lock();
		try {
			return checkedSeries(index).getName(index, true);
		} finally {
			unlock();
		}
	}
	
	public String getTitle() {
		lock();
		String title = titleData.getDisplayText(false);
		unlock();
		return title;
	}
	
	public String getTitleLocal() {
		lock();
		String title = titleData.getDisplayText(true);
		unlock();
		return title;
	}
	
	/**
	 * On value-scale charts the same slot 2 holds the x-values, so checkValueScale guards it
	 * instead of checkCategoryAxis.
	 */
	public String getSeriesXValueFormula(int index) throws SheetErrors, ElementBase {
		lock();
		try {
			checkValueScale();
			return checkedSeries(index).getPoint(2).getFormulaText(false);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesXValueFormulaLocal(int index) throws SheetErrors, ElementBase {
		lock();
		try {
			checkValueScale();
			return checkedSeries(index).getPoint(2).getFormulaText(true);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesYValueFormula(int index) throws SheetErrors {
		lock();
		try {
			return checkedSeries(index).getPoint(1).getFormulaText(false);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesYValueFormulaLocal(int index) throws SheetErrors {
		lock();
		try {
			return checkedSeries(index).getPoint(1).getFormulaText(true);
		} finally {
			unlock();
		}
	}
	
	/**
	 * Slot 3 is only reachable when the chart has size values; otherwise ElementBase is thrown.
	 */
	public String getSeriesSizeValueFormula(int index) throws SheetErrors, ElementBase {
		lock();
		try {
			checkSizeValues();
			return checkedSeries(index).getPoint(3).getFormulaText(false);
		} finally {
			unlock();
		}
	}
	
	public String getSeriesSizeValueFormulaLocal(int index) throws SheetErrors, ElementBase {
		lock();
		try {
			checkSizeValues();
			return checkedSeries(index).getPoint(3).getFormulaText(true);
		} finally {
			unlock();
		}
	}
	
	public short getType() {
		return 0;
	}
	
	public boolean isSeriesInRows() {
		lock();
		boolean inRows = seriesInRows;
		unlock();
		return inRows;
	}
	
	/**
	 * The index is checked before any series is removed.
	 */
	public void removeSeries(int rowOrCol) throws SheetErrors, ElementBase {
		lock();
		try {
			checkSeriesIndex(rowOrCol);
			if (getSeriesCount() < 1)
				throw new ElementBase();
			deleteSeries(rowOrCol);
		} finally {
			unlock();
		}
	}
	
	public void setAxisTitle(short type, int index, String text) throws SheetErrors {
		lock();
		try {
			// Looked up first, so a bad type or index throws before the title orientation is
			// touched.
			CalcData axisData = getAxisData(type, index);
			applyAxisTitleOrientation(type, index);
			axisData.setTextValue(text, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setAxisTitleLocal(short type, int index, String text) throws SheetErrors {
		lock();
		try {
			CalcData axisData = getAxisData(type, index);
			applyAxisTitleOrientation(type, index);
			axisData.setTextValue(text, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setCategoryFormula(String f) throws SheetErrors, ElementBase {
		lock();
		try {
			checkCategoryAxis();
			// Allows a region, a multi-level area and empty text. When there is no first series,
			// categoryData returns a detached slot and the formula is lost.
			categoryData().setFormulaFromText(f, false, true, true, true);
			// Keeps every other series on the same category formula as the first.
			shareCategoryFormula();
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setCategoryFormulaLocal(String f) throws SheetErrors, ElementBase {
		lock();
		try {
			checkCategoryAxis();
			categoryData().setFormulaFromText(f, true, true, true, true);
			shareCategoryFormula();
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setLinkRange(String rangeList, boolean inRows) throws SheetErrors {
		lock();
		try {
			// setLinkRangeInternal swallows parse errors, so a range it cannot use leaves the
			// series unchanged without throwing.
			setLinkRangeInternal(rangeList, inRows, false, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setLinkRangeLocal(String rangeList, boolean inRows) throws SheetErrors {
		lock();
		try {
			setLinkRangeInternal(rangeList, inRows, true, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesName(int index, String name) throws SheetErrors {
		lock();
		try {
			checkedSeries(index).getPoint(0).setTextValue(name, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesNameLocal(int index, String name) throws SheetErrors {
		lock();
		try {
			checkedSeries(index).getPoint(0).setTextValue(name, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setTitle(String text) throws SheetErrors {
		lock();
		try {
			titleData.setTextValue(text, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setTitleLocal(String text) throws SheetErrors {
		lock();
		try {
			titleData.setTextValue(text, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesXValueFormula(int index, String formula) throws SheetErrors, ElementBase {
		lock();
		try {
			checkValueScale();
			// X-values may be a region or empty, but must stay single-level because
			// forOneSeriesOnly is false.
			checkedSeries(index).getPoint(2).setFormulaFromText(formula, false, true, false, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesXValueFormulaLocal(int index, String formula) throws SheetErrors, ElementBase {
		lock();
		try {
			checkValueScale();
			checkedSeries(index).getPoint(2).setFormulaFromText(formula, true, true, false, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesYValueFormula(int index, String formula) throws SheetErrors {
		lock();
		try {
			// Y-values may not be empty: text that parses to no formula throws eBadFormula.
			checkedSeries(index).getPoint(1).setFormulaFromText(formula, false, true, false, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesYValueFormulaLocal(int index, String formula) throws SheetErrors {
		lock();
		try {
			checkedSeries(index).getPoint(1).setFormulaFromText(formula, true, true, false, false);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesSizeValueFormula(int index, String formula) throws SheetErrors, ElementBase {
		lock();
		try {
			checkSizeValues();
			checkedSeries(index).getPoint(3).setFormulaFromText(formula, false, true, false, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setSeriesSizeValueFormulaLocal(int index, String formula) throws SheetErrors, ElementBase {
		lock();
		try {
			checkSizeValues();
			checkedSeries(index).getPoint(3).setFormulaFromText(formula, true, true, false, true);
			invalidate();
		} finally {
			unlock();
		}
	}
	
	public void setDefaults() throws LocalizedException {
		getChartData().chartWizard(393216);
	}
	
	public void getAxisScaleCategoryValues(SparseArray catValues) {
		// Fills catValues with one array per category level, each holding count values.
		CellValue data = categoryData().data;
		int count = getChartData().getCategoryDisplayValueCount();
		if (data.isMultipleLevels(m_fcChart.plotVisibleOnly)) {
			data.getMultiLevelDataPoints(catValues, count, preferColumns(), m_fcChart.plotVisibleOnly);
			// Delete empty levels, starting with the last one, while more than one level remains:
			for (int k = catValues.getSize(); --k >= 0 && catValues.getSize() > 1; ) {
				SparseArray dp = (SparseArray) catValues.getObject(k);
				boolean empty = true;
				// Only the first count points of a level decide whether it is empty.
				for (int n = count; --n >= 0; ) {
					app.binary.CellValue d = (app.binary.CellValue) dp.getObject(n);
					if (d != null && !d.isEmpty()) {
						empty = false;
						break;
					}
				}
				if (empty)
					catValues.delete(k, 1);
			}
		} else {
			// A single level. With no category data every entry is defaultValueAt(n): a count of 3
			// gives the defaults for 0, 1 and 2.
			boolean empty = data.isEmpty();
			setArrayOfArrays(catValues, valueClass != null ? valueClass : (valueClass = loadClass("app.binary.CellValue")), 1);
			SparseArray dp = (SparseArray) catValues.getObject(0);
			dp.setSize(count, true);
			for (int n = count; --n >= 0; )
				dp.setObject(n, empty ? defaultValueAt(n) : data.getDataPoint(n, m_fcChart.plotVisibleOnly, false));
		}
	}
	
	/**
	 * Type 2 has a stored title value only for index 0, and type 0 ignores the index.
	 */
	public app.binary.CellValue getAxisTitleValue(short type, int index) {
		switch (type) {
			case 0:
				return xAxisData.getDataPoint(0);
			case 2:
				return index == 0 ? yAxisData.getDataPoint(0) : null;
			default:
				// Any other type reads the extra axis list, which grows to hold index if needed.
				return getAxisDataAt(index).getDataPoint(0);
		}
	}
	
	public app.binary.CellValue getDataPointValue(int seriesIndex, int index, int dp) {
		// dp picks the slot after the name: 0 gives y-values, 1 x-values and 2 size values, while
		// index is the point within that slot.
		return getSeriesData(seriesIndex).getValueAt(index, 1 + dp);
	}
	
	public int getDataPointCount(int seriesIndex) {
		// The point count is taken from the y-value slot.
		return getSeriesData(seriesIndex).getPointCountAt(1);
	}
	
	public int getSeriesCount() {
		return seriesList.getSize();
	}
	
	public app.binary.CellValue getSeriesNameValue(int index) {
		return getSeriesData(index).getValueAt0();
	}
	
	public app.binary.CellValue getTitleValue() {
		return titleData.getDataPoint(0);
	}
	
	public boolean isDataSeriesVisible(int index) {
		return getSeriesData(index).isVisible();
	}
	
	public void deleteAxisTitle(short type, int index) {
		try {
			// A null text clears the title; errors are ignored.
			setAxisTitle(type, index, null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * No index check is made here; removeSeries checks before calling.
	 */
	public void deleteSeries(int index) {
		// Clear every series name that equals its default series name
		int count = getSeriesCount();
		// A name that equals the default for its current position is emptied, so it is not kept
		// once the positions shift. A recalculating refresh then gives the series the default for
		// its new index.
		for (int k = 0; k < count; k++) {
			SeriesData series = getSeriesData(k);
			if (series.isDefaultName(k))
				series.getDataAt(0).setEmpty();
		}
		
		seriesList.delete(index, 1);
		seriesList.shrink();
		// The plot area drops the same series as well, keeping the two lists in step.
		getPlotArea().removeSeriesFromID(index);
		invalidate();
	}
	
	public void deleteTitle() {
		try {
			setTitle(null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing unless dirty. With a link range, series are rebuilt only when the evaluated
	 * region changes, and a region with no areas leaves no series at all.
	 */
	public void validateData() {
		if (!dirty)
			return;
		
		if (hasFormulaData()) {
			RegionList oldRegion = new RegionList(), newRegion = new RegionList();
			formulaData.data.getRegion(oldRegion);
			formulaData.refreshData();
			formulaData.data.getRegion(newRegion);
			if (!oldRegion.equals(newRegion)) {
				if (!buildSeries(newRegion.m_sheet, newRegion, false))
					seriesList.setSize(0, false);
			}
		}
		
		// Every slot is then evaluated with recalculating set, which fills default names and
		// updates the x-value state.
		resetData(true);
		dirty = false;
	}
	
	/**
	 * The cases fall through. Type 0 with index 0 gives the x title and type 2 with index 0 the y
	 * title. Type 1, or type 0 or 2 with another index, reads the extra axis list when index is
	 * below the y-axis count: type 0, index 1 with two y axes gives entry 1. Anything else throws
	 * eGeneric.
	 */
	CalcData getAxisData(short type, int index) throws SheetErrors {
		switch (type) {
			case 0:
				if (index == 0)
					return xAxisData;
				// falls through
			case 2:
				if (index == 0)
					return yAxisData;
				// falls through
			case 1:
				if (index >= 0 && index < getPlotArea().getYAxisCount())
					return getAxisDataAt(index);
				break;
		}
	
		throw new SheetErrors(SheetErrors.eGeneric);
	}
	
	void applyAxisTitleOrientation(short type, int index) {
		Axis3 axis = getPlotArea().getAxisImpl(type, index);
		// Only a vertical axis whose title is not visible yet is switched from automatic to fixed
		// orientation type 2, so a title already shown keeps its orientation.
		if (axis.isVertical() && !axis.m_title.isVisible()) {
			TextStyle ts = axis.m_title.m_textStyle;
			ts.setOrientationAuto(false);
			ts.setOrientationType(2);
		}
	}
	
	SeriesData checkedSeries(int index) throws SheetErrors {
		checkSeriesIndex(index);
		return getSeriesData(index);
	}
	
	void checkCategoryAxis() throws ElementBase {
		if (isValueScale())
			throw new ElementBase();
	}
	
	void checkSizeValues() throws ElementBase {
		if (!hasSizeValues())
			throw new ElementBase();
	}
	
	void checkValueScale() throws ElementBase {
		if (!isValueScale())
			throw new ElementBase();
	}
	
	void checkSeriesIndex(int index) throws SheetErrors {
		if (index < 0 || index >= getSeriesCount())
			throw new SheetErrors(SheetErrors.eGeneric);
	}
	
	/**
	 * forRecalc true lets addAreaSeries pick the series direction from the shape of the selection.
	 */
	void applyFormat(Selection sel) {
		buildSeries(getSheet2(), sel, true);
		invalidate();
	}
	
	ChartDataSource asSeries() {
		return super.asSeries();
	}
	
	Formula toFormula(Worksheet sheet, CellRange2 range) {
		return getCalcEngine().areaToFormula(sheet, sheet.m_book, range);
	}
	
	/**
	 * All modes require the same sheet. Mode 0 compares point counts. Mode 1 holds when data1
	 * starts one row above data2 in the same column, for example B2 and B3, and mode 2 when it
	 * starts one column to the left in the same row. Only the top-left corners are compared.
	 */
	boolean isAdjacent(CellValue data1, CellValue data2, short mode) {
		if (data1.getSheet() != data2.getSheet())
			return false;
		switch (mode) {
			case 0:
				return data1.getDataPointCount(m_fcChart.plotVisibleOnly, false) == data2.getDataPointCount(m_fcChart.plotVisibleOnly, false);
			case 1:
				return data1.getRow1() == data2.getRow1() - 1 && data1.getCol1() == data2.getCol1();
			case 2:
				return data1.getCol1() == data2.getCol1() - 1 && data1.getRow1() == data2.getRow1();
		}
		return false;
	}
	
	SeriesData createSeriesData() {
		return new SeriesData();
	}
	
	void update() {
		for (int w = 0; w < getSeriesCount(); w++) {
			// w-- makes the loop check the entry that moved into the deleted position; the count
			// is read again on each pass.
			if (getSeriesData(w) == null)
				seriesList.delete(w--, 1);
		}
	}
	
	CalcContext calcContext(boolean languageBased) {
		LockGroup group = getGroup();
		return languageBased ? group.getBasicLocaleInfo() : group.getBasicLocaleInfo(536870912);
	}
	
	CalcData categoryData() {
		// When the first entry is null, a detached CalcData is returned, so anything written to it
		// is lost.
		SeriesData series = firstSeries();
		return series != null ? series.getPoint(2) : new CalcData();
	}
	
	SeriesData firstSeries() {
		return getSeriesData(0);
	}
	
	/**
	 * Walks the slots with formulas in this order: link range, title, x title, y title, extra axes
	 * from last to first, then series from last to first, each with slots 3 down to 0. Only slots
	 * with a formula are counted. If just the title and the y-values of series 0 have formulas,
	 * index 0 gives the title, 1 the y-values and 2 null. getDataRefAt and getDepth must keep the
	 * same order.
	 */
	Formula getFormulaAt(int index) {
		int element = 0;
		if (hasFormulaData()) {
			if (element++ == index)
				return formulaData.formula;
		}
		if (titleData.hasFormula()) {
			if (element++ == index)
				return titleData.formula;
		}
		if (xAxisData.hasFormula()) {
			if (element++ == index)
				return xAxisData.formula;
		}
		if (yAxisData.hasFormula()) {
			if (element++ == index)
				return yAxisData.formula;
		}
		for (int w = axisDataList.getSize(); --w >= 0; ) {
			Formula f = getAxisDataAt(w).formula;
			if (f != null) {
				if (element++ == index)
					return f;
			}
		}
		for (int k = getSeriesCount(); --k >= 0; ) {
			SeriesData series = getSeriesData(k);
			for (int w = series.getPointCount(); --w >= 0; ) {
				Formula f = series.getFormulaAt(w);
				if (f != null) {
					if (element++ == index)
						return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same walk as getFormulaAt, returning the holder, so getDataRefAt(i).getFormula() matches
	 * getFormulaAt(i).
	 */
	FormulaHolder getDataRefAt(int index) {
		int element = 0;
		if (hasFormulaData()) {
			if (element++ == index)
				return formulaData;
		}
		if (titleData.hasFormula()) {
			if (element++ == index)
				return titleData;
		}
		if (xAxisData.hasFormula()) {
			if (element++ == index)
				return xAxisData;
		}
		if (yAxisData.hasFormula()) {
			if (element++ == index)
				return yAxisData;
		}
		for (int w = axisDataList.getSize(); --w >= 0; ) {
			CalcData axisData = getAxisDataAt(w);
			if (axisData.hasFormula()) {
				if (element++ == index)
					return axisData;
			}
		}
		for (int k = getSeriesCount(); --k >= 0; ) {
			SeriesData seriesData = getSeriesData(k);
			for (int w = seriesData.getPointCount(); --w >= 0; ) {
				CalcData calcData = seriesData.getPoint(w);
				if (calcData.hasFormula()) {
					if (element++ == index)
						return calcData;
				}
			}
		}
		return null;
	}
	
	/**
	 * Counts the slots that getFormulaAt and getDataRefAt walk, so valid indexes run from 0 to the
	 * result minus 1.
	 */
	int getDepth() {
		int depth = 0;
		if (hasFormulaData())
			depth++;
		if (titleData.hasFormula())
			depth++;
		if (xAxisData.hasFormula())
			depth++;
		if (yAxisData.hasFormula())
			depth++;
		for (int w = axisDataList.getSize(); --w >= 0; ) {
			if (getAxisDataAt(w).hasFormula())
				depth++;
		}
		for (int k = getSeriesCount(); --k >= 0; ) {
			SeriesData series = getSeriesData(k);
			for (int w = series.getPointCount(); --w >= 0; ) {
				if (series.getFormulaAt(w) != null)
					depth++;
			}
		}
		return depth;
	}
	
	/**
	 * Without a link formula, the series are merged into one rectangle. Null is returned as soon
	 * as a series cannot be merged, and seriesInRows changes only on success.
	 */
	String formulaText(boolean languageBased) {
		if (hasFormulaData())
			return formulaData.getFormulaText(languageBased);
		
		validateData();
		CellRange2 range = new CellRange2();
		CellValue prev = null;
		Worksheet sheet = getSheet2();
		boolean inRows = seriesInRows;
		
		for (int k = 0, seriesCount = getSeriesCount(); k < seriesCount; k++) {
			SeriesData series = getSeriesData(k);
			// On value-scale charts, per-series x or size formulas cannot come from one range.
			if (isValueScale() && (series.getFormulaAt(2) != null || series.getFormulaAt(3) != null))
				return null;
			
			CellValue value = series.getDataAt(1);
			if (!value.isCell() && !value.isArea())
				return null;
			
			if (k == 0) {
				value.getArea(range);
				sheet = value.getSheet();
				// A single cell, or an area no taller than it is wide, starts out as in rows: a
				// 1-row by 5-column area gives true.
				inRows = value.isCell() || value.getRowCount() <= value.getColCount();
				// If we have the x-values available, try to include them as well:
				if (!isValueScale() && series.getFormulaAt(2) != null) {
					CellValue xValues = series.getDataAt(2);
					if (!xValues.isCell() && !xValues.isArea())
						return null;
					if (!isAdjacent(xValues, value, (short) 0))
						return null;
					// X-values directly above the first series widen the range upward by one row;
					// directly to its left, by one column.
					if (isAdjacent(xValues, value, (short) 1)) {
						range.setRow1(range.getRow1() - 1);
						inRows = true;
					} else if (isAdjacent(xValues, value, (short) 2)) {
						range.setCol1(range.getCol1() - 1);
						inRows = false;
					} else {
						return null;
					}
				}
			} else {
				// Each later series must match the point count of the one before and sit directly
				// below it or to its right. Rows B2:E2 then B3:E3 grow row2 by one, in rows.
				if (!isAdjacent(prev, value, (short) 0))
					return null;
				if (isAdjacent(prev, value, (short) 1)) {
					range.setRow2(range.getRow2() + 1);
					inRows = true;
				} else if (isAdjacent(prev, value, (short) 2)) {
					range.setCol2(range.getCol2() + 1);
					inRows = false;
				} else {
					return null;
				}
			}
			// If we also have the label (series name), try to include it as well:
			if (series.getFormulaAt(0) != null) {
				CellValue label = series.getDataAt(0);
				if (!label.isCell())
					return null;
				if (isAdjacent(label, value, (short) 1)) {
					if (k == 0)
						range.setRow1(range.getRow1() - 1);
					inRows = false;
				} else if (isAdjacent(label, value, (short) 2)) {
					if (k == 0)
						range.setCol1(range.getCol1() - 1);
					inRows = true;
				} else {
					return null;
				}
			} else if (!series.isDefaultName(k)) {
				return null;
			}
			prev = value;
		}
		
		seriesInRows = inRows;
		return unparseFormula(toFormula(sheet, range), languageBased).toString();
	}
	
	SeriesData getSeriesData(int index) {
		return (SeriesData) seriesList.getObject(index);
	}
	
	/**
	 * Places a series read from a file at its index, growing the list as needed.
	 */
	void setSeriesData(SeriesData data, int index) {
		// Grows the list so index exists before the entry is set.
		if (index >= seriesList.getSize())
			seriesList.setSize(index + 1, true);
		seriesList.setObject(index, data);
	}
	
	CalcData getAxisDataAt(int index) {
		// New entries are created by ensureAxisDataSize, so the returned slot is never null for a
		// non-negative index.
		if (index >= axisDataList.getSize())
			ensureAxisDataSize(index + 1);
		return (CalcData) axisDataList.getObject(index);
	}
	
	/**
	 * Each area votes: wider than tall counts for columns, taller than wide for rows, square for
	 * neither. Ties favour columns. Two 1-row by 5-column series and one 5-row by 1-column series
	 * give 2 to 1, so true.
	 */
	boolean preferColumns() {
		int colCount = 0, rowCount = 0;
		for (int k = 0, count = getSeriesCount(); k < count; k++) {
			CellValue data = getSeriesData(k).getDataAt(1);
			if (data.isArea()) {
				int rows = data.getRowCount(), cols = data.getColCount();
				if (cols > rows)
					colCount++;
				else if (rows > cols)
					rowCount++;
			} else if (data.isRegion()) {
				RegionList region = data.getRegion();
				for (int w = 0, areaCount = region.getAreaCount(); w < areaCount; w++) {
					CellRange2 area = region.getArea(w);
					int rows = area.getNrRows(), cols = area.getNrCols();
					if (cols > rows)
						colCount++;
					else if (rows > cols)
						rowCount++;
				}
			}
		}
		return colCount >= rowCount;
	}
	
	/**
	 * A null cell fails. A cell that is not a number, such as text, passes, and a number passes
	 * only when its value format type is 3 or 4.
	 */
	boolean isValidCategoryCell(FormattedCell cell) {
		if (cell == null)
			return false;
		if (cell.isNumber()) {
			short type = cell.getValueFormat().getType();
			if (type != 3 && type != 4)
				return false;
		}
		return true;
	}
	
	boolean hasFormulaData() {
		return formulaData.hasFormula();
	}
	
	boolean allCellsValid(CellRange2 area, Worksheet2 sheet) {
		int cols = area.getNrCols(), rows = area.getNrRows();
		int maxItemCount = getChartData().getMaxDataPointCountAllowed();
		// Only the first maxItemCount columns and rows of larger areas are checked
		cols = Math.min(cols, maxItemCount);
		rows = Math.min(rows, maxItemCount);
		for (int column = 0; column < cols; column++) {
			for (int row = 0; row < rows; row++) {
				if (!isValidCategoryCell(sheet.getCell(area.getRow1() + row, area.getCol1() + column)))
					return false;
			}
		}
		return true;
	}
	
	CellValue evaluateFormula(Formula f) {
		return getCalcEngine().evaluate(f, getSheet2(), 0, 0, false);
	}
	
	Formula parseFormula(String text, boolean languageBased) throws SheetErrors {
		return getCalcEngine().parse(text, getBook(), getSheet2(), 0, 0, 3211264, null, calcContext(languageBased));
	}
	
	/**
	 * An empty list returns false and leaves the current series untouched. Otherwise all series
	 * are replaced by those built from each area. Only the first area makes the category formula;
	 * later areas reuse the first series' one.
	 */
	boolean buildSeries(Worksheet sheet, AreaList areas, boolean forRecalc) {
		boolean hasData = false;
		int count = areas.getAreaCount();
		if (count > 0) {
			getBook().checkRecalc();
			seriesList.setSize(0, false);
			for (int k = 0; k < count; k++)
				addAreaSeries(sheet, areas.getAreaConst(k), k == 0, forRecalc);
			
			// Values are evaluated before the checks below, because isAdjacent counts evaluated
			// points.
			resetData(false);
			// On a category chart with no category formula and several series of equal length, the
			// first series whose cells all pass isValidCategoryCell is removed, and its y formula
			// becomes every remaining series' x formula. Three equal columns, the first holding
			// only text, become two series that share it as categories.
			if (!isValueScale() && getSeriesCount() > 0 && firstSeries().getFormulaAt(2) == null) {
				int seriesCount = getSeriesCount();
				if (seriesCount > 1) {
					boolean adjacent = true;
					for (int k = 1; k < seriesCount; k++) {
						if (!isAdjacent(getSeriesData(k).getDataAt(1), getSeriesData(k - 1).getDataAt(1), (short) 0)) {
							adjacent = false;
							break;
						}
					}
					// When all series have the same number of data points, the first series
					// whose cells all hold category values becomes the x-values of the others.
					if (adjacent) {
						for (int k = 0; k < seriesCount; k++) {
							SeriesData series = getSeriesData(k);
							CellValue data = series.getDataAt(1);
							CellRange2 range = new CellRange2();
							data.getArea(range);
							if (allCellsValid(range, sheet)) {
								Formula f = series.getFormulaAt(1);
								seriesList.delete(k, 1);
								for (int i = 0, numSeries = getSeriesCount(); i < numSeries; i++)
									getSeriesData(i).setFormulaAt(2, f);
								break;
							}
						}
					}
				}
			}
			seriesList.shrink();
			hasData = true;
		}
		return hasData;
	}
	
	void addAreaSeries(Worksheet sheet, CellRange3 area, boolean first, boolean forRecalc) {
		CellRange2 data = new CellRange2(area);
		boolean rows = data.isWholeRows();
		boolean cols = data.isWholeCols();
	
		// Whole rows or columns are clipped to the sheet's active range, and an area outside that
		// range adds nothing. With forRecalc, whole columns mean series in columns; clearing
		// forRecalc then skips the shape test below.
		if (rows || cols) {
			CellRange2 limit = new CellRange2();
			sheet.getActiveRange(limit);
			if (data.intersect(limit)) {
				if (forRecalc) {
					forRecalc = false;
					seriesInRows = !cols;
				}
			} else {
				return;
			}
		}
		
		CellRange2 catData = null;
		CellRange2 nameData = null;
	
		// A multi-cell area may give up its first column as categories (colCats) and its first row
		// as names (rowNames). An empty top-left cell takes both, where the area has more than one
		// column and more than one row respectively. Otherwise, with several rows and columns, the
		// top-right cell decides the first row and the bottom-left cell the first column. A single
		// row is tested by its top-left cell for colCats, and a single column by the same cell for
		// rowNames.
		if (!data.isSingleCell()) {
			boolean colCats = false;
			boolean rowNames = false;
			boolean multiCols = data.getNrRows() > 1;
			boolean multiRows = data.getNrCols() > 1;
			FormattedCell cell = sheet.getCell(data.getRow1(), data.getCol1());
			if (cell == null || cell.isEmpty()) {
				colCats = multiRows;
				rowNames = multiCols;
			} else if (multiRows) {
				if (multiCols) {
					rowNames = isValidCategoryCell(sheet.getCell(data.getRow1(), data.getCol2()));
					colCats = isValidCategoryCell(sheet.getCell(data.getRow2(), data.getCol1()));
				} else {
					colCats = isValidCategoryCell(cell);
				}
			} else {
				rowNames = isValidCategoryCell(cell);
			}
	
			if (colCats) {
				if (rowNames) {
					// A1:C4 with A1 empty gives categories A2:A4, names B1:C1 and values B2:C4.
					catData = new CellRange2(data.getRow1() + 1, data.getCol1(), data.getRow2(), data.getCol1());
					nameData = new CellRange2(data.getRow1(), data.getCol1() + 1, data.getRow1(), data.getCol2());
					data.setRow1(data.getRow1() + 1);
					data.setCol1(data.getCol1() + 1);
				} else {
					catData = new CellRange2(data.getRow1(), data.getCol1(), data.getRow2(), data.getCol1());
					data.setCol1(data.getCol1() + 1);
				}
			} else if (rowNames) {
				nameData = new CellRange2(data.getRow1(), data.getCol1(), data.getRow1(), data.getCol2());
				data.setRow1(data.getRow1() + 1);
			}
		}
	
		// Series per column by default. With forRecalc, the data is in rows when it has no more
		// rows than columns: values B2:C4 are 3 rows by 2 columns, so they give two column series.
		int seriesCount = data.getNrCols();
		int dataPointCount = data.getNrRows();
		if (forRecalc)
			seriesInRows = dataPointCount <= seriesCount;
		// In rows, the first row holds the categories and the first column the names, and there is
		// one series per row.
		if (seriesInRows) {
			CellRange2 temp = catData;
			catData = nameData;
			nameData = temp;
			seriesCount = dataPointCount;
		}
	
		CellRange2 temp = new CellRange2();
		for (int k = 0; k < seriesCount; k++) {
			SeriesData series = createSeriesData();
			seriesList.add(series);
			if (seriesInRows)
				temp.set(data.getRow1() + k, data.getCol1(), data.getRow1() + k, data.getCol2());
			else
				temp.set(data.getRow1(), data.getCol1() + k, data.getRow2(), data.getCol1() + k);
			series.setFormulaAt(1, toFormula(sheet, temp));
	
			// Each name is a single cell, stepped k along the name range in the series direction.
			if (nameData != null) {
				int row1 = nameData.getRow1(), col1 = nameData.getCol1();
				if (seriesInRows)
					row1 += k;
				else
					col1 += k;
				temp.set(row1, col1);
				series.setFormulaAt(0, toFormula(sheet, temp));
			}
	
			if (catData != null) {
				// Later areas reuse the x formula the first series got from the first area.
				Formula f = first ? toFormula(sheet, catData) : firstSeries().getFormulaAt(2);
				series.setFormulaAt(2, f);
			}
		}
	}
	
	void clearState() {
		invalidate();
	}
	
	/**
	 * Titles first, then every extra axis title, then every series.
	 */
	void resetData(boolean recalculating) {
		titleData.refreshData();
		xAxisData.refreshData();
		yAxisData.refreshData();
		for (int w = 0, size = axisDataList.getSize(); w < size; w++)
			getAxisDataAt(w).refreshData();
		
		refreshSeries(seriesList, recalculating);
	}
	
	void refreshSeries(SparseArray list, boolean recalculating) {
		for (int w = 0, size = list.getSize(); w < size; w++) {
			SeriesData series = (SeriesData) list.getObject(w);
			// The list position is the index used for default names.
			series.refresh(recalculating, w);
		}
	}
	
	/**
	 * A SheetErrors from parsing or building is swallowed, and a result that is not a region is
	 * ignored.
	 */
	void setLinkRangeInternal(String formulaText, boolean inRows, boolean languageBased, boolean force) throws SheetErrors {
		try {
			Formula f = parseFormula(formulaText, languageBased);
			if (f != null) {
				CellValue value = evaluateFormula(f);
				RegionList region = new RegionList();
				if (value.getRegion(region)) {
					boolean oldInRows = seriesInRows;
					// Set before building because addAreaSeries reads it when forRecalc is false;
					// it is restored if nothing was built.
					seriesInRows = inRows;
					if (buildSeries(region.m_sheet, region, false)) {
						// The range is kept only when force is set. Otherwise the slot is emptied,
						// so validateData will not rebuild from it and formulaText derives the
						// range from the series.
						formulaData.setFormula(force ? f : null);
						formulaData.refreshData();
					} else {
						seriesInRows = oldInRows;
					}
					return;
				}
			}
		} catch (SheetErrors err) {
		}
	}
	
	void setSeriesAt(SeriesData series, int index) {
		int count = getSeriesCount();
		// Never overwrites: an index past the end grows the list, a null entry is filled, and a
		// taken entry sends the series to the end. With 3 series and index 1 taken, it goes to
		// index 3.
		if (index >= count) {
			seriesList.setSize(index + 1, true);
			seriesList.setObject(index, series);
		} else {
			if (getSeriesData(index) == null)
				seriesList.setObject(index, series);
			else
				setSeriesAt(series, count);
		}
	}
	
	void ensureAxisDataSize(int size) {
		int oldSize = axisDataList.getSize();
		// New entries get fresh slots. When shrinking, the loop does not run.
		if (oldSize != size) {
			axisDataList.setSize(size, true);
			for (int w = oldSize; w < size; w++)
				axisDataList.setObject(w, new CalcData());
		}
	}
	
	/**
	 * Series 1 onward get the first series' category formula, and their old values are emptied
	 * until the next refresh.
	 */
	void shareCategoryFormula() {
		int count = getSeriesCount();
		Formula f = categoryData().formula;
		for (int k = 1; k < count; k++)
			getSeriesData(k).getPoint(2).setFormula(f);
	}
	
	CharBuffer unparseFormula(Formula f, boolean languageBased) {
		// A null formula gives null, which getFormulaText passes on as null text.
		return f != null ? getCalcEngine().unparse(f, getBook(), null, 0, 0, calcContext(languageBased)) : null;
	}
	
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError that keeps the lookup failure as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
