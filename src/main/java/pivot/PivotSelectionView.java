package pivot;

import app.binary.ChangeListener;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.DrawContext;
import app.paint.ObjectBounds;

import sheet.Book;
import sheet.BookView;
import sheet.BookView2;
import sheet.CellRange2;
import sheet.Selection;
import sheet.SheetGridPainter;
import sheet.Worksheet;

import view.PrintableOverlay;

/**
 * Overlay that paints the field-list drop zones of the selected pivot table in each visible pane.
 * It invalidates the pivot selections whenever the pivot group changes.
 */
public class PivotSelectionView extends PrintableOverlay implements ChangeListener {

    private final transient BookView2 view2;
    /**
     * One label painter per pane, indexed by pane 0..3 as the paint loop uses them.
     */
    private final transient PivotLabelPainter[] layers = new PivotLabelPainter[4];
    private final transient PivotPreferences preferences;
    private final transient ObjectBounds clipBounds = new ObjectBounds();

    /**
     * multi usage range..
     */
    private final transient CellRange2 areaRange = new CellRange2();
    /**
     * Like areaRange, reused by every paintPivotArea call.
     */
    private final transient ObjectBounds visibleRect = new ObjectBounds();

    public PivotSelectionView(final BookView2 aGroup) {
        super(aGroup.getBook(), aGroup.getClientView());
        this.view2 = aGroup;

        for (int i = 0; i < 4; i++) {
            layers[i] = new PivotLabelPainter(this, i);
        }

        preferences = PivotPreferences.getPreferences(view2.getGroup());
        getPivotBook().getPivotGroupImpl().addChangeListener(this);
    }

    /**
     * Copying this overlay is not supported. Both copy hooks throw.
     */
    @java.lang.Override
    protected CopyableContainer sharedNewInstance(final CopyInfo aInfo) {
        throw new java.lang.UnsupportedOperationException();
    }

    @java.lang.Override
    protected final void sharedCopy(final CopySource aSrc, final CopyInfo aInfo) {
        throw new java.lang.UnsupportedOperationException();
    }

    Book getPivotBook() {
        return view2.getBook();
    }

    Worksheet getPivotSheet() {
        return view2.getSheet();
    }

    protected BookView2 getPivotView() {
        return view2;
    }
    
    @java.lang.Override
    public void onChanged(Event aEvent, Object aEventObject) {
        for (int i = 0; i < 4; i++) {
            SheetRangeView view = getSelectionDirect(i);

            if (view.isControlling()) {
                view.invalidateSSRange();
            } else {
                view.invalidate();
            }
        }        
    }

    /**
     * @return the selected pivot range, or <code>null</code>, if no one range is selected.
     */
    public PivotTable2 getSelectedPivotRange() {
        // Returns null unless exactly one sheet is selected. Ranges are searched from last to
        // first, so with overlapping ranges the highest index wins.
        Book pBook = getPivotBook();
        BookView aBookView = view2.getBookViewInfo();

        int nSSelected = 0;

        for (int i = 0; i < pBook.getSheetCount(); i++) {
            if (aBookView.isSheetSelected(i)) {
                nSSelected++;
            }
        }

        if (nSSelected != 1) {
            return null;
        }

        Selection aSel = view2.getSheetViewInfo().getSelection();

        // Look for a pivot table in current selection
        int nRow = aSel.getActiveRow();
        int nCol = aSel.getActiveCol();
        Worksheet pSheet = getPivotSheet();

        int nNb = pSheet.getPivotRangeCount();

        while (nNb-- > 0) {
            PivotTable2 pPivot = pSheet.getPivotRangeImpl(nNb);
            if (pPivot.contains(nRow, nCol)) {
                return pPivot;
            }
        }

        return null;
    }

    /**
     * @return the {@link SheetRangeView}
     */
    public SheetRangeView getSelection()
    {
        return view2.getSelection().getPivotRangeSelection();
    }

    /**
     * @return the {@link SheetRangeView} of the given pane
     */
    public SheetRangeView getSelectionDirect(int paneIndex)
    {
        return view2.getSelection(paneIndex).getPivotRangeSelectionDirect();
    }

