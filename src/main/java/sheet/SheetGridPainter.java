/*
 * Paints one pane of a worksheet: headers, outline brackets and buttons, cell fills, cell text,
 * borders, the selection and the copied-range frame. It also converts between cell ranges and
 * pixel positions for drawing objects. The row and column layouts in m_rowList and m_colList map
 * visible indexes to sheet indexes and pixel spans, and nearly every method reads them. A caller
 * attaches the sheet, then a DrawContext, paints or queries geometry, then detaches the graphics.
 * paintSheet refreshes the layouts and paintInfo, seeds a BorderGrid with gridlines, and calls
 * paintArea once for each frozen or scrolling quadrant; paintArea runs paintRow per row, and the
 * collected borders are drawn afterwards. When the worksheet is a chart sheet, painting and most
 * geometry calls go to the inner ChartSheetPainter instead.
 */
package sheet;

import app.drawing.ClientAnchor;
import app.drawing.DrawingClient;
import app.drawing.ShapeImpl;
import app.drawing.Legend;

import app.paint.Bounds;
import app.paint.BorderGrid;
import app.paint.CellBorder;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.LongRect;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.Point2;
import app.paint.Region;
import app.paint.RichText;
import app.paint.Size;
import app.paint.TextLayoutInfo;

import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CellValue;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LockGroup;

import pivot.PivotPreferences;
import pivot.PivotTable2;

import view.AbstractComponent;

import util.MathUtil;

/**
 * Implements DrawingClient so drawing objects can turn their cell anchors into pane pixels and
 * back; most of these callbacks first test isChartSheet and hand off to chartPainter.
 */
public class SheetGridPainter implements DrawingClient
{
    /** logical pixels per inch, x */
    int pixPerInchX;

    /** logical pixels per inch, y */
    int pixPerInchY;

    /** scaled pixels per inch, x */
    int pixPerDevX;

    /** scaled pixels per inch, y */
    int pixPerDevY;

    /** border width x */
    int borderWidthX;

    /** border width y */
    int borderWidthY;

    /** half border width x */
    int halfBorderX;

    /** half border width y */
    int halfBorderY;

    /**
     * attach fills these references and palette; viewInfo is the worksheet's view record for
     * sheetInfo and supplies pane limits, scale, colours and display switches.
     */
    Workbook book;
    Worksheet worksheet;
    SheetView2 viewInfo;
    BookView sheetInfo;
    /**
     * May be null: the scroll callbacks, updateRowCount and getTextLayoutInfo test for that, while
     * paintSheet, the selection code and markPivotRanges use it directly.
     */
    BookView2 bookView;
    /**
     * Used to work out the followed-hyperlink colour in paintRow and passed to both
     * BorderGrid.paint calls.
     */
    Palette palette;

    /** paint without colors and fills */
    boolean monochrome;

    /** document bounds have to be recalculated */
    boolean docBoundsDirty;

    /**
     * Copied in attachGraphics from the print settings when usePrintInfo is set, otherwise from
     * the view settings, so they reflect the source current when the graphics were attached.
     */
    boolean showGridLines;
    boolean showColHeading;
    boolean showRowHeading;

    /** take the display settings from the print info */
    boolean usePrintInfo;

    /**
     * Checked between cells in paintRow, between rows in paintArea and in the row-header loop of
     * paintSheet, so a paint can stop partway.
     */
    boolean cancelled;

    /**
     * Zoom in percent taken from viewInfo in attach; updateMetrics applies it to the device
     * resolution, applyFont to every font and paintOutline to the outline font height.
     */
    int scale;

    /**
     * Pane rectangle in pixels; setBounds keeps its left and top equal to the layouts' baseSize
     * and its right and bottom equal to their visibleEnd.
     */
    ObjectBounds rect;
    /**
     * Scratch rectangle shared by selection, clipboard and drop-range painting; its contents do
     * not carry over between calls.
     */
    ObjectBounds tmpRect;
    /**
     * Scratch region rebuilt from scratch by each selection, clipboard or drop-range inversion
     * before gc.invert uses it.
     */
    Region region;
    RegionList regionList;

    /**
     * Size tables per row and per column, set up in updateMetrics for the current resolution; the
     * overflow and border scans treat a scaledSize of 0 as a line to skip.
     */
    ColumnMetrics rowMetrics;
    ColumnMetrics colMetrics;

    /**
     * Layouts of the visible rows and columns: for both axes cells[i].firstCol is the sheet index
     * and firstRow..lastRow the pixel span, while lastCol carries the outline level used by
     * paintOutline.
     */
    public SheetLayout m_rowList;
    public SheetLayout m_colList;

    /**
     * Only valid between attachGraphics and detachGraphics; every paint and metrics method
     * dereferences it.
     */
    DrawContext gc;

    /**
     * Shared formatting buffer: each cell, header label and outline number is formatted into it
     * and drawn before the next one overwrites it.
     */
    FormattedNumberBuffer textBuffer;
    /**
     * Receives the pixel and index ranges from prepareSheetViewInfo in invalidateRows.
     */
    RangeBounds rangeBounds;

    /**
     * Border styles per visible cell edge, indexed [row][col]; the X arrays hold vertical edges,
     * where col + 1 is a cell's right edge, and the Y arrays horizontal edges, where row + 1 is
     * its bottom; negative styles are default gridlines, which fills and pivot ranges clear.
     */
    BorderGrid borders = new BorderGrid();
    /**
     * Second grid drawn over borders, carrying limit lines, frozen-pane lines and pivot-range
     * frames; paintArea draws it only when its overlay argument or markPivotRanges says something
     * was set.
     */
    BorderGrid overlayBorders = new BorderGrid();

    /**
     * Refreshed on every getTextLayoutInfo call rather than cached.
     */
    TextLayoutInfo textLayoutInfo;

    /**
     * Pane number; bits 0 and 1 are tested separately by isSplitActive, updateRowCount and
     * paintSheet, and the default constructor uses 3.
     */
    int pane;

    /** sheet view's active pane is this pane */
    boolean paneActive;

    /**
     * Singly linked snapshot list of formula cells chained through parent: changeHead is the first
     * node, changeTail the node last written and changeNext the next node to overwrite, so nodes
     * are reused between recording passes.
     */
    LayoutNode changeHead;
    LayoutNode changeTail;
    LayoutNode changeNext;

    /**
     * Stands in for all grid logic when the worksheet is a chart sheet; being an inner class it
     * reads rect, gc, viewInfo and bookView of this painter.
     */
    ChartSheetPainter chartPainter = new ChartSheetPainter();

    /**
     * Set in attach only for non-chart sheets; markPivotRanges reads it to decide whether pivot
     * frames are shown.
     */
    private PivotPreferences pivotPreferences;
    /**
     * Created on first use in hideGridlines and reused for each intersection test.
     */
    private CellRange2 tmpRange;
    private AbstractComponent component;
    /**
     * Scratch rectangles used by paintRow for the current row, cell, text position, clip and
     * measurement; each cell overwrites them.
     */
    private ObjectBounds rowRect = new ObjectBounds();
    private ObjectBounds cellRect = new ObjectBounds();
    private ObjectBounds textRect = new ObjectBounds();
    private Size textExtent = new Size();
    private Size partExtent = new Size();
    private ObjectBounds clipRect = new ObjectBounds();
    private ObjectBounds measureRect = new ObjectBounds();

    /**
     * Holds a copy of a merged range's top-left cell while paintRow draws that range, so the
     * entries array is left untouched.
     */
    CellData mergedData = new CellData();
    /**
     * Clip rectangle of the quadrant paintArea is drawing, widened when printing.
     */
    ObjectBounds paneClip = new ObjectBounds();
    ObjectBounds spareRect = new ObjectBounds();
    ObjectBounds headerRect = new ObjectBounds();
    /**
     * Per-visible-cell data from bookView.getPaintInfo: row segments of CellData, formula-display
     * flags, header and selection states; updatePaintInfo refreshes it before each paintSheet.
     */
    PaintInfo paintInfo = new PaintInfo();

    /**
     * Shared outline-label font; paintOutline builds a resized copy when scale is not 100, so this
     * instance itself is left as is.
     */
    static Font outlineFont = new Font((LockGroup) null, "SansSerif", 140, false, false);

    private ObjectBounds headerTextRect = new ObjectBounds();

    public ObjectBounds getRect() { return rect; }

    /**
     * Copies new pane bounds into rect and into each layout's start (baseSize) and end
     * (visibleEnd); the comparison first avoids re-laying out charts and axes when nothing moved.
     */
    void setBounds(Bounds bounds)
    {
        int right = bounds.right();
        int bottom = bounds.bottom();

        if (rect.left != bounds.x || rect.right != right || rect.top != bounds.y || rect.bottom != bottom)
        {
            // Chained assignment sets the column layout's start and the rectangle's left edge to
            // the same value in one step.
            m_colList.baseSize = rect.left = bounds.x;
            rect.right = right;
            m_colList.visibleEnd = right;
            m_rowList.baseSize = rect.top = bounds.y;
            rect.bottom = bottom;
            m_rowList.visibleEnd = bottom;

            // Any edge change means the chart and both axes must be recomputed for the new extent.
            invalidateLayout();
        }
    }

    void invalidateLayout()
    {
        // Marks the chart layout stale, which also asks the book view to redraw overlays, then
        // lets each axis rebuild only if it is already dirty.
        chartPainter.invalidate();
        m_rowList.refreshIfDirty();
        m_colList.refreshIfDirty();
    }

    SheetGridPainter()
    {
        // Without a pane number the painter uses pane 3, which makes isSplitActive true whenever
        // viewInfo is set.
        this(3);
    }

    SheetGridPainter(int nPane)
    {
        // The pane number must be stored before the metrics and layouts are built, since
        // ColumnMetrics receives it and the scroll callbacks read it later.
        pane = nPane;

        rowMetrics = new ColumnMetrics(nPane);
        colMetrics = new ColumnMetrics(nPane);

        // When the row layout scrolls, the new top row is written to the sheet view for this pane
        // and the scrollbars are told, bracketed by the book view's lock; the equality test skips
        // the write when the view already shows that row.
        m_rowList = new SheetLayout(new SheetLayout.RCModel()
        {
            @Override
            void setValue(int topRow)
            {
                super.setValue(topRow);

                if (SheetGridPainter.this.bookView == null)
                    return;

                SheetView2 info = SheetGridPainter.this.bookView.getSheetViewInfo();

                if (info.getTopRowInPane(SheetGridPainter.this.pane) == topRow)
                    return;

                // begin and end bracket the view update and scrollbar notice so they happen as one
                // locked step.
                SheetGridPainter.this.bookView.lock.begin();
                info.setTopRows(SheetGridPainter.this.pane, topRow);
                SheetGridPainter.this.bookView.notifyScrollbars();
                SheetGridPainter.this.bookView.lock.end();
            }
        });

        // Same as the row callback but for the left column; after a successful update it returns
        // immediately.
        m_colList = new SheetLayout(new SheetLayout.RCModel()
        {
            @Override
            void setValue(int leftCol)
            {
                super.setValue(leftCol);

                if (SheetGridPainter.this.bookView == null)
                    return;

                SheetView2 info = SheetGridPainter.this.bookView.getSheetViewInfo();

                if (SheetGridPainter.this.bookView != null && info.getLeftColInPane(SheetGridPainter.this.pane) != leftCol)
                {
                    SheetGridPainter.this.bookView.lock.begin();
                    info.setLeftCols(SheetGridPainter.this.pane, leftCol);
                    SheetGridPainter.this.bookView.notifyScrollbars();
                    SheetGridPainter.this.bookView.lock.end();
                    return;
                }
            }
        });

        rect = new ObjectBounds();
        tmpRect = new ObjectBounds();
        region = new Region();
        regionList = new RegionList();
        textBuffer = new FormattedNumberBuffer();
        rangeBounds = new RangeBounds();
    }

    SheetCache.Clipboard getClipboard()
    {
        // Reaches the clipboard through the Book cache, so book must be a Book instance.
        return ((Book) book).m_cache.clipboard;
    }

    /** attach base data */
    void attach(Worksheet pSheet, BookView pInfo, BookView2 pView,
                AbstractComponent pPane, boolean reset, boolean calcOnly)
    {
        // worksheet must be set first: book, the view record and the chart-sheet test below all
        // derive from it.
        worksheet = pSheet;
        book = pSheet.m_book;
        sheetInfo = pInfo;
        viewInfo = worksheet.findViewInfo(sheetInfo);
        bookView = pView;
        component = pPane;
        palette = book.getPalette();

        // Chart sheets keep no row or column layout, so everything below configures the grid axes
        // only.
        if (!isChartSheet())
        {
            // The row axis is capped at 1073741823 and the column axis at 32767, the same limits
            // at which mergeBottomBorders and mergeRightBorder stop scanning.
            m_rowList.initialize(this, true, reset, 1073741823, calcOnly);
            m_colList.initialize(this, false, reset, 32767, calcOnly);

            // When laying out for calculation only, display switches are read from the print
            // settings in attachGraphics.
            usePrintInfo = calcOnly;

            // Border widths start at one pixel; updateMetrics recomputes them from the device
            // resolution when printing.
            borderWidthX = 1;
            borderWidthY = 1;
            halfBorderX = 1;
            halfBorderY = 1;

            docBoundsDirty = false;
            monochrome = false;

            // Pane-specific frozen limits, maximum indexes and starting scroll positions come from
            // the view record for this pane.
            m_colList.setFrozenLimit(viewInfo.getMinCol(pane));
            m_rowList.setFrozenLimit(viewInfo.getMinRow(pane));
            m_colList.setMaxRow(viewInfo.getMaxCol(pane));
            m_rowList.setMaxRow(viewInfo.getMaxRow(pane));
            m_colList.setDirtyFrom(viewInfo.getLeftColInPane(pane));
            m_rowList.setDirtyFrom(viewInfo.getTopRowInPane(pane));
            scale = viewInfo.getScale();
            // Zeroing pixPerDevX makes the next attachGraphics see a different resolution from any
            // device reporting a nonzero value, so updateMetrics runs with the newly read scale.
            pixPerDevX = 0;

            // Pivot preferences are per workbook group and are only needed for grid sheets.
            pivotPreferences = PivotPreferences.getPreferences(book.getGroup());
        }
    }

    /** attach the graphics to paint on */
    void attachGraphics(DrawContext pGraph)
    {
        // Display switches follow the print settings when usePrintInfo is set; the casts require
        // both settings types to implement HeadingVisibility.
        ChartData settings = usePrintInfo ? worksheet.getPrintInfo() : viewInfo;
        showGridLines = ((HeadingVisibility) settings).isShowGridLines();
        showRowHeading = ((HeadingVisibility) settings).isShowRowHeading(pane);
        showColHeading = ((HeadingVisibility) settings).isShowColHeading(pane);

        gc = pGraph;

        // Rebuilds metrics when the stored scaled resolution differs from the device's; for
        // example a 96 dpi device at scale 100 gives pixPerDevX 96, matches, and skips the
        // rebuild.
        if (pixPerDevX != pGraph.getLogPixelsX())
            updateMetrics();
    }

    void detachGraphics()
    {
        // Clearing the font before dropping the context; no painting method may be called after
        // this until attachGraphics runs again.
        gc.setFont(null);
        gc = null;
    }

    void updateMetrics()
    {
        // Chart sheets lay out through ChartSheetPainter, so no grid metrics are needed.
        if (isChartSheet())
            return;

        pixPerInchX = gc.getLogPixelsX();
        pixPerInchY = gc.getLogPixelsY();
        // Scaled resolution rounded to nearest: 96 dpi at scale 125 gives (12000 + 50) / 100 =
        // 120.
        pixPerDevX = (pixPerInchX * scale + 50) / 100;
        pixPerDevY = (pixPerInchY * scale + 50) / 100;

        // Screen painting always uses one-pixel borders; only printing scales them.
        halfBorderY = 1;
        halfBorderX = 1;
        borderWidthY = 1;
        borderWidthX = 1;

        // Printed borders grow with resolution, each at least 1: a 600 dpi device at scale 100
        // gives border widths (600 + 36) / 72 = 8 and half borders (600 + 72) / 144 = 4.
        if (isPrinting())
        {
            if ((borderWidthX = (pixPerDevX + 36) / 72) == 0) borderWidthX++;
            if ((borderWidthY = (pixPerDevY + 36) / 72) == 0) borderWidthY++;

            if ((halfBorderX = (pixPerDevX + 72) / 144) == 0) halfBorderX++;
            if ((halfBorderY = (pixPerDevY + 72) / 144) == 0) halfBorderY++;
        }

        // The default font must be selected before measuring '0', whose width the metrics use for
        // column sizes.
        applyFont(book.getDefaultFont());

        int cx0 = gc.getTextExtentX('0');

        ChartData settings = isPrinting() ? worksheet.getPrintInfo() : viewInfo;

        // Both axes get the same resolution and '0' width; the boolean picks the row or column
        // variant and the print flag chooses print-specific sizing.
        rowMetrics.initialize(worksheet, viewInfo, (HeadingVisibility) settings, pixPerDevX, pixPerDevY, cx0, true, isPrinting());
        colMetrics.initialize(worksheet, viewInfo, (HeadingVisibility) settings, pixPerDevX, pixPerDevY, cx0, false, isPrinting());
    }

    private void applyFont(Font font)
    {
        // Every font goes through this so the zoom and scaled vertical resolution are applied
        // consistently.
        gc.setFont(font, scale, pixPerDevY);
    }

    /** stores the state of a formula cell so that later changes can be detected */
    private void recordChange(int row, int col, FormattedCell cell)
    {
        // Reuses nodes left from an earlier pass; only when the list runs out is a new node
        // created and linked after changeTail, or made the head when the list was empty.
        if (changeNext == null)
        {
            changeNext = new LayoutNode();

            if (changeTail != null)
                changeTail.parent = changeNext;
            else
                changeHead = changeNext;
        }

        // Cells that paintInfo flags as formula cells keep just their change counter; other cells
        // are copied whole so the compare pass can test equality.
        if (paintInfo.isFormulaCell(row, col) && cell.isFormula())
            changeNext.index = cell.getLastChangeCount();
        else
            changeNext.items.copy(cell);

        // changeNext moves on to the following node, which is null at the end of the list and
        // makes the next call allocate.
        changeTail = changeNext;
        changeNext = changeNext.parent;
    }

