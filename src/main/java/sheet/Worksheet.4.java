package sheet;

import app.binary.BorrowingCopyable;
import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CodecBase;
import app.binary.CopyInfo;
import app.binary.CopyTarget;
import app.binary.CopyableObject2;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LazyObjectHolder;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SparseArray;
import app.drawing.DrawingGroup;
import app.filter.AutoFilterRange;
import app.link.Hyperlink;
import app.link.HyperlinkGroup;
import resource.StringCharSource;
import resource.WritableOutput;

/**
 * Sheet of cells kept as lazily created rows, with sort state, formulas, hyperlinks, drawings and
 * print setup attached.
 */
public class Worksheet extends CopyableObject2 implements SheetHolder, SheetProperties {
    public FormatGroup m_tmpStringParser;
    CellFormat[] formats;
    CellFormat[] cacheSourceFormats;
    CellFormat[] extraFormats;
    /**
     * sortRange, sortKeys and sortOrder are set by sort() and reset to null in its finally block,
     * so they are non-null only while a sort runs.
     */
    CellRange sortRange;
    boolean sortHorizontal;
    int[] sortKeys;
    int[] sortOrder;
    int sortKeyCount;
    private Cell tmpCell;
    /**
     * One-element out parameter that the formula parser fills with a value format index; -1 means
     * none.
     */
    short[] parseFormatIndex = new short[1];
    private CellRange tmpRange = new CellRange();
    Worksheet linkedSheet;
    int linkedIndex;
    int sheetIndex2;
    public final Workbook m_book;
    int colCount;
    private final DrawingClientImpl drawingClient = new DrawingClientImpl(null);
    int sheetIndex;
    private int columnLimit = 255;
    String altName;
    StyleTable rowTexts = new StyleTable();
    StyleTable colGroups = new StyleTable();
    String sheetName;
    String codeName;
    public OutlineInfo m_rowInfo;
    public OutlineInfo m_colInfo;
    public Row.Array m_rows = new Row.Array();
    private LazyObjectHolder drawingHolder;
    private SparseArray hyperlinks;
    private SparseArray pivotRanges;
    PrintSetup layout;
    private LazyObjectHolder autoFilterHolder;
    private final SheetViewInfoCollection sheetViews;
    public final SparseArray m_shapes;
    public final AnchorSet m_anchors;
    public final AnchorSet m_anchorsEx;
    boolean neverRecalc;
    static Class pivotRangeClass;
    static Class shapeClass;

    /**
     * Grows the row array to rowIndex + 1 if needed and creates the row on first use; an existing
     * row is returned unchanged.
     */
    public final Row initRow(int rowIndex) {
        if (m_rows.getSize() <= rowIndex) {
            m_rows.setSize(rowIndex + 1, true);
        }

        Row row = m_rows.get(rowIndex);
        if (row == null) {
            row = new Row(this);
            m_rows.setObject(rowIndex, row);
        }

        return row;
    }

    public boolean isColHidden(int col) {
        return m_colInfo.getInfo(col).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.hiddenByDefault;
    }

