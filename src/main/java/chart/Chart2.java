/*
 * Declares the whole property surface of a chart without implementing any of it: listener and undo
 * hooks, axis scale, tick and grid settings, series, data point, data label, legend, trend-line
 * and error-bar accessors, 3-D and print settings, and a group of uses queries. Nearly every
 * property is a getter and setter pair by name, where the setter takes the same indices as the
 * getter followed by the new value. The interface holds no state of its own. Implementations
 * decide what each index refers to and when each declared exception is raised.
 */
package chart;

import view.UndoableChange;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.ProcessingException;
import app.binary.CalcContext;
import app.drawing.DrawingModel;

/**
 * Most chart properties come as overload pairs. A short form takes no indices, and a long form
 * names an axis by (axisType, axisGroup) or an element by series, point, trend-line or
 * legend-entry index. Which element a short form acts on is left to the implementation. Most
 * accessors declare the checked LocalizedException, so callers must catch or rethrow it.
 */
public interface Chart2 extends ChartObject {
   /**
    * Chart listeners and view listeners are registered through separate methods with different
    * parameter types, ChartListener here and ChartListener2 for addViewListener, and each kind has
    * its own remove method.
    */
   public void addChartListener(ChartListener listener);

   /**
    * Both forms return an int; the series form takes the same seriesIndex that the two-index
    * trend-line accessors take first.
    */
   public int addTrendLine() throws LocalizedException;

   public int addTrendLine(int seriesIndex) throws LocalizedException;

   public void addViewListener(ChartListener2 listener);

   /**
    * Returns a Chart2, unlike getChart, which returns the separate Chart type.
    */
   public Chart2 cloneWithModelSource();

   /**
    * Takes no arguments and declares no exception; the DataPointFormat it returns is the type
    * every format setter here accepts.
    */
   public DataPointFormat createFormat();

   public MaxSizeRect createCoordinateSystem();

   /**
    * The UndoableChange it returns has the type fireUndoableEdit takes, and wantsUndoableEdit is a
    * separate boolean query; none of the three declares an exception.
    */
   public UndoableChange createUndoableEdit(String type);

   /**
    * A final modifier on an interface parameter is not part of the method signature, so
    * implementations need not repeat it.
    */
   public void fireUndoableEdit(final UndoableChange edit);

   public boolean wantsUndoableEdit();

   /**
    * Unlike BackDrop.delete, this declares LocalizedException.
    */
   public void delete() throws LocalizedException;

   /**
    * Read with no argument or with a seriesIndex alone; in the setters a lone int is the value
    * instead.
    */
   public int get3DSeriesNumSides() throws LocalizedException;

   public int get3DSeriesNumSides(int seriesIndex) throws LocalizedException;

   public int get3DSeriesTopRatio() throws LocalizedException;

   public int get3DSeriesTopRatio(int seriesIndex) throws LocalizedException;

