/*
 * Reads the records of a chart substream from a BiffBookReader and builds the chart model: page
 * setup, series, plot groups, axes, legend, titles, data labels and their formats. read() loops
 * over records and dispatches on the record type, keeping a set of current targets (series, axis,
 * plot group, line, fill, marker, label, location) that later records fill in. Nesting records
 * clear most of that state again. Series are collected as BifSeries in seriesList when registered,
 * and plot-type and chart-wide format records are pushed onto every registered series of the same
 * group type. On the end record, cached series values become array formulas. As a
 * DrawingRecordCallback, it also lets a lazily made DrawingRecordReader read gel fills.
 */
package sheet;

import chart.Axis3;
import chart.AutoBounds;
import chart.CategoryAxisOptions;
import chart.Chart3DSettings;
import chart.ChartAnchor;
import chart.FillFormat;
import chart.ChartGroup2;
import chart.GroupItem;
import chart.ChartSplit;
import chart.CopyUtil;
import chart.DataLabel;
import chart.DataLabelImpl;
import chart.ErrorBar;
import chart.LabelBase;
import chart.Legend;
import chart.LegendItem;
import chart.LineFormat3;
import chart.MarkerFormat2;
import chart.PlotGroupContainer;
import chart.PrintInfo;
import chart.SeriesImpl;
import chart.SeriesPoint;
import chart.CategoryAxis;
import chart.StockBar;
import chart.StockOptions;
import chart.DateAxis;
import chart.TitleLabel;
import chart.SeriesStyle;
import chart.ValueAxisInfo;
import chart.ValueAxis;

import app.drawing.ClientAnchor;
import app.drawing.DrawingClient3;
import app.drawing.DrawingRecordCallback;
import app.drawing.DrawingRecordReader;
import app.drawing.Picture;
import app.drawing.PropertyBag;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;
import app.drawing.ShapeUtils;

import app.paint.FillPatterns;
import app.paint.Font;
import app.paint.SizeBasis;
import app.paint.TextStyle;

import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.ExcelDate;
import app.binary.LocalizedException;
import app.binary.ObjectArray;
import app.binary.SparseArray;

import buffer.BufferUtil;

import java.nio.ByteBuffer;

/**
 * Holds the state of one chart read: the record stream, the series registered so far, the first
 * plot type seen, and a reader for gel fills. The inherited ready and dirty flags, set in the
 * constructor, choose between record layouts throughout read().
 */
class ChartBiffReader extends ChartContext implements DrawingRecordCallback {

    /**
     * Source of every record; read() and the helpers read through its shared position and
     * recordBuffer, so each case must consume fields in record order.
     */
    BiffBookReader stream;
    /**
     * BifSeries in the order register() added them; 515/516 records and storeSeriesRows use these
     * positions as series indexes.
     */
    ObjectArray seriesList;
    /**
     * -1 until the first plot-type record; checkValidCombinationType compares later plot types
     * against this first one.
     */
    short lastChartType;
    DrawingRecordReader gelReader;
    /**
     * Cached class object for BifSeries, looked up once and shared by every reader instance.
     */
    static Class bifSeriesClass;

    /**
     * ready is true for BIFF version 8 or later and dirty is true for files where isF1File() is
     * false; both stay fixed for the whole read.
     */
    ChartBiffReader(ChartImpl model, BiffBookReader stream, boolean modelOnly) {
        super(model, modelOnly);
        this.stream = stream;

        ready = stream.getBiffVersion() >= 8;
        dirty = !stream.isF1File();

        // The class lookup runs only on first use; a failed lookup turns into a
        // NoClassDefFoundError through classForName.
        seriesList = new ObjectArray(bifSeriesClass == null ?
                (bifSeriesClass = classForName("sheet.ChartBiffReader$BifSeries")) : bifSeriesClass);

        lastChartType = -1;
    }

    public Object getFileRecoveryCookie() {
        return stream.getFileRecoveryCookie();
    }

    public int getMoreBytes(Object cookie) throws Exception {
        return stream.getMoreBytes(cookie);
    }

    public void initDrawingClient(DrawingClient3 client, ShapeSheet shapes) {
        // nothing to initialize
    }

    /**
     * The anchor needs 18 bytes: a 2-byte flag word followed by four 4-byte ints at offsets 2, 6,
     * 10 and 14 (2 + 4 * 4 = 18). Shorter data is reported as a corrupt file. Flag bit value 2
     * sets m_bDontSize; for example flags 3 give true and flags 1 give false.
     */
    public ClientAnchor readClientAnchor(Object cookie, byte[] bytes, int index, int size) throws Exception {
        if (size < 18) BiffBookReader.throwCorruptFile();
        ChartAnchor anchor = new ChartAnchor();
        anchor.m_bDontSize = (stream.getInt(bytes, index, 2) & 2) != 0;
        anchor.left = stream.getInt(bytes, index + 2, 4);
        anchor.top = stream.getInt(bytes, index + 6, 4);
        anchor.right = stream.getInt(bytes, index + 10, 4);
        anchor.bottom = stream.getInt(bytes, index + 14, 4);
        return anchor;
    }

    public ShapeImpl readClientData(Object cookie, ShapeImpl client, byte[] bytes, int index, int size) throws Exception {
        return stream.readClientData(cookie, client, bytes, index, size);
    }

    public void readClientTextbox(Object cookie, ShapeImpl client, byte[] clientTextboxBytes, int index, int size) throws Exception {
        stream.readClientTextbox(cookie, client, clientTextboxBytes, index, size);
    }

    /**
     * Created on first use and reused for every later gel fill record of this chart.
     */
    DrawingRecordReader getGelReader() {
        if (gelReader == null) {
            gelReader = new DrawingRecordReader(stream.getDrawingManager(), this);
        }
        return gelReader;
    }

    int fixColorIndex(int colorIndex, int index) {
        return BiffBookReader.fixClr(colorIndex, index);
    }

    /**
     * Files where dirty is set map every style through excelToPenStyle; other files keep 255
     * unchanged and map any other value through sxToPenStyle.
     */
    int toPenStyle(int style) {
        if (dirty) {
            return LineFormat3.excelToPenStyle(style);
        }
        if (style != 255) {
            style = LineFormat3.sxToPenStyle(style);
        }
        return style;
    }

    /**
     * Picks the weight mapping with the same dirty test as toPenStyle, but without a special value
     * that passes through.
     */
    int toPenWeight(int weight) {
        return dirty ? LineFormat3.excelToPenWeight(weight) : LineFormat3.sxToPenWeight(weight);
    }

    // 255 stands for stacked text, values above 90 for negative angles
    int toRotation(int rotation) {
        if (rotation == 255) {
            rotation = 91;
        } else if (rotation > 90) {
            // Values above 90 fold below zero: 135 becomes -45 and 180 becomes -90, while 45 stays
            // 45 and 90 stays 90.
            rotation = 90 - rotation;
        }
        return rotation;
    }

    /**
     * Only files where dirty is set are remapped: 0 becomes 3, 1 becomes 5 and 2 becomes 7. Any
     * other value, and every value in other files, is returned as is.
     */
    short toDateUnit(short unit) {
        if (dirty) {
            switch (unit) {
                case 0:
                    return 3;
                case 1:
                    return 5;
                case 2:
                    return 7;
            }
        }
        return unit;
    }

    /**
     * Only files where dirty is set are converted, and only for units 1 and 2; other units return
     * number unchanged. Unit 1 reads number as a count of months from 1900, unit 2 as a count of
     * years from 1900, and both produce the date serial of the first day through ExcelDate.
     */
    double toDateSerial(double number, short unit) {
        if (dirty) {
            switch (unit) {
                case 1: {
                    ExcelDate date = new ExcelDate();
                    // Fractions are cut by the casts. Example: 14 gives 1 + 14 % 12 = 3 as the
                    // first argument and 14 / 12 + 1900 = 1901 as the year.
                    date.setDate(1 + (int) (number % 12), 1, (int) (number / 12) + 1900);
                    date.dateToNumber();
                    number = date.m_nNumber;
                    break;
                }
                case 2: {
                    ExcelDate date = new ExcelDate();
                    date.setDate(1, 1, (int) (number + 1900));
                    date.dateToNumber();
                    number = date.m_nNumber;
                    break;
                }
            }
        }
        return number;
    }

    // 16.16 fixed point value
    double fixedToDouble(int value) {
        // Masking with 0xffffffffL reads the int as unsigned, so 0x00018000 gives 1.5 and
        // 0xFFFF0000 gives 65535.0 rather than a negative value.
        return (value & 0xffffffffL) / 65536.0;
    }

