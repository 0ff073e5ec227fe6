/*
 * Represents one data point of a series: up to three values, optional formatting overrides and the
 * point's label objects. Fill, line, marker and explosion are overrides that stay null or -1 while
 * the series or plot setting applies. The getters fall back to the series objects, and setFormat
 * drops an override that ends up equal to the inherited one. updateType sizes the value slots,
 * updatePlottable fills them from the chart's data source, and the value and formatting readers
 * read them back. The x scale of the point's group decides whether the point index counts as
 * valid, and changes are announced through the chart's fireDataPointChanged with flag sets.
 */
package chart;

import app.binary.CellValue;
import app.binary.CompareOptions;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SortedArray;
import util.MathUtil;

public class SeriesPoint extends SharedCopyable implements DataPoint {
    public LegendItem m_legendItem;
    public DataLabelImpl m_dataLabel;
    SeriesImpl series;
    /**
     * Marks the point as carrying a secondary value; reset clears it, and doSecondaryValue also
     * needs the group to use secondary values.
     */
    boolean secondary;
    /**
     * The point's own fill and line override; null means the series backdrop applies.
     */
    private SeriesFormat backDrop;
    private MarkerFormat2 marker;
    /**
     * -1 means the point has no explosion of its own, so the plot's setting applies.
     */
    private int explosion;
    private int index;
    /**
     * 0 until the first updateType, then 1 to 3. Slots below it hold non-null holders and slots at
     * or above it are null.
     */
    private int valueCount;
    private ValueHolder valueHolder;
    private ValueHolder allValueHolder;
    private ValueHolder backDropValueHolder;
    /**
     * Raw result of the last updatePlottable; isPlottable also needs a valid index on the x scale.
     */
    boolean plottable;
    private boolean trendLine;
    /**
     * Created lazily by ensurePlotValue; compare's percent ordering and getValueShare(true) read
     * it and need it to exist.
     */
    private PlotValue plotValue;

    /**
     * No value slots are allocated here; valueCount stays 0 until updateType runs.
     */
    SeriesPoint(final SeriesImpl series, final int index) {
        this.series = series;
        this.index = index;
        this.m_dataLabel = new DataLabelImpl(this);
        this.m_legendItem = new LegendItemImpl(this);
    }

    protected SeriesPoint(final SeriesPoint source, final CopyInfo copyInfo) {
        super(source, copyInfo);
    }

    @Override
    protected CopyableContainer sharedNewInstance(final CopyInfo copyInfo) {
        return new SeriesPoint(this, copyInfo);
    }

    /**
     * Formatting objects and value holders are cloned through CopyUtil with the same copyInfo, and
     * the series link is mapped to its destination copy after the base class has copied its part.
     */
    @Override
    protected void sharedCopy(final CopySource copySource, final CopyInfo copyInfo) {
        final SeriesPoint source = (SeriesPoint)copySource;
        this.backDrop = (SeriesFormat)CopyUtil.clone(source.backDrop, copyInfo);
        this.marker = (MarkerFormat2)CopyUtil.clone(source.marker, copyInfo);
        this.m_dataLabel = (DataLabelImpl)CopyUtil.clone(source.m_dataLabel, copyInfo);
        this.m_legendItem = (LegendItemImpl)CopyUtil.clone(source.m_legendItem, copyInfo);
        this.valueHolder = (ValueHolder)CopyUtil.clone(source.valueHolder, copyInfo);
        this.allValueHolder = (ValueHolder)CopyUtil.clone(source.allValueHolder, copyInfo);
        this.backDropValueHolder = (ValueHolder)CopyUtil.clone(source.backDropValueHolder, copyInfo);
        this.valueCount = source.valueCount;
        this.index = source.index;
        this.explosion = source.explosion;
        this.secondary = source.secondary;
        super.sharedCopy(copySource, copyInfo);
        this.series = (SeriesImpl)CopyUtil.getDstCopy(source.series, copyInfo);
    }

    public void clearBackDrop() {
        this.backDrop = null;
    }

    public void clearExplosion() {
        this.explosion = -1;
    }

    public void clearMarker() {
        this.marker = null;
    }

    /**
     * Seeds the override from the series backdrop, so it starts equal to it; later calls return
     * the same object. createMarker works the same way with the series marker.
     */
    public SeriesFormat createBackDrop() {
        if (this.backDrop == null) {
            this.backDrop = new SeriesFormat(getChart());
            this.backDrop.init(this.series.m_backDrop);
        }
        return this.backDrop;
    }

