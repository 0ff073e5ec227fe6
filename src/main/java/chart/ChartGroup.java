/*
 * Read-only contract for a group of series drawn together in a chart: gap ratios and sizes for
 * bars, pies, doughnuts and bubbles, stock-chart bars and lines, the group type, and access to its
 * series. Series are reached by index through two separate lists, all series or only the plottable
 * ones, each with its own count.
 */
package chart;

public interface ChartGroup {
    boolean doFixedPieWidth();

    boolean doStack();

    GroupSettings getAPI();

    int getBarGapRatio();

    int getBOPPOPGapRatio();

    int getBOPPOPSizePercent();

    int getBubbleSize();

    int getDoughnutPercent();

    int getFixedPieWidth();

    int getMaxPieShrinkPercent();

    Series getPlottableSeries(final int p0);

    int getPlottableSeriesCount();

    Series getSeries(final int p0);

    int getSeriesCount();

    StyledItem getSeriesLines();

    int getStartAngle();

    BackDrop getStockDownBars();

    StyledItem getStockDropLines();

    StyledItem getStockHighLowLines();

    BackDrop getStockUpBars();

    short getType();

    int getXGapRatio();

    boolean isBOPPOPTypeBar();

    boolean isPieWeighting();

    boolean isRadarAxisLabels();

    boolean isStockOpenCloseBarsVisible();

    boolean usesSeriesLines();
}
