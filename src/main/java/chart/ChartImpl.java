/*
 * Holds a chart model: it owns the chart's backdrop label, title, legend, plot, print settings and
 * extended options, and relies on a ChartHost for the data source, lock group, drawing group,
 * palette, pivot source and shape callbacks. A host must be set, through the host constructor or
 * setModelSource, before any call that reaches chartHost. Data is validated lazily:
 * m_bDataSourceNeedsValidated marks the cached validationState stale, validateData recomputes it
 * on the next call, and the *API accessors go through it before they index into series, points or
 * legend items. Changes reach ChartListeners through one reused ChartEvent, and most fire methods
 * then call notifyModified, which also informs the host. The drawing-client methods convert shape
 * anchors between model units of 0 to 4000, twips, points and pixels, using the chart's twips
 * bounds with a 72-twip inset.
 */
package chart;

import view.UndoableChange;

import app.binary.CellValue;
import app.binary.CellMatrix;
import app.binary.ErrorDefinitions;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.LocalizedException;
import app.binary.ElementBase;
import app.binary.FormattedNumberBuffer;
import app.binary.SparseArray;
import app.binary.SortedArray;
import app.binary.CompareOptions;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.LockGroup;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.CalcContext;
import app.binary.EncryptionException;
import app.binary.LocaleUtil;
import app.binary.FileRecoverable;

import app.paint.Bounds;
import app.paint.Point2;
import app.paint.LongRect;
import app.paint.LongSize;
import app.paint.Palette;

import app.drawing.ShapeSheet;
import app.drawing.DrawingGroup;
import app.drawing.ShapeImpl;
import app.drawing.ShapeContainer2;
import app.drawing.ClientAnchor;
import app.drawing.ShapeTag;
import app.drawing.ClipboardSource;
import app.drawing.Terminable;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeTreeWalker;
import app.drawing.UndoableObject;

import sheet.FormSheet;
import view.GroupMember;

import java.util.Vector;

