/*
 * Declares what a plot area offers its callers. This covers its location and growth factors, its
 * chart groups and series, and chart-wide options such as stacking, percent, gap ratios, bubble
 * size, pie start angle, doughnut percent and explosion. It also covers 3-D state, axes and axis
 * locations, formatting, and the backdrop, walls, floor and data-label lines.
 */
package chart;

import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.paint.Bounds;

public interface PlotAPI
{

    public abstract AutoBounds getLocation();

    public abstract void setLocation(AutoBounds autobounds);

    public abstract ChartGroup getPrimaryPlotGroup();

    public abstract ChartGroup getFirstStockPlotGroup();

    public abstract ChartGroup getFirstPlotGroup();

    public abstract double getPlotGrowthX();

    public abstract double getPlotGrowthY();

    /**
     * Both growth factors are set in one call and read back separately through getPlotGrowthX and
     * getPlotGrowthY.
     */
    public abstract void setPlotGrowth(double growthX, double growthY);

    public abstract int getYAxisCount();

    public abstract SparseArray getPlotGroups(boolean flag);

    public abstract SparseArray getStockPlotGroups();

    public abstract SparseArray getPlottableSeries(boolean flag);

    /**
     * Series can be reached by index below getSeriesCount, by ID through getSeriesFromID, as a
     * name array, or as a list of plottable series.
     */
    public abstract String[] getSeriesNames();

    public abstract Series getSeries(int i);

    public abstract Series getSeriesFromID(int i);

    public abstract int getSeriesCount();

    public abstract void setPercent(boolean flag);

    public abstract boolean isPercent();

    public abstract void setStacked(boolean flag);

    public abstract boolean isStacked();

    public abstract void setXGapRatio(int i);

    public abstract int getXGapRatio();

    public abstract void setBarGapRatio(int i);

    public abstract int getBarGapRatio();

    public abstract void setBubbleSize(int i);

    public abstract int getBubbleSize();

    public abstract void setPieWeighting(boolean flag);

    public abstract boolean isPieWeighting();

    public abstract short getEmptyValuesType();

    public abstract void setEmptyValuesType(short type);

    public abstract void setStartAngle(int i);

    public abstract int getStartAngle();

    public abstract void setDoughnutPercent(int i);

    public abstract int getDoughnutPercent();

    public abstract void setExplosion(int i);

    public abstract int getExplosion();

    public abstract int getExplosionForLayout();

    public abstract boolean isAnyExploded();

    public abstract void unexplode();

    public abstract Axis2 getXAxis(int i);

    public abstract Axis2 getYAxis(int i);

    public abstract Axis2 getZAxis(int i);

    public abstract Bounds getAxisLocation(int i);

    public abstract DataPointFormat getFormat();

    /**
     * This is the only method here that declares LocalizedException, so callers must catch or
     * declare it.
     */
    public abstract void setFormat(DataPointFormat datapointformat)
        throws LocalizedException;

    public abstract void setAxesCountExtended(int i, boolean flag);

    public abstract void set3Dimensional(boolean flag, boolean flag1);

    public abstract boolean is3Dimensional();

    public abstract boolean do3Dimensional();

    public abstract boolean isVaryColors();

    public abstract void setVaryColors(boolean flag);

    public abstract short getSeriesImageTileType();

    public abstract void setSeriesImageTileType(short type);

    public abstract boolean doDataLabelLines();

    public abstract StyledItem getDataLabelLines();

    public abstract BackDrop getWalls();

    public abstract BackDrop getFloor();

    public abstract BackDrop getBackDrop();

    public abstract Chart3DProperties getThreed();

    public abstract void delete();

    public abstract int getErrorBarCountTotal();

    public abstract int getTrendLineCountTotal();

    public abstract boolean isVertical();
}
