/*
 * Holds the axes of a radar plot: one category axis plus one radial PointLayout2 per category
 * value, kept in an ObjectArray. initAxes must run first to size the array to the category count
 * and initialise each axis. layoutRadial then spreads the axes at even angles and scales them. The
 * plot-rect, layout and label passes visit the category axis and then each radial axis in index
 * order; the axis and grid passes visit only the radial axes. The chart model and RadarPlot are
 * reached through the shared ChartContext2.
 */
package chart;

import app.binary.ObjectArray;
import app.paint.Bounds;
import app.paint.DrawContext;

class RadarAxisGroup {
    private RadarAxis xAxisInfo;
    private ObjectArray axes;
    Bounds bounds;
    ChartContext2 chart;
    static Class axisClass;

    RadarAxisGroup(ChartContext2 chartContext) {
        this.chart = chartContext;
        // The element class is loaded by name once and cached in the static field; if loading
        // fails, classForName raises NoClassDefFoundError with the original exception as its
        // cause.
        this.axes = new ObjectArray(axisClass == null ? (axisClass = classForName("chart.PointLayout2")) : axisClass);
        this.bounds = new Bounds();
        this.xAxisInfo = new RadarAxis(this);
    }

    void addToPlotRect(Bounds pRect) {
        this.xAxisInfo.add2PlotPaintRect(pRect);

        int n = this.getAxisCount();

        for(int i = 0; i < n; ++i) {
            this.getAxis(i).add2PlotPaintRect(pRect);
        }

    }

    void drawAxes(DrawContext painter, SelectionState ucls) {
        int n = this.getAxisCount();

        for(int i = 0; i < n; ++i) {
            this.getAxis(i).drawAxis(painter, ucls);
        }

    }

    void drawGrids(DrawContext paint, SelectionState ucls) {
        int n = this.getAxisCount();

        for(int i = 0; i < n; ++i) {
            this.getAxis(i).drawGrid(paint, ucls);
        }

    }

    void drawLabels2(DrawContext paint, SelectionState ucls) {
        this.xAxisInfo.drawLabels(paint, ucls);
        int n = this.getAxisCount();

        for(int i = 0; i < n; ++i) {
            this.getAxis(i).drawLabels(paint, ucls);
        }

    }

    PointLayout2 getAxis(int iIndex) {
        return (PointLayout2)this.axes.getObject(iIndex);
    }

    int getAxisCount() {
        return this.axes.getSize();
    }

    int indexOfAxis(PointLayout2 scale) {
        return this.axes.find(scale);
    }

    PointLayout2 getFirstAxis() {
        return this.getAxis(0);
    }

    PointLayout2 getNextAxis(PointLayout2 scale) {
        int i = this.indexOfAxis(scale);
        int n = this.getAxisCount();
        // Wraps from the last axis back to the first; for example, with 5 axes, index 4 is
        // followed by index 0.
        i = i == n - 1 ? 0 : i + 1;
        return this.getAxis(i);
    }

    ChartImpl2 getChartModel() {
        return this.chart.getPlotArea();
    }

    RadarPlot getPlot() {
        return (RadarPlot)this.chart.getLayout();
    }

    void initAxes(Axis2 catAxisInfo) {
        Axis2 xAxis = this.getChartModel().getXAxis(0);
        int NUMCELLS = xAxis.getScale().getValueCount();
        int cnt = this.getAxisCount();
        this.xAxisInfo.preInit(xAxis);
        this.xAxisInfo.init();
        // The array is resized only when the category count differs; slots from cnt upward get new
        // axes, and when it shrinks no new axes are made.
        if (cnt != NUMCELLS) {
            this.axes.setSize(NUMCELLS, true);

            for(int i = cnt; i < NUMCELLS; ++i) {
                this.axes.setObject(i, new PointLayout2(this));
            }
        }

        // Every axis, old or new, is pre-initialised and initialised again on each call, so
        // changes in catAxisInfo reach them all.
        for(int i = 0; i < NUMCELLS; ++i) {
            PointLayout2 phts = this.getAxis(i);
            phts.preInit(catAxisInfo);
            phts.init();
        }

    }

    boolean isRadarEnabled() {
        // Only the group that the plot reports as its first lays out the category axis radially in
        // layoutRadial.
        return this.getPlot().isFirstAxis(this);
    }

    boolean isFirstAxis(PointLayout2 pts) {
        return pts == this.getFirstAxis();
    }

    boolean hasValidAxes() {
        // Needs at least one axis, and the first one must have a positive 2D length.
        return this.getAxisCount() > 0 && this.getFirstAxis().getLength2D() > 0;
    }

    void layoutAxes(DrawContext paint) {
        this.xAxisInfo.layout(paint);
        int n = this.getAxisCount();

        for(int i = 0; i < n; ++i) {
            this.getAxis(i).layout(paint);
        }

    }

    void layoutRadial(DrawContext paint) {
        this.xAxisInfo.initScale(paint);
        RadarPlot plt = this.getPlot();
        if (this.isRadarEnabled()) {
            plt.layoutAxis(this.xAxisInfo);
        }

        // Starts from the plot's rectangle with width and height reduced by 1, then lets
        // ChartContext2 adjust it.
        this.bounds.setBounds(plt.x, plt.y, plt.width - 1, plt.height - 1);
        ChartContext2.adjustBounds(this.bounds);
        int NUMCELLS = this.getAxisCount();
        // With 4 categories the step is 90, so the angles are -90, 0, 90 and 180; with no axes the
        // loop body never runs.
        double dTicks = 360.0D / (double)NUMCELLS;
        double startAngle = -90.0D;
        double dAngle = startAngle;

        // Axes are spread evenly around the circle, starting at the top.
        for(int id = 0; id < NUMCELLS; ++id) {
            PointLayout2 phts = this.getAxis(id);
            phts.setAngle(dAngle);
            // Only the first axis computes its scale from the painter, and the others copy theirs
            // from it, so the first must be set up before the rest.
            if (id == 0) {
                phts.initScale(paint);
            } else {
                phts.initScaleFromFirst();
            }

            dAngle += dTicks;
        }

    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
