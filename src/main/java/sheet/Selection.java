package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.drawing.DrawingSelectionListener;
import app.drawing.ShapeSelection;
import app.drawing.ShapeSheet;
import pivot.IterationSpec;
import pivot.SheetRangeView;

/**
 * The selection of one pane of a sheet view: the selected areas, the active cell and the area it
 * lies in, the selected drawing objects and the text selection. Every change of the areas is
 * reported to the view as a selection change (flag 256).
 */
public class Selection extends RangeCopy implements DrawingSelectionListener
{
    final SheetView2 view;
    private final CellPosition activeCell = new CellPosition();
    private int curArea;
    private ShapeSelection drawingSelection;
    // Set from RangeCopy's constructor through setCheckHooks, so it has no initializer.
    private SheetRangeView pivotRangeSelection;
    private final CellRange2.Array extraRange = new CellRange2.Array();
    private int textSelectionStart;
    private int textSelectionEnd;

    Selection(SheetView2 view)
    {
        super(view.getSheet().m_book.lockGroup);
        this.view = view;
    }

    protected Selection(Selection src, CopyInfo ci)
    {
        super(src, ci);
        view = (SheetView2) CopyUtil.getDstCopy(src.view, ci);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo ci)
    {
        return new Selection(this, ci);
    }

    /**
     * A plain range copied into a selection puts the active cell on its first cell.
     */
    protected void sharedCopy(CopySource arg, CopyInfo ci)
    {
        super.sharedCopy(arg, ci);
        if (arg instanceof Selection) {
            Selection other = (Selection) arg;
            activeCell.copy(other.activeCell);
            curArea = other.curArea;
            textSelectionStart = other.textSelectionStart;
            textSelectionEnd = other.textSelectionEnd;
            extraRange.copy(other.extraRange, ci);
        }
        else if (getAreaCount() > 0) {
            CellRange3 area = getAreaConst(0);
            activeCell.set(area.getRow1(), area.getCol1());
            curArea = 0;
        }
    }

    protected IterationSpec newCheckHooks()
    {
        return new SheetRangeView(this);
    }

    protected IterationSpec setCheckHooks(IterationSpec x)
    {
        pivotRangeSelection = (SheetRangeView) x;
        return super.setCheckHooks(x);
    }

    void markChanged(final int how, final int at)
    {
        view.notifyChanged(256);
    }

    /**
     * Copies without reporting the change to the view.
     */
    public void silentCopy(Selection src, CopyInfo ci)
    {
        view.beginNoNotify();
        copy(src, ci);
        view.endNoNotify(false);
    }

    public Selection clone(SheetView2 view)
    {
        Selection copy = new Selection(view);
        copy.silentCopy(this, new CopyOptions());
        return copy;
    }

    public SheetRangeView getPivotRangeSelection()
    {
        getPivotRangeRange();
        return pivotRangeSelection;
    }

    public SheetRangeView getPivotRangeSelectionDirect()
    {
        return pivotRangeSelection;
    }

    public CellRange2.Array getExtraRange()
    {
        return extraRange;
    }

    public CellReference getActiveCellConst()
    {
        return activeCell;
    }

    public int getActiveRow()
    {
        return activeCell.getRow();
    }

    public int getActiveCol()
    {
        return activeCell.getCol();
    }

    /**
     * Index of the area the active cell lies in.
     */
    public int getCurArea()
    {
        return curArea;
    }

    public RangeCopy getActiveCellRange()
    {
        return new RangeCopy(view.getSheet(), new CellRange2(activeCell));
    }

    /**
     * An active cell outside the areas replaces them with that one cell.
     */
    public void setActiveCell(int row, int col)
    {
        int area = getContainingArea(row, col);
        if (area < 0) {
            setSelection(row, col);
            return;
        }
        activeCell.set(row, col);
        curArea = area;
        view.notifyChanged(256);
    }

    /**
     * As read from a file: the active cell and the index of its area are taken as they are.
     */
    public void setActiveCell(int row, int col, int area, BiffBookReader reader)
    {
        activeCell.set(row, col);
        curArea = area;
    }