    /**
     * Reads a 4-byte color field, checking first that 4 bytes remain, and packs the first three
     * bytes into 0xRRGGBB; the fourth byte is skipped. Bytes 0x12, 0x34, 0x56, 0x00 give 0x123456.
     */
    int readRgb() throws Exception {
        byte[] bytes = stream.recordBuffer;
        int pos = stream.position;
        stream.checkBuf(4);
        int rgb = (bytes[pos] & 0xff) << 16 | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff);
        stream.position += 4;
        return rgb;
    }

    /**
     * Consumes chart records until the end record and fills the model. The locals below carry
     * context between records: selection records set a target, and the following format, text,
     * position and link records write into whatever is current. Nesting end records clear most
     * targets, so a record with no current target is read past or ignored. Record order in the
     * file therefore decides where each value lands.
     */
    void read() throws Exception {
        DataLabelImpl dataLabel = null;
        DataLabelImpl point2DataLabel = null;
        SeriesPoint point = null;
        PlotGroupContainer plotGroupsParent = null;
        Axis3 chartAxis = null;
        LabelBase activeFormat = null;
        LabelBase smartLabel = null;
        Legend legend = null;
        LegendItem comboLegend = null;
        ChartGroup2 plotGroup = null;
        MarkerFormat2 marker = null;
        AutoBounds location = null;
        FillFormat fill = null;
        LineFormat3 line = null;
        // Series opened by the last 4099 record; it stays current until the nesting end record
        // that returns to depth 1.
        BifSeries series = null;
        Formula titleOverride = null;
        String seriesName = null;
        short groupType = 0;
        boolean varyColors = false;
        // At most one of these three is true; they are set by 4102 and decide whether a format
        // record styles one point, one series, or every registered series of the current group
        // type.
        boolean seriesPointTarget = false;
        boolean seriesTarget = false;
        boolean chartTarget = false;
        boolean layoutPlotArea = false;
        // True until a 4132 record names an explicit text target; while true, text records build a
        // data label from range info and link type 4 may attach data labels.
        boolean legendDefaults = true;
        boolean hasAutoTitle = false;
        boolean skipLegend = false;
        // Counts open nesting blocks so the series is dropped only when its own block closes.
        int subStreamDepth = 0;
        // Number of cached values per series, set by the 512 record in files where dirty is set;
        // used to size the rows that 515/516 fill.
        int numValues = 0;
        // Which cached row slot 515/516 fill; stays 0 unless a 4197 record sets it, and
        // getValueRows returns null for 0, so no cached values are stored then.
        short linkRef = 0;

        while (true) {
            // Loads the next record; each case then reads its fields from stream.position onward.
            stream.restoreRecord();
            switch (stream.recordType) {
                case 10:
                    // end of the chart stream
                    if (isReady()) {
                        // Each registered series turns its cached x, value and size rows into
                        // array formulas; this runs only while isReady() holds.
                        int count = getSeriesCount();
                        for (int i = 0; i < count; i++) {
                            BifSeries ser = getSeries(i);
                            ser.writeAllRanges();
                        }
                    }
                    // Only an F1 file keeps the orientation (with the link above); in any other
                    // the series tell it, as the link range works it out.
                    if (dirty && source.isRangeData()) {
                        source.getRangeData().formulaText(false);
                    }
                    return;
                case 38:
                    // Each margin record holds one double for one side of the print margins.
                    sheetData.m_printInfo.m_dLeftMargin = stream.getDouble();
                    break;
                case 39:
                    sheetData.m_printInfo.m_dRightMargin = stream.getDouble();
                    break;
                case 40:
                    sheetData.m_printInfo.m_dTopMargin = stream.getDouble();
                    break;
                case 41:
                    sheetData.m_printInfo.m_dBottomMargin = stream.getDouble();
                    break;
                case 51:
                    sheetData.m_printInfo.m_sPrintSize = stream.getShort();
                    break;
                case 131:
                    sheetData.m_printInfo.m_bHCenter = stream.getShortBoolean();
                    break;
                case 132:
                    sheetData.m_printInfo.m_bVCenter = stream.getShortBoolean();
                    break;
                case 160:
                    // Zoom and sheet view records are applied only when building the model alone.
                    if (modelOnly) {
                        stream.readZoom(source.m_sheet);
                    }
                    break;
                // Every field is read in record order even when unused so the position stays
                // right. When flag bit 4 is set, m_bNew becomes true and only page start, fit
                // width, fit height and the header and footer margins are kept.
                case 161: {
                    PrintInfo setup = sheetData.m_printInfo;
                    short sPaperSize = stream.getShort();
                    short sScale = stream.getShort();
                    setup.m_iPageStart = stream.getWord();
                    setup.m_iFitWidth = stream.getWord();
                    setup.m_iFitHeight = stream.getWord();
                    int iFlags = stream.getWord();
                    short sRes = stream.getShort();
                    short sVRes = stream.getShort();
                    setup.m_dHeaderMargin = stream.getDouble();
                    setup.m_dFooterMargin = stream.getDouble();
                    int iNumCopies = stream.getWord();
                    if ((setup.m_bNew = (iFlags & 4) != 0) != true) {
                        setup.m_sPaperSize = sPaperSize;
                        setup.m_sScale = sScale;
                        setup.m_bLeftToRight = (iFlags & 1) != 0;
                        // Landscape is stored as bit 2 clear, and automatic page numbering as bit
                        // 0x80 clear, so flags 0 give landscape with automatic numbering.
                        setup.m_bLandscape = (iFlags & 2) == 0;
                        setup.m_bNoColor = (iFlags & 8) != 0;
                        setup.m_sRes = sRes;
                        setup.m_sVRes = sVRes;
                        setup.m_iNumCopies = iNumCopies;
                        setup.m_bAutoPageNumbering = (iFlags & 0x80) == 0;
                    }
                    break;
                }
                case 236: {
                    // skip the rest of the record
                    int saveIt = stream.position;
                    // Moving position to recordEnd drops the rest of this record; recordFlags
                    // marks what was skipped.
                    stream.position = stream.recordEnd;
                    stream.recordFlags = 236;
                    break;
                }
                case 512:
                    // In files where dirty is set, a leading field (int when ready, word
                    // otherwise) is passed over and the count of cached values read the same way;
                    // a negative count is a corrupt file. Otherwise, in model-only reads of
                    // isF1BeforeVersion11 files, read() returns here without the end-record work.
                    if (dirty) {
                        if (ready) {
                            stream.getInt();
                        } else {
                            stream.getWord();
                        }
                        numValues = ready ? stream.getInt() : stream.getWord();
                        if (numValues < 0) BiffBookReader.throwCorruptFile();
                    } else if (modelOnly && stream.isF1BeforeVersion11()) {
                        return;
                    }
                    break;
                case 515:
                case 516:
                    // cached number or text value of a series
                    if (isReady()) {
                        // Fields are the value index, then the series position in seriesList. A
                        // value is stored only when that series has range data, has no link
                        // formula in the linkRef slot, has a row for that slot, and the index lies
                        // inside the row; otherwise the record is ignored.
                        int index = stream.getWord();
                        BifSeries target = getSeries(stream.getWord());
                        if (target != null) {
                            if (target.seriesData != null) {
                                if (target.seriesData.getFormulaAt(linkRef) == null) {
                                    CellMatrix rows = target.getValueRows(linkRef, numValues);
                                    if (rows != null && index >= 0 && index < rows.m_rows[0].length) {
                                        stream.getWord(); // reserved
                                        CellValue element = new CellValue();
                                        if (stream.recordType == 515) {
                                            element.setValue(stream.getDouble());
                                        } else if (stream.recordType == 516) {
                                            element.setText(stream.readString());
                                        }
                                        rows.m_rows[0][index] = element;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 574:
                    if (modelOnly) {
                        stream.readSheetView(source.m_sheet.m_book, source.m_sheet);
                    }
                    break;
                case 2134:
                    // Applies only to category or time axes: after 2 skipped bytes come the label
                    // offset, one ignored short, and flags whose bit 1 turns on automatic label
                    // frequency.
                    if (chartAxis != null && (chartAxis.isCategoryScale() || chartAxis.isTimeScale())) {
                        stream.skip(2);
                        short labelOffset = stream.getShort();
                        stream.getShort();
                        boolean autoFrequency = (stream.getShort() & 1) != 0;
                        CategoryAxisOptions categoryScale = chartAxis.getCategoryScaleImpl();
                        categoryScale.m_bAutoLabelFrequency = autoFrequency;
                        categoryScale.m_sLabelOffset = labelOffset;
                    }
                    break;
                case 2155:
                    // Extends the data label chosen by the last type-4 link record: after 2 bytes
                    // and two ints come the label type and a separator whose length is a word when
                    // ready and a byte otherwise; a length of zero leaves no separator.
                    if (point2DataLabel != null) {
                        DataLabel style = point2DataLabel.createStyleImpl();
                        stream.skip(2);
                        stream.getInt();
                        stream.getInt();
                        style.m_sType = stream.getShort();
                        int length = ready ? stream.getWord() : stream.get();
                        style.m_separator = length <= 0 ? null : stream.readString(length);
                    }
                    break;
                case 4098: {
                    // The first two 16.16 values are read and dropped; width and height are
                    // converted at 20 per unit, so 360.0 becomes 7200. When ready or building the
                    // model alone, the sheet label becomes the active format with no fill and no
                    // line, so a following frame record styles it.
                    fixedToDouble(stream.getInt());
                    fixedToDouble(stream.getInt());
                    double width = fixedToDouble(stream.getInt());
                    double height = fixedToDouble(stream.getInt());
                    sheetData.m_twipsCoordinates.setSize((int) (width * 20), (int) (height * 20));
                    if (ready || modelOnly) {
                        activeFormat = sheetData.m_label;
                        activeFormat.m_fill.setNone();
                        activeFormat.m_line.setNone();
                    }
                    break;
                }
                case 4099:
                    // A fresh series holder; nothing is added to the model until 4102 creates the
                    // series and 4165 registers it.
                    series = new BifSeries();
                    break;
                case 4102: {
                    // selects the point, series or whole chart that the following format records apply to
                    chartTarget = false;
                    // All three targets are cleared first, so a record that matches no case leaves
                    // fill, line and marker pointing at the previous objects but no target flag
                    // set.
                    seriesTarget = false;
                    seriesPointTarget = false;
                    short pointIndex = stream.getShort();
                    short seriesIndex = stream.getShort();
                    short seriesNumber = stream.getShort();
                    boolean xl4Format = (stream.getShort() & 1) != 0;
                    // Series number -3 selects the whole chart only when no series is open; it
                    // then makes stand-alone formats that later format records copy onto each
                    // matching series.
                    if (seriesNumber == -3) {
                        if (chartTarget = (series == null)) {
                            fill = new FillFormat();
                            line = new LineFormat3();
                            marker = new MarkerFormat2();
                        }
                    } else if (series != null) {
                        // A point index of 0 or more styles one point, creating the series first
                        // if none exists; -1 styles the whole series and always calls
                        // createSeries, which replaces any series made earlier in this holder.
                        // Other negative indexes select nothing.
                        if (pointIndex >= 0) {
                            seriesPointTarget = true;
                            if (series.seriesImpl == null) {
                                series.createSeries(seriesNumber, seriesIndex);
                            }
                            point = series.seriesImpl.getDataPointImpl(pointIndex);
                            fill = point.createBackDrop().m_fill;
                            line = point.createBackDrop().m_line;
                            marker = point.createMarker();
                        } else if (pointIndex == -1) {
                            seriesTarget = true;
                            SeriesImpl impl = series.createSeries(seriesNumber, seriesIndex);
                            fill = impl.m_backDrop.m_fill;
                            line = impl.m_backDrop.m_line;
                            marker = impl.m_marker;
                        }
                    }
                    break;
                }
                case 4103:
                    if (line != null) {
                        // Fields are color, style, weight, flags and, when ready, a palette index;
                        // without a palette index the nearest palette entry to the color is used.
                        // Flag bit 1 makes the line automatic.
                        int rgbValue = readRgb();
                        int lineStyle = toPenStyle(stream.getShort());
                        int lineWeight = toPenWeight(stream.getShort());
                        short sAuto = stream.getShort();
                        boolean auto = (sAuto & 1) != 0;
                        int colorIndex;
                        if (ready) {
                            colorIndex = fixColorIndex(stream.getShort(), 0);
                        } else {
                            colorIndex = palette.getNearestPaletteIndex(rgbValue, -1);
                        }
                        if (auto) {
                            line.setAuto();
                        } else {
                            line.set(lineStyle, colorIndex, lineWeight, false);
                        }
                        // A point line already writes into the point, so only lineDone is set,
                        // which keeps a later chart-wide line from overwriting the series. An axis
                        // line is hidden when flag bit 8 is set, but only if the current line is
                        // the axis line itself, not a grid or wall line.
                        if (seriesPointTarget) {
                            series.markLineDone();
                        } else if (seriesTarget) {
                            series.setLine(line);
                        } else if (chartTarget) {
                            int count = getSeriesCount();
                            for (int i = 0; i < count; i++) {
                                BifSeries ser = getSeries(i);
                                ser.applyLine(line, groupType);
                            }
                        } else if (chartAxis != null) {
                            if (chartAxis.m_line == line) {
                                chartAxis.setVisible((sAuto & 8) == 0);
                            }
                        }
                    }
                    break;
                case 4105:
                    if (marker != null) {
                        // Colors, shape and flags come first; a palette index pair and size follow
                        // only when ready, otherwise size stays 100 and colors map to the nearest
                        // palette entries. Flag 0x10 clears the background to -1 and 0x20 the
                        // foreground; bit 1 is passed as the auto flag.
                        int rgbFg = readRgb();
                        int rgbBg = readRgb();
                        short sShape = stream.getShort();
                        short sFlags = stream.getShort();
                        int size = 100;
                        int clrFg;
                        int clrBg;
                        if (ready) {
                            clrFg = fixColorIndex(stream.getShort(), 0);
                            clrBg = fixColorIndex(stream.getShort(), 1);
                            size = stream.getInt();
                        } else {
                            clrFg = palette.getNearestPaletteIndex(rgbFg, -1);
                            clrBg = palette.getNearestPaletteIndex(rgbBg, -1);
                        }
                        if ((sFlags & 0x10) != 0) {
                            clrBg = -1;
                        }
                        if ((sFlags & 0x20) != 0) {
                            clrFg = -1;
                        }
                        marker.set(clrFg, clrBg, size, sShape, (sFlags & 1) != 0);
                        // Same target dispatch as lines: a point marks the series done, a series
                        // copies the marker, and a chart-wide marker goes to each matching series
                        // not yet styled.
                        if (seriesPointTarget) {
                            series.markMarkerDone();
                        } else if (seriesTarget) {
                            series.setMarker(marker);
                        } else if (chartTarget) {
                            int count = getSeriesCount();
                            for (int i = 0; i < count; i++) {
                                BifSeries ser = getSeries(i);
                                ser.applyMarker(marker, groupType);
                            }
                        }
                    }
                    break;
                case 4106:
                    if (fill != null) {
                        // Both stored colors are skipped; the palette indexes always come from the
                        // record, even in files where ready is false.
                        readRgb();
                        readRgb();
                        short sPattern = stream.getShort();
                        short sFlags = stream.getShort();
                        boolean auto = (sFlags & 1) != 0;
                        boolean invert = (sFlags & 2) != 0;
                        int fgColor = fixColorIndex(stream.getShort(), 1);
                        int bgColor = fixColorIndex(stream.getShort(), 1);
                        // Auto wins over the pattern; pattern 0 means no fill and 1 a solid fill.
                        // Any other pattern also gets a solid fill with both colors, plus a gel
                        // pattern in isF1BeforeVersion11 files.
                        if (auto) {
                            fill.setAuto();
                        } else if (sPattern == 0) {
                            fill.setNone();
                        } else if (sPattern == 1) {
                            fill.setSolid(fgColor, bgColor);
                        } else {
                            fill.setSolid(fgColor, bgColor);
                            if (stream.isF1BeforeVersion11()) {
                                // patterns are stored as a gel fill with a pattern picture
                                fill.setGelFrame();
                                // Properties 443, 385 and 387 hold the flag and the background and
                                // foreground palette colors converted through
                                // ShapeUtils.getMsoColor.
                                PropertyBag props = fill.getPropertyContainer();
                                props.putBool((short) 443, true);
                                props.putInt((short) 385, ShapeUtils.getMsoColor(palette, bgColor));
                                props.putInt((short) 387, ShapeUtils.getMsoColor(palette, fgColor));
                                // Only patterns that FillPatterns recognizes get a picture, built
                                // from the cached pattern image of the drawing group.
                                if (FillPatterns.isPattern(sPattern)) {
                                    props.putInt((short) 384, 1);
                                    Picture pic = new Picture(sheetData.getModelSource().getDrawingGroupImpl().m_cache
                                            .getPattern(EscherPropertyUtil.getPatternImageIndex(sPattern)));
                                    int base = pic.getEscherFormat();
                                    short escherRec = pic.getEscherRec(base);
                                    short escherInst = pic.getEscherInst(base);
                                    // Sizes the property buffer: 8 bytes for the two shorts and
                                    // the reserved length written below, plus the secondary GUID,
                                    // the primary GUID when the picture has one with its blip, one
                                    // more byte for non-metafile formats, and the image bytes.
                                    int imgCompSize = 8;
                                    imgCompSize += pic.getSecondaryGUID().m_bytes.length;
                                    if (pic.isUIDPrimaryWithBlip()) {
                                        imgCompSize += pic.getPrimaryGUID().m_bytes.length;
                                    }
                                    imgCompSize += pic.isFormatMetafile() ? 0 : 1;
                                    imgCompSize += pic.getImageArray().length;
                                    ByteBuffer buf = props.initByteBuffer((short) 390, imgCompSize);
                                    // The instance value is shifted left by 4 so its low four bits
                                    // are zero.
                                    buf.putShort((short) (escherInst << 4));
                                    buf.putShort(escherRec);
                                    // Four bytes are reserved for a length and filled in after
                                    // writeImageData; the stored value is the byte count from the
                                    // start of that slot to the end of the image data.
                                    int p = buf.position();
                                    BufferUtil.skip(buf, 4);
                                    pic.writeImageData(base, buf);
                                    buf.putInt(p, buf.position() - p);
                                    props.putByteBufferDirect((short) 390, buf);
                                }
                            }
                        }
                        // The invert flag is set for every branch above, including auto and none.
                        fill.setInvertNegative(invert);
                        if (seriesPointTarget) {
                            series.markFillDone();
                        } else if (seriesTarget) {
                            series.setFill(fill);
                        } else if (chartTarget) {
                            int count = getSeriesCount();
                            for (int i = 0; i < count; i++) {
                                BifSeries ser = getSeries(i);
                                ser.applyFill(fill, groupType);
                            }
                        }
                    }
                    break;
                case 4107: {
                    short sValue = stream.getShort();
                    // A point keeps its own explosion value; a series or chart-wide target sets
                    // the single model value, so the last such record wins for the whole chart.
                    if (seriesPointTarget) {
                        point.setExplosionDirect(sValue);
                    } else if (seriesTarget || chartTarget) {
                        model.m_iExplosion = sValue;
                    }
                    break;
                }
                case 4108: {
                    short value = stream.getShort();
                    // The first set bit in the order 1, 4, 2, 0x10, 0x20 picks the type: value 6
                    // has bits 4 and 2 and gives 10, value 0x30 gives 2, and value 0 gives 0.
                    int type = 0;
                    if ((value & 1) != 0) {
                        type = 4;
                    } else if ((value & 4) != 0) {
                        type = 10;
                    } else if ((value & 2) != 0) {
                        type = 8;
                    } else if ((value & 0x10) != 0) {
                        type = 2;
                    } else if ((value & 0x20) != 0) {
                        type = 16;
                    }
                    // For a point target the type is not stored; the series is only marked so
                    // chart-wide types skip it.
                    if (seriesPointTarget) {
                        series.markSeriesCreated();
                    } else if (seriesTarget) {
                        series.setLabelType((short) type);
                    } else if (chartTarget) {
                        int count = getSeriesCount();
                        for (int i = 0; i < count; i++) {
                            BifSeries ser = getSeries(i);
                            ser.applyType((short) type, groupType);
                        }
                    }
                    break;
                }
                case 4109: {
                    // After 2 skipped bytes comes a byte length and the text. With a series open
                    // the text names the series; otherwise it is kept for the next link record as
                    // title or point label text.
                    stream.skip(2);
                    int length = stream.get();
                    String text = stream.readString(length);
                    if (series != null) {
                        series.setSeriesName(text);
                    } else {
                        seriesName = text;
                    }
                    break;
                }
                case 4116:
                    // After 16 skipped bytes come the vary-colors flag and the group type; both
                    // are passed to every plot group made until the next nesting end record, and
                    // group type selects which series receive chart-wide formats.
                    stream.skip(16);
                    varyColors = (stream.getShort() & 1) != 0;
                    groupType = stream.getShort();
                    break;
                case 4117:
                    // Ignored after a 4195 record in the same block. The legend becomes the active
                    // format and location so the next frame and position records style and size
                    // it. Flags other than vertical are read only to keep the position right.
                    if (!skipLegend) {
                        legend = sheetData.m_legend;
                        activeFormat = legend;
                        location = legend.m_location;
                        legend.m_bVisible = true;
                        int x = stream.getInt();
                        int y = stream.getInt();
                        int width = stream.getInt();
                        int height = stream.getInt();
                        short legendPosition = (short) stream.get();
                        short alignment = (short) stream.get();
                        short flags = stream.getShort();
                        boolean autoPosition = (flags & 1) != 0;
                        boolean autoSeries = (flags & 2) != 0;
                        boolean autoXPos = (flags & 4) != 0;
                        boolean autoYPos = (flags & 8) != 0;
                        boolean vertical = (flags & 0x10) != 0;
                        legend.setPlacement(legendPosition);
                        legend.m_bVertical = vertical;
                        location.setBounds(x, y, width, height);
                    }
                    break;
                case 4119: {
                    short barGap = stream.getShort();
                    short categoryGap = stream.getShort();
                    short barFlags = stream.getShort();
                    // Flag bit 1 picks type 4 instead of 0; bits 2 and 4 set stacked and percent.
                    int barType = (barFlags & 1) == 0 ? 0 : 4;
                    boolean stacked = (barFlags & 2) != 0;
                    boolean percentStacked = (barFlags & 4) != 0;
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) barType, groupType, varyColors);
                    plotGroup.m_iBarGapRatio = barGap;
                    plotGroup.m_iXGapRatio = categoryGap;
                    plotGroup.m_bStacked = stacked;
                    plotGroup.m_bPercent = percentStacked;
                    break;
                }
                case 4120: {
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) 1, groupType, varyColors);
                    short flags = stream.getShort();
                    plotGroup.m_bStacked = (flags & 1) != 0;
                    plotGroup.m_bPercent = (flags & 2) != 0;
                    break;
                }
                case 4121: {
                    // A non-zero hole size picks type 7 and stores it as the doughnut percent;
                    // zero picks type 6. When ready, a flag word follows: bit 2 shows the label
                    // leader lines and, outside files where dirty is set, bit 4 turns on
                    // weighting.
                    short sStartAngle = stream.getShort();
                    short sHole = stream.getShort();
                    plotGroup = checkValidCombinationType(plotGroupsParent, sHole != 0 ? (short) 7 : (short) 6,
                            groupType, varyColors);
                    plotGroup.m_iStartAngle = sStartAngle;
                    if (sHole != 0) {
                        plotGroup.m_iDoughnutPercent = sHole;
                    }
                    if (ready) {
                        short fPieCombined = stream.getShort();
                        model.m_dataLabelLines.setVisible((fPieCombined & 2) != 0);
                        if (!dirty) {
                            plotGroup.m_bPieWeighting = (fPieCombined & 4) != 0;
                        }
                    }
                    break;
                }
                case 4122: {
                    short flags = stream.getShort();
                    // Files where dirty is set always use type 2 and have no type field; others
                    // read the type after the flags.
                    plotGroup = checkValidCombinationType(plotGroupsParent, dirty ?
                            (short) 2 : stream.getShort(), groupType, varyColors);
                    plotGroup.m_bStacked = (flags & 1) != 0;
                    plotGroup.m_bPercent = (flags & 2) != 0;
                    break;
                }
                case 4123:
                    // When ready, a scaling value, 2 skipped bytes and a flag word follow, with
                    // bit 1 choosing type 9 over 8; otherwise the type is always 8 and the record
                    // is not read further.
                    if (ready) {
                        short scaling = stream.getShort();
                        stream.skip(2);
                        plotGroup = checkValidCombinationType(plotGroupsParent,
                                (stream.getShort() & 1) == 0 ? (short) 8 : (short) 9,
                                groupType, varyColors);
                        plotGroup.m_iBubbleSize = scaling;
                    } else {
                        plotGroup = checkValidCombinationType(plotGroupsParent, (short) 8, groupType, varyColors);
                    }
                    break;
                case 4124:
                    // Chooses the line the next line record writes into: 0 drop lines, 1 high-low
                    // lines, 2 series lines, 3 label leader lines (only outside files where dirty
                    // is set). Each choice also makes those lines visible; other values keep the
                    // current line. A plot group must already be current.
                    switch (stream.getShort()) {
                        case 0: {
                            GroupItem dropLines = plotGroup.m_stock.m_dropLines;
                            dropLines.setVisible(true);
                            line = dropLines.m_line;
                            break;
                        }
                        case 1: {
                            GroupItem highLowLines = plotGroup.m_stock.m_highLowLines;
                            highLowLines.setVisible(true);
                            line = highLowLines.m_line;
                            break;
                        }
                        case 2: {
                            GroupItem seriesLines = plotGroup.m_seriesLines;
                            seriesLines.setVisible(true);
                            line = seriesLines.m_line;
                            break;
                        }
                        case 3:
                            if (!dirty) {
                                model.m_dataLabelLines.setVisible(true);
                                line = model.m_dataLabelLines.m_line;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4125: {
                    short type = stream.getShort();
                    stream.skip(16);
                    // An X axis is only taken for axes index 0; on any other axes chartAxis
                    // becomes null so the axis records that follow are ignored.
                    if (type == 0) { // X axis
                        chartAxis = plotGroupsParent.getIndex() != 0 ? null : plotGroupsParent.getXAxisImpl();
                    } else if (type == 1) { // Y axis
                        ValueAxisInfo vaxis = plotGroupsParent.getYAxisImpl();
                        // Outside files where dirty is set, a record with exactly 4 bytes left
                        // carries a length ratio and an adjacent flag for the Y axis.
                        if (!dirty && stream.bytesLeft() == 4) {
                            vaxis.m_iLengthRatio = stream.getShort();
                            vaxis.m_bShowAdjacent = stream.getShort() != 0;
                        }
                        chartAxis = vaxis;
                    } else if (type == 2) {
                        chartAxis = plotGroupsParent.getZAxisImpl();
                    }
                    break;
                }
                case 4126:
                    if (chartAxis != null) {
                        // Major and minor tick styles and the label position come first, then one
                        // skipped byte, a color, 16 skipped bytes and the flags.
                        chartAxis.m_majorTick.m_sStyle = (short) stream.get();
                        chartAxis.m_minorTick.m_sStyle = (short) stream.get();
                        chartAxis.m_majorTick.m_sLabelPosition = (short) stream.get();
                        stream.get();
                        int clr1 = readRgb();
                        stream.skip(16);
                        short tickFlags = stream.getShort();
                        boolean autoColor = (tickFlags & 1) != 0;
                        // Automatic color leaves 0. Otherwise the color is the palette index from
                        // the record when ready, or the nearest palette entry to the stored color
                        // when not.
                        int fontColor = 0;
                        if (ready) {
                            short colorIndex = stream.getShort();
                            if (!autoColor) {
                                fontColor = fixColorIndex(colorIndex, 0);
                            }
                        } else if (!autoColor) {
                            fontColor = palette.getNearestPaletteIndex(clr1, -1);
                        }
                        chartAxis.m_labels.setFontColorIndex(fontColor);
                        boolean orientationAuto = (tickFlags & 0x20) != 0;
                        // Bits 2 to 4 give the orientation type and bits 14 to 15 the reading
                        // order; flags 0x400C give type 3 and reading order 1.
                        int orientationType = (tickFlags & 0x1c) >> 2;
                        int textReadingOrder = (tickFlags & 0xc000) >> 14;
                        chartAxis.m_labels.m_textStyle.setOrientationAuto(orientationAuto);
                        chartAxis.m_labels.m_textStyle.setOrientationType(orientationType);
                        chartAxis.m_labels.m_textStyle.setReadingOrder(textReadingOrder);
                        if (ready) {
                            int rotation = toRotation(stream.getShort());
                            chartAxis.m_labels.m_textStyle.setOrientationValue(rotation);
                        }
                    }
                    break;
                case 4127:
                    if (chartAxis != null) {
                        // Switches the axis to scale type 1 before reading the five values and the
                        // flag bits.
                        chartAxis.updateScaleType((short) 1);
                        ValueAxis valueScale = chartAxis.getValueScaleImpl();
                        double minimum = stream.getDouble();
                        double maximum = stream.getDouble();
                        double majorUnit = stream.getDouble();
                        double minorUnit = stream.getDouble();
                        double intersection = stream.getDouble();
                        short flags = stream.getShort();
                        valueScale.m_bAutoMin = (flags & 1) != 0;
                        valueScale.m_bAutoMax = (flags & 2) != 0;
                        valueScale.m_bAutoMajor = (flags & 4) != 0;
                        valueScale.m_bAutoMinor = (flags & 8) != 0;
                        valueScale.m_bAutoIntersection = (flags & 0x10) != 0;
                        valueScale.m_bLogarithmic = (flags & 0x20) != 0;
                        valueScale.m_bReverseOrder = (flags & 0x40) != 0;
                        valueScale.m_bCrossMax = (flags & 0x80) != 0;
                        // Each value is stored only when its auto flag is clear, so automatic
                        // settings keep whatever value the scale already had.
                        if (!valueScale.m_bAutoMin) {
                            valueScale.m_dMinimum = minimum;
                        }
                        if (!valueScale.m_bAutoMax) {
                            valueScale.m_dMaximum = maximum;
                        }
                        if (!valueScale.m_bAutoMajor) {
                            valueScale.m_dMajorUnit = majorUnit;
                        }
                        if (!valueScale.m_bAutoMinor) {
                            valueScale.m_dMinorUnit = minorUnit;
                        }
                        if (!valueScale.m_bAutoIntersection) {
                            valueScale.m_dIntersection = intersection;
                        }
                    }
                    break;
                case 4128:
                    if (chartAxis != null) {
                        short crossAt = stream.getShort();
                        short labelFrequency = stream.getShort();
                        short tickFrequency = stream.getShort();
                        short flags = stream.getShort();
                        boolean crossBetween = (flags & 1) != 0;
                        boolean crossMax = (flags & 2) != 0;
                        boolean reverseOrder = (flags & 4) != 0;
                        CategoryAxis seriesScale = chartAxis.getSeriesScaleImpl();
                        // The cross point is always stored as fixed, with the auto flag cleared;
                        // the cross-between flag is applied only when the axis uses a category
                        // scale.
                        seriesScale.m_dIntersection = crossAt;
                        seriesScale.m_bAutoIntersection = false;
                        seriesScale.m_iLabelFrequency = labelFrequency;
                        seriesScale.m_iTickFrequency = tickFrequency;
                        seriesScale.m_bCrossMax = crossMax;
                        seriesScale.m_bReverseOrder = reverseOrder;
                        if (chartAxis.isCategoryScale()) {
                            chartAxis.getCategoryScaleImpl().m_bCrossBetween = crossBetween;
                        }
                    }
                    break;
                case 4129:
                    if (chartAxis != null) {
                        short axisLine = stream.getShort();
                        // Selects the line for the next line record: 0 the axis line, 1 the major
                        // grid, 2 the minor grid, 3 the walls when the axis type is 0 or the floor
                        // when it is 1, which also selects their fill.
                        if (axisLine == 0) { // axis line
                            line = chartAxis.m_line;
                        } else if (axisLine == 1) { // major grid line
                            line = chartAxis.m_majorGrid.m_line;
                        } else if (axisLine == 2) { // minor grid line
                            line = chartAxis.m_minorGrid.m_line;
                        } else if (axisLine == 3) {
                            short axisType = chartAxis.getType();
                            if (axisType == 0) {
                                line = model.m_walls.m_line;
                                fill = model.m_walls.m_fill;
                            } else if (axisType == 1) {
                                line = model.m_floor.m_line;
                                fill = model.m_floor.m_fill;
                            }
                        }
                    }
                    break;
                case 4132: {
                    // Turns off the default data label handling until the next nesting end record;
                    // target 2 selects the sheet label and 3 the model label, any other value
                    // keeps the previous one.
                    legendDefaults = false;
                    short target = stream.getShort();
                    if (target == 2) {
                        smartLabel = sheetData.m_label;
                    } else if (target == 3) {
                        smartLabel = model.m_label;
                    }
                    break;
                }
                case 4133: {
                    short hAlign = (short) stream.get();
                    short vAlign = (short) stream.get();
                    stream.getShort();
                    int textColor = readRgb();
                    int locX = stream.getInt();
                    int locY = stream.getInt();
                    int locW = stream.getInt();
                    int locH = stream.getInt();
                    short dataFlags = stream.getShort();
                    boolean autoColor = (dataFlags & 1) != 0;
                    boolean showKey = (dataFlags & 2) != 0;
                    boolean showValue = (dataFlags & 4) != 0;
                    boolean vertical = (dataFlags & 8) != 0;
                    // Stored for the next link record, which only uses it for a title with no
                    // formula and no name text.
                    hasAutoTitle = (dataFlags & 0x10) != 0;
                    boolean generated = (dataFlags & 0x20) != 0;
                    boolean deleted = (dataFlags & 0x40) != 0;
                    boolean autoMode = (dataFlags & 0x80) != 0;
                    int orientationType = (dataFlags & 0x700) >> 8;
                    boolean showLabelAndPercent = (dataFlags & 0x800) != 0;
                    boolean showPercent = (dataFlags & 0x1000) != 0;
                    boolean showBubbleSizes = (dataFlags & 0x2000) != 0;
                    // Without ready, the label flag is taken as the opposite of the value flag.
                    boolean showLabel = ready ? (dataFlags & 0x4000) != 0 : !showValue;
                    int fontColor = 0;
                    if (ready) {
                        fontColor = fixColorIndex(stream.getShort(), 0);
                    }
                    int finalColor = 0;
                    if (!autoColor) {
                        finalColor = ready ? fontColor : palette.getNearestPaletteIndex(textColor, -1);
                    }
                    short labelPosition = 0;
                    int rotation = 0;
                    if (ready) {
                        labelPosition = (short) (stream.getShort() & 15);
                        rotation = toRotation(stream.getShort());
                    }
                    // The text goes to the first current target in this order: legend, legend
                    // entry, explicit text target. Only when none is set and defaults are on does
                    // it start a new data label that the next link record attaches.
                    if (legend != null) {
                        legend.setFontColorIndex(finalColor);
                    } else if (comboLegend != null) {
                        comboLegend.createLabelImpl().setFontColorIndex(finalColor);
                    } else if (smartLabel != null) {
                        smartLabel.setFontColorIndex(finalColor);
                    } else if (legendDefaults) {
                        // The new label and its location become current, so the next frame record
                        // styles it and the next position record offsets it.
                        dataLabel = getRangeInfo();
                        activeFormat = dataLabel.getLabelImpl();
                        location = loadModelSource();
                        location.setBounds(locX, locY, locW, locH);
                        DataLabel label = dataLabel.getStyleImpl();
                        LabelBase format = dataLabel.getLabelImpl();
                        // A deleted label keeps its old type. Otherwise the first flag in the
                        // order label-and-percent, percent, value, label, bubble sizes picks the
                        // type: 0x0804 gives 10.
                        if (!deleted) {
                            int type = 0;
                            if (showLabelAndPercent) {
                                type = 10;
                            } else if (showPercent) {
                                type = 8;
                            } else if (showValue) {
                                type = 4;
                            } else if (showLabel) {
                                type = 2;
                            } else if (showBubbleSizes) {
                                type = 16;
                            }
                            label.m_sType = (short) type;
                        }
                        format.m_textStyle.setHorizontalAlignment(TextStyle.fixHorzAlignment(hAlign));
                        format.m_textStyle.setVerticalAlignment(TextStyle.fixVertAlignment(vAlign));
                        format.setFontColorIndex(finalColor);
                        format.m_textStyle.setOrientationType(orientationType);
                        if (ready) {
                            // Positions outside 0 to 9 fall back to 0.
                            short position = labelPosition;
                            if (position < 0 || position > 9) {
                                position = 0;
                            }
                            label.m_sPosition = position;
                            format.m_textStyle.setOrientationValue(rotation);
                        }
                    }
                    break;
                }
                case 4134: {
                    // The font goes to the first current target in the order axis, legend, legend
                    // entry, explicit text target, data label; with none, the font made from the
                    // index gets its size basis cleared.
                    short sFont = stream.getShort();
                    Font font = stream.workbook.makeFont(sFont);
                    if (chartAxis != null) {
                        chartAxis.m_labels.setFont(font);
                    } else if (legend != null) {
                        legend.setFont(font);
                    } else if (comboLegend != null) {
                        comboLegend.createLabelImpl().setFont(font);
                    } else if (smartLabel != null) {
                        smartLabel.setFont(font);
                    } else if (dataLabel != null) {
                        dataLabel.getLabelImpl().setFont(font);
                    } else {
                        font.clearFontBasis();
                    }
                    break;
                }
                case 4135: {
                    // attaches the current text to a title or a data label
                    short linkType = stream.getShort();
                    int seriesIndex = stream.getWord();
                    short pointIndex = stream.getShort();
                    // Types 1, 2, 3 and 7 copy the pending data label into the chart title, Y
                    // axis, X axis or Z axis title of the current axes. The title text then comes
                    // from the formula of the last link record, else the name text, else the
                    // automatic title string when flagged.
                    switch (linkType) {
                        case 1:
                        case 2:
                        case 3:
                        case 7: {
                            ChartRangeData link = source.getRangeData();
                            TitleLabel labelBase;
                            ChartRangeData.CalcData titleValue;
                            if (linkType == 1) {
                                labelBase = sheetData.m_title;
                                titleValue = link == null ? null : link.titleData;
                                hasAutoTitle = false;
                            } else if (linkType == 2) {
                                labelBase = plotGroupsParent.getYAxisImpl().m_title;
                                titleValue = link == null ? null : link.getAxisDataAt(plotGroupsParent.getIndex());
                            } else if (linkType == 3) {
                                labelBase = plotGroupsParent.getXAxisImpl().m_title;
                                titleValue = link == null ? null : link.xAxisData;
                            } else {
                                labelBase = plotGroupsParent.getZAxisImpl().m_title;
                                titleValue = link == null ? null : link.yAxisData;
                            }
                            // Relies on a preceding text record having made dataLabel in default
                            // mode.
                            labelBase.init(dataLabel.getLabelImpl());
                            if (location != null) {
                                labelBase.m_location.init(location);
                            }
                            if (titleValue != null) {
                                if (titleOverride != null) {
                                    titleValue.setFormula(titleOverride);
                                } else if (seriesName != null) {
                                    titleValue.setText(seriesName);
                                } else if (hasAutoTitle) {
                                    titleValue.setText(sheetData.getRscString(1073741850));
                                }
                            }
                            break;
                        }
                        case 4:
                            // Data labels attach only in default mode. A point index of 0 or more
                            // labels one point of the series found by its index, -1 labels the
                            // whole series; either label is kept as point2DataLabel for a
                            // following 2155 record.
                            if (!legendDefaults) {
                                break;
                            }
                            if (pointIndex >= 0) {
                                SeriesImpl target = findSeriesImpl(seriesIndex);
                                if (target != null) {
                                    DataLabelImpl pointLabel = target.getDataPointImpl(pointIndex).m_dataLabel;
                                    point2DataLabel = pointLabel;
                                    pointLabel.init(dataLabel);
                                    if (location != null) {
                                        pointLabel.createLabelImpl().m_location.init(location);
                                    }
                                    if (seriesName != null) {
                                        pointLabel.createStyleImpl().setText(seriesName, false);
                                    }
                                }
                            } else if (pointIndex == -1) {
                                SeriesImpl target = findSeriesImpl(seriesIndex);
                                if (target != null) {
                                    DataLabelImpl seriesLabel = target.m_dataLabel;
                                    point2DataLabel = seriesLabel;
                                    seriesLabel.init(dataLabel);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Clears the pending text state after every link, so the next text record
                    // starts clean.
                    hasAutoTitle = false;
                    seriesName = null;
                    dataLabel = null;
                    location = null;
                    titleOverride = null;
                    break;
                }
                case 4146:
                    // The frame takes over the active format's line and fill so following line and
                    // fill records style it; frame type 4 turns on the shadow. Clearing
                    // activeFormat stops a second frame record from reusing it.
                    if (activeFormat != null) {
                        line = activeFormat.m_line;
                        fill = activeFormat.m_fill;
                        short frameType = stream.getShort();
                        short frameFlags = stream.getShort();
                        boolean autoSize = (frameFlags & 1) != 0;
                        boolean autoPosition = (frameFlags & 2) != 0;
                        line.setShadow(frameType == 4);
                        activeFormat = null;
                    }
                    break;
                case 4147:
                    subStreamDepth++;
                    break;
                case 4148:
                    // The series is dropped only when the depth returns to 1, closing its block.
                    // The other targets are cleared at every end, while plot group, axes, group
                    // type, pending data label and location carry over.
                    if (--subStreamDepth == 1) series = null;
                    chartAxis = null;
                    smartLabel = null;
                    point2DataLabel = null;
                    point = null;
                    legend = null;
                    comboLegend = null;
                    marker = null;
                    fill = null;
                    line = null;
                    legendDefaults = true;
                    hasAutoTitle = false;
                    skipLegend = false;
                    chartTarget = seriesTarget = seriesPointTarget = false;
                    varyColors = false;
                    break;
                case 4149:
                    // The model label becomes the active format, so the next frame record styles
                    // it.
                    activeFormat = model.m_label;
                    break;
                case 4154: {
                    // Three leading shorts are read and dropped; perspective and 2D walls are read
                    // but not stored.
                    stream.getShort();
                    stream.getShort();
                    stream.getShort();
                    short heightRatio = stream.getShort();
                    short depthRatio = stream.getShort();
                    short gapRatio = stream.getShort();
                    short flags = stream.getShort();
                    boolean perspective = (flags & 1) != 0;
                    boolean clustered = (flags & 2) != 0;
                    boolean autoScaling = (flags & 4) != 0;
                    boolean walls2D = (flags & 0x20) != 0;
                    model.check3Dimensional(true);
                    Chart3DSettings threed = model.m_threed;
                    threed.m_iHeightRatio = heightRatio;
                    threed.m_iDepthRatio = depthRatio;
                    threed.m_iZGapRatio = gapRatio;
                    threed.m_bClustered = clustered;
                    threed.m_bAutoScaling = autoScaling;
                    break;
                }
                case 4157: {
                    // the first record is for the up bars, the second for the down bars
                    StockOptions stock = plotGroup.m_stock;
                    // The first record finds the bars flag clear and styles the up bars, then sets
                    // it so the second styles the down bars. Each one also overwrites the category
                    // gap.
                    StockBar bar = stock.m_bOpenCloseBarsVisible ? stock.m_downBars : stock.m_upBars;
                    stock.m_bOpenCloseBarsVisible = true;
                    plotGroup.m_iXGapRatio = stream.getShort();
                    fill = bar.m_fill;
                    line = bar.m_line;
                    break;
                }
                case 4158:
                    // Types 1 and 2 are also set by these three records, each with a single flag
                    // from bit 1.
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) 1, groupType, varyColors);
                    plotGroup.m_bRadarAxisLabels = (stream.getShort() & 1) != 0;
                    break;
                case 4159:
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) 2, groupType, varyColors);
                    plotGroup.m_bSurfaceFill = (stream.getShort() & 1) != 0;
                    break;
                case 4160:
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) 2, groupType, varyColors);
                    plotGroup.m_bRadarAxisLabels = (stream.getShort() & 1) != 0;
                    break;
                case 4161: {
                    short axesIndex = stream.getShort();
                    // Selects the axes that following axis, title and plot group records use. On
                    // axes 0, when the chart flags asked for it, the model label location becomes
                    // current so a position record sets the plot area.
                    plotGroupsParent = model.getAxesImpl(axesIndex);
                    int x = stream.getInt();
                    int y = stream.getInt();
                    int width = stream.getInt();
                    int height = stream.getInt();
                    plotGroupsParent.getLocation().setBounds(x, y, width, height);
                    if (axesIndex == 0 && layoutPlotArea) {
                        location = model.m_label.m_location;
                    }
                    break;
                }
                case 4163:
                    if (series != null) {
                        // Picks the legend entry of a point, or for -1 of the series or its trend
                        // line; flag bit 1 hides it. The entry stays current for text and font
                        // records and stops formula links from being added to the series.
                        short pointIndex = stream.getShort();
                        short flags = stream.getShort();
                        boolean deleted = (flags & 1) != 0;
                        boolean labelLinked = (flags & 2) != 0;
                        comboLegend = series.getLegendItem(pointIndex);
                        comboLegend.m_bVisible = !deleted;
                    }
                    break;
                case 4164: {
                    short flags = stream.getShort();
                    short emptyValuesType = 0;
                    // The empty-values type is a short, a byte or absent (0), depending on how
                    // many bytes remain.
                    if (stream.bytesLeft() >= 2) {
                        emptyValuesType = stream.getShort();
                    } else if (stream.bytesLeft() == 1) {
                        emptyValuesType = (short) stream.get();
                    }
                    boolean manualSeries = (flags & 1) != 0;
                    boolean plotVisibleOnly = (flags & 2) != 0;
                    boolean notSizeWithWindow = (flags & 4) != 0;
                    boolean manualPlotArea = (flags & 8) != 0;
                    boolean alwaysAutoPlotArea = (flags & 0x10) != 0;
                    // When ready, flag bit 0x10 decides plot area layout; otherwise bit 8 does.
                    layoutPlotArea = ready ? alwaysAutoPlotArea : manualPlotArea;
                    source.plotVisibleOnly = plotVisibleOnly;
                    source.sizeWithWindow = !notSizeWithWindow;
                    model.m_sEmptyValuesType = emptyValuesType;
                    // In files where dirty is set, series indexes are renumbered and the data
                    // updated as soon as the chart flags are read.
                    if (dirty) {
                        model.reorderSeriesIndexes();
                        source.data.update();
                    }
                    break;
                }
                case 4165:
                    if (series != null) {
                        // Registers the series under this group type; a holder whose series was
                        // never created by a selection record is not added.
                        series.register(stream.getShort());
                    }
                    break;
                case 4166:
                    model.setAxesCount(stream.getShort());
                    break;
                case 4170:
                    if (series != null) {
                        // The stored index is one-based and kept zero-based, so 1 becomes 0.
                        // findSeriesImpl matches this index, which lets trend lines, error bars
                        // and labels find their parent series.
                        series.index = stream.getShort() - 1;
                    }
                    break;
                case 4171:
                    if (series != null) {
                        SeriesStyle trend = series.createTrendLine();
                        short type = (short) stream.get();
                        short value = (short) stream.get();
                        // Type 0 with value 1 is stored as type -1 without an order; other type 0
                        // values store the order, and type 4 stores the period.
                        switch (type) {
                            case 0:
                                if (value == 1) {
                                    type = -1;
                                    break;
                                }
                                trend.m_iOrder = value;
                                break;
                            case 4:
                                trend.m_iPeriod = value;
                                break;
                            default:
                                break;
                        }
                        trend.m_sType = type;
                        trend.m_dIntercept = stream.getDouble();
                        // Only a byte equal to 1 turns the equation or R-squared display on.
                        trend.m_bDisplayEquation = stream.get() == 1;
                        trend.m_bDisplayRSquared = stream.get() == 1;
                        trend.m_dForecastForward = stream.getDouble();
                        trend.m_dForecastBackward = stream.getDouble();
                    }
                    break;
                case 4174:
                    if (chartAxis != null) {
                        // Axis labels get the number format from the record and stop following the
                        // source format.
                        chartAxis.m_labels.m_valueFormat = stream.workbook.makeValueFormat(stream.getWord(), 0, true);
                        chartAxis.m_labels.m_bValueFormatLinked = false;
                    }
                    break;
                case 4175: {
                    stream.getShort();
                    short sizeMode = stream.getShort();
                    int x = stream.getInt();
                    int y = stream.getInt();
                    int width = stream.getInt();
                    int height = stream.getInt();
                    boolean keepLocation = false;
                    // The position goes to whatever location is current: the plot area sets bounds
                    // and turns off auto layout; the legend takes auto size when size mode is 2
                    // and a size at 20 per unit (100 gives 2000); any other non-legend location
                    // takes an offset.
                    if (location == model.m_label.m_location) {
                        sheetData.setAutoLayout(false);
                        location.setBounds(x, y, width, height);
                    } else if (legend != null && location == legend.m_location) {
                        location.setAutoSize(sizeMode == 2);
                        legend.m_twipsCoordinates.setSize(width * 20, height * 20);
                    } else if (legend == null && location != null) {
                        location.setOffset(x, y);
                        // A zero offset keeps automatic placement; only the label location
                        // survives this record, for the link record that follows.
                        if (x != 0 || y != 0) {
                            location.setAutoLocation(false);
                        }
                        keepLocation = true;
                    }
                    if (!keepLocation) {
                        location = null;
                    }
                    break;
                }
                case 4177: {
                    // formula link of a title, a series or a label
                    int linkIndex = stream.get();
                    stream.get();
                    short linkFlags = stream.getShort();
                    int formatIndex = stream.getWord();
                    Formula formula;
                    if (stream.getF1Version() >= 1792) {
                        formula = stream.readFormulaRef(0);
                    } else {
                        int length = stream.getWord();
                        formula = stream.readFormula(source.m_sheet, 0, 0, stream.position, length, stream.bytesLeft(), 0);
                    }
                    // With the sheet label as explicit target, files where dirty is not set take
                    // the chart's data formula and flag bit 2 as series-in-rows.
                    if (smartLabel == sheetData.m_label) {
                        if (!dirty) {
                            source.getRangeData().formulaData.setFormula(formula);
                            source.getRangeData().seriesInRows = (linkFlags & 2) != 0;
                        }
                    } else if (series != null) {
                        // A series keeps the formula in the chosen slot unless a legend entry is
                        // current; a pending data label keeps it as the title formula for the next
                        // link record, with a number format that stays linked while flag bit 1 is
                        // clear.
                        if (comboLegend == null) {
                            series.addRangeValues(linkIndex, formula);
                        }
                    } else if (dataLabel != null) {
                        titleOverride = formula;
                        LabelBase labelImpl = dataLabel.getLabelImpl();
                        labelImpl.m_valueFormat = stream.workbook.makeValueFormat(formatIndex, 0, true);
                        labelImpl.m_bValueFormatLinked = (linkFlags & 1) == 0;
                    }
                    break;
                }
                case 4187:
                    if (series != null) {
                        short type = (short) stream.get();
                        short valueSource = (short) stream.get();
                        boolean teeTop = stream.get() == 1;
                        stream.skip(1);
                        double value = stream.getDouble();
                        stream.getShort();
                        // Only value sources 1, 2 and 3 create error bars; other sources are read
                        // and ignored.
                        if (valueSource == 1 || valueSource == 2 || valueSource == 3) {
                            ErrorBar bar = series.getErrorBars(type);
                            bar.m_sSource = valueSource;
                            bar.m_bTeeTop = teeTop;
                            bar.m_dValue = value;
                        }
                    }
                    break;
                case 4189:
                    // Needs a whole-series target; the bar-as-line flag is read only outside files
                    // where dirty is set.
                    if (seriesTarget) {
                        stream.skip(2);
                        if (!dirty && series != null) {
                            short flags = stream.getShort();
                            series.seriesImpl.m_bBarAsLine = (flags & 1) != 0;
                        }
                    }
                    break;
                case 4191:
                    if (!seriesPointTarget && seriesTarget) {
                        short numSides;
                        short topRatio;
                        // Files where dirty is set store two bytes: non-zero sides give 48, zero
                        // gives 4; non-zero top gives 1, zero gives 100. Other files store both as
                        // shorts used directly.
                        if (dirty) {
                            int sides = stream.get();
                            int top = stream.get();
                            numSides = sides != 0 ? (short) 48 : (short) 4;
                            topRatio = top != 0 ? (short) 1 : (short) 100;
                        } else {
                            numSides = stream.getShort();
                            topRatio = stream.getShort();
                        }
                        series.seriesImpl.m_iNumSides = numSides;
                        series.seriesImpl.m_iTopRatio = topRatio;
                    }
                    break;
                case 4192: {
                    short width = stream.getShort();
                    short height = stream.getShort();
                    short fontHeight = stream.getShort();
                    short scale = stream.getShort();
                    short fontIndex = stream.getShort();
                    // The size basis is attached to the font made from the index in the record.
                    SizeBasis basis = stream.workbook.makeFont(fontIndex).createFontBasis();
                    basis.m_sWidth = width;
                    basis.m_sHeight = height;
                    basis.m_sFontHeight = fontHeight;
                    basis.m_sScale = scale;
                    break;
                }
                case 4193: {
                    // Always a type 10 group; pie type 2 sets the bar flag. The shadow value is
                    // read but not stored.
                    plotGroup = checkValidCombinationType(plotGroupsParent, (short) 10, groupType, varyColors);
                    ChartSplit split = plotGroup.m_boppop;
                    short pieType = (short) stream.get();
                    boolean autoSplit = (short) stream.get() == 1;
                    short splitType = stream.getShort();
                    short splitPosition = stream.getShort();
                    short splitPercent = stream.getShort();
                    short sizePercent = stream.getShort();
                    short gapRatio = stream.getShort();
                    double splitValue = stream.getDouble();
                    boolean shadow = stream.getShort() == 1;
                    split.m_bBarOfPie = pieType == 2;
                    split.m_bAutoSplit = autoSplit;
                    split.m_sSplitType = splitType;
                    split.m_iSplitPosition = splitPosition;
                    split.m_iSplitPercent = splitPercent;
                    split.m_dSplitValue = splitValue;
                    split.m_iSizePercent = sizePercent;
                    split.m_iGapRatio = gapRatio;
                    break;
                }
                case 4194:
                    if (ready && chartAxis != null) {
                        // Files where dirty is set store minimum, maximum and cross point as words
                        // and have no base interval, which defaults to 1.
                        double minimum = dirty ? stream.getWord() : stream.getDouble();
                        double maximum = dirty ? stream.getWord() : stream.getDouble();
                        int majorInterval = stream.getWord();
                        short majorUnit = stream.getShort();
                        int minorInterval = stream.getWord();
                        short minorUnit = stream.getShort();
                        short baseUnit = stream.getShort();
                        double intersection = dirty ? stream.getWord() : stream.getDouble();
                        short flags = stream.getShort();
                        int baseInterval = dirty ? 1 : stream.getInt();
                        boolean autoMin = (flags & 1) != 0;
                        boolean autoMax = (flags & 2) != 0;
                        boolean autoMajor = (flags & 4) != 0;
                        boolean autoMinor = (flags & 8) != 0;
                        boolean dateAxis = (flags & 0x10) != 0;
                        boolean autoBase = (flags & 0x20) != 0;
                        boolean autoIntersection = (flags & 0x40) != 0;
                        boolean autoDate = (flags & 0x80) != 0;
                        // Only flagged date axes change: the scale becomes type 2, starts from the
                        // category scale, and each value or unit is stored only when its auto flag
                        // is clear, converted through toDateSerial with the base unit or
                        // toDateUnit.
                        if (dateAxis) {
                            CategoryAxisOptions categoryScale = chartAxis.getCategoryScaleImpl();
                            chartAxis.updateScaleType((short) 2);
                            DateAxis timeScale = chartAxis.getTimeScaleImpl();
                            timeScale.init(categoryScale);
                            timeScale.m_bAutoMin = autoMin;
                            if (!autoMin) {
                                timeScale.m_dMinimum = toDateSerial(minimum, baseUnit);
                            }
                            timeScale.m_bAutoMax = autoMax;
                            if (!autoMax) {
                                timeScale.m_dMaximum = toDateSerial(maximum, baseUnit);
                            }
                            timeScale.m_bAutoIntersection = autoIntersection;
                            if (!autoIntersection) {
                                timeScale.m_dIntersection = toDateSerial(intersection, baseUnit);
                            }
                            timeScale.m_bAutoMajor = autoMajor;
                            if (!autoMajor) {
                                timeScale.m_iMajorUnitInterval = majorInterval;
                                timeScale.m_sMajorUnit = toDateUnit(majorUnit);
                            }
                            timeScale.m_bAutoMinor = autoMinor;
                            if (!autoMinor) {
                                timeScale.m_iMinorUnitInterval = minorInterval;
                                timeScale.m_sMinorUnit = toDateUnit(minorUnit);
                            }
                            timeScale.m_bAutoBase = autoBase;
                            if (!autoBase) {
                                timeScale.m_iBaseUnitInterval = baseInterval;
                                timeScale.m_sBaseUnit = toDateUnit(baseUnit);
                            }
                        }
                    }
                    break;
                case 4195:
                    // Makes the next legend record of this block be ignored until the nesting end
                    // record clears it.
                    skipLegend = true;
                    break;
                case 4196: {
                    // Plot growth values are 16.16 fixed point, so 0x00020000 gives 2.0.
                    double dx = fixedToDouble(stream.getInt());
                    double dy = fixedToDouble(stream.getInt());
                    model.m_dPlotGrowthX = dx;
                    model.m_dPlotGrowthY = dy;
                    break;
                }
                case 4197:
                    // Only files where dirty is set pick the slot: 1 x values, 2 values, 3 sizes.
                    if (dirty) {
                        linkRef = stream.getShort();
                    }
                    break;
                case 4198:
                    if (fill != null) {
                        // The gel data is read from the current position to the record end into
                        // the fill's properties; the target dispatch then matches the plain fill
                        // record.
                        fill.setGelFrame();
                        getGelReader().readGelFrame(fill.getPropertyContainer(), sheetData, stream.recordBuffer,
                                stream.position, stream.recordEnd);
                        if (seriesPointTarget) {
                            series.markFillDone();
                        } else if (seriesTarget) {
                            series.setFill(fill);
                        } else if (chartTarget) {
                            int count = getSeriesCount();
                            for (int i = 0; i < count; i++) {
                                BifSeries ser = getSeries(i);
                                ser.applyFill(fill, groupType);
                            }
                        }
                    }
                    break;
                case 4199: {
                    // bit set of the points in the second pie or bar
                    short splitValue = stream.getShort();
                    // Byte count rounded up from the point count: 10 points need ((10 - 1) / 8) +
                    // 1 = 2 bytes and 8 points need 1.
                    int utValue = ((splitValue - 1) / 8) + 1;
                    int[] content = new int[utValue];
                    for (int i = 0; i < utValue; i++) {
                        content[i] = stream.get();
                    }
                    ChartSplit m_split = plotGroup.m_boppop;
                    int count = splitValue - 1;
                    // Bytes are walked from last to first and bits from low to high while indexes
                    // count down. With 10 points, the last byte's bits 0 to 7 set points 9 to 2,
                    // then the first byte's bits 0 and 1 set points 1 and 0 before count drops
                    // below zero. Math.pow(2, j) is the bit mask 1 << j.
                    for (int i = utValue - 1; i >= 0; i--) {
                        for (int j = 0; j < 8; j++) {
                            m_split.setSplitCustom(count--, (content[i] & (int) (Math.pow(2.0, j))) != 0);
                            if (count < 0) {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 32313:
                    // One short is consumed and ignored.
                    stream.getShort();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first call sets the chart type to newType and remembers it; a later call with a
     * different type sets type 5 and leaves lastChartType at the first type. When the chart is
     * then a combination and CopyUtil rejects the type, type 0 is used. The new group takes every
     * registered series of the same group type, so series must be registered before the plot-type
     * record for them to join.
     */
    ChartGroup2 checkValidCombinationType(PlotGroupContainer plotGroupsParent, short newType, short groupType, boolean varyColors) {
        if (lastChartType != newType) {
            if (lastChartType == -1) {
                sheetData.setChartType(lastChartType = newType, false, true);
            } else {
                sheetData.setChartType((short) 5, false, true);
            }
        }
        if (sheetData.isCombination() && !CopyUtil.checkValidCombinationType(newType)) {
            newType = 0;
        }
        ChartGroup2 group = plotGroupsParent.makePlotGroup(newType);
        group.m_bVaryColors = varyColors;
        int count = getSeriesCount();
        for (int i = 0; i < count; i++) {
            BifSeries serie = getSeries(i);
            serie.addToPlotGroup(group, groupType);
        }
        return group;
    }

    /**
     * Index is the position in seriesList, in registration order.
     */
    BifSeries getSeries(int index) {
        return (BifSeries) seriesList.getObject(index);
    }

    int getSeriesCount() {
        return seriesList.getSize();
    }

    /**
     * Linear search for the first registered series whose index matches; series not yet registered
     * are not found and null is returned.
     */
    SeriesImpl findSeriesImpl(int index) {
        int count = getSeriesCount();
        for (int i = 0; i < count; i++) {
            BifSeries ser = getSeries(i);
            if (ser.index == index) {
                return ser.seriesImpl;
            }
        }
        return null;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an error with the lookup failure as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Per-series read state: the model series, its link formulas and cached rows, and done flags
     * that keep chart-wide formats from overwriting settings given for this series or its points.
     */
    class BifSeries {
        int index;
        ChartRangeData.SeriesData seriesData;
        SeriesImpl seriesImpl;
        SeriesStyle trendLine;
        CellMatrix valueRows;
        CellMatrix xRows;
        CellMatrix sizeRows;
        short groupType;
        boolean seriesCreated, fillDone, lineDone, markerDone;
        boolean fromRange;

        /**
         * Does nothing until a selection record created the series. The model array slot equals
         * the count before this series is added, so the model index matches its seriesList
         * position.
         */
        void register(short groupType) {
            if (seriesImpl != null) {
                storeSeriesRows();
                if (source.isRangeData() && seriesData != null) {
                    source.getRangeData().setSeriesData(seriesData, seriesImpl.getIndex());
                }
                seriesList.add(this);
                this.groupType = groupType;
            }
        }

        void storeSeriesRows() {
            int count = getSeriesCount();
            SparseArray array = model.getSeriesArray();
            // Grows the model array to count + 1 only when it is too small for the new slot.
            if (count >= model.getSeriesCount()) {
                array.setSize(count + 1, true);
            }
            array.setObject(count, seriesImpl);
        }

        /**
         * Each apply method copies a chart-wide setting only when the series has no setting of its
         * own yet and belongs to the given group type.
         */
        void applyType(short format, short groupType) {
            if (!seriesCreated && groupType == this.groupType) {
                setLabelType(format);
            }
        }

        void applyFill(FillFormat fill, short groupType) {
            if (!fillDone && groupType == this.groupType) {
                setFill(fill);
            }
        }

        void applyMarker(MarkerFormat2 marker, short groupType) {
            if (!markerDone && groupType == this.groupType) {
                setMarker(marker);
            }
        }

        void applyLine(LineFormat3 line, short groupType) {
            if (!lineDone && groupType == this.groupType) {
                setLine(line);
            }
        }

        /**
         * Only for range data; a name formula already in slot 0 wins over the text.
         */
        void setSeriesName(String str) {
            if (source.isRangeData()) {
                ensureSeriesData();
                fromRange = true;
                if (seriesData.getFormulaAt(0) == null) {
                    seriesData.setText(str);
                }
            }
        }

        void addToPlotGroup(ChartGroup2 group, short groupType) {
            if (groupType == this.groupType) {
                group.addSeries(seriesImpl);
            }
        }

        SeriesImpl createSeries(int seriesType, int index) {
            seriesImpl = model.createSeriesImpl(seriesType);
            this.index = index;
            return seriesImpl;
        }

        void ensureSeriesData() {
            if (seriesData == null) {
                seriesData = source.getRangeData().createSeriesData();
            }
        }

        /**
         * Index -1 means the series entry, or the trend line's entry once a trend line was
         * created.
         */
        LegendItem getLegendItem(int pointIndex) {
            if (pointIndex == -1) {
                return trendLine == null ? seriesImpl.m_legendItem : trendLine.m_legendItem;
            }
            return seriesImpl.getDataPointImpl(pointIndex).m_legendItem;
        }

        String seriesName() {
            return fromRange ? seriesData.getNameText() : null;
        }

        /**
         * Slot 1 holds x values, 2 values and 3 sizes; each row is made once, sized by the first
         * call, and reused. Other slots return null.
         */
        CellMatrix getValueRows(short type, int size) {
            switch (type) {
                case 1:
                    if (xRows == null) {
                        xRows = new CellMatrix();
                        xRows.setSize(1, size);
                    }
                    return xRows;
                case 2:
                    if (valueRows == null) {
                        valueRows = new CellMatrix();
                        valueRows.setSize(1, size);
                    }
                    return valueRows;
                case 3:
                    if (sizeRows == null) {
                        sizeRows = new CellMatrix();
                        sizeRows.setSize(1, size);
                    }
                    return sizeRows;
                default:
                    return null;
            }
        }

        ErrorBar getErrorBars(short type) {
            SeriesImpl m_content;
            // The series found by this holder's index receives the error bars, falling back to the
            // holder's own series; the bars are made visible and initialized from the holder's
            // series.
            m_content = findSeriesImpl(index);
            if (m_content == null) {
                m_content = seriesImpl;
            }
            ErrorBar bar = m_content.getErrorBarsImplFromType(type);
            bar.m_bVisible = true;
            bar.init(seriesImpl);
            return bar;
        }

        SeriesStyle createTrendLine() {
            SeriesImpl m_content;
            // Found the same way as error bars; the trend line is named from the range name, and
            // the second argument is true when no range name was set.
            m_content = findSeriesImpl(index);
            if (m_content == null) {
                m_content = seriesImpl;
            }
            trendLine = m_content.getTrendLineImpl(m_content.addTrendLineNoCheck());
            trendLine.init(seriesImpl);
            trendLine.setName(seriesName(), !fromRange, false);
            return trendLine;
        }

        void setLabelType(short sType) {
            seriesImpl.m_dataLabel.getStyleImpl().m_sType = sType;
            markSeriesCreated();
        }

        void markSeriesCreated() {
            seriesCreated = true;
        }

        void setFill(FillFormat fill) {
            seriesImpl.m_backDrop.m_fill.init(fill);
            markFillDone();
        }

        void markFillDone() {
            fillDone = true;
        }

        void setLine(LineFormat3 line) {
            seriesImpl.m_backDrop.m_line.init(line);
            markLineDone();
        }

        void markLineDone() {
            lineDone = true;
        }

        void setMarker(MarkerFormat2 marker) {
            seriesImpl.m_marker.init(marker);
            markMarkerDone();
        }

        void markMarkerDone() {
            markerDone = true;
        }

        void addRangeValues(int index, Formula value) {
            if (source.isRangeData()) {
                ensureSeriesData();
                seriesData.setFormulaAt(index, value);
            }
        }

        // drops the empty cells, then stores the cached values as an array formula
        void storeRows(short type, CellMatrix rows) throws LocalizedException {
            if (rows != null) {
                int badCount = 0;
                // Counts empty cells anywhere in the row, then shortens it by that count: 5 cells
                // with 2 empty become 3.
                for (int index = (rows.m_rows[0].length) - 1; index >= 0; index--) {
                    if (rows.m_rows[0][index].isEmpty()) {
                        badCount++;
                    }
                }
                if (badCount > 0) {
                    rows.setSize(1, rows.m_rows[0].length - badCount);
                }
                seriesData.setFormulaAt(type, stream.getCalcEngine().arrayToFormula(rows));
            }
        }

        /**
         * Writes values, then x values, then sizes; a slot with no cached row is skipped, and rows
         * exist only for series with range data.
         */
        void writeAllRanges() throws LocalizedException {
            storeRows((short) 2, valueRows);
            storeRows((short) 1, xRows);
            storeRows((short) 3, sizeRows);
        }
    }
}