    public MarkerFormat2 createMarker() {
        if (this.marker == null) {
            this.marker = new MarkerFormat2();
            this.marker.init(this.series.m_marker);
        }
        return this.marker;
    }

    public boolean hasBackDrop() {
        return this.backDrop != null;
    }

    public boolean hasMarker() {
        return this.marker != null;
    }

    public boolean hasExplosion() {
        return this.explosion != -1;
    }

    /**
     * True only when an override exists and differs from the series one; an override equal to the
     * series counts as not unique.
     */
    public boolean hasUniqueBackDrop() {
        return hasBackDrop() && !this.backDrop.equals(this.series.m_backDrop);
    }

    public boolean hasUniqueMarker() {
        return hasMarker() && !this.marker.equals(this.series.m_marker);
    }

    /**
     * Compares only the label style type with the series label's, and only when the point label
     * has its own style.
     */
    public boolean hasUniqueDataLabelType() {
        return this.m_dataLabel.hasStyle() && this.m_dataLabel
                .getStyleImpl().m_sType != this.series.m_dataLabel
                .getStyleImpl().m_sType;
    }

    /**
     * An explosion equal to the plot's one does not count as unique, even when it is stored.
     */
    public boolean hasUniqueExplosion() {
        return hasExplosion() && this.explosion != getPlot().getExplosion();
    }

    /**
     * With the percent-sort option, points order by the plotValue extra value from largest to
     * smallest; otherwise by getSortValue from smallest to largest. Ties in either mode fall back
     * to the point index, so equal values keep series order, and 0 comes only for equal indexes.
     * Example: extra values 30 and 10 give -1 for the 30 point. A non-null options object must be
     * a SplitterHandleHit.
     */
    @Override
    public int compare(final CopySource e, final CompareOptions options) {
        final SeriesPoint other = (SeriesPoint)e;
        if (options != null && ((SplitterHandleHit)options).isSortDataPointByPercentValue()) {
            final double extraValue = this.plotValue.getExtraValue();
            final double extraValue2 = other.plotValue.getExtraValue();
            if (extraValue > extraValue2) {
                return -1;
            }
            if (extraValue < extraValue2) {
                return 1;
            }
        }
        else {
            final double sortValue = this.getSortValue();
            final double sortValue2 = other.getSortValue();
            if (sortValue < sortValue2) {
                return -1;
            }
            if (sortValue > sortValue2) {
                return 1;
            }
        }
        if (this.index < other.index) {
            return -1;
        }
        if (this.index <= other.index) {
            return 0;
        }
        return 1;
    }

    /**
     * Applies only to column or bar groups with a negative y value, and only when the effective
     * fill asks for it.
     */
    public boolean doInvertNegative() {
        return this.isInvertNegative() && this.isColumnOrBar() && this.getYValue() < 0.0;
    }

    public boolean doSecondaryValue() {
        return this.secondary && this.getGroup().usesSecondaryDataPointValues();
    }

    @Override
    public int getAutoIndex() {
        // With varied colours each point takes its own index for automatic formatting; otherwise
        // all points share the series index. getAutoMarkerIndex and getAutoPaletteIndex build on
        // this.
        return this.getGroup().varyColorsActive() ? this.getIndex() : this.getSeriesIndex();
    }

    @Override
    public int getAutoLineWidth() {
        return 15;
    }

    @Override
    public int getAutoMarkerIndex() {
        return this.getAutoIndex();
    }

    @Override
    public int getAutoPaletteIndex() {
        return CopyUtil.getSeriesAutoPaletteIndex(this.getAutoIndex(), this.series.usesLineDisplay());
    }

    @Override
    public BackDrop getBackDrop() {
        return this.getBackDropImpl();
    }

    /**
     * Every format read in this class goes through here, so the override wins over the series
     * backdrop.
     */
    public SeriesFormat getBackDropImpl() {
        return (this.backDrop != null) ? this.backDrop : this.series.m_backDrop;
    }

    /**
     * Converts the point index to its layout position through the group's x scale.
     */
    public int getCategoryIndex() {
        return this.getSeriesCount().toLayoutIndex(this.index);
    }

    @Override
    public DataLabel3 getDataLabel() {
        return this.m_dataLabel;
    }

    @Override
    public int getExplosion() {
        return this.explosion;
    }

    /**
     * Bounds the stored explosion to the range -1 to 32767 for layout, so 40000 becomes 32767.
     */
    public int getExplosionForLayout() {
        return MathUtil.bound(-1, this.explosion, 32767);
    }

