package sheet;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CodecBase;
import app.binary.FormatFlag;
import app.binary.InvalidFileException;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.ObjectUtil;
import app.drawing.AutoShape;
import app.drawing.ClientAnchor;
import app.drawing.ContainerShape;
import app.drawing.DrawingClient3;
import app.drawing.DrawingRecordCallback;
import app.drawing.DrawingRecordReader;
import app.drawing.PictureShape;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;
import app.drawing.ShapeUtils;
import app.filter.ComboBoxHandler;
import R.HyperlinkReader;
import app.paint.ByteBuilder;
import app.paint.FillPatterns;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.Palette;
import app.paint.RichText;
import app.paint.TextStyle;
import pivot.PivotTableReader;
import resource.DecryptingStream;
import resource.InflaterStream;
import resource.Marker;
import resource.RandomAccessInput;
import resource.StorageFile;
import util.MathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BiffBookReader extends BiffRecordReader implements Marker, DrawingRecordCallback, DrawingHost {
    ExternReferenceReader calcReader;
    FormulaEngine calcEngine;
    protected SheetResources resources;
    final SubReaders subReaders;
    FormatList formats;
    Worksheet currentSheet;
    CellColumn currentCells;
    int rowSize;
    int currentRow;
    StorageFile storage;
    private final InputStream dataCacheStream;
    boolean readingFile = false;
    short leftOffset = 2;
    short topOffset = 2;
    ShapeImpl currentShape;
    DrawingRecordReader drawingReader;
    // the type of the last drawing record read: the OBJ records after a drawing belong to its shapes
    int lastDrawingRecord;
    /**
     * The record types of the old report records, by the index they carry. No such table is known
     * here, so those records keep their type.
     */
    static final int[] s_OldReportRecMap = {};

    protected BiffBookReader(Book book, RandomAccessInput randomAccessInput, InputStream inputStream, boolean flag,
            DocumentFormat documentFormat, DocumentCallback documentCallback, StorageFile storageFile, Object fileRecoveryCookie) {
        super(book, randomAccessInput, flag, documentFormat, documentCallback, fileRecoveryCookie);
        this.resources = SheetResources.getResources(book.getGroup());
        this.storage = storageFile;
        this.dataCacheStream = inputStream;
        this.subReaders = new SubReaders(new BiffRecordReader.SubReader[]{new HyperlinkReader(book, this, getBiffVersion()),
                new PivotTableReader(book, this, getBiffVersion())});
    }

    final FormulaEngine getCalcEngine() {
        return this.calcEngine;
    }

    public final ExternReferenceReader getCalcReader() {
        if (this.calcReader == null) {
            this.calcReader = getCalcEngine().getReader(workbook, getCalcEngineFileType(), getDocumentRole() == ViewMode.VIEW);
        }
        return this.calcReader;
    }

    public StorageFile getRootStorage() {
        return this.storage;
    }

    public final Worksheet getSheet() {
        return this.currentSheet;
    }

    void readZoom(Worksheet worksheet) throws Exception {
        short numerator = getShort();
        short denominator = getShort();
        worksheet.getHeadlessSheetViewInfo().restoreScale((short) (int) ((numerator * 100L + denominator / 2) / denominator), this);
    }

    void readSheetView(Book book, Worksheet worksheet) throws Exception {
        SheetView2 headlessSheetViewInfo = worksheet.getHeadlessSheetViewInfo();
        int options = getWord();
        int topRow = readRow();
        int leftCol = getWord();
        if (leftCol > maxColumn) {
            if (worksheet.isChartSheet()) {
                leftCol = 0;
            } else {
                throwCorruptFile();
            }
        }
        boolean showFormulas = (options & 1) != 0;
        boolean showGrid = (options & 2) != 0;
        boolean showHeadings = (options & 4) != 0;
        boolean frozen = (options & 8) != 0;
        boolean showZeros = (options & 0x10) != 0;
        boolean defaultGridColor = (options & 0x20) != 0;
        boolean rightToLeft = (options & 0x40) != 0;
        boolean showOutline = (options & 0x80) != 0;
        boolean frozenNoSplit = (options & 0x100) != 0;
        boolean selected = (options & 0x200) != 0;
        if (isF1BeforeVersion11()) {
            headlessSheetViewInfo.restoreView(showFormulas, showGrid, showZeros, defaultGridColor, rightToLeft, showOutline,
                    selected, topRow, leftCol, this);
        } else if (this.readingFile) {
            headlessSheetViewInfo.restoreFrozenView(showFormulas, showGrid, frozen, showZeros, defaultGridColor, rightToLeft,
                    showOutline, frozenNoSplit, selected, topRow, leftCol, this);
        } else {
            headlessSheetViewInfo.restoreFrozenViewWithSerial(showFormulas, showGrid, showHeadings, frozen, showZeros,
                    defaultGridColor, rightToLeft, showOutline, frozenNoSplit, selected, topRow, leftCol, this);
        }
    }

    // Reads a flag word whose length is encoded in its own continuation bits.
    private int readVariableFlags() throws Exception {
        int flags = get();
        if (getF1Version() < 3072) {
            if (flags == 255) {
                flags = 4194304;
            } else if ((flags & 4) != 0) {
                flags |= 0x100;
            }
        } else if ((flags & 4) != 0) {
            flags |= get() << 8;
            if ((flags & 0x8000) != 0) {
                flags |= get() << 16;
                if ((flags & 0x800000) != 0) {
                    flags |= get() << 24;
                }
            }
        }
        return flags;
    }

    DocumentFormat readWorkbook() throws Exception {
        int validationCount = 0;
        int fontCount = 0;
        Book book = workbook;
        FormattedCell lastFormulaCell = null;
        DocumentFormat documentFormat = getDocumentFormat();
        CalcContext basicLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741825);
        int recordCount = 0;
        this.formats = book.m_formats;
        Worksheet sheet = this.currentSheet = book.initSheet(0, this);
        SheetView2 sheetView = sheet.getHeadlessSheetViewInfo();
        int sheetIndex = -1;
        int cacheSheetIndex = -1;
        int boundSheetCount = 0;
        int definedNameCount = 0;
        int recalcNeeded = 0;
        byte[] sharedStringUsed = null;
        CharBuffer[] sharedStrings = null;
        CharBuffer pathBuffer = new CharBuffer();
        Palette palette = book.getPalette();
        ConditionalFormatInfo currentFormatInfo = null;
        int sheetLimit = -1;
        workbook.prepareForRead();
        workbook.getGroup().beginReadingFile();
        calcEngine = workbook.m_cache.getCalcEngine();
        workbook.autoRecalc = false;
        workbook.fileSharing.passwordHash = 0;
        workbook.fileSharing.userName = null;
        workbook.bofBit4 = false;
        workbook.bofBit3 = false;
        workbook.bofBit8 = false;
        workbook.bofBit5 = false;
        workbook.bofBit29 = false;
        workbook.bofBit30 = false;
        workbook.bofBit27 = false;
        workbook.bofBit28 = false;
        byte[] formulaValueBuffer = null;
        records: while (true) {
            readRecord();
            recordCount++;
            if (recordType == 63454) {
                short oldType = getShort();
                if (oldType < s_OldReportRecMap.length) {
                    recordType = s_OldReportRecMap[oldType];
                }
            }
            if (!subReaders.readWithLastSubReader(recordType, sheet)) {
                switch (recordType) {
                    case 5: {
                        FormattedCell cell = createCell(readRow(), readCol(), readCellFormat());
                        int value = get();
                        if (get() != 0) {
                            cell.setExcelError(value);
                            continue;
                        }
                        cell.setValue(value != 0);
                        continue;
                    }
                    case 6: {
                        int row = readRow();
                        int col = readCol();
                        CellStyle style = formats.getFormatSafe(getWord());
                        int valueOffset = position;
                        byte[] valueBuffer = this.recordBuffer;
                        skip(8);
                        int options = getWord();
                        skip(4);
                        Formula sharedFormula = null;
                        int formulaLength = getWord();
                        int available = bytesLeft();
                        if (available < formulaLength) {
                            throwCorruptFile();
                        }
                        int formulaOffset = position;
                        ensureRow(row, col);
                        boolean arrayFormula = false;
                        int firstRow = 0;
                        int firstCol = 0;
                        int lastRow = 0;
                        int lastCol = 0;
                        if (this.recordBuffer[formulaOffset] == 1) {
                            if ((options & 8) == 0) {
                                arrayFormula = true;
                            }
                            firstRow = getWord(formulaOffset + 1);
                            firstCol = getWord(formulaOffset + 3);
                            lastRow = firstRow;
                            lastCol = firstCol;
                            if (firstRow == row && firstCol == col) {
                                if (formulaValueBuffer == null) {
                                    formulaValueBuffer = new byte[8];
                                }
                                System.arraycopy(valueBuffer, valueOffset, formulaValueBuffer, 0, 8);
                                valueBuffer = formulaValueBuffer;
                                valueOffset = 0;
                                readRecord();
                                if (recordType != 1212 && recordType != 545) {
                                    throwCorruptFile();
                                } else {
                                    firstRow = getWord();
                                    lastRow = getWord();
                                    firstCol = get();
                                    lastCol = get();
                                    getWord();
                                    if (arrayFormula) {
                                        skip(4);
                                    }
                                    formulaLength = getWord();
                                    available = bytesLeft();
                                    if (available < formulaLength) {
                                        throwCorruptFile();
                                    }
                                    formulaOffset = position;
                                }
                            } else {
                                sharedFormula = sheet.getUncheckedRow(firstRow).m_cells[firstCol].getFormula();
                            }
                        }
                        if (sharedFormula == null) {
                            Formula formula = readFormula(sheet, row, col, formulaOffset, formulaLength, available,
                                    arrayFormula ? 24576 : 8192);
                            lastFormulaCell = getCalcEngine().getFormulaCell(sheet, style, row, col, formula);
                            if (arrayFormula && formula != null && formula.isArrayFormula()) {
                                formula.setArrayRange(getCalcEngine(), firstRow, firstCol, lastRow, lastCol);
                            }
                        } else {
                            lastFormulaCell = getCalcEngine().getFormulaCell(sheet, style, row, col, sharedFormula);
                        }
                        currentCells.m_cells[col] = lastFormulaCell;
                        if (valueBuffer[valueOffset + 6] == -1 && valueBuffer[valueOffset + 7] == -1) {
                            switch (valueBuffer[valueOffset]) {
                                case 1:
                                    lastFormulaCell.setValue(valueBuffer[valueOffset + 2] != 0);
                                    continue;
                                case 2:
                                    lastFormulaCell.setExcelError(valueBuffer[valueOffset + 2]);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        lastFormulaCell.m_nNumber = MathUtil.bytesToDouble(valueBuffer, valueOffset);
                        lastFormulaCell.m_eType = 1;
                        continue;
                    }
                    case 10: {
                        if (recordEnd != 0) {
                            throwCorruptFile();
                        }
                        boolean moreToRead = false;
                        sheets: while (true) {
                            if (sheetIndex < 0) {
                                if (getBiffVersion() < 8 && getCalcReader() != null) {
                                    for (int n = 0; n < book.getDefinedNameCount(); n++) {
                                        DefinedName definedName = book.getDefinedName(n);
                                        if (definedName.getLegacyNewIndex() > 0) {
                                            definedName.m_sheet = getCalcReader()
                                                    .getSheetFromOldIndex(definedName.getLegacyNewIndex());
                                        }
                                    }
                                }
                                getCalcReader().finishGlobals();
                            } else {
                                getCalcReader().finishSheet(sheet);
                            }
                            int size = book.caches.getSize();
                            if (++cacheSheetIndex < size) {
                                sheet = this.currentSheet = book.getCacheSheet(cacheSheetIndex).getSheet();
                                sheetView = sheet.getHeadlessSheetViewInfo();
                            } else {
                                if (cacheSheetIndex == size && size > 0) {
                                    sheet = this.currentSheet = book.getSheetImpl(0);
                                    sheetView = sheet.getHeadlessSheetViewInfo();
                                    moreToRead = true;
                                    break;
                                }
                                sheetIndex++;
                                if (sheetIndex == book.getSheetCount()) {
                                    break;
                                }
                                sheet = this.currentSheet = book.getSheetImpl(sheetIndex);
                                sheetView = sheet.getHeadlessSheetViewInfo();
                            }
                            currentRow = -1;
                            PrintSetup printSetup = sheet.layout;
                            sheet.layout.footer = "";
                            printSetup.header = "";
                            if (isExcelFile() && sheet.capacity != 0) {
                                try {
                                    if (encrypting) {
                                        cipher.cycle(sheet.capacity - (int) stream.getPosition());
                                    }
                                    stream.seek(sheet.capacity);
                                } catch (Exception e) {
                                }
                            }
                            readRecord();
                            if (recordType != 2057) {
                                throwCorruptFile();
                            }
                            if (getF1Version() >= 2816) {
                                skip(2);
                            }
                            if (getWord() == 0) {
                                getWord();
                                skip(2);
                            }
                            int substreamType = getWord();
                            if (substreamType == 16 || substreamType == 64) {
                                moreToRead = true;
                                break;
                            }
                            if (substreamType == 32) {
                                if (getCalcReader() == null) {
                                    continue;
                                }
                                ChartImpl chartImpl = new ChartImpl(sheet, new ObjectAnchor());
                                sheet.getDrawingImpl().addShape(chartImpl);
                                new ChartBiffReader(chartImpl, this, true).read();
                                if (!isF1File()) {
                                    chartImpl.putString((short) 896, sheet.sheetName);
                                }
                                if (!isF1BeforeVersion11()) {
                                    continue;
                                }
                                while (true) {
                                    if (recordType == 10) {
                                        continue sheets;
                                    }
                                    readRecord();
                                    if (recordType == 574) {
                                        readSheetView(workbook, sheet);
                                    }
                                }
                            }
                            String text = resources.getString(1073741882);
                            switch (substreamType) {
                                case 6:
                                    text = resources.getString(1073741883);
                                    break;
                                case 64:
                                    text = resources.getString(1073741884);
                                    break;
                                default:
                                    break;
                            }
                            sheet.setText(0, 0, text);
                            sheetView.resetMaxBounds(this);
                            sheet.setColWidth(0, 0, 10240, false);
                        }
                        if (!moreToRead) {
                            for (int length = book.getGroup().getExtendedLocaleInfo().m_valueFormats.length; length
                                    < book.m_valFormats.getSize(); length++) {
                                FormatFlag valueFormat = book.makeValueFormat(length, 0, true);
                                if (valueFormat.getType() == 9) {
                                    pathBuffer.init(resources.formatString(1073741885, Integer.toString(length)));
                                    valueFormat.parse(book.parseContext, pathBuffer, null, basicLocaleInfo);
                                }
                            }
                            if (workbook.bookView.getActiveSheetIndex() >= workbook.getSheetCount()) {
                                workbook.bookView.loadActiveSheet(0, this);
                            }
                            workbook.propagateViewInfo(workbook.bookView);
                            int formatIndex = book.getFormatCount();
                            while (true) {
                                int remaining = formatIndex;
                                formatIndex = remaining - 1;
                                if (remaining <= 0) {
                                    workbook.shrink();
                                    workbook.getGroup().endReadingFile();
                                    workbook.onNewBook();
                                    if (isF1File() && sheetLimit > 0) {
                                        workbook.deleteSheets(sheetLimit, workbook.getSheetCount() - sheetLimit);
                                    }
                                    if (recalcNeeded != 0) {
                                        book.invalidateRecalc();
                                    }
                                    if (!isF1File()) {
                                        DefinedName f1Name = workbook.findDefinedName("?F1?");
                                        if (f1Name != null) {
                                            String formula = f1Name.getFormula(workbook, 0, 0,
                                                    workbook.getGroup().getBasicLocaleInfo(536870912));
                                            if (formula.length() >= 9) {
                                                if (formula.charAt(2) == '1') {
                                                    workbook.bofBit30 = true;
                                                }
                                                if (formula.charAt(3) == '1') {
                                                    workbook.bofBit29 = true;
                                                }
                                                if (formula.charAt(4) == '1') {
                                                    workbook.bofBit28 = true;
                                                }
                                                if (formula.charAt(5) == '1') {
                                                    workbook.bofBit27 = true;
                                                }
                                            }
                                            workbook.deleteDefinedName("?F1?");
                                        }
                                    }
                                    subReaders.onBookFinished();
                                    for (int n = 0; n < workbook.getSheetCount(); n++) {
                                        if (workbook.getSheetImpl(n).hasDataFilter()) {
                                            workbook.getSheetImpl(n).getDataFilter().initDataRange();
                                            workbook.getSheetImpl(n).getDataFilter().attachFilterControls();
                                        }
                                    }
                                    return documentFormat;
                                }
                                CellStyle cellStyle = book.safeGetFormat(formatIndex);
                                if (cellStyle.rotationType != 4095 && cellStyle.rotationType >= 0
                                        && cellStyle.rotationType < book.getFormatCount()) {
                                    cellStyle.parentStyle = book.safeGetFormat(cellStyle.rotationType);
                                }
                            }
                        }
                        continue;
                    }
                    case 12:
                        book.m_nMaxIterations = getWord();
                        continue;
                    case 13:
                        if (isF1BeforeVersion11()) {
                            book.autoRecalc = (getWord() & 1) != 0;
                            continue;
                        }
                        book.autoRecalc |= getShortBoolean();
                        continue;
                    case 14:
                        book.m_bPrecisionAsDisplayed = !getShortBoolean();
                        continue;
                    case 16:
                        book.m_nMaxChange = getDouble();
                        continue;
                    case 17:
                        book.m_bIteration = getShortBoolean();
                        continue;
                    case 18:
                        if (sheetIndex < 0) {
                            if (getWord() != 0) {
                                if (!book.bookProtected) {
                                    book.flagBits = 0;
                                }
                                book.flagBits |= 0x80000000;
                                book.bookProtected = true;
                            }
                            continue;
                        }
                        sheet.copyInProgress = getWord() != 0;
                        continue;
                    case 19:
                        if (sheetIndex < 0) {
                            book.protectionHash = (short) getWord();
                            continue;
                        }
                        sheet.protectLevel = (short) getWord();
                        continue;
                    case 20:
                        if (recordEnd > 0) {
                            sheet.layout.setHeader(readString());
                        }
                        continue;
                    case 21:
                        if (recordEnd > 0) {
                            sheet.layout.setFooter(readString());
                        }
                        continue;
                    case 23: {
                        ExternReferenceReader calcReader = getCalcReader();
                        if (calcReader != null) {
                            if (getBiffVersion() >= 8) {
                                int count = getWord();
                                for (int n = 0; n < count; n++) {
                                    int supBookIndex = getWord();
                                    short firstSheet = getShort();
                                    short lastSheet = getShort();
                                    calcReader.readExternSheet(count, n, supBookIndex, firstSheet, lastSheet);
                                }
                                continue;
                            }
                            get();
                            int start = position;
                            skip(recordEnd - 1);
                            int offset = start;
                            pathBuffer.clear();
                            short encoding = (short) (this.recordBuffer[offset++] & 0xff);
                            switch (encoding) {
                                case 0:
                                case 58:
                                    break;
                                case 1:
                                    // Decodes the encoded file path into a native path.
                                    while (true) {
                                        if (offset >= position) {
                                            break;
                                        }
                                        char c = (char) (this.recordBuffer[offset++] & 0xff);
                                        switch (c) {
                                            case '\u0001':
                                                pathBuffer.append((char) (this.recordBuffer[offset++] & 0xff));
                                                pathBuffer.append(':');
                                                pathBuffer.append('\\');
                                                continue;
                                            case '\u0002':
                                            case '\u0003':
                                                break;
                                            case '\u0004':
                                                pathBuffer.append("..");
                                                break;
                                            case '\u0005':
                                            case '\u0006':
                                            case '\u0007':
                                            case '\b':
                                            case '\t':
                                                continue;
                                            case '[':
                                                pathBuffer.insert('[', 0);
                                                continue;
                                            default:
                                                pathBuffer.append(c);
                                                continue;
                                        }
                                        char lastChar = pathBuffer.getLastChar();
                                        if (!ObjectUtil.isPathSeparator(lastChar) && lastChar != '[') {
                                            pathBuffer.append(File.separatorChar);
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    pathBuffer.append(new String(this.recordBuffer, 0, offset, position - offset));
                                    break;
                                default:
                                    encoding = 1;
                                    pathBuffer.append(new String(this.recordBuffer, 0, offset - 1, position - (offset - 1)));
                                    break;
                            }
                            ExternalName externalName = new ExternalName();
                            externalName.parse(pathBuffer.toString(), encoding);
                            calcReader.readExternSheet(sheetIndex <= -1 ? null : sheet, sheetIndex, externalName);
                        }
                        continue;
                    }
                    case 24: {
                        int options = getWord();
                        get();
                        int nameLength = get();
                        Formula formula = null;
                        int formulaLength = 0;
                        if (getF1Version() >= 1792) {
                            formula = readFormulaRef(32768);
                        } else {
                            formulaLength = getWord();
                        }
                        int legacyIndex = getWord();
                        int sheetNumber = getWord();
                        int menuLength = get();
                        int descriptionLength = get();
                        int helpLength = get();
                        int statusLength = get();
                        DefinedName definedName = book.makeDefinedName(definedNameCount++);
                        definedName.hidden = (options & 1) != 0;
                        definedName.hasDefaultFlag = (options & 2) != 0;
                        definedName.hidden2 = (options & 4) != 0;
                        definedName.global = (options & 8) != 0;
                        definedName.external = (options & 0x10) != 0;
                        definedName.builtIn = (options & 0x20) != 0;
                        definedName.order = (options & 0xfc0) >> 6;
                        if (isF1File()) {
                            definedName.readOnly = (options & 0x8000) != 0;
                            definedName.parameter = (options & 0x1000) != 0;
                            definedName.stripFlag = (options & 0x2000) != 0;
                            definedName.virtualRef = definedName.parameter ? false : (options & 0x4000) != 0;
                            definedName.virtualFlag = definedName.parameter ? (options & 0x4000) != 0 : false;
                        }
                        definedName.setNameDirect(readString(nameLength));
                        if (isF1File() && definedName.parameter) {
                            definedName.m_formula = formula;
                        } else {
                            definedName.m_formula = formula == null
                                    ? readFormula(sheet, 0, 0, position, formulaLength, bytesLeft(), 32768) : formula;
                        }
                        if (getF1Version() >= 1792) {
                            if (menuLength != 0) {
                                readString(menuLength);
                            }
                            if (descriptionLength != 0) {
                                readString(descriptionLength);
                            }
                            if (helpLength != 0) {
                                readString(helpLength);
                            }
                            if (statusLength != 0) {
                                readString(statusLength);
                            }
                            if (bytesLeft() >= 4) {
                                int extra = getInt();
                                if (definedName.parameter) {
                                    definedName.parameterType = (short) (extra & 0xf);
                                }
                                int dataRange = (extra >>> 16) - 1;
                                definedName.setDataRange(dataRange < 0 ? null : Integer.toString(dataRange));
                            }
                        }
                        if (getBiffVersion() >= 8) {
                            if (sheetNumber > 0) {
                                definedName.m_sheet = book.initSheet(sheetNumber - 1, this);
                                // a built-in name keeps its 3-D areas of the sheet as the sheet's own
                                if (definedName.builtIn) {
                                    definedName.m_formula = definedName.getSheetAreas(false);
                                }
                            }
                            continue;
                        }
                        definedName.setLegacyNewIndex(legacyIndex);
                        continue;
                    }
                    case 25:
                        if (getWord() != 0) {
                            if (!book.bookProtected) {
                                book.flagBits = 0;
                            }
                            book.flagBits |= 0x40000000;
                            book.bookProtected = true;
                        }
                        continue;
                    case 26:
                        readIndexList(sheet.layout.colBreaks, maxRow);
                        continue;
                    case 27:
                        readIndexList(sheet.layout.rowBreaks, maxColumn);
                        continue;
                    case 28:
                        readShapeAuthor();
                        continue;
                    case 29: {
                        int pane = get();
                        int activeRow = readRow();
                        int activeCol = readCol();
                        int activeIndex = getWord();
                        int areaCount = getWord();
                        Selection selection = sheetView.getSelection(pane);
                        if (selection.getAreaCount() > 0) {
                            selection.clear();
                        }
                        while (true) {
                            int remaining = areaCount;
                            areaCount = remaining - 1;
                            if (remaining <= 0) {
                                break;
                            }
                            int firstRow;
                            int lastRow;
                            int firstCol;
                            int lastCol;
                            if (getF1Version() >= 1792) {
                                firstRow = readRow();
                                lastRow = readRow();
                                firstCol = readCol();
                                lastCol = readCol();
                            } else {
                                firstRow = getWord();
                                lastRow = getWord();
                                firstCol = get();
                                lastCol = get();
                            }
                            selection.addArea(firstRow, firstCol, lastRow, lastCol, this);
                        }
                        selection.setActiveCell(activeRow, activeCol, activeIndex, this);
                        continue;
                    }
                    case 35: {
                        ExternReferenceReader calcReader = getCalcReader();
                        if (calcReader != null) {
                            int options = getWord();
                            int nameIndex = getShort() - 1;
                            getShort();
                            calcReader.readExternName(readString(get()), (options & 1) != 0, nameIndex);
                        }
                        continue;
                    }
                    case 38:
                        sheet.layout.m_dLeftMargin = getDouble();
                        continue;
                    case 39:
                        sheet.layout.m_dRightMargin = getDouble();
                        continue;
                    case 40:
                        sheet.layout.m_dTopMargin = getDouble();
                        continue;
                    case 41:
                        sheet.layout.m_dBottomMargin = getDouble();
                        continue;
                    case 42:
                        if (!this.readingFile) {
                            sheet.layout.showRowHeading = sheet.layout.showColHeading = getShortBoolean();
                        }
                        continue;
                    case 43:
                        sheet.layout.showGridLines = getShortBoolean();
                        continue;
                    case 47:
                        cipher = new BiffCipher(workbook.getGroup(), (int) stream.getPosition() - bytesLeft(),
                                this.recordBuffer, position, bytesLeft(), documentOpenCallback, getDocumentFormat());
                        if (getBiffVersion() < 8 && cipher.m_eCipher == 1) {
                            workbook.fileSharing.encryptionType = 0;
                        } else {
                            workbook.fileSharing.encryptionType = cipher.m_eCipher;
                        }
                        workbook.fileSharing.password = cipher.m_strPassword;
                        encrypting = true;
                        continue;
                    case 49: {
                        short height = getShort();
                        int attributes = getWord();
                        int color = getWord();
                        int weight = getWord();
                        getWord();
                        boolean underline = get() != 0;
                        get();
                        int charset = get();
                        if (get() == 165) {
                            workbook.bofBit29 = true;
                        }
                        String fontName = readString(get());
                        if (fontCount == 4) {
                            fontCount++;
                        }
                        book.makeFont(fontCount++)
                                .setFont(height, weight >= 700, (attributes & 2) != 0, underline, (attributes & 8) != 0,
                                (attributes & 0x10) != 0, (attributes & 0x20) != 0, fixClr(color, 0), fontName, charset);
                        continue;
                    }
                    case 60:
                    case 134:
                    case 353:
                    case 429:
                    case 1212:
                    case 61882:
                    case 63429:
                    case 63432:
                    case 63441:
                    case 63443:
                    case 63462:
                    case 63476:
                    case 63480:
                    case 63482:
                        continue;
                    case 61: {
                        BookView bookView = book.bookView;
                        short left = getShort();
                        short top = getShort();
                        int right = left + getWord();
                        int bottom = top + getWord();
                        int options = getWord();
                        int activeTab = getWord();
                        int firstTab = getWord();
                        int selectedTabs = getWord();
                        double tabRatio = getWord() / 1000.0;
                        boolean hidden = (options & 1) != 0;
                        boolean minimized = (options & 2) != 0;
                        this.topOffset = (options & 0x10) == 0 ? (short) 0 : (short) 2;
                        this.leftOffset = (options & 8) == 0 ? (short) 0 : (short) 2;
                        bookView.loadState(left, top, right, bottom, activeTab, firstTab, selectedTabs, tabRatio, hidden,
                                minimized, this.readingFile ? bookView.getShowTabs() : (short) ((options & 0x20) == 0 ? 0 : 1),
                                this);
                        continue;
                    }
                    case 65:
                        sheetView.restoreSplit(getF1Version() < 1792 ? getWord() : getInt(),
                                getF1Version() < 1792 ? getWord() : getInt(), readRow(), readCol(), getWord(), this);
                        continue;
                    case 91:
                        skip(2);
                        workbook.fileSharing.passwordHash = (short) getWord();
                        if (workbook.fileSharing.passwordHash != 0) {
                            workbook.fileSharing.userName = readString();
                        }
                        continue;
                    case 93: {
                        if (lastDrawingRecord != 236) {
                            if (isF1File() && getF1Version() <= 1536) {
                                continue;
                            }
                            readDrawingObject();
                            continue;
                        }
                        readShapeRecords(getDrawingManager().m_sp);
                        continue;
                    }
                    case 94:
                        recalcNeeded = 1;
                        continue;
                    case 95:
                        book.recalcBeforeSave = getShortBoolean();
                        continue;
                    case 125: {
                        int firstCol = getWord();
                        int lastCol = getWord();
                        int width = getWord();
                        int formatIndex = getWord();
                        int options = getWord();
                        if (lastCol == maxColumn + 1) {
                            lastCol = maxColumn;
                        }
                        if (lastCol < firstCol) {
                            throwCorruptFile();
                        }
                        sheet.setColFormat(firstCol, lastCol, false, width, book.safeGetFormat(formatIndex),
                                (options & 0x700) >> 8, (options & 0x1000) != 0, (options & 1) != 0);
                        continue;
                    }
                    case 127:
                        if (this.currentShape != null && this.currentShape.getType() == 3) {
                            PictureShape pictureShape = (PictureShape) this.currentShape;
                            short format = getShort();
                            getShort();
                            int size = getInt();
                            byte[] data = new byte[size];
                            get(data, 0, size);
                            if (format == 129 || format == 130) {
                                // The record holds the path of a linked picture file, which is read only from
                                // the folder of the workbook's file.
                                try {
                                    String path = new String(data);
                                    File bookFile = workbook.getWorkingFile() != null ? workbook.getWorkingFile().getFile() : null;
                                    if (bookFile == null)
                                        throw new IOException(path);
                                    File folder = bookFile.getCanonicalFile().getParentFile();
                                    File file = folder.toPath().resolve(path).toFile().getCanonicalFile();
                                    if (!file.toPath().startsWith(folder.toPath()))
                                        throw new IOException(path);
                                    try (FileInputStream input = new FileInputStream(file)) {
                                        int available = input.available();
                                        data = new byte[available];
                                        if (input.read(data) != available) {
                                            data = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    data = null;
                                }
                            }
                            pictureShape.initFromOldObj(data);
                        }
                        continue;
                    case 129: {
                        int options = getWord();
                        sheet.layout.m_bFitToPage = (options & 0x100) != 0;
                        sheet.m_bLotusEvaluation = (options & 0x4000) != 0;
                        sheet.m_rowInfo.summaryBelow = (options & 0x40) == 0;
                        sheet.m_colInfo.summaryBelow = (options & 0x80) == 0;
                        continue;
                    }
                    case 131:
                        sheet.layout.m_bHCenter = getShortBoolean();
                        continue;
                    case 132:
                        sheet.layout.m_bVCenter = getShortBoolean();
                        continue;
                    case 133: {
                        int streamPosition = hasOldRecords ? 0 : getInt();
                        if (encrypting) {
                            cipher.cycle(position);
                            cipher.decrypt(this.recordBuffer, position, recordEnd);
                        }
                        int visibility = get();
                        int type = get();
                        String name = readString(get());
                        Worksheet boundSheet = book.initSheet(boundSheetCount, this);
                        boundSheet.setCodeName2(name, false, false);
                        boundSheet.capacity = streamPosition;
                        boundSheet.hiddenState = (short) (visibility & 3);
                        switch (type) {
                            case 1:
                                boundSheet.m_eSheetType = 2;
                                break;
                            case 2:
                                if (getCalcReader() != null) {
                                    boundSheet.initChartSheet();
                                }
                                break;
                            default:
                                break;
                        }
                        boundSheetCount++;
                        continue;
                    }
                    case 146: {
                        int count = getWord();
                        for (int n = 0; n < count; n++) {
                            int red = get();
                            int green = get();
                            int blue = get();
                            skip(1);
                            palette.setRGB(n + 8, red, green, blue);
                        }
                        continue;
                    }
                    case 153:
                        sheet.m_colInfo.setDefaultHidden(getWord(), false);
                        continue;
                    case 155:
                        sheet.getDataFilter().setHidingData(true);
                        continue;
                    case 157:
                        sheet.getDataFilter().createAutoFilters(getShort());
                        continue;
                    case 158:
                        sheet.getDataFilter().read(this);
                        continue;
                    case 160:
                        readZoom(sheet);
                        continue;
                    case 161: {
                        short paperSize = getShort();
                        short scale = getShort();
                        sheet.layout.m_iPageStart = getWord();
                        sheet.layout.m_iFitWidth = getWord();
                        sheet.layout.m_iFitHeight = getWord();
                        int options = getWord();
                        short resolution = getShort();
                        short verticalResolution = getShort();
                        sheet.layout.m_dHeaderMargin = getDouble();
                        sheet.layout.m_dFooterMargin = getDouble();
                        int copies = getWord();
                        sheet.layout.m_bNew = (options & 4) != 0;
                        sheet.layout.m_bNoColor = (options & 8) != 0;
                        if (!sheet.layout.m_bNew) {
                            sheet.layout.m_sPaperSize = paperSize;
                            sheet.layout.m_sScale = scale;
                            sheet.layout.m_bLeftToRight = (options & 1) != 0;
                            sheet.layout.m_bLandscape = (options & 2) == 0;
                            sheet.layout.m_sRes = resolution;
                            sheet.layout.m_sVRes = verticalResolution;
                            sheet.layout.m_iNumCopies = copies;
                            sheet.layout.m_bAutoPageNumbering = (options & 0x80) == 0;
                        }
                        continue;
                    }
                    case 189: {
                        int row = readRow();
                        int col = readCol();
                        int lastCol = col + bytesLeft() / 6 - 1;
                        ensureRow(row, lastCol);
                        FormattedCell[] cells = currentCells.m_cells;
                        while (col <= lastCol) {
                            (cells[col++] = new FormattedCell(sheet, readCellFormat())).setValue(getRK());
                        }
                        continue;
                    }
                    case 190: {
                        int row = readRow();
                        int col = readCol();
                        int lastCol = col + (bytesLeft() - 1) / 2 - 1;
                        ensureRow(row, lastCol);
                        FormattedCell[] cells = currentCells.m_cells;
                        while (col <= lastCol) {
                            cells[col++] = new FormattedCell(sheet, readCellFormat());
                        }
                        continue;
                    }
                    case 214: {
                        FormattedCell cell = createCell(readRow(), readCol(), readCellFormat());
                        if (recordType != 253) {
                            readString(this.m_cb, getWord());
                            CharBuffer text = this.m_cb;
                            FontRunList textRuns = this.m_cb.m_textRuns;
                            if (textRuns == null) {
                                cell.makeEmptyText(text.m_nLength).init(text);
                                continue;
                            }
                            if (textRuns.getFont(0) == null) {
                                textRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(text, textRuns));
                            continue;
                        }
                        int stringIndex = getInt();
                        CharBuffer shared = sharedStrings[stringIndex];
                        FontRunList sharedRuns = ByteBuilder.getTextRuns(shared);
                        int byteIndex = stringIndex / 8;
                        int bit = 1 << stringIndex % 8;
                        if ((sharedStringUsed[byteIndex] & bit) != 0) {
                            if (sharedRuns == null) {
                                cell.makeEmptyText(shared.m_nLength).init(shared);
                                continue;
                            }
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(shared, sharedRuns));
                            continue;
                        }
                        sharedStringUsed[byteIndex] |= bit;
                        cell.m_text = shared;
                        cell.m_eType = 2;
                        if (sharedRuns != null) {
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.m_nBits |= 0x800;
                        }
                        continue;
                    }
                    case 224: {
                        int fontIndex = getWord();
                        int formatIndex = getWord();
                        int typeFlags = getWord();
                        int alignment = getWord();
                        int textOptions = getWord();
                        int borderLines = getWord();
                        int borderColors = getWord();
                        int patternWord = getWord();
                        CellStyle cellStyle = new CellStyle();
                        if (getBiffVersion() >= 8) {
                            int extendedBorder = patternWord | getWord() << 16;
                            int fillColors = getWord();
                            int foreground = fillColors & 0x7f;
                            int background = (fillColors & 0x3f80) >> 7;
                            if ((getBiffVersion() < 8 || getF1Version() < 1792)
                                    && FillPatterns.isPattern((extendedBorder & 0xfc000000) >> 26)) {
                                int swap = foreground;
                                foreground = background;
                                background = swap;
                            }
                            short rotation = (short) convertRotation((alignment & 0xff00) >> 8);
                            cellStyle.mergeFrom(book.makeFont(fontIndex), book.makeValueFormat(formatIndex, 0, true),
                                    book.makeValidationRule(0), (typeFlags & 1) != 0, (typeFlags & 2) != 0,
                                    (typeFlags & 4) != 0, (typeFlags & 8) != 0, (typeFlags & 0xfff0) >> 4, null,
                                    (short) (alignment & 7), textOptions & 0xf, (alignment & 8) != 0,
                                    (short) ((alignment & 0x70) >> 4), rotation, false, (short) ((textOptions & 0xc0) >> 6),
                                    (textOptions & 0x400) != 0, (textOptions & 0x800) != 0, (textOptions & 0x1000) != 0,
                                    (textOptions & 0x2000) != 0, (textOptions & 0x4000) != 0, (textOptions & 0x8000) != 0,
                                    (extendedBorder & 0xfc000000) >> 26, fixClr(foreground, 1), fixClr(background, 0),
                                    (fillColors & 0x4000) != 0);
                            cellStyle.m_border.set(borderLines & 0xf, (borderLines & 0xf00) >> 8, (borderLines & 0xf0) >> 4,
                                    (borderLines & 0xf000) >> 12, (extendedBorder & 0x1e00000) >> 21,
                                    fixClr(borderColors & 0x7f, 0), fixClr(extendedBorder & 0x7f, 0),
                                    fixClr((borderColors & 0x3f80) >> 7, 0), fixClr((extendedBorder & 0x3f80) >> 7, 0),
                                    fixClr((extendedBorder & 0x1fc000) >> 14, 0), (borderColors & 0x8000) != 0,
                                    (borderColors & 0x4000) != 0);
                            if (!isExcelFile() && getF1Version() < 2818 && cellStyle.m_nFGColor == 1
                                    && cellStyle.m_nFillPattern == 0) {
                                cellStyle.m_nFGColor = 0;
                                if (cellStyle.m_nBGColor == 0) {
                                    cellStyle.m_nBGColor = 1;
                                }
                            }
                        } else {
                            int foreground = textOptions & 0x7f;
                            int background = (textOptions & 0x1f80) >> 7;
                            if ((getBiffVersion() < 8 || getF1Version() < 1792) && FillPatterns.isPattern(borderLines & 0x3f)) {
                                int swap = foreground;
                                foreground = background;
                                background = swap;
                            }
                            int rotation = 0;
                            switch ((alignment & 0x300) >> 8) {
                                case 2:
                                    rotation = -90;
                                    break;
                                case 3:
                                    rotation = 90;
                                    break;
                                default:
                                    break;
                            }
                            cellStyle.mergeFrom(book.makeFont(fontIndex), book.makeValueFormat(formatIndex, 0, true),
                                    book.makeValidationRule(0), (typeFlags & 1) != 0, (typeFlags & 2) != 0,
                                    (typeFlags & 4) != 0, (typeFlags & 8) != 0, (typeFlags & 0xfff0) >> 4, null,
                                    (short) (alignment & 7), 0, (alignment & 8) != 0, (short) ((alignment & 0x70) >> 4),
                                    (short) rotation, false,
                                    (alignment & 0x80) == 0 ? (textOptions & 0x8000) == 0 ? (short) 0 : (short) 2 : (short) 1,
                                    (alignment & 0x400) != 0, (alignment & 0x800) != 0, (alignment & 0x1000) != 0,
                                    (alignment & 0x2000) != 0, (alignment & 0x4000) != 0, (alignment & 0x8000) != 0,
                                    borderLines & 0x3f, fixClr(foreground, 1), fixClr(background, 0),
                                    (textOptions & 0x2000) != 0);
                            cellStyle.m_border.set((borderColors & 0x38) >> 3, borderColors & 7, (borderColors & 0x1c0) >> 6,
                                    (borderLines & 0x1c0) >> 6, 0, fixClr(patternWord & 0x7f, 0),
                                    fixClr((borderColors & 0xfe00) >> 9, 0), fixClr((patternWord & 0x3f80) >> 7, 0),
                                    fixClr((borderLines & 0xfe00) >> 9, 0), 0, false, false);
                        }
                        if (isF1File()) {
                            int ruleIndex = getWord();
                            int indexFlag = getWord();
                            cellStyle.setValidationRule(book.makeValidationRule(ruleIndex));
                            cellStyle.setIndexFlag(indexFlag);
                        }
                        book.m_formats.add(cellStyle);
                        continue;
                    }
                    case 229: {
                        int count = getF1Version() < 1792 ? getWord() : getInt();
                        for (int n = 0; n < count; n++) {
                            int firstRow = readRow();
                            int lastRow = readRow();
                            int firstCol = readCol();
                            int lastCol = readCol();
                            MergedCellRange mergedCellRange = new MergedCellRange(sheet, firstRow, firstCol, lastRow, lastCol);
                            if (!(mergedCellRange.isWholeRows() | mergedCellRange.isWholeCols())) {
                                sheet.mergeCellsDirect(firstRow, firstCol, lastRow, lastCol, false);
                            }
                        }
                        continue;
                    }
                    case 235: {
                        int start = position;
                        position = recordEnd;
                        getDrawingManager().read(book.getDrawingGroupImpl(), book, this.recordBuffer, start,
                                recordEnd);
                        continue;
                    }
                    case 236: {
                        int start = position;
                        position = recordEnd;
                        this.currentSheet.setDrawing((FormSheet) getDrawingManager()
                                .readDrawing(this.currentSheet, this.currentSheet.getDrawingClient(), this.recordBuffer,
                                start, recordEnd), this);
                        lastDrawingRecord = 236;
                        continue;
                    }
                    case 237: {
                        int start = position;
                        position = recordEnd;
                        getDrawingManager().readSelection(sheetView.getSelection().getDrawingSelection(), this.currentSheet,
                                this.recordBuffer, start, recordEnd);
                        continue;
                    }
                    case 252: {
                        skip(4);
                        int count = getInt();
                        sharedStrings = new CharBuffer[count];
                        sharedStringUsed = new byte[(count + 7) / 8];
                        for (int n = 0; n < count; n++) {
                            sharedStrings[n] = readString(null, getWord());
                        }
                        continue;
                    }
                    case 253: {
                        FormattedCell cell = createCell(readRow(), readCol(), readCellFormat());
                        if (recordType != 253) {
                            readString(this.m_cb, getWord());
                            CharBuffer text = this.m_cb;
                            FontRunList textRuns = this.m_cb.m_textRuns;
                            if (textRuns == null) {
                                cell.makeEmptyText(text.m_nLength).init(text);
                                continue;
                            }
                            if (textRuns.getFont(0) == null) {
                                textRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(text, textRuns));
                            continue;
                        }
                        int stringIndex = getInt();
                        CharBuffer shared = sharedStrings[stringIndex];
                        FontRunList sharedRuns = ByteBuilder.getTextRuns(shared);
                        int byteIndex = stringIndex / 8;
                        int bit = 1 << stringIndex % 8;
                        if ((sharedStringUsed[byteIndex] & bit) != 0) {
                            if (sharedRuns == null) {
                                cell.makeEmptyText(shared.m_nLength).init(shared);
                                continue;
                            }
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(shared, sharedRuns));
                            continue;
                        }
                        sharedStringUsed[byteIndex] |= bit;
                        cell.m_text = shared;
                        cell.m_eType = 2;
                        if (sharedRuns != null) {
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.m_nBits |= 0x800;
                        }
                        continue;
                    }
                    case 421:
                        throwNotSupported();
                        continue;
                    case 430: {
                        ExternReferenceReader calcReader = getCalcReader();
                        if (calcReader != null) {
                            boolean internalReference = false;
                            boolean addInReference = false;
                            int sheetCount = getWord();
                            String bookPath = null;
                            String[] sheetNames = null;
                            if (bytesLeft() == 2 && this.recordBuffer[2] == 1) {
                                if (this.recordBuffer[3] == 4) {
                                    internalReference = true;
                                } else if (this.recordBuffer[3] == 58) {
                                    addInReference = true;
                                }
                            }
                            if (!internalReference && !addInReference) {
                                readString(this.m_cb, getWord());
                                if (this.m_cb.charAt(0) != '\u0001') {
                                    String path = this.m_cb.toString();
                                    String[] names = new String[sheetCount];
                                    for (int n = 0; n < sheetCount; n++) {
                                        names[n] = readString();
                                    }
                                    calcReader.readSupBook(internalReference, addInReference, path, names);
                                    continue;
                                }
                                // Decodes the encoded file path into a native path.
                                this.m_cb.delete(0, 1);
                                int index = this.m_cb.m_nLength;
                                do {
                                    switch (this.m_cb.charAt(--index)) {
                                        case '\u0001':
                                            if (this.m_cb.charAt(index + 1) == '@') {
                                                char[] chars = this.m_cb.m_chars;
                                                char[] sameChars = this.m_cb.m_chars;
                                                char separatorChar = File.separatorChar;
                                                sameChars[index + 1] = separatorChar;
                                                chars[index] = separatorChar;
                                                break;
                                            }
                                            this.m_cb.m_chars[index] = this.m_cb.m_chars[index + 1];
                                            this.m_cb.m_chars[index + 1] = ':';
                                            this.m_cb.insert('\\', index + 2);
                                            break;
                                        case '\u0002':
                                        case '\u0003':
                                            this.m_cb.m_chars[index] = File.separatorChar;
                                            break;
                                        case '\u0004': {
                                            char[] chars = this.m_cb.m_chars;
                                            chars[index] = '.';
                                            this.m_cb.insert('.', index + 1);
                                            this.m_cb.insert(File.separatorChar, index + 2);
                                            break;
                                        }
                                        case '\u0005':
                                        case '\u0006':
                                        case '\u0007':
                                        case '\b':
                                            this.m_cb.delete(index, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                } while (index > 0);
                                String path = this.m_cb.toString();
                                String[] names = new String[sheetCount];
                                for (int n = 0; n < sheetCount; n++) {
                                    names[n] = readString();
                                }
                                calcReader.readSupBook(internalReference, addInReference, path, names);
                                continue;
                            }
                            calcReader.readSupBook(internalReference, addInReference, bookPath, sheetNames);
                        }
                        continue;
                    }
                    case 432: {
                        ConditionalFormatInfo formatInfo = ConditionalFormatInfo.create(sheet);
                        getWord();
                        formatInfo.setNeedsRecalc((getWord() & 1) != 0);
                        readRow();
                        readRow();
                        readCol();
                        readCol();
                        RegionList regionList = new RegionList();
                        int regionCount = getF1Version() < 1792 ? getWord() : getInt();
                        if (regionCount == 0) {
                            currentFormatInfo = null;
                            continue;
                        }
                        for (int n = 0; n < regionCount; n++) {
                            int firstRow = readRow();
                            int lastRow = readRow();
                            regionList.add(firstRow, readCol(), lastRow, readCol());
                        }
                        formatInfo.setRegions(regionList);
                        currentFormatInfo = formatInfo;
                        sheet.addConditionalFormatInfo(formatInfo);
                        continue;
                    }
                    case 433:
                        if (currentFormatInfo != null) {
                            ConditionalFormat conditionalFormat = new ConditionalFormat(sheet);
                            conditionalFormat.setType((short) get());
                            conditionalFormat.setOperator((short) get());
                            int firstLength = 0;
                            int secondLength = 0;
                            if (getF1Version() >= 1792) {
                                conditionalFormat.m_formula1.m_formula = readFormulaRef(0);
                                conditionalFormat.m_formula2.m_formula = readFormulaRef(0);
                            } else {
                                firstLength = getWord();
                                secondLength = getWord();
                            }
                            readCustomFormat(conditionalFormat);
                            // the formulas are written for the first cell of the ranges
                            CellRange3 bounds = currentFormatInfo.getBounds();
                            if (firstLength > 0) {
                                conditionalFormat.m_formula1.m_formula = readFormula(sheet, bounds.getRow1(), bounds.getCol1(),
                                        position, firstLength, firstLength, 0);
                            }
                            if (secondLength > 0) {
                                conditionalFormat.m_formula2.m_formula = readFormula(sheet, bounds.getRow1(), bounds.getCol1(),
                                        position + firstLength, secondLength, secondLength, 0);
                            }
                            currentFormatInfo.add(conditionalFormat);
                        }
                        continue;
                    case 442:
                        if (sheetIndex < 0) {
                            book.codeName = readString();
                            continue;
                        }
                        sheet.codeName = readString();
                        continue;
                    case 512: {
                        int firstRow = getBiffVersion() < 8 ? getWord() : getInt();
                        int lastRow = getBiffVersion() < 8 ? getWord() : getInt();
                        if (lastRow > 0) {
                            sheet.initRow(lastRow - 1);
                        }
                        continue;
                    }
                    case 513: {
                        createCell(readRow(), readCol(), readCellFormat());
                        continue;
                    }
                    case 515:
                        createCell(readRow(), readCol(), readCellFormat()).setValue(getDouble());
                        continue;
                    case 516: {
                        FormattedCell cell = createCell(readRow(), readCol(), readCellFormat());
                        if (recordType != 253) {
                            readString(this.m_cb, getWord());
                            ByteBuilder text = this.m_cb;
                            FontRunList textRuns = this.m_cb.m_textRuns;
                            if (textRuns == null) {
                                cell.makeEmptyText(text.m_nLength).init(text);
                                continue;
                            }
                            if (textRuns.getFont(0) == null) {
                                textRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(text, textRuns));
                            continue;
                        }
                        int stringIndex = getInt();
                        CharBuffer shared = sharedStrings[stringIndex];
                        FontRunList sharedRuns = ByteBuilder.getTextRuns(shared);
                        int byteIndex = stringIndex / 8;
                        int bit = 1 << stringIndex % 8;
                        if ((sharedStringUsed[byteIndex] & bit) != 0) {
                            if (sharedRuns == null) {
                                cell.makeEmptyText(shared.m_nLength).init(shared);
                                continue;
                            }
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.setMFCharBuffer(new ByteBuilder(shared, sharedRuns));
                            continue;
                        }
                        sharedStringUsed[byteIndex] |= bit;
                        cell.m_text = shared;
                        cell.m_eType = 2;
                        if (sharedRuns != null) {
                            if (sharedRuns.getFont(0) == null) {
                                sharedRuns.setFont(0, cell.m_format.m_font);
                            }
                            cell.m_nBits |= 0x800;
                        }
                        continue;
                    }
                    case 517: {
                        FormattedCell cell = createCell(readRow(), readCol(), readCellFormat());
                        int value = get();
                        if (get() != 0) {
                            cell.setExcelError(value);
                            continue;
                        }
                        cell.setValue(value != 0);
                        continue;
                    }
                    case 519: {
                        int length = getWord();
                        if (lastFormulaCell == null) {
                            throwCorruptFile();
                        }
                        readString(this.m_cb, length);
                        lastFormulaCell.makeEmptyText(length).init(this.m_cb);
                        continue;
                    }
                    case 520: {
                        if (getF1Version() >= 1792) {
                            int firstRow = 0;
                            while (bytesLeft() > 0) {
                                int row = readRow();
                                int height = getWord();
                                int options = getWord();
                                int formatIndex = getWord();
                                sheet.setRowFormat(firstRow, row, (height & 0x8000) != 0, (options & 0x40) == 0,
                                        height & 0x7fff,
                                        (options & 0x80) == 0 ? book.getDefaultFormat() : book.safeGetFormat(formatIndex),
                                        options & 7, (options & 0x10) != 0, (options & 0x20) != 0);
                                firstRow = row + 1;
                            }
                            continue;
                        }
                        int row = readRow();
                        int firstCol = getWord();
                        int lastCol = getWord();
                        int height = getWord();
                        getWord();
                        getWord();
                        int options = getWord();
                        int formatIndex = getWord() & 0xfff;
                        if (firstCol < 0 || firstCol > lastCol || lastCol > 16384) {
                            throwCorruptFile();
                        }
                        if (lastCol > 0) {
                            sheet.initRow(row).growCells(lastCol - 1);
                        }
                        boolean visible = (options & 0x40) == 0;
                        int rowHeight = height & 0x7fff;
                        sheet.setRowFormat(row, row,
                                isDefaultSize(sheet.m_rowInfo.hiddenByDefault, sheet.m_rowInfo.defaultSize, visible, rowHeight),
                                (options & 0x40) == 0, rowHeight,
                                (options & 0x80) == 0 ? book.getDefaultFormat() : book.safeGetFormat(formatIndex),
                                options & 7, (options & 0x10) != 0, (options & 0x20) != 0);
                        continue;
                    }
                    case 549: {
                        int options = getWord();
                        int height = getWord();
                        sheet.m_rowInfo.setDefaultHidden(height, (options & 1) == 0);
                        if ((options & 2) != 0) {
                            sheet.m_rowInfo.setRangeVisibility(0, 1073741823, true);
                        }
                        continue;
                    }
                    case 574:
                        readSheetView(book, sheet);
                        continue;
                    case 638:
                        createCell(readRow(), readCol(), readCellFormat()).setValue(getRK());
                        continue;
                    case 1054: {
                        int formatIndex = getWord();
                        readBufferedString();
                        FormatFlag valueFormat = book.makeValueFormat(formatIndex, formatIndex, false);
                        if (!valueFormat.parse(book.getGroup(), formatGroup, null, basicLocaleInfo)) {
                            formatGroup.restart();
                            valueFormat.m_cbBadFormat = new CharBuffer(formatGroup.toString());
                        }
                        continue;
                    }
                    case 2057:
                        if (recordCount <= 2) {
                            if (getF1Version() >= 2816) {
                                skip(2);
                                short version = getShort();
                                if (version == 0) {
                                    version = getShort();
                                    if ((getShort() & 0xffff) > 3104) {
                                        throw new LocalizedException((short) 45);
                                    }
                                }
                                setFileVersion(version & 0xffff);
                                if (getF1Version() >= 3072) {
                                    documentFormat = DocumentFormat.ACTUATE_9_WORKBOOK;
                                } else if (getF1Version() >= 2816) {
                                    documentFormat = DocumentFormat.ESPREADSHEET_11_WORKBOOK;
                                } else {
                                    throwCorruptFile();
                                }
                                skip(6);
                                int flags = getInt();
                                workbook.bofBit3 = (flags & 8) != 0;
                                workbook.bofBit4 = (flags & 0x10) != 0;
                                workbook.bofBit5 = (flags & 0x20) != 0;
                                workbook.bofBit8 = (flags & 0x100) != 0;
                                workbook.bofBit30 = (flags & 0x40000000) != 0;
                                workbook.bofBit29 = (flags & 0x20000000) != 0;
                                workbook.bofBit28 = (flags & 0x10000000) != 0;
                                workbook.bofBit27 = (flags & 0x8000000) != 0;
                                continue;
                            }
                            if (getBiffVersion() >= 8) {
                                if (!hasOldRecords && bytesLeft() >= 12) {
                                    skip(8);
                                    int flags = getInt();
                                    workbook.bofBit3 = (flags & 8) != 0;
                                    workbook.bofBit4 = (flags & 0x10) != 0;
                                    workbook.bofBit5 = (flags & 0x20) != 0;
                                    workbook.bofBit8 = (flags & 0x100) != 0;
                                }
                                continue;
                            }
                            workbook.bofBit28 = hasOldRecords;
                            workbook.bofBit27 = !hasOldRecords;
                            continue;
                        }
                        // An embedded substream is skipped up to its end record.
                        do {
                            readRecord();
                        } while (recordType != 10);
                        continue;
                    case 2151:
                        skip(17);
                        if (bytesLeft() >= 4) {
                            sheet.printOrder = getInt();
                            sheet.dirtyFlag = true;
                        }
                        continue;
                    case 63442:
                        readDocumentStrings();
                        continue;
                    case 63450: {
                        short cacheSheetCount = getShort();
                        if (cacheSheetCount > 0) {
                            workbook.initCacheSheets(cacheSheetCount);
                            if (++cacheSheetIndex != 0) {
                                throwCorruptFile();
                            }
                            sheet = this.currentSheet = workbook.getCacheSheet(cacheSheetIndex).getSheet();
                            sheetView = sheet.getHeadlessSheetViewInfo();
                            currentRow = -1;
                            PrintSetup printSetup = sheet.layout;
                            sheet.layout.footer = "";
                            printSetup.header = "";
                            readRecord();
                            if (recordType != 2057) {
                                throwCorruptFile();
                            }
                        }
                        continue;
                    }
                    case 63453: {
                        getInt();
                        continue;
                    }
                    case 63456: {
                        short first = getShort();
                        short second = getShort();
                        getCalcReader().readSharedVRef(first, second);
                        continue;
                    }
                    case 63457:
                        getCalcReader().readSharedVName(readString());
                        getCalcReader().readSharedGrouping(readString());
                        getCalcReader().readSharedField(readString());
                        continue;
                    case 63465: {
                        int version = getInt();
                        if (version < 1792 && getF1Version() < 1792) {
                            workbook.bofBit28 = true;
                            if ((version >= 1536 || getBiffVersion() >= 8) && version < 1537) {
                                throwCorruptFile();
                            }
                            setFileVersion(version);
                            initVersion();
                        } else {
                            if (bytesLeft() >= 4) {
                                int flags = getInt();
                                workbook.bofBit3 = (flags & 8) != 0;
                                workbook.bofBit4 = (flags & 0x10) != 0;
                                workbook.bofBit5 = (flags & 0x20) != 0;
                                workbook.bofBit8 = (flags & 0x100) != 0;
                                workbook.bofBit30 = (flags & 0x40000000) != 0;
                                workbook.bofBit29 = (flags & 0x20000000) != 0;
                                workbook.bofBit28 = (flags & 0x10000000) != 0;
                                workbook.bofBit27 = (flags & 0x8000000) != 0;
                            } else {
                                workbook.bofBit28 = true;
                            }
                        }
                        documentFormat = getDocumentFormat();
                        basicLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741824);
                        continue;
                    }
                    case 63466: {
                        this.readingFile = true;
                        short[] settings = new short[14];
                        for (int n = 0; n < 10; n++) {
                            settings[n] = getShort();
                        }
                        BookView bookView = book.bookView;
                        short mode = (short) (settings[9] >> 1 & 7);
                        if (mode > 2) {
                            mode = 1;
                        }
                        bookView.restoreOptions((settings[9] & 1) != 0, mode, (settings[9] & 0x10) != 0,
                                (settings[9] & 0x20) != 0, (settings[9] & 0x40) != 0, (settings[9] & 0x80) != 0,
                                (settings[4] & 2) != 0, (settings[4] & 4) != 0, this);
                        book.pixelWidthMode = (settings[4] & 1) != 0;
                        if (bytesLeft() >= 8) {
                            for (int n = 10; n < 14; n++) {
                                settings[n] = getShort();
                            }
                            double ratio = settings[12] / 500.0;
                            bookView.restoreWindowSettings(settings[10], settings[11], ratio, settings[13], this);
                        }
                        continue;
                    }
                    case 63467: {
                        int leftCol;
                        int topRow;
                        if (getF1Version() >= 1792) {
                            leftCol = readCol();
                            topRow = readRow();
                        } else {
                            leftCol = getWord();
                            topRow = getWord();
                        }
                        getWord();
                        sheetView.restoreScrollPosition(leftCol, topRow, this);
                        if (bytesLeft() != 0) {
                            getWord();
                            getWord();
                            getWord();
                            int colors = getWord();
                            int options = getWord();
                            if ((colors & 0x8000) != 0) {
                                sheetView.setHeaderColors(fixClr((colors & 0x7f00) >> 8, 1), fixClr(colors & 0x7f, 2), this);
                            }
                            sheetView.restoreDisplayFlags((options & 1) != 0, (options & 2) != 0, (options & 4) != 0, this);
                        }
                        continue;
                    }
                    case 63468:
                        sheet.setColText(readCol(), readString());
                        continue;
                    case 63469:
                        sheet.setRowText(readRow(), readString());
                        continue;
                    case 63470:
                        sheet.setTopLeftText(readString());
                        continue;
                    case 63471:
                        sheet.colHeaderStyle = book.safeGetFormat(getWord());
                        sheet.defaultRowFormat = book.safeGetFormat(getWord());
                        sheet.defaultCellFormat = book.safeGetFormat(getWord());
                        sheet.setColHeaderHeight(getWord(), false);
                        sheet.setRowHeaderWidth(getWord(), false);
                        continue;
                    case 63472: {
                        int styles = getWord();
                        int options = getWord();
                        int gridColor = getRGB();
                        int backColor = getRGB();
                        int leftCol = readCol();
                        int topRow = readRow();
                        if (isF1BeforeVersion11()) {
                            int splitCol;
                            int splitColOffset;
                            int splitRow;
                            int splitRowOffset;
                            if (getF1Version() >= 1792) {
                                splitCol = readCol();
                                splitColOffset = getInt();
                                splitRow = readRow();
                                splitRowOffset = getInt();
                            } else {
                                splitCol = getWord();
                                splitColOffset = getWord();
                                splitRow = getWord();
                                splitRowOffset = getWord();
                            }
                            sheetView.restorePaneOrigin(splitCol, splitColOffset, splitRow, splitRowOffset, this);
                        }
                        short firstStyle = (short) (styles & 7);
                        short secondStyle = (short) (styles >> 3 & 7);
                        short thirdStyle = (short) (styles >> 6 & 7);
                        sheetView.restoreF1View(gridColor, backColor, leftCol, topRow, firstStyle, secondStyle, thirdStyle,
                                (options & 1) != 0, (options & 2) != 0, (options & 4) != 0, (options & 8) != 0,
                                (options & 0x10) != 0, (options & 0x20) != 0, (options & 0x40) != 0, (options & 0x80) != 0,
                                (options & 0x400) != 0, (options & 0x800) != 0, (options & 0x1000) != 0,
                                (options & 0x4000) != 0, (options & 0x8000) != 0, this);
                        sheet.restoreViewOption((options & 0x2000) != 0, this);
                        sheet.layout.restorePrintOptions((options & 0x100) != 0, (options & 0x200) != 0, this);
                        continue;
                    }
                    case 63473: {
                        if (!isF1File()) {
                            setDocumentFormat(DocumentFormat.FORMULA_ONE_7_WORKBOOK, false);
                            initVersion();
                        }
                        if (bytesLeft() >= 2) {
                            int keyLength = getWord();
                            if (keyLength > 0) {
                                cipher = new BiffCipher(workbook.getGroup(), keyLength, this.recordBuffer, position,
                                        keyLength, documentOpenCallback, getDocumentFormat());
                                workbook.fileSharing.encryptionType = cipher.m_eCipher;
                                workbook.fileSharing.password = cipher.m_strPassword;
                                position += keyLength;
                                DecryptingStream decryptingStream = new DecryptingStream(stream, cipher);
                                stream.release();
                                stream = decryptingStream;
                            }
                        }
                        basicLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741824);
                        InflaterStream inflaterStream = new InflaterStream(stream);
                        stream.release();
                        stream = inflaterStream;
                        continue;
                    }
                    case 63474: {
                        short cellType = 1;
                        CellStyle cellStyle = book.getDefaultFormat();
                        double number = 0.0;
                        ByteBuilder text = new ByteBuilder();
                        Formula formula = null;
                        int row = -1;
                        int col = -1;
                        FormattedCell[] cells = null;
                        while (true) {
                            int flags = readVariableFlags();
                            if ((flags & 0x400000) != 0) {
                                continue records;
                            }
                            if ((flags & 1) != 0) {
                                cellType = (short) get();
                            }
                            if ((flags & 2) != 0) {
                                number = getDouble();
                            }
                            if ((flags & 0x100) != 0) {
                                readStringWithRuns(text);
                            }
                            if ((flags & 8) != 0) {
                                cellStyle = readCellFormat();
                            }
                            if ((flags & 0x10) != 0) {
                                formula = readFormulaRef(0);
                            }
                            if ((flags & 0x200) != 0) {
                                readString();
                            }
                            int nextRow = (flags & 0x20) == 0 ? (flags & 0x80) == 0 ? row : row - 1 : readRow();
                            col = (flags & 0x40) == 0 ? col - 1 : readCol();
                            if (nextRow != row) {
                                row = nextRow;
                                CellColumn cellRow = sheet.initRow(nextRow);
                                cellRow.growCells(col, true);
                                cells = cellRow.m_cells;
                            }
                            FormattedCell cell = cells[col] = formula == null ? new FormattedCell(sheet, cellStyle)
                                    : getCalcEngine().getFormulaCell(sheet, cellStyle, row, col, formula);
                            if ((cell.m_eType = (byte) cellType) == 2) {
                                FontRunList textRuns = text.getTextRuns();
                                if (textRuns == null) {
                                    cell.m_text = new CharBuffer(text);
                                    continue;
                                }
                                cell.m_text = new ByteBuilder(text, textRuns);
                                cell.m_nBits |= 0x800;
                                continue;
                            }
                            if (cellType != 0) {
                                cell.m_nNumber = number;
                            }
                        }
                    }
                    case 63475: {
                        ExternReferenceReader calcReader = getCalcReader();
                        if (calcReader != null) {
                            calcReader.readFormulas(this);
                        }
                        continue;
                    }
                    case 63484: {
                        if (getF1Version() > 1552 && getF1Version() != 1792) {
                            continue;
                        }
                        int textLength = getWord();
                        Formula formula = null;
                        int formulaLength = 0;
                        if (getF1Version() >= 1792) {
                            formula = readFormulaRef(0);
                        } else {
                            formulaLength = getWord();
                        }
                        if (position + textLength > recordEnd) {
                            throwCorruptFile();
                        }
                        position += textLength;
                        String text = new String(this.recordBuffer, 0, position - textLength, textLength);
                        skip(1);
                        FormulaValue rule = book.makeValidationRule(validationCount++);
                        rule.text = text;
                        rule.m_formula = formula == null
                                ? readFormula(sheet, 0, 0, position, formulaLength, bytesLeft(), 0) : formula;
                        continue;
                    }
                    case 63485:
                        if (getF1Version() >= 1552 && getF1Version() != 1792) {
                            FormulaValue rule = book.makeValidationRule(validationCount++);
                            rule.text = readString();
                            if (getF1Version() >= 1792) {
                                rule.m_formula = readFormulaRef(0);
                                continue;
                            }
                            int formulaLength = getWord();
                            rule.m_formula = readFormula(sheet, 0, 0, position, formulaLength, bytesLeft(), 0);
                        }
                        continue;
                    case 63486:
                        if (isF1File() && getF1Version() <= 1536) {
                            continue;
                        }
                        readDrawingObject();
                        continue;
                    case 63487:
                        if (this.currentShape != null) {
                            this.currentShape.putString((short) 896, readString());
                        }
                        continue;
                    default:
                        subReaders.read(recordType, sheet);
                        continue;
                }
            }
        }
    }

    void readIndexList(PageBreaks pageBreaks, int limit) throws Exception {
        int count = pageBreaks.count = getWord();
        int stored = 0;
        int[] breaks = new int[count];
        boolean hasRanges = bytesLeft() == 6 * count;
        for (int i = 0; i < count; i++) {
            int index = getWord();
            if (hasRanges) {
                int first = getWord();
                int last = getWord();
                if (first != 0 || last != limit) {
                    continue;
                }
            }
            breaks[stored++] = index;
        }
        pageBreaks.breaks = breaks;
        pageBreaks.count = stored;
    }

    final CellStyle readCellFormat() throws Exception {
        return this.formats.getFormatSafe(getWord());
    }

    final void readBufferedString() throws InvalidFileException, IOException {
        readString(m_cb, getBiffVersion() < 8 ? get() : getWord());
        formatGroup.init(m_cb);
    }

    public static final int fixClr(int index, int fallback) {
        return index <= 63 ? index : index <= 65 ? index - 64 + 0 : fallback;
    }

    final void ensureRow(int row, int col) {
        if (row != this.currentRow) {
            Worksheet worksheet = this.currentSheet;
            this.currentRow = row;
            this.currentCells = worksheet.initRow(row);
            this.rowSize = this.currentCells.getSize();
        }
        if (col >= this.rowSize) {
            this.currentCells.setSize(this.rowSize = col + 1, true);
        }
    }

    final FormattedCell createCell(int row, int col, CellStyle cellStyle) throws LocalizedException {
        ensureRow(row, col);
        return this.currentCells.m_cells[col] = new FormattedCell(this.currentSheet, cellStyle);
    }

    final Formula readFormulaRef(int flags) throws Exception {
        int index = getInt();
        if (index == -1) {
            return null;
        }
        ExternReferenceReader calcReader = getCalcReader();
        if (calcReader == null) {
            return null;
        }
        return calcReader.getFormulaFromIndex(index, flags);
    }

    final Formula readFormula(Worksheet worksheet, int row, int col, int offset, int length, int available, int flags)
            throws Exception {
        if (available > 0) {
            if (available < length || offset + available > recordEnd) {
                throwCorruptFile();
            }
            ExternReferenceReader calcReader = getCalcReader();
            if (calcReader != null) {
                return calcReader.readFormula(recordBuffer, offset, length, available, worksheet, row, col, flags);
            }
        }
        return null;
    }

    private void readDocumentStrings() throws Exception {
        if (getDocumentOpenCallback().isCacheRequested() || getDataCacheStream() != null) {
            readString();
            readString();
        }
    }

    void readDrawingObject() throws Exception {
        ShapeImpl shapeImpl = null;
        ObjectAnchor objectAnchor = new ObjectAnchor();
        ShapeAnchor shapeAnchor = new ShapeAnchor();
        skip(4);
        shapeAnchor.objectType = getShort();
        shapeAnchor.shapeId = getWord();
        int options = getWord();
        objectAnchor.m_bDontSize = (options & 2) == 0;
        objectAnchor.m_bDontMove = (options & 6) == 0;
        objectAnchor.setCol1(getWord());
        objectAnchor.m_nC1 = getShort();
        objectAnchor.setRow1(getWord());
        objectAnchor.m_nR1 = getShort();
        objectAnchor.setCol2(getWord());
        objectAnchor.m_nC2 = getShort();
        objectAnchor.setRow2(getWord());
        objectAnchor.m_nR2 = getShort();
        int trailingLength = getWord();
        skip(2);
        int nameLength = get();
        skip(3);
        switch (shapeAnchor.objectType) {
            case 1: {
                AutoShape autoShape = new AutoShape(currentSheet.getDrawingImpl(), objectAnchor, (short) 2);
                autoShape.initProperties();
                shapeImpl = autoShape;
                readShapeLine(shapeImpl, shapeAnchor);
                readShapeGeometry(shapeImpl);
                switch (get()) {
                    case 0:
                        shapeImpl.m_bFlipV = false;
                        shapeImpl.m_bFlipH = false;
                        break;
                    case 1:
                        shapeImpl.m_bFlipH = true;
                        shapeImpl.m_bFlipV = false;
                        break;
                    case 2:
                        shapeImpl.m_bFlipV = true;
                        shapeImpl.m_bFlipH = true;
                        break;
                    case 3:
                        shapeImpl.m_bFlipH = false;
                        shapeImpl.m_bFlipV = true;
                        break;
                    default:
                        break;
                }
                skip(1);
                readShapeText(shapeImpl, trailingLength, nameLength);
                break;
            }
            case 2: {
                AutoShape autoShape = new AutoShape(currentSheet.getDrawingImpl(), objectAnchor, (short) 0);
                autoShape.initProperties();
                shapeImpl = autoShape;
                readShapeStyle(shapeImpl, shapeAnchor);
                readShapeText(shapeImpl, trailingLength, nameLength);
                break;
            }
            case 3: {
                AutoShape autoShape = new AutoShape(currentSheet.getDrawingImpl(), objectAnchor, (short) 1);
                autoShape.initProperties();
                shapeImpl = autoShape;
                readShapeStyle(shapeImpl, shapeAnchor);
                readShapeText(shapeImpl, trailingLength, nameLength);
                break;
            }
            case 5: {
                ChartImpl chartImpl = new ChartImpl(currentSheet, objectAnchor);
                chartImpl.initProperties();
                shapeImpl = chartImpl;
                readShapeStyle(shapeImpl, shapeAnchor);
                skip(2);
                skip(16);
                readShapeText(shapeImpl, trailingLength, nameLength);
                new ChartBiffReader(chartImpl, this, false).read();
                break;
            }
            case 6: {
                AutoShape autoShape = new AutoShape(currentSheet.getDrawingImpl(), objectAnchor, (short) 3);
                autoShape.initProperties();
                shapeImpl = autoShape;
                readShapeStyle(shapeImpl, shapeAnchor);
                short textLength = getShort();
                skip(2);
                short runLength = getShort();
                skip(4);
                SheetTextbox textBox = (SheetTextbox) shapeImpl.m_ct;
                readTextBoxAlignment(textBox);
                skip(12);
                readShapeText(shapeImpl, trailingLength, nameLength);
                String text;
                if (isExcelFile()) {
                    CodecBase savedConverter = dataCacheStreamSwap();
                    text = readString(textLength);
                    restoreTextConverter(savedConverter);
                } else {
                    text = readString(textLength);
                }
                if (position % 2 != 0) {
                    skip(1);
                }
                readTextRuns(textBox.text, text, runLength);
                break;
            }
            case 8: {
                PictureShape pictureShape = new PictureShape(currentSheet.getDrawingImpl(), objectAnchor);
                pictureShape.initProperties();
                shapeImpl = pictureShape;
                readShapeStyle(shapeImpl, shapeAnchor);
                skip(16);
                readShapeText(shapeImpl, trailingLength, nameLength);
                skip(4);
                break;
            }
            default:
                break;
        }
        if (shapeImpl != null) {
            shapeAnchor.setShape(shapeImpl);
            shapeImpl.m_cd = shapeAnchor;
            currentSheet.getDrawingImpl().addShape(shapeImpl);
            shapeAnchor.setPrint((options & 0x400) != 0);
        }
        this.currentShape = shapeImpl;
    }

    void readShapeText(ShapeImpl shapeImpl, int trailingLength, int nameLength) throws Exception {
        if (isExcelFile()) {
            if (nameLength > 0) {
                int length;
                if (getExcelVersion() >= 8) {
                    length = getShort();
                } else {
                    length = get();
                }
                CodecBase savedConverter = dataCacheStreamSwap();
                shapeImpl.putString((short) 896, readString(length));
                restoreTextConverter(savedConverter);
                if (position % 2 != 0) {
                    skip(1);
                }
            }
            skip(trailingLength);
        }
    }

    void readShapeStyle(ShapeImpl shapeImpl, ShapeAnchor shapeAnchor) throws Exception {
        readShapeFill(shapeImpl, shapeAnchor);
        readShapeLine(shapeImpl, shapeAnchor);
        getWord();
    }

    void readShapeFill(ShapeImpl shapeImpl, ShapeAnchor shapeAnchor) throws Exception {
        byte foreColor = getByte();
        byte backColor = getByte();
        byte pattern = getByte();
        boolean autoFill = (get() & 1) != 0;
        if (autoFill) {
            shapeImpl.putBool((short) 443, true);
            shapeImpl.putInt((short) 384, 0);
            shapeImpl.putInt((short) 385, ShapeUtils.getMsoColor(workbook.getPalette(), 1));
            shapeImpl.putInt((short) 387, ShapeUtils.getMsoColor(workbook.getPalette(), 1));
        } else {
            shapeImpl.putInt((short) 385, ShapeUtils.getMsoColor(workbook.getPalette(),
                    fixClr(pattern != 1 ? (int) foreColor : (int) backColor, 0)));
            shapeImpl.putInt((short) 387, ShapeUtils.getMsoColor(workbook.getPalette(),
                    fixClr(pattern != 1 ? (int) backColor : (int) foreColor, 0)));
            EscherPropertyUtil.setDrawingPattern(shapeImpl, (short) pattern);
        }
        shapeAnchor.sizeable = autoFill;
    }

    void readShapeLine(ShapeImpl shapeImpl, ShapeAnchor shapeAnchor) throws Exception {
        int fixClr = fixClr(get(), 0);
        shapeImpl.putInt((short) 448, ShapeUtils.getMsoColor(workbook.getPalette(), fixClr));
        if (isF1File()) {
            EscherPropertyUtil.setDrawingPenStyle(shapeImpl, get());
            EscherPropertyUtil.setDrawingPenWeight(shapeImpl, getShort());
        } else {
            int lineStyle = get();
            if (lineStyle != 5 && lineStyle != 255) {
                int dashing;
                switch (lineStyle) {
                    case 1:
                        dashing = 6;
                        break;
                    case 2:
                        dashing = 2;
                        break;
                    case 3:
                        dashing = 8;
                        break;
                    case 4:
                        dashing = 10;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        dashing = 2;
                        break;
                    default:
                        dashing = 0;
                        break;
                }
                shapeImpl.putInt((short) 462, dashing);
            } else {
                shapeImpl.putBool((short) 508, false);
            }
            int width;
            switch (get()) {
                case 1:
                    width = 12700;
                    break;
                case 2:
                    width = 25400;
                    break;
                case 3:
                    width = 38100;
                    break;
                default:
                    width = 0;
                    break;
            }
            shapeImpl.putInt((short) 459, width);
        }
        shapeAnchor.movable = (get() & 1) != 0;
    }

    void readShapeGeometry(ShapeImpl shapeImpl) throws Exception {
        int word = getWord();
        int arrows = word & 0xf;
        int arrowWidth = (word & 0xf0) >> 4;
        int arrowLength = (word & 0xf00) >> 8;
        int startArrow = 0;
        int endArrow = 0;
        switch (arrows) {
            case 1:
                endArrow = 5;
                break;
            case 2:
                endArrow = 1;
                break;
            case 3:
                endArrow = 5;
                startArrow = 5;
                break;
            case 4:
                endArrow = 1;
                startArrow = 1;
                break;
            case 5:
                endArrow = 2;
                break;
            case 6:
                endArrow = 3;
                break;
            case 7:
                endArrow = 4;
                break;
            case 8:
                startArrow = 5;
                break;
            case 9:
                startArrow = 1;
                break;
            case 10:
                startArrow = 2;
                break;
            case 11:
                startArrow = 3;
                break;
            case 12:
                startArrow = 4;
                break;
            case 13:
                endArrow = 2;
                startArrow = 2;
                break;
            case 14:
                endArrow = 3;
                startArrow = 3;
                break;
            case 15:
                endArrow = 4;
                startArrow = 4;
                break;
            default:
                break;
        }
        if (startArrow != 0) {
            shapeImpl.putInt((short) 464, startArrow);
            shapeImpl.putInt((short) 466, arrowWidth);
            shapeImpl.putInt((short) 467, arrowLength);
        }
        if (endArrow != 0) {
            shapeImpl.putInt((short) 465, endArrow);
            shapeImpl.putInt((short) 468, arrowWidth);
            shapeImpl.putInt((short) 469, arrowLength);
        }
    }

    protected CodecBase dataCacheStreamSwap() {
        this.unicodeStrings = false;
        CodecBase codecBase = this.textConverter;
        if (this.textConverter == null) {
            this.textConverter = LocaleUtil.getTextConverter(this.currentSheet.getBook().getGroup().getCodePage());
        }
        if (this.tempBuffer == null) {
            this.tempBuffer = new byte[64];
        }
        return codecBase;
    }

    protected void restoreTextConverter(CodecBase codecBase) {
        this.unicodeStrings = true;
        this.textConverter = codecBase;
    }

    private void readShapeAuthor() throws Exception {
        short row = getShort();
        short col = getShort();
        getShort();
        short objectId = getShort();
        String author = readString(getShort());
        for (ShapeObject graphicObject = currentSheet.getFirstGRObject(); graphicObject != null;
                graphicObject = graphicObject.getNextObject()) {
            ShapeImpl shapeImpl = graphicObject.getShapeImpl();
            if (graphicObject.getID() == objectId) {
                ((AutoShape) shapeImpl).setRow(row);
                ((AutoShape) shapeImpl).setCol(col);
                ((AutoShape) shapeImpl).setAuthor(author);
                return;
            }
        }
    }

    ShapeImpl readShapeRecords(ShapeImpl shapeImpl) throws Exception {
        if (shapeImpl == null) {
            return null;
        }
        ShapeAnchor shapeAnchor = null;
        subRecords: while (bytesLeft() >= 4) {
            short subType = getShort();
            int length = getWord();
            if (length > bytesLeft()) {
                length = bytesLeft();
            }
            int end = length + position;
            switch (subType) {
                case 0:
                    break subRecords;
                case 14:
                    if (shapeAnchor != null && shapeAnchor.formulaHolder != null
                            && shapeAnchor.formulaHolder.getModel() instanceof ListControl2) {
                        ListControl2 model = (ListControl2) shapeAnchor.formulaHolder.getModel();
                        int formulaLength = getShort();
                        if (formulaLength > 0) {
                            Formula formula = readFormula(currentSheet, 0, 0, position + 4, formulaLength, formulaLength,
                                    32768);
                            if (formula != null) {
                                model.setInputRange(formula, false);
                            }
                        }
                    }
                    break;
                case 19:
                    if (shapeAnchor != null && shapeAnchor.formulaHolder != null
                            && shapeAnchor.formulaHolder.getModel() instanceof ListControl2) {
                        ListControl2 model = (ListControl2) shapeAnchor.formulaHolder.getModel();
                        if (getF1Version() >= 1792) {
                            Formula formula = readFormulaRef(0);
                            if (formula != null) {
                                model.setLinkedCell(formula, false);
                            }
                        } else {
                            short formulaLength = getShort();
                            if (formulaLength > 0) {
                                Formula formula = readFormula(currentSheet, 0, 0, position + 6, formulaLength - 8,
                                        formulaLength - 8, 32768);
                                if (formula != null) {
                                    model.setLinkedCell(formula, false);
                                }
                                position += formulaLength;
                            }
                        }
                        short lineCount = getShort();
                        short selectedIndex = getShort();
                        short options = getShort();
                        model.setUse3dShading((options & 8) == 0);
                        switch (shapeAnchor.objectType) {
                            case 20: {
                                boolean hasHandler = (options & 1) != 0;
                                ComboBoxControl.Model comboModel = (ComboBoxControl.Model) model;
                                getShort();
                                short comboOptions = getShort();
                                comboModel.setType(comboOptions & 3);
                                comboModel.setUseSpecialColor((comboOptions & 8) != 0);
                                comboModel.setMaxLines(getShort());
                                comboModel.setMinWidth(getShort());
                                if (hasHandler) {
                                    switch ((short) ((options & 0xf00) >> 8)) {
                                        case 1:
                                            comboModel.getHandler().setType((short) 1);
                                            break;
                                        case 3:
                                            comboModel.setHandler(new ComboBoxHandler(comboModel));
                                            break;
                                        default:
                                            return null;
                                    }
                                    break;
                                }
                                shapeImpl.m_cd = shapeAnchor;
                                return shapeImpl;
                            }
                            default:
                                break;
                        }
                        model.setLineCount(lineCount);
                        model.setSelection(selectedIndex, false);
                    }
                    break;
                case 20:
                    if (shapeAnchor != null && shapeAnchor.formulaHolder != null
                            && shapeAnchor.formulaHolder.getModel() instanceof ListControl2) {
                        ListControl2 model = (ListControl2) shapeAnchor.formulaHolder.getModel();
                        short formulaLength = getShort();
                        if (formulaLength > 0) {
                            Formula formula = readFormula(currentSheet, 0, 0, position + 4, formulaLength, formulaLength,
                                    32768);
                            if (formula != null) {
                                model.setInputRange(formula, false);
                            }
                            position += formulaLength;
                        }
                    }
                    break;
                case 21: {
                    shapeAnchor = new ShapeAnchor(shapeImpl);
                    shapeAnchor.objectType = getShort();
                    shapeAnchor.shapeId = getWord();
                    int options = getWord();
                    shapeAnchor.locked = (options & 1) != 0;
                    shapeAnchor.setPrint((options & 0x10) != 0);
                    shapeAnchor.alwaysLocked = (options & 0x100) != 0;
                    shapeAnchor.sizeable = (options & 0x2000) != 0;
                    shapeAnchor.movable = (options & 0x4000) != 0;
                    currentSheet.lastRow = MathUtil.max(currentSheet.lastRow, shapeAnchor.shapeId);
                    switch (shapeAnchor.objectType) {
                        case 5:
                            if (!(shapeImpl instanceof ContainerShape.Stub)) {
                                throwCorruptFile();
                            }
                            shapeAnchor.setShape(shapeImpl = new ChartImpl(currentSheet, (ContainerShape.Stub) shapeImpl));
                            break;
                        case 7:
                            if (!(shapeImpl instanceof ContainerShape.Stub)) {
                                throwCorruptFile();
                            }
                            shapeImpl = new ComboBoxControl(currentSheet, (ContainerShape.Stub) shapeImpl);
                            ((ComboBoxControl) shapeImpl).m_eControl = 7;
                            shapeAnchor.setShape(shapeImpl);
                            break;
                        case 11:
                            if (!(shapeImpl instanceof ContainerShape.Stub)) {
                                throwCorruptFile();
                            }
                            shapeImpl = new ComboBoxControl(currentSheet, (ContainerShape.Stub) shapeImpl);
                            ((ComboBoxControl) shapeImpl).m_eControl = 11;
                            shapeAnchor.setShape(shapeImpl);
                            break;
                        case 18:
                            if (!(shapeImpl instanceof ContainerShape.Stub)) {
                                throwCorruptFile();
                            }
                            shapeImpl = new ComboBoxControl(currentSheet, (ContainerShape.Stub) shapeImpl);
                            ((ComboBoxControl) shapeImpl).m_eControl = 18;
                            shapeAnchor.setShape(shapeImpl);
                            break;
                        case 20:
                            if (!(shapeImpl instanceof ContainerShape.Stub)) {
                                throwCorruptFile();
                            }
                            shapeAnchor.setShape(shapeImpl = new ComboBoxControl(currentSheet, (ContainerShape.Stub) shapeImpl));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            if (position > end) {
                throwCorruptFile();
            }
            position = end;
        }
        shapeImpl.m_cd = shapeAnchor;
        switch (shapeAnchor.objectType) {
            case 5: {
                ChartImpl chartImpl = (ChartImpl) shapeImpl;
                new ChartBiffReader(chartImpl, this, false).read();
                break;
            }
            default:
                break;
        }
        return shapeImpl;
    }

    DrawingRecordReader getDrawingManager() {
        if (this.drawingReader == null) {
            this.drawingReader = new DrawingRecordReader(this);
        }
        return this.drawingReader;
    }

    public int getMoreBytes(Object context) throws Exception {
        readRecord();
        if (recordType == 93) {
            readRecord();
        }
        if (recordType == 438) {
            skip(10);
            if (getWord() != 0) {
                readRecord();
                if (recordType != 60) {
                    throwCorruptFile();
                }
                readRecord();
                if (recordType != 60) {
                    throwCorruptFile();
                }
            }
            readRecord();
        }
        if (recordType == 127) {
            getWord();
            getWord();
            skip(getInt());
            readRecord();
        }
        if (recordType == 2057) {
            skipSubRecords();
            readRecord();
        }
        if (recordType != 236 && recordType != 235 && recordType != 4198 && recordType != 60) {
            throwCorruptFile();
        }
        return position = recordEnd;
    }

    private void skipSubRecords() throws Exception {
        while (recordType != 10) {
            readRecord();
            if (recordType == 2057) {
                skipSubRecords();
            }
        }
    }

    public final int getInt(byte[] bytes, int offset, int count) {
        int value = 0;
        int i = 0;
        while (i < count) {
            value |= (bytes[offset] & 0xff) << i * 8;
            i++;
            offset++;
        }
        return value;
    }

    public void initDrawingClient(DrawingClient3 drawingClient3, ShapeSheet shapeSheet) {
        Worksheet.fromDrawingClient(drawingClient3).setDrawing((FormSheet) shapeSheet, this);
    }

    public ClientAnchor readClientAnchor(Object context, byte[] bytes, int offset, int length) throws Exception {
        if (length < 18) {
            throwCorruptFile();
        }
        ObjectAnchor objectAnchor = new ObjectAnchor();
        int options = getInt(bytes, offset + 0, 2);
        objectAnchor.m_bDontMove = (options & 1) != 0;
        objectAnchor.m_bDontSize = (options & 2) != 0;
        objectAnchor.setCol1(getInt(bytes, offset + 2, 2));
        objectAnchor.m_nC1 = (short) getInt(bytes, offset + 4, 2);
        objectAnchor.setRow1(getInt(bytes, offset + 6, 2));
        objectAnchor.m_nR1 = (short) getInt(bytes, offset + 8, 2);
        objectAnchor.setCol2(getInt(bytes, offset + 10, 2));
        objectAnchor.m_nC2 = (short) getInt(bytes, offset + 12, 2);
        objectAnchor.setRow2(getInt(bytes, offset + 14, 2));
        objectAnchor.m_nR2 = (short) getInt(bytes, offset + 16, 2);
        return objectAnchor;
    }

    public ShapeImpl readClientData(Object context, ShapeImpl shapeImpl, byte[] bytes, int offset, int length) throws Exception {
        if (context == this.currentSheet) {
            if (bytesLeft() != 0) {
                throwCorruptFile();
            }
            readRecord();
            if (recordType != 93) {
                throwCorruptFile();
            }
            shapeImpl = readShapeRecords(shapeImpl);
            position = recordEnd;
        }
        return shapeImpl;
    }

    public void readClientTextbox(Object context, ShapeImpl shapeImpl, byte[] bytes, int offset, int length) throws Exception {
        if (context == this.currentSheet) {
            if (bytesLeft() != 0) {
                throwCorruptFile();
            }
            readRecord();
            if (recordType != 438) {
                throwCorruptFile();
            }
            SheetTextbox textBox = new SheetTextbox();
            readTextBoxAlignment(textBox);
            skip(6);
            short textLength = getShort();
            short runLength = getShort();
            skip(4);
            if (textLength > 0) {
                readRecord();
                if (recordType != 60) {
                    throwCorruptFile();
                }
                String text = readString(textLength);
                readRecord();
                if (recordType != 60) {
                    throwCorruptFile();
                }
                readTextRuns(textBox.text, text, runLength);
            }
            shapeImpl.m_ct = textBox;
            position = recordEnd;
        }
    }

    private void readTextBoxAlignment(SheetTextbox textBox) throws Exception {
        RichText textSettings = textBox.text;
        short options = getShort();
        short horizontal = (short) ((options & 0xe) >> 1);
        short vertical = (short) ((options & 0x70) >> 4);
        textSettings.setHorizontalAlignment(TextStyle.fixHorzAlignment(horizontal));
        textSettings.setVerticalAlignment(TextStyle.fixVertAlignment(vertical));
        textBox.wrap = (options & 0x200) != 0;
        textSettings.setOrientationType(getShort());
    }

    private void readTextRuns(RichText textSettings, String text, int runLength) throws Exception {
        int count = runLength <= 0 ? 0 : runLength / 8 - 1;
        Font[] fonts = new Font[count];
        int[] positions = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = getWord();
            fonts[i] = workbook.makeFont(getWord());
            skip(4);
        }
        skip(8);
        textSettings.setText(text, fonts, positions);
    }

    public void readCustomFormat(CellFormatStyle cellFormatStyle) throws InvalidFileException, IOException {
        int alignFlags = get();
        cellFormatStyle.setIsHAlignDefined((alignFlags & 1) == 0);
        cellFormatStyle.setIsVAlignDefined((alignFlags & 2) == 0);
        cellFormatStyle.setIsWrapDefined((alignFlags & 4) == 0);
        cellFormatStyle.setIsRotateDefined((alignFlags & 8) == 0);
        cellFormatStyle.setIsJustifyDefined((alignFlags & 0x10) == 0);
        cellFormatStyle.setIsIndentDefined((alignFlags & 0x20) == 0);
        cellFormatStyle.setIsShrinkToFitDefined((alignFlags & 0x40) == 0);
        int borderFlags = get();
        cellFormatStyle.setIsLockedDefined((borderFlags & 1) == 0);
        cellFormatStyle.setIsHiddenDefined((borderFlags & 2) == 0);
        cellFormatStyle.setIsLeftBorderDefined((borderFlags & 4) == 0);
        cellFormatStyle.setIsRightBorderDefined((borderFlags & 8) == 0);
        cellFormatStyle.setIsTopBorderDefined((borderFlags & 0x10) == 0);
        cellFormatStyle.setIsBottomBorderDefined((borderFlags & 0x20) == 0);
        int patternFlags = get();
        cellFormatStyle.setIsFillPatternDefined((patternFlags & 1) == 0);
        cellFormatStyle.setIsPatternBGDefined((patternFlags & 2) == 0);
        cellFormatStyle.setIsPatternFGDefined((patternFlags & 4) == 0);
        int blockFlags = get();
        cellFormatStyle.setIsValueFormatDefined((blockFlags & 2) != 0);
        cellFormatStyle.setIsFontDefined((blockFlags & 4) != 0);
        cellFormatStyle.setIsAlignDefined((blockFlags & 8) != 0);
        cellFormatStyle.setIsBorderDefined((blockFlags & 0x10) != 0);
        cellFormatStyle.setIsPatternDefined((blockFlags & 0x20) != 0);
        cellFormatStyle.setIsProtectDefined((blockFlags & 0x40) != 0);
        cellFormatStyle.setIsCustomValueFormat((getShort() & 1) != 0);
        if (cellFormatStyle.isValueFormatDefined()) {
            FormatFlag valueFormat;
            if (cellFormatStyle.isCustomValueFormat()) {
                skip(2);
                readBufferedString();
                FormatFlag formatFlag = new FormatFlag(0, false);
                CalcContext basicLocaleInfo = workbook.getGroup().getBasicLocaleInfo(1073741825);
                if (!formatFlag.parse(workbook.getGroup(), formatGroup, null, basicLocaleInfo)) {
                    formatGroup.restart();
                    formatFlag.m_cbBadFormat = new CharBuffer(formatGroup.toString());
                }
                valueFormat = workbook.newValueFormat(formatFlag);
            } else {
                skip(1);
                int formatIndex = get();
                valueFormat = workbook.makeValueFormat(formatIndex, 0, true);
            }
            cellFormatStyle.setValueFormat(valueFormat);
        }
        if (cellFormatStyle.isFontDefined()) {
            skip(64);
            int size = getInt();
            cellFormatStyle.setIsFontSizeDefined(size != -1);
            if (cellFormatStyle.isFontSizeDefined()) {
                cellFormatStyle.setFontSizeTwips(size);
            }
            int fontStyle = get();
            cellFormatStyle.setIsFontItalic((fontStyle & 2) != 0);
            cellFormatStyle.setIsFontStrikeout((fontStyle & 0x80) != 0);
            skip(3);
            cellFormatStyle.setIsFontBold(getWord() > 400);
            skip(2);
            cellFormatStyle.setFontUnderline((short) (get() & 0x1f));
            skip(3);
            int color = getInt();
            cellFormatStyle.setIsFontColorDefined(color >= 0);
            if (cellFormatStyle.isFontColorDefined()) {
                cellFormatStyle.setFontColor(fixClr((short) color, 0));
            }
            skip(4);
            short modified = getShort();
            cellFormatStyle.setIsFontItalicDefined((modified & 2) == 0);
            cellFormatStyle.setIsFontStrikeoutDefined((modified & 0x80) == 0);
            skip(6);
            cellFormatStyle.setIsFontUnderlineDefined(getWord() == 0);
            skip(2);
            cellFormatStyle.setIsFontBoldDefined(getWord() == 0);
            skip(16);
            cellFormatStyle.setIsFontStyleDefined(cellFormatStyle.isFontBoldDefined() | cellFormatStyle.isFontItalicDefined());
        }
        if (cellFormatStyle.isAlignDefined()) {
            short alignment = getShort();
            cellFormatStyle.setHAlignment(alignment & 7);
            cellFormatStyle.setIsWrap((alignment & 8) != 0);
            cellFormatStyle.setVAlignment((alignment & 0x70) >> 4);
            cellFormatStyle.setRotation(convertRotation((alignment & 0xff00) >> 8));
            short indent = getShort();
            cellFormatStyle.setIndent(indent & 0xf);
            cellFormatStyle.setIsShrinkToFit((indent & 0x10) != 0);
            skip(4);
        } else {
            cellFormatStyle.setIsHAlignDefined(false);
            cellFormatStyle.setIsVAlignDefined(false);
            cellFormatStyle.setIsWrapDefined(false);
            cellFormatStyle.setIsRotateDefined(false);
            cellFormatStyle.setIsJustifyDefined(false);
            cellFormatStyle.setIsIndentDefined(false);
            cellFormatStyle.setIsShrinkToFitDefined(false);
        }
        if (cellFormatStyle.isBorderDefined()) {
            int lines = getWord();
            int colors = getWord();
            int extended = getInt();
            cellFormatStyle.getBorder()
                    .set(lines & 0xf, (lines & 0xf00) >> 8, (lines & 0xf0) >> 4, (lines & 0xf000) >> 12,
                    (extended & 0x1e00000) >> 21, fixClr(colors & 0x7f, 0), fixClr(extended & 0x7f, 0),
                    fixClr((colors & 0x3f80) >> 7, 0), fixClr((extended & 0x3f80) >> 7, 0),
                    fixClr((extended & 0x1fc000) >> 14, 0), (colors & 0x8000) != 0, (colors & 0x4000) != 0);
        } else {
            cellFormatStyle.setIsTopBorderDefined(false);
            cellFormatStyle.setIsLeftBorderDefined(false);
            cellFormatStyle.setIsBottomBorderDefined(false);
            cellFormatStyle.setIsRightBorderDefined(false);
        }
        if (cellFormatStyle.isPatternDefined()) {
            cellFormatStyle.setFillPattern((byte) ((getWord() & 0xfc00) >> 10));
            int colors = getWord();
            cellFormatStyle.setFGColor((byte) fixClr((colors & 0x3f80) >> 7, 0));
            cellFormatStyle.setBGColor((byte) fixClr(colors & 0x7f, 1));
            if (cellFormatStyle.isPatternFGDefined() && !cellFormatStyle.isFillPatternDefined()) {
                cellFormatStyle.setFillPattern((byte) 1);
            }
            cellFormatStyle.setIsFillPatternDefined(true);
        } else {
            cellFormatStyle.setIsFillPatternDefined(false);
            cellFormatStyle.setIsPatternFGDefined(false);
            cellFormatStyle.setIsPatternBGDefined(false);
        }
        if (cellFormatStyle.isProtectDefined()) {
            short protection = getShort();
            cellFormatStyle.setIsLocked((protection & 1) != 0);
            cellFormatStyle.setIsHidden((protection & 2) != 0);
        } else {
            cellFormatStyle.setIsLocked(false);
            cellFormatStyle.setIsHidden(false);
        }
    }

    // Converts a stored text rotation into degrees; 255 marks vertical text.
    private int convertRotation(int value) {
        int rotation;
        if (value > 90) {
            if (value > 180) {
                if (value == 255) {
                    rotation = 91;
                } else {
                    rotation = 0;
                }
            } else {
                rotation = 90 - value;
            }
        } else {
            rotation = value;
        }
        return rotation;
    }

    public InputStream getDataCacheStream() {
        return this.dataCacheStream;
    }

    private static class SubReaders {
        final BiffRecordReader.SubReader[] readers;
        private BiffRecordReader.SubReader lastReader = null;
        private BiffRecordReader.SubReader triedReader = null;

        public boolean readWithLastSubReader(int recordType, Worksheet worksheet) throws Exception {
            boolean handled = false;
            triedReader = lastReader;
            if (lastReader != null) {
                handled = lastReader.read(recordType, worksheet);
                if (!handled) {
                    lastReader = null;
                }
            }
            return handled;
        }

        public boolean read(int recordType, Worksheet worksheet) throws Exception {
            boolean handled = false;
            for (int i = 0; !handled && i < readers.length; i++) {
                BiffRecordReader.SubReader reader = readers[i];
                if (triedReader != reader && reader.read(recordType, worksheet)) {
                    lastReader = reader;
                    handled = true;
                }
            }
            return handled;
        }

        public void onBookFinished() throws LocalizedException {
            for (int i = 0; i < readers.length; i++) {
                readers[i].onBookFinished();
            }
        }

        protected SubReaders(BiffRecordReader.SubReader[] readers) {
            this.readers = readers;
        }
    }
}