    public void addArea(int row1, int col1, int row2, int col2, BiffBookReader reader)
    {
        add(row1, col1, row2, col2);
    }

    public void setSelection(int row, int col)
    {
        setSelection(row, col, row, col, row, col, row, col);
    }

    public void setSelection(int row1, int col1, int row2, int col2)
    {
        setSelection(row1, col1, row2, col2, row1, col1, row1, col1);
    }

    /**
     * Selects one area with the given active cell; the last pair is the cell the area was drawn
     * from, which is always the active cell here. Drawing objects are no longer selected.
     */
    public void setSelection(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol)
    {
        clearDrawingSelection();
        activeCell.set(activeRow, activeCol);
        curArea = 0;
        set(new CellRange2(row1, col1, row2, col2));
    }

    /**
     * Selects the areas of the region, with the active cell on the first of them.
     */
    public void setSelection(RegionList region)
    {
        CellRange2.Array areas = region.getAreas();
        if (areas.getSize() > 0) {
            activeCell.set(areas.get(0).getRow1(), areas.get(0).getCol1());
        }
        curArea = 0;
        clearAreas();
        add(areas);
    }

    /**
     * In row mode every area spans whole rows.
     */
    public void setToRowMode()
    {
        CellRange2.Array areas = getAreas();
        for (int i = 0; i < areas.getSize(); i++) {
            CellRange2 area = areas.get(i);
            area.set(area.getRow1(), 0, area.getRow2(), 32767);
        }
        view.notifyChanged(256);
        invalidate();
    }

    /**
     * Keeps the active cell inside the areas.
     */
    public void revalidate()
    {
        if (getAreaCount() > 0 && getContainingArea(activeCell.getRow(), activeCell.getCol()) < 0) {
            CellRange3 area = getAreaConst(0);
            activeCell.set(area.getRow1(), area.getCol1());
            curArea = 0;
        }
    }

    /**
     * The sheets may have changed: the hooks are looked up again on next use.
     */
    public void refresh()
    {
        setNeedsHooked();
    }

    /**
     * Drawing objects stay selected only while the sheet allows editing them.
     */
    public void checkProtection()
    {
        if (isDrawingSelection() && !view.getSheet().isAllowed(1)) {
            drawingSelection.clearSelection();
        }
    }

    public boolean isEmptySelection()
    {
        return getAreaCount() == 0;
    }

    /**
     * The cells are what is shown as selected, not drawing objects.
     */
    public boolean isShowableSelection()
    {
        return !isDrawingSelection();
    }

    public boolean isSingleCell()
    {
        return getAreaCount() == 1 && getAreaConst(0).isSingleCell();
    }

    public boolean hasMultipleRanges()
    {
        return getAreaCount() > 1;
    }

    public ShapeSelection getDrawingSelection()
    {
        if (drawingSelection == null) {
            drawingSelection = new ShapeSelection(this);
        }
        return drawingSelection;
    }

    public boolean isDrawingSelection()
    {
        return drawingSelection != null && drawingSelection.getSelectionCount() > 0;
    }

    public void clearDrawingSelection()
    {
        if (drawingSelection != null) {
            drawingSelection.clearSelection();
        }
    }

    /**
     * Drops the drawing selection; the next getDrawingSelection() makes a new one.
     */
    public void destroyDrawingSelection()
    {
        drawingSelection = null;
    }

    public ShapeSheet getDrawing()
    {
        return view.getSheet().getDrawingImpl();
    }

    public void drawingSelectionChanged()
    {
        view.notifyChanged(256);
    }

    public int getTextSelectionStart(Worksheet sheet)
    {
        return textSelectionStart;
    }

    public int getTextSelectionEnd(Worksheet sheet)
    {
        return textSelectionEnd;
    }

    public void setTextSelection(Worksheet sheet, int start, int end)
    {
        textSelectionStart = start;
        textSelectionEnd = end;
    }
}