    /** returns the cell, or the top left cell of the merged range it belongs to */
    private FormattedCell getDisplayCell(int row, int col)
    {
        // Merged cells redirect to the top-left cell of their range, so every cell of a merge
        // reports the same content; a missing cell stays null.
        FormattedCell cell = worksheet.getCell(row, col);

        if (cell != null && cell.m_format.m_bMergeCells)
        {
            CellRange2 merged = worksheet.getMergedCell(row, col);
            cell = worksheet.getCell(merged.getRow1(), merged.getCol1());
        }

        return cell;
    }

    void invalidateRows(BookView2 pView, boolean compare, boolean rowsScrollable, boolean colsScrollable)
    {
        // Chart sheets have no cells to compare.
        if (isChartSheet())
            return;

        // With compare false, records a snapshot of each visible formula cell; with compare true,
        // walks the same cells in the same order, advancing node once per formula cell, and
        // invalidates the pixel span of rows whose formulas changed, widened for text spilling
        // into neighbours. Nothing happens until paintInfo is valid and the pane has positive
        // width and height.
        if (!paintInfo.isValid() || m_rowList.baseSize >= m_rowList.visibleEnd ||
            m_colList.baseSize >= m_colList.visibleEnd)
            return;

        LayoutNode node = changeHead;

        // Pointing changeNext back at the head makes a recording pass overwrite existing nodes
        // from the start.
        changeNext = changeHead;
        changeTail = null;

        // For rows, rangeBounds.row2 and col2 come back as the first and last visible row index.
        m_rowList.prepareSheetViewInfo(rangeBounds, 0, 1073741823, rowsScrollable);
        int firstRow = rangeBounds.row2;
        int lastRow = rangeBounds.col2;
        int lastSheetRow = worksheet.getLastRow();

        m_colList.prepareSheetViewInfo(rangeBounds, 0, 1073741823, colsScrollable);
        // For columns, row1 and col1 carry the pane's left and right pixel, row2 and col2 the
        // first and last visible column index.
        int leftPos = rangeBounds.row1;
        int rightPos = rangeBounds.col1;
        int firstCol = rangeBounds.row2;
        int lastCol = rangeBounds.col2;

        for (int row = firstRow; row <= lastRow; row++)
        {
            // The layout entry's firstCol field holds the sheet row number.
            int sheetRow = m_rowList.cells[row].firstCol;

            // The scan ends at the first visible row lying beyond the sheet's last row.
            if (sheetRow > lastSheetRow)
                return;

            int lastColForRow = worksheet.getLastColForRow(sheetRow);

            // A negative last column means the row holds no cells, so nothing in it can change.
            if (lastColForRow < 0)
                continue;

            boolean dirty = false;
            boolean spanning = false;
            // invalidLeft defaults to the pane's left pixel; invalidRight is set once a change is
            // found.
            int invalidLeft = leftPos;
            int invalidRight = 0;

            for (int col = firstCol; col <= lastCol; col++)
            {
                int sheetCol = m_colList.cells[col].firstCol;
                int textCol = sheetCol;
                FormattedCell cell = getDisplayCell(sheetRow, sheetCol);

                // text overflowing from a cell on the left
                scanLeft:
                {
                    // Only the first visible column looks left: an empty, non-merged cell there
                    // may show text overflowing from an earlier column, found by walking left past
                    // empty and zero-width columns, starting no further right than one past the
                    // row's last used column.
                    if ((cell == null || cell.isEmpty() && !cell.isExtendedCell() && !cell.m_format.m_bMergeCells)
                        && col == firstCol)
                    {
                        cell = null;

                        if (textCol > lastColForRow + 1)
                            textCol = lastColForRow + 1;

                        FormattedCell neighbour;

                        do
                        {
                            // Reaching column 0 without finding content means no text overflows in
                            // from the left.
                            if (--textCol < 0)
                                break scanLeft;

                            neighbour = getDisplayCell(sheetRow, textCol);
                        }
                        while (neighbour == null || neighbour.isEmpty() && !neighbour.isExtendedCell() ||
                               colMetrics.scaledSize(textCol) == 0);

                        // Only a neighbour whose format reports simple alignment is taken as the
                        // overflow source; otherwise cell stays null.
                        if (neighbour.getFormat().isSimpleAlignment())
                            cell = neighbour;
                    }
                }

                // text overflowing from a cell on the right
                scanRight:
                {
                    // The last visible column looks right the same way, stopping after the row's
                    // last used column.
                    if ((cell == null || cell.isEmpty() && !cell.isExtendedCell() && !cell.m_format.m_bMergeCells)
                        && col == lastCol)
                    {
                        cell = null;
                        textCol = sheetCol;

                        FormattedCell neighbour;

                        do
                        {
                            if (++textCol > lastColForRow)
                                break scanRight;

                            neighbour = getDisplayCell(sheetRow, textCol);
                        }
                        while (neighbour == null || neighbour.isEmpty() && !neighbour.isExtendedCell() ||
                               colMetrics.scaledSize(textCol) == 0);

                        // From the right only centred neighbours count, since their text can reach
                        // leftwards into this column.
                        if (neighbour.getFormat().isCenteredAlignment())
                            cell = neighbour;
                    }
                }

                if (cell != null)
                {
                    // Only formula cells take part in change tracking.
                    FormattedCell formulaCell = cell.isFormula() ? cell : null;

                    if (!compare)
                    {
                        // The recording pass stores a snapshot for every visible formula cell,
                        // including overflow sources found above.
                        if (formulaCell != null)
                            recordChange(row, col, formulaCell);
                    }
                    else
                    {
                        CellStyle format = cell.getFormat();
                        boolean changed = false;

                        if (formulaCell != null)
                        {
                            // Formula-display cells compare change counters; others compare the
                            // stored copy against the current cell.
                            if (paintInfo.isFormulaCell(row, col) ? node.index != cell.getLastChangeCount()
                                                                  : !node.items.equals(formulaCell))
                            {
                                // When neither the old nor the new value is text and the alignment
                                // is not 6, the change is treated as staying in its own cell, so
                                // only a cell showing its own content is marked; otherwise
                                // spanning is set because the change may spill into neighbours.
                                if (!node.items.isText() && !formulaCell.isText() &&
                                    format.getHorizontalAlignment() != 6)
                                {
                                    if (textCol == sheetCol)
                                    {
                                        changed = true;
                                        spanning = false;
                                    }
                                }
                                else
                                {
                                    spanning = true;
                                    changed = true;
                                }
                            }

                            // Moves to the next snapshot; this must happen once per formula cell
                            // to stay aligned with the recording order.
                            node = node.parent;
                        }

                        if (changed)
                        {
                            // For spilling changes the left edge starts here unless the text is
                            // centred, and the right edge is fixed here only when the alignment is
                            // not simple, which closes the spill.
                            if (spanning)
                            {
                                if (!dirty && !format.isCenteredAlignment())
                                    invalidLeft = m_colList.cells[col].firstRow;

                                if (!format.isSimpleAlignment())
                                {
                                    invalidRight = m_colList.cells[col].lastRow + 1;
                                    spanning = false;
                                }
                            }
                            else
                            {
                                // The first change of the row sets invalidLeft; later changes only
                                // push invalidRight further right.
                                if (!dirty)
                                    invalidLeft = m_colList.cells[col].firstRow;

                                invalidRight = m_colList.cells[col].lastRow + 1;
                            }

                            dirty = true;
                        }
                        else if (!cell.isEmpty())
                        {
                            // An unchanged non-empty cell ends a pending spill at its left edge,
                            // or, before any change was found, moves the invalid start past it.
                            if (spanning)
                            {
                                invalidRight = m_colList.cells[col].firstRow;
                                spanning = false;
                            }
                            else if (!dirty)
                                invalidLeft = m_colList.cells[col].lastRow + 1;
                        }
                    }
                }

                // Columns beyond the row's last used column cannot hold content.
                if (sheetCol >= lastColForRow)
                    break;
            }

            // A spill still open at the end of the row reaches the pane's right edge.
            if (spanning)
                invalidRight = rightPos + 1;

            // Invalidates the row's pixel span; for example invalidLeft 10, invalidRight 50, top
            // 100 and row lastRow 119 give invalidate(10, 100, 41, 21).
            if (dirty)
            {
                int top = m_rowList.cells[row].firstRow;
                pView.invalidate(invalidLeft, top, invalidRight - invalidLeft + 1, m_rowList.cells[row].lastRow - top + 2);
            }
        }
    }

    boolean refreshAxes(int nBits)
    {
        // Bit 0 of nBits allows a row rebuild, bit 1 a column rebuild and bit 2 a doc-bounds
        // update; paintSheet passes 71, which sets all three, and getClientRect passes 3.
        boolean dirtyChanged = false;

        if (isChartSheet())
        {
            // For chart sheets only the chart layout is refreshed, and the result tells whether it
            // ran.
            dirtyChanged = chartPainter.updateIfNeeded();
        }
        else
        {
            if (m_rowList.isDirty() && (nBits & 0x01) != 0)
            {
                m_rowList.rebuildLayout();
                dirtyChanged = true;
            }

            if (m_colList.isDirty() && (nBits & 0x02) != 0)
            {
                m_colList.rebuildLayout();
                dirtyChanged = true;
            }

            // Updating doc bounds does not count as a change in the returned value.
            if ((nBits & 0x04) != 0)
                updateDocBounds();
        }

        return dirtyChanged;
    }

    private int scaledOffsetInt(SheetLayout layout, int index, short offset, int start)
    {
        // Turns a fine offset into pixels of the line's scaled size, columns in 256ths and rows in
        // 1024ths, rounded half up; a 64-pixel column with offset 128 adds 32 pixels to start.
        return start + (int) ((double) layout.getRowInfoModel().scaledSize(index) * offset / (layout.isColumn ? 256.0 : 1024.0) + 0.5);
    }

    private long scaledOffsetLong(SheetLayout layout, int index, short offset, long start)
    {
        // Long version for LongRect callers; same units and rounding as scaledOffsetInt.
        return start + (long) ((double) layout.getRowInfoModel().scaledSize(index) * offset / (layout.isColumn ? 256.0 : 1024.0) + 0.5);
    }

    private int scaledEndInt(SheetLayout layout, int index, short offset, int end)
    {
        // Used for bottom and right edges, so an offset of 0 puts the edge at the start of the
        // last line.
        int size = layout.getRowInfoModel().scaledSize(index);

        // end is the end of the last row or column. Its full size is taken off and the fraction
        // added back. For example, end 300, size 20 and offset 512 in 1024ths give 290.
        return end - size + (int) ((double) size * offset / (layout.isColumn ? 256.0 : 1024.0) + 0.5);
    }

