package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableObject2;
import app.binary.ElementBase;
import app.binary.LazyObjectHolder;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.drawing.ShapeUtils;
import app.filter.AutoFilter;
import app.paint.ObjectIterator;
import resource.ResourceLocator;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker {
    public CellRange2 m_tmpArea = new CellRange2();
    CellStyle[] formats;
    CellStyle[] cachedFormats;
    private CellRange2 arrayCopyArea = new CellRange2();
    private CellRange2 assignArea = new CellRange2();
    private _Move beginIteration;
    private int calcRCFromLPosTwips;
    int colCount;
    int rowCount;
    public final Book m_book;
    int flags;
    int sizingMode;
    int options = 7;
    boolean copyInProgress;
    private int checkAnchors = 255;
    String sheetName;
    String codeName;
    public RowColumnList m_rowInfo;
    public RowColumnList m_colInfo;
    public CellColumn.Array m_rows = new CellColumn.Array();

    public static class CheckAnchorVisitor {
        protected boolean checkAnchor(CellAnchor n_, CellAnchor.Params params) throws SheetException {
            if (!n_.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                n_.checkPartialChange(params);
            }
            return true;
        }
    }
    public final ChartHost.Array m_conditionalFormatInfos = new ChartHost.Array();
    private LazyObjectHolder checkEditCut;
    private SparseArray checkLocked;
    private LazyObjectHolder checkMultiSheetCellEdit;
    private boolean checkNewArrayFormula;
    private final SheetViewInfoCollection checkPartialChange;
    public final AnchorSet m_anchors;
    public final AnchorSet m_anchorsEx;

    public void editPasteSpecial(int i, int i1, int i2, int i3, short s) throws ProtectionErrors, SheetException, InvalidArgException, LocalizedException {
        // Only the low three bits of s may be set, so values 0..7 are accepted.
        if ((s & -8) != 0) {
            throw new InvalidArgException(InvalidArgException.eGeneric);
        }
        m_book.beginEdit();
        SheetCache.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean z = false;
        // Anchors over the clipboard source are asked in turn. The first one that handles the
        // paste stops the loop, and the built-in copy is skipped.
        ObjectIterator.Iterator iterator = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        for (; !z && iterator.next(); z = ((PasteHandler) iterator.get()).onEditPasteSpecial(i, i1, i2, i3, s)) {
        }
        iterator.release();
        switch (clipboard.getMode()) {
            case 1:
                if (!z) {
                    copyRange(i, i1, i2, i3, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, s, false, true);
                }
                // The edit begun above is closed only on the mode 1 path.
                m_book.endEdit();
                return;
            default:
                throw new ElementBase();
        }
    }

    public boolean adjustPasteRange(CellRange2 wh) throws SheetException {
        SheetCache.Clipboard clipboard = m_book.m_cache.clipboard;
        if (clipboard.getMode() != 0) {
            // For a copy (mode 1), a target larger than the source is cut to a whole multiple of
            // the source size. For example, a 3-row source pasted into 10 rows fills 9 rows. A
            // smaller target is widened to the source size.
            int i = (clipboard.getRow2() - clipboard.getRow1()) + 1;
            int i1 = (clipboard.getCol2() - clipboard.getCol1()) + 1;
            if (wh.getNrRows() != i || wh.getNrCols() != i1) {
                int i2 = i;
                int i3 = i1;
                if (clipboard.getMode() == 1 && i < wh.getNrRows()) {
                    i2 = wh.getNrRows() - (wh.getNrRows() % i);
                }
                if (clipboard.getMode() == 1 && i1 < wh.getNrCols()) {
                    i3 = wh.getNrCols() - (wh.getNrCols() % i1);
                }
                // Rows run 0..1073741823 and columns 0..32767. A paste that would cross either
                // edge throws instead of being clipped.
                if (wh.getRow1() + i2 <= 1073741824 && wh.getCol1() + i3 <= 32768) {
                    wh.setRow2((wh.getRow1() + i2) - 1);
                    wh.setCol2((wh.getCol1() + i3) - 1);
                    return true;
                }
                throw new SheetException(SheetException.ePasteOverflowsSheet);
            }
        }
        // False when the clipboard is empty or the target already matches the source size; wh is
        // then unchanged.
        return false;
    }

    public boolean canEditPaste() {
        return m_book.m_cache.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        return m_book.m_cache.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }

    // True when every cell of the range, except the given position (if any), is empty.
    private boolean checkMultiSheetCellEdit(CellRange3 xh, CellPosition yh) {
        int row2 = xh.getRow2();
        int col1 = xh.getCol1();
        int col2 = xh.getCol2();
        for (int row1 = xh.getRow1(); row1 <= row2; row1++) {
            for (int i = col1; i <= col2; i++) {
                if (yh == null || row1 != yh.row || i != yh.col) {
                    FormattedCell cell = getCell(row1, i);
                    if (cell != null && !cell.isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean allCellsInRangeAreEmpty(CellRange3 xh) {
        return checkMultiSheetCellEdit(xh, null);
    }

    public boolean isLoneSingleCell(CellPosition yh) {
        // Checks the 3x3 block around the cell, clamped at the sheet edges, ignoring the cell
        // itself.
        int i2 = yh.row == 0 ? yh.row : yh.row - 1;
        int i4 = yh.col == 0 ? yh.col : yh.col - 1;
        int i5 = yh.row == 1073741823 ? yh.row : yh.row + 1;
        int i6 = yh.col == 32767 ? yh.col : yh.col + 1;
        return checkMultiSheetCellEdit(new CellRange2(i2, i4, i5, i6), yh);
    }

    public void growRange(CellRange2 wh, int i) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int row1 = wh.getRow1();
        int col1 = wh.getCol1();
        // The bottom and right edges are first pulled back to the last used row and column, unless
        // the range starts beyond them.
        int i1 = (wh.getRow2() <= lastRow || lastRow < row1) ? wh.getRow2() : lastRow;
        int i2 = (wh.getCol2() <= lastCol || lastCol < col1) ? wh.getCol2() : lastCol;
        int i3;
        do {
            i3 = 0;
            int i4 = row1;
            int i5 = col1;
            int i6 = i1;
            int i7 = i2;
            // Each pass scans a one-cell ring around the current range, clamped at the sheet
            // edges, corners included. A non-empty cell in the ring widens the range, and passes
            // repeat until one adds nothing. Rows with index below i are never scanned, so the
            // range does not grow upward past row i.
            for (int i8 = i4 <= i ? i : i4 - 1; i8 <= (i6 >= 1073741823 ? i6 : i6 + 1); i8++) {
                int i9 = i5 <= 0 ? 0 : i5 - 1;
                while (true) {
                    if (i9 > (i7 >= 32767 ? i7 : i7 + 1)) {
                        break;
                    }
                    if (i8 < row1 || i8 > i1 || i9 < col1 || i9 > i2) {
                        FormattedCell cell = getCell(i8, i9);
                        if (cell != null && !cell.isEmpty()) {
                            if (i8 < row1) {
                                row1 = i8;
                                i3 = 1;
                            } else if (i8 > i1) {
                                i1 = i8;
                                i3 = 1;
                            }
                            if (i9 < col1) {
                                col1 = i9;
                                i3 = 1;
                            } else if (i9 > i2) {
                                i2 = i9;
                                i3 = 1;
                            }
                        }
                    }
                    i9++;
                }
            }
        } while (i3 != 0);
        wh.setRow1(row1);
        wh.setCol1(col1);
        wh.setRow2(i1);
        wh.setCol2(i2);
    }

    /**
     * m_tmpArea is overwritten on every call.
     */
    RangeCopy areaOf(int i, int i1, int i2, int i3) {
        m_tmpArea.set(i, i1, i2, i3);
        return new RangeCopy(this, m_tmpArea);
    }

    public CellArea getRange(int i, int i1, int i2, int i3) {
        return areaOf(i, i1, i2, i3).getRangeAPI();
    }

    public AutoFilter getAutoFilter() {
        if (hasDataFilter()) {
            AutoFilter api = getDataFilter().getAPI();
            // A data filter with no filter set counts as no auto filter.
            if (api.getNumFilters() != 0) {
                return api;
            }
            return null;
        }
        return null;
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasDataFilter() && getDataFilter().isHidingData();
    }

    public void showAllData() throws LocalizedException {
        if (hasDataFilter()) {
            getDataFilter().showAll(true);
        }
    }

    public CellDecoration getCellDecoration(int i, int i1) {
        // The iterator is released on both the early return and the fall-through path.
        ObjectIterator.Iterator iterator = m_anchors.getIterator(null, i, i1, i, i1);
        while (iterator.next()) {
            CellDecoration cellDecoration = ((CellAnchor) iterator.get()).getCellDecoration();
            if (cellDecoration != null && cellDecoration.hit(i, i1)) {
                iterator.release();
                return cellDecoration;
            }
        }
        iterator.release();
        return null;
    }

    public void setAttentionFlag(RangeCopy ke, boolean z) {
        // Areas are walked from last to first. Rows stop at the sheet's last row and columns at
        // each row's last column. Only cells that already exist get the flag.
        int areaCount = ke.getAreaCount();
        while (true) {
            int i = areaCount;
            areaCount = i - 1;
            if (i > 0) {
                CellRange3 areaConst = ke.getAreaConst(areaCount);
                int min = Math.min(getLastRow(), areaConst.getRow2());
                int col1 = areaConst.getCol1();
                for (int row1 = areaConst.getRow1(); row1 <= min; row1++) {
                    int min2 = Math.min(getLastColForRow(row1), areaConst.getCol2());
                    for (int i2 = col1; i2 <= min2; i2++) {
                        FormattedCell cell = getCell(row1, i2);
                        if (cell != null) {
                            cell.setNeedsAttention(z);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    public void checkAnchors(int i, int i1, int i2, int i3) throws SheetException {
        checkAnchors(new CheckAnchorVisitor(), i, i1, i2, i3);
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, int i, int i1, int i2, int i3) throws SheetException {
        checkAnchors(checkAnchorVisitor, CellAnchor.Params.getClearParams((short) 6, this, i, i1, i2, i3));
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, CellAnchor.Params params) throws SheetException {
        ObjectIterator.Iterator iterator = m_anchors.getIterator(null, params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
        // A visitor that returns false ends the walk. The default visitor always returns true and
        // only touches anchors not fully inside the range.
        while (iterator.next() && checkAnchorVisitor.checkAnchor((CellAnchor) iterator.get(), params)) {
        }
        iterator.release();
    }

    public static CacheSheet createCacheSheet(Book ti) {
        CacheSheet cacheSheet = (new Worksheet(ti, -1, true)).new CacheSheet();
        cacheSheet.getSheet().initialize(true);
        cacheSheet.getSheet().setSheetType((short) 3);
        return cacheSheet;
    }

    void copyFrom(Worksheet mh, boolean z) {
        CopyOptions wb = new CopyOptions();
        this.m_book.m_copyHelper.onCopy(mh, this, null);
        String str = this.sheetName;
        // The name is saved and restored so copying does not take the source sheet's name.
        copy(mh, wb);
        this.sheetName = str;
        this.m_book.refreshAll();
        if (z) {
            this.m_book.getCalcEngine().checkSupBooks();
            Book book = mh.m_book;
            // The map is sized to the source book's sheet count. Only the source sheet's slot is
            // filled, mapping it to this sheet.
            Worksheet[] mhs = new Worksheet[book.getSheetCount()];
            mhs[mh.getSheetNumber()] = this;
            this.m_book.getCalcEngine().fixupCopySheets(book, this.m_book, mhs);
        }
    }

    public boolean isMatrixScriptInstance() {
        return this.checkNewArrayFormula;
    }

    public void setIsMatrixScriptInstance(boolean checkNewArrayFormula) {
        this.checkNewArrayFormula = checkNewArrayFormula;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return this.m_rowInfo.summaryBelow;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return this.m_colInfo.summaryBelow;
    }

    SheetView2 createViewInfo(ViewState jz) {
        SheetView2 qh = new SheetView2(this, jz);
        // A new view starts from the headless view's settings. Views are keyed by the ViewState
        // generation.
        qh.copyFrom(getHeadlessSheetViewInfo());
        return this.checkPartialChange.add2(qh);
    }

    void removeViewInfo(ViewState jz) {
        this.checkPartialChange.remove(this.checkPartialChange.get2(jz.getGeneration()));
    }

    SheetView2 findViewInfo(ViewState jz) {
        return this.checkPartialChange.get2(jz.getGeneration());
    }

    SheetView2 findViewInfoOrDefault(ViewState jz) {
        SheetView2 qh = this.checkPartialChange.get2(jz.getGeneration());
        // Falls back to the headless view when none is registered for this generation.
        return qh != null ? qh : getHeadlessSheetViewInfo();
    }

    void setCopyFlag(boolean z, ResourceLocator yi) {
        // yi is not used.
        this.copyInProgress = z;
    }

    void copyInfoFrom(Worksheet mh, CopyInfo ai) {
        mh.setDstCopy(this, ai);
        ShapeUtils.initCopyInfo(ai, mh.getDrawingImpl(), getDrawingImpl());
        this.m_rowInfo.copyFrom(mh.m_rowInfo);
        this.m_colInfo.copyFrom(mh.m_colInfo);
    }

    private class Fragmenter extends CellAnchor.Fragmenter {
        protected void finishFragments() {
            // The conditional format list is cleared only when anchors were queued for
            // fragmenting. The count is taken before the super call processes the queue.
            boolean z = fragmentCount() > 0;
            super.finishFragments();
            if (z) {
                Worksheet.this.m_conditionalFormatInfos.clear();
            }
        }

    }

    private class _Clear {
        int row1;
        int col1;
        int row2;
        int col2;
        boolean clear;
        short clearAnchorHits;
        short clearHits;
        boolean clearValue;
        boolean clearedCells;
        boolean createNewValueCells;
        private final CellAnchor.Fragmenter deleteAnchor;
        CellAnchor diesWithCells;
        CellAnchor.Params eAutoFilter;

        private void processAnchor(CellAnchor n_) throws SheetException {
            n_.checkPartialChange(this.eAutoFilter);
            // Only anchors that fragment on partial change are queued, and only for a clear that
            // touches cells.
            if (this.clearedCells && n_.fragmentOnPartialChange()) {
                this.deleteAnchor.addAnchor(n_);
            }
        }

        void execute() {
            int lastRow = this.row2;
            // Rows past the sheet's last row are not visited by the cell loop.
            if (lastRow > Worksheet.this.getRow2()) {
                lastRow = Worksheet.this.getRow2();
            }
            int rowsNeedFormat = 0;
            int colsNeedFormat = 0;
            int i = (this.clearHits & 1) != 0 ? 1 : 0;
            // During a copy that creates value cells, the default format is taken through getOrAdd
            // on the book's format table instead of used directly.
            CellStyle defaultFormat = this.createNewValueCells && Worksheet.this.copyInProgress ? Worksheet.this.m_book.m_formats.getOrAdd(Worksheet.this.m_book.getDefaultFormat()) : Worksheet.this.m_book.getDefaultFormat();
            // Column styles are reset directly only when the clear spans every row
            // (0..1073741823). Row styles are reset only when it spans every column (0..32767).
            // Any narrower span sets a flag so explicit cells are written below.
            if (i != 0) {
                if (this.row1 != 0 || this.row2 != 1073741823) {
                    colsNeedFormat = 1;
                } else {
                    Worksheet.this.m_colInfo.setRangeStyle(this.col1, this.col2, defaultFormat);
                }
                if (this.col1 != 0 || this.col2 != 32767) {
                    rowsNeedFormat = 1;
                } else {
                    Worksheet.this.m_rowInfo.setRangeStyle(this.row1, this.row2, defaultFormat);
                }
            }
            int newChangeCount = Worksheet.this.m_book.m_relatedBooks.getNewChangeCount();
            for (int i3 = this.row1; i3 <= lastRow; i3++) {
                if (this.clear) {
                    Worksheet.this.clearRow(i3);
                } else {
                    CellColumn ig = Worksheet.this.m_rows.get(i3);
                    if (ig != null) {
                        // With both low hit bits set, the whole column span is dropped in one
                        // call. This needs the plain default format or no value clear.
                        if ((this.clearHits & 3) == 3 && (defaultFormat == Worksheet.this.m_book.getDefaultFormat() || !this.clearValue)) {
                            ig.clear(this.col1, (this.col2 - this.col1) + 1);
                        } else {
                            int cell2 = ig.getCell2();
                            // Cells past the row's last cell are not visited.
                            if (cell2 > this.col2) {
                                cell2 = this.col2;
                            }
                            for (int i5 = this.col1; i5 <= cell2; i5++) {
                                FormattedCell bc = ig.m_cells[i5];
                                if (bc != null) {
                                    bc.setLastChangeCount(newChangeCount);
                                    // A format clear resets only the format here and keeps the
                                    // value.
                                    if ((this.clearHits & 1) != 0) {
                                        bc.setFormat(defaultFormat);
                                    } else {
                                        CellStyle format = bc.getFormat();
                                        // On a content-only clear, a cell with the default format
                                        // is removed. An extended cell is replaced by a new cell
                                        // that keeps only its format. Any other cell keeps its
                                        // format and loses its value.
                                        if (format == defaultFormat) {
                                            ig.clear(i5);
                                        } else if (bc.isExtendedCell()) {
                                            ig.clear(i5);
                                            ig.setCell(i5, bc = new FormattedCell(Worksheet.this, format));
                                        } else {
                                            bc.clearValue();
                                        }
                                    }
                                    // Runs on the replacement cell too, since bc was reassigned.
                                    bc.setHyperlinkFollowed(false);
                                }
                            }
                        }
                        Worksheet.this.m_rows.shrink(i3);
                    }
                }
            }
            if (this.clearValue) {
                if (rowsNeedFormat != 0) {
                    LineInfo rowInfo;
                    // Walks row runs: each getRowInfo result covers rows up to getLastRC, and the
                    // walk resumes after it. Runs whose style differs from the default get
                    // explicit default-format cells, cut at row2.
                    for (int i7 = this.row1; i7 <= this.row2; i7 = rowInfo.getLastRC() + 1) {
                        rowInfo = Worksheet.this.getRowInfo(i7);
                        if (rowInfo.getFormat() != defaultFormat) {
                            int lastRC = rowInfo.getLastRC();
                            if (lastRC > this.row2) {
                                lastRC = this.row2;
                            }
                            Worksheet.this.createNewValueCells(i7, this.col1, lastRC, this.col2, defaultFormat);
                        }
                    }
                }
                if (colsNeedFormat != 0) {
                    LineInfo colInfo;
                    // Same walk as above, over column runs.
                    for (int i8 = this.col1; i8 <= this.col2; i8 = colInfo.getLastRC() + 1) {
                        colInfo = Worksheet.this.getColInfo(i8);
                        if (colInfo.getFormat() != defaultFormat) {
                            int lastRC2 = colInfo.getLastRC();
                            if (lastRC2 > this.col2) {
                                lastRC2 = this.col2;
                            }
                            Worksheet.this.createNewValueCells(this.row1, i8, this.row2, lastRC2, defaultFormat);
                        }
                    }
                }
            }
            // Anchors chained in the constructor are deleted before fragments are finished and the
            // sheet shrinks.
            for (CellAnchor cellAnchor = this.diesWithCells; cellAnchor != null; cellAnchor = cellAnchor.getNextHit()) {
                cellAnchor.deleteAnchor(Worksheet.this, false);
            }
            this.deleteAnchor.finishFragments();
            Worksheet.this.shrink();
            Worksheet.this.m_book.m_relatedBooks.clearedCells();
            Worksheet.this.recalc2();
            Worksheet.this.m_book.notifyChanged();
            Worksheet.this.updateRows(this.row1, this.row2, false, true);
        }

        void finish() {
            // Drops the hit marks on the chained anchors and the clear parameters.
            AnchorSet.clearAnchorHits(this.diesWithCells);
            this.eAutoFilter = null;
        }

        /**
         * Builds the clear for rows i..i3 and columns i2..i4. When z3 is set, anchors in the range
         * are collected and checked first. Otherwise only checkLocked runs and finish() is
         * skipped.
         */
        _Clear(int i, int i2, int i3, int i4, boolean z, short s, short s2, boolean z2, boolean z3, boolean z4, boolean z5) throws ProtectionErrors, SheetException {
            this.deleteAnchor = new Fragmenter();
            this.row1 = i;
            this.col1 = i2;
            this.row2 = i3;
            this.col2 = i4;
            this.clear = z;
            this.clearAnchorHits = s;
            this.clearHits = s2;
            this.clearValue = z2;
            this.clearedCells = z3;
            this.createNewValueCells = z4;
            // A clear whose hit mask is exactly 1 adds flag 16384 to the anchor hit mask.
            if (this.clearHits == 1) {
                this.clearAnchorHits = (short) (this.clearAnchorHits | 16384);
            }
            boolean z6 = false;
            if (z3) {
                this.eAutoFilter = CellAnchor.Params.getClearParams(s2, Worksheet.this, i, i2, i3, i4);
                // Repeats while fragmenting still changes anchors that meet the range. Each pass
                // drops the previous hit chain, so the chain holds only anchors seen in the last
                // pass.
                do {
                    if (this.diesWithCells != null) {
                        this.diesWithCells.clearHits();
                        this.diesWithCells = null;
                    }
                    ObjectIterator.Iterator iterator = Worksheet.this.m_anchors.getIterator(null, i, i2, i3, i4);
                    while (iterator.next()) {
                        CellAnchor n_ = (CellAnchor) iterator.get();
                        // When createNewValueCells is set, auto-filter anchors are left alone.
                        if (!this.createNewValueCells || n_.getType() != CellAnchor.eAutoFilter) {
                            if (n_.isContainedBy(i, i2, i3, i4)) {
                                // With z5, contained anchors that move with cells are chained and
                                // checkDie is not called. Otherwise only anchors that die for this
                                // hit mask are checked and chained.
                                if (z5 ? n_.movesWithCells() : n_.diesWithCells(s2)) {
                                    if (!z5) {
                                        n_.checkDie(this.eAutoFilter);
                                    }
                                    n_.setNextHit(this.diesWithCells);
                                    this.diesWithCells = n_;
                                }
                            } else {
                                // Anchors that only partly overlap the range are never chained for
                                // deletion, only checked or queued for fragmenting.
                                processAnchor(n_);
                            }
                        }
                    }
                    iterator.release();
                } while (this.deleteAnchor.fragmentIntersecting(i, i2, i3, i4));
            } else {
                Worksheet.this.checkLocked(i, i2, i3, i4, s);
                z6 = true;
            }
            if (!z6) {
                finish();
            }
        }
    }
}
