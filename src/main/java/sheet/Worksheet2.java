/*
 * Declares the worksheet contract used across the sheet package: naming, cell reads and writes by
 * row and column or by reference string, formats and conditional formats, sizes, outlines,
 * visibility, protection, drawing objects, clipboard edits, sorting, filtering, pivot tables and
 * hyperlinks. Rectangles are passed either as row1, col1, row2, col2 or as CellRange3 objects.
 * Many mutators declare LocalizedException, and the protection-aware edits also declare
 * ProtectionErrors, ErrorTypes or SheetErrors. Implementations also expose their owning Workbook
 * and PrintSetup.
 */
package sheet;

import app.binary.LocalizedException;
import app.drawing.ShapeContainer2;
import app.filter.AutoFilter;
import pivot.PivotTable;

public interface Worksheet2 extends ObjectMarker {
   String getName();

   void setName(String name) throws LocalizedException;

   String getCodeName();

   void setCodeName(String codeName) throws LocalizedException;

   int getSheetNumber();

   /**
    * Returns the merged range at a cell; hasMergedCells answers for the sheet as a whole.
    */
   CellRange2 getMergedCell(int row, int col);

   boolean hasMergedCells();

   FormattedCell getCell(int row, int col);

   short getHiddenState();

   void setHiddenState(short hiddenState) throws LocalizedException;

   int getRowCount();

   LineInfo getRowInfo(int row);

   LineInfo getColInfo(int col);

   /**
    * Takes the same rectangle either as explicit bounds or as a CellRange3 in the next overload.
    */
   CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws LocalizedException;

   CellFormat getCellFormat(CellRange3 range) throws LocalizedException;

   /**
    * One form takes a cell the caller already has along with its coordinates, the other only the
    * coordinates; both take flags.
    */
   CellStyle getTmpFormat(FormattedCell cell, int row, int col, int flags);

   CellStyle getTmpFormat(int row, int col, int flags);

   String getText(int row, int col);

   /**
    * Entries can be read by coordinates or by a cell-reference string; only the string form
    * declares LocalizedException.
    */
   String getEntry(int row, int col);

   String getEntry(String cellRef) throws LocalizedException;

   String getFormula(int row, int col) throws LocalizedException;

   double getNumber(int row, int col);

   boolean getLogical(int row, int col) throws LocalizedException;

   short getType(int row, int col);

   boolean isLotusEvaluation();

   String getRowText(int row);

   String getColText(int col);

   String getFormattedText(int row, int col) throws LocalizedException;

   /**
    * Last-row and last-column queries come in plain and data forms, and the per-row forms give the
    * last column for a single row.
    */
   int getLastCol();

   int getLastDataCol();

   int getLastRow();

   int getLastDataRow();

   int getLastColForRow(int row);

   int getLastDataColForRow(int row);

   /**
    * Clears a rectangle with a short clearType code; the longer clear below adds shifting and a
    * protection check.
    */
   void clearRange(int row1, int col1, int row2, int col2, short clearType) throws LocalizedException;

   Workbook getBook();

   PrintSetup getPrintInfo();