    public boolean isFormulaHyperlink(int row, int col) {
        Cell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null)
                return (formula.isHyperlink());
        }

        return false;
    }

    public boolean isBasicHyperlink(int row, int col) {
        HyperlinkGroup hyperlinkGroup = getHyperlinks(row, col, row, col);
        // True only when exactly one hyperlink covers the cell.
        return hyperlinkGroup != null && hyperlinkGroup.getHyperlinkCount() == 1;
    }

    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }

    public boolean isRowHeightAutomatic(int row) {
        return m_rowInfo.getInfo(row).heightAutomatic;
    }

    public boolean isRowHidden(int row) {
        return m_rowInfo.getInfo(row).isHidden();
    }

    /**
     * A missing row or cell counts as zero and returns true. False is returned only for an
     * existing cell that is neither a number nor empty, and value is then left as it was.
     */
    public boolean quickGetNumber(int row, int col, CellValue value) {
        if (row < m_rows.getSize()) {
            Row rowObj = m_rows.get(row);
            if (rowObj != null) {
                Cell cell = rowObj.getCell(col);
                if (cell != null) {
                    if (cell.isNumber()) {
                        value.setValue(cell.m_nNumber);
                        return true;
                    }
                    if (cell.isEmpty()) {
                        value.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }

        value.setZero();
        return true;
    }

    public void releaseLock() {
        m_book.releaseLock();
    }

    public void setArrayFormula(int topRow, int leftCol, int bottomRow, int rightCol, FormatGroup parser, CalcContext context)
            throws LocalizedException {
        // The lock check runs before anything changes, so a locked range is left untouched.
        checkLocked(topRow, leftCol, bottomRow, rightCol, (short) 0x10);

        setFormula(topRow, leftCol, true, parser, false, context);

        Cell cell = getCell(topRow, leftCol);
        cell.setRC(topRow, leftCol);
        // The array range is recorded on the top-left cell only; the remaining cells get copies of
        // it below.
        cell.getFormula().setArrayRange(m_book.getCalcEngine(), topRow, leftCol, bottomRow, rightCol);

        CellRange htmlRange = new CellRange(topRow, leftCol);
        CellRange htmlRange2 = new CellRange();

        // The rest of the range is filled from the top-left cell in two passes. For (0,0)-(1,2),
        // the first pass covers (0,1)-(0,2) and the second covers (1,0)-(1,2).
        if (rightCol > leftCol) {
            htmlRange2.set(topRow, leftCol + 1, topRow, rightCol);
            copyRange(htmlRange2, this, htmlRange, null, (short) 0, false, (short) 1, false);
        }

        if (bottomRow > topRow) {
            htmlRange2.set(topRow + 1, leftCol, bottomRow, rightCol);
            copyRange(htmlRange2, this, htmlRange, null, (short) 0, false, (short) 1, false);
        }
    }

    public void setClipText(String text, ClipTarget importDirection, boolean allowExpand, boolean treatAsShortData) {
        StringCharSource stringCharSource = new StringCharSource(text);
        try {
            loadText(importDirection, stringCharSource, allowExpand, treatAsShortData);
            stringCharSource.release();
        } catch (Exception e) {
        }
    }

    public void setFormula(int row, int col, String str, CalcContext context) throws LocalizedException {
        setFormula(row, col, false, str, context);
    }

    public void setFormula(int row, int col, boolean isArrayFormula, String str, CalcContext context)
            throws LocalizedException {
        LockGroup group = m_book.getGroup();
        // The parser is borrowed from the book's group and handed back after the formula is
        // stored.
        FormatGroup stringParser = group.getStringParser(str);
        setFormula(row, col, isArrayFormula, stringParser, false, context);
        group.release(stringParser);
    }

    /**
     * Result bits: 0x40 is always set, 0x20 when the value format was replaced, and 0x10 for a
     * hyperlink formula.
     */
    private int storeFormula(int row, int col, Formula formula, int idx) throws ProtectionException, SheetException,
            InvalidArgException, LocalizedException {
        int iResult = 0x40;
        Cell formulaCell = getCell(row, col);
        // An existing formula cell is reused and stamped with a new change count; any other cell
        // position gets a new calc cell.
        if (formulaCell != null && formulaCell.isFormula()) {
            formulaCell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.formulaChanged();
        } else {
            formulaCell = newCalcCell(row, col, false, true, false);
        }

        FormatFlag formulaValFlag = formulaCell.getValueFormat();
        // idx of -1 leaves the value format alone. Otherwise it is replaced only when the type
        // differs and the current type is not 1.
        if (idx >= 0) {
            FormatFlag newValFlag = m_book.getValueFormat(idx);
            if (newValFlag != formulaValFlag && newValFlag.getType() != formulaValFlag.getType() &&
                    formulaValFlag.getType() != 1) {
                setValFormat(new CellRange(row, col, row, col), newValFlag);
                iResult |= 0x20;
            }
        }

        if (formula.isHyperlink()) {
            checkLocked(row, col, row, col);
            iResult |= 0x10;
        }

        formulaCell.setFormula(formula);
        m_book.modified(false);

        recalc2();
        if (!m_book.loading) {
            // Skipped while the book is loading.
            borrowedFinal(row, col);
        }

        return iResult;
    }

    public int setFormula(int row, int col, boolean isArrayFormula, FormatGroup parser, boolean allowHyperlink,
                          CalcContext context) throws LocalizedException {
        checkLocked(row, col, row, col, (short) 8);
        // Reset so that an index left over from an earlier parse is never used.
        parseFormatIndex[0] = -1;
        Formula formula = m_book.getCalcEngine().parse(parser, m_book, this, row, col,
                0x3000 | (isArrayFormula ? 0x4000 : 0),
                parseFormatIndex, context);
        // In batch mode the formula is first offered as cell data; if accepted, nothing more is done here.
        if (!isArrayFormula && isBatchMode()) {
            CellData2 itemToCopy = borrowed();
            itemToCopy.setFormula(formula);
            if (add(row, col, itemToCopy, true)) {
                // 0 means no result bits, because the formula was taken as cell data rather than
                // stored.
                return 0;
            }
        }

        // The parsed format index is used only when allowHyperlink is set; otherwise -1 keeps the
        // value format as it is.
        return storeFormula(row, col, formula, allowHyperlink ? parseFormatIndex[0] : -1);
    }

    public final void setText(int row, int col, CharBuffer value) throws LocalizedException {
        // Texts longer than 32767 characters are rejected with error 25; setTextWithoutException
        // skips this check.
        if (value.getLength() > 32767) {
            throwF1Exception((short) 25);
        }

        setTextWithoutException(row, col, value);
    }

    public void setTextWithoutException(int row, int col, CharBuffer value) {
        Cell cell = this.newCell(row, col, false, true, true);
        cell.setValue(value);
    }

    public void setTextAndFormat(int row, int col, CharBuffer value, CellFormat format, boolean immutableCell) {
        Cell cell = this.newCell(row, col, false, false, immutableCell);
        if (value != null) {
            cell.setValue(value);
        }
        cell.setFormat(format);
    }

    public void setNumberAndFormat(int row, int col, double value, CellFormat format, boolean immutableCell) {
        Cell cell = this.newCell(row, col, false, false, immutableCell);
        cell.setValue(value);
        cell.setFormat(format);
    }

    public void setErrorAndFormat(int row, int col, short errorCode, CellFormat format, boolean immutableCell) {
        Cell cell = this.newCell(row, col, false, false, immutableCell);
        cell.setError(errorCode);
        cell.setFormat(format);
    }

    public void setValFormat(CellRange range, FormatFlag format) {
        FormatActions fmtActions = new FormatActions(this, range, format);
        fmtActions.apply(false);
    }

    public void shrink() {
        super.shrink();
        m_rows.shrinkArrayOfArrays();
        rowTexts.shrink();
        colGroups.shrink();
    }

    public void sort(int row, int col, int lastRow, int lastCol, boolean isHorizontal, int[] krit,
                     int laenge) throws LocalizedException {
        try {
            // Zero or negative key counts return before the range or cells are touched.
            sortKeyCount = laenge;
            if (sortKeyCount <= 0) {
                return;
            }
            checkAnchors(row, col, lastRow, lastCol);
            sortKeys = krit;
            CellRange p1 = new CellRange(row, col, lastRow, lastCol);
            sortRange = p1;
            sortHorizontal = isHorizontal;
            boolean whole = p1.isWholeRows();
            // p4 is the length of one line along which keys are counted: columns when rows are
            // reordered (isHorizontal), rows otherwise.
            int p4 = isHorizontal ? p1.getNrCols() : p1.getNrRows();
            int p3 = 1;
            // Keys are 1-based positions with the sign ignored, and p3 ends as the largest
            // magnitude. Keys {-3, 2} give p3 = 3; a key of 0 or one above p4 throws.
            for (int q = 0; q < laenge; q++) {
                int p5 = krit[q];
                if (p5 < 0) {
                    p5 = -p5;
                }
                if (p5 > p3) {
                    p3 = p5;
                }
                if (p5 < 1 || p5 > p4) {
                    throwF1BadArgument();
                }
            }
            // Whole rows are clipped to the active range's last column, but widened so the largest
            // key (p3 - 1, zero-based) stays inside when sorting horizontally.
            if (whole) {
                CellRange p9r = new CellRange();
                getActiveRange(p9r);
                int ttt0 = p9r.getCol2();
                if (isHorizontal && p3 - 1 > ttt0) {
                    ttt0 = p3 - 1;
                }
                p1.setCol2(ttt0);
            }
            // Whole columns are clipped the same way to the last used row.
            if (p1.isWholeCols()) {
                int ttt1 = getRow2();
                if (!isHorizontal && (p3 - 1) > ttt1) {
                    ttt1 = p3 - 1;
                }
                p1.setRow2(ttt1);
            }
            boolean needsRecalc = false;
            // This scan runs before any cell moves, so a merged cell (62) or an array formula (63)
            // aborts with the sheet unchanged.
            RangeIterator iter2 = new RangeIterator(this, p1);
            if (iter2.getFirst()) {
                do {
                    if (iter2.m_cell.m_format.m_bMergeCells) {
                        throw new LocalizedException((short) 62);
                    }
                    if (iter2.m_cell.isFormula()) {
                        if (iter2.m_cell.isArrayFormula()) {
                            throw new LocalizedException((short) 63);
                        }
                        if (!needsRecalc) {
                            // A formula inside a key column/row requires the book to be recalculated first.
                            int ttt4 = (isHorizontal ? iter2.m_nCol - col : iter2.m_nRow - row) + 1;
                            for (int ttt5 = 0; ttt5 < laenge; ttt5++) {
                                if (Math.abs(krit[ttt5]) == ttt4) {
                                    needsRecalc = true;
                                    break;
                                }
                            }
                        }
                    }
                } while (iter2.getNext());
            }
            if (needsRecalc) {
                m_book.checkRecalc(true);
            }
            int nrRows, nrCols;
            nrRows = p1.getNrRows();
            nrCols = p1.getNrCols();
            // nrRows becomes the number of lines being reordered: rows when isHorizontal, columns
            // otherwise.
            if (!isHorizontal) {
                nrRows = nrCols;
            }
            int p16;
            try {
                sortOrder = new int[nrRows];
                Cell[] cells = new Cell[nrRows];
                // Every row in the range exists and is grown to the last column before cells are
                // moved.
                ensureRowSize(p1.getRow2());
                for (p16 = p1.getRow1(); p16 <= p1.getRow2(); p16++) {
                    Row aRow = initRow(p16);
                    aRow.growCells(p1.getCol2());
                }
                int p17 = isHorizontal ? p1.getRow1() : p1.getCol1();
                // Start from the identity order. For example, first line 4 with three lines gives
                // {4, 5, 6}.
                for (int q = 0; q < nrRows; q++) {
                    sortOrder[q] = p17 + q;
                }
                if (nrRows > 1) {
                    // Puts the row/column indexes into sorted order.
                    mergeSort(sortOrder.clone(), sortOrder, 0, nrRows);
                }
                RecalcState m_relatedBooks = m_book.m_relatedBooks;
                HyperlinkGroup hyperlinkInRange = HyperlinkGroup.getSingleCellLinks(this, p1);
                int p23 = m_relatedBooks.getNewChangeCount();
                boolean needsRecalC6 = false;
                boolean needsRecalC8 = false;
                boolean notNeedRecalcC2 = m_relatedBooks.m_iCellsClearedChangeCount <= 1;
                if (isHorizontal) {
                    for (int p10 = p1.getCol1(); p10 <= p1.getCol2(); p10++) {
                        // All source cells of this column are collected before any are written,
                        // since writing in place would overwrite sources not yet read.
                        for (int q = 0; q < nrRows; q++) {
                            cells[q] = getCell(sortOrder[q], p10);
                        }
                        // Only the last column shrinks rows that received an empty cell, so each
                        // row is shrunk after all its columns are written.
                        if (p10 < p1.getCol2()) {
                            for (int q = 0; q < nrRows; q++) {
                                // Lines already in place are skipped and keep their change count.
                                if (p17 + q != sortOrder[q]) {
                                    Cell cheapThisCell = cells[q];
                                    if (cheapThisCell != null) {
                                        // Moving a cell with change count <= 1 asks for stable
                                        // cells to be rechecked; moving an empty slot counts as
                                        // clearing cells.
                                        if (cheapThisCell.getLastChangeCount() <= 1) {
                                            needsRecalC6 = true;
                                        }
                                        cells[q].setRC(p17 + q, p10);
                                        cells[q].setLastChangeCount(p23);
                                    } else {
                                        needsRecalC8 = true;
                                        needsRecalC6 |= notNeedRecalcC2;
                                    }
                                    assign(p17 + q, p10, cheapThisCell);
                                    if (hyperlinkInRange != null) {
                                        hyperlinkInRange.moveLinkWithCell(cheapThisCell, p17 + q, p10);
                                    }
                                }
                            }
                        } else {
                            for (int q = 0; q < nrRows; q++) {
                                if (p17 + q != sortOrder[q]) {
                                    Cell cheapThisCell = cells[q];
                                    if (cheapThisCell != null) {
                                        if (cheapThisCell.getLastChangeCount() <= 1) {
                                            needsRecalC6 = true;
                                        }
                                        cells[q].setRC(p17 + q, p10);
                                        cells[q].setLastChangeCount(p23);
                                    } else {
                                        needsRecalC8 = true;
                                        needsRecalC6 |= notNeedRecalcC2;
                                    }
                                    assign(p17 + q, p10, cheapThisCell);
                                    if (cheapThisCell == null) {
                                        getRow(p17 + q).shrink();
                                    }
                                    if (hyperlinkInRange != null) {
                                        hyperlinkInRange.moveLinkWithCell(cheapThisCell, p17 + q, p10);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (int p12 = p1.getRow1(); p12 <= p1.getRow2(); p12++) {
                        Row x = getRow(p12);
                        // Same gather-then-write as above, one row at a time, with the row shrunk
                        // once it is complete.
                        for (int q = 0; q < nrRows; q++) {
                            cells[q] = x.getCell(sortOrder[q]);
                        }
                        for (int q = 0; q < nrRows; q++) {
                            if (p17 + q != sortOrder[q]) {
                                Cell cheapThisCell = cells[q];
                                if (cheapThisCell != null) {
                                    if (cheapThisCell.getLastChangeCount() <= 1) {
                                        needsRecalC6 = true;
                                    }

                                    cells[q].setRC(p12, p17 + q);
                                    cells[q].setLastChangeCount(p23);
                                } else {
                                    needsRecalC8 = true;
                                    needsRecalC6 |= notNeedRecalcC2;
                                }
                                x.setCell(p17 + q, cheapThisCell);
                                if (hyperlinkInRange != null) {
                                    hyperlinkInRange.moveLinkWithCell(cheapThisCell, p12, p17 + q);
                                }
                            }
                        }

                        x.shrink();
                    }
                }
                super.shrink();
                updateRows(p1.getRow1(), p1.getRow2(), false, true);
                if (needsRecalC6) {
                    m_relatedBooks.setLookAtStableCells();
                }
                if (needsRecalC8) {
                    m_relatedBooks.clearedCells();
                }
            } catch (OutOfMemoryError error) {
                // Memory is released before the error propagates; the finally block still clears
                // the sort state.
                m_book.freeMemory();
                throw error;
            } finally {
                sortRange = null;
                sortKeys = null;
                sortOrder = null;
            }
        } catch (Throwable undeclared) {
            // Any other throwable, checked or not, is passed on through rethrow.
            throw rethrow(undeclared);
        }
    }

    public CharBuffer unparse(Cell cell, int row, int col, CalcContext context) {
        Formula formula = cell.getFormula();
        return m_book.getCalcEngine().unparse(formula, m_book, this, row, col, context);
    }

    public void updateRows(int row1, int row2, boolean redraw, boolean docChange) {
        updateRows(row1, row2, redraw, docChange, true);
    }

    public void updateRows(int row1, int row2, int p3, int p4, boolean redraw, boolean docChange) {
        updateRows(row1, row2, p3, p4, redraw, docChange, true);
    }

    public void updateRows(int row1, int row2, boolean redraw, boolean docChange, boolean wrapRows) {
        // Defaults: 32 and 3 are passed as the notify arguments.
        updateRows(row1, row2, 32, 3, redraw, docChange, wrapRows);
    }

    public void updateRows(int row1, int row2, int p3, int p4, boolean redraw, boolean docChange, boolean wrapRows) {
        if (wrapRows) {
            extendDirtyRange(row1, row2);
        }

        if (docChange) {
            m_book.modified(false);
        }

        // Sheets with a negative index send no notification. Otherwise the notice covers columns 0
        // to 32767 of the rows, and redraw adds 0x10.
        if (sheetIndex >= 0) {
            if (redraw) {
                p4 |= 0x10;
            }
            m_book.notifyModified(p3, p4, sheetIndex, row1, 0, sheetIndex, row2, 32767);
        }
    }

    public void writeTabbedText(int row, int col, int lastRow, int lastCol, boolean formulas, WritableOutput os,
                                CharBuffer text, short charSetId) throws Exception {
        // Output goes to the text buffer if one is given, else encoded to the stream.
        CodecBase codec = null;
        // A codec is needed only when writing bytes to the stream.
        if (text == null) {
            codec = LocaleUtil.getTextConverter(charSetId);
        }
        CellRange cellRange = new CellRange(row, col, lastRow, lastCol);
        FormattedNumberBuffer fnbuffer = new FormattedNumberBuffer();
        byte[] bytes = new byte[48];
        boolean allRows = cellRange.isWholeRows();
        boolean allCols = cellRange.isWholeCols();
        Row rowobj = null;
        // Rows past the last allocated row hold nothing, so the scan stops there.
        int actrow2 = m_rows.getSize() - 1;
        if (actrow2 > cellRange.getRow2()) {
            actrow2 = cellRange.getRow2();
        }

        if (allRows) {
            if (allCols) {
                getActiveRange(cellRange);
            } else {
                // Starts at column -1 and widens to the farthest last cell among the rows; if none
                // is found the range becomes invalid and is reset below.
                cellRange.setCols(0, -1);
                int ttt1 = cellRange.getRow1();
                while (ttt1 <= actrow2) {
                    rowobj = getRow(ttt1);
                    if (rowobj != null) {
                        int ttt2 = rowobj.getCell2();
                        if (ttt2 > cellRange.getCol2()) {
                            cellRange.setCol2(ttt2);
                        }
                    }
                    ++ttt1;
                }
            }
        } else if (allCols) {
            // Trim trailing rows that have no cells in the column range.
            for (; actrow2 > cellRange.getRow1(); --actrow2) {
                rowobj = getRow(actrow2);
                if (rowobj != null) {
                    Cell ttt1 = null;
                    for (int ttt2 = cellRange.getCol1(); ttt2 <= cellRange.getCol2(); ++ttt2) {
                        ttt1 = rowobj.getCell(ttt2);
                        if (ttt1 != null) {
                            break;
                        }
                    }
                    if (ttt1 != null) {
                        break;
                    }
                }
            }
            cellRange.setRow2(actrow2);
        }
        if (cellRange.isInvalid()) {
            // An empty range (row2 < row1) makes the loops below write nothing.
            cellRange.set(0, 0, -1, -1);
        }
        int p1 = 0;
        if (codec != null) {
            // Whatever the codec produces for empty input is written before the cells.
            p1 = codec.fromUnicode(bytes, fnbuffer, 0, 0);
        }
        // A negative count means the buffer is too small. A call with null gives the needed size,
        // and the conversion is then repeated.
        if (p1 < 0) {
            bytes = new byte[codec.fromUnicode(null, fnbuffer, 0, 0)];
            p1 = codec.fromUnicode(bytes, fnbuffer, 0, 0);
        }
        if (p1 > 0) {
            os.write(bytes, 0, p1);
        }
        int ttt1 = 0;
        for (ttt1 = cellRange.getRow1(); ttt1 <= cellRange.getRow2(); ++ttt1) {
            rowobj = getRow(ttt1);
            int tttx1 = cellRange.getCol1();
            while (tttx1 <= cellRange.getCol2()) {
                // A missing row or cell still gets its tab separators, so columns stay aligned.
                if (rowobj != null) {
                    Cell cell1 = rowobj.getCell(tttx1);
                    if (cell1 != null) {
                        int p6 = 0;
                        // With formulas set, the cell's text is written; otherwise its formatted
                        // value is.
                        if (formulas) {
                            cell1.getText(fnbuffer, getGroup());
                        } else {
                            cell1.m_format.m_valueFormat.format(getGroup(), cell1, fnbuffer);
                        }
                        if (text != null) {
                            text.fastGrowSize(fnbuffer.m_nLength);
                            text.append(fnbuffer);
                        } else {
                            p6 = fnbuffer.getLength();
                            int px = codec.continueFromUnicode(bytes, fnbuffer, 0, p6);
                            if (px < 0) {
                                bytes = new byte[codec.continueFromUnicode(null, fnbuffer, 0, p6)];
                                px = codec.continueFromUnicode(bytes, fnbuffer, 0, p6);
                            }
                            os.write(bytes, 0, px);
                        }
                    }
                }

                if (tttx1 != cellRange.getCol2()) {
                    ++tttx1;
                    if (text != null) {
                        text.append('\t');
                    } else {
                        fnbuffer.clear();
                        fnbuffer.append('\t');
                        int p6 = codec.continueFromUnicode(bytes, fnbuffer, 0, 1);
                        os.write(bytes, 0, p6);
                    }
                } else {
                    if (text != null) {
                        text.append('\n');
                    } else {
                        fnbuffer.clear();
                        fnbuffer.append('\r');
                        fnbuffer.append('\n');
                        int p6 = codec.continueFromUnicode(bytes, fnbuffer, 0, 2);
                        os.write(bytes, 0, p6);
                    }
                    // Only the last column reaches here, so this ends the row.
                    break;
                }
            }
        }
    }

    private void initFormats() {
        m_tmpStringParser = new FormatGroup(m_book.getGroup());
        // Three slots each, but only formats is filled; the other two start with null entries.
        formats = new CellFormat[3];
        cacheSourceFormats = new CellFormat[3];
        extraFormats = new CellFormat[3];
        for (int q = 0; q < 3; q++) {
            formats[q] = new CellFormat();
        }
    }

    protected Worksheet(Workbook wb, int sheetIndex, boolean forRecalc) {
        // The drawing is created on first use. Drawings of chart sheets are marked transient.
        drawingHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                DrawingGroup drawingGroupImpl = Worksheet.this.m_book.getDrawingGroupImpl();
                ChartSelection jf = new ChartSelection(Worksheet.this.getDrawingClient(), drawingGroupImpl);
                if (Worksheet.this.isChartSheet()) {
                    jf.setTransient(true);
                }
                drawingGroupImpl.addDrawing(jf);
                return jf;
            }

            protected CopyTarget getCurrentClient() {
                return Worksheet.this.getDrawingClient();
            }
        };
        hyperlinks = new Hyperlink.Array();
        // The class is loaded once and cached in a static field shared by all sheets.
        pivotRanges = new SparseArray(pivotRangeClass == null ? (pivotRangeClass = loadClass("T.YF")) : pivotRangeClass);
        autoFilterHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                return new AutoFilterRange(Worksheet.this);
            }
        };
        m_shapes = new SparseArray(shapeClass == null ? (shapeClass = loadClass("J.HB")) : shapeClass);
        m_anchors = new AnchorSet();
        m_anchorsEx = new AnchorSet();
        // The book must be set before initFormats, which reads its group.
        this.m_book = wb;
        this.sheetViews = new SheetViewInfoCollection();
        this.initFormats();
        this.neverRecalc = forRecalc;
        this.sheetIndex = sheetIndex;
        this.codeName = "";
        this.sheetName = "";
        this.m_rowInfo = new OutlineInfo(this, false);
        this.m_colInfo = new OutlineInfo(this, true);
        this.append();
        this.layout = new PrintSetup(this);
        this.checkCodeName();
        this.recalc2();
    }

    protected Worksheet(Worksheet src, CopyInfo copyInfo) {
        super(src, copyInfo);
        drawingHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                DrawingGroup drawingGroupImpl = Worksheet.this.m_book.getDrawingGroupImpl();
                ChartSelection jf = new ChartSelection(Worksheet.this.getDrawingClient(), drawingGroupImpl);
                if (Worksheet.this.isChartSheet()) {
                    jf.setTransient(true);
                }
                drawingGroupImpl.addDrawing(jf);
                return jf;
            }

            protected CopyTarget getCurrentClient() {
                return Worksheet.this.getDrawingClient();
            }
        };
        hyperlinks = new Hyperlink.Array();
        pivotRanges = new SparseArray(pivotRangeClass == null ? (pivotRangeClass = loadClass("T.YF")) : pivotRangeClass);
        autoFilterHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                return new AutoFilterRange(Worksheet.this);
            }
        };
        m_shapes = new SparseArray(shapeClass == null ? (shapeClass = loadClass("J.HB")) : shapeClass);
        m_anchors = new AnchorSet();
        m_anchorsEx = new AnchorSet();

        // The book reference is mapped to the copy's destination book.
        this.m_book = (Workbook) src.m_book.getDstCopy(copyInfo);
        this.sheetViews = new SheetViewInfoCollection();
        this.initFormats();
        // Undo copies do not take over the recalc flag or the names, which stay unset.
        if (!copyInfo.isUndo()) {
            this.neverRecalc = m_book.m_bNeverRecalc;
            this.sheetName = src.sheetName;
            this.codeName = src.codeName;
        }
    }
}
