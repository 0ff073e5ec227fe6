/*
 * Lays out the rectangles that pie-style series are drawn in, inside a shared PainterData plot
 * area. The calls run in this order. preLayoutAutoLast snapshots the plot area into plotAreaCopy.
 * init caches the largest series total and clears the cached label position. tile() picks a grid.
 * getTile then fills each series' m_rect. A single tile covers the whole, optionally rescaled,
 * plot area. Otherwise the series gets its cell in a row-major grid, which is shrunk for data
 * labels and, with pie weighting, for its share of the largest total. plotArea is grown inward and
 * back out again during the grid arithmetic, and auto layout rebuilds it from the snapshot.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;

public class PlotLayout
{
    /**
     * Shared, mutable plot rectangle; grid code shrinks it by the margins and restores it before
     * returning.
     */
    private PainterData plotArea;
    /**
     * Set by tile(); both stay 0 when no row count gives a positive cell size, and getTile relies
     * on tile() having run first.
     */
    private int tileRows;
    private int tileCols;
    /**
     * Largest absolute Y total over all series, set by init; it is 0 when there are no series,
     * which makes isPaintable false.
     */
    private double maxSeriesTotal;
    /** Copy of the plot area before any auto layout is done. */
    private Bounds plotAreaCopy;
    /**
     * -1 means the first label's position has not been read yet; init clears it again.
     */
    private short cachedLabelPosition = -1;

    public PlotLayout(PainterData painter)
    {
        plotArea = painter;
        plotAreaCopy = new Bounds();
    }

    /** Squares the rectangle for chart types 6 and 7 when the plot is not 3D. */
    public void checkSquareRect(Bounds bounds)
    {
        if ((plotArea.getChartType() == 6 || plotArea.getChartType() == 7) && !getPlot().do3Dimensional())
        {
            ChartContext2.squareRect(bounds);
        }
    }

    /** Return the number of series. */
    public int getSeriesInfoCount()
    {
        return plotArea.getSize();
    }

    /** Return the pie delegate of the series at the given index. */
    public SeriesInfo getPieSeriesInfoDelegate(int index)
    {
        return plotArea.getSeriesInfo(index).getPieDelegate();
    }

    /** Get the rectangle of a single tile. */
    public void getSingleTile(SeriesInfo seriesInfo)
    {
        Bounds rect = seriesInfo.m_rect;
        // Consider bopPopScale.
        applyBoppopScaling();
        rect.setBounds(plotArea.x, plotArea.y, plotArea.width - 1, plotArea.height - 1);
        checkSquareRect(rect);
    }

    /**
     * Calculate the drawing area for a particular series.
     * A series can be a pie or doughnut.
     */
    public void getTile(SeriesInfo seriesInfo, DrawContext context)
    {
        ChartContext2 painter = getPainter();

        // In auto layout a single tile is rebuilt from the snapshot. It is then either clamped to
        // the fixed pie width or shrunk for labels before m_rect is taken from plotArea.
        if (isSingleTile())
        {
            if (painter.m_bAutoLayout)
            {
                layoutSingleTile();

                if (plotArea.getPrimaryPlotGroup().doFixedPieWidth())
                {
                    // The offset is half the difference between the fixed width and the current
                    // width. For example, a converted width of 200 against an area of 300 gives
                    // -50. Only a negative offset is applied, so a fixed width never enlarges the
                    // area.
                    int offset = (context.twips2DeviceX(plotArea.getPrimaryPlotGroup().getFixedPieWidth()) - plotArea.width) / 2;

                    if (offset < 0)
                    {
                        plotArea.grow(offset, offset);
                    }
                }
                else
                {
                    applyLabelSpace(seriesInfo, plotArea, context);
                }
            }

            getSingleTile(seriesInfo);
        }
        else
        {
            Bounds rect = seriesInfo.m_rect;
            int marginX = painter.m_iX144;
            int marginY = painter.m_iY144;
            // Margins are removed so each cell can be computed as tile plus one margin; the area
            // is restored after the tile is placed.
            plotArea.grow(-marginX, -marginY);

            int layoutIndex = seriesInfo.getLayoutIndex();
            // For example, an inner width of 590 with marginX 10 and 3 columns gives cells of
            // (590+10)/3 = 200 and tiles 190 wide.
            int cellWidth = (plotArea.width + marginX) / tileCols;
            int cellHeight = (plotArea.height + marginY) / tileRows;
            // Row-major placement: with 3 columns, layout index 4 lands in row 1, column 1.
            int row = layoutIndex / tileCols;
            int col = layoutIndex - tileCols * row;
            rect.x = plotArea.x + cellWidth * col;
            rect.y = plotArea.y + cellHeight * row;
            rect.width = cellWidth - marginX;
            rect.height = cellHeight - marginY;
            int seriesInfoCount = getSeriesInfoCount();

            // A partly filled last row is centred. With 5 series in a 2×3 grid there is 1 empty
            // slot, so each tile in that row shifts right by 1·200/2 = 100.
            if (row + 1 == tileRows && seriesInfoCount % tileCols != 0)
            {
                rect.x += (tileRows * tileCols - seriesInfoCount) * cellWidth / 2;
            }

            checkSquareRect(rect);
            plotArea.grow(marginX, marginY);
            applyLabelSpace(seriesInfo, rect, context);

            if (getPlot().getPrimaryPlotGroup().isPieWeighting())
            {
                // Weighting sizes a pie by its total relative to the largest. At half the maximum
                // and width 200, the inset is (200 − 100)/2 = 50.
                double d = seriesInfo.m_dAbsoluteSeriesYValueTotal / maxSeriesTotal;
                int inset = (int)((rect.width - d * (double)rect.width) / 2D);
                rect.grow(-inset, -inset);
            }
        }
    }

    public void init()
    {
        maxSeriesTotal = computeMaxSeriesTotal();
        cachedLabelPosition = -1;
    }

    public boolean isPaintable()
    {
        ChartContext2 painter = getPainter();
        int marginX = painter.m_iX144;
        int marginY = painter.m_iY144;
        // Needs a positive maximum total, plus either a computed grid or a plot area larger than
        // two margins in both directions.
        return maxSeriesTotal > 0.0D && (tileRows > 0 && tileCols > 0 || plotArea.width > marginX * 2 && plotArea.height > marginY * 2);
    }

    public void preLayoutAutoLast()
    {
        // Snapshot taken before any auto layout; layoutSingleTile and applyLabelSpace measure
        // against it.
        plotAreaCopy.setBounds(plotArea);
        layoutSingleTile();
    }

    public void tile()
    {
        if (isSingleTile())
        {
            tileCols = 1;
            tileRows = 1;
        }
        else
        {
            ChartContext2 painter = getPainter();
            int marginX = painter.m_iX144;
            int marginY = painter.m_iY144;
            plotArea.grow(-marginX, -marginY);
            int seriesInfoCount = getSeriesInfoCount();
            tileCols = 0;
            tileRows = 0;
            int totalWidth = plotArea.width + marginX;
            int totalHeight = plotArea.height + marginY;
            int bestSize = 0;

            // Tries every row count with cols = ceil(n/rows) and keeps the layout whose smaller
            // cell side is largest. The strict comparison makes ties keep fewer rows. With 4
            // series in 400×200 and no margins, 1×4 gives 100 and 2×2 gives 100, so 1×4 wins.
            for (int rows = 1; rows <= seriesInfoCount; rows++)
            {
                int cols = seriesInfoCount / rows + (seriesInfoCount % rows <= 0 ? 0 : 1);
                int cellWidth = totalWidth / cols - marginX;
                int cellHeight = totalHeight / rows - marginY;
                int size = cellWidth >= cellHeight ? cellHeight : cellWidth; // minimum cell dimension

                if (bestSize < size)
                {
                    bestSize = size;
                    tileRows = rows;
                    tileCols = cols;
                }
            }

            plotArea.grow(marginX, marginY);
        }
    }

    /** Shrink the maximal drawing area according to the label space */
    private void applyLabelSpace(SeriesInfo seriesInfo, Bounds rect, DrawContext context)
    {
        int maxWidth = 0;
        int dataPointInfoCount = seriesInfo.getDataPointInfoCount();

        if (usesSideLabels())
        {
            for (int index = 0; index < dataPointInfoCount; index++)
            {
                PointDataLabel pointLabelInfo = seriesInfo.pointLabels.getPointLabelInfo(index);
                int labelWidth = 0;

                if (pointLabelInfo.isVisible() && pointLabelInfo.isAutoLocation())
                {
                    labelWidth = pointLabelInfo.width;
                }

                maxWidth = Math.max(maxWidth, labelWidth);
            }

            // For side labels the tile shrinks only when room is short. The value is the smaller
            // of two gaps: the space above the tile and the space left of the tile after the
            // widest label and a margin. It is floored at the maximum shrink percent of the width.
            // For example, gaps of 30 and −40 on width 200 with a 25% cap give −40.
            int shrink = Math.max(Math.min(rect.y - plotAreaCopy.y - plotArea.m_painter.m_iX144, rect.x - (plotAreaCopy.x + maxWidth) - plotArea.m_painter.m_iX360), -rect.width * plotArea.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100);

            if (shrink < 0)
            {
                if (plotArea.do3Dimensional())
                {
                    rect.grow(shrink, 0);
                }
                else
                {
                    rect.grow(shrink, shrink);
                }
            }
        }
        else
        {
            // For other label positions, label widths are measured when the original area is
            // taller than wide, otherwise label heights.
            int useWidth = plotAreaCopy.height > plotAreaCopy.width ? 1 : 0;

            for (int index = 0; index < dataPointInfoCount; index++)
            {
                PointDataLabel pointLabelInfo = seriesInfo.pointLabels.getPointLabelInfo(index);
                int size = 0;

                if (pointLabelInfo.isVisible() && pointLabelInfo.getCurrentPosition() != 2 && pointLabelInfo.getCurrentPosition() != 3)
                {
                    if (pointLabelInfo.isAutoLocation())
                    {
                        size = useWidth != 0 ? pointLabelInfo.width : pointLabelInfo.height;

                        if (isBopPop())
                        {
                            // For chart type 10, auto-located labels also add half their offset.
                            size += ((PieDataLabel)pointLabelInfo).getOffset(context) / 2;
                        }
                    }
                    else
                    {
                        size = useWidth != 0 ? pointLabelInfo.width : pointLabelInfo.height;
                    }
                }

                maxWidth = Math.max(maxWidth, size);
            }

            // The widest label is capped at the shrink percent of the width; a label of 60 on
            // width 200 with a 25% cap shrinks by 50. In 3D only the width shrinks.
            int shrink = Math.min(maxWidth, rect.width * plotArea.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100);

            if (plotArea.do3Dimensional())
            {
                rect.grow(-shrink, 0);
            }
            else
            {
                rect.grow(-shrink, -shrink);
            }
        }
    }

    private void applyBoppopScaling()
    {
        if (isBopPop() && plotArea.width > 0 && plotArea.height > 0)
        {
            ChartGroup plotGroup = plotArea.getSeriesInfo(0).getPlotGroup();
            int i = plotGroup.getBOPPOPGapRatio();
            int j = plotGroup.getBOPPOPSizePercent();
            boolean isBarType = plotGroup.isBOPPOPTypeBar();
            double gapDivisor = isBarType ? 400D : 200D;
            double sizeDivisor = isBarType ? 200D : 100D;
            // newWidth is the width divided by one plus the gap ratio and size percent, each over
            // its divisor. For example, a non-bar type with gap 100 and size 100 gives a factor of
            // 2.5, so a width of 500 yields 200.
            double newWidth = plotArea.width / (1.0D + i / gapDivisor + j / sizeDivisor);

            // If that result is taller than the area, the height limits instead. newHeight is the
            // full width a height-limited layout needs, reduced when the size percent exceeds 100,
            // and only the width is adjusted by half the difference.
            if (newWidth > plotArea.height)
            {
                double newHeight = plotArea.height * (1.0D + i / gapDivisor + j / sizeDivisor);

                if (j > 100)
                {
                    newHeight /= j / 100D;
                }

                plotArea.grow(((int)newHeight - plotArea.width) / 2, 0);
            }
            else
            {
                // Otherwise the width is kept and the height is fitted to newWidth. A size percent
                // over 100 enlarges it, clamped to the height, and the width target is then
                // recomputed from that height.
                double newHeightValue = plotArea.width;

                if (j > 100)
                {
                    newWidth *= j / 100D;

                    if (newWidth > plotArea.height)
                    {
                        newWidth = plotArea.height;
                        newHeightValue = (double) plotArea.height / (j / 100D) * (1.0D + i / gapDivisor + j / sizeDivisor);
                    }
                }

                plotArea.grow(((int)newHeightValue - plotArea.width) / 2, ((int)newWidth - plotArea.height) / 2);
            }
        }
    }

    /** Reset a single tile's plot area from the original rectangle and square it. */
    private void layoutSingleTile()
    {
        if (isSingleTile())
        {
            // Starting from the snapshot each time keeps repeated layouts from compounding the 6%
            // trim and the squaring.
            plotArea.setBounds(plotAreaCopy);

            if (!usesSideLabels())
            {
                plotArea.grow(-plotArea.width * 6 / 100, -plotArea.height * 6 / 100);
            }

            checkSquareRect(plotArea);
        }
    }

    private double computeMaxSeriesTotal()
    {
        for (double max = Double.NEGATIVE_INFINITY;;)
        {
            int seriesInfoCount = getSeriesInfoCount();

            for (int i = 0; i < seriesInfoCount; i++)
            {
                max = Math.max(getPieSeriesInfoDelegate(i).m_dAbsoluteSeriesYValueTotal, max);
            }

            // With no series the maximum stays at negative infinity and is reported as 0.
            if (Double.isInfinite(max)) max = 0.0D;

            return max;
        }
    }

    private ChartContext2 getPainter()
    {
        return plotArea.m_painter;
    }

    private ChartImpl2 getPlot()
    {
        return plotArea.getPlot();
    }

    /** Is BOPofPie or POPofPie? */
    private boolean isBopPop()
    {
        return plotArea.getChartType() == 10;
    }

    /** Is Chart Type Set to doughnut */
    private boolean isDoughnut()
    {
        return plotArea.getChartType() == 7;
    }

    /**
     * Whether the position of the first data label is 11.
     * The position is cached; always false for chart type 7.
     */
    private boolean usesSideLabels()
    {
        if (!isDoughnut())
        {
            if (cachedLabelPosition == -1)
            {
                // Only the first label of the first series is consulted. When it is null, false is
                // returned without caching, so the lookup is retried on the next call.
                PointDataLabel pointLabelInfo = getPieSeriesInfoDelegate(0).pointLabels.getPointLabelInfo(0);
                if (pointLabelInfo == null) return false;
                cachedLabelPosition = pointLabelInfo.getCurrentPosition();
            }

            return cachedLabelPosition == 11;
        }
        else
        {
            return false;
        }
    }

    public Bounds getOriginalPlotRectangle()
    {
        return plotAreaCopy;
    }

    public boolean isSingleTile()
    {
        // Chart type 7 always uses one tile, as does any chart with exactly one series.
        return plotArea.getChartType() == 7 || getSeriesInfoCount() == 1;
    }

    public boolean isAutoLayout()
    {
        return getPainter().m_bAutoLayout;
    }
}