   /**
    * Copies a rectangle of this sheet into a rectangle of dstSheet, with a short copyType code.
    */
   void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, Worksheet2 dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, short copyType) throws LocalizedException;

   /**
    * Bulk transfer of numbers between a rectangle and a double[][] array; the next method goes in
    * the opposite direction.
    */
   void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data) throws LocalizedException;

   void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data) throws LocalizedException;

   CellStyle getColHeaderFormat();

   CellStyle getRowHeaderFormat();

   CellStyle getTopLeftHeaderFormat();

   /**
    * Conditional formats can be read and written for a single cell or for an array of ranges.
    */
   ConditionalFormat[] getConditionalFormats(int row, int col);

   void setConditionalFormats(ConditionalFormat[] formats, int row, int col);

   ConditionalFormat[] getConditionalFormats(CellRange3[] ranges);

   void setConditionalFormats(ConditionalFormat[] formats, CellRange3[] ranges);

   CellRange getActiveRange();

   int getDefaultColWidth();

   int getDefaultRowHeight();

   int getColWidth(int col);

   int getRowHeight(int row);

   int getColOutlineLevel(int col);

   int getRowOutlineLevel(int row);

   short getColOutlineType(int col);

   short getRowOutlineType(int row);

   HyperlinkTarget[] getHyperlinks();

   String getTopLeftText();

   /**
    * Outline levels are set for a row or column span with a level and a relative flag, while
    * collapsing is set for a single row or column.
    */
   void setRowOutlineLevel(int row1, int row2, int level, boolean relative) throws LocalizedException;

   void setRowOutlineCollapsed(int row, boolean collapsed) throws LocalizedException;

   void setColOutlineLevel(int col1, int col2, int level, boolean relative) throws LocalizedException;

   void setColOutlineCollapsed(int col, boolean collapsed) throws LocalizedException;

   boolean isColHidden(int col);

   boolean isRowHeightAutomatic(int row);

   boolean isRowHidden(int row);

   /**
    * Protection state is queried separately as password-protected, protected, enabled, a flags
    * value and a per-permission check.
    */
   boolean isPasswordProtected();

   boolean isProtected();

   boolean isEnableProtection();

   int getProtectionFlags();

   boolean isAllowed(int permission);

   boolean hasDrawing();

   /**
    * Cell writers take coordinates or, for setEntry, a reference string, and every one of them
    * declares LocalizedException.
    */
   void setFormula(int row, int col, String formula) throws LocalizedException;

   void setText(int row, int col, String text) throws LocalizedException;

   void setEntry(int row, int col, String entry) throws LocalizedException;

   void setEntry(String cellRef, String entry) throws LocalizedException;

   void setNumber(int row, int col, double number) throws LocalizedException;

   void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws LocalizedException;

   void setRowText(int row, String text) throws LocalizedException;

   void setColText(int col, String text) throws LocalizedException;

   void setLogical(int row, int col, boolean value) throws LocalizedException;

   void setLotusEvaluation(boolean lotusEvaluation);

   void setSheetType(short sheetType);

   short getSheetType();

   boolean isChartSheet();

   void addColPageBreak(int col);

   void addRowPageBreak(int row);

   void setTopLeftText(String text);

   void setEnableProtection(boolean enable);

   /**
    * Only the form that takes a password declares LocalizedException.
    */
   void setEnableProtection(boolean enable, String password) throws LocalizedException;

   /**
    * Takes a protect flag, a password and a flags value, and declares four exception types.
    */
   void setProtection(boolean protect, String password, int flags) throws ProtectionErrors, SheetErrors, GenericRecord, LocalizedException;

   int getHeaderHeight();

   int getHeaderWidth();

   ShapeContainer2 getDrawing();

   void setHeadlessSheetViewInfo(SheetView2 viewInfo);

   /**
    * Graphic objects are added by a type code and a box of double coordinates, and can be fetched
    * by index, by name or as the first one.
    */
   ShapeObject addGRObject(short type, double x1, double y1, double x2, double y2) throws LocalizedException;

   void removeGRObject(ShapeObject object) throws LocalizedException;

   ShapeObject getGRObject(int index);

   ShapeObject getGRObject(String name);

   ShapeObject getFirstGRObject();

   /**
    * Width changes apply to a column span; the auto form measures over a full rectangle.
    */
   void setColWidth(int col1, int col2, int width, boolean defaultWidth) throws LocalizedException;

   void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws LocalizedException;

   void setColHidden(int col1, int col2, boolean hidden) throws LocalizedException;

   void setSizingInfo(int kind, int index, int size);

   /**
    * Clears a rectangle, optionally shifting cells with a shiftType, and can check protection
    * first.
    */
   void clear(int row1, int col1, int row2, int col2, boolean shiftCells, short clearType, short shiftType, boolean checkProtection) throws ProtectionErrors, ErrorTypes, LocalizedException;

   /**
    * Fills from a source rectangle out to the given destination end row and column, using a
    * fillType code.
    */
   void autoFill(int srcRow1, int srcCol1, int srcRow2, int srcCol2, int dstRow2, int dstCol2, int fillType) throws LocalizedException;

   String getNextAvailableSheetName(boolean chartSheet, boolean forCopy);

   AutoFilter getAutoFilter();

   boolean hasAutoFilter();

   /**
    * Sorts a rectangle by rows or by columns using an int[] of keys.
    */
   void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int[] keys) throws LocalizedException;

   boolean isMatrixScriptInstance();

   void setIsMatrixScriptInstance(boolean matrixScriptInstance);

   CellArea getRange(int row1, int col1, int row2, int col2);

   boolean isHyperlink(int row, int col);

   int getHyperlinkType(int row, int col) throws LocalizedException;

   String getHyperlinkText(int row, int col) throws LocalizedException;

   String getHyperlinkToolTipText(int row, int col) throws LocalizedException;

   boolean isFiltering();

   /**
    * Protection checks report failure by throwing rather than by a return value.
    */
   void checkLocked(int row1, int col1, int row2, int col2, short action) throws ProtectionErrors, ErrorTypes;

   void checkAllowed(int permission) throws ProtectionErrors;

   void editCopy(int row1, int col1, int row2, int col2) throws ErrorTypes, LocalizedException;

   void editPasteSpecial(int row1, int col1, int row2, int col2, short pasteType) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException;

   void editPaste(int row1, int col1, int row2, int col2, boolean pasteAll) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException;

   void editCut(int row1, int col1, int row2, int col2) throws ErrorTypes, LocalizedException;

   /**
    * Unlike the first copyRange, this form names both sheets explicitly and adds skipBlanks,
    * operation and transpose options.
    */
   void copyRange(CellRange3 srcRange, Worksheet2 srcSheet, CellRange3 dstRange, Worksheet2 dstSheet, short copyType, boolean skipBlanks, short operation, boolean transpose) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException;

   boolean canEditPaste();

   /**
    * Takes a CellRange2 that may be adjusted in place, returning a boolean result.
    */
   boolean adjustPasteRange(CellRange2 range) throws ErrorTypes;

   boolean canEditPasteSpecial();

   void cancelClipboard();

   /**
    * Pivot tables are counted with getPivotRangeCount and fetched by index.
    */
   int getPivotRangeCount();

   PivotTable getPivotRange(int index);

   boolean isColOutlineSummaryBeforeDetail();

   boolean isRowOutlineSummaryBeforeDetail();

   boolean isDefaultRowHeightAutomatic();

   int getDataRangeCount();

   boolean isArrayFormula(int row, int col);

   /**
    * Returns the array-formula range at a cell; isArrayFormula answers whether the cell is part of
    * one.
    */
   CellRange getArrayFormulaRange(int row, int col);

   boolean isCellLocked(int row, int col);

   void showAllData() throws LocalizedException;
}
