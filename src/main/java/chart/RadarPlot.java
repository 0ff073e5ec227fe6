/*
 * Plot painter for chart types 11 and 12 that keeps one RadarAxisGroup per Y axis of the plot in a
 * SparseArray. init resizes that list to the plot's Y-axis count, creates groups for new slots and
 * rebinds every group to its axis. layout measures each group's radial labels and, only if all
 * groups have valid axes, lays out the plot and then each group. preLayoutAutoLast saves the
 * bounds into plotRect; resetPlotRect restores them, with a fixed inset, before each auto-layout
 * pass. drawElements paints grids, axes and plot items, then series lines, points and both label
 * passes.
 */
package chart;

import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;

//subclass of PainterData
class RadarPlot extends PainterData
{
    private SparseArray axisList;
    private Bounds plotRect;

    RadarPlot(ChartContext2 painter)
    {
        super(painter);
        // The element class is loaded once by name and cached in a static field for later
        // instances.
        axisList = new SparseArray(radarAxisGroupClass == null ? (radarAxisGroupClass = classForName("chart.RadarAxisGroup")) : radarAxisGroupClass);
        plotRect = new Bounds();
    }

    public void add2PlotPaintRect(Bounds rect)
    {
        super.add2PlotPaintRect(rect);
        int axisCount = getAxisCount();

        // Visits the groups from the last index down to 0.
        while (axisCount-- > 0)
        {
            getAxis(axisCount).addToPlotRect(rect);
        }
    }

    public boolean checkType(short c)
    {
        // Accepts exactly the two types that createSeriesInfo can build.
        return c == 11 || c == 12;
    }

    public SeriesPoints createSeriesInfo(short c)
    {
        switch (c)
        {
            case 11: // '\013'
                return new LinePlotLayout(m_painter);

            case 12: // '\f'
                return new PointLayout(m_painter);

            default:
                return null;
        }
    }

    public void drawElements(DrawContext DC, SelectionState ls)
    {
        boolean axesFirst = drawsAxesFirst();

        // The single-argument backdrop is drawn only with a context, while the grid pass below
        // runs even when DC is null.
        if (DC != null)
        {
            drawBackDrop(DC);
        }

        drawBackDrop(DC, ls);

        // Type 11 draws axes beneath the plot items; type 12 draws them on top.
        if (axesFirst)
        {
            drawAxes(DC, ls);
        }

        drawPlotItems(DC, ls);

        if (!axesFirst)
        {
            drawAxes(DC, ls);
        }

        drawSeriesLines(DC, ls);
        drawPoints(DC, ls);
        drawLabels(DC, ls);
        drawLabels2(DC, ls);
    }

    public void init()
    {
        super.init();
        ChartImpl2 plot = getPlot();
        int axisCount = plot.getYAxisCount();
        int arraySize = getAxisCount();

        // Resized only when the count differs. Existing groups are kept, and only the slots from
        // the old size upward get new groups. Every group is still rebound to its Y axis on each
        // call.
        if (arraySize != axisCount)
        {
            axisList.setSize(axisCount, true);

            for (int index = arraySize; index < axisCount; index++)
            {
                axisList.setObject(index, new RadarAxisGroup(m_painter));
            }
        }

        for (int index = 0; index < axisCount; index++)
        {
            getAxis(index).initAxes(plot.getYAxis(index));
        }
    }

    public boolean isPaintable()
    {
        int axisCount = getAxisCount();

        for (int index = 0; index < axisCount; index++)
        {
            if (!getAxis(index).hasValidAxes())
            {
                return false;
            }
        }

        return true;
    }

    public void layout(DrawContext DC)
    {
        getAxisLabelInfo(DC);

        // Any group without valid axes skips all plot and axis layout; with no groups, isPaintable
        // is true.
        if (isPaintable())
        {
            layoutPlot(DC);
            int axisCount = getAxisCount();

            for (int index = 0; index < axisCount; index++)
            {
                getAxis(index).layoutAxes(DC);
            }
        }
    }

