/*
 * Serves pivot table queries and edits for a workbook through a PivotRange facade. Private helpers
 * on the wrapper find the selected range, the active cell and the active field, build a range
 * definition from the current selection, and apply either a definition or a selection. The inner
 * API class calls these helpers between getLock and releaseLock and converts their results to API
 * form. Edits that change the book run inside a PivotUndoGuard, so a failed build or refresh is
 * rolled back.
 */
package pivot;

import sheet.CellPosition;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.CopyException;
import sheet.FormattedCell;
import sheet.RangeCopy;
import sheet.Selection;
import sheet.BookView2;
import sheet.WorkbookFacade;
import sheet.Worksheet;

import app.binary.DefaultResources;
import app.binary.DefaultTypedObject;
import app.binary.EncryptionException;
import app.binary.LocalizedException;

/**
 * Adapts a WorkbookFacade to PivotRange. Every API call takes the view lock around its work.
 */
public class PivotTableWrapper {
   /**
    * Source of the sheet view and of selection lookups; all view access goes through it.
    */
   private transient WorkbookFacade pivotRange;
   /**
    * Created on the first getAPI call and reused afterwards.
    */
   private transient PivotRange api;

   public PivotTableWrapper(WorkbookFacade pivotRange) {
      this.pivotRange = pivotRange;
      this.api = null;
   }

   public void getLock() {
      this.getSSView().getLock();
   }

   public void releaseLock() {
      this.getSSView().releaseLock();
   }

   protected Worksheet getWorksheet() {
      return this.getSSView().getSheet();
   }

   protected BookView2 getSSView() {
      return this.pivotRange.getSSView();
   }

   protected PivotSelectionView getPivotRangeView() {
      return this.pivotRange.getSSView().getPivotRangeView();
   }

   /**
    * True only when a pivot is selected and its area contains the active row and column.
    */
   protected boolean isActiveCellInPivot() {
      int activeRow = this.getSSView().getActiveRow();
      int activeCol = this.getSSView().getActiveCol();
      PivotTable2 selected = this.getPivotRangeView().getSelectedPivotRange();
      return selected != null && selected.containsCell(activeRow, activeCol);
   }

   /**
    * A null range asks the workbook for its current selection; otherwise the given range's sheet
    * range is passed through. The result is converted back to a pivot range.
    */
   private IterationSpec findSelectedRange(IterationSpec range) {
      RangeCopy ssRange = null;
      if(range != null) {
         ssRange = range.getSSRange();
      }

      ssRange = this.pivotRange.getSelectedRangeImpl(ssRange);
      return ssRange.getPivotRangeRange();
   }

   private IterationSpec findActiveCell(IterationSpec range) throws CopyException {
      RangeCopy ssRange = null;
      if(range != null) {
         ssRange = range.getSSRange();
      }

      ssRange = this.pivotRange.getActiveCellImpl(ssRange);
      return ssRange.getPivotRangeRange();
   }

   /**
    * Non-controlling ranges are ignored; for a controlling one the view first switches to the
    * pivot's sheet so that the cells are selected there.
    */
   private void applySelection(IterationSpec range) {
      if(range.isControlling()) {
         this.getSSView().setSheet(range.getPivotRange().getSheet());
         this.pivotRange.setSelectedCells(range.getSSRange());
      }

   }

   /**
    * Returns null when nothing is selected, when the selection is outside a pivot, or when a
    * DefaultResources error occurs. A single-cell selection yields the field at the active cell's
    * top-left corner; a larger one yields the cursor's first selected field.
    */
   private PivotField findActiveField() {
      IterationSpec selected;
      try {
         selected = this.findSelectedRange(null);
         if(selected == null) {
            return null;
         }

         PivotTable2 table = selected.getPivotRange();
         if(table == null) {
            return null;
         }

         IterationSpec active = this.findActiveCell(null);
         if(selected.isSingleCell()) {
            RangeCopy activeRange = active.getSSRange();
            return table.cellAt(activeRange.getRow1(), activeRange.getCol1());
         }
      } catch (DefaultResources e) {
         return null;
      }

      PivotCursor cursor = selected.getCursor();
      return cursor.getField(cursor.getFirstSelectedFieldIndex());
   }