    private long scaledEndLong(SheetLayout layout, int index, short offset, long end)
    {
        int size = layout.getRowInfoModel().scaledSize(index);

        // Long counterpart of scaledEndInt with the same arithmetic.
        return end - size + (long) ((double) size * offset / (layout.isColumn ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Calculates the rectangle of a cell range with fine offsets.
     *
     * @param row1 The first cell row.
     * @param dy1 The fine y offset in the first row.
     * @param col1 The first cell column.
     * @param dx1 The fine x offset in the first column.
     * @param row2 The last cell row.
     * @param dy2 The fine y offset in the last row.
     * @param col2 The last cell column.
     * @param dx2 The fine x offset in the last column.
     * @param bounds the rectangle.
     * @return the visibility of the range.
     */
    public int rangeToPos(int row1, short dy1, int col1, short dx1,
                          int row2, short dy2, int col2, short dx2, ObjectBounds bounds)
    {
        // Computes the whole-cell rectangle first, then moves the start edges forward and the end
        // edges back by the fine offsets; the returned visibility refers to the whole cells, not
        // the narrowed rectangle.
        int result = rangeToRect(row1, col1, row2, col2, bounds, true, true);

        bounds.top    = scaledOffsetInt(m_rowList, row1, dy1, bounds.top);
        bounds.bottom = scaledEndInt(m_rowList, row2, dy2, bounds.bottom);

        bounds.left  = scaledOffsetInt(m_colList, col1, dx1, bounds.left);
        bounds.right = scaledEndInt(m_colList, col2, dx2, bounds.right);

        return result;
    }

    public int rangeToPos(int row1, short dy1, int col1, short dx1,
                          int row2, short dy2, int col2, short dx2, LongRect bounds)
    {
        // Same as the ObjectBounds version but keeps positions as long, so no int casts are
        // applied.
        int result = rangeToLongBounds(row1, col1, row2, col2, bounds, true, true);

        bounds.top    = scaledOffsetLong(m_rowList, row1, dy1, bounds.top);
        bounds.bottom = scaledEndLong(m_rowList, row2, dy2, bounds.bottom);

        bounds.left  = scaledOffsetLong(m_colList, col1, dx1, bounds.left);
        bounds.right = scaledEndLong(m_colList, col2, dx2, bounds.right);

        return result;
    }

    public int rangeToPos(FineRange range, ObjectBounds bounds)
    {
        // Reads the fine offsets straight from the range's m_nR1, m_nC1, m_nR2 and m_nC2 fields.
        return (rangeToPos(range.getRow1(), range.m_nR1,
                           range.getCol1(), range.m_nC1,
                           range.getRow2(), range.m_nR2,
                           range.getCol2(), range.m_nC2, bounds));
    }

    int rangeToLongPos(FineRange range, LongRect bounds)
    {
        // Long-coordinate counterpart, used by getCurrentRect and getRect.
        return (rangeToPos(range.getRow1(), range.m_nR1,
                           range.getCol1(), range.m_nC1,
                           range.getRow2(), range.m_nR2,
                           range.getCol2(), range.m_nC2, bounds));
    }

    /**
     * Calculates the rectangle of a cell range and returns 0 if it is
     * invisible, 1 if it is fully visible and 2 if it is partly visible.
     */
    int rangeToRect(int row1, int col1, int row2, int col2,
                    ObjectBounds bounds, boolean scrollRows, boolean scrollCols)
    {
        // updateBreaks computes the pixel start and end of the line range, which getScrollPosStart
        // and getScrollPosEnd then read back; each axis must be read before the next updateBreaks
        // call on it.
        m_rowList.updateBreaks(row1, row2, scrollRows);

        bounds.top = (int) m_rowList.getScrollPosStart();
        bounds.bottom = (int) m_rowList.getScrollPosEnd();

        m_colList.updateBreaks(col1, col2, scrollCols);

        bounds.left = (int) m_colList.getScrollPosStart();
        bounds.right = (int) m_colList.getScrollPosEnd();

        int nVisible = 1;

        // Partly visible when any edge crosses the scroll start (endPos), the last break position
        // or the visible end on either axis.
        if (bounds.left < m_colList.endPos ||
            bounds.right > m_colList.lastBreakPos ||
            bounds.right >= m_colList.visibleEnd ||
            bounds.top < m_rowList.endPos ||
            bounds.bottom > m_rowList.lastBreakPos ||
            bounds.bottom >= m_rowList.visibleEnd)
            nVisible = 2;

        // Invisible when the range lies entirely before endPos or after lastBreakPos on either
        // axis; this test runs last so it overrides a partial result.
        if (bounds.right <= m_colList.endPos ||
            bounds.left > m_colList.lastBreakPos ||
            bounds.bottom <= m_rowList.endPos ||
            bounds.top > m_rowList.lastBreakPos)
            nVisible = 0;

        // Start edges are moved one pixel back; cellRangeToRect instead moves them one pixel
        // forward.
        --bounds.top;
        --bounds.left;

        return nVisible;
    }

    int rangeToLongBounds(int row1, int col1, int row2, int col2,
                          LongRect bounds, boolean scrollRows, boolean scrollCols)
    {
        // Same visibility rules as rangeToRect but keeping long positions in a LongRect.
        m_rowList.updateBreaks(row1, row2, scrollRows);

        bounds.top = m_rowList.getScrollPosStart();
        bounds.bottom = m_rowList.getScrollPosEnd();

        m_colList.updateBreaks(col1, col2, scrollCols);

        bounds.left = m_colList.getScrollPosStart();
        bounds.right = m_colList.getScrollPosEnd();

        int nVisible = 1;

        if (bounds.left < m_colList.endPos ||
            bounds.right > m_colList.lastBreakPos ||
            bounds.right >= m_colList.visibleEnd ||
            bounds.top < m_rowList.endPos ||
            bounds.bottom > m_rowList.lastBreakPos ||
            bounds.bottom >= m_rowList.visibleEnd)
            nVisible = 2;

        if (bounds.right <= m_colList.endPos ||
            bounds.left > m_colList.lastBreakPos ||
            bounds.bottom <= m_rowList.endPos ||
            bounds.top > m_rowList.lastBreakPos)
            nVisible = 0;

        bounds.top -= 1L;
        bounds.left -= 1L;

        return nVisible;
    }

    public void posToRange(FineRange range, long lleft, long ltop,
                           long lright, long lbottom)
    {
        // Inverse of rangeToPos: each pixel edge becomes a line index plus fine offset via
        // calcRCFromLPos, whose results must be read before the next call overwrites them.
        m_rowList.calcRCFromLPos(ltop);

        range.setRow1(m_rowList.getRCFromLPosRC());
        range.m_nR1 = m_rowList.getRCFromLPosOffset();

        m_rowList.calcRCFromLPos(lbottom);

        range.setRow2(m_rowList.getRCFromLPosRC());
        range.m_nR2 = m_rowList.getRCFromLPosOffset();

        m_colList.calcRCFromLPos(lleft);

        range.setCol1(m_colList.getRCFromLPosRC());
        range.m_nC1 = m_colList.getRCFromLPosOffset();

        m_colList.calcRCFromLPos(lright);

        range.setCol2(m_colList.getRCFromLPosRC());
        range.m_nC2 = m_colList.getRCFromLPosOffset();
    }

    void updateRowCount()
    {
        // Scroll extent in rows: the used row count, raised to the pane's row offset, plus 40
        // spare rows, raised again to the lowest anchored shape row and capped at the layout
        // maximum; for example 100 used rows and a shape ending at row 300 give 300.
        int rowCount = worksheet.getRowCount();

        if (bookView != null && rowCount < bookView.getPaneRowOffset(pane))
            rowCount = bookView.getPaneRowOffset(pane);

        rowCount += 40;

        if (worksheet.hasDrawing())
        {
            FormSheet drawing = worksheet.getDrawingImpl();
            int shapeCount = drawing.getShapeCount();

            for (int i = 0; i < shapeCount; i++)
            {
                ShapeImpl shape = drawing.getShapeImpl(i);

                // Only live shapes whose anchor data is present extend the extent; deleted ones
                // are ignored.
                if (shape.m_cd != null && !shape.isDeleted())
                {
                    ShapeAnchor anchor = (ShapeAnchor) shape.m_cd;

                    if (anchor.getAnchor().getRow2() > rowCount)
                        rowCount = anchor.getAnchor().getRow2();
                }
            }
        }

        if (bookView != null)
        {
            if (rowCount > m_rowList.getMaxRow())
                rowCount = m_rowList.getMaxRow();

            bookView.invalidateSelection();

            // The slot is (pane & 1) ^ 1, so pane 3 uses index 0 and pane 2 uses index 1; the
            // scroll position is only stored and invalidated when it changes.
            if (bookView.scrollPositions[pane & 1 ^ 1] != rowCount)
            {
                bookView.scrollPositions[pane & 1 ^ 1] = rowCount;

                bookView.invalidateScrollPos(false);
            }
        }

        // Clears the dirty flag so isRepaint stays false until markDirty is called again.
        docBoundsDirty = false;
    }

    final boolean hasValue(CellValue data)
    {
        // A missing cell and an empty cell both count as having no value.
        return data != null && !data.isEmpty();
    }

    private static void copyCellData(FormattedCell pCell, int row, int col, CellData pData)
    {
        // The anchor is set only for merged cells; paintRow uses a non-null anchor to take the
        // merged-range path.
        pData.copy(pCell);
        pData.anchor = pCell.m_format.m_bMergeCells ? pCell.m_sheet.getMergedCell(row, col) : null;
    }

    /** Paints the cells of one visible row between the column indexes firstCol and lastCol. */
    void paintRow(int row, int lastRow, int firstCol, int lastCol, boolean scrollRows, boolean scrollCols)
    {
        // Local copies of the border widths used for insets and clip adjustments throughout the
        // row.
        int borderX = borderWidthX;
        int halfX = halfBorderX;
        int halfY = halfBorderY;

        // rowRect spans the row's pixel range; every cellRect in this row shares its top and
        // bottom.
        rowRect.top = m_rowList.cells[row].firstRow;
        rowRect.bottom = m_rowList.cells[row].lastRow;

        int sheetRow = m_rowList.cells[row].firstCol;

        // Row segment from paintInfo: entries per visible column, plus head and tail entries for
        // the nearest content left and right of the visible columns.
        SegmentTable segments = paintInfo.rows[row];

        // A scrolling pane may spill text up to the layout's maximum column; a frozen pane stops
        // at its last frozen column.
        int maxColIndex = scrollCols ? m_colList.getMaxRow() : m_colList.frozenStart + m_colList.frozenCount - 1;
        // Palette index for cell text; recomputed per painted cell unless a followed hyperlink
        // supplied it.
        int textColor = 4;
        // The search for text overflowing from the left runs at most once per row.
        boolean spilledLeft = false;
        boolean showFormulas = viewInfo.isShowFormulas();
        boolean followedLink = false;

        CellData[] entries = segments.entries;

        cols:
        for (int col = firstCol; col <= lastCol; col++)
        {
            // Abandoning the row leaves borders and markers for the rest of the row unset.
            if (cancelled)
                return;

            cellRect.set(m_colList.cells[col].firstRow, rowRect.top,
                         m_colList.cells[col].lastRow, rowRect.bottom);

            int sheetCol = m_colList.cells[col].firstCol;
            int textCol = sheetCol;

            // textData is the cell whose text will be drawn here; it may be replaced by a
            // neighbour whose text overflows into this cell.
            CellData textData = entries[col];
            textRect.copy(cellRect);

            CellStyle style = textData.format;

            boolean paintBorders = true;

            // The first painted column takes over the right border of the cell to its left, so
            // that edge is drawn even though that cell is not painted.
            if (col == firstCol)
                mergeLeftBorder(row, sheetRow, col, scrollCols);

            // Merged range: border edges are set for this cell's position within the merge, and
            // the whole range is drawn once.
            if (textData.anchor != null)
            {
                CellRange2 merged = textData.anchor;

                int row1 = merged.getRow1();
                int col1 = merged.getCol1();
                FormattedCell cell = worksheet.getCell(row1, col1);

                // find first+last visible row
                int firstVisRow;
                // The first and last visible rows and columns of the merge decide which edges are
                // outer edges.
                for (firstVisRow = merged.getRow1(); firstVisRow < merged.getRow2() && !m_rowList.isRowVisible(firstVisRow); firstVisRow++) {}

                int lastVisRow;
                for (lastVisRow = merged.getRow2(); lastVisRow > firstVisRow && !m_rowList.isRowVisible(lastVisRow); lastVisRow--) {}

                // find first+last visible col
                int firstVisCol;
                for (firstVisCol = merged.getCol1(); firstVisCol < merged.getCol2() && !m_colList.isRowVisible(firstVisCol); firstVisCol++) {}

                int lastVisCol;
                for (lastVisCol = merged.getCol2(); lastVisCol > firstVisCol && !m_colList.isRowVisible(lastVisCol); lastVisCol--) {}

                CellBorder border = style.m_border;

                // The fill test uses the top-left cell's format, not this cell's.
                boolean filled = cell.m_format.m_nFillPattern != 0;

                // Edges inside the merge are erased; outer edges take the merged style's border,
                // or drop the default gridline when the top-left cell is filled.
                if (sheetCol > firstVisCol)
                    borders.m_borderStylesX[row][col] = 0;
                else if (border.m_nLeftStyle != 0)
                    borders.setX(col, row, border.m_nLeftStyle, border.m_nLeftColor);
                else if (filled)
                    borders.clearDefaultX(col, row);

                if (sheetRow > firstVisRow)
                    borders.m_borderStylesY[row][col] = 0;
                else if (border.m_nTopStyle != 0)
                    borders.setY(col, row, border.m_nTopStyle, border.m_nTopColor);
                else if (filled)
                    borders.clearDefaultY(col, row);

                if (sheetCol < lastVisCol)
                    borders.m_borderStylesX[row][col + 1] = 0;
                else if (border.m_nRightStyle != 0)
                    borders.setX(col + 1, row, border.m_nRightStyle, border.m_nRightColor);
                else if (filled)
                    borders.clearDefaultX(col + 1, row);

                if (sheetRow < lastVisRow)
                    borders.m_borderStylesY[row + 1][col] = 0;
                else if (border.m_nBottomStyle != 0)
                    borders.setY(col, row + 1, border.m_nBottomStyle, border.m_nBottomColor);
                else if (filled)
                    borders.clearDefaultY(col, row + 1);

                // the merged range is painted with its last visible cell
                if (lastVisRow != sheetRow && row != lastRow || lastVisCol != sheetCol && col != lastCol)
                    continue;

                // Drawing happens only when this cell is the last visible row of the merge or the
                // last painted row, and likewise for columns; so a merge extending past the
                // painted area is still drawn once, at its last painted cell.
                sheetCol = textCol = merged.getCol1();
                int mergedRow = merged.getRow1();

                // cellRect becomes the rectangle of the whole merged range.
                rangeToRect(merged.getRow1(), merged.getCol1(), merged.getRow2(), merged.getCol2(),
                            cellRect, scrollRows, scrollCols);

                textData = mergedData;
                // Content comes from the top-left cell, copied into mergedData so entries stay
                // unchanged.
                copyCellData(cell, mergedRow, sheetCol, mergedData);

                // In formula-display mode the top-left formula is unparsed into text with the
                // group's locale.
                if (cell.isFormula() && paintInfo.isFormulaCell(row, col))
                {
                    textData.setValue(worksheet.unparse(cell, row1, col1,
                        worksheet.m_book.getGroup().getBasicLocaleInfo()));
                }

                textData.formula = cell.isFormula();
                textData.matrix = cell.isMatrix();

                // Conditional formats are applied to the top-left cell's format, and the result
                // drives both text and background.
                style = textData.format = worksheet.applyConditionalFormats(cell, mergedRow, sheetCol, textData.format);

                textRect.copy(cellRect);
                // The fill area starts half a border in from the outer edge.
                cellRect.left += halfX;
                cellRect.top += halfY;

                // The merge set its own edges above, so the general border write at the end is
                // skipped.
                paintBorders = false;
            }
            else
            {
                // text overflowing from the left into the first column
                if (col == firstCol && !hasValue(textData))
                {
                    // textData is cleared so that only an overflow source found below can supply
                    // text for this empty cell.
                    textData = null;

                    // The left search is skipped in formula-display mode and after it already ran
                    // for this row.
                    if (!spilledLeft && !showFormulas)
                    {
                        int index = col;

                        while (true)
                        {
                            int current = index;
                            index = current - 1;

                            CellData neighbour;
                            int neighbourCol;

                            // Walks left through the visible entries; at index -1 it uses
                            // segments.head, whose column number is held in rowEnd, and stops
                            // below that.
                            if (current > 0)
                            {
                                neighbour = entries[index];
                                neighbourCol = m_colList.cells[index].firstCol;
                            }
                            else
                            {
                                if (index != -1)
                                    break;

                                neighbour = segments.head;
                                neighbourCol = segments.rowEnd;
                            }

                            CellStyle neighbourStyle = neighbour.format;
                            boolean isMerged = neighbourStyle == null ? false : neighbourStyle.m_bMergeCells;

                            // Empty non-merged neighbours are skipped and the search continues
                            // further left.
                            if (!isMerged && !neighbour.isValue())
                                continue;

                            // The first neighbour with content ends the search; it overflows right
                            // only when not merged and, for text, when it has simple alignment, or
                            // for other values when alignment is 6.
                            if (!isMerged && (neighbour.isText() ? neighbourStyle.isSimpleAlignment()
                                                                 : neighbourStyle.getHorizontalAlignment() == 6))
                            {
                                m_colList.updateBreaks(neighbourCol, neighbourCol, scrollCols);

                                // A source starting more than 30000 pixels to the left is ignored,
                                // keeping the int casts in range.
                                if (m_colList.getScrollPosStart() >= -30000L)
                                {
                                    textRect.left = (int) m_colList.getScrollPosStart();
                                    textRect.right = (int) m_colList.getScrollPosEnd();
                                    textData = neighbour;
                                    textCol = neighbourCol;
                                    spilledLeft = true;
                                }
                            }

                            break;
                        }
                    }
                }

                // text overflowing from the right
                if (!hasValue(textData) && !showFormulas)
                {
                    // Right search for an empty cell: the first non-empty or merged neighbour to
                    // the right may overflow back into it.
                    textData = null;

                    int index = col;
                    CellData neighbour;
                    CellStyle neighbourStyle;
                    boolean isMerged;

                    // Walks right through the visible entries; at index cellCount it uses
                    // segments.tail, whose column number is held in flags.
                    do
                    {
                        index++;

                        if (index < m_colList.cellCount)
                        {
                            neighbour = entries[index];
                            textCol = m_colList.cells[index].firstCol;
                        }
                        else
                        {
                            // Past the tail nothing can overflow in, so the remaining columns of
                            // the row are painted empty with their borders and the row loop ends.
                            if (index != m_colList.cellCount)
                            {
                                while (true)
                                {
                                    CellStyle colStyle = entries[col].format;

                                    paintCellBackground(row, col, cellRect.left, cellRect.top,
                                                        cellRect.right, cellRect.bottom, colStyle);

                                    borders.set(col, row, colStyle.m_border);

                                    if (col == lastCol)
                                        break cols;

                                    col++;

                                    cellRect.left = m_colList.cells[col].firstRow;
                                    cellRect.right = m_colList.cells[col].lastRow;
                                }
                            }

                            neighbour = segments.tail;
                            textCol = segments.flags;
                        }

                        neighbourStyle = neighbour.format;
                        isMerged = neighbourStyle == null ? false : neighbourStyle.m_bMergeCells;
                    }
                    while (!isMerged && !neighbour.isValue());

                    // From the right only centred text, or non-text with alignment 6, can reach
                    // back into this cell.
                    if (!isMerged && (neighbour.isText() ? neighbourStyle.isCenteredAlignment()
                                                         : neighbourStyle.getHorizontalAlignment() == 6))
                    {
                        m_colList.updateBreaks(textCol, textCol, scrollCols);

                        // A source ending more than 30000 pixels right is ignored, again keeping
                        // the casts in range.
                        if (m_colList.getScrollPosEnd() <= 30000L)
                        {
                            textRect.left = (int) m_colList.getScrollPosStart();
                            textRect.right = (int) m_colList.getScrollPosEnd();
                            textData = neighbour;
                        }
                    }

                    // Without a text source, cells are painted empty moving right until the column
                    // of the overflowing text (textCol) is reached, where its text is taken up; a
                    // merged cell sends the outer loop back to handle it.
                    while (textData == null)
                    {
                        paintCellBackground(row, col, cellRect.left, cellRect.top,
                                            cellRect.right, cellRect.bottom, style);

                        borders.set(col, row, style.m_border);

                        if (col == lastCol)
                            break cols;

                        col++;

                        cellRect.left = m_colList.cells[col].firstRow;
                        cellRect.right = m_colList.cells[col].lastRow;
                        sheetCol = m_colList.cells[col].firstCol;

                        CellData next = entries[col];
                        style = next.format;

                        if (style.m_bMergeCells)
                        {
                            // Stepping back one column before continue cols makes the outer loop
                            // reprocess this merged column through the merge path.
                            col--;
                            continue cols;
                        }

                        if (sheetCol == textCol)
                        {
                            textRect.left = cellRect.left;
                            textRect.right = cellRect.right;
                            textData = next;
                        }
                    }
                }
            }

            boolean isDate = false;
            CellStyle textStyle;
            boolean clipText;
            boolean isText;
            boolean isNumber;

            if (textData != null)
            {
                textStyle = textData.format;

                // In formula-display mode formulas show as '=' plus their text and matrix cells as
                // '#' plus their text; other cells format normally and nothing is clipped unless
                // formulas are hidden.
                if (paintInfo.isFormulaCell(row, col))
                {
                    clipText = !viewInfo.isShowFormulas();
                    isText = true;
                    isNumber = false;

                    if (textData.isFormula())
                    {
                        textBuffer.resetFormat();
                        textBuffer.append('=');
                        textBuffer.append(textData.m_text);
                    }
                    else if (textData.isMatrix())
                    {
                        textBuffer.resetFormat();
                        textBuffer.append('#');
                        textBuffer.append(textData.m_text);
                    }
                    else
                    {
                        FormatFlag valueFormat = textStyle.m_valueFormat;

                        // Value format type 8 marks dates, which general alignment treats like
                        // text.
                        isDate = valueFormat.getType() == 8;

                        valueFormat.format(book.getGroup(), textData, textBuffer);
                    }
                }
                else
                {
                    // The assignment is intended: followedLink records whether this cell's
                    // hyperlink was followed.
                    if (followedLink = textData.hyperlinkFollowed)
                    {
                        try
                        {
                            // When the font colour equals the palette entry nearest colour 64, a
                            // format with the entry nearest RGB(128, 0, 128) is created once and
                            // cached on the format; other colours reuse the format itself.
                            if (textData.format.m_font.m_nPalIndex == palette.getNearestPaletteIndex(palette.getRGB(64), 8))
                            {
                                int followedIndex = palette.getNearestPaletteIndex(Palette.RGB(128, 0, 128), 8);

                                if (textData.format.m_hyperlinkFollowedFormat == null ||
                                    textData.format.m_hyperlinkFollowedFormat.m_font.m_nPalIndex != followedIndex)
                                {
                                    Font font = (Font) textData.format.m_font.clone(book.getNullCopyInfo());
                                    CellStyle formatClone = (CellStyle) textData.format.clone(book.getNullCopyInfo());
                                    font.m_nPalIndex = followedIndex;
                                    formatClone.m_font = worksheet.m_book.newFont(font);

                                    textData.format.m_hyperlinkFollowedFormat = worksheet.m_book.newFormat(formatClone);
                                }
                            }
                            else
                            {
                                textData.format.m_hyperlinkFollowedFormat = textData.format;
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure while building the followed format falls back to the
                            // unchanged format, so painting continues.
                            textData.format.m_hyperlinkFollowedFormat = textData.format;
                        }

                        if (textData.format.m_hyperlinkFollowedFormat != null)
                            textColor = textData.format.m_hyperlinkFollowedFormat.m_font.m_nPalIndex;
                    }

                    clipText = true;
                    isText = textData.isText();
                    // Logical values count as numbers under Lotus evaluation, so they align and
                    // overflow like numbers.
                    isNumber = textData.isNumber() || textData.isLogical() && worksheet.isLotusEvaluation();

                    // Hidden zero values leave the buffer empty, so only the background is
                    // painted.
                    if (isNumber && !viewInfo.isShowZeroValues() && textData.isZero())
                    {
                        isText = true;
                        isNumber = false;
                        textBuffer.resetFormat();
                    }
                    else
                    {
                        FormatFlag valueFormat = textStyle.m_valueFormat;

                        isDate = valueFormat.getType() == 8;

                        valueFormat.format(book.getGroup(), textData, textBuffer);
                    }
                }
            }
            else
            {
                textStyle = style;
                clipText = false;
                isText = true;
                isNumber = false;
                textBuffer.resetFormat();
            }

            // Text is drawn when the buffer has characters or a fill character is pending.
            if (textBuffer.getLength() != 0 || textBuffer.m_cFillChar != '\0')
            {
                Font dwFont = textStyle.m_font;

                applyFont(dwFont);

                // The low three bits of ulFormat choose the horizontal placement below: 2 centres,
                // 4 places against the right edge, anything else places against the left.
                long ulFormat = 0L;
                int left = textRect.left;
                int right = textRect.right;
                short orientation = textStyle.m_eOrientation;
                FontRunList runs = textData == null ? null : textData.textRuns;

                switch (textStyle.getResolvedAlignment())
                {
                case 0:
                    // General alignment: numbers go to 4, other non-text non-date values to 2, and
                    // text and dates follow the reading order.
                    if (!isText && !isDate)
                    {
                        if (isNumber)
                        {
                            ulFormat |= 4L;
                            break;
                        }
                        ulFormat |= 2L;
                        break;
                    }

                    switch (textStyle.m_eReadingOrder)
                    {
                    case 0:
                        {
                            // Context reading order: a first character that is a digit, an ASCII
                            // letter or one of the listed Latin-1 characters gives 1; otherwise
                            // the layout info decides, and only a result of 2 gives 4.
                            char c = textBuffer.m_chars[0];

                            ulFormat |= (c <= '9' && c >= '0') || (c <= 'Z' && c >= 'A') || (c <= 'z' && c >= 'a')
                                        || (c <= '\u00ff' && c >= '\u00c0' && c != '\u00f7')
                                        || getTextLayoutInfo().resolveContextReadingOrder(textBuffer) != 2 ? 1L : 4L;
                            break;
                        }
                    case 1:
                        ulFormat |= 1L;
                        break;
                    case 2:
                        ulFormat |= 4L;
                        break;
                    default:
                        break;
                    }
                    break;

                case 1:
                    // Indent bits are added by DrawContext for alignments 1 and 3.
                    ulFormat |= 1L | DrawContext.getIndentValue(textStyle.getIndent());
                    break;

                case 2:
                    ulFormat |= 2L;
                    break;

                case 3:
                    ulFormat |= 4L | DrawContext.getIndentValue(textStyle.getIndent());
                    break;

                case 4:
                    ulFormat |= 2L;
                    break;

                case 5:
                    ulFormat |= 8L;
                    break;

                case 6:
                    {
                        // centered across the following continuous cells
                        int spanEnd;

                        // Alignment 6 extends the span right while the next cell is empty and also
                        // has alignment 6; for example textCol 2 with cells 3 and 4 qualifying and
                        // 5 not gives spanEnd 4 and text centred over columns 2 to 4.
                        for (spanEnd = textCol; spanEnd < 32767; spanEnd++)
                        {
                            FormattedCell next = worksheet.getCell(sheetRow, spanEnd + 1);

                            if (hasValue(next) || (next == null ? worksheet.getTmpFormat(sheetRow, spanEnd + 1, 1)
                                                                : next.m_format).getHorizontalAlignment() != 6)
                                break;
                        }

                        if (spanEnd > textCol)
                        {
                            m_colList.updateBreaks(textCol, spanEnd, scrollCols);

                            left = (int) m_colList.getScrollPosStart();
                            right = (int) m_colList.getScrollPosEnd();
                        }

                        ulFormat |= 2L;
                        break;
                    }

                default:
                    break;
                }

                // Explicit reading orders add their own high bits to the format.
                switch (textStyle.m_eReadingOrder)
                {
                case 1:
                    ulFormat |= 0x10000000L;
                    break;

                case 2:
                    ulFormat |= 0x20000000L;
                    break;

                default:
                    break;
                }

                // Rotated text adds rotation bits and later takes the drawText measuring path.
                if (orientation != 0)
                    ulFormat |= DrawContext.getRotationValue(orientation);

                // Available width: span capped at 30000, plus 1, minus four border widths and one
                // space; a cell with right - left = 63, border 1 and a 3-pixel space leaves 57.
                int available = (right - left <= 30000 ? right - left : 30000) + 1 - borderX * 4 - gc.getTextExtentX(' ');
                int length = textBuffer.getLength();
                int spaceCount = textBuffer.m_nSpaceChars;
                int repeatWidth = -1;
                // Only General-formatted numbers may be shortened when they do not fit.
                boolean shrinkable = textBuffer.m_bIsGeneral;

                // measure the text, shrinking, filling or repeating it as required
                while (true)
                {
                    // Measure loop: each continue re-measures after the buffer changed by
                    // shrinking, filling or repeating, and break leaves with textExtent final.
                    int pos = 0;

                    textExtent.cy = 0;
                    textExtent.cx = 0;

                    // Plain unrotated text is measured piece by piece around the buffer's space
                    // entries, storing each piece width and character width for textOut.
                    if (orientation == 0 && runs == null)
                    {
                        for (int k = 0; k < textBuffer.m_nSpaceChars; k++)
                        {
                            int spacePos = textBuffer.m_spaceChars[k].m_nPos;

                            if (spacePos > pos)
                            {
                                gc.getTextExtent(textBuffer, pos, spacePos - pos, partExtent);
                                textBuffer.m_spaceChars[k].m_nWidthOfStringBefore = partExtent.cx;
                                textExtent.cx += partExtent.cx;
                                textExtent.cy = partExtent.cy;
                            }
                            else
                            {
                                textBuffer.m_spaceChars[k].m_nWidthOfStringBefore = 0;
                            }

                            textExtent.cx += textBuffer.m_spaceChars[k].m_nCharWidth = gc.getTextExtentX(textBuffer.m_spaceChars[k].m_cChar);

                            pos = textBuffer.m_spaceChars[k].m_nPos;
                        }

                        if (textBuffer.getLength() > pos)
                        {
                            gc.getTextExtent(textBuffer, pos, textBuffer.getLength() - pos, partExtent);
                            textExtent.cy = partExtent.cy;
                            textExtent.cx += partExtent.cx;
                        }

                        // Too wide: a General number is shortened and re-measured; otherwise the
                        // oversize extent stands.
                        if (textExtent.cx > available)
                        {
                            if (shrinkable && textBuffer.shrinkGeneralFormattedString())
                                continue;
                        }
                        else
                        {
                            // Once the text fits, shortening is no longer tried.
                            shrinkable = false;

                            if (runs == null && textStyle.m_eReadingOrder == 0)
                            {
                                int fillCharWidth = gc.getTextExtentX(textBuffer.m_cFillChar);

                                if (fillCharWidth < 1)
                                    fillCharWidth = 1;

                                int fillCount;

                                // Fill characters fill the remaining width; for example available
                                // 57, text 30 and fill width 3 insert 9 fill characters.
                                if (textBuffer.m_cFillChar != '\0' && textBuffer.getLength() < 255 &&
                                    (fillCount = (available - textExtent.cx) / fillCharWidth) > 0)
                                {
                                    textBuffer.insertFillChar(fillCount);
                                    continue;
                                }

                                // Alignment 4 repeats the text while another copy fits and the
                                // buffer stays within 255 characters, copying space entries
                                // shifted by the old length.
                                if (textStyle.getHorizontalAlignment() == 4 && textBuffer.getLength() != 0 &&
                                    textBuffer.getLength() + length <= 255)
                                {
                                    if (repeatWidth == -1)
                                        repeatWidth = textExtent.cx;

                                    if (textExtent.cx + repeatWidth <= available)
                                    {
                                        textBuffer.appendFromSelf(0, length);

                                        for (int k = 0; k < spaceCount; k++)
                                        {
                                            textBuffer.addSpaceChar(textBuffer.m_spaceChars[k].m_cChar,
                                                                    textBuffer.m_spaceChars[k].m_nPos + (textBuffer.getLength() - length));
                                        }

                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Rotated or run-formatted text is measured by drawText into measureRect
                        // with extra flag bits, then read back as width and height.
                        gc.drawText(textBuffer, measureRect, ulFormat | 0x200L | 0x800L, runs);

                        textExtent.cx = measureRect.getWidth();
                        textExtent.cy = measureRect.getHeight();

                        // If it overflows the cell height or available width, a General number is
                        // shortened and measured again.
                        if ((textExtent.cy >= cellRect.getHeight() || textExtent.cx > available) && shrinkable &&
                            textBuffer.shrinkGeneralFormattedString())
                            continue;
                    }

                    break;
                }

                // Vertical alignment 1 centres and 2 aligns to the bottom; any other value keeps
                // the top, and the fall-through sets the bottom from the extent.
                switch (textStyle.m_eVAlignment)
                {
                case 1:
                    textRect.top = (cellRect.top + cellRect.bottom) / 2 - textExtent.cy / 2;
                    // FALL THROUGH
                default:
                    textRect.bottom = textRect.top + textExtent.cy;
                    break;

                case 2:
                    textRect.top = textRect.bottom - textExtent.cy;
                    break;
                }

                int textLeft;
                int textRight;

                switch ((int) (ulFormat & 7L))
                {
                case 2:
                    // Alignment 6 centres over left..right, the span found earlier, and
                    // textLeft..textRight cover both the span and the text.
                    if (textStyle.getHorizontalAlignment() == 6)
                    {
                        textLeft = left;
                        textRight = right;

                        int start = left + ((right - left + 1) / 2 - textExtent.cx / 2);

                        textRect.left = start;
                        textRect.right = start + textExtent.cx;

                        if (textRect.left < textLeft)
                            textLeft = textRect.left;

                        if (textRect.right - 1 > textRight)
                            textRight = textRect.right - 1;

                        break;
                    }

                    // Centres in textRect; for example 100..163 with extent 40 gives left 100 + 32
                    // - 20 = 112 and right 152.
                    textLeft = textRect.left = textRect.left + (textRect.right - textRect.left + 1) / 2 - textExtent.cx / 2;
                    textRight = textRect.right = textRect.left + textExtent.cx;

                    // Repeated text claims the whole cell regardless of its measured extent.
                    if (textStyle.getHorizontalAlignment() == 4)
                    {
                        textLeft = cellRect.left;
                        textRight = cellRect.right - 1;
                    }
                    break;

                case 4:
                    // Right placement with alignment 3 moves the right edge in by the indent in
                    // average character widths.
                    if (textStyle.getHorizontalAlignment() == 3 && textStyle.getIndent() != 0)
                        textRect.right -= gc.getAverageCharWidth() * textStyle.getIndent();

                    // Right placement keeps a gap of two border widths from the right edge.
                    textLeft = textRect.left = textRect.right - textExtent.cx - borderX * 2;
                    textRight = (textRect.right = textRect.left + textExtent.cx) - 1;
                    break;

                default:
                    // Left placement adds the indent for alignment 1 and a gap of two border
                    // widths.
                    if (textStyle.getHorizontalAlignment() == 1 && textStyle.getIndent() != 0)
                        textRect.left += gc.getAverageCharWidth() * textStyle.getIndent();

                    textLeft = textRect.left += borderX * 2;
                    textRight = (textRect.right = textRect.left + textExtent.cx) - 1;
                    break;
                }

                // Colour comes from the formatted number's colour index if set, otherwise the
                // font; monochrome always uses 4.
                if (!followedLink)
                    textColor = monochrome ? 4 : textBuffer.m_bIsColorIndex ? textBuffer.m_iColor : dwFont.m_nPalIndex;

                // skip the cells the text does not reach
                while (textLeft > cellRect.right)
                {
                    // Text starting right of this cell leaves the cells before it empty; each is
                    // painted and bordered until the text's start is reached.
                    paintCellBackground(row, col, cellRect.left, cellRect.top,
                                        cellRect.right, cellRect.bottom, style);

                    borders.set(col, row, style.m_border);

                    if (col == lastCol)
                        break cols;

                    col++;

                    cellRect.left = m_colList.cells[col].firstRow;
                    cellRect.right = m_colList.cells[col].lastRow;
                    sheetCol = m_colList.cells[col].firstCol;
                    style = entries[col].format;
                }

                // Multi-line text is only drawn in its own column, not from a neighbour's
                // position.
                boolean multiLine = isText && textBuffer.findCRLF(0) >= 0;

                // Text reaches into this cell; multi-line text additionally needs this to be its
                // own column.
                if (textRight >= cellRect.left && (!multiLine || textCol == sheetCol))
                {
                    // Fast path for plain single-line unrotated text that fits its cell or is not
                    // clipped.
                    if ((textLeft >= cellRect.left && textRight <= cellRect.right || !clipText) && !multiLine
                        && orientation == 0 && textStyle.m_eReadingOrder == 0 && runs == null)
                    {
                        paintCellBackground(row, col, cellRect.left, cellRect.top,
                                            cellRect.right, cellRect.bottom, style);

                        gc.setTextColor(textColor);

                        // The clip stops half a border short on the right and bottom, leaving room
                        // for the border lines.
                        measureRect.set(cellRect.left, cellRect.top,
                                        cellRect.right - halfX + 1, cellRect.bottom - halfY + 1);

                        gc.textOut(textBuffer, textRect, measureRect);
                    }
                    else if (!isText && (textLeft < left || textRight > right) && orientation == 0 &&
                             textStyle.m_eReadingOrder == 0 && runs == null)
                    {
                        // the number does not fit, paint '#' instead
                        textBuffer.resetFormat();

                        // Grows '#' characters until within 4 pixels of the cell width or 255
                        // characters, dropping the last when it overshoots by 4 or more; with a
                        // 40-pixel cell and 7-pixel '#' this stops at six characters (42 pixels).
                        while (true)
                        {
                            textBuffer.append('#');

                            if (textBuffer.getLength() == 255)
                                break;

                            int width = gc.getTextExtentX(textBuffer);

                            if (width + 4 < cellRect.right - cellRect.left)
                                continue;

                            if (width - 4 >= cellRect.right - cellRect.left)
                                textBuffer.deleteLastChar();

                            break;
                        }

                        paintCellBackground(row, col, cellRect.left, cellRect.top,
                                            cellRect.right, cellRect.bottom, style);

                        gc.setTextColor(textColor);

                        // The '#' string is centred horizontally in the cell and clipped to it.
                        gc.textOut((cellRect.left + cellRect.right) / 2 - gc.getTextExtentX(textBuffer) / 2,
                                   textRect.top, true, cellRect, textBuffer);
                    }
                    else
                    {
                        // Explicit wrap, line breaks and alignment 5 all route through drawText
                        // with the wrap flag.
                        boolean wrap = textStyle.m_bWrap || multiLine || textStyle.getHorizontalAlignment() == 5;

                        if (!wrap && orientation == 0)
                        {
                            // the text overflows into the following empty cells
                            clipRect.set(cellRect.left, cellRect.top,
                                         cellRect.right - halfX + 1, cellRect.bottom - halfY + 1);

                            // Overflow walk: the text keeps extending the clip into following
                            // cells while it still reaches past the current cell.
                            int spanCol = sheetCol;
                            CellRangeBounds nextBounds = null;
                            int next = col + 1;

                            while (true)
                            {
                                paintCellBackground(row, next - 1, cellRect.left, cellRect.top,
                                                    cellRect.right, cellRect.bottom, style);

                                CellData nextData = null;
                                // Spilling stops at the pane's maximum column, for merged source
                                // cells, and once the text ends inside the current cell.
                                boolean stop = !(textRight > cellRect.right && spanCol != maxColIndex && !textStyle.m_bMergeCells);

                                if (!stop)
                                {
                                    if (next < m_colList.cellCount)
                                    {
                                        nextBounds = m_colList.cells[next];
                                        nextData = entries[next];
                                    }
                                    else
                                    {
                                        nextData = segments.tail;
                                    }

                                    // A following cell that is merged or has content blocks
                                    // further spilling.
                                    if (nextData != null && nextData != textData &&
                                        (nextData.anchor != null || !nextData.isEmpty()))
                                        stop = true;
                                }

                                if (paintBorders)
                                    borders.set(next - 1, row, style.m_border);

                                // Edges the text passes over are erased so no gridline cuts
                                // through it.
                                if (textLeft < cellRect.left)
                                    borders.m_borderStylesX[row][next - 1] = 0;

                                // Continuing into the next cell erases the edge between them and
                                // widens the clip by half a border.
                                if (!stop)
                                {
                                    clipRect.right += halfX;
                                    borders.m_borderStylesX[row][next] = 0;
                                }

                                if (stop || next > lastCol)
                                    break;

                                // Moves to the next cell, taking its format, or a temporary sheet
                                // format when no entry exists.
                                cellRect.left = nextBounds.firstRow;
                                clipRect.right = (cellRect.right = nextBounds.lastRow) - halfX + 1;
                                style = nextData == null ? worksheet.getTmpFormat(sheetRow, nextBounds.firstCol, 0) : nextData.format;
                                spanCol = nextBounds.firstCol;
                                next++;
                            }

                            gc.setTextColor(textColor);

                            // Reading order 0 uses the measured-pieces textOut; other orders pass
                            // their reading-order bits.
                            if (textStyle.m_eReadingOrder == 0)
                                gc.textOut(textBuffer, textRect, clipRect, runs);
                            else
                                gc.textOut(textRect.left, textRect.top, true, clipRect, textBuffer, 0,
                                           textBuffer.m_nLength, runs, ulFormat & 0x30000000L);

                            // Resumes the outer loop after the cells the text already covered.
                            col = next - 1;

                            if (next <= lastCol)
                                continue cols;

                            // Text that still runs past the last painted column ends the row here.
                            if (textRight > cellRect.right)
                                return;

                            break cols;
                        }

                        // Wrapped or rotated text is drawn inside its cell by drawText with
                        // vertical alignment bits.
                        paintCellBackground(row, col, cellRect.left, cellRect.top,
                                            cellRect.right, cellRect.bottom, style);

                        long vAlign;

                        switch (textStyle.m_eVAlignment)
                        {
                        case 1:
                            vAlign = ulFormat | 0x20L;
                            break;

                        case 2:
                            vAlign = ulFormat | 0x40L;
                            break;

                        default:
                            vAlign = ulFormat | 0x10L;
                            break;
                        }

                        gc.setTextColor(textColor);

                        // The text box is the cell inset by two border widths on the left and one
                        // on the right.
                        textRect.copy(cellRect);
                        textRect.left += borderX * 2;
                        textRect.right -= borderX;

                        if (wrap)
                            vAlign |= 0x100L;

                        gc.drawText(textBuffer, textRect, vAlign, runs);
                    }
                }
                else
                {
                    // Text from the left that ends before this cell: the same column is processed
                    // again, and spilledLeft keeps the left search from repeating.
                    if (textCol < sheetCol)
                    {
                        col--;
                        continue;
                    }

                    paintCellBackground(row, col, cellRect.left, cellRect.top,
                                        cellRect.right, cellRect.bottom, style);
                }
            }
            else
            {
                paintCellBackground(row, col, cellRect.left, cellRect.top,
                                    cellRect.right, cellRect.bottom, style);
            }

            // Borders for this cell are recorded into the grid; BorderGrid.paint draws them after
            // all rows.
            if (paintBorders)
                borders.set(col, row, style.m_border);
        }

        // The last painted column takes over the left border of the cell to its right.
        mergeRightBorder(row, sheetRow, lastCol, scrollCols);

        // Type markers outline each cell one pixel inside its edges in a colour chosen by cell
        // kind.
        if (sheetInfo.isShowTypeMarkers())
        {
            rowRect.top++;
            rowRect.bottom--;

            for (int col = firstCol; col <= lastCol; col++)
            {
                cellRect.set(m_colList.cells[col].firstRow + 1, rowRect.top,
                             m_colList.cells[col].lastRow - 1, rowRect.bottom);

                int markerCol = m_colList.cells[col].firstCol;
                CellData data = entries[col];

                if (!data.formatFlag)
                {
                    if (data.anchor != null)
                    {
                        CellRange2 merged = data.anchor;

                        // Merged ranges get one marker around the whole range, drawn at the same
                        // cell as their content.
                        if (merged.getRow2() != sheetRow && row != lastRow || merged.getCol2() != markerCol && col != lastCol)
                            continue;

                        rangeToRect(merged.getRow1(), merged.getCol1(), merged.getRow2(), merged.getCol2(),
                                    cellRect, scrollRows, scrollCols);

                        cellRect.left += halfX;
                        cellRect.top += halfY;
                    }

                    // Colour 64 marks empty cells; formulas, matrix cells and other values each
                    // get their own index.
                    int markerColor = 64;

                    if (data.isFormula())
                        markerColor = 6;
                    else if (data.isMatrix())
                        markerColor = 70;
                    else if (!data.isEmpty())
                        markerColor = 7;

                    gc.setPen(1, markerColor);

                    gc.moveTo(cellRect.left, cellRect.top);
                    gc.lineTo(cellRect.right, cellRect.top);
                    gc.lineTo(cellRect.right, cellRect.bottom);
                    gc.lineTo(cellRect.left, cellRect.bottom);
                    gc.lineTo(cellRect.left, cellRect.top);
                }
            }
        }
    }

    CellStyle getCellFormat(int row, int col)
    {
        FormattedCell pCell;

        // Cells without data still report a format from getTmpFormat, so border merging works for
        // empty cells too.
        return (pCell = worksheet.getCell(row, col)) == null ? worksheet.getTmpFormat(row, col, 0) : pCell.getFormat();
    }

    /** takes over the right border of the cell left of the first painted column */
    void mergeLeftBorder(int row, int sheetRow, int col, boolean scrollCols)
    {
        int leftCol;

        // Inside the pane the neighbour is the previous layout column; at the first column the
        // sheet is scanned leftwards past zero-width columns, giving up at column 0.
        if (col > (scrollCols ? m_colList.firstCellIndex : 0))
            leftCol = m_colList.cells[col - 1].firstCol;
        else
        {
            leftCol = m_colList.cells[col].firstCol;

            do
            {
                if (leftCol == 0)
                    return;
            }
            while (colMetrics.scaledSize(--leftCol) == 0);
        }

        // Only a non-zero right-border style of the neighbour is copied; otherwise this edge keeps
        // its gridline.
        CellBorder border = getCellFormat(sheetRow, leftCol).m_border;

        if (border.m_nRightStyle != 0)
        {
            borders.m_borderStylesX[row][col] = border.m_nRightStyle;
            borders.m_borderColorsX[row][col] = border.m_nRightColor;
        }
    }

    /** takes over the left border of the cell right of the last painted column */
    void mergeRightBorder(int row, int sheetRow, int col, boolean scrollCols)
    {
        int rightCol;

        // Inside the pane the neighbour is the next layout column; at the edge the sheet is
        // scanned rightwards past zero-width columns up to 32767.
        if (col + 1 < (scrollCols ? m_colList.cellCount : m_colList.firstCellIndex))
            rightCol = m_colList.cells[col + 1].firstCol;
        else
        {
            rightCol = m_colList.cells[col].firstCol;

            do
            {
                if (rightCol == 32767)
                    return;
            }
            while (colMetrics.scaledSize(++rightCol) == 0);
        }

        // Only a non-zero left-border style of the neighbour is copied into the right edge of the
        // last column.
        CellBorder border = getCellFormat(sheetRow, rightCol).m_border;

        if (border.m_nLeftStyle != 0)
        {
            borders.m_borderStylesX[row][col + 1] = border.m_nLeftStyle;
            borders.m_borderColorsX[row][col + 1] = border.m_nLeftColor;
        }
    }

    /** takes over the bottom borders of the row above the first painted row */
    void mergeTopBorders(int row, int firstCol, int lastCol, boolean scrollRows)
    {
        int aboveRow;

        // The row above comes from the layout when inside the pane, otherwise by scanning the
        // sheet upwards past zero-height rows to row 0.
        if (row > (scrollRows ? m_rowList.firstCellIndex : 0))
        {
            aboveRow = m_rowList.cells[row - 1].firstCol;
        }
        else
        {
            aboveRow = m_rowList.cells[row].firstCol;

            do
            {
                if (aboveRow == 0)
                    return;
            }
            while (rowMetrics.scaledSize(--aboveRow) == 0);
        }

        // Each painted column takes the bottom border of the cell above, when set, as its top
        // edge.
        for (; firstCol <= lastCol; firstCol++)
        {
            CellBorder border = getCellFormat(aboveRow, m_colList.cells[firstCol].firstCol).m_border;

            if (border.m_nBottomStyle != 0)
            {
                borders.m_borderStylesY[row][firstCol] = border.m_nBottomStyle;
                borders.m_borderColorsY[row][firstCol] = border.m_nBottomColor;
            }
        }
    }

    /** takes over the top borders of the row below the last painted row */
    void mergeBottomBorders(int row, int firstCol, int lastCol, boolean scrollRows)
    {
        int belowRow;

        // Past the pane's last row the sheet is scanned downwards for the next row with a non-zero
        // size, up to 1073741823.
        if (row + 1 >= (scrollRows ? m_rowList.cellCount : m_rowList.firstCellIndex))
        {
            belowRow = m_rowList.cells[row].firstCol;

            while (true)
            {
                if (belowRow == 1073741823)
                    return;

                LineInfo info = rowMetrics.rowOrColumn(++belowRow);

                if (info.getSize() != 0)
                    break;

                // getLastRC jumps to the end of a run of zero-size rows, so a long hidden stretch
                // is skipped in one step.
                belowRow = info.getLastRC();
            }
        }
        else
        {
            belowRow = m_rowList.cells[row + 1].firstCol;
        }

        for (; firstCol <= lastCol; firstCol++)
        {
            // Each painted column takes the top border of the cell below, when set, as the bottom
            // edge of the last row.
            CellBorder border = getCellFormat(belowRow, m_colList.cells[firstCol].firstCol).m_border;

            if (border.m_nTopStyle != 0)
            {
                borders.m_borderStylesY[row + 1][firstCol] = border.m_nTopStyle;
                borders.m_borderColorsY[row + 1][firstCol] = border.m_nTopColor;
            }
        }
    }

    void paintArea(int left, int top, int right, int bottom,
                   int firstRow, int lastRow, int firstCol, int lastCol,
                   boolean scrollRows, boolean scrollCols, boolean paintOverlay)
    {
        // Scrolling axes use layout indexes from firstCellIndex on, non-scrolling ones indexes
        // below it; for example firstCellIndex 3, scrollRows false and rows 0 to 10 paint rows 0
        // to 2.
        if (scrollRows)
        {
            if (firstRow < m_rowList.firstCellIndex)
                firstRow = m_rowList.firstCellIndex;
        }
        else if (lastRow > m_rowList.firstCellIndex - 1)
            lastRow = m_rowList.firstCellIndex - 1;

        if (scrollCols)
        {
            if (firstCol < m_colList.firstCellIndex)
                firstCol = m_colList.firstCellIndex;
        }
        else if (lastCol > m_colList.firstCellIndex - 1)
            lastCol = m_colList.firstCellIndex - 1;

        if (firstRow > lastRow || firstCol > lastCol)
            return;

        // Clip bounds are exclusive, hence the extra pixel on right and bottom.
        paneClip.set(left, top, right + 1, bottom + 1);

        // When printing the clip is widened so border lines on the outer edges are not cut;
        // borderX 4 with halfBorderX 2 moves the right edge by -4 + 1 + 8 = 5 pixels.
        if (isPrinting())
        {
            int borderX = borderWidthX;
            int borderY = borderWidthY;

            if (firstCol == 0 && !isShowRowHeading())
                paneClip.left = paneClip.left - borderX + (borderX - halfBorderX) / 2 - borderX;

            if (firstRow == 0 && !isShowColHeading())
                paneClip.top = paneClip.top - borderY + (borderY - halfBorderY) / 2 - borderY;

            paneClip.right = paneClip.right - borderX + (borderX - halfBorderX) / 2 + borderX * 2;
            paneClip.bottom = paneClip.bottom - borderY + (borderY - halfBorderY) / 2 + borderY * 2;
        }

        gc.saveClip();

        // Painting is skipped when clipEx returns 2 for the new clip.
        if (gc.clipEx(paneClip) != 2)
        {
            // Top edges from the row above are merged before the rows, bottom edges after, and the
            // border grids are drawn last so lines sit on top of fills and text.
            mergeTopBorders(firstRow, firstCol, lastCol, scrollRows);

            int row = firstRow;

            do
            {
                paintRow(row, lastRow, firstCol, lastCol, scrollRows, scrollCols);
            }
            while (!cancelled && ++row <= lastRow);

            mergeBottomBorders(lastRow, firstCol, lastCol, scrollRows);

            // Uses the non-short-circuit |, so markPivotRanges always runs and marks its edges
            // even when paintOverlay is already true.
            boolean overlay = paintOverlay | markPivotRanges();

            // Edge counts are one more than the cell counts in each direction.
            borders.paint(gc, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);

            if (overlay)
                overlayBorders.paint(gc, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);
        }

        gc.restoreClip();
    }

    /** marks the areas of the selected pivot range; returns true if any was marked */
    boolean markPivotRanges()
    {
        // Pivot frames are screen-only and need at least one visible row and column.
        if (isPrinting() || m_rowList.cellCount == 0 || m_colList.cellCount == 0)
            return false;

        boolean marked = false;

        // Frames appear only when the field list is showing and the sheet allows operation 8192.
        if (pivotPreferences.isShowingFieldList() && bookView.getSheet().isAllowed(8192))
        {
            PivotTable2 pivotRange = bookView.hasPivotRangeView()
                ? bookView.getPivotRangeView().getSelectedPivotRange() : null;

            if (pivotRange != null)
            {
                int areaCount = pivotRange.getAreaCount();

                // Each area of the selected pivot range is framed; the result is true if any frame
                // edge was set.
                while (areaCount-- > 0)
                    marked |= markPivotArea(pivotRange.getArea(areaCount).getSelectionArea());
            }
        }

        return marked;
    }

    /** hides the gridlines inside pivot ranges that request it */
    private void hideGridlines(int row1, int col1, int row2, int col2)
    {
        int count = worksheet.getPivotRangeCount();

        for (int i = 0; i < count; i++)
        {
            PivotTable2 pivotRange = worksheet.getPivotRangeImpl(i);

            if (pivotRange.isHidingGridlines())
            {
                // Gridlines are cleared over the pivot range's whole bounds once it touches the
                // visible range.
                CellRange2 bounds = pivotRange.getBounds();

                if (tmpRange == null)
                    tmpRange = new CellRange2();

                tmpRange.set(row1, col1, row2, col2);

                if (tmpRange.intersects(bounds))
                {
                    tmpRange.copy(bounds);
                    clearGridlines(tmpRange);
                }
            }
        }
    }

    void clearGridlines(CellRange2 _caRange)
    {
        // Maps the sheet range to visible indexes by linear scans of rowIndices, then clears
        // negative (default) edges strictly inside it; with visible columns 3, 5, 6, 7, 9 and
        // range columns 5 to 7 the left edges of columns 6 and 7 are cleared and the outer edges
        // kept.
        int[] _paRows = m_rowList.rowIndices;
        int[] _paCols = m_colList.rowIndices;

        int _nRows = m_rowList.cellCount;
        int _nCols = m_colList.cellCount;

        int _nCol1;

        for (_nCol1 = 0; _nCol1 < _nCols && _paCols[_nCol1] < _caRange.getCol1(); _nCol1++) {}

        if (_nCol1 >= _nCols)
            return;

        // _nCol2 starts one before _nCol1 and counts up once for every visible column not past the
        // range's end.
        int _nCol2 = _nCol1 - 1;

        for (int _nCol = _nCol1; _nCol < _nCols && _paCols[_nCol] <= _caRange.getCol2(); _nCol++)
            ++_nCol2;

        int _nRow1;

        for (_nRow1 = 0; _nRow1 < _nRows && _paRows[_nRow1] < _caRange.getRow1(); _nRow1++) {}

        if (_nRow1 >= _nRows)
            return;

        int _nRow2 = _nRow1 - 1;

        for (int _nRow = _nRow1; _nRow < _nRows && _paRows[_nRow] <= _caRange.getRow2(); _nRow++)
            ++_nRow2;

        // The first row and first column of the range keep their top and left edges; only interior
        // default lines go.
        for (int _nRow = _nRow1; _nRow <= _nRow2; _nRow++)
        {
            byte[] _paBorderStylesX = borders.m_borderStylesX[_nRow];
            byte[] _paBorderStylesY = borders.m_borderStylesY[_nRow];

            for (int _nCol = _nCol1; _nCol <= _nCol2; _nCol++)
            {
                // delete the default grid lines inside the range
                if (_nCol > _nCol1 && _paBorderStylesX[_nCol] < 0) _paBorderStylesX[_nCol] = 0;
                if (_nRow > _nRow1 && _paBorderStylesY[_nCol] < 0) _paBorderStylesY[_nCol] = 0;
            }
        }
    }

    boolean markPivotArea(CellRange2 caRange)
    {
        boolean visible = false;

        // Finds the visible index of each range edge; an index stays -1 when that edge is not
        // visible, and only visible edges are drawn in style 2, colour 75 on the overlay grid.
        int[] _paRows = m_rowList.rowIndices;
        int[] _paCols = m_colList.rowIndices;

        int _nRows = m_rowList.cellCount;
        int _nCols = m_colList.cellCount;

        int _nCol1 = -1;
        int _nCol2 = -1;

        int _nCol = 0;

        // The left edge counts only when the first visible column is at or before the range start;
        // the scan then finds the first visible column at or after it.
        if (_paCols[0] <= caRange.getCol1())
        {
            for (; _nCol < _nCols; _nCol++)
            {
                if (_paCols[_nCol] >= caRange.getCol1())
                {
                    _nCol1 = _nCol;
                    break;
                }
            }
        }

        // The right edge scan continues from there to the first visible column past the range end,
        // minus one; it stays -1 when the range runs past the last visible column.
        if (_paCols[0] <= caRange.getCol2())
        {
            for (; _nCol < _nCols; _nCol++)
            {
                if (_paCols[_nCol] > caRange.getCol2() && _nCol > 0)
                {
                    _nCol2 = _nCol - 1;
                    break;
                }
            }
        }

        int _nRow1 = -1;
        int _nRow2 = -1;

        int _nRow = 0;

        if (_paRows[0] <= caRange.getRow1())
        {
            for (; _nRow < _nRows; _nRow++)
            {
                if (_paRows[_nRow] >= caRange.getRow1())
                {
                    _nRow1 = _nRow;
                    break;
                }
            }
        }

        if (_paRows[0] <= caRange.getRow2())
        {
            for (; _nRow < _nRows; _nRow++)
            {
                if (_paRows[_nRow] > caRange.getRow2() && _nRow > 0)
                {
                    _nRow2 = _nRow - 1;
                    break;
                }
            }
        }

        // Vertical edges are drawn when a column edge is visible and the row ranges overlap; a
        // missing top or bottom defaults to the first or last visible row.
        if ((_nCol1 >= 0 || _nCol2 >= 0) &&
            _paRows[0] <= caRange.getRow2() &&
            _paRows[_nRows - 1] >= caRange.getRow1())
        {
            visible = true;
            setVerticalBorders(overlayBorders, _nCol1, _nCol2,
                               _nRow1 >= 0 ? _nRow1 : 0,
                               _nRow2 >= 0 ? _nRow2 : _nRows - 1,
                               (byte) 2, (byte) 75);
        }

        // Horizontal edges follow the same rule with rows and columns swapped.
        if ((_nRow1 >= 0 || _nRow2 >= 0) &&
            _paCols[0] <= caRange.getCol2() &&
            _paCols[_nCols - 1] >= caRange.getCol1())
        {
            visible = true;
            setHorizontalBorders(overlayBorders, _nRow1, _nRow2,
                                 _nCol1 >= 0 ? _nCol1 : 0,
                                 _nCol2 >= 0 ? _nCol2 : _nCols - 1,
                                 (byte) 2, (byte) 75);
        }

        return visible;
    }

    void setVerticalBorders(BorderGrid borderGrid, int col1, int col2, int row1, int row2, byte style, byte color)
    {
        // col1 is a left edge and col2 + 1 the right edge of the last column; a negative index
        // skips that side.
        for (int row = row1; row <= row2; row++)
        {
            byte[] _cStyles = borderGrid.m_borderStylesX[row];
            byte[] _cColors = borderGrid.m_borderColorsX[row];

            if (col1 >= 0)
            {
                _cStyles[col1] = style;
                _cColors[col1] = color;
            }

            if (col2 >= 0)
            {
                _cStyles[col2 + 1] = style;
                _cColors[col2 + 1] = color;
            }
        }
    }

    void setHorizontalBorders(BorderGrid borderGrid, int row1, int row2, int col1, int col2, byte style, byte color)
    {
        // row1 sets the top edges and row2 + 1 the bottom edges across col1..col2; a negative
        // index skips that side.
        if (row1 >= 0)
        {
            byte[] _cStyles = borderGrid.m_borderStylesY[row1];
            byte[] _cColors = borderGrid.m_borderColorsY[row1];

            for (int col = col1; col <= col2; col++)
            {
                _cStyles[col] = style;
                _cColors[col] = color;
            }
        }

        if (row2 >= 0)
        {
            byte[] _cStyles = borderGrid.m_borderStylesY[row2 + 1];
            byte[] _cColors = borderGrid.m_borderColorsY[row2 + 1];

            for (int col = col1; col <= col2; col++)
            {
                _cStyles[col] = style;
                _cColors[col] = color;
            }
        }
    }

    void updatePaintInfo()
    {
        if (isChartSheet())
            return;

        // Passes the current paintInfo so bookView.getPaintInfo can fill and return it for the
        // visible indexes and display switches.
        paintInfo = bookView.getPaintInfo(paintInfo,
                                          m_rowList.rowIndices,
                                          m_colList.rowIndices,
                                          isShowRowHeading(),
                                          isShowColHeading(),
                                          viewInfo.isShowFormulas());
    }

    /** draws the bracket of an outline group */
    void paintOutlineBracket(int x, int y, int width, int height, boolean summaryBelow)
    {
        // Draws two-pixel bracket lines in colours 67 and 71; with summaryBelow the short side
        // depends on whether the bracket is wider than tall.
        if (summaryBelow)
        {
            if (width > height)
            {
                if (width > 2)
                {
                    gc.fillWithColor(x, y, width, 1, 67);
                    gc.fillWithColor(x, y + 1, width, 1, 71);

                    ++y; --height;
                }

                if (height > 0)
                {
                    gc.fillWithColor(x + width - 1, y, 1, height, 67);
                    gc.fillWithColor(x + width - 2, y, 1, height, 71);
                }
            }
            else
            {
                if (width > 2)
                {
                    gc.fillWithColor(x, y + height - 1, width, 1, 67);
                    gc.fillWithColor(x, y + height - 2, width, 1, 71);

                    --height;
                }

                if (height > 0)
                {
                    gc.fillWithColor(x, y, 1, height, 67);
                    gc.fillWithColor(x + 1, y, 1, height, 71);
                }
            }
        }
        else
        {
            if (width > 2)
            {
                gc.fillWithColor(x, y, width, 1, 67);
                gc.fillWithColor(x, y + 1, width, 1, 71);

                ++y; --height;
            }

            if (height > 0)
            {
                gc.fillWithColor(x, y, 1, height, 67);
                gc.fillWithColor(x + 1, y, 1, height, 71);
            }
        }
    }

    /** draws the outline button or dot of a row or column */
    void paintOutlineButton(int x, int y, CellRangeBounds bounds, CellStyle format)
    {
        // The button is 13 pixels square and its centre sits 5 pixels in from x and y.
        int centerX = x + 6 - 1;
        int centerY = y + 6 - 1;

        // Flags 0 draws a small dot only for lines with an outline level above 0; otherwise a
        // header-style box is painted first.
        if (bounds.flags == 0)
        {
            if (bounds.lastCol > 0)
            {
                gc.fillWithColor(centerX - 1, centerY - 1, 3, 3, 67);
                gc.fillWithColor(centerX, centerY, 2, 2, 71);
            }
        }
        else
        {
            textBuffer.clear();
            paintHeaderCell(format, textBuffer, x, y, x + 13 - 1, y + 13 - 1, false, false, 0);

            // Flags 1 adds a horizontal bar, 2 a vertical bar plus the horizontal bar, and any
            // other value leaves the box empty.
            switch (bounds.flags)
            {
            case 1:
                break;

            case 2:
                gc.fillWithColor(centerX, centerY - 2, 2, 6, 3);
                break;

            default:
                return;
            }

            gc.fillWithColor(centerX - 2, centerY, 6, 2, 3);
        }
    }

    /** paints the outline brackets and level numbers of rows or columns */
    void paintOutline(boolean rows, boolean showLevels, int first, int last)
    {
        // rows selects row headers and row outline data; columns are used otherwise.
        CellStyle format = rows ? worksheet.getRowHeaderFormat() : worksheet.getColHeaderFormat();

        SheetLayout layout = rows ? m_rowList : m_colList;

        OutlineInfo outline = rows ? worksheet.m_rowInfo : worksheet.m_colInfo;

        Font font = outlineFont;

        // The outline font height is divided by the zoom before applyFont multiplies it back; at
        // scale 200 height 140 becomes (14000 + 100) / 200 = 70.
        if (scale != 100)
        {
            font = new Font(book.getGroup(), font.m_name, (font.m_nHeight * 100 + scale / 2) / scale,
                            font.m_bBold, font.m_bItalic);
        }

        applyFont(font);

        gc.setTextColor(3);

        // x and y centre a 13-pixel button in the header band; one of them is replaced per level
        // below.
        int y = (m_rowList.startPos + m_rowList.startBreak) / 2 - 6;
        int x = (m_colList.startPos + m_colList.startBreak) / 2 - 6;
        int level = rows ? m_colList.outlineLevel : m_rowList.outlineLevel;

        // Each outline level gets its own 13-pixel lane, drawn from the deepest level down.
        while (--level >= 0)
        {
            if (rows)
                x = m_colList.pendingStart + 2 + level * 13;
            else
                y = m_rowList.pendingStart + 2 + level * 13;

            if (first <= last)
            {
                CellRangeBounds firstBounds = layout.cells[first];

                // Summary-below groups: the walk back through earlier visible lines decides
                // whether a group at this level is already open before the first painted line.
                if (outline.summaryBelow)
                {
                    boolean open = false;
                    int start = firstBounds.firstRow;

                    if (firstBounds.lastCol > level)
                    {
                        int index;
                        LineInfo info;

                        for (int pos = firstBounds.firstCol; (index = outline.previousVisible(pos)) >= 0; pos = info.startIndex)
                        {
                            info = outline.getInfo(index);

                            if (info.outlineLevel <= level)
                            {
                                if (info.outlineLevel == level)
                                    open = true;
                                break;
                            }
                        }
                    }

                    for (int i = first; i <= last; i++)
                    {
                        CellRangeBounds bounds = layout.cells[i];
                        int nextLevel = bounds.lastCol;
                        int nextIndex = outline.nextVisible(bounds.firstCol);

                        if (nextIndex <= outline.maxIndex)
                            nextLevel = outline.outlineLevelAt(nextIndex);

                        // A bracket opens at the middle of a line at this level when the next
                        // visible line is deeper.
                        if (!open && bounds.lastCol == level && nextLevel > level)
                        {
                            open = true;
                            start = (bounds.firstRow + bounds.lastRow) / 2;
                        }

                        // The bracket closes when the next visible line is back at or above this
                        // level, or at the last painted line.
                        if ((nextLevel <= level || i == last) && open)
                        {
                            int width = 0;
                            int height = 0;
                            int start1 = x + 2;
                            int start2 = y + 2;

                            if (rows)
                            {
                                start2 = start;
                                int end = bounds.lastRow;

                                // A closed bracket ends two pixels early and gets an 8-pixel tick;
                                // a bracket cut off at the last painted line gets none.
                                if (nextLevel <= level)
                                {
                                    width = 8;
                                    end = bounds.lastRow - 2;
                                }

                                height = end - start2 + 1;
                            }
                            else
                            {
                                start1 = start;
                                int end = bounds.lastRow;

                                if (nextLevel <= level)
                                {
                                    height = 8;
                                    end = bounds.lastRow - 2;
                                }

                                width = end - start1 + 1;
                            }

                            paintOutlineBracket(start1, start2, width, height, true);

                            open = false;
                        }
                    }
                }
                else
                {
                    // Summary-above groups start open when the first painted line is deeper than
                    // this level, and closed is true when the line before it is at or above this
                    // level.
                    boolean open = firstBounds.lastCol > level;
                    int prevIndex = outline.previousVisible(firstBounds.firstCol);
                    boolean closed = prevIndex >= 0 && outline.outlineLevelAt(prevIndex) <= level;
                    int start = firstBounds.firstRow;

                    for (int i = first; i <= last; i++)
                    {
                        CellRangeBounds bounds = layout.cells[i];

                        if (!open && bounds.lastCol > level)
                        {
                            open = true;
                            closed = true;
                            start = bounds.firstRow;
                        }

                        if ((bounds.lastCol == level || i == last) && open)
                        {
                            int width = 0;
                            int height = 0;
                            int start1 = x + 2;
                            int start2 = y + 2;
                            int endLevel = bounds.lastCol;
                            int pos = bounds.firstCol;
                            int index;
                            LineInfo info;

                            // Walks forward over deeper visible lines to see whether the group
                            // really ends at this level before drawing.
                            for (; endLevel > level && (index = outline.nextVisible(pos)) <= outline.maxIndex;
                                 endLevel = info.outlineLevel, pos = info.endIndex)
                            {
                                info = outline.getInfo(index);
                            }

                            if (endLevel == level)
                            {
                                if (rows)
                                {
                                    start2 = start;

                                    if (closed)
                                        width = 8;

                                    height = (bounds.lastCol != level ? bounds.lastRow
                                                                      : (bounds.firstRow + bounds.lastRow) / 2) - start2 + 1;
                                }
                                else
                                {
                                    start1 = start;

                                    if (closed)
                                        height = 8;

                                    width = (bounds.lastCol != level ? bounds.lastRow
                                                                     : (bounds.firstRow + bounds.lastRow) / 2) - start1 + 1;
                                }

                                paintOutlineBracket(start1, start2, width, height, false);
                            }

                            open = false;
                        }
                    }
                }
            }

            // Level numbers are drawn in their lanes only when the matching headers are shown.
            if (showLevels)
            {
                textBuffer.clear();

                SheetRefs.formatRowNr(level, textBuffer);

                paintHeaderCell(format, textBuffer, x, y, x + 13 - 2, y + 13 - 2, false, true, 0);
            }
        }
    }

    void paintSheet(int x, int y, int width, int height)
    {
        // Chart sheets are painted entirely by ChartSheetPainter.
        if (isChartSheet())
        {
            chartPainter.paint(x, y, width, height);
            return;
        }

        // Rows, columns and doc bounds are refreshed before painting so the layouts match the
        // current sheet.
        refreshAxes(71);

        updatePaintInfo();

        paneActive = bookView.getActivePane() == pane;

        int right = x + width;
        int bottom = y + height;

        // On screen, the area right of and below the last column and row is filled with the view's
        // extra colour.
        if (!isPrinting())
        {
            if (m_colList.lastBreakPos + 1 < rect.right)
            {
                gc.fillWithColor(m_colList.lastBreakPos + 1, rect.top,
                                 rect.right - m_colList.lastBreakPos,
                                 rect.bottom - rect.top + 1, viewInfo.getExtraColor());
            }

            if (m_rowList.lastBreakPos + 1 < rect.bottom)
            {
                gc.fillWithColor(rect.left, m_rowList.lastBreakPos + 1,
                                 m_colList.lastBreakPos - rect.left + 3,
                                 rect.bottom - m_rowList.lastBreakPos, viewInfo.getExtraColor());
            }
        }

        // Outline bands appear only when the other axis has outline levels, the paint area reaches
        // the band and the pane has the matching bit set.
        boolean rowOutline = m_colList.outlineLevel > 0 && x < m_colList.pendingEnd && (pane & 2) != 0;
        boolean colOutline = m_rowList.outlineLevel > 0 && y < m_rowList.pendingEnd && (pane & 1) != 0;
        boolean rowHeaders = isShowRowHeading() && x <= m_colList.startBreak;
        boolean colHeaders = isShowColHeading() && y <= m_rowList.startBreak;

        int firstRow = 0;
        int firstCol = 0;
        int lastRow = m_rowList.cellCount - 1;
        int lastCol = m_colList.cellCount - 1;

        // Both grids are sized for one more edge than cells in each direction, plus one spare.
        borders.allocBorders(lastCol + 2, lastRow + 2);
        overlayBorders.allocBorders(lastCol + 2, lastRow + 2);

        // restrict to the rows and columns inside the paint area
        for (; firstRow <= lastRow && y > m_rowList.cells[firstRow].lastRow; firstRow++) {}
        // Trimming keeps only rows and columns that intersect the requested paint rectangle.
        for (; lastRow >= firstRow && bottom <= m_rowList.cells[lastRow].firstRow; lastRow--) {}
        for (; firstCol <= lastCol && x > m_colList.cells[firstCol].lastRow; firstCol++) {}
        for (; lastCol >= firstCol && right <= m_colList.cells[lastCol].firstRow; lastCol--) {}

        int borderX = borderWidthX;
        int borderY = borderWidthY;
        int headerBottom = m_rowList.startBreak;
        int headerRight = m_colList.startBreak;

        if (rowOutline)
        {
            gc.fillWithColor(m_colList.pendingStart, m_rowList.pendingStart,
                             m_colList.pendingEnd - m_colList.pendingStart - 1,
                             m_rowList.visibleEnd - m_rowList.pendingStart + 1, 2);

            gc.fillWithColor(m_colList.pendingEnd - 1, m_rowList.pendingStart,
                             1, m_rowList.visibleEnd - m_rowList.pendingStart + 1, 72);

            gc.fillWithColor(m_colList.pendingStart, m_rowList.startBreak,
                             m_colList.pendingEnd - m_colList.pendingStart, 1, 72);
        }

        if (colOutline)
        {
            gc.fillWithColor(m_colList.pendingEnd, m_rowList.pendingStart,
                             m_colList.visibleEnd - m_colList.pendingEnd + 1,
                             m_rowList.pendingEnd - m_rowList.pendingStart - 1, 2);

            gc.fillWithColor(m_colList.pendingStart, m_rowList.pendingEnd - 1,
                             m_colList.visibleEnd - m_colList.pendingStart + 1, 1, 72);

            gc.fillWithColor(m_colList.startBreak, m_rowList.pendingStart,
                             1, m_rowList.pendingEnd - m_rowList.pendingStart, 72);
        }

        // paint top left corner
        if (colHeaders && rowHeaders)
        {
            // The corner cell shows the sheet's top-left text when set, otherwise an empty header
            // box.
            textBuffer.clear();
            CellStyle cornerFormat = worksheet.getTopLeftHeaderFormat();

            String cornerText = worksheet.getTopLeftText();

            if (cornerText != null)
            {
                textBuffer.init(cornerText);

                Font dwFont = cornerFormat.m_font;

                applyFont(dwFont);
                gc.setTextColor(monochrome ? 4 : dwFont.m_nPalIndex);
            }

            paintHeaderCell(cornerFormat, textBuffer, m_colList.startPos, m_rowList.startPos,
                            headerRight, headerBottom, true, false, paintInfo.getCornerState());
        }

        // offset of the vertical and horizontal center lines
        int offsetX = (borderX - halfBorderX) / 2;
        // Header cells other than the first are shifted by this offset so their edges match the
        // centred grid lines.
        int offsetY = (borderY - halfBorderY) / 2;

        if (colOutline)
            paintOutline(false, rowHeaders, firstCol, lastCol);

        if (rowOutline)
            paintOutline(true, colHeaders, firstRow, lastRow);

        // column numbers
        if (colHeaders | colOutline)
        {
            CellStyle colHeaderFormat = worksheet.getColHeaderFormat();

            if (colHeaders)
            {
                Font dwFont = colHeaderFormat.m_font;

                applyFont(dwFont);
                gc.setTextColor(monochrome ? 4 : dwFont.m_nPalIndex);
            }

            for (int col = firstCol; col <= lastCol; col++)
            {
                CellRangeBounds bounds = m_colList.cells[col];

                headerRect.set(bounds.firstRow, m_rowList.startPos, bounds.lastRow, m_rowList.startBreak);

                // Each column header ends offsetX past its column's right pixel to line up with
                // the gridline.
                int cellRight = bounds.lastRow + offsetX;

                if (col != 0)
                    headerRect.left += offsetX;

                if (colHeaders)
                {
                    // Custom column text replaces the generated column letters; generated labels
                    // are forced left-to-right.
                    String colText = worksheet.getColText(bounds.firstCol);

                    if (colText != null)
                    {
                        textBuffer.init(colText);
                    }
                    else
                    {
                        textBuffer.clear();

                        SheetRefs.formatColNr(bounds.firstCol, textBuffer);
                    }

                    paintHeaderCell(colHeaderFormat, textBuffer, headerRect.left, headerRect.top,
                                    cellRight, headerBottom, true, colText == null, paintInfo.getColHeaderState(col));
                }

                if (colOutline)
                {
                    paintOutlineButton((headerRect.left + headerRect.right) / 2 - 6,
                                       m_rowList.pendingStart + 2 + bounds.lastCol * 13, bounds, colHeaderFormat);
                }
            }
        }

        // row numbers
        if (rowHeaders | rowOutline)
        {
            CellStyle rowHeaderFormat = worksheet.getRowHeaderFormat();

            int headerColor = 4;

            if (rowHeaders)
            {
                Font dwFont = rowHeaderFormat.m_font;

                applyFont(dwFont);
                headerColor = monochrome ? 4 : dwFont.m_nPalIndex;

                gc.setTextColor(headerColor);
            }

            for (int row = firstRow; row <= lastRow; row++)
            {
                if (cancelled)
                    return;

                CellRangeBounds bounds = m_rowList.cells[row];

                headerRect.set(m_colList.startPos, bounds.firstRow, m_colList.startBreak, bounds.lastRow);

                int cellBottom = bounds.lastRow + offsetY;

                if (row != 0)
                    headerRect.top += offsetY;

                if (rowHeaders)
                {
                    String rowText = worksheet.getRowText(bounds.firstCol);

                    if (rowText != null)
                    {
                        textBuffer.init(rowText);
                    }
                    else
                    {
                        textBuffer.clear();

                        SheetRefs.formatRowNr(bounds.firstCol, textBuffer);
                    }

                    // Rows hidden by the data filter get label colour 64, and the header colour is
                    // restored afterwards.
                    boolean filtered = !monochrome && worksheet.hasDataFilter() &&
                                       worksheet.getDataFilter().isHidden(bounds.firstCol);

                    if (filtered)
                        gc.setTextColor(64);

                    paintHeaderCell(rowHeaderFormat, textBuffer, headerRect.left, headerRect.top,
                                    headerRight, cellBottom, true, rowText == null, paintInfo.getRowHeaderState(row));

                    if (filtered)
                        gc.setTextColor(headerColor);
                }

                if (rowOutline)
                {
                    paintOutlineButton(m_colList.pendingStart + 2 + bounds.lastCol * 13,
                                       (headerRect.top + headerRect.bottom) / 2 - 6, bounds, rowHeaderFormat);
                }
            }
        }

        if (firstCol <= lastCol && firstRow <= lastRow)
        {
            int areaLeft = m_colList.cells[firstCol].firstRow;
            int areaRight = m_colList.cells[lastCol].lastRow;
            int areaTop = m_rowList.cells[firstRow].firstRow;
            int areaBottom = m_rowList.cells[lastRow].lastRow;

            // The background fill is skipped when printing monochrome or with back colour 1.
            if (!isPrinting() || !monochrome && viewInfo.getBackColor() != 1)
            {
                gc.fillWithColor(areaLeft, areaTop, areaRight - areaLeft + 1, areaBottom - areaTop + 1,
                                 viewInfo.getBackColor());
            }

            boolean gridLines = isShowGridLines();
            int frozenRow = -1;
            int frozenCol = -1;

            // Frozen panes draw a line at the split: at the end of this pane's indexes when its
            // bit is set, otherwise at index 0.
            if (viewInfo.isFrozenPanes())
            {
                if (viewInfo.isSplitX())
                    frozenCol = (pane & 2) != 0 ? m_colList.cellCount : 0;

                if (viewInfo.isSplitY())
                    frozenRow = (pane & 1) != 0 ? m_rowList.cellCount : 0;
            }

            // Gridlines are style -1 when shown, so they count as default lines that fills and
            // pivots may clear.
            byte gridColor = (byte) (isPrinting() ? 65 : 66);
            int gridStyle = gridLines ? -1 : 0;
            int frozenStyle = -1;
            int maxRow = viewInfo.getMaxRow();
            int maxCol = viewInfo.getMaxCol();
            boolean overlay = false;

            // Each column edge, including the one after the last column, gets the gridline style
            // and its pixel position: the right edge of the column before it, or one pixel left of
            // column 0.
            for (int col = firstCol; col <= lastCol + 1; col++)
            {
                CellRangeBounds bounds = col <= 0 ? null : m_colList.cells[col - 1];

                borders.initY(col, firstRow, lastRow, col != 0 ? bounds.lastRow : m_colList.cells[0].firstRow - 1,
                              (short) gridStyle, gridColor);

                // A limit line (style 3) marks enabled columns below the view maximum on screen;
                // the frozen line uses style -1; either makes overlay drawing necessary.
                boolean limit = col > 0 && bounds.firstCol < maxCol && bounds.enabled && !isPrinting();
                boolean frozen = col == frozenCol;

                overlay |= limit | frozen;

                overlayBorders.initY(col, firstRow, lastRow, col != 0 ? bounds.lastRow : m_colList.cells[0].firstRow - 1,
                                     limit ? (short) 3 : frozen ? (short) frozenStyle : (short) 0,
                                     (byte) (!limit && !frozen ? 0 : 0));
            }

            for (int row = firstRow; row <= lastRow + 1; row++)
            {
                CellRangeBounds bounds = row <= 0 ? null : m_rowList.cells[row - 1];

                // Row edges are set up the same way from the row layout.
                borders.initX(row, firstCol, lastCol, row != 0 ? bounds.lastRow : m_rowList.cells[0].firstRow - 1,
                              (short) gridStyle, gridColor);

                boolean limit = row > 0 && bounds.firstCol < maxRow && bounds.enabled && !isPrinting();
                boolean frozen = row == frozenRow;

                overlay |= limit | frozen;

                overlayBorders.initX(row, firstCol, lastCol, row != 0 ? bounds.lastRow : m_rowList.cells[0].firstRow - 1,
                                     limit ? (short) 3 : frozen ? (short) frozenStyle : (short) 0,
                                     (byte) (!limit && !frozen ? 0 : 0));
            }

            // Pivot ranges that hide gridlines clear them before any cell is painted.
            hideGridlines(m_rowList.cells[firstRow].firstCol, m_colList.cells[firstCol].firstCol,
                          m_rowList.cells[lastRow].firstCol, m_colList.cells[lastCol].firstCol);

            // paint cells
            paintArea(m_colList.startBreak + 1, m_rowList.startBreak + 1,
                      m_colList.endPos, m_rowList.endPos,
                      firstRow, lastRow, firstCol, lastCol,
                      false, false, overlay);

            paintArea(m_colList.endPos + 1, m_rowList.startBreak + 1,
                      m_colList.lastBreakPos, m_rowList.endPos,
                      firstRow, lastRow, firstCol, lastCol,
                      false, true, overlay);

            paintArea(m_colList.startBreak + 1, m_rowList.endPos + 1,
                      m_colList.endPos, m_rowList.lastBreakPos,
                      firstRow, lastRow, firstCol, lastCol,
                      true, false, overlay);

            paintArea(m_colList.endPos + 1, m_rowList.endPos + 1,
                      m_colList.lastBreakPos, m_rowList.lastBreakPos,
                      firstRow, lastRow, firstCol, lastCol,
                      true, true, overlay);

            if (!isPrinting())
            {
                // invert the selection
                Selection selection = bookView.getSelection();

                // A single selected area gets a 3-pixel inverted ring around it; with several
                // areas only the active cell is framed, and only in the active pane.
                if (selection.isShowableSelection())
                {
                    if (selection.getAreaCount() == 1)
                    {
                        CellRange3 area = selection.getAreaConst(0);

                        if (cellRangeToRect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                                            this.tmpRect, true, true))
                        {
                            int selRight = this.tmpRect.right;
                            int selBottom = this.tmpRect.bottom;

                            this.tmpRect.inflate(3, 3);
                            region.setRectRgn(this.tmpRect);
                            this.tmpRect.inflate(-3, -3);
                            region.subtract(this.tmpRect);

                            // With fill enabled, a notch is cut at the bottom-right corner and a
                            // smaller square added back as the fill handle.
                            if (viewInfo.isAllowFillRange())
                            {
                                // leave out the fill handle
                                this.tmpRect.set(selRight - 2, selBottom - 2, selRight + 5, selBottom + 5);
                                region.subtract(this.tmpRect);

                                this.tmpRect.inflate(-1, -1);
                                region.add(this.tmpRect);
                            }

                            // Header bands are removed from the region so the inversion never
                            // covers them.
                            region.subtract(m_colList.startPos, m_rowList.startPos,
                                            m_colList.visibleEnd + 1, m_rowList.startBreak + 1);

                            region.subtract(m_colList.startPos, m_rowList.startPos,
                                            m_colList.startBreak + 1, m_rowList.visibleEnd + 1);

                            gc.setSolidFill();
                            gc.invert(region);
                        }
                    }
                    else if (selection.getAreaCount() > 0 && paneActive)
                    {
                        CellReference activeCell = selection.getActiveCellConst();

                        if (cellRangeToRect(activeCell.getRow(), activeCell.getCol(), activeCell.getRow(),
                                            activeCell.getCol(), this.tmpRect, true, true))
                        {
                            region.setRectRgn(this.tmpRect);
                            this.tmpRect.inflate(-1, -1);
                            region.subtract(this.tmpRect);
                            gc.invert(region);
                        }
                    }
                }

                SheetCache.Clipboard clipboard = getClipboard();

                // The copied-range frame is drawn only while the clipboard state is non-negative
                // and refers to this worksheet.
                if (clipboard != null && clipboard.getState() >= 0 && clipboard.getSheet() == worksheet
                    && cellRangeToRect(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(),
                                       this.tmpRect, true, true))
                {
                    // frame of the copied range
                    this.tmpRect.inflate(2, 2);
                    this.tmpRect.left++;
                    this.tmpRect.top++;

                    // The pen width scales with resolution: at 96 pixels per inch 1440 / 96 * 2 =
                    // 30.
                    gc.setPen(3, 1440 / gc.getLogPixelsX() * 2, 4);
                    gc.setXORMode();

                    // Coordinates are clamped before framing so very distant ranges still give
                    // bounded values.
                    this.tmpRect.intersect(-5000, -5000, 10000, 10000);

                    gc.frameRect(this.tmpRect.left, this.tmpRect.top, this.tmpRect.getWidth(), this.tmpRect.getHeight());
                    gc.setPaintMode();

                    // State bit 1 additionally inverts a 2-pixel ring inside the frame, minus the
                    // header bands.
                    if ((clipboard.getState() & 1) != 0)
                    {
                        this.tmpRect.left--;
                        this.tmpRect.top--;

                        region.setRectRgn(this.tmpRect);
                        this.tmpRect.inflate(-2, -2);
                        region.subtract(this.tmpRect);

                        region.subtract(m_colList.startPos, m_rowList.startPos,
                                        m_colList.visibleEnd + 1, m_rowList.startBreak + 1);

                        region.subtract(m_colList.startPos, m_rowList.startPos,
                                        m_colList.startBreak + 1, m_rowList.visibleEnd + 1);

                        gc.setSolidFill();
                        gc.invert(region);
                    }
                }
            }
        }
    }

    /** paints a row or column header cell */
    void paintHeaderCell(CellStyle format, CharBuffer text,
                         int left, int top, int right, int bottom,
                         boolean header, boolean leftToRight, int state)
    {
        // Any non-zero state highlights the header; bit 0x02 additionally inverts the cell at the
        // end.
        boolean highlighted = state != 0;
        int outerRight = right;
        int outerBottom = bottom;

        // Filled headers use their fill; on screen plain headers get right and bottom lines and a
        // flat fill; when printing they get border-width lines in colour 4.
        if (header && format.m_nFillPattern != 0 && !monochrome)
        {
            fillHeaderBackground(left, top, right, bottom, format, highlighted);
        }
        else if (!isPrinting())
        {
            byte lineColor = (byte) (highlighted ? 74 : 72);

            gc.fillWithColor(left, bottom, right - left + 1, 1, lineColor);
            gc.fillWithColor(right, top, 1, bottom - top, lineColor);

            // The fill stops before the right and bottom lines drawn just above.
            --right; --bottom;

            gc.fillWithColor(left, top, right - left + 1, bottom - top + 1, highlighted ? 77 : 2);
        }
        else
        {
            int borderX = borderWidthX;
            int borderY = borderWidthY;

            gc.fillWithColor(left, bottom - borderY + 1, right - left + 1, borderY, 4);

            gc.fillWithColor(right - borderX + 1, top, borderX, bottom - top - borderY + 1, 4);

            right -= borderX;
            bottom -= borderY;
        }

        if (header)
            format.m_border.draw(gc, left, top, right, bottom, true, true);

        if (text.getLength() > 0)
        {
            long ulFormat = 1L;

            // Header text alignment 3 places at the end, alignments 0, 2, 4 and 6 centre, and
            // others place at the start.
            switch (format.getHorizontalAlignment())
            {
            case 0:
            case 2:
            case 4:
            case 6:
                ulFormat = 2L;
                break;

            case 3:
                ulFormat = 4L;
                break;

            default:
                break;
            }

            long drawFormat;

            switch (format.m_eVAlignment)
            {
            case 1:
                drawFormat = ulFormat | 0x20L;
                break;

            case 2:
                drawFormat = ulFormat | 0x40L;
                break;

            default:
                drawFormat = ulFormat | 0x10L;
                break;
            }

            // Generated numbers and letters are forced left-to-right; custom text follows the
            // format's reading order.
            if (leftToRight)
            {
                drawFormat |= 0x10000000L;
            }
            else
            {
                switch (format.m_eReadingOrder)
                {
                case 1:
                    drawFormat |= 0x10000000L;
                    break;

                case 2:
                    drawFormat |= 0x20000000L;
                    break;

                default:
                    break;
                }
            }

            // Wrap is enabled for wrapping formats or text with line breaks.
            if (format.m_bWrap || text.findCRLF(0) != -1)
                drawFormat |= 0x100L;

            headerTextRect.set(left + 1, top + 1, right, bottom);
            gc.drawText(text, headerTextRect, drawFormat);
        }

        if ((state & 0x02) != 0)
        {
            gc.setPen(5);
            gc.setFill(5);
            gc.invert(left - 1, top - 1, outerRight - left + 3, outerBottom - top + 3);
        }
    }

    /** paints the fill of a cell and the selection or pivot button on it */
    void paintCellBackground(int row, int col, int left, int top, int right, int bottom, CellStyle format)
    {
        // The fill starts half a border before the cell's left and top pixels so it meets the
        // neighbouring fills.
        int x = left - halfBorderX;
        int y = top - halfBorderY;

        if (format.m_nFillPattern != 0)
        {
            // A filled, non-merged cell clears its four default gridlines; merged cells already
            // set their edges in paintRow.
            if (!format.m_bMergeCells)
            {
                borders.clearDefaultX(col, row);
                borders.clearDefaultY(col, row);
                borders.clearDefaultX(col + 1, row);
                borders.clearDefaultY(col, row + 1);
            }

            if (!monochrome)
            {
                gc.setFill(format.m_nFillPattern, format.m_nFGColor, format.m_nBGColor);
                gc.patCopy(x, y, right - x + 1, bottom - y + 1);
            }
        }

        if (!isPrinting())
        {
            // Selection state bits choose which sides keep an inset: 4 left, 2 top, 0x10 right, 8
            // bottom, and 0x20 draws a translucent overlay with no outset.
            int type = paintInfo.getSelectionState(row, col, paneActive);

            if (type != 0)
            {
                boolean swallow = (type & 0x20) != 0;
                byte outset = (byte) (swallow ? 0 : -1);
                // Several selected areas use an inset of 1, otherwise 2; for example inset 2 with
                // no side bits starts the fill 3 pixels in from left and top and ends 2 before
                // right and bottom.
                byte inset = (byte) (!swallow && paintInfo.areaCount != 1 ? 1 : 2);

                int fillX = x + ((type & 4) != 0 ? 0 : inset + 1);
                int fillY = y + ((type & 2) != 0 ? 0 : inset + 1);
                int fillWidth = right - fillX - ((type & 0x10) == 0 ? inset : outset);
                int fillHeight = bottom - fillY - ((type & 8) == 0 ? inset : outset);

                if (swallow)
                {
                    float old = gc.setOpacity(0.35F);

                    gc.fillWithColor(fillX, fillY, fillWidth, fillHeight, 65);

                    gc.setOpacity(old);
                }
                else if (format.m_nFillPattern == 0 && viewInfo.getBackColor() == 1)
                {
                    gc.fillWithColor(fillX, fillY, fillWidth, fillHeight, 76);
                }
                else
                {
                    float old = gc.setOpacity(0.35F);

                    gc.fillWithColor(fillX, fillY, fillWidth, fillHeight, 80);

                    gc.setOpacity(old);
                }
            }

            // Pivot button cells get a raised box with light top-left and dark bottom-right lines.
            if (format.m_isPivotRangeButton && paintInfo.isPivotButtonCell(row, col))
            {
                gc.setFill(2);
                gc.fillRect(x, y, right - x + 1, bottom - y + 1);

                gc.setPen(67);
                gc.drawLine(x, y, right - 1, y);
                gc.drawLine(x, y, x, bottom - 1);

                gc.setPen(72);
                gc.drawLine(x, bottom - 1, right - 1, bottom - 1);
                gc.drawLine(right - 1, y, right - 1, bottom - 1);
            }
        }
    }

    void fillHeaderBackground(int px, int py, int pw, int ph, CellStyle pFormat, boolean highlighted)
    {
        // pw and ph are inclusive right and bottom coordinates, hence the +1 sizes.
        int iWidth = pw - px + 1;
        int iHeight = ph - py + 1;

        if (!monochrome)
        {
            if (pFormat.m_nFillPattern != 0)
            {
                gc.setFill(pFormat.m_nFillPattern, pFormat.m_nFGColor, pFormat.m_nBGColor);
                gc.patCopy(px, py, iWidth, iHeight);
            }
            else
            {
                gc.fillWithColor(px, py, iWidth, iHeight, viewInfo.getBackColor());
            }
        }
    }

    boolean isSplitActive()
    {
        // Pane bit 0 or a vertical split, and bit 1 or a horizontal split, must both hold; pane 3
        // passes whenever viewInfo is set.
        return (viewInfo != null &&
            ((pane & 1) != 0 || viewInfo.isSplitY()) &&
            ((pane & 2) != 0 || viewInfo.isSplitX()));
    }

    boolean needsRepaint()
    {
        // A repaint is needed when either layout or the doc bounds are dirty and the pane is in
        // use.
        return (isSplitActive() && (m_rowList.isDirty() ||
                                    m_colList.isDirty() ||
                                    isRepaint()));
    }

    boolean needsRepaintFor(int nBits)
    {
        // Same as needsRepaint but each cause counts only when its bit is set, matching the bits
        // of refreshAxes.
        return (isSplitActive() &&
            ((m_rowList.isDirty() && (nBits & 1) != 0) ||
             (m_colList.isDirty() && (nBits & 2) != 0) ||
             (isRepaint() && (nBits & 4) != 0)));
    }

    void updateDocBounds()
    {
        // Row count and scroll extent are recomputed only after markDirty.
        if (isRepaint())
            updateRowCount();
    }

    void markDirty()
    {
        docBoundsDirty = true;
    }

    boolean isRepaint()
    {
        return docBoundsDirty;
    }

    void invalidateAll()
    {
        // Sets the isLimited flag on both layouts.
        m_colList.isLimited = true;
        m_rowList.isLimited = true;
    }

    boolean isShowGridLines()
    {
        return showGridLines;
    }

    boolean isShowRowHeading()
    {
        return showRowHeading;
    }

    boolean isShowColHeading()
    {
        return showColHeading;
    }

    boolean isPrinting()
    {
        // The row layout's mode decides printing for the whole painter.
        return m_rowList.isPrintingMode();
    }

    boolean cellRangeToRect(int row1, int col1, int row2, int col2,
                            ObjectBounds lz, boolean scrollRows, boolean scrollCols)
    {
        // Returns the range's inner rectangle, one pixel in from each pixel edge, and always true
        // regardless of visibility.
        m_rowList.updateBreaks(row1, row2, scrollRows);
        m_colList.updateBreaks(col1, col2, scrollCols);

        lz.set((int) m_colList.getScrollPosStart() + 1,
               (int) m_rowList.getScrollPosStart() + 1,
               (int) m_colList.getScrollPosEnd() - 1,
               (int) m_rowList.getScrollPosEnd() - 1);

        return true;
    }

    boolean rangeToVisibleRect(int row1, int col1, int row2, int col2,
                               ObjectBounds lz, boolean scrollRows, boolean scrollCols)
    {
        // Succeeds only when both layouts report the range in the sheet view; lz is left unchanged
        // otherwise.
        if (m_rowList.updateSheetView(row1, row2, scrollRows) &&
            m_colList.updateSheetView(col1, col2, scrollCols))
        {
            lz.set(m_colList.scrollStartRow,
                   m_rowList.scrollStartRow,
                   m_colList.scrollEndRow,
                   m_rowList.scrollEndRow);

            return true;
        }

        return false;
    }

    void layoutRange(int x, int y, CellPosition pCellAddr, boolean scrollRows, boolean scrollCols)
    {
        // Hit-tests a pixel position on each axis, filling the row and column of pCellAddr.
        m_rowList.hitTest(y, pCellAddr, scrollRows);
        m_colList.hitTest(x, pCellAddr, scrollCols);
    }

    TextLayoutInfo getTextLayoutInfo()
    {
        // Prefers the book view's layout info and falls back to the group's when no view is
        // attached.
        textLayoutInfo = bookView != null ?
            bookView.getTextLayoutInfo() :
            TextLayoutInfo.getTextLayoutInfo(book.getGroup());

        return textLayoutInfo;
    }

    public boolean isInDrawingClient(int x, int y)
    {
        if (isChartSheet())
            return chartPainter.isInDrawingClient(x, y);

        // Only the cell area counts: left and top bounds exclude the header edges, right and
        // bottom bounds include the last break positions.
        return (x > m_colList.startBreak && x <= m_colList.lastBreakPos &&
                y > m_rowList.startBreak && y <= m_rowList.lastBreakPos);
    }

    public ClientAnchor getClientAnchor(ClientAnchor anchor, long left, long top, long right, long bottom)
    {
        if (isChartSheet())
            return chartPainter.getClientAnchor(anchor, left, top, right, bottom);

        // An existing anchor is cloned, so the caller's anchor is not modified.
        ObjectAnchor objectAnchor = anchor != null ?
            (ObjectAnchor) anchor.clone(book.getNullCopyInfo()) :
            new ObjectAnchor();
        posToRange(objectAnchor, left, top, right, bottom);
        return objectAnchor;
    }

    public ClientAnchor getClientAnchorForEditPaste(ClientAnchor _caClientAnchor)
    {
        if (!isChartSheet())
        {
            // Shifts the anchor so its top-left cell lands on the first selected area's top-left;
            // an anchor at row 2, column 3 with selection at row 10, column 5 moves by 8 rows and
            // 2 columns.
            Selection sel = bookView.getSelection();
            ObjectAnchor objectAnchor = (ObjectAnchor) _caClientAnchor;
            CellRange3 cr = sel.getAreaConst(0);
            objectAnchor.add(cr.getRow1() - objectAnchor.getRow1(), cr.getCol1() - objectAnchor.getCol1());
        }

        return _caClientAnchor;
    }

    public void getCurrentRect(LongRect bounds)
    {
        // Chart sheets have no active cell, so the rectangle is zero.
        if (isChartSheet())
            bounds.set(0L, 0L, 0L, 0L);
        else
        {
            Selection sel = bookView.getSelection();
            FineRange range = new FineRange();

            // The rectangle is that of the active cell with zero fine offsets.
            range.set(sel.getActiveCellConst());
            rangeToLongPos(range, bounds);
        }
    }

    public boolean isInView(ClientAnchor anchor, int margin, double angle)
    {
        if (isChartSheet())
            return chartPainter.isInView(anchor, margin, angle);

        ObjectAnchor objectAnchor = (ObjectAnchor) anchor;
        // Quick index test of the anchor against the layouts' last row and last visible index on
        // both axes.
        boolean result = objectAnchor.getRow1() <= m_rowList.getLastRow() && objectAnchor.getRow2() >= m_rowList.getLastVisibleIndex()
                         && objectAnchor.getCol1() <= m_colList.getLastRow() && objectAnchor.getCol2() >= m_colList.getLastVisibleIndex();

        if (!result && angle != 0.0)
        {
            // a rotated object may reach into the view with its diagonal
            m_colList.updateBreaks(objectAnchor.getCol1(), objectAnchor.getCol2() + 1, true);

            // Rotated objects get a box grown to the diagonal on both axes; width 30 and height 40
            // give hyp 51, offsetX (51 - 30) / 2 + 1 = 11 and offsetY 6.
            long left = m_colList.getScrollPosStart() - margin;
            long right = m_colList.getScrollPosEnd() + margin;

            m_rowList.updateBreaks(objectAnchor.getRow1(), objectAnchor.getRow2() + 1, true);

            long top = m_rowList.getScrollPosStart() - margin;
            long bottom = m_rowList.getScrollPosEnd() + margin;

            long width = right - left;
            long height = bottom - top;

            long hyp = (long) Math.sqrt((double) width * width + (double) height * height) + 1L;
            long offsetX = (hyp - width) / 2L + 1L;
            long offsetY = (hyp - height) / 2L + 1L;

            // Visible when the grown box overlaps the pane rectangle.
            result = left - offsetX <= rect.right && right + offsetX >= rect.left &&
                     top - offsetY <= rect.bottom && bottom + offsetY >= rect.top;
        }

        return result;
    }

    public void getRect(ClientAnchor anchor, LongRect bounds)
    {
        if (isChartSheet())
            chartPainter.getRect(anchor, bounds);
        else
            rangeToLongPos((ObjectAnchor) anchor, bounds);
    }

    public void getClientRect(ObjectBounds bounds)
    {
        if (isChartSheet())
        {
            chartPainter.getClientRect(bounds);
            return;
        }

        // Both layouts are refreshed so the client area reflects the current header sizes.
        refreshAxes(3);

        // The client area starts just after the header breaks and ends at the visible end.
        bounds.top = m_rowList.startBreak + 1;
        bounds.bottom = m_rowList.visibleEnd;
        bounds.left = m_colList.startBreak + 1;
        bounds.right = m_colList.visibleEnd;
    }

    /**
     * Drawings clip to the same area as the cells.
     */
    public void getDrawingClipRect(ObjectBounds bounds)
    { getClientRect(bounds); }

    public void getCellAreaClipRect(ObjectBounds bounds)
    { getClientRect(bounds); }

    public void getDocBounds(LongRect bounds)
    {
        if (isChartSheet())
            chartPainter.getDocBounds(bounds);
        else
        {
            // The document spans from the frozen limit to the maximum index on each axis.
            m_colList.updateBreaks(m_colList.frozenLimit, m_colList.maxRow, true);

            bounds.left = m_colList.getScrollPosStart();
            bounds.right = m_colList.getScrollPosEnd();

            m_rowList.updateBreaks(m_rowList.frozenLimit, m_rowList.maxRow, true);

            bounds.top = m_rowList.getScrollPosStart();
            bounds.bottom = m_rowList.getScrollPosEnd();
        }
    }

    public void getDocBounds(ObjectBounds bounds)
    {
        if (isChartSheet())
            chartPainter.getDocBounds(bounds);
        else
        {
            m_colList.updateBreaks(m_colList.frozenLimit, m_colList.maxRow, true);

            // Long positions are clamped into int range before casting.
            bounds.left = (int) MathUtil.max(m_colList.getScrollPosStart(), Integer.MIN_VALUE);
            bounds.right = (int) MathUtil.min(m_colList.getScrollPosEnd(), Integer.MAX_VALUE);

            m_rowList.updateBreaks(m_rowList.frozenLimit, m_rowList.maxRow, true);

            bounds.top = (int) MathUtil.max(m_rowList.getScrollPosStart(), Integer.MIN_VALUE);
            bounds.bottom = (int) MathUtil.min(m_rowList.getScrollPosEnd(), Integer.MAX_VALUE);
        }
    }

    public int snapX(int x)
    {
        // Snaps to the nearer column edge: an offset of at least half the column's scaled size
        // goes to the end; 40 in a 64-pixel column snaps to its right edge.
        m_colList.calcRCFromLPos(x);
        int col = m_colList.getRCFromLPosRC();

        m_colList.updateBreaks(col, col, true);

        return ((int) ((m_colList.getRCFromLPosOffset() >= (m_colList.getRowInfoModel().scaledSize(col) / 2))
            ? m_colList.getScrollPosEnd()
            : m_colList.getScrollPosStart()));
    }

    public int snapY(int y)
    {
        // Same as snapX for rows.
        m_rowList.calcRCFromLPos(y);
        int row = m_rowList.getRCFromLPosRC();

        m_rowList.updateBreaks(row, row, true);

        return ((int) ((m_rowList.getRCFromLPosOffset() >= (m_rowList.getRowInfoModel().scaledSize(row) / 2))
            ? m_rowList.getScrollPosEnd()
            : m_rowList.getScrollPosStart()));
    }

    public void snapToGrid(Point2 p)
    {
        p.x = snapX(p.x);
        p.y = snapY(p.y);
    }

    public void snapToGrid(ObjectBounds bounds)
    {
    }

    public void paintTextbox(DrawContext graph, Legend textbox, ObjectBounds rect)
    {
        // Antialiasing is switched off while textbox text is drawn and the previous setting is
        // restored afterwards.
        short old = graph.getAntialiasing();

        graph.setAntialiasing((short) 0);

        RichText mfText = ((SheetTextbox) textbox).getMFText();

        graph.drawText(mfText.getCharBuffer(), rect, mfText.getStyle());

        graph.setAntialiasing(old);
    }

    public void invertDropRange(CellRange2 range)
    {
        // A range with no columns is shown as a vertical bar at its left edge with cross bars at
        // top and bottom.
        if (range.getNrCols() <= 0)
        {
            this.rangeToRect(range.getRow1(), range.getCol1(),
                             range.getRow2(), range.getCol1(),
                             this.tmpRect, true, true);

            this.region.setRectRgn(this.tmpRect.left - 2, this.tmpRect.top - 2,
                                   this.tmpRect.left + 2, this.tmpRect.bottom + 2);

            this.region.add(this.tmpRect.left - 10, this.tmpRect.top - 2,
                            this.tmpRect.left + 10, this.tmpRect.top + 2);

            this.region.add(this.tmpRect.left - 10, this.tmpRect.bottom - 2,
                            this.tmpRect.left + 10, this.tmpRect.bottom + 2);
        }
        else if (range.getNrRows() <= 0)
        {
            // A range with no rows is shown as a horizontal bar at its top edge with cross bars at
            // both ends.
            this.rangeToRect(range.getRow1(), range.getCol1(),
                             range.getRow1(), range.getCol2(),
                             this.tmpRect, true, true);

            this.region.setRectRgn(this.tmpRect.left - 2, this.tmpRect.top - 2,
                                   this.tmpRect.right + 2, this.tmpRect.top + 2);

            this.region.add(this.tmpRect.left - 2, this.tmpRect.top - 10,
                            this.tmpRect.left + 2, this.tmpRect.top + 10);

            this.region.add(this.tmpRect.right - 2, this.tmpRect.top - 10,
                            this.tmpRect.right + 2, this.tmpRect.top + 10);
        }
        else
        {
            this.rangeToRect(range.getRow1(), range.getCol1(),
                             range.getRow2(), range.getCol2(),
                             this.tmpRect, true, true);

            // Other ranges are framed by a ring spanning 2 pixels either side of each edge.
            this.region.setRectRgn(this.tmpRect.left - 2, this.tmpRect.top - 2,
                                   this.tmpRect.right + 2, this.tmpRect.bottom + 2);

            this.region.subtract(this.tmpRect.left + 2, this.tmpRect.top + 2,
                                 this.tmpRect.right - 2, this.tmpRect.bottom - 2);
        }

        // The region is inverted with the fill set here, so inverting it again restores the
        // screen.
        gc.setFill(2, 4, 5);

        gc.invert(this.region);
    }

    final boolean isChartSheet()
    {
        return worksheet.isChartSheet();
    }

    /** paints a chart sheet instead of the cell grid */
    class ChartSheetPainter
    {
        /**
         * Chart rectangle including the margins; getRect shrinks it temporarily to report the
         * inner chart area.
         */
        private Bounds chartBounds;
        private int marginX;
        private int marginY;
        /**
         * Set by invalidate and cleared after layoutChart, so layout runs at most once between
         * invalidations.
         */
        private boolean needsLayout;
        private LongRect innerRect;

        boolean updateIfNeeded()
        {
            // Layout needs gc for twip conversion, so it waits until graphics are attached.
            if (gc != null && needsLayout)
            {
                layoutChart();

                needsLayout = false;

                return true;
            }

            return false;
        }

        /**
         * Invalidates this chart.
         */
        void invalidate()
        {
            // Overlays are redrawn because drawn objects depend on the chart's position.
            needsLayout = true;

            if (bookView != null)
                bookView.invalidateOverlays();
        }

        void layoutChart()
        {
            // Without a chart there is nothing to lay out and chartBounds keeps its old value.
            ChartImpl chart = worksheet.getChartSheetFcChartImpl();

            if (chart == null)
                return;

            // Margins are 360 twips on each side, converted with the current device resolution.
            marginX = gc.twips2DeviceX(360);
            marginY = gc.twips2DeviceY(360);

            boolean autoScale = viewInfo.getScale() == -1;

            // Charts sized with the window fill the pane and grow outward by the margins.
            if (chart.isSizeWith())
            {
                viewInfo.resetChartSheet();

                chartBounds.set(rect);
                chartBounds.grow(marginX, marginY);
            }
            else
            {
                int left = rect.left;
                int top = rect.top;
                int width = rect.getWidth();
                int height = rect.getHeight();

                Bounds twips = chart.getTwipsCoordinates();

                // Scale -1 means automatic: the scale is chosen so the chart's aspect fits the
                // pane.
                if (autoScale)
                {
                    Point2 size = new Point2(width, height);

                    viewInfo.setScaleDirect((short) Bounds.getAspectDimensions(size,
                        gc.twips2DeviceX(twips.width),
                        gc.twips2DeviceY(twips.height)));
                }

                int chartWidth = gc.twips2DeviceX(twips.width * viewInfo.getScale() / 100);
                int chartHeight = gc.twips2DeviceY(twips.height * viewInfo.getScale() / 100);

                int outerWidth = chartWidth + marginX * 2;
                int outerHeight = chartHeight + marginY * 2;

                // A chart that fits is centred and its scroll position reset to 0; a larger chart
                // keeps its stored position.
                int diffX = (width - outerWidth) / 2;
                int diffY = (height - outerHeight) / 2;

                int x;

                if (diffX >= 0)
                {
                    x = left + diffX;

                    viewInfo.setChartSheetHPosDirect(0, false);
                }
                else
                {
                    int hPos = viewInfo.getChartSheetHPos();

                    if (hPos == -1)
                    {
                        int centered = (width - chartWidth) / 2;

                        // A first position centres the chart when possible; for example width 500
                        // and chart width 600 give centered -50 and hPos equal to the margin.
                        hPos = centered < 0 ? marginX : marginX - centered;
                        viewInfo.setChartSheetHPosDirect(hPos, false);
                    }

                    x = left - hPos;
                }

                int y;

                if (diffY >= 0)
                {
                    y = top + diffY;

                    viewInfo.setChartSheetVPosDirect(0);
                }
                else
                {
                    int vPos = viewInfo.getChartSheetVPos();

                    if (vPos == -1)
                    {
                        int centered = (height - chartHeight) / 2;

                        vPos = centered < 0 ? marginY : marginY - centered;
                        viewInfo.setChartSheetVPosDirect(vPos);
                    }

                    y = top - vPos;
                }

                chartBounds.setBounds(x, y, outerWidth, outerHeight);
            }

            // The book view is told when automatic scaling may have changed the zoom.
            if (autoScale)
                bookView.notifyViewScale();
        }

        void paint(int x, int y, int width, int height)
        {
            // Layout is brought up to date before painting so chartBounds is current.
            updateIfNeeded();

            gc.fillWithColor(rect.left, rect.top, rect.getWidth(), rect.getHeight(), 72);

            // Calls this inner class's getRect, which reports chartBounds without the margins.
            getRect(null, innerRect);

            gc.fillWithColor((int) innerRect.left, (int) innerRect.top,
                             (int) innerRect.getWidth(), (int) innerRect.getHeight(), 1);
        }

        public boolean isInDrawingClient(int x, int y)
        {
            return rect.contains(x, y);
        }

        public ClientAnchor getClientAnchor(ClientAnchor anchor, long left, long top, long right, long bottom)
        {
            return new ObjectAnchor();
        }

        public boolean isInView(ClientAnchor anchor, int margin, double angle)
        {
            return true;
        }

        public void getRect(ClientAnchor anchor, LongRect bounds)
        {
            // Shrinks, copies and regrows chartBounds, leaving it as it was.
            chartBounds.grow(-marginX, -marginY);
            bounds.set(chartBounds);
            chartBounds.grow(marginX, marginY);
        }

        public void getClientRect(ObjectBounds bounds)
        { bounds.copy(rect); }

        public void getDocBounds(LongRect bounds)
        { bounds.set(chartBounds); }

        public void getDocBounds(ObjectBounds bounds)
        { bounds.set(chartBounds); }

        ChartSheetPainter()
        {
            // needsLayout starts true so the first update or paint lays the chart out.
            chartBounds = new Bounds();
            innerRect = new LongRect();
            needsLayout = true;
        }
    }
}
