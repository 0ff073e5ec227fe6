package pivot;

import sheet.CellAnchor;
import sheet.CellData2;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.CellStyle;
import sheet.ComboBoxControl;
import sheet.CopyOptions;
import sheet.ErrorTypes;
import sheet.ObjectAnchor;
import sheet.ObjectMarker;
import sheet.RegionList;
import sheet.SheetAnchor;
import sheet.Worksheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.EncryptionException;
import app.binary.FormatFlag;
import app.binary.LocalizedException;
import app.binary.SparseArray;

/**
 * A descendant of PivotViewBase that implements the layout behavior of the
 * Page area.
 */
public class PageAreaLayout extends PivotViewBase implements ObjectMarker
{
    // -------------------------------------------------------------------------
    /** The anchor of the cells of a single page field. */
    protected class Anchor extends SheetAnchor
    {
        /** The index of the field in the collection of fields. */
        private final int pageIndex;

        //---------------------------------------------------------------------
        /**
         * Constructor.
         */
        protected Anchor(final Worksheet sheet, final int r1, final int c1,
            final int r2, final int c2, final int pageIndex)
        {
            super(sheet, r1, c1, r2, c2, ePivotRangePage, 0xFF);
            this.pageIndex = pageIndex;
        }

        //---------------------------------------------------------------------
        /**
         * Handles an entry into the field name cell or the field item cell.
         */
        public boolean onEntry(final int row, final int col, final CellData2 pParam,
            final boolean bStartEdit) throws EncryptionException,
            PivotErrors, PivotErrors2, LocalizedException
        {
            if (! contains(row, col)) return false;
            if (pParam.isFormula())
                throw new PivotErrors(PivotErrors.eNoFormulasAllowed);
            final CharBuffer name = PageAreaLayout.this.getScratchArea();
            final PivotTable2 pivotRange = getPivotRange();
            pParam.getValue().getText(name, pivotRange.group());
            if (name.isEmpty())
                throw new PivotErrors(PivotErrors.eNoNullName);

            // get current field/item for the position
            final PivotFieldImpl field = (PivotFieldImpl)PageAreaLayout.this.getFieldCell(row, col);
            pivotRange.markDirty();
            // The anchor spans the name cell at col1 and the item cell at col1 + 1. An entry in
            // the first column changes the field, and an entry in the second changes its item.
            if (col == getCol1())
            {   // modifying the field def -- if the name matches one of the pivot
                // field names, then move the field; can't move to the data field
                final int fieldIdx = pivotRange.indexOfField(name);
                // No field has this name, so the field is renamed. A name equal to the data
                // field's name is refused, because the data field cannot go to the page area.
                if (fieldIdx == -1) // rename the field
                {
                    if (pivotRange.getDataArea().getValuesField().getName().compare(pivotRange.group(), name, true) == 0)
                        throw new PivotErrors2(PivotErrors2.eCannotMoveDataToPage);
                    field.setName(name);
                }
                else // index of the target field
                {
                    final int sIdx = PageAreaLayout.this.indexOfField(field);
                    final PivotFieldImpl targetField = pivotRange.getField(fieldIdx);
                    // Entering the name of another field moves that field into this field's
                    // position. Entering the field's own name changes nothing.
                    if (targetField != field)
                        PageAreaLayout.this.moveField(null, targetField, sIdx);
                }
            } else
            {
                // modifying the page field item -- this may entail setting the
                // field item or changing the data item name
                final int itemIdx = field.indexOfName(name);
                // The text is not an item of the field. The All label clears the selection. Any
                // other text renames the currently selected page item, which requires one to be
                // selected.
                if (itemIdx == -1)
                {
                    // if setting to All, set the page field item to null
                    if (name.compare(pivotRange.group(),PageAreaLayout.this.getAllLabel(),true) == 0)
                        field.setPageItem((PivotFieldItem)null);
                    else // updating data item
                    {
                        final PivotFieldItem data = field.getPageItem();
                        if (data == null) throw new PivotErrors(PivotErrors.eNotAnItem);
                        // If canRenameItem refuses, the entry is still accepted, but the item
                        // keeps its old name.
                        if (pivotRange.canRenameItem(data.getName().toString(), name.toString()))
                            data.setName(name);
                    }
                }
                else
                    field.selectItem(itemIdx);
            }
            // laid out at once, as the field's setPage lays it out
            pivotRange.validate();
            return true;
        }