   /**
    * Axis-qualified overloads take axisType as a short and axisGroup as an int. Java does not
    * narrow an int literal to short in a method call, so a call needs an explicit cast, e.g.
    * getAxisFormat((short) 1, 0). Passing a plain 1 does not compile.
    */
   public DataPointFormat getAxisFormat(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Comes in the no-argument and axis-qualified forms; the setters add the ratio as the last int,
    * after axisType and axisGroup.
    */
   public int getAxisLengthRatio() throws LocalizedException;

   public int getAxisLengthRatio(short axisType, int axisGroup)
      throws LocalizedException;

   public double getAxisScaleIntersection() throws LocalizedException;

   public double getAxisScaleIntersection(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Major and minor divisions are int counts, while major and minor units are double values.
    */
   public int getAxisScaleMajorDivisions() throws LocalizedException;

   public int getAxisScaleMajorDivisions(short axisType, int axisGroup)
      throws LocalizedException;

   public double getAxisScaleMajorUnit() throws LocalizedException;

   public double getAxisScaleMajorUnit(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Returns int, while getAxisScaleMajorUnitType returns short; these types match the interval
    * and unit parameters of setAxisScaleMajorUnitAndInterval.
    */
   public int getAxisScaleMajorUnitInterval() throws LocalizedException;

   public short getAxisScaleMajorUnitType() throws LocalizedException;

   public double getAxisScaleMaximum() throws LocalizedException;

   public double getAxisScaleMaximum(short axisType, int axisGroup)
      throws LocalizedException;

   public double getAxisScaleMinimum() throws LocalizedException;

   public double getAxisScaleMinimum(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Minor divisions and unit mirror the major ones in their types and in their overloads.
    */
   public int getAxisScaleMinorDivisions() throws LocalizedException;

   public int getAxisScaleMinorDivisions(short axisType, int axisGroup)
      throws LocalizedException;

   public double getAxisScaleMinorUnit() throws LocalizedException;

   public double getAxisScaleMinorUnit(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Tick frequency and tick label frequency are separate int settings, each readable with and
    * without axis arguments.
    */
   public int getAxisScaleTickFrequency() throws LocalizedException;

   public int getAxisScaleTickFrequency(short axisType, int axisGroup)
      throws LocalizedException;

   public int getAxisScaleTickLabelFrequency() throws LocalizedException;

   public int getAxisScaleTickLabelFrequency(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Returns short with no argument or with (axisType, axisGroup); setAxisScaleType has a
    * single-short form and a (short, int, short) form.
    */
   public short getAxisScaleType() throws LocalizedException;

   public short getAxisScaleType(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * The unit is read as a short and the interval as an int, the same types
    * setAxisScaleUnitAndInterval takes; both getters exist with and without axis arguments.
    */
   public short getAxisScaleUnit() throws LocalizedException;

   public short getAxisScaleUnit(short axisType, int axisGroup)
      throws LocalizedException;

   public int getAxisScaleUnitInterval() throws LocalizedException;

   public int getAxisScaleUnitInterval(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Axis formats, axis title formats and grid formats have only an axis-qualified getter and
    * setter; no short form is declared for any of them.
    */
   public DataPointFormat getAxisTitleFormat(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Only this no-argument getter is declared; there is no setter for the axis type and no
    * axis-qualified overload.
    */
   public short getAxisType() throws LocalizedException;

   public int getBarGapRatio();

   /**
    * Declares no exception while setBarGapRatioBetweenCategories declares LocalizedException, the
    * same split as getBarGapRatio and its setter.
    */
   public int getBarGapRatioBetweenCategories();

   public int getBubbleSize();

   /**
    * Returns the Chart type rather than Chart2.
    */
   public Chart getChart();

   /**
    * Chart-wide format getters such as this one declare no exception, while each matching setter
    * declares LocalizedException.
    */
   public DataPointFormat getChartFormat();

   /**
    * Declares LocalizedException, unlike other no-argument getters of chart-wide objects such as
    * getChartModel3D and getDataSource.
    */
   public GroupSettings getChartGroup() throws LocalizedException;

   public Chart3DOptions getChartModel3D();

   /**
    * Returns a plain Object, so a caller must cast it to whatever type the implementation uses.
    */
   public Object getChartModelLink();

   public DataPointFormat getChartTitleFormat();

   public short getChartType();

   /**
    * The view is read and set through a plain pair with no checked exception on either side.
    */
   public ChartView getChartView();

   public void setChartView(ChartView view);

   /**
    * Here the single int is a point index, unlike getSeriesFormat(int) and getDataPointCount(int),
    * where it is a series index. A series index is only given in the two-argument overload, and it
    * comes first there.
    */
   public DataPointFormat getDataLabelFormat(int pointIndex)
      throws LocalizedException;

   public DataPointFormat getDataLabelFormat(int seriesIndex, int pointIndex)
      throws LocalizedException;

   public DataPointFormat getDataLabelLinesFormat();

   public String getDataLabelText() throws LocalizedException;

   public String getDataLabelText(int seriesIndex, int pointIndex)
      throws LocalizedException;

   /**
    * Both forms declare LocalizedException, while getSeriesCount declares none.
    */
   public int getDataPointCount() throws LocalizedException;

   public int getDataPointCount(int seriesIndex) throws LocalizedException;

   public int getDataPointExplosion() throws LocalizedException;

   public int getDataPointExplosion(int seriesIndex, int pointIndex)
      throws LocalizedException;

   /**
    * Only the two-index form is declared, series first; there is no single-index or no-argument
    * overload, and setDataPointFormat has the same shape.
    */
   public DataPointFormat getDataPointFormat(int seriesIndex, int pointIndex)
      throws LocalizedException;

   /**
    * Takes a formula string rather than an index and returns an array of names.
    */
   public String[] getDataPointNames(String formula) throws LocalizedException;

   /**
    * Declared next to getModelSource, which returns the different type ChartHost; neither declares
    * an exception.
    */
   public ChartDataSource getDataSource();

   public ChartHost getModelSource();

   public int getDoughnutPercent();

   public DataPointFormat getDownBarsFormat();

   /**
    * hasDrawing is a separate boolean query for the drawing; neither it nor this getter declares
    * an exception.
    */
   public DrawingModel getDrawing();

   public DataPointFormat getDropLinesFormat();

   /**
    * Error-bar type has only this getter and no setter, while source, value, tee-top and
    * visibility each have a setter keyed by valueIndex.
    */
   public short getErrorBarsType() throws LocalizedException;

   public short getErrorBarsSource(short valueIndex) throws LocalizedException;

   public double getErrorBarsValue(short valueIndex) throws LocalizedException;

   /**
    * This chart-wide explosion is separate from getDataPointExplosion, which has no-argument and
    * (series, point) forms and declares LocalizedException where this does not.
    */
   public int getExplosion();

   public DataPointFormat getHighLowLinesFormat();

   public DataPointFormat getLegendFormat();

   /**
    * The entry index is an int like the series and point indices, so only the method name tells
    * them apart.
    */
   public DataPointFormat getLegendItemFormat(int entryIndex)
      throws LocalizedException;

   /**
    * Legend and series names come back as String arrays without a checked exception, while
    * getSeriesName for one series declares LocalizedException.
    */
   public String[] getLegendNames();

   public short getLegendPlacement();

   /**
    * This is paired by name with releaseLock. Neither method returns a value or declares an
    * exception, so the caller alone tracks whether a release is owed, for example in a finally
    * block.
    */
   public void getLock();

   public DataPointFormat getMajorGridFormat(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * The tick-length getters and setters are the only accessors here that also declare
    * ProcessingException, so callers must handle it besides LocalizedException.
    */
   public int getMajorTickLength()
      throws ProcessingException, LocalizedException;

   public int getMajorTickLength(short axisType, int axisGroup)
      throws ProcessingException, LocalizedException;

   /**
    * The style is a short; in the setter's one-argument form that short is the style, while its
    * three-argument form starts with the short axisType.
    */
   public short getMajorTickStyle() throws LocalizedException;

   public short getMajorTickStyle(short axisType, int axisGroup)
      throws LocalizedException;

   public DataPointFormat getMinorGridFormat(short axisType, int axisGroup)
      throws LocalizedException;

   public int getMinorTickLength()
      throws ProcessingException, LocalizedException;

   public int getMinorTickLength(short axisType, int axisGroup)
      throws ProcessingException, LocalizedException;

   public short getMinorTickStyle() throws LocalizedException;

   public short getMinorTickStyle(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * No exception is declared here, but setPlotEmptyValuesType declares LocalizedException.
    */
   public short getPlotEmptyValuesType();

   public DataPointFormat getPlotFormat();

   public double getPrintBottomMargin();

   public double getPrintLeftMargin();

   /**
    * Paper size and print size are short, while the print scale is int.
    */
   public short getPrintPaperSize();

   public double getPrintRightMargin();

   public int getPrintScale();

   public short getPrintSize();

   public double getPrintTopMargin();

   /**
    * getSelection returns SelectionState3 while getUIHelper returns SelectionState2, so the two
    * results are different types; setSelection declares LocalizedException and getSelection does
    * not.
    */
   public SelectionState3 getSelection();

   public DataPointFormat getSelectionFormat() throws LocalizedException;

   public int getSeriesCount();

   public int getSeriesDisplayOrder() throws LocalizedException;

   public int getSeriesDisplayOrder(int seriesIndex) throws LocalizedException;

   public DataPointFormat getSeriesFormat(int seriesIndex)
      throws LocalizedException;

   /**
    * Both take no arguments and declare LocalizedException.
    */
   public int getSeriesIndex() throws LocalizedException;

   public int getDataPointIndex() throws LocalizedException;

   public DataPointFormat getSeriesLinesFormat();

   public String getSeriesName(int seriesIndex) throws LocalizedException;

   public String[] getSeriesNames();

   /**
    * The setters are setSeriesType(short) and setSeriesType(int, short), with the type last; the
    * forms differ both in count and in the type of the first parameter.
    */
   public short getSeriesType() throws LocalizedException;

   public short getSeriesType(int seriesIndex) throws LocalizedException;

   public int getSeriesYAxisIndex() throws LocalizedException;

   public int getSeriesYAxisIndex(int seriesIndex) throws LocalizedException;

   public int getStartAngle();

   public short getTickLabelPosition() throws LocalizedException;

   public short getTickLabelPosition(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Trend-line accessors come in a no-argument form and a (seriesIndex, trendLineIndex) form;
    * getTrendLineCount, addTrendLine and removeTrendLine also take a seriesIndex alone.
    */
   public int getTrendLineCount() throws LocalizedException;

   public int getTrendLineCount(int seriesIndex) throws LocalizedException;

   /**
    * Forecasts and the intercept are double, while order and period are int and the type is short.
    */
   public double getTrendLineForecastBackward() throws LocalizedException;

   public double getTrendLineForecastBackward(int seriesIndex,
      int trendLineIndex) throws LocalizedException;

   public double getTrendLineForecastForward() throws LocalizedException;

   public double getTrendLineForecastForward(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public DataPointFormat getTrendLineFormat(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public double getTrendLineIntercept() throws LocalizedException;

   public double getTrendLineIntercept(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public int getTrendLineOrder() throws LocalizedException;

   public int getTrendLineOrder(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public int getTrendLinePeriod() throws LocalizedException;

   public int getTrendLinePeriod(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public String getTrendLineText() throws LocalizedException;

   public String getTrendLineText(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public short getTrendLineType() throws LocalizedException;

   public short getTrendLineType(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public SelectionState2 getUIHelper();

   public DataPointFormat getUpBarsFormat();

   /**
    * Declares no exception, while setYAxisCount declares LocalizedException.
    */
   public int getYAxisCount();

   /**
    * Unlike the other index-taking getters, this declares no checked exception, so a failure
    * cannot reach the caller as LocalizedException.
    */
   public String[] getValueFormats(int index, CalcContext context);

   public boolean hasDrawing();

   public void initChart();

   /**
    * do3Dimensional and is3Dimensional are separate boolean queries with no arguments;
    * set3Dimensional is paired by name with is3Dimensional, and none of the three declares an
    * exception.
    */
   public boolean do3Dimensional();

   public boolean is3Dimensional();

   /**
    * Selection permission and antialiasing are plain boolean getter and setter pairs that declare
    * no exception.
    */
   public boolean isAllowSelections();

   public boolean isAntialiasing();

   /**
    * No setter is declared for this flag; unexplode, which takes no arguments and declares no
    * exception, is declared instead.
    */
   public boolean isAnyExploded();

   public boolean isAutomaticLayout();

   public boolean isAxisAdjacentVisible() throws LocalizedException;

   public boolean isAxisAdjacentVisible(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Auto base unit has only the no-argument getter and setter; no axis-qualified overload is
    * declared for either.
    */
   public boolean isAxisScaleAutoBaseUnit() throws LocalizedException;

   public boolean isAxisScaleAutoMajorUnit() throws LocalizedException;

   public boolean isAxisScaleAutoMajorUnit(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Auto flags for the whole scale, its maximum, minimum, major unit and minor unit each come
    * with and without axis arguments, and their setters put the boolean last.
    */
   public boolean isAxisScaleAutomatic() throws LocalizedException;

   public boolean isAxisScaleAutomatic(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * No setter for this flag alone is declared, so it can only be written together with the value
    * through setAxisScaleIntersection.
    */
   public boolean isAxisScaleAutomaticIntersection() throws LocalizedException;

   public boolean isAxisScaleAutomaticIntersection(short axisType,
      int axisGroup) throws LocalizedException;

   public boolean isAxisScaleAutoTickLabelFrequency() throws LocalizedException;

   public boolean isAxisScaleAutoMaximum() throws LocalizedException;

   public boolean isAxisScaleAutoMaximum(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisScaleAutoMinimum() throws LocalizedException;

   public boolean isAxisScaleAutoMinimum(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisScaleAutoMinorUnit() throws LocalizedException;

   public boolean isAxisScaleAutoMinorUnit(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisScaleCrossBetween() throws LocalizedException;

   public boolean isAxisScaleCrossBetween(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisScaleCrossMax() throws LocalizedException;

   public boolean isAxisScaleCrossMax(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisScaleLogarithmic() throws LocalizedException;

   public boolean isAxisScaleLogarithmic(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * Only this getter is declared; there is no setter and no axis-qualified overload.
    */
   public boolean isAxisScaleMultipleLevels() throws LocalizedException;

   public boolean isAxisScaleReversed() throws LocalizedException;

   public boolean isAxisScaleReversed(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isAxisVisible() throws LocalizedException;

   public boolean isAxisVisible(short axisType, int axisGroup)
      throws LocalizedException;

   /**
    * No setter for this flag alone exists; it is written along with the text by setDataLabelText.
    */
   public boolean isDataLabelAutomaticText() throws LocalizedException;

   public boolean isDataLabelAutomaticText(int seriesIndex, int pointIndex)
      throws LocalizedException;

   /**
    * The visibility getters for data label lines, drop lines, high-low lines, open-close bars and
    * series lines declare no exception.
    */
   public boolean isDataLabelLinesVisible();

   public boolean isDropLinesVisible();

   /**
    * Error-bar flags are keyed by a short valueIndex, the same index getErrorBarsSource and
    * getErrorBarsValue take.
    */
   public boolean isErrorBarsTeeTop(short valueIndex) throws LocalizedException;

   public boolean isErrorBarsVisible(short valueIndex)
      throws LocalizedException;

   public boolean isHighLowLinesVisible();

   /**
    * Three levels are declared: no arguments, series only, and series with point. The setters
    * mirror this with the boolean last.
    */
   public boolean isInvertNegative() throws LocalizedException;

   public boolean isInvertNegative(int seriesIndex) throws LocalizedException;

   public boolean isInvertNegative(int seriesIndex, int pointIndex)
      throws LocalizedException;

   public boolean isLegendVisible();

   /**
    * Grid visibility, unlike line visibility, declares LocalizedException in both getter forms and
    * in both setter forms.
    */
   public boolean isMajorGridVisible() throws LocalizedException;

   public boolean isMajorGridVisible(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isMinorGridVisible() throws LocalizedException;

   public boolean isMinorGridVisible(short axisType, int axisGroup)
      throws LocalizedException;

   public boolean isOnScreenPainting();

   public boolean isOpenCloseBarsVisible();

   public boolean isPiesWeighted();

   /**
    * No setter is declared for this flag.
    */
   public boolean isPivotGraph();

   /**
    * These plot flags and their setters declare no exception.
    */
   public boolean isPlotPercent();

   public boolean isPlotStacked();

   public boolean isPlotVisibleValuesOnly();

   /**
    * Print centering, orientation and colour flags are boolean pairs with no checked exception on
    * either side.
    */
   public boolean isPrintHCenter();

   public boolean isPrintLandscape();

   public boolean isPrintNoColor();

   public boolean isPrintVCenter();

   public boolean isSeriesDrawBarsAsLines() throws LocalizedException;

   public boolean isSeriesDrawBarsAsLines(int seriesIndex)
      throws LocalizedException;

   public boolean isSeriesLinesVisible();

   public boolean isSizeWithWindow();

   /**
    * The automatic intercept and automatic text flags have no setters of their own; each is
    * written with its value through setTrendLineIntercept or setTrendLineText.
    */
   public boolean isTrendLineAutomaticIntercept() throws LocalizedException;

   public boolean isTrendLineAutomaticIntercept(int seriesIndex,
      int trendLineIndex) throws LocalizedException;

   public boolean isTrendLineAutomaticText() throws LocalizedException;

   public boolean isTrendLineAutomaticText(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public boolean isTrendLineDisplayEquation() throws LocalizedException;

   public boolean isTrendLineDisplayEquation(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public boolean isTrendLineDisplayRSquared() throws LocalizedException;

   public boolean isTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public boolean isVarySeriesColors();

   public void releaseLock();

   public void removeChartListener(ChartListener listener);

   /**
    * The no-argument and entryIndex forms both declare LocalizedException, as does
    * setLegendItemFormat, while setLegendVisible does not.
    */
   public void removeLegendItem() throws LocalizedException;

   public void removeLegendItem(int entryIndex) throws LocalizedException;

   /**
    * Removal is declared at three levels, from no arguments to a specific series and trend line,
    * mirroring the index pair used by the trend-line getters and setters.
    */
   public void removeTrendLine() throws LocalizedException;

   public void removeTrendLine(int seriesIndex) throws LocalizedException;

   public void removeTrendLine(int seriesIndex, int trendLineIndex)
      throws LocalizedException;

   public void removeViewListener(ChartListener2 listener);

   public void set3Dimensional(boolean is3D);

   /**
    * The single int is the number of sides; the two-int form takes seriesIndex first, and since
    * both are int, swapping them still compiles. set3DSeriesTopRatio has the same layout.
    */
   public void set3DSeriesNumSides(int numSides) throws LocalizedException;

   public void set3DSeriesNumSides(int seriesIndex, int numSides)
      throws LocalizedException;

   public void set3DSeriesTopRatio(int topRatio) throws LocalizedException;

   public void set3DSeriesTopRatio(int seriesIndex, int topRatio)
      throws LocalizedException;

   /**
    * No getter is declared for this flag, and the setter declares no exception.
    */
   public void setAllowFontScale(boolean allowFontScale);

   public void setAllowSelections(boolean allowSelections);

   public void setAntialiasing(boolean antial);

   public void setAutomaticLayout(boolean autoLayout);

   /**
    * Axis visibility setters take the boolean last and declare LocalizedException in both forms,
    * unlike the line and legend visibility setters.
    */
   public void setAxisAdjacentVisible(boolean visible)
      throws LocalizedException;

   public void setAxisAdjacentVisible(short axisType, int axisGroup,
      boolean visible) throws LocalizedException;

   /**
    * The format comes last, after axisType and axisGroup.
    */
   public void setAxisFormat(short axisType, int axisGroup,
      DataPointFormat axisFormat) throws LocalizedException;

   public void setAxisLengthRatio(int ratio) throws LocalizedException;

   public void setAxisLengthRatio(short axisType, int axisGroup, int ratio)
      throws LocalizedException;

   public void setAxisScaleAutoBaseUnit(boolean auto) throws LocalizedException;

   public void setAxisScaleAutoMajorUnit(boolean auto)
      throws LocalizedException;

   public void setAxisScaleAutoMajorUnit(short axisType, int axisGroup,
      boolean auto) throws LocalizedException;

   public void setAxisScaleAutomatic(boolean auto) throws LocalizedException;

   public void setAxisScaleAutomatic(short axisType, int axisGroup, boolean auto)
      throws LocalizedException;

   public void setAxisScaleAutoMaximum(boolean auto) throws LocalizedException;

   public void setAxisScaleAutoMaximum(short axisType, int axisGroup,
      boolean auto) throws LocalizedException;

   public void setAxisScaleAutoMinimum(boolean auto) throws LocalizedException;

   public void setAxisScaleAutoMinimum(short axisType, int axisGroup,
      boolean auto) throws LocalizedException;

   public void setAxisScaleAutoMinorUnit(boolean auto)
      throws LocalizedException;

   public void setAxisScaleAutoMinorUnit(short axisType, int axisGroup,
      boolean auto) throws LocalizedException;

   public void setAxisScaleCrossBetween(boolean crossBetween)
      throws LocalizedException;

   public void setAxisScaleCrossBetween(short axisType, int axisGroup,
      boolean crossBetween) throws LocalizedException;

   public void setAxisScaleCrossMax(boolean crossMax)
      throws LocalizedException;

   public void setAxisScaleCrossMax(short axisType, int axisGroup,
      boolean crossMax) throws LocalizedException;

   /**
    * The value and its automatic flag travel in one call. On the read side they are split between
    * getAxisScaleIntersection and isAxisScaleAutomaticIntersection.
    */
   public void setAxisScaleIntersection(double intersect, boolean auto)
      throws LocalizedException;

   public void setAxisScaleIntersection(short axisType, int axisGroup,
      double intersect, boolean auto) throws LocalizedException;

   public void setAxisScaleLogarithmic(boolean log) throws LocalizedException;

   public void setAxisScaleLogarithmic(short axisType, int axisGroup,
      boolean log) throws LocalizedException;

   /**
    * Major and minor units take a double in both forms, placed after axisType and axisGroup in the
    * axis form.
    */
   public void setAxisScaleMajorUnit(double unit) throws LocalizedException;

   public void setAxisScaleMajorUnit(short axisType, int axisGroup, double unit)
      throws LocalizedException;

   /**
    * Unit and interval are set together, and no setter for either alone is declared. Unlike
    * setAxisScaleUnitAndInterval, no axis-qualified overload exists, so the matching getters at 66
    * and 68 are also only available without axis arguments.
    */
   public void setAxisScaleMajorUnitAndInterval(short unit, int interval)
      throws LocalizedException;

   /**
    * The one-argument form takes the count itself, not an axis index; in the axis form the count
    * is the last int.
    */
   public void setAxisScaleMajorDivisions(int divisions)
      throws LocalizedException;

   public void setAxisScaleMajorDivisions(short axisType, int axisGroup,
      int divisions) throws LocalizedException;

   public void setAxisScaleMinorDivisions(int divisions)
      throws LocalizedException;

   public void setAxisScaleMinorDivisions(short axisType, int axisGroup,
      int divisions) throws LocalizedException;

   public void setAxisScaleMinorUnit(double unit) throws LocalizedException;

   public void setAxisScaleMinorUnit(short axisType, int axisGroup, double unit)
      throws LocalizedException;

   public void setAxisScaleReversed(boolean rev) throws LocalizedException;

   public void setAxisScaleReversed(short axisType, int axisGroup, boolean rev)
      throws LocalizedException;

   public void setAxisScaleTickFrequency(int frequency)
      throws LocalizedException;

   public void setAxisScaleTickFrequency(short axisType, int axisGroup,
      int frequency) throws LocalizedException;

   public void setAxisScaleTickLabelFrequency(int freq)
      throws LocalizedException;

   /**
    * Only this axis-less form carries an automatic flag. The axis-qualified overload below takes
    * no flag, and isAxisScaleAutoTickLabelFrequency exists only without axis arguments.
    */
   public void setAxisScaleTickLabelFrequency(int freq, boolean auto)
      throws LocalizedException;

   public void setAxisScaleTickLabelFrequency(short axisType, int axisGroup,
      int freq) throws LocalizedException;

   /**
    * The single short is the scale type, the same type as the axisType that begins the
    * three-argument form, so a call meant for one axis that passes only its axisType still
    * compiles.
    */
   public void setAxisScaleType(short scaleType) throws LocalizedException;

   public void setAxisScaleType(short axisType, int axisGroup, short scaleType)
      throws LocalizedException;

   /**
    * The (short unit, int interval) parameters have the same types as the (axisType, axisGroup)
    * pair that starts the four-argument overload below. A call meant for one axis that drops its
    * last two arguments still compiles and sets the unit and interval instead.
    */
   public void setAxisScaleUnitAndInterval(short unit, int interval)
      throws LocalizedException;

   public void setAxisScaleUnitAndInterval(short axisType, int axisGroup,
      short unit, int interval) throws LocalizedException;

   /**
    * Minimum comes before maximum, and both bounds are set in a single call. The getters read them
    * separately.
    */
   public void setAxisScaleValueRange(double minimum, double maximum)
      throws LocalizedException;

   public void setAxisScaleValueRange(short axisType, int axisGroup,
      double minimum, double maximum) throws LocalizedException;

   public void setAxisTitleFormat(short axisType, int axisGroup,
      DataPointFormat format) throws LocalizedException;

   public void setAxisVisible(boolean visible) throws LocalizedException;

   public void setAxisVisible(short axisType, int axisGroup, boolean visible)
      throws LocalizedException;

   /**
    * The setter declares LocalizedException while getBarGapRatio declares none. The same split
    * holds for bubble size, doughnut percent, explosion, start angle, legend placement and the
    * print paper size, scale and size. Only the setter side can report failure through the checked
    * exception.
    */
   public void setBarGapRatio(int gap) throws LocalizedException;

   public void setBarGapRatioBetweenCategories(int gap)
      throws LocalizedException;

   public void setBubbleSize(int size) throws LocalizedException;

   public void setChartFormat(DataPointFormat format) throws LocalizedException;

   public void setChartTitleFormat(DataPointFormat format)
      throws LocalizedException;

   /**
    * ErrorDefinitions appears in a throws clause, so it is a Throwable type. This is the only
    * method in the interface that declares it.
    */
   public void setChartType(short type)
      throws ErrorDefinitions, LocalizedException;

   /**
    * This setter has no matching getter in the interface.
    */
   public void setChartWizardFormat(int wFormat) throws LocalizedException;

   /**
    * As with getDataLabelFormat(int), the lone int is a point index, not a series index.
    */
   public void setDataLabelFormat(int pointIndex, DataPointFormat format)
      throws LocalizedException;

   /**
    * The format comes last, after seriesIndex and pointIndex.
    */
   public void setDataLabelFormat(int seriesIndex, int pointIndex,
      DataPointFormat format) throws LocalizedException;

   public void setDataLabelLinesFormat(DataPointFormat dataLabelLinesFormat)
      throws LocalizedException;

   /**
    * Visibility setters for data label lines, drop lines, high-low lines, open-close bars, series
    * lines and the legend declare no exception. Their matching format setters do.
    */
   public void setDataLabelLinesVisible(boolean visible);

   /**
    * The series-qualified form puts seriesIndex and pointIndex before the text and its flag.
    */
   public void setDataLabelText(String text, boolean auto)
      throws LocalizedException;

   public void setDataLabelText(int seriesIndex, int pointIndex, String text,
      boolean auto) throws LocalizedException;

   /**
    * The single int is the explosion value itself. In the three-argument overload it moves to the
    * last position, after seriesIndex and pointIndex.
    */
   public void setDataPointExplosion(int explosion) throws LocalizedException;

   public void setDataPointExplosion(int seriesIndex, int pointIndex, int expl)
      throws LocalizedException;

   public void setDataPointFormat(int seriesIndex, int pointIndex,
      DataPointFormat datapointFormat) throws LocalizedException;

   public void setDoughnutPercent(int percent) throws LocalizedException;

   public void setDownBarsFormat(DataPointFormat format)
      throws LocalizedException;

   public void setDropLinesFormat(DataPointFormat dropLinesFormat)
      throws LocalizedException;

   public void setDropLinesVisible(boolean visible);

   /**
    * Both parameters are short, so swapping valueIndex and source still compiles. Error-bar
    * accessors take only a value index; no overload names a series or point.
    */
   public void setErrorBarsSource(short valueIndex, short source)
      throws LocalizedException;

   public void setErrorBarsTeeTop(short valueIndex, boolean teeTop)
      throws LocalizedException;

   /**
    * The value is a double, unlike the short source set by setErrorBarsSource.
    */
   public void setErrorBarsValue(short valueIndex, double value)
      throws LocalizedException;

   public void setErrorBarsVisible(short valueIndex, boolean visible)
      throws LocalizedException;

   public void setExplosion(int explosion) throws LocalizedException;

   public void setHighLowLinesFormat(DataPointFormat highLowLinesFormat)
      throws LocalizedException;

   public void setHighLowLinesVisible(boolean visible);

   public void setInvertNegative(boolean invert) throws LocalizedException;

   public void setInvertNegative(int seriesIndex, boolean invert)
      throws LocalizedException;

   public void setInvertNegative(int seriesIndex, int pointIndex, boolean invert)
      throws LocalizedException;

   public void setLegendFormat(DataPointFormat format) throws LocalizedException;

   public void setLegendItemFormat(int entryIndex, DataPointFormat format)
      throws LocalizedException;

   public void setLegendPlacement(short placement) throws LocalizedException;

   public void setLegendVisible(boolean visible);

   public void setMajorGridFormat(short axisType, int axisGroup,
      DataPointFormat majorGridFormat) throws LocalizedException;

   public void setMajorGridVisible(boolean visible) throws LocalizedException;

   public void setMajorGridVisible(short axisType, int axisGroup,
      boolean visible) throws LocalizedException;

   public void setMajorTickLength(int majorTickLen)
      throws ProcessingException, LocalizedException;

   public void setMajorTickLength(short axisType, int axisGroup,
      int majorTickLen) throws ProcessingException,
      LocalizedException;

   /**
    * As with setAxisScaleType, the single short is the style, and a one-argument call meant for an
    * axis still compiles.
    */
   public void setMajorTickStyle(short majorTickStyle)
      throws LocalizedException;

   public void setMajorTickStyle(short axisType, int axisGroup,
      short majorTickStyle) throws LocalizedException;

   public void setMinorGridFormat(short axisType, int axisGroup,
      DataPointFormat minorGridFormat) throws LocalizedException;

   public void setMinorGridVisible(boolean visible) throws LocalizedException;

   public void setMinorGridVisible(short axisType, int axisGroup,
      boolean visible) throws LocalizedException;

   public void setMinorTickLength(int minorTickLen)
      throws ProcessingException, LocalizedException;

   public void setMinorTickLength(short axisType, int axisGroup,
      int minorTickLen) throws ProcessingException,
      LocalizedException;

   public void setMinorTickStyle(short minorTickStyle)
      throws LocalizedException;

   public void setMinorTickStyle(short axisType, int axisGroup,
      short minorTickStyle) throws LocalizedException;

   public void setOnScreenPainting(boolean onScreenPainting);

   public void setOpenCloseBarsVisible(boolean visible);

   public void setPlotEmptyValuesType(short type) throws LocalizedException;

   public void setPlotFormat(DataPointFormat format) throws LocalizedException;

   public void setPlotPercent(boolean plotPercent);

   public void setPlotStacked(boolean plotStacked);

   public void setPlotVisibleValuesOnly(boolean visibleOnly);

   public void setPiesWeighted(boolean weighted);

   /**
    * Print margin setters take doubles and declare no exception. In contrast, setPrintPaperSize,
    * setPrintScale and setPrintSize declare LocalizedException.
    */
   public void setPrintBottomMargin(double bottomMargin);

   public void setPrintHCenter(boolean hcenter);

   public void setPrintLandscape(boolean landscape);

   public void setPrintLeftMargin(double leftMargin);

   public void setPrintNoColor(boolean noColor);

   public void setPrintPaperSize(short paperSize) throws LocalizedException;

   public void setPrintRightMargin(double rightMargin);

   public void setPrintScale(int scale) throws LocalizedException;

   public void setPrintSize(short printSize) throws LocalizedException;

   public void setPrintTopMargin(double topMargin);

   public void setPrintVCenter(boolean vcenter);

   public void setSelection(SelectionState3 selection) throws LocalizedException;

   /**
    * Both the getter and the setter of the selection format declare LocalizedException, unlike the
    * other chart-wide format pairs, whose getters declare none.
    */
   public void setSelectionFormat(DataPointFormat format)
      throws LocalizedException;

   /**
    * The single int here is the display order value. In the two-argument overload the series index
    * comes first and the order second.
    */
   public void setSeriesDisplayOrder(int index) throws LocalizedException;

   public void setSeriesDisplayOrder(int seriesIndex, int index)
      throws LocalizedException;

   public void setSeriesDrawBarsAsLines(boolean lines)
      throws LocalizedException;

   public void setSeriesDrawBarsAsLines(int seriesIndex, boolean lines)
      throws LocalizedException;

   /**
    * Series formats have only this series-qualified setter and the single getSeriesFormat(int); no
    * no-argument form is declared.
    */
   public void setSeriesFormat(int seriesIndex, DataPointFormat format)
      throws LocalizedException;

   public void setSeriesLinesFormat(DataPointFormat format)
      throws LocalizedException;

   public void setSeriesLinesVisible(boolean visible);

   public void setSeriesType(short type) throws LocalizedException;

   public void setSeriesType(int seriesIndex, short type)
      throws LocalizedException;

   /**
    * In this single-argument form the int is the axis group, not a series index. The two-argument
    * overload puts seriesIndex first, so setSeriesYAxisIndex(2) assigns group 2, while
    * setSeriesYAxisIndex(2, 0) addresses series 2.
    */
   public void setSeriesYAxisIndex(int axisGroup) throws LocalizedException;

   public void setSeriesYAxisIndex(int seriesIndex, int axisGroup)
      throws LocalizedException;

   public void setSizeWithWindow(boolean sizeWithWindow);

   public void setStartAngle(int angle) throws LocalizedException;

   /**
    * The single short is the label position, the same short type as axisType in the three-argument
    * form.
    */
   public void setTickLabelPosition(short tickLabelPos)
      throws LocalizedException;

   public void setTickLabelPosition(short axisType, int axisGroup,
      short tickLabelPos) throws LocalizedException;

   /**
    * Trend-line setters with indices put seriesIndex and trendLineIndex first and the value last,
    * matching the two-index getters.
    */
   public void setTrendLineDisplayEquation(boolean displayEquation)
      throws LocalizedException;

   public void setTrendLineDisplayEquation(int seriesIndex, int trendLineIndex,
      boolean displayEquation) throws LocalizedException;

   public void setTrendLineDisplayRSquared(boolean displayRSquared)
      throws LocalizedException;

   public void setTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex,
      boolean displayRSquared) throws LocalizedException;

   public void setTrendLineForecastBackward(double forewcastBackward)
      throws LocalizedException;

   public void setTrendLineForecastBackward(int seriesIndex, int trendLineIndex,
      double forewcastBackward) throws LocalizedException;

   public void setTrendLineForecastForward(double forecastForward)
      throws LocalizedException;

   public void setTrendLineForecastForward(int seriesIndex, int trendLineIndex,
      double forecastForward) throws LocalizedException;

   public void setTrendLineFormat(int seriesIndex, int trendLineIndex,
      DataPointFormat trendLineFormat) throws LocalizedException;

   public void setTrendLineIntercept(double trendLineIntercept, boolean auto)
      throws LocalizedException;

   public void setTrendLineIntercept(int seriesIndex, int trendLineIndex,
      double trendLineIntercept, boolean auto) throws LocalizedException;

   public void setTrendLineOrder(int order) throws LocalizedException;

   public void setTrendLineOrder(int seriesIndex, int trendLineIndex, int order)
      throws LocalizedException;

   public void setTrendLinePeriod(int period) throws LocalizedException;

   public void setTrendLinePeriod(int seriesIndex, int trendLineIndex,
      int period) throws LocalizedException;

   public void setTrendLineText(String text, boolean auto)
      throws LocalizedException;

   public void setTrendLineText(int seriesIndex, int trendLineIndex,
      String text, boolean auto) throws LocalizedException;

   public void setTrendLineType(short trendLineType) throws LocalizedException;

   /**
    * The trend-line type is a short, placed after the two int indices.
    */
   public void setTrendLineType(int seriesIndex, int trendLineIndex,
      short trendLineType) throws LocalizedException;

   public void setUpBarsFormat(DataPointFormat format)
      throws LocalizedException;

   public void setYAxisCount(int count) throws LocalizedException;

   public void setVarySeriesColors(boolean varySeriesColors);

   public void unexplode();

   /**
    * These uses queries take no arguments, return boolean and declare no exception; none of them
    * has a setter.
    */
   public boolean usesAxes();

   public boolean usesCrossBetween();

   public boolean usesDataLabelLines();

   public boolean usesScaleType();

   public boolean usesSizeValues();
}
