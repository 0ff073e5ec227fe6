package chart;

/**
 * The copy helpers of app.binary.CopyUtil, and the chart's argument checks and automatic values.
 * The ranges are those that a chart in an Excel 97 file can hold.
 */
public class CopyUtil extends app.binary.CopyUtil
{
    // Sizer codes by handle index: corners, top and bottom middles, left and right middles.
    private static final short[] s_sizers = {8, 2, 6, 4, 1, 5, 7, 3};

    // Automatic markers by series: diamond, square, triangle, x, star, Dow Jones, deviation,
    // circle, plus.
    private static final short[] s_autoMarkers = {2, 1, 3, 4, 5, 6, 7, 8, 9};

    private static boolean isIn(int value, int min, int max)
    {
        return value >= min && value <= max;
    }

    public static boolean checkChartType(short type)
    {
        return isIn(type, 0, 13);
    }

    /**
     * The low byte is the chart type; the bits above it up to 0x4000000 are the wizard options.
     */
    public static boolean checkChartWizard(int options)
    {
        return (options & ~0x7ffffff) == 0;
    }

    /**
     * Types that a combination chart can mix: column, line, area, step, bar and scatter.
     */
    public static boolean checkValidCombinationType(short type)
    {
        return isIn(type, 0, 4) || type == 8;
    }

    public static boolean checkDataLabelType(int type)
    {
        return (type & ~0x1f) == 0;
    }

    public static boolean checkLegendPlacement(short placement)
    {
        return isIn(placement, 0, 4);
    }

    public static boolean checkErrorBarSource(short source)
    {
        return isIn(source, 1, 4);
    }

    public static boolean checkSelectionType(short type)
    {
        return isIn(type, 0, 22);
    }

    public static boolean checkScaleType(short type)
    {
        return isIn(type, 0, 3);
    }

    /**
     * Units run from 0 (seconds) to 7 (years).
     */
    public static boolean checkTimeUnitAndInterval(short unit, int interval)
    {
        return isIn(unit, 0, 7) && interval >= 1;
    }

    public static boolean checkCategoryScaleValue(int value)
    {
        return isIn(value, 1, 31999);
    }

    public static boolean checkValueScaleDivisions(int divisions)
    {
        return divisions > 0;
    }

    public static boolean checkAxisLengthRatio(int ratio)
    {
        return ratio > 0;
    }

    public static boolean checkYAxisCount(int count)
    {
        return isIn(count, 1, 2);
    }

    /**
     * The overlap of the bars of one category.
     */
    public static boolean checkBarGapRatio(int ratio)
    {
        return isIn(ratio, -100, 100);
    }

    /**
     * The gap between categories.
     */
    public static boolean checkXGapRatio(int ratio)
    {
        return isIn(ratio, 0, 500);
    }

    public static boolean checkZGapRatio(int ratio)
    {
        return isIn(ratio, 0, 500);
    }

    public static boolean checkBOPGapRatio(int ratio)
    {
        return isIn(ratio, 0, 500);
    }

    public static boolean checkBOPSizePercent(int percent)
    {
        return isIn(percent, 5, 200);
    }

    public static boolean checkBOPSplitPercent(int percent)
    {
        return isIn(percent, 0, 100);
    }

    public static boolean checkBOPSplitPosition(int position)
    {
        return position >= 0;
    }

    /**
     * Split by position, value, percent or custom.
     */
    public static boolean checkBOPSplitType(short type)
    {
        return isIn(type, 0, 3);
    }

    public static boolean checkBubbleSize(int size)
    {
        return isIn(size, 0, 300);
    }

    public static boolean checkDoughnutPercent(int percent)
    {
        return isIn(percent, 10, 90);
    }

    public static boolean checkStartAngle(int angle)
    {
        return isIn(angle, 0, 360);
    }

    public static boolean checkExplosion(int explosion)
    {
        return isIn(explosion, 0, 400);
    }

