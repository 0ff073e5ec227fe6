package sheet;

import app.binary.CopyableObject2;
import app.binary.SheetDeleteException;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker
{
    public final Book m_book;
    int flags;
    int state;
    int mode;
    int defaultSize = 96;
    boolean copyInProgress;
    boolean addPending;
    StringTable rowTexts = new StringTable();
    StringTable colGroups = new StringTable();
    CellStyle[] formats;
    CellStyle[] cachedFormats;
    public RowColumnList m_rowInfo;
    public RowColumnList m_colInfo;
    public CellColumn.Array m_rows = new CellColumn.Array();

    /**
     * Holds one pending shift of the block fromRow..toRow by fromCol..toCol, moved by addSize rows
     * and appendsByDefault columns, plus chains of anchors grouped by how each must be adjusted.
     */
    private class _Move
    {
        private int addSize;
        private boolean checkMove;
        private boolean checkDie;
        private boolean checkReplicate;
        private int fromRow;
        private int toRow;
        private int fromCol;
        private int toCol;
        private int appendsByDefault;
        private boolean finished;

        private CellAnchor constrain;
        private CellAnchor cropLeft;
        private CellAnchor.Params cropRight;
        private final CellAnchor.Fragmenter cropTop = new CellAnchor.Fragmenter();
        private CellAnchor cropBottom;
        private CellAnchor checkSize;
        private CellAnchor copyRange;
        private CellAnchor clear;
        private CellAnchor clearAnchorHits;
        private CellAnchor clearHits;
        private CellAnchor clearedCells;

        void releaseHits()
        {
            HitUtil.clearAnchorHits(checkSize);
            HitUtil.clearAnchorHits(clear);
            HitUtil.clearAnchorHits(clearAnchorHits);
            HitUtil.clearAnchorHits(clearHits);
            HitUtil.clearAnchorHits(clearedCells);
            HitUtil.clearAnchorHits(constrain);
            HitUtil.clearAnchorHits(copyRange);
            HitUtil.clearAnchorHits(cropBottom);
            HitUtil.clearAnchorHits(cropLeft);
            cropRight = null;
        }

        /**
         * Checks the anchor against cropRight. Anchors that fragment on a partial change are
         * queued in cropTop and split in applyMove's finally block.
         */
        private void applyShearCheck(CellAnchor anchor) throws ErrorTypes
        {
            anchor.checkShear(cropRight);
            if (anchor.fragmentOnPartialChange())
            {
                cropTop.addAnchor(anchor);
            }
        }

        private void applyPartialChangeCheck(CellAnchor anchor) throws ErrorTypes
        {
            anchor.checkPartialChange(cropRight);
            if (anchor.fragmentOnPartialChange())
            {
                cropTop.addAnchor(anchor);
            }
        }

        /**
         * Clears each chain's hits through its head and drops the head. Null chains are skipped.
         */
        private void clearAllHits()
        {
            if (checkSize != null)
            {
                checkSize.clearHits();
                checkSize = null;
            }
            if (clear != null)
            {
                clear.clearHits();
                clear = null;
            }
            if (clearAnchorHits != null)
            {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null)
            {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearedCells != null)
            {
                clearedCells.clearHits();
                clearedCells = null;
            }
            if (constrain != null)
            {
                constrain.clearHits();
                constrain = null;
            }
            if (copyRange != null)
            {
                copyRange.clearHits();
                copyRange = null;
            }
            if (cropBottom != null)
            {
                cropBottom.clearHits();
                cropBottom = null;
            }
            if (cropLeft != null)
            {
                cropLeft.clearHits();
                cropLeft = null;
            }
        }

        /**
         * Moves the cells first, then adjusts each anchor chain, then refreshes. Returns at once
         * when finished is set or when the range is empty (from greater than to on either axis).
         */
        void applyMove()
            throws ProtectionErrors, ErrorTypes, SheetErrors
        {
            if (finished)
            {
                return;
            }
            if (fromRow > toRow || fromCol > toCol)
            {
                return;
            }
            boolean rowsMoved = (addSize != 0);
            boolean colsMoved = (appendsByDefault != 0);
            int oldFromRow = fromRow;
            int oldToRow = toRow;
            int oldFromCol = fromCol;
            int oldToCol = toCol;

            // Target coordinates are taken before clamping, so shifted keeps the unclamped range.
            // Example: rows 5..9 with addSize 3 give rows 8..12.
            int newFromRow = fromRow + addSize;
            int newToRow = toRow + addSize;
            int newFromCol = fromCol + appendsByDefault;
            int newToCol = toCol + appendsByDefault;

            // Clamps to rows 0..1073741823 and columns 0..32767. fromCol is never negative after
            // this, which the t = -1 test below relies on.
            if (fromRow < 0) fromRow = 0;
            if (toRow > 1073741823) toRow = 1073741823;

            if (fromCol < 0) fromCol = 0;
            if (toCol > 32767) toCol = 32767;

            CellRange2 wh = null;
            CellRange2 shifted = null;
            int rowCount;
            boolean shiftWholeColumns;
            boolean shiftWholeRows;
            int rowStep;
            int colStep;

            rowStep = 1;
            colStep = 1;

            wh = new CellRange2(fromRow, fromCol, toRow, toCol);
            shifted = new CellRange2(newFromRow, newFromCol, newToRow, newToCol);

            rowCount = Worksheet.this.getRowCount();
            // A whole-column shift needs the full row span and a column offset. A whole-row shift
            // needs the full column span and a row offset.
            shiftWholeColumns = (fromRow == 0 && toRow == 1073741823 && appendsByDefault != 0);
            shiftWholeRows = (fromCol == 0 && toCol == 32767 && addSize != 0);
            try
            {
                for (CellAnchor anchor = cropLeft; anchor != null; anchor = anchor.getNextHit())
                {
                    // Uses the lower of the old and new start. Example: fromRow 5 with addSize -2
                    // gives 3.
                    anchor.prepareForFixup(rowsMoved, colsMoved, addSize >= 0
                        ? fromRow
                        : fromRow + addSize, appendsByDefault >= 0
                        ? fromCol
                        : fromCol + appendsByDefault);
                }
                for (CellAnchor anchor = copyRange; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.floatsOverCells())
                    {
                        anchor.prepareForFixup(rowsMoved, colsMoved, fromRow
                            + addSize, fromCol + appendsByDefault);
                    }
                }
                for (CellAnchor anchor = checkSize; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.floatsOverCells())
                    {
                        if ((rowsMoved && !anchor.sizesWithCells(false))
                            || (colsMoved && !anchor.sizesWithCells(true)))
                        {
                            anchor.prepareForFixup(rowsMoved, colsMoved, fromRow, fromCol);
                        }
                    }
                }
                // clear the cells the moved block lands on outside its old area
                CellRange2[] parts = shifted.subtract(wh);
                for (int i = 0; i < parts.length; i++)
                {
                    CellRange2 r = parts[i];
                    Worksheet.this.beginClear(r.getRow1(), r.getCol1(), r.getRow2(), r
                        .getCol2(), r.isWholeRows(), (short)6,
                        (short)7, false, false, true, false);
                }

                // Rows past the last existing row hold nothing to move. If the block starts past
                // it, the cell loop is skipped.
                if (wh.getRow2() >= rowCount)
                {
                    wh.setRow2(rowCount - 1);
                }
                if (wh.getRow2() >= wh.getRow1())
                {
                    // Takes the last source row before any swap, so the row array can hold the
                    // furthest target row.
                    Worksheet.this.ensureRowSize(wh.getRow2() + addSize);

                    // walk backwards when moving forward so no cell is overwritten before it is moved
                    if (appendsByDefault > 0)
                    {
                        // After the swap, getCol1 is the high end, so the inner loop starts at the
                        // right edge and stops when it reaches the left edge.
                        wh.swapCols();
                        colStep = -1;
                    }
                    if (addSize > 0)
                    {
                        wh.swapRows();
                        rowStep = -1;
                    }
                    CellColumn row;
                    int w;
                    // Ends only when size equals wh.getRow2(). The step of +1 or -1 matches the
                    // swap, so that row is always reached.
                    for (int size = wh.getRow1();; size += rowStep)
                    {
                        CellColumn current = Worksheet.this.getRow(size);
                        if (shiftWholeRows)
                        {
                            // The source slot is emptied before the destination is set. Since
                            // addSize is nonzero here, the row being moved is never wiped.
                            Worksheet.this.setRow(size, null);
                            Worksheet.this.setRow(size + addSize, current);
                        }
                        else
                        {
                            // With no row offset, cells shift within the same row object.
                            if (addSize == 0)
                            {
                                if (current != null)
                                {
                                    current.move(fromCol, fromCol + appendsByDefault, toCol
                                        - fromCol + 1);
                                    current.shrink();
                                }
                            }
                            else
                            {
                                // t is the last column to move, capped at the row's last cell. It
                                // stays -1 for a missing row, which sends that row to the clearing
                                // branch.
                                int t = -1;
                                if (current != null)
                                {
                                    if ((t = toCol) > current.getCell2())
                                    {
                                        t = current.getCell2();
                                    }
                                }
                                if (t >= fromCol)
                                {
                                    CellColumn target = Worksheet.this.initRow(size + addSize);
                                    // Sizes the target row for the highest destination column.
                                    target.growCells(t + appendsByDefault);
                                    int from = wh.getCol1(), to = wh.getCol2();
                                    for (;; from += colStep)
                                    {
                                        w = from;
                                        FormattedCell cell = current.getCell(w);
                                        if (cell != null)
                                        {
                                            current.setCell(w, null);
                                            target.setCell(w + appendsByDefault, cell);
                                        }
                                        else
                                        {
                                            // An empty source cell clears its destination, so old
                                            // content does not survive the move.
                                            target.clear(w + appendsByDefault);
                                        }
                                        if (w == to)
                                        {
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    row = Worksheet.this.getRow(size + addSize);
                                    if (row != null)
                                    {
                                        row.clear(fromCol + appendsByDefault, toCol
                                            - fromCol + 1);
                                    }
                                }
                                // Both the source row and the target row are trimmed after each
                                // row is handled.
                                Worksheet.this.m_rows.shrink(size);
                                Worksheet.this.m_rows.shrink(size + addSize);
                            }
                        }
                        if (size == wh.getRow2())
                        {
                            break;
                        }
                    }
                    Worksheet.this.shrink();
                }
                // Whole-row moves also carry the row texts and row sizes. setRangeSize takes the
                // destination, the source and the count.
                if (shiftWholeRows)
                {
                    Worksheet.this.rowTexts.move(fromRow, fromRow + addSize, toRow
                        - fromRow + 1);
                    Worksheet.this.rowTexts.shrink();
                    Worksheet.this.m_rowInfo.setRangeSize(fromRow + addSize, fromRow,
                        toRow - fromRow + 1);
                }
                if (shiftWholeColumns)
                {
                    Worksheet.this.colGroups.move(fromCol, fromCol + appendsByDefault,
                        toCol - fromCol + 1);
                    Worksheet.this.colGroups.shrink();
                    Worksheet.this.m_colInfo.setRangeSize(fromCol
                        + appendsByDefault, fromCol, toCol - fromCol + 1);
                }
                // Restores the clamped source range, undoing the swaps and the cut to rowCount.
                wh.set(fromRow, fromCol, toRow, toCol);
                if (!checkDie)
                {
                    // During a replicating copy that is not a move, the source cells left behind
                    // are cleared.
                    if (!checkMove && Worksheet.this.copyInProgress && checkReplicate)
                    {
                        CellRange2[] vacated = wh.subtract(shifted);
                        for (int i = 0; i < vacated.length; i++)
                        {
                            CellRange2 r = vacated[i];
                            Worksheet.this.beginClear(r.getRow1(), r.getCol1(), r
                                .getRow2(), r.getCol2(), r.isWholeRows(), (short)0,
                                (short)7, true, false, true,
                                false);
                        }
                    }
                }
                else
                {
                    // copy the formats of the row or column before the insertion into the new cells
                    boolean need = false;
                    // An insertion takes its formats from the row above, or else the column to the
                    // left. Nothing is copied at row 0 or column 0. Example: fromRow 4 with
                    // addSize 2 formats rows 4..5 from row 3.
                    CellRange2 insertedRange = new CellRange2(fromRow, fromCol, toRow, toCol);
                    CellRange2 edgeRange = new CellRange2(insertedRange);
                    if (addSize != 0)
                    {
                        if (fromRow != 0)
                        {
                            edgeRange.setRows(fromRow - 1, fromRow - 1);
                            insertedRange.setRow2(fromRow + addSize - 1);
                            need = true;
                        }
                    }
                    else if (fromCol != 0)
                    {
                        edgeRange.setCols(fromCol - 1, fromCol - 1);
                        insertedRange.setCol2(fromCol + appendsByDefault - 1);
                        need = true;
                    }
                    if (need)
                    {
                        try
                        {
                            Worksheet.this.copyRange(insertedRange, Worksheet.this, edgeRange, null,
                                (short)0, false, (short)4, false, true);
                        }
                        catch (CopyException ce)
                        {
                            // A copy failure surfaces as SheetDeleteException.
                            throw new SheetDeleteException(ce);
                        }
                        new BorderFormatter(Worksheet.this, insertedRange, addSize != 0)
                            .apply(false);
                    }
                }
                // Each anchor is removed from the sheet, changed, then inserted again, so nothing
                // indexes it at a stale position.
                for (CellAnchor anchor = checkSize; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.offset(addSize, appendsByDefault);
                    if (anchor.floatsOverCells())
                    {
                        if ((rowsMoved && !anchor.sizesWithCells(false))
                            || (colsMoved && !anchor.sizesWithCells(true)))
                        {
                            anchor.fixup(rowsMoved, colsMoved, newFromRow, newFromCol);
                        }
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = clear; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.replicatesWithCells(columnAxis()))
                    {
                        throw new AssertionError();
                    }
                    anchor.deleteAnchor(Worksheet.this, true);
                    // An anchor whose far edge reaches the start of the block grows by the shift.
                    // Otherwise it is cropped to end just before the new start.
                    if ((checkMove && colsMoved)
                        ? anchor.getCol2() >= fromCol
                        : anchor.getRow2() >= fromRow)
                    {
                        anchor.addSize(addSize, appendsByDefault);
                    }
                    else
                    {
                        if (colsMoved)
                        {
                            anchor.cropRight(newFromCol - 1);
                        }
                        else
                        {
                            anchor.cropBottom(newFromRow - 1);
                        }
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                // Replicated anchors are only valid when checkDie is set.
                if (clearAnchorHits != null && !checkDie)
                {
                    throw new AssertionError();
                }
                for (CellAnchor anchor = clearAnchorHits; anchor != null; anchor = anchor.getNextHit())
                {
                    // Each replicated anchor must be one row or column thick on the moved axis.
                    if (colsMoved ? anchor.getCol2() != anchor.getCol1() : anchor.getRow2() != anchor
                        .getRow1())
                    {
                        throw new AssertionError();
                    }
                    // Example: c = 3 makes copies offset by 3, 2 and 1 along that axis.
                    int c = colsMoved ? appendsByDefault : addSize;
                    while (c > 0)
                    {
                        CellAnchor copy = anchor.replicate(columnAxis(), false);
                        copy.offset(colsMoved ? 0 : c, colsMoved ? c : 0);
                        copy.insertAnchor(Worksheet.this, false);
                        c--;
                    }
                }
                if (clearHits != null && !checkDie)
                {
                    throw new AssertionError();
                }
                for (CellAnchor anchor = clearHits; anchor != null; anchor = anchor.getNextHit())
                {
                    if (colsMoved ? anchor.getCol2() != anchor.getCol1() : anchor.getRow2() != anchor
                        .getRow1())
                    {
                        throw new AssertionError();
                    }
                    if (anchor.floatsOverCells())
                    {
                        throw new AssertionError();
                    }
                    // The anchor is shifted first, then copies are placed behind it. Example:
                    // addSize 2 gives copies at -2 and -1 from its new place.
                    anchor.offset(addSize, appendsByDefault);
                    int c = colsMoved ? -appendsByDefault : -addSize;
                    while (c < 0)
                    {
                        CellAnchor copy = anchor.replicate(columnAxis(), true);
                        copy.offset(colsMoved ? 0 : c, colsMoved ? c : 0);
                        copy.insertAnchor(Worksheet.this, false);
                        c++;
                    }
                }
                for (CellAnchor anchor = constrain; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    if (colsMoved)
                    {
                        // Cropping both sides at the new start edge, on the moved axis only.
                        anchor.cropLeft(newFromCol);
                        anchor.cropRight(newFromCol - 1);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                        anchor.cropBottom(newFromRow - 1);
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = copyRange; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    if (colsMoved)
                    {
                        anchor.cropLeft(newFromCol);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                    }
                    if (anchor.floatsOverCells())
                    {
                        anchor
                            .fixup(rowsMoved, colsMoved, newFromRow, newFromCol
                                );
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = cropBottom; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.offset(addSize, appendsByDefault);
                    if (colsMoved)
                    {
                        anchor.cropLeft(newFromCol);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = cropLeft; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.fixup(rowsMoved, colsMoved, newFromRow, newFromCol);
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = clearedCells; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, false);
                }
            }
            finally
            {
                cropTop.finishFragments();

                releaseHits();
                Worksheet.this.m_book.endChanges();
            }
            // Whole-row or whole-column shifts redraw everything. Otherwise the old rows are
            // updated, then the shifted rows.
            if (shiftWholeRows | shiftWholeColumns)
            {
                Worksheet.this.invalidateAll(false, true);
            }
            else
            {
                Worksheet.this.updateRows(wh.getRow1(), wh.getRow2(), false, true);
                wh.add(addSize, appendsByDefault);
                wh.constrain();
                Worksheet.this.updateRows(wh.getRow1(), wh.getRow2(), false, true);
            }
            // Recalculates, then notifies related books, then fires the change, after all edits
            // are complete.
            Worksheet.this.recalc2();

            Worksheet.this.m_book.m_relatedBooks.clearedCells();

            Worksheet.this.m_book.fireChanged();
        }
    }

}