    public void preLayoutAutoLast(DrawContext DC)
    {
        plotRect.setBounds(this);
        resetPlotRect(true);
    }

    void layoutAxis(RadarAxis axis)
    {
        if (m_painter.m_bAutoLayout)
        {
            // Label-driven shrinking restarts from the saved bounds. It insets by the widest and
            // tallest label plus margin, capped at 35% of the size: on width 400 the cap is 140,
            // so a 90 label plus a 10 margin shrinks by 100.
            if (axis.m_bVisible && axis.m_bLabelsVisible)
            {
                resetPlotRect(false);
                int labelWidth = 0;
                int labelHeight = 0;
                AxisLabelLevelInfo labelLevelInfo = axis.getMainAxisLabelLevelInfo();
                int axisLabelInfoCount = labelLevelInfo.getAxisLabelInfoCount();

                for (int index = 0; index < axisLabelInfoCount; index++)
                {
                    AxisLabelInfo axisLabelInfo = labelLevelInfo.getAxisLabelInfo(index);
                    labelWidth = Math.max(labelWidth, axisLabelInfo.width + m_painter.m_iX144);
                    labelHeight = Math.max(labelHeight, axisLabelInfo.height + m_painter.m_iY144);
                }

                int shrinkX = Math.min(labelWidth, (width * 35) / 100);
                int shrinkY = Math.min(labelHeight, (height * 35) / 100);

                if (shrinkX != 0 || shrinkY != 0)
                {
                    grow(-shrinkX, -shrinkY);
                    view2Model();
                }

                ChartContext2.squareRect(this);
            }
            else
            {
                resetPlotRect(true);
            }
        }
    }

    RadarAxisGroup getAxis(int index)
    {
        return (RadarAxisGroup)axisList.getObject(index);
    }

    RadarAxisGroup getAxisFor(Series series)
    {
        return getAxis(series.getYAxisIndex());
    }

    int getAxisCount()
    {
        return axisList.getSize();
    }

    RadarAxisGroup getFirstAxis()
    {
        return getAxis(0);
    }

    boolean isFirstAxis(RadarAxisGroup axis)
    {
        return axis == getFirstAxis();
    }

    /** Whether the axes are drawn before the plot items (chart type 11). */
    boolean drawsAxesFirst()
    {
        return getChartType() == 11;
    }

    private void resetPlotRect(boolean reset)
    {
        setBounds(plotRect);
        // Inset by the 72 and 36 margins together on each axis, applied to the saved bounds rather
        // than the current ones.
        grow(-(m_painter.m_iX72 + m_painter.m_iX36), -(m_painter.m_iY72 + m_painter.m_iY36));

        if (reset)
        {
            ChartContext2.squareRect(this);
        }
    }

    private void drawAxes(DrawContext DC, SelectionState ls)
    {
        int axisCount = getAxisCount();

        for (int index = 0; index < axisCount; index++)
        {
            getAxis(index).drawAxes(DC, ls);
        }
    }

    private void drawBackDrop(DrawContext DC, SelectionState ls)
    {
        int axisCount = getAxisCount();

        for (int index = 0; index < axisCount; index++)
        {
            getAxis(index).drawGrids(DC, ls);
        }
    }

    private void drawLabels2(DrawContext DC, SelectionState ls)
    {
        int axisCount = getAxisCount();

        for (int index = 0; index < axisCount; index++)
        {
            getAxis(index).drawLabels2(DC, ls);
        }
    }

    /** for each radar axis, get axis label info. */
    private void getAxisLabelInfo(DrawContext DC)
    {
        int axisCount = getAxisCount();

        for (int index = 0; index < axisCount; index++)
        {
            getAxis(index).layoutRadial(DC);
        }
    }

    static Class radarAxisGroupClass;

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // A missing class surfaces as an error carrying the original exception as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
}
