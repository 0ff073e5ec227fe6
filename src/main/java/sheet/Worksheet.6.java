package sheet;

import java.util.Iterator;

import app.binary.CharBuffer;
import app.binary.CopyableObject2;
import app.binary.ElementBase;
import app.binary.LazyObjectHolder;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;
import app.paint.Font;
import app.paint.Palette;
import app.paint.RangeTree;
import link.Hyperlink;
import link.HyperlinkSet;
import pivot.PivotResources;
import pivot.PivotTable;
import pivot.PivotTable2;
import resource.IterationUtils;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker {
    private _CopyRange copyRange;
    public CellRange2 m_tmpArea = new CellRange2();
    CellStyle[] formats;
    int hyperlinkState;
    /**
     * Null means nothing is borrowed. borrowedRow and borrowedCol count only while this is set.
     */
    Worksheet borrowedSheet;
    int borrowedRow;
    int borrowedCol;
    /**
     * Nesting depth of open prepareFixups/fixupAnchors pairs.
     */
    private int fixupDepth;
    int sheetIndex2;
    public final Book m_book;
    int colCount;
    int sizingMode = 7;
    int defaultSize = 96;
    int dpiY = 96;
    private final DrawingClientImpl drawingClient = new DrawingClientImpl(null);
    int sheetIndex;
    private int anchorMask = 255;
    String codeName;
    public RowColumnList m_rowInfo;
    public RowColumnList m_colInfo;
    private final FormattedCell.Factory cellFactory = new FormattedCell.Factory();
    public final ChartHost.Array m_conditionalFormatInfos = new ChartHost.Array();
    private LazyObjectHolder editCutInfo;
    private SparseArray hyperlinks;
    private SparseArray dataRanges;
    private SparseArray pivotRanges;
    CellStyle topLeftHeaderStyle;
    CellStyle rowHeaderStyle;
    CellStyle colHeaderStyle;
    /**
     * Hyperlink cell format, created lazily by applyHyperlinkFormat.
     */
    CellFormat cellFormat;
    public final SparseArray m_shapes;
    public final HitUtil m_anchors;
    public final HitUtil m_anchorsEx;
    /**
     * While true, recalculation and linked-book invalidation requests are not passed to the book.
     */
    boolean updatesSuppressed;

    // Merge sort of the range [i0, i2); src and dest swap roles on each level, short runs use insertion sort.
    private void mergeSort(int[] src, int[] dest, int i0, int i2) {
        int len = i2 - i0;
        // Both arrays must hold the same values on entry. Short runs are sorted in dest directly,
        // and longer ones have their halves sorted into src and then merged back into dest.
        if (len < 7) {
            for (int p = i0; p < i2; ++p) {
                for (int q = p; q > i0 && compare(dest[q - 1], dest[q]) > 0; --q) {
                    int tmp = dest[q];
                    dest[q] = dest[q - 1];
                    dest[q - 1] = tmp;
                }
            }

        } else {
            int mid = (i0 + i2) / 2;
            mergeSort(dest, src, i0, mid);
            mergeSort(dest, src, mid, i2);
            // Both halves are already in order, so a plain copy replaces the merge.
            if (compare(src[mid - 1], src[mid]) <= 0) {
                System.arraycopy(src, i0, dest, i0, len);
            } else {
                int i = i0;
                int j = mid;

                for (int k = i0; k < i2; ++k) {
                    // The right element is taken only when strictly greater than the left, so
                    // equal keys keep their order and the sort is stable.
                    if (j < i2 && (i >= mid || compare(src[i], src[j]) > 0)) {
                        dest[k] = src[j++];
                    } else {
                        dest[k] = src[i++];
                    }
                }

            }
        }
    }

    void invalidateRecalcIfAllowed() {
        if (!updatesSuppressed) {
            m_book.invalidateRecalc();
        }

    }

    void recalc2() {
        if (!updatesSuppressed) {
            m_book.scheduleRecalc();
        }

    }

    /**
     * Unlike the methods above, this one ignores updatesSuppressed.
     */
    void invalidateDrawing() {
        m_book.invalidate(32768);
    }

    void invalidateSupBooksIfAllowed() {
        if (!updatesSuppressed) {
            m_book.invalidateSupBooks();
        }

    }

    void borrowFromFormula(String cs) throws LocalizedException {
        FormulaResult result = m_book.getCalcEngine().evaluate(cs, this, 0, 0, false, m_book.getGroup().getBasicLocaleInfo());
        // Only a single cell, either a cell reference or a 1x1 area, on a known sheet can be
        // borrowed. Its top-left corner is stored.
        if (!result.isCell() && (!result.isArea() || result.getRowCount() != 1 || result.getColCount() != 1) || result.getSheet() == null) {
            throwF1BadArgument();
        } else {
            this.borrowedSheet = result.getSheet();
            this.borrowedRow = result.getRow1();
            this.borrowedCol = result.getCol1();
        }
    }

    void clearBorrowed() {
        // Row and column are left as they were. They mean nothing while borrowedSheet is null.
        this.borrowedSheet = null;
    }

    public CellStyle getTopLeftHeaderFormat() {
        return topLeftHeaderStyle;
    }

    public CellStyle getRowHeaderFormat() {
        return rowHeaderStyle;
    }

    public CellStyle getColHeaderFormat() {
        return colHeaderStyle;
    }

    public CellRange2 getMergedCell(int row, int col) {
        return (CellRange2)m_anchors.findItem(row, col, CellAnchor.eMergedCell);
    }

    public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean repaintRows) {
        int i;
        int j;
        for(i = row1; i <= row2; ++i) {
            for(j = col1; j <= col2; ++j) {
                FormattedCell mc = getCell(i, j);
                // Missing cells are created so that every cell in the range carries the merged
                // format.
                if (mc == null) {
                    mc = newCell(i, j, false, true, false);
                }

                mc.m_format = m_book.m_formats.getMergedFormat(mc.m_format, true);
            }
        }

        (new MergedCellRange(this, row1, col1, row2, col2)).insertAnchor(this, false);
        if (repaintRows) {
            updateRows(row1, col1, row2, col2, false, false);
        }

    }

    public boolean hasMergedCells() {
        // These are the same row and column limits that editPaste checks against.
        return hasMergedCells(0, 0, 1073741823, 32767);
    }

    public boolean hasMergedCells(int row1, int col1, int row2, int col2) {
        return m_anchors.findItem(row1, col1, row2, col2, CellAnchor.eMergedCell) != null;
    }

    public RangeTree.Iterator getMergedCellsIterator() {
        return m_anchors.getIterator(CellAnchor.eMergedCell);
    }

    public RangeTree.Iterator getMergedCellsIterator(int row1, int col1, int row2, int col2) {
        return m_anchors.getIterator(CellAnchor.eMergedCell, row1, col1, row2, col2);
    }

    public void addConditionalFormatInfo(ChartHost tcfi) {
        m_conditionalFormatInfos.add(tcfi);
    }

    public ChartHost getConditionalFormatInfo(int i) {
        return m_conditionalFormatInfos.get(i);
    }

    public ChartHost getConditionalFormatInfo(CellRange3 ra) {
        int cfc = getConditionalFormatInfoCount();

        for(int i = 0; i < cfc; ++i) {
            ChartHost cfi = getConditionalFormatInfo(i);
            // The first entry that applies is returned. Null is returned if none applies.
            if (cfi.appliesTo(ra)) {
                return cfi;
            }
        }

        return null;
    }

    public int getConditionalFormatInfoCount() {
        return m_conditionalFormatInfos.getSize();
    }

    void updateConditionalAreas(ChartHost cf, boolean affectFP) {
        for(int i = cf.getAreaCount(); i-- > 0; ) {
            CellRange3 ra = cf.getAreaConst(i);
            updateRows(ra.getRow1(), ra.getRow2(), false, false, affectFP);
        }
    }

    public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String s, int style, String tip, boolean rescan, boolean autoCoalesce) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        SheetBounds.checkRowsAndCols(row1, col1, row2, col2);
        // Bounds are checked first, so bad rows or columns fail before the link text or style is
        // looked at.
        if (s != null && s.length() >= 1 && style >= -1 && style <= 5) {
            // Styles 3 and 4 need a link from which a file name can be taken.
            if ((style == 3 || style == 4) && Hyperlink.getFileName(s) == null) {
                throw new SheetErrors(SheetErrors.eGeneric);
            } else {
                Hyperlink h = new Hyperlink(this, row1, col1, row2, col2, style, s, tip);
                insertHyperlink(h, autoCoalesce);
                if (rescan) {
                    applyHyperlinkFormat(row1, col1, row2, col2);
                }

                return h;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String s, int style, String tip) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        return this.addHyperlink(row1, col1, row2, col2, s, style, tip, true, false);
    }

    public int getHyperlinkCount() {
        return hyperlinks.getSize();
    }

    public Hyperlink getHyperlink(int i) {
        return (Hyperlink)hyperlinks.getObject(i);
    }

    public HyperlinkTarget[] getHyperlinks() {
        HyperlinkTarget[] aHyperlinkTargets = null;
        int cHyperlinks = getHyperlinkCount();
        // Null, not an empty array, is returned when there are no links.
        if (cHyperlinks > 0) {
            aHyperlinkTargets = new HyperlinkTarget[cHyperlinks];

            for(int i = 0; i < cHyperlinks; ++i) {
                aHyperlinkTargets[i] = getHyperlink(i).getAPI();
            }
        }

        return aHyperlinkTargets;
    }

    public HyperlinkSet getHyperlinks(int row1, int col1, int row2, int col2) {
        return HyperlinkSet.getHyperlinks(this, row1, col1, row2, col2);
    }

    public HyperlinkSet getHyperlinks(CellRange3 ra) {
        return this.getHyperlinks(ra.getRow1(), ra.getCol1(), ra.getRow2(), ra.getCol2());
    }

    private void removeHyperlinksInArea(boolean keep, final int row1, final int col1, final int row2, final int col2) {
        Iterator workIt = IterationUtils.select(this.hyperlinks.iterator(), new IterationUtils.Selector() {
            public boolean select(Object obj) {
                return ((Hyperlink)obj).getBounds().intersects(row1, col1, row2, col2);
            }
        });
        CellRange2 ra = new CellRange2(row1, col1, row2, col2);

        while(workIt.hasNext()) {
            Hyperlink h = (Hyperlink)workIt.next();
            this.removeHyperlink(h);
            if (keep) {
                // re-add the parts of the hyperlink that lie outside the removed area
                RegionList rl = new RegionList(h.getBounds());
                rl.subtract(ra);
                int cAreas = rl.getAreaCount();

                for(int i = 0; i < cAreas; ++i) {
                    CellRange2 ra2 = rl.getArea(i);

                    // Each piece is re-added with formatting applied and without coalescing. A
                    // piece whose add throws LocalizedException is skipped.
                    try {
                        this.addHyperlink(ra2.getRow1(), ra2.getCol1(), ra2.getRow2(), ra2.getCol2(), h.getLinkString(), h.getType(), h.getToolTipString());
                    } catch (LocalizedException e) {
                        //don't do anything else
                    }
                }
            } else {
                // Without keep, the link's cell anchor is deleted as well.
                h.getAnchor().deleteAnchor(this, false);
            }
        }

    }

    public void removeHyperlinks(boolean keep, CellRange3 ra) {
        this.removeHyperlinksInArea(keep, ra.getRow1(), ra.getCol1(), ra.getRow2(), ra.getCol2());
    }

    public void removeHyperlink(Hyperlink h) {
        // Removing a link that is not stored does nothing.
        if (this.hyperlinks.find(h) >= 0) {
            this.hyperlinks.remove(h);
        }

    }

    private void insertHyperlink(Hyperlink h2, boolean autoCoalesce) {
        if (autoCoalesce) {
            // merge the new hyperlink with equal ones when their areas coalesce
            final Hyperlink h1 = h2;
            Iterator workIt = IterationUtils.select(this.hyperlinks.iterator(), new IterationUtils.Selector() {
                public boolean select(Object obj) {
                    return h1.equals((Hyperlink)obj);
                }
            });
            RegionList rl = new RegionList(h1.getBounds());

            while(workIt.hasNext()) {
                rl.add(((Hyperlink)workIt.next()).getBounds());
            }

            int cAreas1 = rl.getAreaCount();
            RegionList rl2 = (RegionList)rl.clone(new CopyOptions());
            rl2.coalesce();
            int cAreas2 = rl2.getAreaCount();
            // Equal counts mean no two areas merged, so nothing is rewritten and h2 is inserted as
            // given. Otherwise h2 is cleared and only the merged pieces are added.
            if (cAreas1 != cAreas2) {
                h2 = null;

                for(int i = 0; i < cAreas1; ++i) {
                    CellRange2 ra = rl.getArea(i);
                    // An original area that is still present unchanged after coalescing is taken
                    // out of rl2 so it is not added twice. Any other original area was merged into
                    // a bigger one, so the links on it are removed and rebuilt from rl2 below.
                    if (rl2.containsExact((CellRange3)ra)) {
                        rl2.subtractArea(ra, true);
                    } else {
                        this.removeHyperlinks(false, ra);
                    }
                }

                cAreas2 = rl2.getAreaCount();

                for(int i = 0; i < cAreas2; ++i) {
                    CellRange2 ra2 = rl2.getArea(i);

                    try {
                        this.addHyperlink(ra2.getRow1(), ra2.getCol1(), ra2.getRow2(), ra2.getCol2(), h1.getLinkString(), h1.getType(), h1.getToolTipString());
                    } catch (LocalizedException e) {
                        //don't do anything else
                    }
                }
            }
        }

        // Every link that overlaps h2 is removed whole, not trimmed, so h2 replaces all links it
        // touches.
        if (h2 != null) {
            this.removeHyperlinks(false, h2.getBounds());
            this.hyperlinks.add(h2);
        }

    }

    public void addHyperlink(Hyperlink h2) {
        this.insertHyperlink(h2, false);
    }

    // Gives the cells the underlined hyperlink font.
    private void applyHyperlinkFormat(int row1, int col1, int row2, int col2) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        // Built once per sheet and reused for every later hyperlink.
        if (this.cellFormat == null) {
            Font f = new Font(m_book.getGroup());
            f.copy(m_book.getDefaultFont());
            Palette p = m_book.getPalette();
            f.m_nPalIndex = p.getNearestPaletteIndex(p.getRGB(64), 8);
            f.m_bUnderline = true;
            this.cellFormat = new CellFormat(m_book);
            // Only the font is marked used, so the rest of each cell's format is left alone.
            this.cellFormat.setAllUsed(false);
            this.cellFormat.setFont(f);
        }

        this.cellFormat.setCellFormats(this, row1, col1, row2, col2);
    }

    public void setSizingInfo(int sizeMode, int defaultSize, int dpi) {
        this.sizingMode = sizeMode;
        this.defaultSize = defaultSize;
        this.dpiY = dpi;
    }

    void prepareFixups(boolean ref, boolean delete, int index, int count) throws ErrorTypes {
        // Only the outermost of nested calls prepares anchors. Each call must be paired with one
        // fixupAnchors call, which takes the depth back down.
        if (this.fixupDepth == 0) {
            RangeTree.Iterator it = m_anchors.getIterator(null, index, count, 1073741824, 32768);

            while(it.next()) {
                CellAnchor ca = (CellAnchor)it.get();
                // Only floating anchors that do not size with cells for this kind of change are
                // prepared. The others follow the cells on their own.
                if (ca.floatsOverCells() && (ref && !ca.sizesWithCells(false) || delete && !ca.sizesWithCells(true))) {
                    ca.prepareForFixup(ref, delete, index, count);
                }
            }

            it.release();
        }

        ++this.fixupDepth;
    }

    void fixupAnchors(boolean ref, boolean delete, int index, int count) {
        // The work is done only when the outermost pair closes, after all nested changes are in
        // place.
        if (this.fixupDepth == 1) {
            RangeTree.VolatileIterator it = this.m_anchors.getVolatileIterator(null, count, index, 32767L, 1073741823L);
            CellAnchor ca = null;

            while(it.next()) {
                ca = (CellAnchor)it.get();
                if (ca.floatsOverCells() && (ref && !ca.sizesWithCells(false) || delete && !ca.sizesWithCells(true))) {
                    // The anchor leaves the range tree before its bounds change and is put back
                    // afterwards, so the tree is keyed by the new bounds.
                    m_anchors.delete(ca);
                    ca.fixup(ref, delete, index, count);
                    this.m_anchors.insert(ca);
                }
            }
        }

        --this.fixupDepth;
    }

    public void pixelsToRange(FineRange fra, long x1, long y1, long x2, long y2) {
        // Each call overwrites resultRow and resultOffset, so they are read right after it.
        // Columns reuse the same fields.
        this.m_rowInfo.calcRCFromLPosPixels(y1);
        fra.setRow1(this.m_rowInfo.resultRow);
        // Offsets are narrowed to short.
        fra.m_nR1 = (short)this.m_rowInfo.resultOffset;
        this.m_rowInfo.calcRCFromLPosPixels(y2);
        fra.setRow2(this.m_rowInfo.resultRow);
        fra.m_nR2 = (short)this.m_rowInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosPixels(x1);
        fra.setCol1(this.m_colInfo.resultRow);
        fra.m_nC1 = (short)this.m_colInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosPixels(x2);
        fra.setCol2(this.m_colInfo.resultRow);
        fra.m_nC2 = (short)this.m_colInfo.resultOffset;
    }

    public void emusToRange(FineRange ra, long x1, long y1, long x2, long y2) {
        // 635 EMUs make one twip
        x1 = (long)(x1 / 635L + 0.5);
        x2 = (long)(x2 / 635L + 0.5);
        y1 = (long)(y1 / 635L + 0.5);
        y2 = (long)(y2 / 635L + 0.5);
        this.m_rowInfo.calcRCFromLPosTwips(y1);
        ra.setRow1(this.m_rowInfo.resultRow);
        ra.m_nR1 = (short)this.m_rowInfo.resultOffset;
        this.m_rowInfo.calcRCFromLPosTwips(y2);
        ra.setRow2(this.m_rowInfo.resultRow);
        ra.m_nR2 = (short)this.m_rowInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosTwips(x1);
        ra.setCol1(this.m_colInfo.resultRow);
        ra.m_nC1 = (short)this.m_colInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosTwips(x2);
        ra.setCol2(this.m_colInfo.resultRow);
        ra.m_nC2 = (short)this.m_colInfo.resultOffset;
    }

    public ShapeImpl getShape(int nIndex) {
        return (ShapeImpl)this.m_shapes.getObject(nIndex);
    }

    public void rcVisibilityChanged() {
        if (this.hasDrawing()) {
            ShapeSheet dwg = this.getDrawingImpl();

            for(int i = 0; i < dwg.getShapeCount(); ++i) {
                ShapeImpl shape = dwg.getShapeImpl(i);
                if (shape instanceof SheetObject) {
                    SheetObject so = (SheetObject)shape;
                    so.clearState();
                }
            }
        }

    }

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws LocalizedException {
        return this.getCellFormat(new CellRange2(row1, col1, row2, col2));
    }

    public CellFormat getCellFormat(CellRange3 ra) throws LocalizedException {
        return m_book.getCellFormat(sheetIndex, ra.getRow1(), ra.getCol1(), sheetIndex, ra.getRow2(), ra.getCol2());
    }

    public ChartImpl getChartSheetFcChartImpl() {
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                // Any failure here, including a first shape that is not a chart, gives null.
                return (ChartImpl)this.getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public int getDataRangeCount() {
        return this.dataRanges.getSize();
    }

    public void addPivotRange(PivotTable2 pr) {
        this.pivotRanges.add(pr);
    }

    public void removePivotRange(PivotTable2 pr) {
        this.pivotRanges.remove(pr);
    }

    public PivotTable2 getPivotRangeImpl(int i) {
        return (PivotTable2)this.pivotRanges.getObject(i);
    }

    public PivotTable2 getPivotRangeImpl(CharBuffer targetName) {
        if (targetName == null) {
            return null;
        } else {
            // Names match without regard to case, searching from the last range. A null name finds
            // nothing.
            for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
                PivotTable2 pr = (PivotTable2)this.pivotRanges.getObject(i);
                if (pr.getName().equalsIgnoreCase(targetName)) {
                    return pr;
                }
            }

            return null;
        }
    }

    public PivotTable getPivotRange(int i) {
        return this.getPivotRangeImpl(i).getAPI();
    }

    public int getPivotRangeCount() {
        return this.pivotRanges.getSize();
    }

    public PivotTable2 getPivotRange(CellRange3 ra) {
        // An anchored pivot range wins. Only then are page areas searched, from the last range.
        PivotTable2 pr = PivotTable2.fromAnchor((CellAnchor)m_anchors.findItem(ra, CellAnchor.ePivotRange));
        if (pr != null) {
            return pr;
        } else {
            for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
                pr = (PivotTable2)this.pivotRanges.getObject(i);
                if (pr.pageAreaContains(ra)) {
                    return pr;
                }
            }

            return null;
        }
    }

    public PivotTable2 getPivotRange(Refreshable src) {
        for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
            PivotTable2 pr = (PivotTable2)this.pivotRanges.getObject(i);
            if (pr.isUsing(src)) {
                return pr;
            }
        }

        return null;
    }

    public void getPivotRanges(SparseArray target) {
        // Appends in reverse storage order and does not clear target first.
        for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
            target.add((PivotTable2)this.pivotRanges.getObject(i));
        }

    }

    public CharBuffer getPivotRangeDefaultName(CharBuffer src) {
        // A free src is returned as the same object. A null or taken src gets a generated name.
        if (src != null && this.getPivotRangeImpl(src) == null) {
            return src;
        } else {
            PivotResources pivotResources = PivotResources.getResources(this.getBook().getGroup());
            CharBuffer base = new CharBuffer(pivotResources.getString(1073741825));
            CharBuffer tmp = new CharBuffer(base);
            int i = 1;

            // Counts up from 1 until a name is free: with X1 and X2 taken, X3 is returned.
            do {
                tmp.copy(base);
                tmp.append(i++);
            } while(this.getPivotRangeImpl(tmp) != null);

            return tmp;
        }
    }

    public void editCopy(int row1, int col1, int row2, int col2) throws ErrorTypes {
        RangeTree.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginEdit();
        CellAnchor.Params editCopyParams = CellAnchor.Params.getEditCopyParams(this, row1, col1, row2, col2);

        while(it.next()) {
            CellAnchor ca = (CellAnchor)it.get();
            // Anchors wholly inside the range are checked only if they copy with cells. Anchors
            // that stick out are checked as partial changes.
            if (ca.isContainedBy(row1, col1, row2, col2)) {
                if (ca.copiesWithCells((short)7)) {
                    ca.checkEditCopy(editCopyParams);
                }
            } else {
                ca.checkPartialChange(editCopyParams);
            }
        }

        m_book.m_cache.clipboard.copy(this, row1, col1, row2, col2);
        m_book.endEdit();
        it.release();
    }

    public void editCut(int row1, int col1, int row2, int col2) throws ErrorTypes, LocalizedException {
        RangeTree.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginEdit();
        // Protection is checked before any anchor, so a locked range fails before any anchor check
        // runs.
        this.checkLocked(row1, col1, row2, col2, (short)15);
        CellAnchor.Params editCutParams = CellAnchor.Params.getEditCutParams(this, row1, col1, row2, col2);

        while(it.next()) {
            CellAnchor ca = (CellAnchor)it.get();
            if (ca.isContainedBy(row1, col1, row2, col2)) {
                if (ca.movesWithCells()) {
                    ca.checkEditCut(editCutParams);
                }
            } else {
                ca.checkPartialChange(editCutParams);
            }
        }

        m_book.m_cache.clipboard.cut(this, row1, col1, row2, col2);
        m_book.endEdit();
        it.release();
    }

    public void editPaste(int row1, int col1, int row2, int col2, boolean abort) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        m_book.beginEdit();
        SheetCache.Clipboard c = m_book.m_cache.clipboard;
        boolean skip = false;
        RangeTree.Iterator it = m_anchorsEx.getIterator(null, c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2());

        // The first anchor over the source area that returns true vetoes the paste. Later anchors
        // are not asked.
        while(!skip && it.next()) {
            AnchorChecker obj = (AnchorChecker)it.get();
            skip = obj.onEditPaste(row1, col1, row2, col2, abort);
        }

        it.release();
        switch(c.getMode()) {
            case 1:
                if (!skip) {
                    // A paste onto the same sheet that overlaps its own source without matching it
                    // exactly still copies, but then drops the clipboard.
                    if (!abort && c.getSheet() == this) {
                        m_tmpArea.set(row1, col1, row2, col2);
                        if (!m_tmpArea.equals(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2())) {
                            abort = m_tmpArea.intersects(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2());
                        }
                    }

                    this.copyRange(row1, col1, row2, col2, c.getSheet(), c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), true, (short)7, false, true);
                }

                // Without an abort the clipboard stays filled, so the same copy can be pasted
                // again.
                if (abort) {
                    c.cancel();
                }
                break;
            case 2:
                if (!skip) {
                    if (c.getSheet() == this) {
                        // The destination is checked with the clipboard's size, not with
                        // row2/col2. For example, clipboard rows 5..7 pasted at row 10 check rows
                        // 10..12.
                        this.checkLocked(row1, col1, row1 + c.getNrRows() - 1, col1 + c.getNrCols() - 1, (short)15);
                        this.move(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), row1 - c.getRow1(), col1 - c.getCol1(), false, false, true, true, 0);
                    } else {
                        // Destination end keeps the source size. Rows 5..7 pasted at row 10 end at
                        // row 12, which must stay within the sheet limits.
                        int newRow2 = c.getRow2() - c.getRow1() + row1;
                        int newCol2 = c.getCol2() - c.getCol1() + col1;
                        if (newRow2 <= 1073741823 && newCol2 <= 32767) {
                            this.copyRange(row1, col1, newRow2, newCol2, c.getSheet(), c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), false, (short)7, true, true);
                            c.getSheet().clearRange(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), false, (short)0, (short)7, false, true, true, true);
                        } else {
                            throw new ErrorTypes(ErrorTypes.ePasteOverflowsSheet);
                        }
                    }
                }

                // A move is used once: the clipboard is cleared even when the paste was vetoed.
                c.cancel();
                break;
            default:
                throw new ElementBase();
        }

        m_book.endEdit();
    }
}