   private PivotTable2 getSelectedPivotRange() {
      return this.getPivotRangeView().getSelectedPivotRange();
   }

   /**
    * Looks up a pivot starting at position, on sheet or on the current worksheet when sheet is
    * null. An existing pivot is wrapped in a definition, or gives null when newOnly is set;
    * otherwise a fresh definition targets that position.
    */
   private PivotRangeDefImpl createRangeDef(Worksheet sheet, CellPosition position, CellRange3 area, boolean newOnly) {
      PivotTable2 existing = (sheet != null?sheet:this.getWorksheet()).getPivotRange(new CellRange2(position));
      if(existing != null) {
         return newOnly?null:new PivotRangeDefImpl(existing);
      } else {
         PivotRangeDefImpl rangeDef = new PivotRangeDefImpl(this.getWorksheet(), position, sheet, area);
         rangeDef.setPivotRange(existing);
         return rangeDef;
      }
   }

   /**
    * An already selected pivot gives its own definition. Otherwise a lone single-cell selection
    * becomes the location, and any other selection keeps position (-1, -1) with no target sheet.
    */
   private PivotRangeDefImpl buildPivotRangeDef() {
      CellPosition position;
      Worksheet targetSheet;
      PivotTable2 selected = this.getPivotRangeView().getSelectedPivotRange();
      if(selected != null) {
         return new PivotRangeDefImpl(selected);
      } else {
         position = new CellPosition(-1, -1);
         targetSheet = null;
         Selection selection = this.getSSView().getSelection();
         CellRange3 area = null;
         if(selection.getAreaCount() == 1) {
            area = selection.getAreaConst(0);
            CellPosition topLeft = new CellPosition(area.getRow1(), area.getCol1());
            Worksheet sheet = this.getWorksheet();
            if(sheet.isLoneSingleCell(topLeft)) {
               int row = area.getRow1();
               int col = area.getCol1();
               // Near the top of the sheet, the location moves two rows down when that cell is
               // free, e.g. a click at row 0, column 3 with row 2 empty gives row 2, column 3.
               if(row < 2) {
                  FormattedCell cell = sheet.getCell(row + 2, col);
                  if(cell == null || cell.isEmpty()) {
                     row += 2;
                  }
               }

               targetSheet = sheet;
               position.setRow(row);
               position.setCol(col);
            }
         }

         return this.createRangeDef(targetSheet, position, area, false);
      }
   }

   /**
    * Resolves the definition against the selected pivot, shows its location sheet and validates
    * the result; if any of these steps throws, guard.finish undoes the book edit. Only a newly
    * created pivot moves the selection to its location cell, and that happens after the edit has
    * been kept.
    */
   private PivotTable2 applyRangeDef(PivotRangeDefImpl rangeDef) throws PivotResources, PivotSubtotalException, LocalizedException, DefaultTypedObject {
      BookView2 view = this.getSSView();
      PivotTable2 selected = view.getPivotRangeView().getSelectedPivotRange();
      boolean isNew = selected == null;
      PivotTable2 table = null;
      PivotUndoGuard guard = PivotUndoGuard.create(null, view);
      try {
         table = rangeDef.resolve(selected);
         view.setSheet(rangeDef.getLocationSheet());
         guard.validateWith(table);
      } finally {
         guard.finish();
      }
      if(isNew) {
         view.getSelection().setSelection(rangeDef.getLocationRow(), rangeDef.getLocationColumn());
      }

      return table;
   }

   public PivotRange getAPI() {
      if(this.api == null) {
         this.api = new PivotTableWrapper.API();
      }

      return this.api;
   }

   /**
    * Facade whose query and edit methods wrap one wrapper helper between getLock and releaseLock,
    * converting the results to API objects or null.
    */
   protected class API implements PivotRange {
      private final PivotTableWrapper outer;

      protected final PivotTableWrapper getOuter() {
         return this.outer;
      }

      public PivotField4 getActiveField() {
         this.getLock();
         PivotField field = this.getOuter().findActiveField();
         PivotField4 fieldApi = field != null?field.getFieldAPI():null;
         this.releaseLock();
         return fieldApi;
      }