    /**
     * Paint an individual Pivot Area
     */
    private void paintPivotArea(
        final DrawContext renderContext,
        final int nDX,
        final int nDY,
        final int aRangeChanged,
        final int nOptions,
        final int paneIndex,
        final SheetGridPainter painter,
        final PivotViewBase aPivotArea)
    {
        // Don't paint areas with assigned Pivot fields
        if (aPivotArea.getFieldCount2() > 0) {
            return;
        }

        // Paint only for visible cells
        areaRange.copy(aPivotArea.getSelectionArea());

        // Limits a movable area to 12 rows and 5 columns past its first cell, so at most 13 by 6
        // cells are painted.
        if (aPivotArea.canMoveFields())
        {
            // Limit the painted area
            int fieldRows = 12;
            int fieldCols = 5;

            areaRange.setRow2(Math.min(areaRange.getRow2(), areaRange.getRow1() + fieldRows));
            areaRange.setCol2(Math.min(areaRange.getCol2(), areaRange.getCol1() + fieldCols));
        }

        BookView2 bookView2 = getPivotView();

        // Do not paint for invisible cells
        if ((areaRange.getRow2() < bookView2.getTopRow(paneIndex)) || (areaRange.getCol2() < bookView2.getLeftCol(paneIndex))) {
            return;
        }

        // Check, if some cell in the labels range is visible
        visibleRect.set(0, 0, 0, 0);
        // The end row and column get +1 so the rectangle reaches the far edge of the last cell.
        painter.rangeToPos(
            areaRange.getRow1(), (short)0,
            areaRange.getCol1(), (short)0,
            areaRange.getRow2() + 1, (short)0,
            areaRange.getCol2() + 1, (short)0, visibleRect);

        ObjectBounds rect = painter.getRect(); // the visible rect of the painter

        // Do not paint, if the label range is not in visible rect
        if (!visibleRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
            return;
        }

        // Paint the list box and labels within the areas of custom row/col/page fields
        layers[paneIndex].paint(renderContext, nDX, nDY, aRangeChanged, nOptions, areaRange, aPivotArea.getTitle());

    }

    private SheetGridPainter painterAt(int layer) {
        return getPivotView().getPainter(layer);
    }

    @java.lang.Override
    public void paint(final DrawContext renderContext, final int nDX, final int nDY, final int aRangeChanged, final int nOptions) {

        super.paint(renderContext, nDX, nDY, aRangeChanged, nOptions);
        // Do not paint anything when the field list is turned off
        if (!preferences.isShowingFieldList()) {
            return;
        }

        PivotTable2 pPivot = getSelectedPivotRange();
        if (pPivot != null)
        {

            BookView2 bookView2 = getPivotView();

            for (int layer = 0; layer < 4; layer++)
            {
                if (!bookView2.isVisiblePane(layer)) {
                    continue;
                }

                // All pivot components can only be painted in the cell area
                painterAt(layer).getCellAreaClipRect(clipBounds);
                SheetGridPainter painter = bookView2.getPainter(layer);

                PivotData dataArea = pPivot.getDataArea();

                int nDataFields = dataArea.getFieldCount();

                // Must stay paired with restoreClip below for every pane.
                renderContext.saveClip(clipBounds);
                    {
                        // Paint the data, row and column areas if no data field is set
                        if (nDataFields == 0) {
                            paintPivotArea(renderContext, nDX, nDY, aRangeChanged, nOptions, layer, painter, dataArea);
                            paintPivotArea(renderContext, nDX, nDY, aRangeChanged, nOptions, layer, painter, pPivot.getRowArea());
                            paintPivotArea(renderContext, nDX, nDY, aRangeChanged, nOptions, layer, painter, pPivot.getColumnArea());
                        }
                        // Paint page area
                        paintPivotArea(renderContext, nDX, nDY, aRangeChanged, nOptions, layer, painter, pPivot.getPageArea());
                    }
                renderContext.restoreClip();
            }
        }
    }

}