    public static boolean checkDataPointExplosion(int explosion)
    {
        return isIn(explosion, 0, 400);
    }

    /**
     * Empty cells are left as gaps, plotted as zero or interpolated.
     */
    public static boolean checkEmptyValuesType(short type)
    {
        return isIn(type, 0, 2);
    }

    /**
     * Weights are in twips: 0 hairline, 15 narrow, 30 medium, 45 and more wide.
     */
    public static boolean checkLineWeight(int weight)
    {
        return weight >= 0;
    }

    public static boolean checkNumSides(int sides)
    {
        return sides >= 3;
    }

    public static boolean checkTopRatio(int ratio)
    {
        return isIn(ratio, 0, 100);
    }

    public static boolean checkPrintScale(int scale)
    {
        return isIn(scale, 10, 400);
    }

    public static boolean checkPrintSize(short size)
    {
        return isIn(size, 0, 3);
    }

    public static boolean checkDepthRatio(int ratio)
    {
        return isIn(ratio, 20, 2000);
    }

    public static boolean checkHeightRatio(int ratio)
    {
        return isIn(ratio, 5, 500);
    }

    public static boolean checkDistance(int distance)
    {
        return isIn(distance, 0, 100);
    }

    /**
     * Pies are seen from 10 to 80 degrees above; other charts from -90 to 90.
     */
    public static boolean checkElevation(int elevation, short chartType)
    {
        return chartType == 6 ? isIn(elevation, 10, 80) : isIn(elevation, -90, 90);
    }

    /**
     * Bars with right-angle axes turn from 0 to 44 degrees; other charts all round.
     */
    public static boolean checkRotation(int rotation, short chartType, boolean perspective)
    {
        return chartType == 4 && !perspective ? isIn(rotation, 0, 44) : isIn(rotation, 0, 360);
    }

    public static int checkElevationBounds(int elevation, short chartType)
    {
        return chartType == 6 ? Math.max(10, Math.min(80, elevation)) : Math.max(-90, Math.min(90, elevation));
    }

    public static int checkRotationBounds(int rotation, short chartType, boolean perspective)
    {
        return chartType == 4 && !perspective ? Math.max(0, Math.min(44, rotation)) : Math.max(0, Math.min(360, rotation));
    }

    /**
     * The start of a minimum or maximum search, which every value replaces.
     */
    public static double initLimit(boolean min)
    {
        return min ? Double.MAX_VALUE : -Double.MAX_VALUE;
    }

    /**
     * A limit that no value replaced is 0.
     */
    public static double getCheckedLimit(double limit)
    {
        return limit == Double.MAX_VALUE || limit == -Double.MAX_VALUE ? 0 : limit;
    }

    /**
     * The sizer code of a selection handle (see SelectionState.addRectRegion): 1 for the top
     * middle, then clockwise to 8 for the top left.
     */
    public static short getCursor(short index)
    {
        return s_sizers[index];
    }

    /**
     * Marker sizes are in twips, from 2 to 72 points.
     */
    public static boolean checkMarkerSize(int sizeTwips)
    {
        return isIn(sizeTwips, 40, 1440);
    }

    /**
     * Marker size in twips (5 points).
     */
    public static int getMarkerAutoSize()
    {
        return 100;
    }

    public static short getMarkerAutoStyle(int seriesIndex)
    {
        return s_autoMarkers[seriesIndex % s_autoMarkers.length];
    }

    public static int getMarkerAutoForeground(int seriesIndex)
    {
        return getSeriesAutoPaletteIndex(seriesIndex, true);
    }

    public static int getMarkerAutoBackground(int seriesIndex)
    {
        return getSeriesAutoPaletteIndex(seriesIndex, true);
    }

    /**
     * The palette's chart fill colours are indexes 24 to 31, its chart line colours 32 to 39.
     */
    public static int getSeriesAutoPaletteIndex(int seriesIndex, boolean lines)
    {
        return (lines ? 32 : 24) + seriesIndex % 8;
    }
}