      public PivotRangeDef getPivotRangeDef() {
         this.getLock();
         PivotRangeDefImpl rangeDef = this.getOuter().buildPivotRangeDef();
         this.releaseLock();
         return rangeDef;
      }

      /**
       * Rejects a null definition with a generic subtotal error, and a selected pivot with an
       * empty cache as an invalid range. The definition must be a PivotRangeDefImpl, because it is
       * cast. The lock is released in finally on every path.
       */
      public PivotTable applyPivotRangeDef(PivotRangeDef rangeDef) throws PivotResources, PivotSubtotalException, PivotRangeException, LocalizedException, DefaultTypedObject {
         this.getLock();
         try {
            if(rangeDef == null) {
               throw new PivotSubtotalException(PivotSubtotalException.eGeneric);
            } else {
               PivotTable2 table = this.getOuter().getSelectedPivotRange();
               if(table != null && table.isCacheEmpty()) {
                  throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
               } else {
                  table = this.getOuter().applyRangeDef((PivotRangeDefImpl)rangeDef);
                  // Validation runs again on the returned table after the guarded apply.
                  table.validate();
                  return table.getAPI();
               }
            }
         } finally {
            this.releaseLock();
         }
      }

      public boolean isFieldLabelActive() {
         this.getLock();
         boolean active = this.getOuter().isActiveCellInPivot();
         this.releaseLock();
         return active;
      }

      public PivotTable getActivePivotRange() {
         this.getLock();
         PivotTable2 table = this.getOuter().getSelectedPivotRange();
         PivotTable tableApi = table != null?table.getAPI():null;
         this.releaseLock();
         return tableApi;
      }

      public void getLock() {
         this.getOuter().getLock();
      }

      public void releaseLock() {
         this.getOuter().releaseLock();
      }

      public PivotOperations getActiveCell() throws CopyException {
         this.getLock();
         IterationSpec range = this.getOuter().findActiveCell(null);
         IterationSpec.API rangeApi = range != null?range.getAPI():null;
         this.releaseLock();
         return rangeApi;
      }

      public PivotOperations getActiveCell(PivotOperations operations) throws CopyException {
         this.getLock();
         IterationSpec range = this.getOuter().findActiveCell(IterationSpec.fromAPI(operations));
         IterationSpec.API rangeApi = range != null?range.getAPI():null;
         this.releaseLock();
         return rangeApi;
      }

      public PivotOperations getSelectedRange() {
         this.getLock();
         IterationSpec range = this.getOuter().findSelectedRange(null);
         IterationSpec.API rangeApi = range != null?range.getAPI():null;
         this.releaseLock();
         return rangeApi;
      }

      public PivotOperations getSelectedRange(PivotOperations operations) {
         this.getLock();
         IterationSpec range = this.getOuter().findSelectedRange(IterationSpec.fromAPI(operations));
         IterationSpec.API rangeApi = range != null?range.getAPI():null;
         this.releaseLock();
         return rangeApi;
      }

      /**
       * Refreshes the table's cache under a guard built with its refresh validator; if refreshing
       * or that validation throws, the book edit is undone.
       */
      public void refresh(PivotTable pivotTable) throws EncryptionException, PivotErrors, DefaultTypedObject, LocalizedException {
         this.getLock();
         try {
            PivotTable2 table = PivotTable2.fromAPI(pivotTable);
            PivotUndoGuard guard = PivotUndoGuard.create(table.getRefreshValidator(), this.outer.getSSView());
            try {
               table.refreshCache();
               guard.validateDefault();
            } finally {
               guard.finish();
            }
         } finally {
            this.releaseLock();
         }
      }

      public void setSelection(PivotOperations operations) throws PivotSubtotalException, LocalizedException {
         this.getLock();
         this.outer.applySelection(IterationSpec.fromAPI(operations));
         this.releaseLock();
      }

      /**
       * Binds to the enclosing wrapper, through whose helpers all methods route.
       */
      protected API() {
         this.outer = PivotTableWrapper.this;
      }
   }
}