        //---------------------------------------------------------------------
        /** Creates the copy of this anchor for the destination layout. */
        public CopyableContainer newInstance(final CopyInfo ai)
        {
            final CopyOptions dstOptions = (CopyOptions)ai;
            // A copy within the same sheet that is not an undo keeps this anchor's sheet.
            // Otherwise the anchor moves to the destination sheet.
            final Worksheet sheet = !dstOptions.isCopyBetweenSheets()
                && !dstOptions.isUndo()? getModel() : dstOptions.getDstSheet();
            // The anchor is created through the destination layout so it belongs to that layout.
            // It keeps the same pageIndex.
            return ((PageAreaLayout)PageAreaLayout.this.getDstCopy(ai)).new Anchor(sheet,getRow1(),getCol1(),getRow2(),getCol2(),pageIndex);
        }
        
        //---------------------------------------------------------------------
        /** Returns the pivot range of the owning layout. */
        public PivotTable2 getPivotRange()
        {
            return PageAreaLayout.this.getContext();
        }
        
        //---------------------------------------------------------------------
        /** Returns the anchor with the same index in the destination layout. */
        public CellAnchor getClonedAnchor(final CopyInfo ai)
        {
            final CopyOptions dstOptions = (CopyOptions)ai;
            final PageAreaLayout dstItems = (PageAreaLayout)PageAreaLayout.this.getDstCopy(ai);
            return (Anchor)dstItems.anchors.getObject(pageIndex);
        }

        /** Partial changes of the page field cells are not allowed. */
        public void checkShear(final CellAnchor.Params params)
            throws ErrorTypes
        {
            // Any partial change of page field cells is refused. The cells can only be changed as
            // a whole.
            throw new PivotErrors(PivotErrors.ePartialChange);
        }
    }

    // -------------------------------------------------------------------------
    /** The layout information. */
    private PivotViewBase.LayoutInfo layoutInfo = null;
    /** The cached label of the All item. */
    private CharBuffer allLabel;
    /** The number of page fields the anchors were created for. */
    private int pageFieldCount;
    /** The anchors of the page fields. */
    private final SparseArray anchors =
        new SparseArray(anchorClass == null? 
        (anchorClass = classForName(("pivot.PageAreaLayout$Anchor")) ): anchorClass);
    /**
     * Resolved lazily on first use and cached for later instances.
     */
    static Class anchorClass;

    //-------------------------------------------------------------------------
    /**
     * Constructor.
     */
    PageAreaLayout(final PivotTable2 pivotRange)
    {
        super(pivotRange, 1073741891);
    }

    //-------------------------------------------------------------------------
    protected CopyableContainer sharedNewInstance( final CopyInfo ai)
    {
        return new PageAreaLayout((PivotTable2)getContext().getDstCopy(ai));
    }

    //-------------------------------------------------------------------------
    protected void sharedCopy(final CopySource y_, final CopyInfo ai)
    {
        final PageAreaLayout ud = (PageAreaLayout)y_;
        final CopyOptions options = (CopyOptions)ai;
        // The count is copied along with the anchors so that removeAnchors on the copy does not
        // return early.
        pageFieldCount = ud.pageFieldCount;
        anchors.copy(ud.anchors,ai);
        super.sharedCopy(y_, ai);
    }

    //-------------------------------------------------------------------------
    protected void refreshChildren()
    {
        resetFieldOrder();
        // All fields are reset. Only non-data fields get their page item refreshed.
        for (int i = getFieldCount2(); --i >= 0;)
        {
            final PivotField field = getFieldAt(i);
            field.onReset();
            if (! field.isDataField2())
                ((PivotFieldImpl)field).refreshPageItem();
        }
    }

    //-------------------------------------------------------------------------
    protected void reserveFields(final int totalFields)
    {
        super.reserveFields(totalFields);
        // The page field count follows the reserved field count.
        pageFieldCount = totalFields;
    }

