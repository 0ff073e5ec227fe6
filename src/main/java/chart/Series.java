/*
 * Declares the operations of one chart series: its plot group and axis index, chart type and bar
 * shape options, display order, format and backdrop, name, plot values and data points, data
 * label, trend lines and error bars.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SparseArray;

public interface Series
{

    public abstract SparseArray getPlottableDataPoints(boolean flag);

    public abstract SparseArray getPlottableErrorBars();

    /**
     * Seven methods here declare LocalizedException: error bar lookup, setting the axis index,
     * getting and setting the format, setting the display order, and adding and removing trend
     * lines.
     */
    public abstract DataPoint2 getErrorBarsFromType(short type)
        throws LocalizedException;

    public abstract int getAutoLineWidth();

    public abstract int getTopRatio();

    public abstract void setTopRatio(int i);

    public abstract int getYAxisIndex();

    public abstract void setYAxisIndex(int i)
        throws LocalizedException;

    public abstract short getType();

    public abstract void setType(short type);

    public abstract boolean isBarAsLine();

    public abstract void setBarAsLine(boolean flag);

    public abstract boolean isCylinder();

    public abstract int getNumSides();

    public abstract void setNumSides(int i);

    public abstract DataPointFormat getFormat()
        throws LocalizedException;

    public abstract void setFormat(DataPointFormat datapointformat)
        throws LocalizedException;

    public abstract int getDisplayOrder();

    public abstract void setDisplayOrder(int i)
        throws LocalizedException;

    public abstract int getIndex();

    public abstract int getPlotGroupIndex();

    public abstract ChartGroup getPlotGroup();

    public abstract boolean isInvertNegative();

    public abstract void setInvertNegative(boolean flag);

    public abstract int getAutoPaletteIndex();

    public abstract BackDrop getBackDrop();

    public abstract String getName();

    public abstract PlotValues getPlotValues();

    public abstract PlotValues getPlotValues(boolean flag);

    public abstract int getDataPointCount();

    public abstract DataPoint getDataPoint(int i);

    public abstract DataLabel3 getDataLabel();

    /**
     * Trend lines are added and removed here, counted by getTrendLineCount and read by index
     * through getTrendLine.
     */
    public abstract int addTrendLine()
        throws LocalizedException;

    public abstract void removeTrendLine(int i)
        throws LocalizedException;

    public abstract int getTrendLineCount();

    public abstract TrendLine getTrendLine(int i);

    public abstract boolean checkType(short type);

    public abstract String[] getDataPointNames();

    public abstract FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer formattednumberbuffer);

    public abstract double getAbsoluteYValueTotal(boolean flag);

    public abstract int getPlottablePlotGroupIndex();

    public abstract int getDataLabelFontHeightMinReduce();
}
