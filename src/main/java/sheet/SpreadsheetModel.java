/*
 * Declares one contract for a spreadsheet workbook that callers drive through a single object:
 * cell values and formulas, formats, selection and panes, sheets, drawing objects, printing,
 * protection, find and replace, and reading and writing whole books or ranges. Many cell accessors
 * come in three shapes: a sheet, row and column; only a row and column; or no coordinates at all.
 * The argument-free forms take no position, so they act on a position the implementation keeps
 * between calls, such as the one getRow, getCol and getSheet report. Several methods take a
 * caller-owned CellFormat, Rectangle, Point or double array to carry results back. The nested
 * Factory hands out instances backed by WorkbookFacade.
 */
package sheet;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.ProcessingException;
import app.binary.ReferenceException;
import app.filter.AutoFilter;
import pivot.PivotRange;
import pivot.PivotTable;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Any implementation must also satisfy ObjectMarker, BookViewHolder and BookModel. Many methods here overload
 * a single reference-typed parameter, so null arguments generally need a cast to select the
 * intended overload.
 */
public interface SpreadsheetModel extends ObjectMarker, BookViewHolder, BookModel
{
   /**
    * Adds a break before a column given by index, and addRowPageBreak does the same for a row.
    * addPageBreak takes no coordinate, so its position comes from state the implementation holds.
    * removeColPageBreak, removeRowPageBreak and removePageBreak mirror these three.
    */
   void addColPageBreak(int col) throws LocalizedException;

   /**
    * Covers the rectangle row1,col1 to row2,col2 on the given sheet. The target is given as
    * destAddress plus an int destType, and displayString is separate text. removeHyperlink takes
    * back a HyperlinkTarget of the kind getHyperlinks returns.
    */
   void addHyperlink(int sheet, int row1, int col1, int row2, int col2, String destAddress, int destType,
      String displayString) throws LocalizedException;

   /**
    * Places a drawing object of the given short type in the box bounded by the double corners
    * x1,y1 and x2,y2. It returns the ShapeObject, which removeObject, addSelection(ShapeObject),
    * setSelection(ShapeObject) and printObject accept later.
    */
   ShapeObject addObject(short type, double x1, double y1, double x2, double y2) throws LocalizedException;

   /**
    * The three addPicture overloads share the same box coordinates and differ only in the image
    * source: a URL, an in-memory byte array, or a file name string.
    */
   ShapeObject addPicture(double x1, double y1, double x2, double y2, URL url) throws LocalizedException;

   ShapeObject addPicture(double x1, double y1, double x2, double y2, byte[] imageData) throws LocalizedException;

   ShapeObject addPicture(double x1, double y1, double x2, double y2, String imageFileName) throws LocalizedException;

   void addPageBreak() throws LocalizedException;

   /**
    * Uses the same box as addObject plus an explicit Point array for the outline; the meaning of
    * flag is left to the implementation.
    */
   ShapeObject addPolygon(double x1, double y1, double x2, double y2, Point[] points, boolean flag) throws LocalizedException;

   void addRowPageBreak(int row) throws LocalizedException;

   /**
    * Cell rectangles and drawing objects can both be added to the selection. getSelectionCount and
    * getSelection(int index) then read the cell selections back by index.
    */
   void addSelection(int row1, int col1, int row2, int col2) throws LocalizedException;

   void addSelection(ShapeObject shapeobject);

   /**
    * The attach overloads accept a name string, a Workbook or another SpreadsheetModel. Only the
    * string form declares LocalizedException.
    */
   void attach(String name) throws LocalizedException;

   void attach(Workbook workbook);

   void attach(SpreadsheetModel spreadsheetmodel);

   /**
    * Takes no arguments, so where it freezes depends on the model's current state. freezePanes
    * gives the rows and columns explicitly.
    */
   void autoFreezePanes() throws LocalizedException;

   /**
    * The two booleans are not interpreted here. splitView takes an x,y position instead, and
    * removeSplit and getSplitPos complete the split-view calls.
    */
   void autoSplitView(boolean flag, boolean flag1) throws LocalizedException;

   void cancelClipboard();

   void cancelEdit();

   /**
    * These four queries take no arguments and declare no exceptions, so callers can check them
    * before calling editCopy, editCut or editPaste, which do declare checked exceptions.
    */
   boolean canEditCopy();

   boolean canEditCut();

   boolean canEditPaste();

   boolean canEditPasteSpecial();

   /**
    * Converts a width in character units to twips, and twipsToCharWidth goes the other way. Both
    * work on ints, so the interface does not promise that a round trip returns the starting value.
    */
   int charWidthToTwips(int charWidth) throws LocalizedException;

   /**
    * Declares no checked exception, unlike recalc, so it can be called from code that does not
    * handle LocalizedException.
    */
   void checkRecalc();

   /**
    * No sheet index is passed, so which sheet is cleared is not an argument. clearFlags is a short
    * whose values the implementation defines.
    */
   void clearRange(int row1, int col1, int row2, int col2, short clearFlags) throws LocalizedException;

   /**
    * copyAll takes another model, while copyAllToBook takes a Workbook, so a whole-book copy can
    * target either type.
    */
   void copyAll(SpreadsheetModel spreadsheetmodel) throws LocalizedException;

   void copyAllToBook(Workbook workbook) throws LocalizedException;