    //-------------------------------------------------------------------------
    /** Returns the label of the All item. */
    protected CharBuffer getAllLabel()
    {
        // The label is read once from the resources of the context group and then kept.
        if (allLabel == null)
            allLabel = new CharBuffer(PivotResourceBundle.getResources(getContext().group())
                .getString(1073741884));
        return allLabel;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns true if the item is allowed for the page field: the field's
     * selected item if there is one, otherwise any item that is not hidden,
     * or any item if hidden items are shown.
     */
    protected boolean isFieldAllowed(final PivotFieldImpl field, final PivotFieldItem item)
    {
        final PivotFieldItem fieldItemRestriction = field.getPageItem();
        // Items are compared by identity, so a different item with the same name is not allowed.
        return (fieldItemRestriction == null &&
                (! item.isHiddenFlag() || getContext().showsHiddenItems()))
            || (fieldItemRestriction != null &&
                fieldItemRestriction == item);
    }

    //-------------------------------------------------------------------------
    /**
     * Computes the cells of the page area above the pivot range; each field
     * uses a block of three columns.
     */
    protected void layout() throws EncryptionException, LocalizedException
    {
        super.resetState();
        final PivotTable2 pivotRange = getContext();
        final CellRange2 bounds = pivotRange.getBounds();
        final int rowsPerBlock = getRowsPerBlock();
        final int columnsPerBlock = getColumnsPerBlock();
        final boolean vertical = ! isHorizontal();
        // The area ends two rows above the pivot range and leaves one blank row between them. For
        // example, with the range starting at row 10 and 3 rows per block, row1 is 6 and row2 is
        // 8, so fields use rows 6 to 8 and row 9 stays empty. With fewer than one row per block,
        // the area is the single row row2.
        final int row1 = rowsPerBlock >= 1 ? bounds.getRow1() - 1 - rowsPerBlock
            : bounds.getRow1() - 2;
        final int col1 = bounds.getCol1();
        final int row2 = bounds.getRow1() - 2;
        int col2 = bounds.getCol2();
        // If the pivot range starts too close to the top, the bounds are set to row -1 to mark the
        // area as empty. layoutInfo becomes null, and clearCells then returns early.
        if (row1 < 0)
        {   // no room above the pivot range
            setClearArea(-1, col1, -1, col2);
            setSelectionArea(-1, col1, -1, col2);
            layoutInfo = null;
            return;
        }
        final int fieldCount = getFieldCount2();
        for (int i = 0; i < fieldCount; i++)
        {
            // Vertical order fills a column of blocks before moving right, and horizontal order
            // fills a row of blocks before moving down. For example, field 2 with 2 rows per block
            // goes to row1, col1 + 3 in vertical order. With 2 blocks per row, it goes to row1 +
            // 1, col1 in horizontal order. refresh, getFieldCell and clearCells repeat this
            // mapping, so they must change together.
            final int row = row1 + (vertical ? i % rowsPerBlock : i / columnsPerBlock);
            final int col = col1 + 3 * (vertical ? i / rowsPerBlock : i % columnsPerBlock);
            addSelectedCell(row, col);
            // The right edge grows to cover the item cell (col + 1) of the rightmost block. The
            // third column of each block is left as a gap.
            if (col2 < col + 1)
                col2 = col + 1;
        }
        // Clamped to column 255. refresh writes no cell past this column.
        if (col2 > 255)
            col2 = 255;
        setClearArea(row1, col1, row2, col2);
        setSelectionArea(row1, col1, row2, col2);
        layoutInfo = newLayoutInfo(getSelectionArea(), true,
            pivotRange.getPageLayoutOption(), 1, 3, vertical);
    }

    //-------------------------------------------------------------------------
    /** Returns the layout information. */
    protected PivotViewBase.LayoutInfo getLayout(final int index)
    {
        return layoutInfo;
    }

    //-------------------------------------------------------------------------
    /** Returns the number of layout information blocks. */
    protected int getLayoutCount()
    {
        return 1;
    }
    
    //-------------------------------------------------------------------------
    protected void refresh()
    {
        final int fieldCount = getFieldCount2();
        if (fieldCount > 0)
        {
            final StyleProvider styleManager = getContext().getStyleProvider();
            final Worksheet sheet = getSheet6();
            final CellRange2 bounds = layoutInfo.getBounds();
            final boolean horizontal = isHorizontal();
            final int rowsPerBlock = getRowsPerBlock();
            final int columnsPerBlock = getColumnsPerBlock();
            for (int i = 0; i < fieldCount; ++i)
            {
                int row;
                int col;
                if (horizontal)
                {
                    row = bounds.getRow1() + (i / columnsPerBlock);
                    col = bounds.getCol1() + (3 * (i % columnsPerBlock));
                }
                else
                {
                    row = bounds.getRow1() + (i % rowsPerBlock);
                    col = bounds.getCol1() + (3 * (i / rowsPerBlock));
                }
                    
                final PivotFieldImpl field = (PivotFieldImpl)getFieldAt(i);
                if (col <= 255)
                {
                    final CellStyle cs = styleManager.getCellStyle(row,col);
                    sheet.setTextAndFormat(row, col, field.getName(), cs, false);
                }
                // The item cell sits at col + 1, so it is written only while col + 1 still stays
                // within column 255. The name cell needs only col <= 255.
                if (col < 255)
                {
                    boolean isDate = false;
                    FormatFlag valueFormat = null;
                    final CharBuffer value = getScratchArea();
                    // When no item is chosen, the hidden label is shown if the field has hidden
                    // items that are not displayed. Otherwise the All label is shown.
                    if (field.getPageItem() == null)
                        if (field.hasHiddenItems() && ! getContext().showsHiddenItems()) // hidden
                            value.init(getContext().getHiddenLabel());
                        else
                            value.init(getAllLabel());
                    else
                    {
                        final PivotFieldItem item = field.getPageItem();
                        // get the item text and check for date -- date text is
                        // left justified
                        value.init(item.getName());
                        isDate = item.getSourceRef().isDate();
                        if (isDate && item.getSourceRef() instanceof DateTimeValue)
                            valueFormat = getBook4().getValueFormat(14);
                    }
                    CellStyle cs = styleManager.getFormattedCellStyle(row,col+1,valueFormat);
                    // clone the style and set the alignment to left for a date
                    if (isDate)
                    {
                        // The shared style is cloned before the alignment change. The clone is
                        // then registered as a new format, so other cells that use the style are
                        // not affected.
                        CellStyle cs2 = (CellStyle)cs
                            .clone(getBook4().getNullCopyInfo());
                        cs2.setHorizontalAlignment((short)1);
                        cs = getBook4().newFormat(cs2);
                    }
                    sheet.setTextAndFormat(row, col+1, value, cs, false);
                }
            }
        }
    }

    //---------------------------------------------------------------------
    /** Returns the number of field rows per block. */
    private final int getRowsPerBlock() { return getContext().getPageRowCount(); }

    //---------------------------------------------------------------------
    /** Returns the number of field blocks per row. */
    private final int getColumnsPerBlock() { return getContext().getPageColumnCount(); }

    //---------------------------------------------------------------------
    /** Returns true if the fields are laid out across before down. */
    private final boolean isHorizontal() { return getContext().isPageOrderHorizontal(); }

    //-------------------------------------------------------------------------
    /** Returns the size of the anchor array. */
    protected int getAnchorCount() { return anchors.getSize(); }

    //-------------------------------------------------------------------------
    /** Returns the anchor of the field at the given index. */
    protected Anchor getAnchor(final int fieldIndex)
    {
        return (Anchor)anchors.getObject(fieldIndex);
    }
    
    //-------------------------------------------------------------------------
    /**
     * Offsets the anchors, the drop-downs of the fields and the cells of the
     * area, as the table moves; the field cells that the move left behind
     * are cleared there and written at the new place.
     */
    protected void shiftAnchors(final int deltaRow, final int deltaCol, final boolean cellsLeft)
    {
        final int count = getAnchorCount();
        for (int i = 0; i < count; i++)
            getAnchor(i).offset(deltaRow, deltaCol);
        for (int i = getFieldCount2(); --i >= 0;)
        {
            final ComboBoxControl shape = getFieldAt(i).getShape();
            if (shape != null)
            {
                ((ObjectAnchor)shape.getClientAnchor(true)).add(deltaRow, deltaCol);
                shape.releaseClientAnchor(true);
                shape.invalidateObjLayout();
            }
        }
        // an area with no room above the table stays empty
        if (layoutInfo == null)
            return;
        final CellRange2 left = getClearArea();
        if (cellsLeft)
            try
            {
                getSheet6().clearRange(left.getRow1(), left.getCol1(), left.getRow2(), left.getCol2(), (short)7);
            } catch (final LocalizedException lz)
            {
                // ignore, as clearCells does
            }
        layoutInfo.getBounds().add(deltaRow, deltaCol);
        left.add(deltaRow, deltaCol);
        getSelectionArea().add(deltaRow, deltaCol);
        for (int i = getSelectedAreas().getAreaCount(); --i >= 0;)
            getSelectedAreas().getArea(i).add(deltaRow, deltaCol);
        if (cellsLeft)
            refresh();
    }

    //-------------------------------------------------------------------------
    /** Returns true if the range intersects the field cells. */
    protected boolean isOverlapping(final CellRange3 range)
    {
        return getFieldCount2() > 0 && range.intersects(getSelectionArea().getRow1(),
            getSelectionArea().getCol1(), getSelectionArea().getRow2() + 1,
            getSelectionArea().getCol2());
    }

    //-------------------------------------------------------------------------
    /** The page area has no header cells. */
    protected boolean isOnEdge(final CellRange3 range)
    {
        return false;
    }

    //-------------------------------------------------------------------------
    /** Returns true if the top left cell of the range belongs to a field. */
    protected boolean isInside(final CellRange3 range)
    {
        return getFieldCell(range.getRow1(), range.getCol1()) != null;
    }

    //-------------------------------------------------------------------------
    /** Returns the index of the field at the top left cell of the range. */
    protected int getOverlapStart(final CellRange3 range)
    {
        return indexOfField(getFieldCell(range.getRow1(), range.getCol1()));
    }

    //-------------------------------------------------------------------------
    /** Returns the insertion index for the top left cell of the range. */
    protected int getOverlapEnd(final CellRange3 range)
    {
        // The insert position is the index of the field at that cell, the same as getFieldIndexAt.
        return indexOfField(getFieldCell(range.getRow1(), range.getCol1()));
    }

    //-------------------------------------------------------------------------
    /**
     * Returns the field whose name or item cell is at the given position, or
     * null.
     */
    protected PivotField getFieldCell(final int row, final int col)
    {
        final CellRange2 bounds = layoutInfo.getBounds();
        if (bounds.contains(row, col))
        {
            final int fieldCount = getFieldCount2();
            final int rowsPerBlock = getRowsPerBlock();
            final int columnsPerBlock = getColumnsPerBlock();
            final boolean horizontal = isHorizontal();
            for (int i = 0; i < fieldCount; i++)
            {
                int blockRow;
                int blockCol;
                if (horizontal)
                {
                    blockRow = i / columnsPerBlock;
                    blockCol = i % columnsPerBlock;
                }
                else
                {
                    blockRow = i % rowsPerBlock;
                    blockCol = i / rowsPerBlock;
                }
                // A field owns its name cell and the item cell to its right. A position in the
                // third column of a block matches no field.
                if (bounds.getRow1() + blockRow == row
                    && (bounds.getCol1() + blockCol * 3 == col
                        || bounds.getCol1() + blockCol * 3 + 1 == col))
                    return getFieldAt(i);
            }
        }
        return null;
    }

    //-------------------------------------------------------------------------
    /** Adds the field to this area and clears its page item. */
    protected void addField2(final PivotField field) throws EncryptionException,
        PivotErrors, LocalizedException
    {
        // Anchor i belongs to field i, and removeAnchors walks the current fields. So anchors are
        // removed before the field set changes, and createAnchors rebuilds them afterwards.
        removeAnchors();
        super.addField2(field);
        field.setArea(this);
        ((PivotFieldImpl)field).setPageItem((PivotFieldItem)null);
    }

    //-------------------------------------------------------------------------
    /** Inserts the field into this area at the given index. */
    protected void moveField(final PivotViewBase source, final PivotField field,
        final int index, final boolean refreshField) throws EncryptionException,
        PivotErrors, LocalizedException
    {
        removeAnchors();
        final PivotViewBase previousArea = field.getArea();
        // The base call is told not to refresh. The field's cells are refreshed here instead,
        // after the page item has been reset, so they show All.
        super.moveField(source, field, index, false);
        final PivotFieldImpl fieldImpl = (PivotFieldImpl)field;
        fieldImpl.setArea(this);
        // Items are loaded only for a field that came from no area and has none yet.
        if (previousArea == null && fieldImpl.getItemCount() == 0)
            fieldImpl.loadItems();
        fieldImpl.setPageItem((PivotFieldItem)null);
        if (refreshField)
            field.refreshLayout();
        getContext().markDirty();
    }

    //-------------------------------------------------------------------------
    /** Removes the field from this area. */
    protected void removeField(final PivotField field, final boolean refreshField)
        throws EncryptionException, LocalizedException
    {
        removeAnchors();
        super.removeField(field, false);
        field.setArea((PivotViewBase)null);
        if (refreshField)
            field.refreshLayout();
    }
    
    //-------------------------------------------------------------------------
    /** The page area is area 3. */
    protected short getAreaType() { return 3; }

    //-------------------------------------------------------------------------
    /** Returns the selection mode flags. */
    protected short getSelectionMode() { return 3; }
    
    //-------------------------------------------------------------------------
    /**
     * Returns true if the cell is in the selection. This is true for each cell
     * in the field filter cell range; note that the cell to the right of the
     * first column is included.
     */
    protected boolean isInSelection(final int row, final int col)
    {
        boolean result = super.isInSelection(row, col);
        if (result)
        {
            result = false;
            final RegionList ue = getSelectedAreas();
            int i = ue.getAreaCount();
            while (--i >= 0)
            {
                final CellRange2 range = ue.getArea(i);
                // A cell also counts as selected when the cell to its left is in an area, so the
                // item cell joins its name cell.
                result = range.contains(row,col) ||
                    range.contains(row,col-1);
                if (result)
                    break;
            }
        }
        return result;
    }

    //-------------------------------------------------------------------------
    /** Creates the shapes and anchors for all selected cells. */
    protected void createAnchors() throws EncryptionException,
        LocalizedException
    {
        final Worksheet sheet = getContext().getSheet();
        final RegionList ue = getSelectedAreas();

        removeAnchors();
        pageFieldCount = getFieldCount2();
        // With no page fields, the page area size is set to 0 by 0.
        if (pageFieldCount == 0) getContext().setPageFieldLayout(0,0);
        // allocate new anchor for each range
        CellRange2 range;
        // Each selected area i gives the cells of field i. The shape covers the item cell only,
        // while the anchor covers both the name and item cells.
        for (int i = 0; i < pageFieldCount; i++)
        {
            range = ue.getArea(i);
            final PivotField field = getFieldAt(i);
            field.createShape(sheet, range.getRow1(), range.getCol1()+1,
                range.getRow1(), range.getCol1()+1, false);
            final Anchor a = new Anchor(sheet,range.getRow1(),range.getCol1(),
                range.getRow1(),range.getCol1()+1,i);
            a.insertAnchor(sheet,false);
            anchors.add(a);
        }
    }
    
    //-------------------------------------------------------------------------
    /** Removes the anchors and deletes the shapes. */
    protected void removeAnchors()
        throws EncryptionException, LocalizedException
    {
        // With no page fields, no anchors were created. Without a sheet or a drawing, the method
        // returns before the anchor array is cleared.
        if (pageFieldCount == 0)
            return;
        final Worksheet sheet = getContext().getSheet();
        if (sheet == null || ! sheet.hasDrawing())
            return;
        int i = getFieldCount2();
        while (--i >= 0)
        {
            final PivotField field = getFieldAt(i);
            if (field.getShape() != null)
            {
                // Only fields that have a shape get their anchor deleted. The array is then
                // cleared in full.
                field.removeShape();
                final Anchor a = getAnchor(i);
                if (a != null && a.isOnSheet())
                    a.deleteAnchor(sheet, false);
            }
        }
        anchors.clear();
    }

    //-------------------------------------------------------------------------
    /**
     * Clears all field cells.
     */
    protected void clearCells() throws EncryptionException,
        LocalizedException
    {
        if (pageFieldCount == 0 || layoutInfo == null)
            return;
        
        removeAnchors();
        final CellRange2 bounds = layoutInfo.getBounds();
        final Worksheet sheet = getContext().getSheet();
        final boolean horizontal = isHorizontal();
        final int rowsPerBlock = getRowsPerBlock();
        final int columnsPerBlock = getColumnsPerBlock();
        for (int i = 0; i < pageFieldCount; ++i)
        {
            int row, col;
            if (horizontal)
            {
                row = i / columnsPerBlock;
                col = i % columnsPerBlock;
            }
            else
            {
                row = i % rowsPerBlock;
                col = i / rowsPerBlock;
            }
            // A failure to clear one block is ignored so that the remaining blocks are still
            // cleared.
            try
            {
                // Only the name and item cells of each block are cleared. The third column is left
                // alone.
                sheet.clearRange(
                    bounds.getRow1() + row, bounds.getCol1() + (3*col),
                    bounds.getRow1() + row, bounds.getCol1() + (3*col) + 1,
                    (short)7);

            } catch (final LocalizedException lz)
            {
                // ignore
            }
        }
    }

    //-----------------------------------------------------------------------------
    /** Nothing in this area can be selected. */
    protected boolean trySelect(final int row, final int col, final int rowAnchor, final int colAnchor)
    {
        return false;   // can't select anything
    }
    
    //-------------------------------------------------------------------------
    /** Cannot handle dropping anything onto this area. */
    protected boolean handleDrop(final int row, final int col, final CellData2 cellData)
    {
        return false;
    }

    //-----------------------------------------------------------------------------
    /**
     * Returns true if each field of this area has at most one visible item,
     * and that item is the one given for the field.
     */
    protected boolean validateItems(final PivotField.Array fields,
        final PivotFieldItem.Array items)
    {
        for (int i = 0; i < fields.getSize(); i++)
        {
            final PivotFieldImpl field = (PivotFieldImpl)fields.getItem2(i);
            if (field.getArea() != this) continue;
            // 1) field from this area -- read field and field item
            // 2) sourceFields have an item for this field,
            // 3) ... and it is the same item as currentItem
            PivotFieldItem currentItem = null;
            for (int j = 0; j < field.getItemCount(); j++)
            {
                final PivotFieldItem item = field.getItem(j);
                // Only visible row or column items count, and hidden and detail items are skipped.
                // A field with no such item passes.
                if (! item.isRowOrColumnItem() || item.isHiddenFlag()
                    || item.isDetailFlag()) continue;
                // The check fails on a second visible item, or on one that differs from the given
                // item at the same index.
                if (currentItem != null || item != items.getItemAt(i))
                    return false;
                currentItem = item;
            }
        }
        return true;
    }
    
    //-------------------------------------------------------------------------
    /**
     * Adds the field title rules and the page item rules for the field cells
     * within the range.
     */
    protected void applyLayout(final IterationSpec map, final CellRange3 range)
    {
        if (range.intersects(getSelectionArea()))
        {   // at least one of the selection cells is in the range
            final RegionList ue = getSelectedAreas();
            final int areaCount = ue.getAreaCount();
            for (int i = 0; i < areaCount; i++)
            {
                final CellRange2 area = ue.getArea(i);
                // The title rule is added only when the whole field area lies in the range. The
                // item rule needs only the item cell to be in the range.
                if (range.contains(area)) // tag the field
                    map.addRule(DataItem.createFieldTitleRule(
                        getContext(), getFieldAt(i)));
                if (range.contains(area.getRow1(), area.getCol1() + 1))
                {
                    final PivotFieldImpl field = (PivotFieldImpl)getFieldAt(i);
                    final PivotFieldItem item = field.getPageItem();
                    final DataItem dataItem =
                        DataItem.createDataItemsRule(getContext(),
                        false, false, false);
                    final ItemCriteria criteria = new ItemCriteria(
                        dataItem, field, true);
                    // With no page item selected (All), the criteria stays without items.
                    if (item != null)
                    criteria.addItem(item);
                    dataItem.addFilter(criteria);
                }
            }
        }
    }
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch (ClassNotFoundException e){
            // The checked exception becomes an error that keeps the cause, so the field
            // initializer needs no throws clause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
