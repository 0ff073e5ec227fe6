/*
 * Declares the full contract of a chart model. It combines the document-model, drawing-client and
 * clipboard-source roles it inherits with access to series, data points, axes, trend lines, legend
 * entries, titles, the drawing, formats and print settings. Lookups of elements by index or name
 * may throw LocalizedException. Two separate listener lists are kept, one of ChartListener and one
 * of ChartListener2 view listeners, and each is read by index with its own count. Several members
 * come as a plain and an API-suffixed pair that return the same type.
 */
package chart;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.LocalizedException;
import app.drawing.ClipboardSource;
import app.drawing.DrawingClient3;
import app.drawing.ShapeContainer2;
import app.drawing.ShapeSheet;
import app.paint.Bounds;
import view.DocumentModel;
import view.UndoableChange;

public interface Chart extends DocumentModel, DrawingClient3, ClipboardSource {

   /**
    * A series can be reached by position or by name, and both overloads declare
    * LocalizedException.
    */
   Series getSeriesAPI(int index) throws LocalizedException;

   Series getSeriesAPI(String name) throws LocalizedException;

   /**
    * A data point is addressed by its series index first and then by its index within that series.
    */
   DataPoint getDataPointAPI(int series, int point) throws LocalizedException;

   CharBuffer getDefaultSeriesName(int series);

   int getMaxDataPointCount();

   Label getLabel();

   ChartImpl2 getPlot();

   ChartImpl2 getPlotAPI();

   short validateData();

   ShapeContainer2 getDrawing();

   ShapeSheet getDrawingImpl();

   String[] getValueFormats(int series, CalcContext context);

   Bounds getTwipsCoordinates();

   boolean isAllowSelections();

   void setAllowSelections(boolean allow);

   void setAutoLayout(boolean autoLayout);

   void invalidate(boolean relayout);

   Axis2 getAxisAPI(short axisType, int axisGroup) throws LocalizedException;

   TrendLine getTrendLineAPI(int series, int index) throws LocalizedException;

   /**
    * Each uses-prefixed query that follows returns, as a boolean, whether one chart capability
    * applies.
    */
   boolean uses3Dimensional();

   boolean uses3DPerspective();

   boolean uses3DAutoScaling();

   boolean uses3DClustering();

   boolean usesAxes();

   boolean usesCrossBetween();

   boolean usesDataLabelLines();

   boolean usesScaleType();

   boolean usesSizeValues();

   LegendEntryGroup getLegend();

   LegendEntryGroup getLegendAPI();

   SeriesItem getLegendItemAPI(int index) throws LocalizedException;

   short getChartType();

   boolean usesAxesCartesian();

   boolean usesAxesPolar();

   boolean isPivotGraph();

   boolean isOnScreenPainting();

   void setOnScreenPainting(boolean onScreen);

   void chartWizard(int step) throws LocalizedException;

   boolean isPivotFieldsDisplayed();

   boolean isAutoLayout();

   ChartTitle getTitle();

   ChartTitle getTitleAPI();

   DataPointFormat getFormat();

   void setFormat(DataPointFormat format) throws LocalizedException;

   DataPointFormat createFormat();

   void init(boolean initial);

   /**
    * Besides the short type code, which getChartType also returns, this takes two flags named
    * update and undoable.
    */
   void setChartType(short chartType, boolean update, boolean undoable);

   void copy(Chart source);

   void copyWithModelSource(Chart source);

   Chart cloneWithModelSource();

   DataFieldProvider getPivotGraph();

   void addViewListener(ChartListener2 listener);

   void removeViewListener(ChartListener2 listener);

   void addChartListener(ChartListener listener);

   void removeChartListener(ChartListener listener);

   ChartListener getChartListener(int index);

   int getChartListenerCount();

   int getViewListenerCount();

   ChartListener2 getViewListener(int index);

   PrintInfo getPrintInfo();

   boolean isXValueScale();

   boolean isAntialiasing();

   void setAntialiasing(boolean antialiasing);

   UndoableChange createUndoableEdit(String name);

   MaxSizeRect createCoordinateSystem();

   void setModelSource(ChartHost source);

   ChartHost getModelSource();

   ChartDataSource getDataSource();

   void setAllowFontScale(boolean allow);

   boolean hasDrawing();

   void setTwipsDimensions(int width, int height);

   void fixupDrawingScale(double scaleX, double scaleY);

   ChartOptions getExtendedFeatures();
}