    /**
     * Builds a fresh SeriesFormat2 from the effective backdrop, the effective marker with
     * automatic defaults for this series, and the data label, so the result shows inherited
     * settings as well as overrides.
     */
    public DataPointFormat getFormat() throws LocalizedException {
        final SeriesFormat2 format = new SeriesFormat2(this.getChart());
        this.getBackDropImpl().applyToRange(format, this.series.getDefaultFillColorPaletteIndex(), 9, this.series.getDefaultPenColorPaletteIndex(), this.getAutoLineWidth());
        this.getMarker().applyMarkerAuto(format, this.getSeriesIndex());
        this.m_dataLabel.writeFormat(format);
        return format;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    public MarkerFormat2 getMarker() {
        return (this.marker != null) ? this.marker : this.series.m_marker;
    }

    /**
     * Formats the x value into the chart's shared wizard buffer and copies it out as a String, so
     * later reuse of that buffer does not change the name.
     */
    @Override
    public String getName() {
        return this.xValueToBuffer(this.getChart().getChartWizardBuffer()).toString();
    }

    @Override
    public ChartGroup getPlotGroup() {
        return this.getGroup();
    }

    public PlotValue getPlotValue() {
        return this.plotValue;
    }

    @Override
    public short getSeriesType() {
        return this.series.getType();
    }

    @Override
    public int getSeriesIndex() {
        return this.series.getIndex();
    }

    @Override
    public final boolean isColumnOrBar() {
        return this.getGroup().isColumnOrBar();
    }

    @Override
    public boolean isInvertNegative() {
        return this.getBackDropImpl().m_fill.isInvertNegative();
    }

    @Override
    public FormattedNumberBuffer getLegendBuffer(final FormattedNumberBuffer buffer) {
        return this.xValueToBuffer(buffer);
    }

    /**
     * Needs both the last data check and a point index that the x scale accepts.
     */
    @Override
    public boolean isPlottable() {
        return this.plottable && this.getPlotGroupImpl();
    }

    public boolean useForTrendLine() {
        return this.trendLine;
    }

    public boolean isInterpolatedPlotValue() {
        return this.isDefaultPlotted() && this.getGroup().doTrueInterpolation();
    }

    public boolean isSecondaryValue() {
        return this.secondary;
    }

    /**
     * A value equal to the plot's explosion is stored as -1 so the point keeps following the plot.
     * The change event fires only when the stored value actually changes. setExplosionFromLayout
     * maps values the same way without an event, and setExplosionDirect stores the value as given.
     */
    @Override
    public void setExplosion(final int explosion) {
        final int n = (explosion == this.getPlot().getExplosion()) ? -1 : explosion;
        if (this.explosion != n) {
            this.explosion = n;
            this.clearFormatting();
        }
    }

    public void setExplosionDirect(final int explosion) {
        this.explosion = explosion;
    }

    public void setExplosionFromLayout(final int explosion) {
        this.explosion = ((explosion == this.getPlot().getExplosion()) ? -1 : explosion);
    }

    /**
     * Fill, line and marker are applied only when defined in the incoming format, each through an
     * override that is dropped again if it ends up equal to the series setting. The data label is
     * read every time. A plot with a single series gets clearAll instead of clearFormatting.
     */
    public void setFormat(final DataPointFormat dataPointFormat) throws LocalizedException {
        final SeriesFormat2 seriesFormat = (SeriesFormat2)dataPointFormat;
        seriesFormat.values2Indexes();
        if (dataPointFormat.fill().isDefined() || dataPointFormat.line().isDefined()) {
            this.createBackDrop().readFrom(seriesFormat);
            if (this.backDrop.equals(this.series.m_backDrop)) {
                this.clearBackDrop();
            }
        }
        if (dataPointFormat.marker().isDefined()) {
            this.createMarker().apply(seriesFormat);
            if (this.marker.equals(this.series.m_marker)) {
                this.clearMarker();
            }
        }
        this.m_dataLabel.readFormat(seriesFormat);
        this.series.formatChanged();
        if (this.getPlot().getSeriesCount() == 1) {
            this.clearAll();
        }
        else {
            this.clearFormatting();
        }
    }

    /**
     * Does nothing when the effective setting already matches. Otherwise it writes into the
     * point's override, created from the series backdrop if needed, and fires the change event
     * with flag 64.
     */
    public void setInvertNegative(final boolean invertNegative) {
        if (this.isInvertNegative() != invertNegative) {
            this.createBackDrop().m_fill.setInvertNegative(invertNegative);
            this.doTrueInterpolation();
        }
    }

    /**
     * Series types 8 and 9 write the x value, then the y value, separated by a comma, and type 9
     * adds the size value. Other types write the y value, followed by the percent share in
     * parentheses when the chart has no axes. Values come through getExtraValue, so a point
     * outside the x scale writes zeros.
     */
    @Override
    public FormattedNumberBuffer valueToBuffer(final FormattedNumberBuffer buffer) {
        final ChartImpl chart = this.getChart();
        switch (this.getSeriesType()) {
            case 8:
            case 9: {
                buffer.append(this.getDefaultPenColorPaletteIndex(1, chart.getChartWizardBuffer()));
                buffer.append(", ");
                buffer.append(this.getDefaultPenColorPaletteIndex(0, chart.getChartWizardBuffer()));
                if (this.getSeriesType() == 9) {
                    buffer.append(", ");
                    buffer.append(this.getDefaultPenColorPaletteIndex(2, chart.getChartWizardBuffer()));
                    break;
                }
                break;
            }
            default: {
                buffer.append(this.getDefaultPenColorPaletteIndex(0, chart.getChartWizardBuffer()));
                if (!chart.usesAxes()) {
                    buffer.append(" (");
                    buffer.append(this.getDstCopy());
                    buffer.append(")");
                    break;
                }
                break;
            }
        }
        return buffer;
    }

    /**
     * On a value x axis, a blank x slot empties the buffer and otherwise the x value is formatted
     * into it. On a category axis the scale formats the category at this point's index.
     */
    public FormattedNumberBuffer xValueToBuffer(final FormattedNumberBuffer buffer) {
        final CategoryAxis2 seriesAutoPaletteIndex = this.getSeriesAutoPaletteIndex();
        if (seriesAutoPaletteIndex.isValueScale()) {
            if (this.getDataSource()) {
                buffer.clear();
                return buffer;
            }
            return this.getDefaultPenColorPaletteIndex(1, buffer);
        }
        else {
            return seriesAutoPaletteIndex.m_scale.valueToBuffer(0, this.index, buffer);
        }
    }

    void addItems(final SortedArray eqItems) {
        this.m_dataLabel.addItems(eqItems);
        this.m_legendItem.addItems(eqItems);
    }

    void initLabels() {
        this.m_dataLabel.initialize();
        this.m_legendItem.initialize();
    }

    void updateLabels() {
        this.m_dataLabel.update();
        this.m_legendItem.update();
    }

    final ChartImpl getChart() {
        return this.series.getChart();
    }

    final ChartDataSource getSourceData() {
        return this.getChart().getDataSource();
    }

    final Legend getLegend() {
        return this.getChart().m_legend;
    }

    final ChartImpl2 getPlot() {
        return this.getChart().m_plot;
    }

    final ChartGroup2 getGroup() {
        return this.series.getPlotGroupImpl();
    }

    FormatFlag getSecondFormat() {
        return this.getFormatAt(1);
    }

    FormatFlag getFirstFormat() {
        return this.getFormatAt(0);
    }

    FormatFlag getFormatAt(final int i) {
        final CellValue defaultFillColorPaletteIndex = this.getDefaultFillColorPaletteIndex(i);
        return (defaultFillColorPaletteIndex == null) ? null : defaultFillColorPaletteIndex.getValueFormat();
    }

    FormatFlag getFormatFor(final short part) {
        final Object o = null;
        FormatFlag format;
        // Bit 0x8 wins first, so part = 10 gets the percent format. Only part exactly 2 selects the x
        // format; getPaletteValue tests 0x2 as a bit instead.
        if ((part & 0x8) != 0x0) {
            format = this.getChart().getNumberFormat();
        }
        else if (part == 2) {
            final CategoryAxis2 seriesAutoPaletteIndex = this.getSeriesAutoPaletteIndex();
            if (seriesAutoPaletteIndex.isValueScale()) {
                format = this.getSecondFormat();
            }
            else {
                format = seriesAutoPaletteIndex.m_scale.getFormatForIndex(this.getIndex());
            }
        }
        else {
            format = this.getFirstFormat();
        }
        return format;
    }

    CellValue getPaletteValue(final short part) {
        // Precedence is bit 0x10 for slot 2, then bit 0x2 on a value x axis for slot 1, else slot
        // 0; part = 0x12 gives slot 2. The result is null when that slot is null.
        if ((part & 0x10) != 0x0) {
            return this.getDefaultFillColorPaletteIndex(2);
        }
        if ((part & 0x2) != 0x0 && this.getSeriesAutoPaletteIndex().isValueScale()) {
            return this.getDefaultFillColorPaletteIndex(1);
        }
        return this.getDefaultFillColorPaletteIndex(0);
    }

    /**
     * clearFormatting and clearAll differ only in the flag set passed to the chart's event.
     */
    void clearFormatting() {
        this.clearBackDrop(192);
    }

    void clearAll() {
        this.clearBackDrop(1536);
    }

    /**
     * Only fires the chart's data point event with these flags for this point. Unlike
     * clearBackDrop(), it leaves the override in place.
     */
    void clearBackDrop(final int flags) {
        this.getChart().fireDataPointChanged(flags, this.series.getIndex(), this.index);
    }

    /**
     * Makes the point inherit everything from the series and plot again, then recomputes the slot
     * count for the chart's current scale type.
     */
    void reset() {
        this.clearBackDrop();
        this.clearExplosion();
        this.clearMarker();
        this.m_dataLabel.clearAll();
        this.m_legendItem.reset();
        this.secondary = false;
        this.updateType();
    }

    /**
     * Fires the data point event with flag 64; setInvertNegative uses it to announce its change.
     */
    void doTrueInterpolation() {
        this.getChart().fireDataPointChanged(64, this.series.getIndex(), this.index);
    }

    void clearLabels() {
        this.m_dataLabel.clear();
        this.m_legendItem.clear();
    }

    void updateDataLabel(final short seriesType, final short subType, final boolean singleCall) {
        this.m_dataLabel.update(seriesType, subType, singleCall);
    }

    /**
     * Fills the slots from last to first with the data source value for this series, point and
     * slot, and the point stays plottable only if every setValue returned true. If it is still not
     * plottable after acceptEmpty, all used slots are set to 0.0. Example: with two slots, an
     * accepted x and a rejected y leave both numbers at 0.0 unless acceptEmpty is set. With
     * valueCount still 0 nothing is read and the point counts as plottable.
     */
    void updatePlottable(final boolean acceptEmpty, final boolean trendLine) {
        this.plottable = true;
        final int index = this.series.getIndex();
        final ChartDataSource sourceData = this.getSourceData();
        for (int i = this.valueCount; i > 0; --i) {
            this.plottable &= this.getSlot(i - 1).setValue(sourceData.getDataPointValue(index, this.index, i - 1));
        }
        // trendLine takes the data result before the forced flag acceptEmpty can override plottable.
        this.trendLine = (trendLine || this.plottable);
        if (acceptEmpty) {
            this.plottable = true;
        }
        if (!this.plottable) {
            for (int j = this.valueCount; j > 0; --j) {
                this.getSlot(j - 1).setNumber(0.0);
            }
        }
    }

    /**
     * A category x axis needs only the y slot; a value x axis adds the x slot, and size values add
     * a third. Example: a value-x chart with sizes gets 3.
     */
    void updateType() {
        byte valueCount = 1;
        final ChartImpl chart = this.getChart();
        if (chart.isXValueScale()) {
            valueCount = (byte)(chart.usesSizeValues() ? 3 : 2);
        }
        this.setValueCount(valueCount);
    }

    // Slot 0 holds the y value, slot 1 the x value and slot 2 the size value.
    ValueHolder getSlot(final int index) {
        switch (index) {
            case 0: {
                return this.valueHolder;
            }
            case 1: {
                return this.allValueHolder;
            }
            case 2: {
                return this.backDropValueHolder;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Acts only on a change. Holders below the new count are kept or created, so existing values
     * survive growth, and holders above it are dropped; this keeps the slot invariant on
     * valueCount.
     */
    private void setValueCount(final int valueCount) {
        if (this.valueCount != valueCount) {
            this.valueCount = valueCount;
            switch (valueCount) {
                case 1: {
                    this.valueHolder = this.ensureHolder(this.valueHolder);
                    this.backDropValueHolder = (this.allValueHolder = null);
                    break;
                }
                case 2: {
                    this.valueHolder = this.ensureHolder(this.valueHolder);
                    this.allValueHolder = this.ensureHolder(this.allValueHolder);
                    this.backDropValueHolder = null;
                    break;
                }
                case 3: {
                    this.valueHolder = this.ensureHolder(this.valueHolder);
                    this.allValueHolder = this.ensureHolder(this.allValueHolder);
                    this.backDropValueHolder = this.ensureHolder(this.backDropValueHolder);
                    break;
                }
            }
        }
    }

    private ValueHolder ensureHolder(ValueHolder holder) {
        if (holder == null) {
            holder = new ValueHolder();
        }
        return holder;
    }

    /**
     * Created with 3 on first use and reused afterwards.
     */
    PlotValue ensurePlotValue() {
        if (this.plotValue == null) {
            this.plotValue = new PlotValue(3);
        }
        return this.getPlotValue();
    }

    /**
     * Recalculates the series totals before returning this point's plotValue, which
     * getValueShare(true) reads.
     */
    PlotValue getAbsoluteYValueTotal() {
        this.series.totals.calculate();
        return this.plotValue;
    }

    /**
     * A single-value point sorts by its category layout position. A point with x values sorts by
     * its x value, which is 0.0 when the index is outside the x scale. getSortExplosion does the
     * same from the raw slot, without that check.
     */
    double getSortValue() {
        return (this.valueCount <= 1) ? this.getCategoryIndex() : this.getExtraValue(1);
    }

    double getSortExplosion() {
        return (this.valueCount <= 1) ? this.getCategoryIndex() : this.getExplosion(1);
    }

    @Override
    public double getYValue() {
        return this.getExtraValue(0);
    }

    public double getYValueAbsolute() {
        return Math.abs(this.getYValue());
    }

    public double getYValue(final boolean absolute) {
        return absolute ? this.getYValueAbsolute() : this.getYValue();
    }

    double getExplosionValue() {
        return this.getExplosion(0);
    }

    /**
     * With true, the plotValue extra value is read as a percentage after the totals are
     * recalculated, so 25 gives 0.25. With false, the absolute y value is divided by the series
     * absolute total, so a y of -3 against a total of 12 also gives 0.25.
     */
    double getValueShare(final boolean b) {
        if (b) {
            return this.getAbsoluteYValueTotal().getExtraValue() / 100.0;
        }
        return this.getYValueAbsolute() / this.series.getAbsoluteYValueTotal(true);
    }

    double getDataPointValue() {
        return this.getExplosion(2);
    }

    double getAbsoluteDataPointValue() {
        return Math.abs(this.getDataPointValue());
    }

    /**
     * Tests whether the x slot is blank; needs a valueCount of at least 2, since slot 1 is null
     * otherwise. isDefaultPlotted runs the same test on the y slot.
     */
    boolean getDataSource() {
        return this.getSlot(1).isBlank();
    }

    boolean isDefaultPlotted() {
        return this.getSlot(0).isBlank();
    }

    /**
     * Returns null for a slot outside 0 to 2 or at or above valueCount; getFormatAt passes that on
     * as a null format.
     */
    CellValue getDefaultFillColorPaletteIndex(final int index) {
        final ValueHolder slot = this.getSlot(index);
        return (slot == null) ? null : slot.getValue();
    }

    /**
     * Formats the slot's value, read through getExtraValue, into the given buffer with no specific
     * number format.
     */
    private FormattedNumberBuffer getDefaultPenColorPaletteIndex(final int i, final FormattedNumberBuffer buffer) {
        final ChartImpl chart = this.getChart();
        return chart.formatValueInto(chart.getValueHolder(this.getExtraValue(i)), null, buffer);
    }

    /**
     * Formats the point's percent share with the chart number format into the shared wizard
     * buffer; valueToBuffer appends the result.
     */
    private FormattedNumberBuffer getDstCopy() {
        final ChartImpl chart = this.getChart();
        return chart.formatValueInto(chart.getValueHolder(this.getValueShare(true)), chart.getNumberFormat(), chart.getChartWizardBuffer());
    }

    /**
     * Reads the raw number of a slot; the slot must exist, which means it must be below
     * valueCount.
     */
    private final double getExplosion(final int slot) {
        return this.getSlot(slot).getNumber();
    }

    /**
     * Returns 0.0 instead of the stored number when the point index is not a valid level on the x
     * scale.
     */
    private final double getExtraValue(final int slot) {
        return this.getPlotGroupImpl() ? this.getExplosion(slot) : 0.0;
    }

    private final boolean getPlotGroupImpl() {
        return this.getSeriesCount().isValidLevel(this.index);
    }

    /**
     * Resolves through the group's axes to its x axis; the next method returns that axis's scale.
     */
    private final CategoryAxis2 getSeriesAutoPaletteIndex() {
        return this.getGroup().getAxes().getXAxisImpl();
    }

    private final AbstractScale getSeriesCount() {
        return this.getGroup().getAxes().getXScale();
    }
}
