/*
 * Cached flags describing what is selected in a chart view. invalidate marks the cache stale, and
 * validate rebuilds it only when it is stale: it reads the type code of a SelectionState3 built
 * from the view's selection info, sets the matching m_bSel flag, and copies 3-D state, pivot-graph
 * state, chart type and series count from the chart. Because invalidate does not clear the public
 * fields, readers must call validate before reading them.
 */
package chart;

public class SelectionState2 implements Selectable2 {
    private ChartView chartFormat;
    /**
     * Starts true through the constructor's call to invalidate, so the first validate always
     * loads.
     */
    private boolean needsValidation;
    public boolean m_bSelNone;
    public boolean m_bSelPlot;
    public boolean m_bSelChart;
    public boolean m_bSelLegend;
    public boolean m_bSelLegendItem;
    public boolean m_bSelAxis;
    public boolean m_bSelSeries;
    public boolean m_bSelDataPoint;
    public boolean m_bSelAxisTitle;
    public boolean m_bSelChartTitle;
    public boolean m_bSelTrendLine;
    public boolean m_bSelGridLinesMajor;
    public boolean m_bSelGridLinesMinor;
    public boolean m_bSelErrorBars;
    public boolean m_bSelUpBars;
    public boolean m_bSelDownBars;
    public boolean m_bSelFloor;
    public boolean m_bSelWalls;
    public boolean m_bSelDataLabelLines;
    public boolean m_bSelHighLowLines;
    public boolean m_bSelDropLines;
    public boolean m_bSelSeriesLines;
    public boolean m_bSelSeriesDataPointLabel;
    public boolean m_bSelDataPointLabel;
    public boolean m_b3Dimensional;
    public boolean m_bPivotGraph;
    public short m_sChartType;
    public int m_iSeriesCount;

    SelectionState2(final ChartView e) {
        this.chartFormat = e;
        this.invalidate();
    }

    /**
     * Builds a new SelectionState3 on every call from the view's current selection info; validate
     * uses only its type.
     */
    public SelectionState3 getSelection() {
        final SelectionState3 sf = new SelectionState3();
        sf.loadFrom(this.getSelectionInfo());
        return sf;
    }

    public void invalidate() {
        this.needsValidation = true;
    }

    public void validate() {
        if (this.needsValidation) {
            final short nType = this.getSelection().getType();
            // Each code matches at most one flag: zero or a negative value means nothing is
            // selected, and a code with no flag here leaves every selection flag false.
            this.m_bSelNone = (nType <= 0);
            this.m_bSelPlot = (nType == 3);
            this.m_bSelChart = (nType == 1);
            this.m_bSelLegend = (nType == 4);
            this.m_bSelLegendItem = (nType == 22);
            this.m_bSelAxis = (nType == 5);
            this.m_bSelSeries = (nType == 9);
            this.m_bSelDataPoint = (nType == 11);
            this.m_bSelAxisTitle = (nType == 6);
            this.m_bSelChartTitle = (nType == 2);
            this.m_bSelTrendLine = (nType == 19);
            this.m_bSelErrorBars = (nType == 23);
            this.m_bSelFloor = (nType == 20);
            this.m_bSelWalls = (nType == 21);
            this.m_bSelDataLabelLines = (nType == 13);
            this.m_bSelHighLowLines = (nType == 14);
            this.m_bSelDropLines = (nType == 16);
            this.m_bSelSeriesLines = (nType == 15);
            this.m_bSelSeriesDataPointLabel = (nType == 10);
            this.m_bSelDataPointLabel = (nType == 12);
            this.m_bSelGridLinesMajor = (nType == 7);
            this.m_bSelGridLinesMinor = (nType == 8);
            this.m_bSelDownBars = (nType == 18);
            this.m_bSelUpBars = (nType == 17);
            // The chart-level values are refreshed together with the flags, so they also reflect
            // the chart as of the last validate.
            this.m_b3Dimensional = this.getPlot().do3Dimensional();
            this.m_bPivotGraph = this.getChartInfo().isPivotGraph();
            this.m_sChartType = this.getChartInfo().getChartType();
            this.m_iSeriesCount = this.getSeriesCount();
            // Cleared last, so an exception in any lookup above leaves the cache stale and the
            // next validate tries again.
            this.needsValidation = false;
        }
    }

    private Chart getChartInfo() {
        return this.chartFormat.getChart();
    }

    private ChartImpl2 getPlot() {
        return this.getChartInfo().getPlotAPI();
    }

    private SelectionState getSelectionInfo() {
        return this.chartFormat.getSelectionInfo();
    }

    private int getSeriesCount() {
        return this.getPlot().getSeriesCount();
    }
}