   /**
    * Both array methods take a sheet, a rectangle and a caller-supplied double[][].
    * copyDataToArray returns void, so the values it reads can reach the caller only by being
    * written into that array.
    */
   void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2, double[][] data) throws LocalizedException;

   void copyDataToArray(int sheet, int row1, int col1, int row2, int col2, double[][] data) throws LocalizedException;

   /**
    * Takes a source rectangle, then a target model and a second rectangle. The four copyRange
    * overloads add sheet indices, a trailing short (named i8 or i10), or both, and that short is
    * only passed through at this level.
    */
   void copyRange(int row1, int col1, int row2, int col2, SpreadsheetModel spreadsheetmodel, int row3, int col3, int row4,
      int col4) throws LocalizedException;

   void copyRange(int row1, int col1, int row2, int col2, SpreadsheetModel spreadsheetmodel, int row3, int col3, int row4,
      int col4, short i8) throws LocalizedException;

   void copyRange(int sheet1, int row1, int col1, int row2, int col2, SpreadsheetModel spreadsheetmodel, int sheet2,
      int row3, int col3, int row4, int col4) throws LocalizedException;

   void copyRange(int sheet1, int row1, int col1, int row2, int col2, SpreadsheetModel spreadsheetmodel, int sheet2,
      int row3, int col3, int row4, int col4, short i10) throws LocalizedException;

   /**
    * Auto-fill items are addressed by index. getAutoFillItemsCount gives how many there are,
    * getAutoFillItems and setAutoFillItems read and write one as a string, and deleteAutoFillItems
    * removes one by the same index.
    */
   void deleteAutoFillItems(int index) throws LocalizedException;

   void deleteDefinedName(String name) throws LocalizedException;

   void deleteRange(int row1, int col1, int row2, int col2, short shiftType) throws LocalizedException;

   /**
    * deleteSheets and insertSheets take a starting sheet and a count, while deleteSheet,
    * insertSheet, editDeleteSheets and editInsertSheets take none. deleteSheet declares
    * CopyException, InvalidArgException and ProtectionErrors but not LocalizedException, and it
    * also has a CellArea overload.
    */
   void deleteSheets(int sheet, int count) throws LocalizedException;

   void deleteSheet() throws CopyException, InvalidArgException, ProtectionErrors;

   void deleteSheet(CellArea cellarea) throws CopyException, InvalidArgException, ProtectionErrors;

   /**
    * editCopy and editCut declare CopyException besides LocalizedException, whereas editCopyDown
    * and editCopyRight declare only LocalizedException.
    */
   void editCopy() throws CopyException, LocalizedException;

   void editCopyDown() throws LocalizedException;

   void editCopyRight() throws LocalizedException;

   void editCut() throws CopyException, LocalizedException;

   /**
    * editDelete, editClear and editInsert each take a short that picks the variant; its values are
    * defined by the implementation.
    */
   void editDelete(short i) throws LocalizedException;

   void editClear(short i) throws LocalizedException;

   void editDeleteSheets() throws LocalizedException;

   void editInsert(short i) throws LocalizedException;

   void editInsertSheets() throws LocalizedException;

   /**
    * The three editPaste overloads take a boolean, nothing, or a short flags value. The short form
    * declares InvalidArgException where the other two declare ErrorTypes, so switching overloads
    * changes which exceptions must be caught.
    */
   void editPaste(boolean adjustRefs) throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException;

   void editPaste() throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException;

   void editPaste(short flags) throws ProtectionErrors, InvalidArgException, CopyException, LocalizedException;

   /**
    * Only endEdit, among startEdit, endEdit and cancelEdit, declares a checked exception.
    */
   void endEdit() throws LocalizedException;

   /**
    * Turns a short error code into display text. formatRCNr likewise turns a row, a column and an
    * absolute flag into reference text.
    */
   String errorNumberToText(short errorCode) throws LocalizedException;

   /**
    * filePrint and printObject each have a form with an extra argument typed only as Object. Any
    * value compiles there, and the implementation decides what it accepts.
    */
   void filePrint(boolean flag) throws LocalizedException;

   void filePrint(boolean flag, Object object) throws LocalizedException;

   void printObject(ShapeObject shapeobject, boolean flag) throws ProcessingException, LocalizedException;

   void printObject(ShapeObject shapeobject, boolean flag, Object object) throws ProcessingException, LocalizedException;

   void filePrintPreview() throws LocalizedException;

   /**
    * Every find variant returns a CellSearchIterator. findFirst can cover the whole model, a
    * rectangle, or a span from sheet1 to sheet2 in the same sheet-row-col order as getRange.
    * findNext continues either from state the model keeps or from an iterator the caller passes
    * back; that form declares no exception. replace also takes the iterator.
    */
   CellSearchIterator find(String pattern, int flags) throws LocalizedException;

   CellSearchIterator findFirst(int row1, int col1, int row2, int col2, String pattern, int flags) throws LocalizedException;

   CellSearchIterator findFirst(String pattern, int flags) throws LocalizedException;

   CellSearchIterator findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String pattern, int flags) throws LocalizedException;

   CellSearchIterator findNext(String pattern, int flags) throws LocalizedException;

   CellSearchIterator findNext(String pattern, int flags, CellSearchIterator cellsearchiterator);

   void flushModifiedEvents();

   String formatRCNr(int row, int col, boolean absolute) throws LocalizedException;

   /**
    * Shares its signature with formulaToRangeRefLocal. Each Local method here has a non-Local twin
    * with the same parameters: formula, defined name, print area, print titles, selection and
    * range reference. The caller therefore picks the variant by name, not by argument types.
    */
   CellRange formulaToRangeRef(String formula) throws LocalizedException;

   CellRange formulaToRangeRefLocal(String formula) throws LocalizedException;

   /**
    * Takes the top row, left column, a row count, a column count and a boolean named activePane.
    * isFrozenPanes reports the resulting state.
    */
   void freezePanes(int topRow, int leftCol, int rowCount, int colCount, boolean activePane) throws LocalizedException;

   /**
    * Returns an RgbTriplet, the same type twipsToRC returns. getActiveCellEx returns a CellArea
    * instead and has an overload that accepts one. getActiveRow and getActiveCol return plain ints
    * and declare no exceptions.
    */
   RgbTriplet getActiveCell() throws LocalizedException;

   CellArea getActiveCellEx() throws CopyException, LocalizedException;

   CellArea getActiveCellEx(CellArea cellarea) throws CopyException, LocalizedException;

   int getActiveCol();

   int getActivePane();

   int getActiveRow();

   String getApplicationName();

   String getAutoFillItems(int index) throws LocalizedException;

   int getAutoFillItemsCount();

   /**
    * These accessors return collaborating objects. getBookView returns SheetSelection, while
    * getBookViewInfo returns BookView and getSSView returns BookView2, so the names do not track
    * the types.
    */
   Workbook getBook();

   SpreadsheetModel getBookModelImpl();

   BookView getBookViewInfo();

   CellFormat getAppliedCellFormat(int sheet, int row, int col) throws LocalizedException;

   /**
    * The void getCellFormat overloads return nothing, so a result can reach the caller only
    * through the CellFormat argument or the model's state. The other overloads return a
    * CellFormat. Six-int ranges use the sheet1,row1,col1,sheet2,row2,col2 order.
    */
   void getCellFormat(CellFormat cellformat);

   void getCellFormat(CellFormat cellformat, int row1, int col1, int row2, int col2) throws LocalizedException;

   void getCellFormat(CellFormat cellformat, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException;

   CellFormat getCellFormat();

   CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException;

   CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws LocalizedException;

   String getCellText() throws LocalizedException;

   /**
    * getClip and setClip(String) carry text, as do getClipValues and setClipValues. setClip also
    * has a four-int rectangle form that declares no exception.
    */
   String getClip() throws LocalizedException;

   String getClipValues() throws LocalizedException;

   /**
    * getCol and getRow declare LocalizedException while getSheet declares none. Argument-free
    * accessors such as getEntry(), getNumber() and getFormula() take no coordinates, so the cell
    * they use comes from state the implementation holds.
    */
   int getCol() throws LocalizedException;

   int getColOutlineLevel(int col) throws LocalizedException;

   String getColText(int col) throws LocalizedException;

   /**
    * Width is offered in two units through getColWidth and getColWidthTwips. getColWidthUnits
    * returns a short that setColWidthUnits changes, and the width setters likewise come in plain
    * and Twips forms.
    */
   int getColWidth(int col) throws LocalizedException;

   int getColWidthTwips(int col) throws LocalizedException;

   short getColWidthUnits();

   /**
    * Conditional formats are read and written here only as a whole array.
    */
   ConditionalFormat[] getConditionalFormats() throws LocalizedException;

   int getDefaultColWidth();

   String getDefaultFontName();

   int getDefaultFontSize();

   int getDefaultRowHeight();

   /**
    * Overloaded by String and by int index. Together with getDefinedNameCount, the int form allows
    * walking every defined name. isShowDefinedNameInDlg and isVirtualDefinedName take the same
    * index.
    */
   String getDefinedName(String name) throws LocalizedException;

   String getDefinedName(int index) throws LocalizedException;

   int getDefinedNameCount();

   String getDefinedNameLocal(String name) throws LocalizedException;

   DrawingHost2 getDrawing();

   /**
    * getEntry takes nothing, a sheet-row-col, a row-col, or a String range. In setEntry, a single
    * String is the entry itself, while the two-String form is range then entry. Every getEntry and
    * setEntry form declares CopyException besides LocalizedException.
    */
   String getEntry() throws CopyException, LocalizedException;

   String getEntry(int sheet, int row, int col) throws CopyException, LocalizedException;

   String getEntry(int row, int col) throws CopyException, LocalizedException;

   String getEntry(String range) throws CopyException, LocalizedException;

   /**
    * getFileName declares no exception, while setFileName declares IOException.
    */
   String getFileName();

   /**
    * getNextNumberFormat takes a ViewBuffer and returns another, so a walk can start from
    * getFirstNumberFormat and feed each result back in. How the end of the walk is signalled is up
    * to the implementation.
    */
   ViewBuffer getFirstNumberFormat() throws LocalizedException;

   /**
    * getObject is overloaded by name and by index. getSelectedObject(int) with
    * getSelectedObjectCount reads only the selected objects.
    */
   ShapeObject getFirstObject();

   /**
    * The singular and plural pairs (getFixedCol and getFixedCols, getFixedRow and getFixedRows)
    * are distinct methods. setFixedCols and setFixedRows each add a two-argument form that takes a
    * first index and a count.
    */
   int getFixedCol();

   int getFixedCols();

   int getFixedRow();

   int getFixedRows();

   /**
    * getFormattedText has three shapes. getText and setText have only the sheet-row-col and
    * row-col shapes; setCellText covers the argument-free case.
    */
   String getFormattedText(int sheet, int row, int col) throws LocalizedException;

   String getFormattedText(int row, int col) throws LocalizedException;

   String getFormattedText() throws LocalizedException;

   String getFormula() throws LocalizedException;

   String getFormula(int row, int col) throws LocalizedException;

   String getFormula(int sheet, int row, int col) throws LocalizedException;

   String getFormulaLocal(int sheet, int row, int col) throws LocalizedException;

   String getFormulaLocal(int row, int col) throws LocalizedException;

   String getFormulaLocal() throws LocalizedException;

   String getGroup();

   int getHeaderHeight();

   int getHeaderWidth();

   String getHyperlinkBase();

   HyperlinkTarget[] getHyperlinks(int sheet) throws LocalizedException;

   /**
    * The iteration limit is an int and the change threshold a double; their setters and
    * setIterationEnabled declare no exceptions.
    */
   int getIterationMax();

   double getIterationMaxChange();

   /**
    * getLastCol and getLastRow take no arguments and declare nothing. getLastColForRow narrows to
    * one row and can throw.
    */
   int getLastCol();

   int getLastColForRow(int row) throws LocalizedException;

   int getLastRow();

   /**
    * Both getLeftCol and getTopRow have an argument-free form and a pane-indexed form. In
    * setLeftCol and setTopRow the pane comes first, before the value.
    */
   int getLeftCol() throws LocalizedException;

   int getLeftCol(int pane) throws LocalizedException;

   void getLock();

   int getMaxCol();

   int getMaxRow();

   int getMinCol();

   int getMinRow();

   /**
    * Returns a short. setMode declares InvalidArgException and ProcessingException besides
    * LocalizedException.
    */
   short getMode();

   int getNextColPageBreak(int col) throws LocalizedException;

   ViewBuffer getNextNumberFormat(ViewBuffer viewbuffer) throws LocalizedException;

   int getNextRowPageBreak(int row) throws LocalizedException;

   /**
    * getNumber, setNumber, isLogical, setLogical and getType each come in the three coordinate
    * shapes.
    */
   double getNumber(int sheet, int row, int col) throws LocalizedException;

   double getNumber(int row, int col) throws LocalizedException;

   double getNumber() throws LocalizedException;

   int getNumSheets();

   ShapeObject getObject(String name);

   ShapeObject getObject(int index);

   /**
    * Returns one int per palette index. setPaletteRGB takes either one int or separate red, green
    * and blue ints, and how the three are combined is left to the implementation.
    */
   int getPaletteRGB(int index) throws LocalizedException;

   short getPolyEditMode();

   /**
    * Print area and print titles getters declare LocalizedException, while the margin, header,
    * footer and flag getters declare none.
    */
   String getPrintArea() throws LocalizedException;

   String getPrintAreaLocal() throws LocalizedException;

   /**
    * Margins are doubles, paper width and height are ints, and paper size is a short.
    * setPrintPaperSize is overloaded on a width-height pair or a short.
    */
   double getPrintBottomMargin();

   String getPrintFooter();

   double getPrintFooterMargin();

   String getPrintHeader();

   double getPrintHeaderMargin();

   double getPrintLeftMargin();

   int getPrintNumberOfCopies();

   int getPrintPaperHeight();

   short getPrintPaperSize();

   int getPrintPaperWidth();

   double getPrintRightMargin();

   /**
    * In the four-argument setPrintScale, fitHeight is passed before fitWidth.
    */
   int getPrintScale();

   int getPrintScaleFitHPages();

   int getPrintScaleFitVPages();

   int getPrintStartPageNumber();

   String getPrintTitles() throws LocalizedException;

   String getPrintTitlesLocal() throws LocalizedException;

   double getPrintTopMargin();

   /**
    * Sheet-indexed protection queries declare InvalidArgException as well as LocalizedException.
    * isAllowedSheetAction also has a sheet-less form that declares nothing.
    */
   int getSheetProtectionFlags(int sheet) throws InvalidArgException, LocalizedException;

   /**
    * Returns a ReadResult, the type that read overloads taking FileWriteOptions return directly.
    */
   ReadResult getReadResults();

   int getRow() throws LocalizedException;

   /**
    * setRowHeight has a two-argument form and a five-argument range form with a trailing flag1
    * that is not interpreted here.
    */
   int getRowHeight(int row) throws LocalizedException;

   int getRowOutlineLevel(int row) throws LocalizedException;

   String getRowText(int row) throws LocalizedException;

   ShapeObject getSelectedObject(int index) throws LocalizedException;

   int getSelectedObjectCount();

   CellArea getSelectedRange();

   CellArea getSelectedRange(CellArea cellarea);

   /**
    * Returns a CellRange, while getSingleSelectedRange returns CellRange2 and getSelectedRange
    * returns CellArea.
    */
   CellRange getSelection(int index) throws LocalizedException;

   String getSelection();

   int getSelectionCount();

   String getSelectionLocal();

   /**
    * Each selection-corner getter has a matching setter, and all eight declare LocalizedException.
    */
   int getSelEndCol() throws LocalizedException;

   int getSelEndRow() throws LocalizedException;

   int getSelStartCol() throws LocalizedException;

   int getSelStartRow() throws LocalizedException;

   int getSheet();

   String getSheetName(int sheet) throws LocalizedException;

   SheetView2 getSheetViewInfo();

   /**
    * The scroll bar, selection and tab visibility settings are shorts, unlike most Show settings,
    * which are booleans. Their setters declare LocalizedException.
    */
   short getShowHScrollBar();

   short getShowSelections();

   short getShowTabs();

   short getShowVScrollBar();

   /**
    * Takes a Point and returns only a boolean, so any position it reports must be written into
    * that Point.
    */
   boolean getSplitPos(Point point);

   SheetController getSSController();

   BookView2 getSSView();

   /**
    * Reads a rectangle as one string, with comma choosing the separator. setTabbedText takes only
    * a top-left cell and allowExpand, and returns the CellRange it filled.
    */
   String getTabbedText(int row1, int col1, int row2, int col2, boolean comma) throws LocalizedException;

   String getText(int sheet, int row, int col) throws LocalizedException;

   String getText(int row, int col) throws LocalizedException;

   CellFormat[] getTextFormats() throws LocalizedException;

   int[] getTextFormatPositions() throws LocalizedException;

   /**
    * setTextSelection takes start then end, and these two getters read them back.
    */
   int getTextSelectionEnd() throws LocalizedException;

   int getTextSelectionStart() throws LocalizedException;

   String getTopLeftText();

   int getTopRow() throws LocalizedException;

   int getTopRow(int pane) throws LocalizedException;

   short getType() throws LocalizedException;

   short getType(int row, int col) throws LocalizedException;

   short getType(int sheet, int row, int col) throws LocalizedException;

   int getViewScale();

   String getWorkbookName();

   boolean hasDrawing();

   boolean hasPivotGroup();

   /**
    * Declares OutOfMemoryError, which is an unchecked Error in Java, so the clause documents the
    * case without forcing callers to catch it.
    */
   void initWorkbook() throws LocalizedException, OutOfMemoryError;

   /**
    * insertRange takes a short insertFlags and deleteRange a short shiftType. moveRange takes row
    * and column offsets instead of a destination corner.
    */
   void insertRange(int row1, int col1, int row2, int col2, short insertFlags) throws LocalizedException;

   void insertSheets(int sheet, int count) throws LocalizedException;

   void insertSheet() throws CopyException, ProtectionErrors;

   /**
    * Each isAllow getter has a setAllow setter that declares nothing. The object-selection pair is
    * spelled isAllowObjSelections and setAllowObjectSelections.
    */
   boolean isAllowArrows();

   boolean isAllowAutoFill();

   boolean isAllowCellTextDlg();

   boolean isAllowDelete();

   boolean isAllowDesigner();

   boolean isAllowEditHeaders();

   boolean isAllowFillRange();

   boolean isAllowFormulas();

   boolean isAllowInCellEditing();

   boolean isAllowLockedCellsErrMsg();

   boolean isAllowMoveRange();

   boolean isAllowNewShapes();

   boolean isAllowObjSelections();

   boolean isAllowResize();

   boolean isAllowSelections();

   boolean isAllowShortcutMenus();

   boolean isAllowTabs();

   /**
    * setAutoRecalc declares nothing, while recalc declares LocalizedException.
    */
   boolean isAutoRecalc();

   boolean isBorder();

   boolean isColHeaderSelected();

   boolean isColHidden(int col) throws LocalizedException;

   boolean isColSummaryBeforeDetail();

   boolean isDefaultRowHeightAutomatic();

   /**
    * The sheet form can throw; the sheet-less form cannot. setEnableProtection shows the same
    * split, adding a password in the sheet form.
    */
   boolean isEnableProtection(int sheet) throws LocalizedException;

   boolean isEnableProtection();

   boolean isSheetProtected(int sheet) throws InvalidArgException, LocalizedException;

   boolean isSheetProtected();

   boolean isAllowedSheetAction(int permission);

   boolean isAllowedSheetAction(int sheet, int permission) throws InvalidArgException, LocalizedException;

   boolean isEnterMovesDown();

   boolean isFormatPaintMode();

   boolean isFrozenPanes();

   boolean isIterationEnabled();

   boolean isLogical() throws LocalizedException;

   boolean isLogical(int row, int col) throws LocalizedException;

   boolean isLogical(int sheet, int row, int col) throws LocalizedException;

   boolean isLotusEvaluation();

   /**
    * Declares only LocalizedException, while isSheetPasswordProtected also declares
    * InvalidArgException.
    */
   boolean isPasswordProtected(int sheet) throws LocalizedException;

   boolean isSheetPasswordProtected(int sheet) throws InvalidArgException, LocalizedException;

   boolean isPrecisionAsDisplayed();

   boolean isPrintAutoPageNumbering();

   boolean isPrintColHeading();

   boolean isPrintGridLines();

   boolean isPrintHCenter();

   boolean isPrintLandscape();

   boolean isPrintLeftToRight();

   boolean isPrintNoColor();

   boolean isPrintRowHeading();

   boolean isPrintScaleFitToPage();

   boolean isPrintVCenter();

   boolean isRepaint();

   boolean isRightToLeft();

   boolean isRowHeaderSelected();

   /**
    * Per-row and default row height each have an Automatic getter and a setter, and both setters
    * declare LocalizedException.
    */
   boolean isRowHeightAutomatic(int row) throws LocalizedException;

   boolean isRowHidden(int row) throws LocalizedException;

   boolean isRowMode();

   boolean isRowSummaryBeforeDetail();

   boolean isScrollToLastRC();

   boolean isSheetSelected(int sheet) throws LocalizedException;

   boolean isShowColHeading();

   boolean isShowDefinedNameInDlg(int index) throws LocalizedException;

   boolean isShowEditBar();

   boolean isShowEditBarCellRef();

   boolean isShowFormulas();

   boolean isShowGridLines();

   boolean isShowOutlines();

   boolean isShowRowHeading();

   boolean isShowTypeMarkers();

   boolean isShowZeroValues();

   boolean isShowFlatHeaders();

   boolean isSplitView();

   boolean isTopLeftHeaderSelected();

   boolean isVirtualDefinedName(int index) throws LocalizedException;

   void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset) throws LocalizedException;

   /**
    * Takes a ChartImpl, a sheet, an asSheet flag and a name.
    */
   void setChartLocation(ChartImpl chartimpl, int sheet, boolean asSheet, String name) throws LocalizedException;

   /**
    * objectBringToFront and objectSendToBack take no arguments, so which objects they move comes
    * from the model's state.
    */
   void objectBringToFront();

   /**
    * These four conversions return a short and take a Rectangle. A short cannot hold a rectangle,
    * so the box must be written into the Rectangle argument, and the short is a separate value.
    */
   short objectPosToPixels(double x1, double y1, double x2, double y2, Rectangle rectangle) throws LocalizedException;

   short objectPosToTwips(double x1, double y1, double x2, double y2, Rectangle rectangle) throws LocalizedException;

   void objectSendToBack();

   short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle rectangle) throws LocalizedException;

   short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle rectangle) throws LocalizedException;

   /**
    * Each read, readFromBlob and readURL overload without FileWriteOptions returns a short. Each
    * one with FileWriteOptions returns a ReadResult.
    */
   short read(InputStream inputstream) throws IOException, LocalizedException;

   ReadResult read(String fileName, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   short read(String fileName) throws IOException, LocalizedException;

   ReadResult read(InputStream inputstream, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   short readFromBlob(byte[] bytes) throws LocalizedException, IOException;

   /**
    * The String-based readURL and writeURL forms declare MalformedURLException, a subclass of
    * IOException, so catching IOException covers it. The URL-typed forms omit it. No readURL takes
    * a URL without FileWriteOptions.
    */
   short readURL(String url) throws MalformedURLException, IOException, LocalizedException;

   ReadResult readFromBlob(byte[] bytes, FileWriteOptions fileWriteOptions) throws LocalizedException, IOException;

   ReadResult readURL(String url, FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException;

   short readURL(String host, int port, String file) throws MalformedURLException, IOException, LocalizedException;

   ReadResult readURL(URL url, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   ReadResult readURL(String host, int port, String file, FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException;

   void recalc() throws LocalizedException;

   void releaseLock();

   void removeColPageBreak(int col) throws LocalizedException;

   void removeHyperlink(HyperlinkTarget hyperlinktarget) throws LocalizedException;

   void removeObject(ShapeObject shapeobject) throws LocalizedException;

   void removePageBreak() throws LocalizedException;

   void removeRowPageBreak(int row) throws LocalizedException;

   void removeSplit();

   /**
    * Takes the same CellSearchIterator the find methods return and reports a boolean.
    */
   boolean replace(String oldValue, String newValue, int flags, CellSearchIterator cellsearchiterator) throws LocalizedException;

   void saveViewInfo();

   /**
    * The CellArea form declares CopyException, while the row-col form declares only
    * LocalizedException.
    */
   void setActiveCell(CellArea cellarea) throws CopyException, LocalizedException;

   void setActiveCell(int row, int col) throws LocalizedException;

   void setActivePane(int pane) throws LocalizedException;

   void setAllowArrows(boolean allowArrows);

   void setAllowAutoFill(boolean allowAutoFill);

   void setAllowCellTextDlg(boolean allowCellTextDlg);

   void setAllowDelete(boolean allowDelete);

   void setAllowDesigner(boolean allowDesigner);

   void setAllowEditHeaders(boolean allowEditHeaders);

   void setAllowFillRange(boolean allowFillRange);

   void setAllowFormulas(boolean allowFormulas);

   void setAllowInCellEditing(boolean allowInCellEditing);

   void setAllowLockedCellsErrMsg(boolean allowLockedCellsErrMsg);

   void setAllowMoveRange(boolean allowMoveRange);

   void setAllowObjectSelections(boolean allowObjectSelections);

   void setAllowResize(boolean allowResize);

   void setAllowSelections(boolean allowSelections);

   void setAllowShortcutMenus(boolean allowShortcutMenus);

   void setAllowTabs(boolean allowTabs);

   void setApplicationName(String applicationName);

   void setAutoFillItems(int index, String items) throws LocalizedException;

   void setAutoRecalc(boolean autoRecalc);

   void setBorder(boolean border);

   /**
    * The range forms declare only LocalizedException. The argument-free form also declares
    * ProtectionErrors and CopyException.
    */
   void setCellFormat(CellFormat cellformat, int row1, int col1, int row2, int col2) throws LocalizedException;

   void setCellFormat(CellFormat cellformat, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException;

   void setCellFormat(CellFormat cellformat) throws ProtectionErrors, CopyException, LocalizedException;

   void setCellText(String text) throws LocalizedException;

   void setClip(int row1, int col1, int row2, int col2);

   void setClip(String text) throws LocalizedException;

   void setClipValues(String text) throws LocalizedException;

   void setCol(int col) throws LocalizedException;

   void setColHeaderSelected(boolean colHeaderSelected);

   /**
    * Has a range form with col1 and col2 and a single-column form; setRowHidden has the same pair.
    */
   void setColHidden(int col1, int col2, boolean hidden) throws LocalizedException;

   void setColHidden(int col, boolean hidden) throws LocalizedException;

   /**
    * Takes a column span, a level and a relative flag; setRowOutlineLevel has the same shape for
    * rows.
    */
   void setColOutlineLevel(int col1, int col2, int level, boolean relative) throws LocalizedException;

   void setColSummaryBeforeDetail(boolean colSummaryBeforeDetail);

   void setColText(int col, String text) throws LocalizedException;

   void setColWidth(int col1, int col2, int width, boolean defaultWidth) throws LocalizedException;

   void setColWidth(int col, int width) throws LocalizedException;

   /**
    * Takes a full rectangle plus setDefaults even though it sets column widths; setRowHeightAuto
    * has the same parameters.
    */
   void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws LocalizedException;

   void setColWidthTwips(int col1, int col2, int width, boolean defaultWidth) throws LocalizedException;

   void setColWidthTwips(int col, int width) throws LocalizedException;

   void setColWidthUnits(short units) throws LocalizedException;

   void setConditionalFormats(ConditionalFormat[] conditionalformats) throws LocalizedException;

   void setDefaultColWidth(int width) throws LocalizedException;

   /**
    * Sets name and size together, and setDefaultFontName and setDefaultFontSize set them one at a
    * time. None of the three declares an exception.
    */
   void setDefaultFont(String fontName, int size);

   void setDefaultFontName(String fontName);

   void setDefaultFontSize(int size);

   void setDefaultRowHeight(int height) throws LocalizedException;

   void setDefaultRowHeightAutomatic(boolean automatic) throws LocalizedException;

   /**
    * The overloads take two, three or five arguments. The five-argument order is name, formula,
    * parameter, hidden and type.
    */
   void setDefinedName(String nameText, String formula) throws LocalizedException;

   void setDefinedName(String nameText, String formula, short type) throws LocalizedException;

   void setDefinedName(String nameText, String formula, boolean parameter, boolean hidden, short type) throws LocalizedException;

   void setDefinedNameLocal(String nameText, String formula) throws LocalizedException;

   void setDefinedNameLocal(String nameText, String formula, short type) throws LocalizedException;

   void setDefinedNameLocal(String nameText, String formula, boolean parameter, boolean hidden, short type) throws LocalizedException;

   void setEnableProtection(boolean enableProtection);

   void setEnableProtection(int sheet, boolean enable, String password) throws LocalizedException;

   /**
    * Takes a sheet, a protect flag, a password and int flags. getSheetProtectionFlags reads the
    * flags back per sheet.
    */
   void setSheetProtection(int sheet, boolean protect, String password, int flags) throws InvalidArgException, LocalizedException;

   void setEnterMovesDown(boolean enterMovesDown);

   void setEntry(String entry) throws CopyException, LocalizedException;

   void setEntry(int sheet, int row, int col, String entry) throws CopyException, LocalizedException;

   void setEntry(int row, int col, String entry) throws CopyException, LocalizedException;

   void setEntry(String range, String entry) throws CopyException, LocalizedException;

   void setFileName(String fileName) throws IOException;

   void setFixedCol(int fixedCol) throws LocalizedException;

   void setFixedCols(int fixedCol1, int fixedCols) throws LocalizedException;

   void setFixedCols(int fixedCols) throws LocalizedException;

   void setFixedRow(int fixedRow) throws LocalizedException;

   void setFixedRows(int fixedRow1, int fixedRows) throws LocalizedException;

   void setFixedRows(int fixedRows) throws LocalizedException;

   /**
    * Declares LocalizedException, while isFormatPaintMode declares nothing.
    */
   void setFormatPaintMode(boolean formatPaintMode) throws LocalizedException;

   void setFormula(String formula) throws LocalizedException;

   void setFormula(int sheet, int row, int col, String formula) throws LocalizedException;

   void setFormula(int row, int col, String formula) throws LocalizedException;

   void setFormulaLocal(String formula) throws LocalizedException;

   void setFormulaLocal(int sheet, int row, int col, String formula) throws LocalizedException;

   void setFormulaLocal(int row, int col, String formula) throws LocalizedException;

   void setGroup(String groupName) throws LocalizedException;

   void setHeaderHeight(int height) throws LocalizedException;

   /**
    * Sets top-left, row and column header selection in one call. The three single setters do the
    * same one flag at a time.
    */
   void setHeaderSelection(boolean topLeft, boolean row, boolean col);

   void setHeaderWidth(int width) throws LocalizedException;

   void setHyperlinkBase(String base);

   void setIterationEnabled(boolean iterationEnabled);

   void setIterationMax(int iterationMax);

   void setIterationMaxChange(double iterationMaxChange);

   void setLeftCol(int leftCol) throws LocalizedException;

   void setLeftCol(int pane, int leftCol) throws LocalizedException;

   void setLogical(boolean value) throws LocalizedException;

   void setLogical(int sheet, int row, int col, boolean value) throws LocalizedException;

   void setLogical(int row, int col, boolean value) throws LocalizedException;

   void setLotusEvaluation(boolean lotusEvaluation);

   void setMaxCol(int maxCol) throws LocalizedException;

   void setMaxRow(int maxRow) throws LocalizedException;

   void setMinCol(int minCol) throws LocalizedException;

   void setMinRow(int minRow) throws LocalizedException;

   void setMode(short mode) throws InvalidArgException, ProcessingException, LocalizedException;

   void setNumber(double value) throws LocalizedException;

   void setNumber(int sheet, int row, int col, double value) throws LocalizedException;

   void setNumber(int row, int col, double value) throws LocalizedException;

   /**
    * Takes a total count, whereas insertSheets and deleteSheets take a start and a count.
    */
   void setNumSheets(int numSheets) throws LocalizedException;

   void setPaletteRGB(int index, int rgb) throws LocalizedException;

   void setPaletteRGB(int index, int red, int green, int blue) throws LocalizedException;

   void setPolyEditMode(short mode) throws ProcessingException, LocalizedException;

   void setPrecisionAsDisplayed(boolean precisionAsDisplayed);

   /**
    * Takes no arguments, so what it sets must come from the model's state. setPrintTitles() works
    * the same way.
    */
   void setPrintArea() throws LocalizedException;

   void setPrintArea(String printArea) throws LocalizedException;

   void setPrintAreaLocal(String printArea) throws LocalizedException;

   void setPrintAutoPageNumbering(boolean autoPageNumbering);

   void setPrintBottomMargin(double bottomMargin);

   void setPrintColHeading(boolean colHeading);

   void setPrintFooter(String footer);

   void setPrintFooterMargin(double footerMargin);

   void setPrintGridLines(boolean gridLines);

   void setPrintHCenter(boolean hCenter);

   void setPrintHeader(String header);

   void setPrintHeaderMargin(double headerMargin);

   void setPrintLandscape(boolean landscape);

   void setPrintLeftMargin(double leftMargin);

   void setPrintLeftToRight(boolean leftToRight);

   void setPrintNoColor(boolean noColor);

   void setPrintNumberOfCopies(int numberOfCopies) throws LocalizedException;

   void setPrintPaperSize(int width, int height) throws LocalizedException;

   void setPrintPaperSize(short paperSize) throws LocalizedException;

   void setPrintRightMargin(double rightMargin);

   void setPrintRowHeading(boolean rowHeading);

   /**
    * The fit-height argument comes before fit-width. The one-argument form sets only the scale.
    */
   void setPrintScale(int scale, boolean fitToPage, int fitHeight, int fitWidth) throws LocalizedException;

   void setPrintScale(int scale) throws LocalizedException;

   void setPrintScaleFitHPages(int fitHPages) throws LocalizedException;

   void setPrintScaleFitToPage(boolean fitToPage);

   void setPrintScaleFitVPages(int fitVPages) throws LocalizedException;

   void setPrintStartPageNumber(int startPageNumber) throws LocalizedException;

   void setPrintTitles() throws LocalizedException;

   void setPrintTitles(String printTitles) throws LocalizedException;

   void setPrintTitlesLocal(String printTitles) throws LocalizedException;

   void setPrintTopMargin(double topMargin);

   void setPrintVCenter(boolean vCenter);

   void setRepaint(boolean repaint);

   void setRightToLeft(boolean rightToLeft);

   void setRow(int row) throws LocalizedException;

   void setRowHeaderSelected(boolean rowHeaderSelected);

   void setRowHeight(int row1, int row2, int height, boolean defaultHeight, boolean flag1) throws LocalizedException;

   void setRowHeight(int row, int height) throws LocalizedException;

   void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws LocalizedException;

   void setRowHeightAutomatic(int row, boolean automatic) throws LocalizedException;

   void setRowHidden(int row1, int row2, boolean hidden) throws LocalizedException;

   void setRowHidden(int row, boolean hidden) throws LocalizedException;

   void setRowMode(boolean rowMode);

   void setRowOutlineLevel(int row1, int row2, int level, boolean relative) throws LocalizedException;

   void setRowSummaryBeforeDetail(boolean rowSummaryBeforeDetail);

   void setRowText(int row, String text) throws LocalizedException;

   void setScrollToLastRC(boolean scrollToLastRC);

   /**
    * setSelection is overloaded on four ints, a CellArea, a String, a CellRange, a ShapeObject and
    * a Formula. Only the CellArea form also declares InvalidArgException, and the ShapeObject form
    * declares nothing.
    */
   void setSelection(int row1, int col1, int row2, int col2) throws LocalizedException;

   void setSelection(CellArea cellarea) throws InvalidArgException, LocalizedException;

   void setSelection(String selection) throws LocalizedException;

   void setSelection(CellRange cellrange) throws LocalizedException;

   void setSelection(ShapeObject shapeobject);

   /**
    * Unlike the setSelection overloads, it takes a CellArea and declares no exception.
    */
   void setSelectedCells(CellArea cellarea);

   void setSelectionLocal(String selection) throws LocalizedException;

   void setSelEndCol(int col) throws LocalizedException;

   void setSelEndRow(int row) throws LocalizedException;

   void setSelStartCol(int col) throws LocalizedException;

   void setSelStartRow(int row) throws LocalizedException;

   void setSheet(int sheet) throws LocalizedException;

   void setSheetName(int sheet, String name) throws LocalizedException;

   void setSheetSelected(int sheet, boolean selected) throws LocalizedException;

   void setShowColHeading(boolean showColHeading);

   void setShowEditBar(boolean showEditBar);

   void setShowEditBarCellRef(boolean showEditBarCellRef);

   void setShowFormulas(boolean showFormulas);

   void setShowGridLines(boolean showGridLines);

   void setShowHScrollBar(short showHScrollBar) throws LocalizedException;

   void setShowOutlines(boolean showOutlines);

   void setShowRowHeading(boolean showRowHeading);

   void setShowSelections(short showSelections) throws LocalizedException;

   void setShowTabs(short showTabs) throws LocalizedException;

   void setShowTypeMarkers(boolean showTypeMarkers);

   void setShowVScrollBar(short showVScrollBar) throws LocalizedException;

   void setShowZeroValues(boolean showZeroValues);

   void setShowFlatHeaders(boolean showFlatHeaders);

   /**
    * Returns the CellRange it filled, starting from row and col; allowExpand is passed to the
    * implementation.
    */
   CellRange setTabbedText(int row, int col, boolean allowExpand, String text) throws LocalizedException;

   void setText(int sheet, int row, int col, String text) throws LocalizedException;

   void setText(int row, int col, String text) throws LocalizedException;

   void setTextSelection(int start, int end) throws LocalizedException;

   void setTopLeftHeaderSelected(boolean topLeftHeaderSelected);

   void setTopLeftText(String text) throws LocalizedException;

   void setTopRow(int topRow) throws LocalizedException;

   void setTopRow(int pane, int topRow) throws LocalizedException;

   void setViewScale(int viewScale) throws LocalizedException;

   void setWorkbookName(String workbookName);

   void showActiveCell() throws LocalizedException;

   /**
    * sort takes its keys as an int array, and sort3 takes exactly three int keys; both declare
    * LocalizedException.
    */
   void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int[] keys) throws LocalizedException;

   void sort3(int row1, int col1, int row2, int col2, boolean sortByRows, int key1, int key2, int key3) throws LocalizedException;

   void splitView(int x, int y) throws LocalizedException;

   /**
    * The three booleans are startEmpty, useDialog and readOnly, in that order; no exception is
    * declared.
    */
   void startEdit(boolean startEmpty, boolean useDialog, boolean readOnly);

   void startSheetNameEdit();

   /**
    * Takes another model and declares no exception.
    */
   void swapWorkbooks(SpreadsheetModel spreadsheetmodel);

   void transactCommit() throws LocalizedException;

   void transactRollback() throws LocalizedException;

   /**
    * transactStart, transactCommit and transactRollback take no arguments and declare
    * LocalizedException; the interface does not enforce an order among them.
    */
   void transactStart() throws LocalizedException;

   int twipsToCharWidth(int twips) throws LocalizedException;

   /**
    * Takes a twips position x then y and returns an RgbTriplet.
    */
   RgbTriplet twipsToRC(int x, int y);

   void unfreezePanes();

   /**
    * The rectangle write forms order their ints as sheet1,row1,col1,row2,col2,sheet2, unlike
    * getRange and findFirst. For sheets 1 to 2 that means passing 1,row1,col1,row2,col2,2, not
    * 1,row1,col1,2,row2,col2. The same order holds for every ranged writeURL.
    */
   void write(String fileName, int sheet1, int row1, int col1, int row2, int col2, int sheet2, short fileFormat) throws IOException, LocalizedException;

   void write(String fileName, int sheet1, int row1, int col1, int row2, int col2, int sheet2, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * Each write target comes in a pair: one form takes a short fileFormat and the other a
    * SaveOptions.
    */
   void write(String fileName, short fileFormat) throws IOException, LocalizedException;

   void write(String fileName, SaveOptions saveoptions) throws IOException, LocalizedException;

   void write(OutputStream outputstream, short fileFormat) throws IOException, LocalizedException;

   void write(OutputStream outputstream, SaveOptions saveoptions) throws IOException, LocalizedException;

   void write(OutputStream outputstream, int sheet1, int row1, int col1, int row2, int col2, int sheet2, short fileFormat) throws IOException, LocalizedException;

   void write(OutputStream outputstream, int sheet1, int row1, int col1, int row2, int col2, int sheet2, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * Returns the workbook as bytes. The optional SaveOptions mirrors write and writeURL.
    */
   byte[] writeToBlob() throws IOException, LocalizedException;

   byte[] writeToBlob(SaveOptions saveoptions) throws IOException, LocalizedException;

   void writeURL(String url, short fileFormat) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String url, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String host, int port, String path, String file, short fileFormat) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String host, int port, String path, String file, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(URL url, short fileFormat) throws IOException, LocalizedException;

   void writeURL(URL url, SaveOptions saveoptions) throws IOException, LocalizedException;

   void writeURL(String url, int sheet1, int row1, int col1, int row2, int col2, int sheet2, short fileFormat) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String url, int sheet1, int row1, int col1, int row2, int col2, int sheet2, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String host, int port, String path, String file, int sheet1, int row1, int col1, int row2, int col2, int sheet2, short fileFormat) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String host, int port, String path, String file, int sheet1, int row1, int col1, int row2, int col2, int sheet2, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(URL url, int sheet1, int row1, int col1, int row2, int col2, int sheet2, short fileFormat) throws IOException, LocalizedException;

   void writeURL(URL url, int sheet1, int row1, int col1, int row2, int col2, int sheet2, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * Declares plain Exception, so every caller must catch or declare Exception itself. The int is
    * passed through unnamed.
    */
   void writeVTF(OutputStream outputstream, int i) throws IOException, LocalizedException, Exception;

   /**
    * writeParametersFileToBlob, writeParametersFile(String, short) and
    * writeParametersFile(OutputStream, short) share the trailing short. Only the file and stream
    * forms declare IOException.
    */
   byte[] writeParametersFileToBlob(short i) throws LocalizedException;

   void writeParametersFile(String string, short i) throws LocalizedException, IOException;

   void writeParametersFile(OutputStream outputstream, short i) throws LocalizedException, IOException;

   /**
    * Declares GenericRecord in its throws clause. It takes a structure flag, a password and int
    * flags, which getBookProtectionFlags reads back.
    */
   void setBookProtection(boolean structure, String password, int flags) throws GenericRecord, LocalizedException;

   boolean isBookProtected();

   boolean isBookPasswordProtected();

   int getBookProtectionFlags();

   /**
    * Named for prohibited actions, whereas the sheet-level check isAllowedSheetAction is named for
    * allowed ones.
    */
   boolean isProhibitedBookAction(int flags);

   /**
    * The parameters are ordered as the first cell, then the last cell. The four-argument form
    * declares no checked exception, while the six-argument form can throw ReferenceException.
    */
   CellArea getRange(int row1, int col1, int row2, int col2);

   CellArea getRange(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws ReferenceException;

   /**
    * None of getAutoFilter, hasAutoFilter and isFiltering declares an exception; showAllData does.
    */
   AutoFilter getAutoFilter();

   boolean hasAutoFilter();

   boolean isFiltering();

   void showAllData() throws LocalizedException;

   /**
    * moveSheet and copySheet take a target index named strTo and optionally a CellArea. checkSheet
    * takes strSrc and returns a Worksheet2. All five declare ErrorDefinitions.
    */
   void moveSheet(int strTo) throws ErrorDefinitions;

   void moveSheet(int strTo, CellArea area) throws ErrorDefinitions;

   void copySheet(int strTo) throws ErrorDefinitions;

   void copySheet(int strTo, CellArea area) throws ErrorDefinitions;

   Worksheet2 checkSheet(int strSrc) throws ErrorDefinitions;

   CellRange2 getSingleSelectedRange() throws LocalizedException;

   /**
    * Pairs with setSelection(Formula), which takes a Formula back.
    */
   Formula getSelectionFormula() throws LocalizedException;

   /**
    * isSelectionFormatUsed, getSelectionFormat and setSelectionFormat work with CellStyle2 and
    * declare no exceptions.
    */
   boolean isSelectionFormatUsed();

   CellStyle2 getSelectionFormat();

   void setSelectionFormat( CellStyle2 cellStyle);

   void setSelection(Formula formula)throws LocalizedException;

   /**
    * Returns a PivotRange, while getSelectedPivotRange returns a PivotTable.
    */
   PivotRange getPivotRangeModel();

   PivotTable getSelectedPivotRange();

     SheetSelection getBookView();

    /**
     * The vertical resolution comes before the horizontal one.
     */
    void setScreenResolution(int vertRes, int horzRes);

    /**
     * This range form uses the same order as getRange: the first corner, then the last. Unlike
     * getHyperlinks(int) above, it declares no checked exception.
     */
    HyperlinkTarget[] getHyperlinks(int row1, int col1, int row2, int col2);

/**
 * As a member of an interface this class is implicitly public and static. Its only constructor is
 * private, so create is its only entry point.
 */
class Factory {

    /**
     *
     * @return new SpreadsheetModel implementation
     */
    public static SpreadsheetModel create() {
        // Constructs a new WorkbookFacade on every call; nothing is cached or shared between the
        // returned instances.
        return new WorkbookFacade();
    }

    private Factory() {
    }
}

}
