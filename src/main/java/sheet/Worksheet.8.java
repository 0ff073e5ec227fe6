package sheet;

import app.binary.CellValue;
import app.binary.CopyableObject2;
import app.binary.SparseArray;
import app.paint.FontRunList;
import app.paint.ItemList;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker {

   private _CopyRange copyRange;
   /**The formatting information for this sheet.*/
   CellStyle[] formats;
   /**<b>Internal use</b>: information for moving a block of rows or columns*/
   private _Move beginIteration;
   int flags;
   public final Book m_book;
   int options;
   int colCount;
   boolean copyInProgress;
   /**A string table for row texts.*/
   StringTable rowTexts = new StringTable();
   StringTable colGroups = new StringTable();
   /**CELLS: The row info for the worksheet.*/
   public RowColumnList m_rowInfo;
   /**CELLS: The column info for the sheet.*/
   public RowColumnList m_colInfo;
   /**CELLS: The list of rows for the worksheet.*/
   public CellColumn.Array m_rows = new CellColumn.Array();
   private SparseArray checkLocked;
   private final SheetViewInfoCollection checkPartialChange;
   /**Anchoring information for preserving anchors on copy and delete operations.*/
   public final AnchorSet m_anchors;

   /**
    * This fragmenter invalidates conditional formats after anchors are split.
    */
   private class Fragmenter extends CellAnchor.Fragmenter {

      protected void finishFragments() {
         // The fragment count is taken before super.finishFragments() runs, so invalidation
         // depends on the fragments present on entry.
         boolean refresh = this.fragmentCount() > 0;
         super.finishFragments();
         if (refresh) {
            Worksheet.this.m_conditionalFormatInfos.invalidate();
         }

      }

      private Fragmenter() {
         super();
      }

   }

   /**
    * This holds one copy or paste. The constructor validates the operation and collects the
    * affected anchors, and applyCopy writes cells, anchors and row or column info.
    */
   private class _CopyRange {

      CellRange2 destRange;
      Worksheet2 srcSheet;
      CellRange3 srcRange;
      Worksheet2 dstSheet;
      short copyFlags;
      boolean beginIteration;
      short checkCopy;
      boolean checkDie;
      boolean checkEverything;
      private final boolean checkLocked;
      private final boolean checkMove;
      private final CellAnchor.Fragmenter checkPartialChange = new Fragmenter();
      CellAnchor clearAnchorHits;
      CellAnchor clearHits;
      CellAnchor clearValue;
      CellAnchor.Params clearedCells;

      /**
       * Each list head is nulled after clearHits, so a later pass starts with empty lists.
       */
      private void clearHitLists() {
         if (this.clearAnchorHits != null) {
            this.clearAnchorHits.clearHits();
            this.clearAnchorHits = null;
         }

         if (this.clearHits != null) {
            this.clearHits.clearHits();
            this.clearHits = null;
         }

         if (this.clearValue != null) {
            this.clearValue.clearHits();
            this.clearValue = null;
         }

      }

      private void notePartialChange(CellAnchor anchor) throws ErrorTypes {
         anchor.checkPartialChange(this.clearedCells);
         // Only anchors that fragment on partial change are queued for splitting, but every anchor
         // gets checkPartialChange.
         if (anchor.fragmentOnPartialChange()) {
            this.checkPartialChange.addAnchor(anchor);
         }
      }

      // Rejects pasting onto an overlapping part of the source that does not line up with it.
      private void checkOverlap() throws ErrorTypes, CopyException {
         if (this.srcSheet == Worksheet.this && this.srcRange.intersects(this.destRange)) {
            // Overlapping ranges of different sizes are allowed only when the destination starts a
            // whole number of source sizes away. For example, a 4-row source at row 1 and a 2-row
            // destination at row 3 has offset 2 % 4 = 2, and is rejected.
            if ((this.srcRange.getNrCols() != this.destRange.getNrCols() || this.srcRange.getNrRows() != this.destRange.getNrRows())
                  && ((this.destRange.getRow1() - this.srcRange.getRow1()) % this.srcRange.getNrRows() != 0 || (this.destRange.getCol1() - this.srcRange.getCol1()) % this.srcRange.getNrCols() != 0)) {
               throw new CopyException(CopyException.eCopyPasteOverlap);
            }

            // A source that cuts through an array formula cannot be pasted onto itself.
            if (Worksheet.containsPartialArray(Worksheet.this, this.srcRange.getRow1(), this.srcRange.getCol1(), this.srcRange.getRow2(), this.srcRange.getCol2())) {
               throw new ErrorTypes(ErrorTypes.ePartialArrayFormula);
            }
         }
      }

      private void applyCopy() throws ProtectionErrors, ErrorTypes, SheetErrors {
         Worksheet srcWs = (Worksheet) this.srcSheet;
         Worksheet dstWs = (Worksheet) this.dstSheet;
         int pastedAFRangeCol2 = 0;
         boolean pastedAFRange = false;
         boolean copyFormulas = (this.checkCopy & 1) != 0;
         if (copyFormulas) {
            // Copying formulas always copies values as well.
            this.checkCopy |= 2;
         }

         boolean copyValues = (this.checkCopy & 2) != 0;
         boolean copyFormats = (this.checkCopy & 4) != 0;
         CopyOptions wb = new CopyOptions(Worksheet.this, srcWs);
         // The change count is read once, so every cell touched by this paste carries the same
         // value.
         int newChangeCount = Worksheet.this.m_book.m_relatedBooks.getNewChangeCount();
         // Formulas copied between calc engines need the source engine's checkEverything to run
         // first.
         if (copyFormulas && wb.isCopyBetweenCalcEngines()) {
            srcWs.m_book.getCalcEngine().checkEverything();
         }

         // A single-cell destination with the bCheckAll flag set is widened to the source size.
         // For example, row 10 with 5 source rows becomes rows 10..14. The end is clamped at row
         // 1073741823 and column 32767.
         if (this.destRange.getNrRows() == 1 && this.destRange.getNrCols() == 1 && this.beginIteration) {
            int rows = this.destRange.getRow1() + this.srcRange.getNrRows() - 1;
            if (rows > 1073741823) {
               rows = 1073741823;
            }

            this.destRange.setRow2(rows);
            int cols = this.destRange.getCol1() + this.srcRange.getNrCols() - 1;
            if (cols > 32767) {
               cols = 32767;
            }

            this.destRange.setCol2(cols);
         }

         int destNrRows = this.destRange.getNrRows();
         int destNrCols = this.destRange.getNrCols();
         int srcNrRows = this.srcRange.getNrRows();
         int srcNrCols = this.srcRange.getNrCols();
         Worksheet.lastCopySource(Worksheet.this).copy(this.srcRange);
         Worksheet.lastCopyDest(Worksheet.this).copy(this.destRange);

         // Anchors in clearHits are cloned once per tile. The step is the source size, so a 2x2
         // source pasted into 4x6 gives 2x3 clones.
         for (int r = this.destRange.getRow1(); r <= this.destRange.getRow2(); r += this.srcRange.getNrRows()) {
            for (int c = this.destRange.getCol1(); c <= this.destRange.getCol2(); c += this.srcRange.getNrCols()) {
               wb.beginIteration();

               for (CellAnchor h = this.clearHits; h != null; h = h.getNextHit()) {
                  h.cloneAtOffset(wb, r - this.srcRange.getRow1(), c - this.srcRange.getCol1()).insertAnchor(Worksheet.this, false);
               }

               wb.endIteration();
            }
         }

         // Anchors in clearValue are moved rather than tiled. They are cloned only at the first
         // tile's offset and then deleted from the source sheet.
         for (CellAnchor h = this.clearValue; h != null; h = h.getNextHit()) {
            h.cloneAtOffset(wb, this.destRange.getRow1() - this.srcRange.getRow1(), this.destRange.getCol1() - this.srcRange.getCol1()).insertAnchor(Worksheet.this, false);
            h.deleteAnchor(srcWs, false);
         }

         for (CellAnchor h = this.clearAnchorHits; h != null; h = h.getNextHit()) {
            h.deleteAnchor(Worksheet.this, false);
         }

         Worksheet.this.invalidateDrawing();
         Worksheet.this.recalc2();
         Worksheet.this.updateRows(this.destRange.getRow1(), this.destRange.getRow2(), false, true);
         // prevRowsFill is how many destination rows are actually copied. When the row counts
         // match, rows past getRow2() on both sheets are skipped. For example, with 10 rows, a
         // source overhang of 3 and a destination overhang of 5, only the first 7 rows are copied.
         // An overhang above destNrRows skips every row.
         int prevRowsFill = destNrRows;
         int prevColsFill;
         if (destNrRows == srcNrRows) {
            prevColsFill = Math.min(this.srcRange.getRow2() - srcWs.getRow2(), this.destRange.getRow2() - Worksheet.this.getRow2());
            if (prevColsFill > destNrRows) {
               prevRowsFill = 0;
            } else if (prevColsFill > 0) {
               prevRowsFill = destNrRows - prevColsFill;
            }
         }

         if (prevRowsFill > 0) {
            Worksheet.this.ensureRowSizeFlagged(this.destRange.getRow1() + prevRowsFill - 1, true);
         }

         FormulaEngine calcEngine = Worksheet.this.m_book.getCalcEngine();
         // Walk backwards when the destination overlaps the end of the source on the same sheet.
         boolean reverseRows = this.srcSheet == Worksheet.this && this.destRange.getRow1() <= this.srcRange.getRow2() && this.destRange.getRow2() >= this.srcRange.getRow2();
         int startRow = reverseRows ? prevRowsFill - 1 : 0;
         int endRow = reverseRows ? -1 : prevRowsFill;
         byte incrRow = (byte) (reverseRows ? -1 : 1);

         for (int ri = startRow; ri != endRow; ri += incrRow) {
            // The modulo repeats the source when the destination is a multiple of it. For example,
            // 2 source rows pasted into 6 give source offsets 0,1,0,1,0,1.
            CellColumn srcRow = srcWs.getRow(this.srcRange.getRow1() + (ri % srcNrRows));
            int dstRowIdx = this.destRange.getRow1() + ri;
            CellColumn dstRow = Worksheet.this.initRow(dstRowIdx);
            int prevColsFill1 = destNrCols;
            int prevRowsFill1;
            if (destNrCols == srcNrCols) {
               // This is the same trim applied to columns within one row. A missing source row
               // counts as 0 columns, so its last column is -1. prevRowsFill1 is then reused below
               // as the source column index.
               prevRowsFill1 = Math.min(this.srcRange.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1), this.destRange.getCol2() - (dstRow.getColCount() - 1));
               if (prevRowsFill1 > destNrCols) {
                  prevColsFill1 = 0;
               } else if (prevRowsFill1 > 0) {
                  prevColsFill1 = destNrCols - prevRowsFill1;
               }
            }

            // This grows the row's cell array to the last column written, because m_cells is
            // indexed directly below.
            if (prevColsFill1 > 0) {
               dstRow.growCells(this.destRange.getCol1() + prevColsFill1 - 1, true);
            }

            boolean reverseCols = this.srcSheet == Worksheet.this && this.destRange.getCol1() <= this.srcRange.getCol2() && this.destRange.getCol2() >= this.srcRange.getCol2();
            int startCol = reverseCols ? prevColsFill1 - 1 : 0;
            int endCol = reverseCols ? -1 : prevColsFill1;
            byte incrCol = (byte) (reverseCols ? -1 : 1);

            for (int ci = startCol; ci != endCol; ci += incrCol) {
               prevRowsFill1 = this.srcRange.getCol1() + (ci % srcNrCols);
               FormattedCell srcCell = srcRow == null ? null : srcRow.getCell(prevRowsFill1);
               int dstColIdx = this.destRange.getCol1() + ci;
               Object dstCell = dstRow.m_cells[dstColIdx];
               // An empty destination compares as the book's default format, so an empty cell with
               // a default format does not count as a format change.
               CellStyle oldDstFormat = dstCell == null ? Worksheet.this.m_book.getDefaultFormat() : ((FormattedCell) dstCell).getFormat();
               CellStyle newDstFormat = oldDstFormat;
               FontRunList destRunList = null;
               boolean checkLock = this.checkLocked;
               if (copyFormats) {
                  newDstFormat = srcWs.m_book.getDefaultFormat();
                  if (srcCell != null) {
                     newDstFormat = srcCell.getFormat();
                     if (copyValues) {
                        destRunList = srcCell.getTextRuns();
                     }
                  }

                  // A format from another book is converted with getDstCopy before it is stored
                  // here.
                  if (wb.isCopyBetweenBooks()) {
                     newDstFormat = (CellStyle) newDstFormat.getDstCopy(wb);
                  }

                  // When checkLocked is set, the pasted format always has locked set to false.
                  if (checkLock) {
                     newDstFormat = Worksheet.this.m_book.m_formats.withLocked(newDstFormat, false);
                  }

                  if (Worksheet.this.copyInProgress && this.checkMove) {
                     newDstFormat = Worksheet.this.m_book.m_formats.intern(newDstFormat);
                  }
               }

               boolean srcFormula = srcCell != null && srcCell.isFormula();
               boolean dstFormula = dstCell != null && ((FormattedCell) dstCell).isFormula();
               boolean srcMatrix = srcCell != null && srcCell.isMatrix();
               boolean dstMatrix = dstCell != null && ((FormattedCell) dstCell).isMatrix();
               // This records that an existing formula was overwritten by a formula copy. It
               // triggers notifyFormulasReplaced at the end.
               pastedAFRange |= dstFormula & copyFormulas;
               // needFormula and needMatrix give the kind of cell the destination must become.
               // Copying values without formulas turns formula and matrix cells into plain cells.
               boolean needFormula = copyFormulas ? srcFormula : (copyValues ? false : dstFormula);
               boolean needMatrix = copyFormulas ? false : (copyValues ? false : dstMatrix);
               // The cell is rewritten only if something changes: a formula or matrix is copied,
               // the cell kind changes, the format changes, or a source value is copied.
               if (copyFormulas && srcFormula || copyFormulas && srcMatrix || dstFormula != needFormula || dstMatrix != needMatrix || copyFormats && oldDstFormat != newDstFormat || copyValues && srcCell != null && srcCell.isValue()) {
                  // If the existing cell is already the right kind, it is updated in place.
                  // Otherwise a new cell replaces it.
                  if (dstCell != null && dstFormula == needFormula && dstMatrix == needMatrix) {
                     if (copyFormulas && srcFormula) {
                        ((FormattedCell) dstCell).setFormula(Worksheet._getNewFormula(Worksheet.this, dstRowIdx, dstColIdx, srcCell, wb));
                     } else if (copyFormulas && srcMatrix && dstMatrix) {
                        FormattedCell srcMatrixCell = srcCell;
                        FormattedCell dstMatrixCell = (FormattedCell) dstCell;
                     }

                     if (copyFormats) {
                        ((FormattedCell) dstCell).setFormat(newDstFormat);
                     }

                     if (copyValues) {
                        if (srcCell != null) {
                           ((FormattedCell) dstCell).copyValue(srcCell);
                           if (destRunList != null) {
                              ((FormattedCell) dstCell).copyTextRuns(destRunList, wb);
                           }
                        } else {
                           ((FormattedCell) dstCell).clearValue();
                        }
                     }
                  } else {
                     FormattedCell formulaCell;
                     if (needFormula) {
                        formulaCell = calcEngine.getFormulaCell(Worksheet.this, copyFormats ? newDstFormat : oldDstFormat, dstRowIdx, dstColIdx, Worksheet._getNewFormula(Worksheet.this, dstRowIdx, dstColIdx, srcCell, wb));
                     } else {
                        formulaCell = new FormattedCell(Worksheet.this, copyFormats ? newDstFormat : oldDstFormat);
                     }

                     if (copyValues) {
                        if (srcCell != null) {
                           formulaCell.copyValue(srcCell);
                           if (destRunList != null) {
                              formulaCell.copyTextRuns(destRunList, wb);
                           }
                        }
                     } else if (dstCell != null) {
                        formulaCell.copyValue((CellValue) dstCell);
                     }

                     dstCell = formulaCell;
                     dstRow.m_cells[dstColIdx] = formulaCell;
                  }

                  // A cell left with no value, not extended, and in the default format is dropped
                  // to keep rows sparse. clearedCells is told each time.
                  if (dstCell != null) {
                     ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     if (!((FormattedCell) dstCell).isValue() && !((FormattedCell) dstCell).isExtendedCell() && ((CellStyle) ((FormattedCell) dstCell).getFormat()) == Worksheet.this.m_book.getDefaultFormat()) {
                        dstRow.m_cells[dstColIdx] = null;
                        Worksheet.this.m_book.m_relatedBooks.clearedCells();
                     }
                  }
               } else if (dstCell != null) {
                  if (srcCell == null) {
                     // With all three copy bits set, an empty source empties the destination
                     // outright.
                     if (this.checkCopy == 7) {
                        dstRow.m_cells[dstColIdx] = null;
                        Worksheet.this.m_book.m_relatedBooks.clearedCells();
                        continue;
                     }

                     if (copyFormats) {
                        ((FormattedCell) dstCell).setFormat(Worksheet.this.m_book.getDefaultFormat());
                     }
                  }

                  if (copyValues && ((FormattedCell) dstCell).isValue()) {
                     ((FormattedCell) dstCell).clearValue();
                     ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                  }

                  boolean newDstCell = !((FormattedCell) dstCell).isValue() && ((CellStyle) ((FormattedCell) dstCell).getFormat()) == Worksheet.this.m_book.getDefaultFormat();
                  // Under a formula copy from a non-formula source, a formula or matrix
                  // destination becomes a plain value cell, or is dropped if nothing remains.
                  if (((FormattedCell) dstCell).isFormula()) {
                     if (copyFormulas) {
                        if (newDstCell) {
                           dstRow.m_cells[dstColIdx] = null;
                           Worksheet.this.m_book.m_relatedBooks.clearedCells();
                           continue;
                        }

                        FormattedCell valueCell = new FormattedCell(Worksheet.this, ((FormattedCell) dstCell).getFormat());
                        valueCell.copyValue((CellValue) dstCell);
                        dstRow.m_cells[dstColIdx] = valueCell;
                        valueCell.setLastChangeCount(newChangeCount);
                     } else {
                        ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     }
                  } else if (((FormattedCell) dstCell).isMatrix()) {
                     if (copyFormulas) {
                        if (newDstCell) {
                           dstRow.m_cells[dstColIdx] = null;
                           Worksheet.this.m_book.m_relatedBooks.clearedCells();
                           continue;
                        }

                        FormattedCell valueCell = new FormattedCell(Worksheet.this, ((FormattedCell) dstCell).getFormat());
                        valueCell.copyValue((CellValue) dstCell);
                        dstRow.m_cells[dstColIdx] = valueCell;
                        valueCell.setLastChangeCount(newChangeCount);
                     } else {
                        ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     }
                  } else if (newDstCell) {
                     dstRow.m_cells[dstColIdx] = null;
                     Worksheet.this.m_book.m_relatedBooks.clearedCells();
                  }
               }

               if (copyFormulas && copyValues && copyFormats && srcCell != null && srcCell.isHyperlinkFollowed() && dstCell != null) {
                  ((FormattedCell) dstCell).setHyperlinkFollowed(true);
               }
            }

            // This trims the row after its cells are written, since the loop may have nulled
            // trailing cells.
            Worksheet.this.m_rows.shrink(dstRowIdx);
         }

         Worksheet.this.shrink();
         int copyRowCol = 0;
         if (this.srcRange.isWholeRows() && this.destRange.isWholeRows()) {
            if (copyFormats) {
               Worksheet.this.m_rowInfo.copyRange(this.destRange.getRow1(), this.destRange.getNrRows(), this.srcRange.getRow1(), this.srcRange.getNrRows(), srcWs.m_rowInfo, this.checkLocked, wb);
            }

            if (copyValues) {
               Worksheet.this.rowTexts.copyRange(this.destRange.getRow1(), this.destRange.getRow2(), srcWs.rowTexts, this.srcRange.getRow1(), this.srcRange.getNrRows());
            }

            ++copyRowCol;
         }

         if (this.srcRange.isWholeCols() && this.destRange.isWholeCols()) {
            if (copyFormats) {
               Worksheet.this.m_colInfo.copyRange(this.destRange.getCol1(), this.destRange.getNrCols(), this.srcRange.getCol1(), this.srcRange.getNrCols(), srcWs.m_colInfo, this.checkLocked, wb);
            }

            if (copyValues) {
               Worksheet.this.colGroups.copyRange(this.destRange.getCol1(), this.destRange.getCol2(), srcWs.colGroups, this.srcRange.getCol1(), this.srcRange.getNrCols());
            }

            ++copyRowCol;
         }

         if (copyRowCol != 0) {
            Worksheet.this.invalidateAll(false, true);
            // copyRowCol is 2 only when both ranges are whole rows and whole columns. Only then is
            // the top-left text copied.
            if (copyValues && copyRowCol == 2) {
               Worksheet.this.setTopLeftText(srcWs.getTopLeftText());
            }
         }

         boolean bIsFormula;
         if (copyValues || copyFormulas) {
            bIsFormula = dstWs != null || this.checkDie || this.checkLocked;
            Worksheet refWs = dstWs == null ? srcWs : dstWs;
         }

         boolean bNotified = true;
         // This splits the anchors queued by notePartialChange. Conditional formats are
         // invalidated if any were split.
         this.checkPartialChange.finishFragments();
         if (!bNotified) {
            Worksheet.this.m_book.notifyCopyDone();
         }

         Worksheet.this.recalc2();
         if (pastedAFRange) {
            Worksheet.this.m_book.notifyFormulasReplaced();
         }
      }

      void releaseHits() {
         AnchorSet.clearAnchorHits(this.clearAnchorHits);
         AnchorSet.clearAnchorHits(this.clearHits);
         AnchorSet.clearAnchorHits(this.clearValue);
         this.clearedCells = null;
      }

      _CopyRange(CellRange3 destRange, Worksheet2 srcSheet, CellRange3 srcRange, Worksheet2 dstSheet, short idx, boolean bCheckAll, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove) throws ProtectionErrors, ErrorTypes, CopyException {
         this.destRange = new CellRange2(destRange);
         this.srcSheet = srcSheet;
         this.srcRange = srcRange;
         this.dstSheet = dstSheet;
         this.copyFlags = idx;
         this.beginIteration = bCheckAll;
         this.checkCopy = checkCopy;
         this.checkDie = checkDie;
         this.checkLocked = checkLocked;
         this.checkMove = checkMove;
         // A format-only copy also sets bit 16384 in copyFlags.
         if (this.checkCopy == 4) {
            this.copyFlags |= 16384;
         }

         boolean failureAcceptable = false;
         this.checkOverlap();
         Worksheet.this.checkLocked(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2(), idx);
         Worksheet srcWs = (Worksheet) srcSheet;
         short dieWith = 0;
         // dieWith gets bit 1 for a format copy, and bits 2 and 4 for a formula or value copy.
         // Anchors are asked diesWithCells against it.
         if ((this.checkCopy & 4) != 0) {
            dieWith = (short) (dieWith | 1);
            if (srcRange.isSingleCell()) {
               FormattedCell desctl = Worksheet.this.getCell(destRange.getRow1(), destRange.getCol1());
               FormattedCell destbr = Worksheet.this.getCell(destRange.getRow2(), destRange.getCol2());
               if (desctl != null && destbr != null && desctl.m_format.m_bMergeCells && destbr.m_format.m_bMergeCells) {
                  ItemList.Iterator iter = Worksheet.this.getMergedCellsIterator(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2());
                  RangeAnchor anchor = (RangeAnchor) iter.getNext();
                  // A single cell pasted onto exactly one merged area keeps the destination formats.
                  if (anchor != null && anchor.equals(destRange)) {
                     // This clears format bit 4 from checkCopy and bit 1 from dieWith.
                     this.checkCopy = (short) (this.checkCopy & -5);
                     dieWith = (short) (dieWith & -2);
                  }

                  iter.release();
               }
            }
         }

         if ((this.checkCopy & 3) != 0) {
            dieWith = (short) (dieWith | 2 | 4);
         }

         if (!this.checkLocked) {
            this.clearedCells = CellAnchor.Params.getCopyParams(this.checkCopy, srcWs, srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2(), Worksheet.this, destRange.getRow1(), destRange.getCol1(), this.checkDie);

            // The hit lists are rebuilt from scratch on each pass. Passes repeat while
            // fragmentBetween reports that anchors were split.
            do {
               this.clearHitLists();
               ItemList.Iterator prop = Worksheet.this.m_anchors.getIterator(null, srcRange, destRange);
               // Same-sheet anchors fall into three lists. Copied and dying at the destination
               // goes to clearValue. Copied only goes to clearHits. Dying only goes to
               // clearAnchorHits. Anchors that cross either range's edge are noted as partial.
               if (srcWs == Worksheet.this) {
                  while (prop.next()) {
                     CellAnchor panchor = (CellAnchor) prop.get();
                     boolean pastePartial = false;
                     boolean hitSrc = panchor.isContainedBy(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2());
                     boolean hitDst = panchor.isContainedBy(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2());
                     if (!hitSrc && panchor.intersects(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2()) || !hitDst && panchor.intersects(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2())) {
                        pastePartial = true;
                     }
                     if (pastePartial) {
                        this.notePartialChange(panchor);
                     }
                     if (!panchor.isProtected()) {
                        boolean bResult = hitSrc && panchor.copiesWithCells(this.checkCopy);
                        boolean bDestResult = panchor.diesWithCells(dieWith) && hitDst;
                        if (bResult) {
                           panchor.checkCopy(this.clearedCells);
                           if (bDestResult) {
                              panchor.checkDie(this.clearedCells);
                              panchor.setNextHit(this.clearValue);
                              this.clearValue = panchor;
                           } else {
                              panchor.setNextHit(this.clearHits);
                              this.clearHits = panchor;
                           }
                        } else if (bDestResult) {
                           panchor.checkDie(this.clearedCells);
                           panchor.setNextHit(this.clearAnchorHits);
                           this.clearAnchorHits = panchor;
                        }
                     }
                  }
                  prop.release();
               }

               prop = srcWs.m_anchors.getIterator(null, srcRange);

               while (prop.next()) {
                  CellAnchor panchor = (CellAnchor) prop.get();
                  if (panchor.isContainedBy(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2())) {
                     // When checkDie is set, an anchor is collected only if it also moves with
                     // cells.
                     if (!panchor.isProtected() && panchor.copiesWithCells(this.checkCopy) && (!this.checkDie || panchor.movesWithCells())) {
                        panchor.checkCopy(this.clearedCells);
                        if (this.checkDie) {
                           panchor.checkMove(this.clearedCells);
                        }

                        panchor.setNextHit(this.clearHits);
                        this.clearHits = panchor;
                     }
                     continue;
                  }

                  this.notePartialChange(panchor);
               }

               prop.release();
               prop = Worksheet.this.m_anchors.getIterator(null, destRange);

               while (prop.next()) {
                  CellAnchor panchor = (CellAnchor) prop.get();
                  // A protected anchor inside the destination is noted as partial, not removed.
                  // Partial notes are skipped when checkEverything is set.
                  if (!panchor.isProtected() && panchor.isContainedBy(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2())) {
                     if (panchor.diesWithCells(dieWith)) {
                        panchor.checkDie(this.clearedCells);
                        panchor.setNextHit(this.clearAnchorHits);
                        this.clearAnchorHits = panchor;
                     }
                  } else if (!this.checkEverything) {
                     this.notePartialChange(panchor);
                  }
               }

               prop.release();
            } while (this.checkPartialChange.fragmentBetween(srcRange, destRange));
         } else {
            failureAcceptable = true;
         }

         if (!failureAcceptable) {
            this.releaseHits();
         }

      }

   }

   private class _Move {

      private boolean COLUMNS;
      private int fromRow;
      private int ROWS;
      private int spanCount;
      private int add;
      private int addSize;
      private int appendsByDefault;
      private boolean checkDie;
      private boolean checkMove;
      private boolean checkPartialChange;
      private boolean checkReplicate;
      private int checkShear;
      private CellAnchor checkSize;
      private CellAnchor clear;
      private CellAnchor clearAnchorHits;
      private CellAnchor clearHits;
      private CellAnchor clearedCells;
      private CellAnchor constrain;
      private CellAnchor copyRange;
      private CellAnchor cropBottom;
      private CellAnchor cropLeft;
      private CellAnchor.Params cropRight;
      private final CellAnchor.Fragmenter cropTop = new Fragmenter();

      private RowColAxis COLUMNS() {
         if (!this.checkDie && !this.checkMove) {
            throw new AssertionError();
         } else if ((this.addSize != 0 ? 1 : 0) == (this.appendsByDefault != 0 ? 1 : 0)) {
            throw new AssertionError();
         } else {
            return this.addSize == 0 ? RowColAxis.COLUMNS : RowColAxis.ROWS;
         }
      }

   }

}