public class ChartImpl extends GroupMember
    implements Chart, Selectable2
{

    public ChartImpl()
    {
        // Caches the CellValue objects returned by getDefaultValue. The element class is looked up
        // by name once and kept in a static field for later instances.
        valueCache = new SparseArray(class$com$selnotia$util$Value == null ? (class$com$selnotia$util$Value = class$("app.binary.CellValue")) : class$com$selnotia$util$Value);
        // Caches the generated default series names returned by getDefaultSeriesName, one per
        // zero-based series index.
        nameCache = new SparseArray(class$com$selnotia$util$CharBuffer == null ? (class$com$selnotia$util$CharBuffer = class$("app.binary.CharBuffer")) : class$com$selnotia$util$CharBuffer);
        allowSelections = true;
        allowFontScale = true;
        // Every component gets this chart as its owner, so each of them can reach the host and the
        // fire methods through it.
        m_label = new ChartTitleLabel(this);
        m_title = new TitleLabel(this);
        m_legend = new Legend(this);
        m_plot = new ChartImpl2(this);
        m_printInfo = new PrintInfo();
        m_xFeatures = new ChartOptions();
        // The default chart size in twips is 13600 by 9300, the same size that
        // setTwipsDimensionsDefault applies.
        m_twipsCoordinates = new Bounds(0, 0, 13600, 9300);
    }

    public ChartImpl(ChartHost host)
    {
        // Builds all owned components first and attaches the host afterwards. The no-arg
        // constructor alone leaves chartHost null, so anything that reaches the host would fail
        // until setModelSource is called.
        this();
        setModelSource(host);
    }

    public void addChartListener(ChartListener listener)
    {
        // The listener vector is created on first use. removeChartListener sets it back to null
        // once it is empty, and the count methods treat null as zero.
        if(chartListeners == null)
            chartListeners = new Vector();
        // Vector accepts the same listener twice, and a listener registered twice is notified
        // twice per event.
        chartListeners.addElement(listener);
    }

    public void addViewListener(ChartListener2 listener)
    {
        if(viewListeners == null)
            viewListeners = new Vector();
        viewListeners.addElement(listener);
    }

    public void chartWizard(int i)
        throws LocalizedException
    {
        // The low byte of the wizard code is the new chart type. The bits above it are read as
        // option flags further down.
        short type = (short)(i & 0xff);
        if(!CopyUtil.checkChartWizard(i) || !CopyUtil.checkChartType(type))
            throw new ErrorDefinitions();
        // The series count is read before init changes anything. It is used for the exact-count
        // checks and to find the last series for stock markers.
        int seriesCount = getDataSource().getSeriesCount();
        // Only the listed codes require an exact number of series, and any other code that passed
        // the checks skips this test. A mismatch throws before the chart is modified.
        switch(i)
        {
        case 1476609: 
            if(seriesCount != 3)
                throw new ElementBase();
            break;

        case 3573761: 
        case 5670913: 
            if(seriesCount != 4)
                throw new ElementBase();
            break;

        case 7768065: 
            if(seriesCount != 5)
                throw new ElementBase();
            break;
        }
        // The bits above the chart type select the wizard options
        boolean stacked = (i & 0x100) != 0;
        boolean percent = (i & 0x200) != 0;
        boolean noCrossBetween = (i & 0x400) != 0;
        boolean noMarkers = (i & 0x800) != 0;
        boolean logScale = (i & 0x1000) != 0;
        boolean combinationMode = (i & 0x2000) != 0;
        boolean explode = (i & 0x4000) != 0;
        boolean noLines = (i & 0x8000) != 0;
        boolean xGrid = (i & 0x10000) != 0;
        boolean yGrid = (i & 0x20000) != 0;
        boolean resetFormats = (i & 0x40000) != 0;
        boolean varyColors = (i & 0x80000) != 0;
        boolean highLowLines = (i & 0x100000) != 0;
        boolean openCloseBars = (i & 0x200000) != 0;
        boolean volume = (i & 0x400000) != 0;
        boolean threeD = (i & 0x800000) != 0;
        boolean clustered = (i & 0x1000000) != 0;
        boolean barOfPie = (i & 0x2000000) != 0;
        boolean seriesLines = (i & 0x4000000) != 0;
        // The previous type must be captured here, because init overwrites chartType with the new
        // type and setSeriesType needs both types to convert the series.
        short oldType = chartType;
        init(false, type);
        m_plot.setSeriesType(oldType, type, true, true);
        // Validation runs after the type change, so the series are synced to the data source
        // before the primary axes and the plot group are configured.
        validateData();
        PlotGroupContainer primaryAxes = m_plot.getPrimaryAxes();
        CategoryAxis2 xAxis = primaryAxes.getXAxisImpl();
        ValueAxisInfo yAxis = primaryAxes.getYAxisImpl();
        ChartGroup2 plotGroup = primaryAxes.makePlotGroup(type);
        plotGroup.m_bStacked = stacked;
        plotGroup.m_bPercent = percent;
        m_plot.set3Dimensional(threeD, false);
        m_plot.m_threed.m_bClustered = clustered;
        m_legend.m_bVisible = true;
        // Both primary axes get major tick style 2 on every wizard run, whatever flags are set.
        xAxis.m_majorTick.m_sStyle = 2;
        yAxis.m_majorTick.m_sStyle = 2;
        plotGroup.m_bVaryColors = varyColors;
        plotGroup.m_seriesLines.setVisible(seriesLines);
        // Stacked and percent plot groups get a gap ratio of -100. Other groups keep the value set
        // when the plot group was made.
        if(stacked || percent)
            plotGroup.m_iBarGapRatio = -100;
        if(resetFormats)
            m_plot.resetFormats();
        // Gridlines are only switched on here. Because init ran first, a flag that is absent
        // leaves the reset default in place.
        if(xGrid)
            xAxis.m_majorGrid.m_line.setAuto();
        if(yGrid)
            yAxis.m_majorGrid.m_line.setAuto();
        if(noCrossBetween)
            xAxis.getCategoryScaleImpl().m_bCrossBetween = false;
        // A log scale always applies to the value axis, and to the category axis only when that
        // axis is a value scale (scatter-like data). Each logarithmic axis also gets minor ticks
        // and an automatic minor grid.
        if(logScale)
        {
            yAxis.getValueScaleImpl().m_bLogarithmic = true;
            yAxis.m_minorTick.m_sStyle = 2;
            yAxis.m_minorGrid.m_line.setAuto();
            if(isXValueScale())
            {
                xAxis.getValueScaleImpl().m_bLogarithmic = true;
                xAxis.m_minorTick.m_sStyle = 2;
                xAxis.m_minorGrid.m_line.setAuto();
            }
        }
        // Combination mode is applied only when the wizard's type byte is 5, the value
        // isCombination tests for.
        if(type == 5)
            m_plot.setCombinationMode(combinationMode);
        if(noMarkers)
        {
            // Each option below builds a fresh SeriesFormat2 and converts it with values2Indexes
            // before applying it, the same order setFormat uses.
            SeriesFormat2 markerFormat = new SeriesFormat2(this);
            markerFormat.setMarkerAuto(false);
            markerFormat.setMarkerStyle((short)0);
            markerFormat.values2Indexes();
            m_plot.applyFormat(markerFormat);
        }
        if(explode)
            m_plot.setExplosion(20);
        if(noLines)
        {
            SeriesFormat2 lineFormat = new SeriesFormat2(this);
            lineFormat.setLineStyle((short)255);
            lineFormat.values2Indexes();
            m_plot.applyFormat(lineFormat);
        }
        // For stock charts the marker override goes only to the last series, at index seriesCount
        // - 1, and only when open-close bars are off. The same format object then gets a line
        // style and is copied into the high-low lines, so in that case the marker settings travel
        // with it.
        if(highLowLines)
        {
            SeriesFormat2 stockFormat = new SeriesFormat2(this);
            if(!openCloseBars)
            {
                stockFormat.setMarkerAuto(false);
                stockFormat.setMarkerStyle((short)6);
                stockFormat.setMarkerForegroundIndex(0);
                stockFormat.setMarkerBackgroundIndex(0);
                stockFormat.values2Indexes();
                m_plot.getSeriesImpl(seriesCount - 1).applyMarkerFormat(stockFormat);
            }
            stockFormat.setLineStyle((short)1);
            stockFormat.setLineColorIndex(0);
            stockFormat.values2Indexes();
            plotGroup.m_stock.m_highLowLines.readFrom(stockFormat);
        }
        if(openCloseBars)
        {
            // Open-close bars use an x gap ratio of 150 and become visible on the stock group.
            plotGroup.m_iXGapRatio = 150;
            plotGroup.m_stock.m_bOpenCloseBarsVisible = true;
        }
        if(volume)
        {
            // A volume chart is forced to type 5 (combination). The first series is turned into
            // type 0 and moved to axes group 2 after the axes count is extended to 3.
            chartType = 5;
            SeriesImpl series = m_plot.getFirstSeriesByIndex();
            SeriesFormat2 seriesFormat = new SeriesFormat2(this);
            seriesFormat.setLineAuto(true);
            seriesFormat.setPatternAuto(true);
            seriesFormat.values2Indexes();
            series.applyFormat(seriesFormat);
            m_plot.setAxesCountExtended(3, false);
            series.setSeriesType((short)0, true);
            series.moveToAxes(2, true);
            // The primary value axis is given length ratio 4 and axes group 2 length ratio 3, and
            // the value axis of group 1 is hidden.
            yAxis.m_bShowAdjacent = false;
            yAxis.m_iLengthRatio = 4;
            m_plot.getAxesImpl(1).getYAxisImpl().visible = false;
            m_plot.getAxesImpl(2).getYAxisImpl().m_iLengthRatio = 3;
        }
        if(barOfPie)
            plotGroup.m_boppop.m_bBarOfPie = true;
        // Marks the data stale again after all wizard changes and fires a chart change that
        // includes the data flag.
        m_bDataSourceNeedsValidated = true;
        invalidate(true);
    }

    public Chart cloneWithModelSource()
    {
        try
        {
            // Clones the whole host with a fresh copy context and returns the clone's chart. Any
            // Throwable during cloning yields null instead of an exception.
            return ((ChartHost)chartHost.clone(newCopyContext())).getChart();
        }
        catch(Throwable throwable)
        {
            return null;
        }
    }

    public void copyWithModelSource(Chart chart)
    {
        // Copies the other chart's host into this chart's host, so data and drawing come along as
        // well as formatting.
        chartHost.copy(chart.getModelSource(), newCopyContext());
    }

    public void copy(Chart chart)
    {
        // Copies only chart state through the superclass, which leads to sharedCopy below.
        super.copy(chart, newCopyContext());
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        // A null context is replaced by a new CopyInfo, so the component copies below always
        // receive one.
        info = nonNullContext(info);
        ChartImpl other = (ChartImpl)source;
        m_plot.copy(other.m_plot, info);
        m_legend.copy(other.m_legend, info);
        m_label.copy(other.m_label, info);
        m_title.copy(other.m_title, info);
        m_printInfo.copy(other.m_printInfo, info);
        m_twipsCoordinates.copy(other.m_twipsCoordinates, info);
        // Only the extended options are copied without the copy context.
        m_xFeatures.copy(other.m_xFeatures);
        m_bAntiAliasing = other.m_bAntiAliasing;
        m_bOnScreenPaint = other.m_bOnScreenPaint;
        chartType = other.chartType;
        // The superclass copy runs after the chart's own parts are copied.
        super.sharedCopy(source, info);
        // After copying, the data is marked stale and fonts are marked for rescaling, because the
        // copied series must be resynced against this chart's own data source.
        m_bDataSourceNeedsValidated = true;
        needsFixup = true;
        invalidate(true);
    }

    public MaxSizeRect createCoordinateSystem()
    {
        return new MaxSizeRect(this);
    }

    public DataPointFormat createFormat()
    {
        SeriesFormat2 format = new SeriesFormat2(this);
        // A format from createFormat marks every attribute as used, so applying it unchanged
        // overwrites all of them.
        format.setAllUsed(true);
        return format;
    }

    public UndoableChange createUndoableEdit(String s)
    {
        return new ChartUndoableEdit(this, s);
    }

    public boolean do3Dimensional()
    {
        return m_plot.do3Dimensional();
    }

    public Axis2 getAxisAPI(short axisType, int i)
        throws LocalizedException
    {
        // Goes through validatedPlot, so the plot's series and axes reflect current data before
        // they are looked up.
        ChartImpl2 plot = getPlotAPI();
        switch(axisType)
        {
        // Axis type 0 (x) and type 2 (z) accept only index 0. Axis type 1 accepts any index below
        // the plot's y-axis count. Everything else, including unknown axis types, throws
        // ErrorDefinitions.
        case 0:
            if(i == 0)
                return plot.getXAxis(i);
            break;

        case 1:
            if(i >= 0 && i < plot.getYAxisCount())
                return plot.getYAxis(i);
            break;

        case 2:
            if(i == 0)
                return plot.getZAxis(i);
            break;
        }
        throw new ErrorDefinitions();
    }

    public int getCategoryDisplayValueCount()
    {
        // Adds the first x-axis scale's extended value count to the largest point count of any
        // series.
        return getMaxDataPointCount() + m_plot.getXAxisImpl(0).m_scale.getExtendedValueCount();
    }

    public ChartListener getChartListener(int i)
    {
        // No bounds check is made here. Callers loop up to getChartListenerCount, which is zero
        // when the vector is null.
        return (ChartListener)chartListeners.elementAt(i);
    }

    public int getChartListenerCount()
    {
        return chartListeners == null ? 0 : chartListeners.size();
    }

    public ChartListener2 getViewListener(int i)
    {
        return (ChartListener2)viewListeners.elementAt(i);
    }

    public int getViewListenerCount()
    {
        return viewListeners == null ? 0 : viewListeners.size();
    }

    public short getChartType()
    {
        return chartType;
    }

    public DataPoint getDataPointAPI(int i, int i1)
        throws LocalizedException
    {
        // getSeriesAPI validates the data and checks the series index first, so only the point
        // index is checked here.
        Series series = getSeriesAPI(i);
        if(i1 < 0 || i1 >= series.getDataPointCount())
        {
            throw new ErrorDefinitions();
        } else
        {
            return series.getDataPoint(i1);
        }
    }

    public ChartDataSource getDataSource()
    {
        return chartHost.getDataSource();
    }

    public CharBuffer getDefaultSeriesName(int i)
    {
        // The cache only grows. Requesting index i fills every missing slot from the current size
        // up to i. Example: with an empty cache and i = 2, slots 0, 1 and 2 get names formatted
        // from "1", "2" and "3", and slot 2 is returned.
        int size = nameCache.getSize();
        if(i >= size)
        {
            int newSize = i + 1;
            nameCache.setSize(newSize, true);
            for(int index = size; index < newSize; index++)
            {
                // The displayed number is one-based, index + 1, while the cache index is
                // zero-based.
                String s = ChartResources.getResources(getGroup()).formatString(0x40000000, String.valueOf(index + 1));
                CharBuffer name = new CharBuffer(s);
                nameCache.setObject(index, name);
            }

        }
        // The cached CharBuffer itself is returned, so changing it changes what later calls return
        // for that index.
        return (CharBuffer)nameCache.getObject(i);
    }

    public CellValue getDefaultValue(int i)
    {
        // Grows the same way as the name cache. Example: i = 4 on an empty cache creates values 1
        // through 5 and returns the one holding 5.
        int size = valueCache.getSize();
        if(i >= size)
        {
            int newSize = i + 1;
            valueCache.setSize(newSize, true);
            for(int index = size; index < newSize; index++)
            {
                CellValue value = new CellValue();
                value.setValue(index + 1);
                valueCache.setObject(index, value);
            }

        }
        // The shared cached CellValue is returned, not a new one.
        return (CellValue)valueCache.getObject(i);
    }

    public ShapeContainer2 getDrawing()
    {
        return getDrawingImpl().getAPI();
    }

    public UndoableObject getUndoableObject()
    {
        return null;
    }

    public ShapeSheet getDrawingImpl()
    {
        // The drawing is created on first request and only when a host is set. It is registered
        // with the host's drawing group before onDrawingCreated runs. Without a host and without
        // an existing drawing this returns null.
        if(chartHost != null && m_drawing == null)
        {
            DrawingGroup group = chartHost.getDrawingGroupImpl();
            m_drawing = createDrawing(group);
            group.addDrawing(m_drawing);
            onDrawingCreated();
        }
        return m_drawing;
    }

    public ChartOptions getExtendedFeatures()
    {
        return m_xFeatures;
    }

    public SparseArray getFonts()
    {
        // Collects the fonts of label, title, legend and plot into a sorted array that rejects
        // duplicates, using index comparison under the chart's lock group.
        SortedArray fonts = new SortedArray(class$com$selnotia$paint$Font == null ? (class$com$selnotia$paint$Font = class$("app.paint.Font")) : class$com$selnotia$paint$Font);
        CompareOptions options = new CompareOptions(getGroup());
        options.setCompareIndex();
        fonts.setSorted(true, false, options);
        fonts.setAllowDuplicates(false);
        m_label.addFontTo(fonts);
        m_title.addFontTo(fonts);
        m_legend.addFontTo(fonts);
        m_plot.addFontsTo(fonts);
        return fonts;
    }

    public DataPointFormat getFormat()
    {
        // Builds a format from the backdrop label and the validated plot. The alignment and number
        // parts are then marked unused, so passing the result back to setFormat does not apply
        // them.
        SeriesFormat2 format = new SeriesFormat2(this);
        m_label.applyAll(format);
        validatedPlot().writeFormat(format);
        format.alignFormat.setAllUsed(false);
        format.numberFormat.setAllUsed(false);
        return format;
    }

    public LockGroup getGroup()
    {
        return chartHost.getGroup();
    }

    public Label getLabel()
    {
        return m_label;
    }

    public LegendEntryGroup getLegend()
    {
        return m_legend;
    }

    public LegendEntryGroup getLegendAPI()
    {
        // Unlike getLegend, this variant validates the data first.
        validateData();
        return m_legend;
    }

    public SeriesItem getLegendItemAPI(int i)
        throws LocalizedException
    {
        LegendEntryGroup legend = getLegendAPI();
        // The legend is validated as well as the data, so the item count is current before the
        // index is checked.
        legend.validate();
        if(i < 0 || i >= legend.getItemCount())
        {
            throw new ErrorDefinitions();
        } else
        {
            return legend.getItem(i);
        }
    }

    public int getMaxDataPointCount()
    {
        // Returns the largest point count over all series, or 0 when the data source has no
        // series.
        ChartDataSource dataSource = getDataSource();
        int i = 0;
        for(int j = dataSource.getSeriesCount(); j-- > 0;)
            i = Math.max(i, dataSource.getDataPointCount(j));

        return i;
    }

    public int getMaxDataPointCountAllowed()
    {
        // The point limit per series that validateData enforces is 4000 for 3D charts and 32000
        // otherwise.
        return do3Dimensional() ? 4000 : 32000;
    }

    public ChartHost getModelSource()
    {
        return chartHost;
    }

    public Palette getPalette()
    {
        return getModelSource().getPalette();
    }

    public ChartImpl2 getPlot()
    {
        return m_plot;
    }

    public ChartImpl2 getPlotAPI()
    {
        return validatedPlot();
    }

    public PrintInfo getPrintInfo()
    {
        return m_printInfo;
    }

    public DataFieldProvider getPivotGraph()
    {
        return getPivotGraphImpl();
    }

    public FieldSet getPivotGraphImpl()
    {
        // This stays null until validateData runs on a pivot host, and it is cleared again once
        // the host is no longer a pivot graph.
        return pivotGraphImpl;
    }

    public LegendFieldHost getPivotGraphSource()
    {
        return chartHost.getPivotGraphSource();
    }

    public String getRscString(int i)
    {
        return ChartResources.getResources(getGroup()).getString(i);
    }

    public Series getSeriesAPI(int i)
        throws LocalizedException
    {
        // All series lookups validate the data first. An index outside 0 to count - 1 throws
        // ErrorDefinitions.
        ChartImpl2 plot = validatedPlot();
        if(i < 0 || i >= plot.getSeriesCount())
            throw new ErrorDefinitions();
        else
            return plot.getSeriesFromID(i);
    }

    public Series getSeriesAPI(String s)
        throws LocalizedException
    {
        // A name that matches no series throws ErrorDefinitions instead of returning null.
        Series series = validatedPlot().findSeriesByName(s);
        if(series != null)
            return series;
        else
            throw new ErrorDefinitions();
    }

    public ChartTitle getTitle()
    {
        return m_title;
    }

    public ChartTitle getTitleAPI()
    {
        validateData();
        return m_title;
    }

    public TrendLine getTrendLineAPI(int i, int j)
        throws LocalizedException
    {
        // Validates the series index through getSeriesAPI, then checks the trend line index
        // against that series.
        Series series = getSeriesAPI(i);
        if(j < 0 || j >= series.getTrendLineCount())
            throw new ErrorDefinitions();
        else
            return series.getTrendLine(j);
    }

    public Bounds getTwipsCoordinates()
    {
        return m_twipsCoordinates;
    }

    public String[] getValueFormats(int i, CalcContext context)
    {
        return chartHost.getValueFormats(i, context);
    }

    public boolean hasDrawing()
    {
        return m_drawing != null;
    }

    public void init(boolean withPrintInfo)
    {
        // Type 0 is what isColumnOrBar tests for.
        init(withPrintInfo, (short)0);
    }

    public void init(boolean withPrintInfo, short type)
    {
        // Resets every owned part to defaults and marks both data and fonts as needing work. Print
        // info is reset only on request, using the group's basic locale info.
        m_bDataSourceNeedsValidated = true;
        needsFixup = true;
        m_bAntiAliasing = false;
        m_bOnScreenPaint = false;
        chartType = type;
        m_xFeatures.init();
        m_label.init(true, false);
        m_plot.resetDefaults();
        m_legend.resetToDefaults();
        m_title.init(true, true);
        if(withPrintInfo)
            m_printInfo.init(getGroup().getBasicLocaleInfo());
        setDefaultBackDrop();
        // Drops the six cached cell matrices. getCacheSlots rebuilds them when they are needed
        // again.
        clearCellMatrices();
    }

    public void invalidate(boolean includeData)
    {
        // Every chart invalidation carries the flags 1536. Bit 0x800 is added only when the data
        // is also affected, giving 3584, the same value invalidateData sends.
        int i = 1536;
        if(includeData)
            i |= 0x800;
        fireChartChanged(i);
    }

    public void invalidateData()
    {
        // Only the data-changed callback is fired here. fireDataChanged does not call
        // notifyModified, so neither the modified callbacks nor the host are informed by this
        // call.
        m_bDataSourceNeedsValidated = true;
        fireDataChanged(3584);
    }

    public void invalidateFontScale()
    {
        // Font sizes are recomputed on the next fixupIfDirty, and only if font scaling is allowed.
        needsFixup = true;
        fireChartChanged(1536);
    }

    public boolean isAllowSelections()
    {
        return allowSelections;
    }

    public boolean isAntialiasing()
    {
        return m_bAntiAliasing;
    }

    public boolean isAutoLayout()
    {
        // A pivot graph always counts as auto layout. Otherwise the legend and the title must both
        // use automatic bounds and the plot's checkLayoutChanged must be true, since && binds
        // tighter than ||.
        return isPivotGraph() || m_legend.m_location.isAutoBounds() && m_title.m_location.isAutoBounds() && m_plot.checkLayoutChanged();
    }

    public boolean isOnScreenPainting()
    {
        return m_bOnScreenPaint;
    }

    public boolean isPivotGraph()
    {
        return chartHost.isPivotGraph();
    }

    public boolean isPivotFieldsDisplayed()
    {
        // Field buttons count as shown only for a pivot graph whose pivot source does not hide
        // them.
        return isPivotGraph() && !getPivotGraphSource().isHideFieldButtons();
    }

    public final boolean isArea()
    {
        return chartType == 2;
    }

    public final boolean isAreaOrStep()
    {
        // Type 3 is treated together with area charts everywhere these predicates are used.
        return isArea() || chartType == 3;
    }

    public final boolean isBar()
    {
        return chartType == 4;
    }

    public final boolean isBopPop()
    {
        return chartType == 10;
    }

    public final boolean isBubble()
    {
        return chartType == 9;
    }

    public final boolean isColumnOrBar()
    {
        return chartType == 0 || chartType == 4;
    }

    public final boolean isCombination()
    {
        return chartType == 5;
    }

    public final boolean isDoughnut()
    {
        return chartType == 7;
    }

    public final boolean isLine()
    {
        return chartType == 1;
    }

    public final boolean isPie()
    {
        return chartType == 6;
    }

    public final boolean isRadar()
    {
        return chartType == 11;
    }

    public final boolean isRadarArea()
    {
        return chartType == 12;
    }

    public final boolean isSurface()
    {
        return chartType == 13;
    }

    public final boolean isXValueScale()
    {
        return m_plot.getXAxisImpl(0).isValueScale();
    }

    public ClipboardSource makeDrawingClipboardInstance(ShapeSheet drawing, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public void modelCoordinatesToPixels(Bounds source, Bounds target)
    {
        modelCoordinatesToTwips(source, target);
        // Divides twips by 15 with integer truncation, 15 twips to a pixel at 96 dpi. Example:
        // 6572 twips becomes 438 pixels.
        target.x /= 15;
        target.y /= 15;
        target.width /= 15;
        target.height /= 15;
    }

    // Model coordinates run from 0 to 4000 across the chart area inside a 72-twip margin
    public void modelCoordinatesToTwips(Bounds source, Bounds target)
    {
        // Width and height come from the chart's twips bounds after the 72-twip inset. Each model
        // unit is 1/4000 of that size, and adding 2000 before dividing rounds to nearest. Example:
        // with a width of 13000, source.x = 2000 gives (26000000 + 2000) / 4000 = 6500, so
        // target.x = 6572.
        Point2 size = getPixelSize();
        fillPixelSize(size);
        int width = size.x;
        int height = size.y;
        target.x = 72 + (source.x * width + 2000) / 4000;
        target.y = 72 + (source.y * height + 2000) / 4000;
        target.width = (source.width * width + 2000) / 4000;
        target.height = (source.height * height + 2000) / 4000;
    }

    public void prepareForFile()
    {
        // Brings data and legend up to date before the chart is written out.
        validateData();
        m_legend.validate();
    }

    public void removeChartListener(ChartListener listener)
    {
        // Removes at most one registration, matched by equals. When the last listener goes, the
        // shared event is dropped too, and prepareEvent recreates it later.
        if(chartListeners != null)
        {
            chartListeners.removeElement(listener);
            if(chartListeners.size() < 1)
            {
                chartListeners = null;
                chartEvent = null;
            }
        }
    }

    public void removeViewListener(ChartListener2 listener)
    {
        if(viewListeners != null)
        {
            viewListeners.removeElement(listener);
            if(viewListeners.size() < 1)
                viewListeners = null;
        }
    }

    public void setAllowFontScale(boolean allow)
    {
        allowFontScale = allow;
    }

    public void setAllowSelections(boolean allow)
    {
        allowSelections = allow;
    }

    public void setAntialiasing(boolean antialiasing)
    {
        // Repaints without the data flag, and only when the value actually changes.
        if(m_bAntiAliasing != antialiasing)
        {
            m_bAntiAliasing = antialiasing;
            invalidate(false);
        }
    }

    public void setAutoLayout(boolean autoLayout)
    {
        // Compares against the derived isAutoLayout value instead of a stored flag, and pushes the
        // new state to the plot, the legend and the title together.
        if(isAutoLayout() != autoLayout)
        {
            m_plot.setLocationFlag(autoLayout);
            m_legend.updateLayout(autoLayout);
            m_title.m_location.setAutoBounds(autoLayout);
            invalidate(false);
        }
    }

    public void setChartType(short type, boolean refresh, boolean adjust)
    {
        // Setting the current type again does nothing, not even an invalidation.
        if(chartType == type)
            return;
        short oldType = chartType;
        if(refresh)
        {
            validateData();
            // Whether the plot still uses the default style must be read before chartType changes.
            // Only a default-styled plot has its formats reset for the new type.
            boolean defaultStyle = m_plot.isDefaultStyle();
            chartType = type;
            if(defaultStyle)
                m_plot.resetFormats();
            m_plot.setSeriesType(oldType, type, refresh, adjust);
            m_bDataSourceNeedsValidated = true;
            // Vary colors is switched on exactly for the types without axes (pie, doughnut and
            // type 10).
            m_plot.setVaryColors(!usesAxes());
            invalidate(true);
        } else
        {
            // Without refresh only the type and the series types change: the data is not marked
            // stale and no listeners are notified.
            chartType = type;
            m_plot.setSeriesType(oldType, type, refresh, adjust);
        }
    }

    public void setDefaultBackDrop()
    {
        // The backdrop label is reinitialised and then given a border weight of 15.
        m_label.init(false, false);
        m_label.m_line.setWeight(15);
    }

    public void fixupDrawingScale(double scaleX, double scaleY)
    {
        // Creates the drawing if it does not exist yet. Every shape's client anchor is assumed to
        // be a ChartAnchor and is rescaled by the given factors, walking from the last shape to
        // the first.
        ShapeSheet drawing = getDrawingImpl();
        int i = drawing.getShapeCount();
        while(i-- > 0) 
            ((ChartAnchor)drawing.getShapeImpl(i).getClientAnchor()).fixup(scaleX, scaleY);
    }

    public void setFontsAsUsed()
    {
        m_label.markFontUsed();
        m_title.markFontUsed();
        m_legend.markFontUsed();
        m_plot.refreshLabels();
    }

    public void setFormat(DataPointFormat dataPointFormat)
        throws LocalizedException
    {
        // Only SeriesFormat2 instances are accepted; any other DataPointFormat fails the cast.
        // Values are converted to indexes before the label and then the plot read the format.
        SeriesFormat2 format = (SeriesFormat2)dataPointFormat;
        format.values2Indexes();
        m_label.writeTo(format);
        m_plot.applyFormat(format);
        invalidate(false);
    }

    public void setModelSource(ChartHost host)
    {
        chartHost = host;
    }

    public void setOnScreenPainting(boolean onScreenPaint)
    {
        m_bOnScreenPaint = onScreenPaint;
    }

    public void setTwipsDimensions(int i, int j)
    {
        // The new size is applied only when the host reports itself resizable. fixupIfDirty runs
        // in either case.
        resizeTwips(i, j, chartHost.isResizable());
    }

    public void setTwipsDimensionsDefault()
    {
        resizeTwips(13600, 9300, true);
    }

    public boolean uses3Dimensional()
    {
        // Only column, bar, area, type 3, line, pie and surface charts can be drawn in 3D.
        return isColumnOrBar() || isAreaOrStep() || isLine() || isPie() || isSurface();
    }

    public boolean uses3DAutoScaling()
    {
        return usesAxes();
    }

    public boolean uses3DClustering()
    {
        // Clustering applies to column and bar charts only when the x axis is a category scale and
        // the primary axes do not stack.
        return isColumnOrBar() && !isXValueScale() && !m_plot.getPrimaryAxes().doStack();
    }

    public boolean uses3DPerspective()
    {
        return usesAxes() && !isBar();
    }

    public final boolean usesAxes()
    {
        // Pie, doughnut and type 10 charts have no axes. Every other type has them, and radar
        // types use polar axes.
        return !isDoughnut() && !isPie() && !isBopPop();
    }

    public final boolean usesAxesCartesian()
    {
        return usesAxes() && !usesAxesPolar();
    }

    public final boolean usesAxesPolar()
    {
        return isRadar() || isRadarArea();
    }

    public boolean usesCrossBetween()
    {
        // A value-scaled or multi-level category axis never crosses between categories. A
        // combination chart crosses between only if all its groups are area or line.
        if(isXValueScale() || m_plot.getXAxisImpl(0).m_scale.isMultipleLevels())
            return false;
        if(isCombination())
            return m_plot.isAreaOrLineOnly();
        else
            return isArea() || isLine() || isSurface();
    }

    public boolean usesDataLabelLines()
    {
        return !usesAxes();
    }

    public boolean usesMultipleAxes()
    {
        return usesAxes() && !do3Dimensional();
    }

    public boolean usesMultipleLevelAxisLabels()
    {
        // Multi-level labels need an axis type that supports a scale type, and in 3D they need the
        // perspective to be off.
        return isColumnOrBar() || isAreaOrStep() || isLine() || isCombination() ? !do3Dimensional() || !m_plot.m_threed.doUsePerspective() : false;
    }

    public boolean usesScaleType()
    {
        return isColumnOrBar() || isAreaOrStep() || isLine() || isCombination();
    }

    public final boolean usesSizeValues()
    {
        return isBubble();
    }

    // Returns 0 when there is nothing to plot, 1 when the data is usable, 2 when it exceeds the limits
    public short validateData()
    {
validation:
        {
            // When the flag is clear, the cached validationState is returned without reading the
            // data source again.
            if(m_bDataSourceNeedsValidated)
            {
                ChartDataSource dataSource = getDataSource();
                dataSource.validateData();
                // The flag is cleared before any limit check, so the early returns of 0 or 2 stay
                // cached until invalidateData or another setter marks the data stale again. Those
                // early returns skip the plot sync below.
                m_bDataSourceNeedsValidated = false;
                int seriesCount = dataSource.getSeriesCount();
                int visibleCount = 0;
                int series = seriesCount;
                do
                {
                    if(series-- <= 0)
                        break;
                    if(dataSource.isDataSeriesVisible(series))
                        visibleCount++;
                } while(true);
                if(visibleCount < 1)
                {
                    validationState = 0;
                    return validationState;
                }
                // More than 255 series is over the limit even when every point count is small.
                if(seriesCount > 255)
                {
                    validationState = 2;
                    return validationState;
                }
                int maxPoints = 0;
                int totalPoints = 0;
                int index = seriesCount;
                do
                {
                    if(index-- <= 0)
                        break;
                    int pointCount = dataSource.getDataPointCount(index);
                    maxPoints = Math.max(maxPoints, pointCount);
                    totalPoints += pointCount;
                } while(true);
                if(maxPoints < 1)
                {
                    validationState = 0;
                    return validationState;
                }
                // Two separate limits apply: the longest series against
                // getMaxDataPointCountAllowed, and the total over all series against 256000.
                // Example: 10 series of 30000 points in 2D pass the first limit, but 300000 in
                // total exceeds the second and gives 2.
                if(maxPoints > getMaxDataPointCountAllowed() || totalPoints > 256000)
                {
                    validationState = 2;
                    return validationState;
                }
                validationState = 1;
                // Only usable data reaches this point, where the plot's series are synced, the
                // legend is invalidated and the title value is refreshed.
                m_plot.syncSeriesCount();
                m_legend.invalidateAll();
                m_title.updateTitleValue();
                // A pivot host keeps, or lazily creates, the FieldSet and returns at once. A
                // non-pivot host breaks out of the block, and the FieldSet is cleared and dropped
                // below.
                if(!chartHost.isPivotGraph())
                    break validation;
                if(pivotGraphImpl == null)
                    pivotGraphImpl = new FieldSet(this);
            }
            return validationState;
        }
        if(pivotGraphImpl != null)
        {
            pivotGraphImpl.clear();
            pivotGraphImpl = null;
        }
        return validationState;
    }

    private CopyInfo newCopyContext()
    {
        return nonNullContext(null);
    }

    private CopyInfo nonNullContext(CopyInfo info)
    {
        if(info == null)
            info = new CopyInfo();
        return info;
    }

    SplitterHandleHit getThreeDInfo()
    {
        // Created on first request and kept for the life of the chart.
        if(threeDInfo == null)
            threeDInfo = new SplitterHandleHit();
        return threeDInfo;
    }

    void fixupIfDirty()
    {
        // Font sizes are adjusted only while font scaling is allowed. needsFixup stays set
        // otherwise, but re-enabling scaling does not run the fixup until the next resize.
        if(allowFontScale && needsFixup)
        {
            m_label.adjustFontSize();
            m_title.adjustFontSize();
            m_legend.adjustFontSize();
            m_plot.refreshAll();
            needsFixup = false;
        }
    }

    void fireAxisChanged(int i)
    {
        // prepareEvent returns false when nobody listens, and then notifyModified is skipped too,
        // so the host is not told about the change.
        if(prepareEvent(i))
        {
            int j = 0;
            // The listener count is read once before the loop, and every listener receives the
            // same event object.
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).axisChanged(chartEvent);

            notifyModified();
        }
    }

    void fireChartChanged(int i)
    {
        if(prepareEvent(i))
        {
            int j = 0;
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).chartChanged(chartEvent);

            notifyModified();
        }
    }

    void fireDataChanged(int i)
    {
        if(prepareEvent(i))
        {
            int j = 0;
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).dataChanged(chartEvent);

        }
    }

    // Called after the drawing has been created and added to its group
    void onDrawingCreated()
    {
    }

    void fireLegendChanged(int i)
    {
        if(prepareEvent(i))
        {
            int j = 0;
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).legendChanged(chartEvent);

            notifyModified();
        }
    }

    void notifyModified()
    {
        int i = 0;
        // Chart listeners are told first, then the host.
        for(int count = getChartListenerCount(); i < count; i++)
            getChartListener(i).modified();

        chartHost.modified();
    }

    void firePlotChanged(int i)
    {
        if(prepareEvent(i))
        {
            int j = 0;
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).plotChanged(chartEvent);

            notifyModified();
        }
    }

    void fireDataPointChanged(int i, int j, int k)
    {
        if(prepareEvent(i))
        {
            // The series and point indexes are written into the shared event after prepareEvent
            // has set its flags.
            chartEvent.setIndexes(j, k);
            int l = 0;
            for(int count = getChartListenerCount(); l < count; l++)
                getChartListener(l).dataPointChanged(chartEvent);

            notifyModified();
        }
    }

    void fireSeriesChanged(int i, int j)
    {
        if(prepareEvent(i))
        {
            chartEvent.setIndex(j);
            int k = 0;
            for(int count = getChartListenerCount(); k < count; k++)
                getChartListener(k).seriesChanged(chartEvent);

            notifyModified();
        }
    }

    void fireTitleChanged(int i)
    {
        if(prepareEvent(i))
        {
            int j = 0;
            for(int count = getChartListenerCount(); j < count; j++)
                getChartListener(j).titleChanged(chartEvent);

            notifyModified();
        }
    }

    String formatResourceIndexed(int i, int j, String s)
    {
        // Looks up resource j and formats it with pattern i and the argument s, using the
        // resources for the chart's lock group.
        ChartResources resources = ChartResources.getResources(getGroup());
        return resources.formatString(i, resources.getString(j), s);
    }

    String formatResourceString(int i, String s, String s1)
    {
        return ChartResources.getResources(getGroup()).formatString(i, s, s1);
    }

    FormattedNumberBuffer getChartWizardBuffer()
    {
        // The same buffer is handed out on every call and cleared each time, so a caller must
        // finish with its contents before the next call.
        if(chartWizardBuffer == null)
            chartWizardBuffer = new FormattedNumberBuffer();
        chartWizardBuffer.clear();
        return chartWizardBuffer;
    }

    FormattedNumberBuffer getLabelBuffer()
    {
        if(labelBuffer == null)
            labelBuffer = new FormattedNumberBuffer();
        labelBuffer.clear();
        return labelBuffer;
    }

    SparseArray getDataPointImplPool()
    {
        // The pools are created on first use. Each holds objects of one class, looked up by name
        // once and kept in a static field.
        if(dataPointImplPool == null)
            dataPointImplPool = new SparseArray(class$com$selnotia$chart$DataPointImpl == null ? (class$com$selnotia$chart$DataPointImpl = class$("chart.SeriesPoint")) : class$com$selnotia$chart$DataPointImpl);
        return dataPointImplPool;
    }

    SparseArray getErrorBarImplPool()
    {
        if(errorBarImplPool == null)
            errorBarImplPool = new SparseArray(class$com$selnotia$chart$ErrorBarImpl == null ? (class$com$selnotia$chart$ErrorBarImpl = class$("chart.ErrorBar")) : class$com$selnotia$chart$ErrorBarImpl);
        return errorBarImplPool;
    }

    SparseArray getPlotGroupImplPool()
    {
        if(plotGroupImplPool == null)
            plotGroupImplPool = new SparseArray(class$com$selnotia$chart$PlotGroupImpl == null ? (class$com$selnotia$chart$PlotGroupImpl = class$("chart.ChartGroup2")) : class$com$selnotia$chart$PlotGroupImpl);
        return plotGroupImplPool;
    }

    Point2 getPixelSize()
    {
        // Every caller shares this Point2, and each fills it through fillPixelSize before use.
        if(pixelSize == null)
            pixelSize = new Point2();
        return pixelSize;
    }

    SparseArray getSeriesImplPool()
    {
        if(seriesImplPool == null)
            seriesImplPool = new SparseArray(class$com$selnotia$chart$SeriesImpl == null ? (class$com$selnotia$chart$SeriesImpl = class$("chart.SeriesImpl")) : class$com$selnotia$chart$SeriesImpl);
        return seriesImplPool;
    }

    CellValue getValueHolder(double value)
    {
        // The same CellValue is overwritten on every call, so the returned holder is valid only
        // until the next call.
        if(valueHolder == null)
            valueHolder = new CellValue();
        valueHolder.setValue(value);
        return valueHolder;
    }

    FormatFlag getNumberFormat()
    {
        // Parsed once from value format 9 of the group's extended locale info and kept for the
        // life of the chart.
        if(numberFormat == null)
            numberFormat = createNumberFormat(getValueFormat(), getGroup());
        return numberFormat;
    }

    String getValueFormat()
    {
        return getGroup().getExtendedLocaleInfo().m_valueFormats[9];
    }

    void fillPixelSize(Point2 size)
    {
        // The bounds are shrunk by the margin, measured and grown back, so m_twipsCoordinates ends
        // up as it was. The result depends on Bounds.grow applying the inset.
        shrinkTwips();
        size.x = m_twipsCoordinates.width;
        size.y = m_twipsCoordinates.height;
        growTwips();
    }

    ChartImpl2 validatedPlot()
    {
        validateData();
        return m_plot;
    }

    FormattedNumberBuffer formatValueInto(CellValue value, FormatFlag format, FormattedNumberBuffer buffer)
    {
        // A null value leaves an empty buffer. The length is then capped at 255.
        LockGroup group = getGroup();
        if(value == null)
            buffer.clear();
        else if(format == null)
            value.getFormattedText(buffer, group);
        else
            format.format(group, value, buffer);
        // Example: a result of 300 characters is cut to length 255. Shorter results keep their
        // length.
        buffer.m_nLength = Math.min(buffer.m_nLength, 255);
        return buffer;
    }

    boolean isRightToLeft()
    {
        // Compares the UI locale's family code from LocaleUtil with 3. isCjkFamily makes the same
        // comparison with 4.
        return LocaleUtil.getFamily(getGroup().getUILocale()) == 3;
    }

    boolean isCjkFamily()
    {
        return LocaleUtil.getFamily(getGroup().getUILocale()) == 4;
    }

    static FormatFlag createNumberFormat(String pattern, LockGroup group)
    {
        // Creates an empty FormatFlag and fills it by parsing the pattern.
        FormatFlag format = new FormatFlag(0, false);
        parseNumberFormat(format, group, pattern);
        return format;
    }

    static void parseNumberFormat(FormatFlag format, LockGroup group, String pattern)
    {
        // The parser is borrowed from the group. Whatever parse returns, the parser is always
        // released afterwards.
        FormatGroup parser = group.getStringParser(pattern);
        if(format.parse(group, parser, null, LocaleUtil.getBasicLocaleInfo(group, 0x60000000)));
        group.release(parser);
    }

    static int roundToInt(double d)
    {
        // Casting truncates toward zero and the result is raised only when the fraction is above
        // 0.5. Example: 2.7 gives 3, while 2.5 gives 2. For -2.7 the difference is -0.7, so the
        // result stays -2.
        int i = (int)d;
        if(d - (double)i > 0.5D)
            i++;
        return i;
    }

    private void resizeTwips(int i, int j, boolean resizable)
    {
        // The size changes only when resizing is allowed and the dimensions differ. fixupIfDirty
        // still runs, so fonts pending from earlier changes are applied.
        if(resizable)
            if(i != m_twipsCoordinates.width || j != m_twipsCoordinates.height)
            {
                m_twipsCoordinates.setSize(i, j);
                needsFixup = true;
            }
        fixupIfDirty();
    }

    // Returns whether any listener is registered, preparing the shared event with the given flags
    private boolean prepareEvent(int i)
    {
        if(getChartListenerCount() > 0)
        {
            if(chartEvent == null)
                chartEvent = new ChartEvent(this);
            chartEvent.setFlags(i);
            return true;
        } else
        {
            return false;
        }
    }

    private void shrinkTwips()
    {
        // Moves the bounds in by 72 twips per side, the margin that all model-coordinate
        // conversions leave outside the plot space.
        m_twipsCoordinates.grow(-72, -72);
    }

    private void growTwips()
    {
        m_twipsCoordinates.grow(72, 72);
    }

    void clearUnusedCaches()
    {
        // The six cell matrices are kept only while at least one trend line exists in the plot.
        if(m_plot.getTrendLineCountTotal() == 0)
            clearCellMatrices();
    }

    void clearCellMatrices()
    {
        // The slots are created and dropped together. Each matrix is cleared before its slot is
        // nulled.
        if(cellMatrices != null)
        {
            for(int i = 0; i < 6; i++)
            {
                cellMatrices[i].clear();
                cellMatrices[i] = null;
            }

            cellMatrices = null;
        }
    }

    CellMatrix[] getCacheSlots()
    {
        if(cellMatrices == null)
        {
            // All six matrices are built at once on first request, so callers can index 0 to 5
            // without null checks.
            cellMatrices = new CellMatrix[6];
            for(int i = 0; i < 6; i++)
                cellMatrices[i] = new CellMatrix();

        }
        return cellMatrices;
    }

    /**
     * The body is empty, so adding new shapes is never refused here. The two checks below behave
     * the same way.
     */
    public void checkAllowNewShapes()
        throws EncryptionException
    {
    }

    public void checkAllowSelection(ShapeImpl shape, short selection)
        throws EncryptionException
    {
    }

    public void checkAllowChanges(ShapeImpl shape)
        throws EncryptionException
    {
    }

    public app.drawing.Legend createClientTextbox()
    {
        // Charts supply no client textbox; this always returns null.
        return null;
    }

    public ShapeSheet createDrawing(DrawingGroup group)
    {
        // The two drawing factories differ: the group-only one builds a FormSheet, while the one
        // with an index and a recoverable builds a plain ShapeSheet.
        return new FormSheet(this, group);
    }

    public ShapeSheet createDrawing(DrawingGroup group, int i, FileRecoverable recoverable)
    {
        return new ShapeSheet(this, group, i, recoverable);
    }

    public ShapeTreeWalker createShapeFormat(DrawingGroup group)
    {
        return new ShapeTreeWalker(group);
    }

    public ClientAnchor getClientAnchor(long left, long top, long right, long bottom)
    {
        ChartAnchor anchor = new ChartAnchor();
        Point2 size = getPixelSize();
        fillPixelSize(size);
        int width = size.x;
        int height = size.y;
        // Input is scaled by 20 into twips, the inverse of getRectEMUs, then measured from the
        // 72-twip margin and scaled to 0 to 4000 with half-size rounding. Example: left = 10 with
        // width 13000 gives 200 twips and (128 * 4000 + 6500) / 13000 = 39. The products are int,
        // so they stay in range only while twips are below about 536000.
        int leftTwips = (int)(left * 20L);
        int topTwips = (int)(top * 20L);
        int rightTwips = (int)(right * 20L);
        int bottomTwips = (int)(bottom * 20L);
        anchor.left = ((leftTwips - 72) * 4000 + width / 2) / width;
        anchor.top = ((topTwips - 72) * 4000 + height / 2) / height;
        anchor.right = ((rightTwips - 72) * 4000 + width / 2) / width;
        anchor.bottom = ((bottomTwips - 72) * 4000 + height / 2) / height;
        return anchor;
    }

    public ClientAnchor getClientAnchor(ClientAnchor anchor, ShapeTag tag)
    {
        // A null anchor yields a new ChartAnchor built from the tag. Otherwise the tag is copied
        // into the given anchor, which is then returned.
        if(anchor == null)
            return new ChartAnchor((ChartArea)tag);
        ((ChartAnchor)anchor).copy((ChartArea)tag);
        return anchor;
    }

    // 914400 EMUs per inch, 96 pixels per inch
    private long emuToPixels(long emu)
    {
        // Rounds half up for non-negative values. Example: 9525 EMUs give 9525 * 96 / 914400 =
        // 1.0, plus 0.5, truncated to 1 pixel.
        return (long)((double)emu * 96D / 914400D + 0.5D);
    }

    private long emuToPixelsRounded(long emu)
    {
        return emuToPixels(emu);
    }

    public void getRectPixels(ClientAnchor anchor, LongRect rect)
    {
        // Fills the rectangle through getRectEMUs and converts each edge in place with the
        // EMU-to-pixel formula.
        getRectEMUs(anchor, rect);
        rect.top = emuToPixelsRounded(rect.top);
        rect.bottom = emuToPixelsRounded(rect.bottom);
        rect.left = emuToPixels(rect.left);
        rect.right = emuToPixels(rect.right);
    }

    public void getRectEMUs(ClientAnchor anchor, LongRect rect)
    {
        Point2 size = getPixelSize();
        fillPixelSize(size);
        int width = size.x;
        int height = size.y;
        ChartAnchor chartAnchor = (ChartAnchor)anchor;
        // Each edge is mapped from model units to twips with the same rounding as
        // modelCoordinatesToTwips, then divided by 20.
        rect.left = (72 + (chartAnchor.left * width + 2000) / 4000) / 20;
        rect.top = (72 + (chartAnchor.top * height + 2000) / 4000) / 20;
        rect.right = (72 + (chartAnchor.right * width + 2000) / 4000) / 20;
        rect.bottom = (72 + (chartAnchor.bottom * height + 2000) / 4000) / 20;
    }

    public ShapeTag getShapeAnchor(ClientAnchor anchor)
    {
        return new ChartArea((ChartAnchor)anchor);
    }

    public void getSizePixels(ClientAnchor anchor, LongSize size)
    {
    }

    public void getSizeEMUs(ClientAnchor anchor, LongSize size)
    {
    }

    public Terminable getUndoClient(InsertDeleteEdit edit)
    {
        // All shape callbacks below forward unchanged to the host, so shape behaviour inside a
        // chart is decided there.
        return chartHost.getUndoClient(edit);
    }

    public void initNewShape(ShapeImpl shape)
    {
        chartHost.initNewShape(shape);
    }

    public void onAddShape(ShapeImpl shape)
    {
        chartHost.onAddShape(shape);
    }

    public void onDeleteShape(ShapeImpl shape)
    {
        chartHost.onDeleteShape(shape);
    }

    public void onGroupShape(ShapeImpl shape)
    {
        chartHost.onGroupShape(shape);
    }

    public void onPlacingShape(ShapeImpl shape)
    {
        chartHost.onPlacingShape(shape);
    }

    public void onPlacedShape(ShapeImpl shape)
    {
        chartHost.onPlacedShape(shape);
    }

    public void onUngroupShape(ShapeImpl shape)
    {
        chartHost.onUngroupShape(shape);
    }

    public void setModified()
    {
        // Informs chart listeners and the host even when nobody listens for chart events, since no
        // event is prepared.
        notifyModified();
    }

    public void setRectPixels(ClientAnchor anchor, LongRect rect)
    {
    }

    public void setRectEMUs(ClientAnchor anchor, LongRect rect)
    {
    }

    public void setSizePixels(ClientAnchor anchor, long l, long l1)
    {
    }

    public void setSizeEMUs(ClientAnchor anchor, long l, long l1)
    {
    }

    static Class class$(String s)
    {
        try
        {
            // Loads the class by name. A missing class becomes a NoClassDefFoundError with the
            // lookup failure as its cause.
            return Class.forName(s);
        }
        catch(ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }

    public LabelBase m_label;
    public TitleLabel m_title;
    public Legend m_legend;
    public ChartImpl2 m_plot;
    public PrintInfo m_printInfo;
    public ChartOptions m_xFeatures;
    public boolean m_bAntiAliasing;
    public boolean m_bOnScreenPaint;
    public boolean m_bDataSourceNeedsValidated;
    /**
     * The chart's size in twips, including the 72-twip margin that fillPixelSize removes when
     * measuring.
     */
    public Bounds m_twipsCoordinates;
    public ShapeSheet m_drawing;
    /**
     * When set, fixupIfDirty rescales fonts and refreshes the plot. Type changes, copies, resizes
     * and invalidateFontScale set it.
     */
    boolean needsFixup;
    /**
     * The last result of validateData, 0, 1 or 2, returned while the data is not marked stale.
     */
    private short validationState;
    private short chartType;
    private ChartHost chartHost;
    private Vector chartListeners;
    private Vector viewListeners;
    /**
     * A single event reused for every notification. It exists only while chart listeners are
     * registered.
     */
    private ChartEvent chartEvent;
    private Point2 pixelSize;
    private CellValue valueHolder;
    private FormattedNumberBuffer chartWizardBuffer;
    private FormattedNumberBuffer labelBuffer;
    private FormatFlag numberFormat;
    private SparseArray dataPointImplPool;
    private SparseArray seriesImplPool;
    private SparseArray plotGroupImplPool;
    private SparseArray errorBarImplPool;
    private FieldSet pivotGraphImpl;
    private SplitterHandleHit threeDInfo;
    private SparseArray valueCache;
    private SparseArray nameCache;
    private boolean allowSelections;
    private boolean allowFontScale;
    /**
     * Either null or exactly six matrices, managed by getCacheSlots and clearCellMatrices.
     */
    private CellMatrix cellMatrices[];
    static Class class$com$selnotia$util$Value;
    static Class class$com$selnotia$util$CharBuffer;
    static Class class$com$selnotia$paint$Font;
    static Class class$com$selnotia$chart$DataPointImpl;
    static Class class$com$selnotia$chart$ErrorBarImpl;
    static Class class$com$selnotia$chart$PlotGroupImpl;
    static Class class$com$selnotia$chart$SeriesImpl;
}
