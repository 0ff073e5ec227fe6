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
   void addColPageBreak(int i) throws LocalizedException;

   void addHyperlink(int i, int i1, int i2, int i3, int i4, String string, int i5,
      String string1) throws LocalizedException;

   ShapeObject addObject(short i, double v, double v1, double v2, double v3) throws LocalizedException;

   /**
    * The three addPicture overloads differ only in the last parameter (URL, byte[] or String). A
    * null there is ambiguous and must be cast.
    */
   ShapeObject addPicture(double v, double v1, double v2, double v3, URL url) throws LocalizedException;

   ShapeObject addPicture(double v, double v1, double v2, double v3, byte[] bytes) throws LocalizedException;

   ShapeObject addPicture(double v, double v1, double v2, double v3, String string) throws LocalizedException;

   void addPageBreak() throws LocalizedException;

   ShapeObject addPolygon(double v, double v1, double v2, double v3, Point[] points, boolean flag) throws LocalizedException;

   void addRowPageBreak(int i) throws LocalizedException;

   void addSelection(int i, int i1, int i2, int i3) throws LocalizedException;

   void addSelection(ShapeObject shapeobject);

   /**
    * attach takes a String, a Workbook or a SpreadsheetModel, so attach(null) is ambiguous and
    * does not compile without a cast.
    */
   void attach(String string) throws LocalizedException;

   void attach(Workbook workbook);

   void attach(SpreadsheetModel spreadsheetmodel);

   void autoFreezePanes() throws LocalizedException;

   void autoSplitView(boolean flag, boolean flag1) throws LocalizedException;

   void cancelClipboard();

   void cancelEdit();

   boolean canEditCopy();

   boolean canEditCut();

   boolean canEditPaste();

   boolean canEditPasteSpecial();

   int charWidthToTwips(int i) throws LocalizedException;

   void checkRecalc();

   void clearRange(int i, int i1, int i2, int i3, short i4) throws LocalizedException;

   void copyAll(SpreadsheetModel spreadsheetmodel) throws LocalizedException;

   void copyAllToBook(Workbook workbook) throws LocalizedException;

   void copyDataFromArray(int i, int i1, int i2, int i3, int i4, double[][] ad) throws LocalizedException;

   void copyDataToArray(int i, int i1, int i2, int i3, int i4, double[][] ad) throws LocalizedException;

   /**
    * copyRange has four overloads, distinguished only by argument count: 9 and 11 leading
    * arguments, each also with a trailing short. Dropping or adding one argument silently selects
    * a different overload instead of failing.
    */
   void copyRange(int i, int i1, int i2, int i3, SpreadsheetModel spreadsheetmodel, int i4, int i5, int i6,
      int i7) throws LocalizedException;

   void copyRange(int i, int i1, int i2, int i3, SpreadsheetModel spreadsheetmodel, int i4, int i5, int i6,
      int i7, short i8) throws LocalizedException;

   void copyRange(int i, int i1, int i2, int i3, int i4, SpreadsheetModel spreadsheetmodel, int i5,
      int i6, int i7, int i8, int i9) throws LocalizedException;

   void copyRange(int i, int i1, int i2, int i3, int i4, SpreadsheetModel spreadsheetmodel, int i5,
      int i6, int i7, int i8, int i9, short i10) throws LocalizedException;

   void deleteAutoFillItems(int i) throws LocalizedException;

   void deleteDefinedName(String string) throws LocalizedException;

   void deleteRange(int i, int i1, int i2, int i3, short i4) throws LocalizedException;

   void deleteSheets(int i, int i1) throws LocalizedException;

   /**
    * deleteSheet declares CopyException, InvalidArgException and ProtectionErrors instead of
    * LocalizedException. Callers must handle that set separately from the deleteSheets(int, int)
    * form above.
    */
   void deleteSheet() throws CopyException, InvalidArgException, ProtectionErrors;

   void deleteSheet(CellArea cellarea) throws CopyException, InvalidArgException, ProtectionErrors;

   void editCopy() throws CopyException, LocalizedException;

   void editCopyDown() throws LocalizedException;

   void editCopyRight() throws LocalizedException;

   void editCut() throws CopyException, LocalizedException;

   /**
    * A short parameter does not accept a plain int literal, because method invocation never
    * narrows constants. editDelete(1) fails to compile; pass (short) 1 or a short-typed constant.
    * The same holds for editClear, editInsert, clearRange, deleteRange, insertRange, setMode and
    * the short-typed write overloads.
    */
   void editDelete(short i) throws LocalizedException;

   void editClear(short i) throws LocalizedException;

   void editDeleteSheets() throws LocalizedException;

   void editInsert(short i) throws LocalizedException;

   void editInsertSheets() throws LocalizedException;

   /**
    * editPaste(1) matches neither the boolean nor the short overload, because an int is not
    * narrowed in a call. The short form needs an explicit cast.
    */
   void editPaste(boolean flag) throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException;

   void editPaste() throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException;

   void editPaste(short i) throws ProtectionErrors, InvalidArgException, CopyException, LocalizedException;

   void endEdit() throws LocalizedException;

   String errorNumberToText(short i) throws LocalizedException;

   void filePrint(boolean flag) throws LocalizedException;

   void filePrint(boolean flag, Object object) throws LocalizedException;

   void printObject(ShapeObject shapeobject, boolean flag) throws ProcessingException, LocalizedException;

   void printObject(ShapeObject shapeobject, boolean flag, Object object) throws ProcessingException, LocalizedException;

   void filePrintPreview() throws LocalizedException;

   CellSearchIterator find(String string, int i) throws LocalizedException;

   CellSearchIterator findFirst(int i, int i1, int i2, int i3, String string, int i4) throws LocalizedException;

   CellSearchIterator findFirst(String string, int i) throws LocalizedException;

   CellSearchIterator findFirst(int i, int i1, int i2, int i3, int i4, int i5, String string, int i6) throws LocalizedException;

   CellSearchIterator findNext(String string, int i) throws LocalizedException;

   /**
    * This three-argument findNext declares no checked exception, while the two-argument findNext
    * does.
    */
   CellSearchIterator findNext(String string, int i, CellSearchIterator cellsearchiterator);

   void flushModifiedEvents();

   String formatRCNr(int i, int i1, boolean flag) throws LocalizedException;

   CellRange formulaToRangeRef(String string) throws LocalizedException;

   CellRange formulaToRangeRefLocal(String string) throws LocalizedException;

   void freezePanes(int i, int i1, int i2, int i3, boolean flag) throws LocalizedException;

   RgbTriplet getActiveCell() throws LocalizedException;

   CellArea getActiveCellEx() throws CopyException, LocalizedException;

   CellArea getActiveCellEx(CellArea cellarea) throws CopyException, LocalizedException;

   int getActiveCol();

   int getActivePane();

   int getActiveRow();

   String getApplicationName();

   String getAutoFillItems(int i) throws LocalizedException;

   int getAutoFillItemsCount();

   Workbook getBook();

   SpreadsheetModel getBookModelImpl();

   BookView getBookViewInfo();

   CellFormat getAppliedCellFormat(int i, int i1, int i2) throws LocalizedException;

   void getCellFormat(CellFormat cellformat);

   void getCellFormat(CellFormat cellformat, int i, int i1, int i2, int i3) throws LocalizedException;

   void getCellFormat(CellFormat cellformat, int i, int i1, int i2, int i3, int i4, int i5) throws LocalizedException;

   CellFormat getCellFormat();

   CellFormat getCellFormat(int i, int i1, int i2, int i3, int i4, int i5) throws LocalizedException;

   CellFormat getCellFormat(int i, int i1, int i2, int i3) throws LocalizedException;

   String getCellText() throws LocalizedException;

   String getClip() throws LocalizedException;

   String getClipValues() throws LocalizedException;

   int getCol() throws LocalizedException;

   int getColOutlineLevel(int i) throws LocalizedException;

   String getColText(int i) throws LocalizedException;

   int getColWidth(int i) throws LocalizedException;

   int getColWidthTwips(int i) throws LocalizedException;

   short getColWidthUnits();

   ConditionalFormat[] getConditionalFormats() throws LocalizedException;

   int getDefaultColWidth();

   String getDefaultFontName();

   int getDefaultFontSize();

   int getDefaultRowHeight();

   String getDefinedName(String string) throws LocalizedException;

   String getDefinedName(int i) throws LocalizedException;

   int getDefinedNameCount();

   String getDefinedNameLocal(String string) throws LocalizedException;

   DrawingHost2 getDrawing();

   String getEntry() throws CopyException, LocalizedException;

   String getEntry(int i, int i1, int i2) throws CopyException, LocalizedException;

   String getEntry(int i, int i1) throws CopyException, LocalizedException;

   String getEntry(String string) throws CopyException, LocalizedException;

   String getFileName();

   ViewBuffer getFirstNumberFormat() throws LocalizedException;

   ShapeObject getFirstObject();

   int getFixedCol();

   int getFixedCols();

   int getFixedRow();

   int getFixedRows();

   String getFormattedText(int i, int i1, int i2) throws LocalizedException;

   String getFormattedText(int i, int i1) throws LocalizedException;

   String getFormattedText() throws LocalizedException;

   String getFormula() throws LocalizedException;

   String getFormula(int i, int i1) throws LocalizedException;

   String getFormula(int i, int i1, int i2) throws LocalizedException;

   String getFormulaLocal(int i, int i1, int i2) throws LocalizedException;

   String getFormulaLocal(int i, int i1) throws LocalizedException;

   String getFormulaLocal() throws LocalizedException;

   String getGroup();

   int getHeaderHeight();

   int getHeaderWidth();

   String getHyperlinkBase();

   HyperlinkTarget[] getHyperlinks(int i) throws LocalizedException;

   int getIterationMax();

   double getIterationMaxChange();

   int getLastCol();

   int getLastColForRow(int i) throws LocalizedException;

   int getLastRow();

   int getLeftCol() throws LocalizedException;

   int getLeftCol(int i) throws LocalizedException;

   void getLock();

   int getMaxCol();

   int getMaxRow();

   int getMinCol();

   int getMinRow();

   short getMode();

   int getNextColPageBreak(int i) throws LocalizedException;

   ViewBuffer getNextNumberFormat(ViewBuffer viewbuffer) throws LocalizedException;

   int getNextRowPageBreak(int i) throws LocalizedException;

   double getNumber(int i, int i1, int i2) throws LocalizedException;

   double getNumber(int i, int i1) throws LocalizedException;

   double getNumber() throws LocalizedException;

   int getNumSheets();

   ShapeObject getObject(String string);

   ShapeObject getObject(int i);

   int getPaletteRGB(int i) throws LocalizedException;

   short getPolyEditMode();

   String getPrintArea() throws LocalizedException;

   String getPrintAreaLocal() throws LocalizedException;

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

   int getPrintScale();

   int getPrintScaleFitHPages();

   int getPrintScaleFitVPages();

   int getPrintStartPageNumber();

   String getPrintTitles() throws LocalizedException;

   String getPrintTitlesLocal() throws LocalizedException;

   double getPrintTopMargin();

   int getSheetProtectionFlags(int i) throws InvalidArgException, LocalizedException;

   ReadResult getReadResults();

   int getRow() throws LocalizedException;

   int getRowHeight(int i) throws LocalizedException;

   int getRowOutlineLevel(int i) throws LocalizedException;

   String getRowText(int i) throws LocalizedException;

   ShapeObject getSelectedObject(int i) throws LocalizedException;

   int getSelectedObjectCount();

   CellArea getSelectedRange();

   CellArea getSelectedRange(CellArea cellarea);

   CellRange getSelection(int i) throws LocalizedException;

   String getSelection();

   int getSelectionCount();

   String getSelectionLocal();

   int getSelEndCol() throws LocalizedException;

   int getSelEndRow() throws LocalizedException;

   int getSelStartCol() throws LocalizedException;

   int getSelStartRow() throws LocalizedException;

   int getSheet();

   String getSheetName(int i) throws LocalizedException;

   SheetView2 getSheetViewInfo();

   short getShowHScrollBar();

   short getShowSelections();

   short getShowTabs();

   short getShowVScrollBar();

   boolean getSplitPos(Point point);

   SheetController getSSController();

   BookView2 getSSView();

   String getTabbedText(int i, int i1, int i2, int i3, boolean flag) throws LocalizedException;

   String getText(int i, int i1, int i2) throws LocalizedException;

   String getText(int i, int i1) throws LocalizedException;

   CellFormat[] getTextFormats() throws LocalizedException;

   int[] getTextFormatPositions() throws LocalizedException;

   int getTextSelectionEnd() throws LocalizedException;

   int getTextSelectionStart() throws LocalizedException;

   String getTopLeftText();

   int getTopRow() throws LocalizedException;

   int getTopRow(int i) throws LocalizedException;

   short getType() throws LocalizedException;

   short getType(int i, int i1) throws LocalizedException;

   short getType(int i, int i1, int i2) throws LocalizedException;

   int getViewScale();

   String getWorkbookName();

   boolean hasDrawing();

   boolean hasPivotGroup();

   /**
    * OutOfMemoryError is an Error and therefore unchecked. Listing it here places no catch or
    * throws obligation on callers.
    */
   void initWorkbook() throws LocalizedException, OutOfMemoryError;

   void insertRange(int i, int i1, int i2, int i3, short i4) throws LocalizedException;

   void insertSheets(int i, int i1) throws LocalizedException;

   void insertSheet() throws CopyException, ProtectionErrors;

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

   boolean isAutoRecalc();

   boolean isBorder();

   boolean isColHeaderSelected();

   boolean isColHidden(int i) throws LocalizedException;

   boolean isColSummaryBeforeDetail();

   boolean isDefaultRowHeightAutomatic();

   boolean isEnableProtection(int i) throws LocalizedException;

   boolean isEnableProtection();

   boolean isSheetProtected(int i) throws InvalidArgException, LocalizedException;

   boolean isSheetProtected();

   boolean isAllowedSheetAction(int i);

   boolean isAllowedSheetAction(int i, int i1) throws InvalidArgException, LocalizedException;

   boolean isEnterMovesDown();

   boolean isFormatPaintMode();

   boolean isFrozenPanes();

   boolean isIterationEnabled();

   boolean isLogical() throws LocalizedException;

   boolean isLogical(int i, int i1) throws LocalizedException;

   boolean isLogical(int i, int i1, int i2) throws LocalizedException;

   boolean isLotusEvaluation();

   boolean isPasswordProtected(int i) throws LocalizedException;

   boolean isSheetPasswordProtected(int i) throws InvalidArgException, LocalizedException;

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

   boolean isRowHeightAutomatic(int i) throws LocalizedException;

   boolean isRowHidden(int i) throws LocalizedException;

   boolean isRowMode();

   boolean isRowSummaryBeforeDetail();

   boolean isScrollToLastRC();

   boolean isSheetSelected(int i) throws LocalizedException;

   boolean isShowColHeading();

   boolean isShowDefinedNameInDlg(int i) throws LocalizedException;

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

   boolean isVirtualDefinedName(int i) throws LocalizedException;

   void moveRange(int i, int i1, int i2, int i3, int i4, int i5) throws LocalizedException;

   void setChartLocation(ChartImpl chartimpl, int i, boolean flag, String string) throws LocalizedException;

   void objectBringToFront();

   short objectPosToPixels(double v, double v1, double v2, double v3, Rectangle rectangle) throws LocalizedException;

   short objectPosToTwips(double v, double v1, double v2, double v3, Rectangle rectangle) throws LocalizedException;

   void objectSendToBack();

   short rangeToPixels(int i, int i1, int i2, int i3, Rectangle rectangle) throws LocalizedException;

   short rangeToTwips(int i, int i1, int i2, int i3, Rectangle rectangle) throws LocalizedException;

   /**
    * The read overloads that take FileWriteOptions return a ReadResult, and the others return a
    * short. read(null) and read(null, options) are ambiguous between the InputStream and String
    * forms.
    */
   short read(InputStream inputstream) throws IOException, LocalizedException;

   ReadResult read(String string, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   short read(String string) throws IOException, LocalizedException;

   ReadResult read(InputStream inputstream, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   short readFromBlob(byte[] bytes) throws LocalizedException, IOException;

   /**
    * Only the String forms of readURL and writeURL declare MalformedURLException, which the
    * java.net URL constructor throws on unparsable text. The URL forms receive an already parsed
    * URL. MalformedURLException is a subclass of IOException, so a single catch of IOException
    * covers both.
    */
   short readURL(String string) throws MalformedURLException, IOException, LocalizedException;

   ReadResult readFromBlob(byte[] bytes, FileWriteOptions fileWriteOptions) throws LocalizedException, IOException;

   ReadResult readURL(String string, FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException;

   short readURL(String string, int i, String string1) throws MalformedURLException, IOException, LocalizedException;

   /**
    * readURL(null, options) is ambiguous between this URL form and the String form.
    */
   ReadResult readURL(URL url, FileWriteOptions fileWriteOptions) throws IOException, LocalizedException;

   ReadResult readURL(String string, int i, String string1, FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException;

   void recalc() throws LocalizedException;

   void releaseLock();

   void removeColPageBreak(int i) throws LocalizedException;

   void removeHyperlink(HyperlinkTarget hyperlinktarget) throws LocalizedException;

   void removeObject(ShapeObject shapeobject) throws LocalizedException;

   void removePageBreak() throws LocalizedException;

   void removeRowPageBreak(int i) throws LocalizedException;

   void removeSplit();

   boolean replace(String string, String string1, int i, CellSearchIterator cellsearchiterator) throws LocalizedException;

   void saveViewInfo();

   void setActiveCell(CellArea cellarea) throws CopyException, LocalizedException;

   void setActiveCell(int i, int i1) throws LocalizedException;

   void setActivePane(int i) throws LocalizedException;

   void setAllowArrows(boolean flag);

   void setAllowAutoFill(boolean flag);

   void setAllowCellTextDlg(boolean flag);

   void setAllowDelete(boolean flag);

   void setAllowDesigner(boolean flag);

   void setAllowEditHeaders(boolean flag);

   void setAllowFillRange(boolean flag);

   void setAllowFormulas(boolean flag);

   void setAllowInCellEditing(boolean flag);

   void setAllowLockedCellsErrMsg(boolean flag);

   void setAllowMoveRange(boolean flag);

   void setAllowObjectSelections(boolean flag);

   void setAllowResize(boolean flag);

   void setAllowSelections(boolean flag);

   void setAllowShortcutMenus(boolean flag);

   void setAllowTabs(boolean flag);

   void setApplicationName(String string);

   void setAutoFillItems(int i, String string) throws LocalizedException;

   void setAutoRecalc(boolean flag);

   void setBorder(boolean flag);

   void setCellFormat(CellFormat cellformat, int i, int i1, int i2, int i3) throws LocalizedException;

   void setCellFormat(CellFormat cellformat, int i, int i1, int i2, int i3, int i4, int i5) throws LocalizedException;

   void setCellFormat(CellFormat cellformat) throws ProtectionErrors, CopyException, LocalizedException;

   void setCellText(String string) throws LocalizedException;

   void setClip(int i, int i1, int i2, int i3);

   void setClip(String string) throws LocalizedException;

   void setClipValues(String string) throws LocalizedException;

   void setCol(int i) throws LocalizedException;

   void setColHeaderSelected(boolean flag);

   void setColHidden(int i, int i1, boolean flag) throws LocalizedException;

   void setColHidden(int i, boolean flag) throws LocalizedException;

   void setColOutlineLevel(int i, int i1, int i2, boolean flag) throws LocalizedException;

   void setColSummaryBeforeDetail(boolean flag);

   void setColText(int i, String string) throws LocalizedException;

   void setColWidth(int i, int i1, int i2, boolean flag) throws LocalizedException;

   void setColWidth(int i, int i1) throws LocalizedException;

   void setColWidthAuto(int i, int i1, int i2, int i3, boolean flag) throws LocalizedException;

   void setColWidthTwips(int i, int i1, int i2, boolean flag) throws LocalizedException;

   void setColWidthTwips(int i, int i1) throws LocalizedException;

   void setColWidthUnits(short i) throws LocalizedException;

   void setConditionalFormats(ConditionalFormat[] conditionalformats) throws LocalizedException;

   void setDefaultColWidth(int i) throws LocalizedException;

   void setDefaultFont(String string, int i);

   void setDefaultFontName(String string);

   void setDefaultFontSize(int i);

   void setDefaultRowHeight(int i) throws LocalizedException;

   void setDefaultRowHeightAutomatic(boolean flag) throws LocalizedException;

   void setDefinedName(String string, String string1) throws LocalizedException;

   void setDefinedName(String string, String string1, short i) throws LocalizedException;

   void setDefinedName(String string, String string1, boolean flag, boolean flag1, short i) throws LocalizedException;

   void setDefinedNameLocal(String string, String string1) throws LocalizedException;

   void setDefinedNameLocal(String string, String string1, short i) throws LocalizedException;

   void setDefinedNameLocal(String string, String string1, boolean flag, boolean flag1, short i) throws LocalizedException;

   void setEnableProtection(boolean flag);

   void setEnableProtection(int i, boolean flag, String string) throws LocalizedException;

   void setSheetProtection(int i, boolean flag, String string, int flags) throws InvalidArgException, LocalizedException;

   void setEnterMovesDown(boolean flag);

   void setEntry(String string) throws CopyException, LocalizedException;

   void setEntry(int i, int i1, int i2, String string) throws CopyException, LocalizedException;

   void setEntry(int i, int i1, String string) throws CopyException, LocalizedException;

   void setEntry(String string, String string1) throws CopyException, LocalizedException;

   void setFileName(String string) throws IOException;

   void setFixedCol(int i) throws LocalizedException;

   void setFixedCols(int i, int i1) throws LocalizedException;

   void setFixedCols(int i) throws LocalizedException;

   void setFixedRow(int i) throws LocalizedException;

   void setFixedRows(int i, int i1) throws LocalizedException;

   void setFixedRows(int i) throws LocalizedException;

   void setFormatPaintMode(boolean flag) throws LocalizedException;

   void setFormula(String string) throws LocalizedException;

   void setFormula(int i, int i1, int i2, String string) throws LocalizedException;

   void setFormula(int i, int i1, String string) throws LocalizedException;

   void setFormulaLocal(String string) throws LocalizedException;

   void setFormulaLocal(int i, int i1, int i2, String string) throws LocalizedException;

   void setFormulaLocal(int i, int i1, String string) throws LocalizedException;

   void setGroup(String string) throws LocalizedException;

   void setHeaderHeight(int i) throws LocalizedException;

   void setHeaderSelection(boolean flag, boolean flag1, boolean flag2);

   void setHeaderWidth(int i) throws LocalizedException;

   void setHyperlinkBase(String string);

   void setIterationEnabled(boolean flag);

   void setIterationMax(int i);

   void setIterationMaxChange(double v);

   void setLeftCol(int i) throws LocalizedException;

   void setLeftCol(int i, int i1) throws LocalizedException;

   void setLogical(boolean flag) throws LocalizedException;

   void setLogical(int i, int i1, int i2, boolean flag) throws LocalizedException;

   void setLogical(int i, int i1, boolean flag) throws LocalizedException;

   void setLotusEvaluation(boolean flag);

   void setMaxCol(int i) throws LocalizedException;

   void setMaxRow(int i) throws LocalizedException;

   void setMinCol(int i) throws LocalizedException;

   void setMinRow(int i) throws LocalizedException;

   void setMode(short i) throws InvalidArgException, ProcessingException, LocalizedException;

   void setNumber(double v) throws LocalizedException;

   void setNumber(int i, int i1, int i2, double v) throws LocalizedException;

   void setNumber(int i, int i1, double v) throws LocalizedException;

   void setNumSheets(int i) throws LocalizedException;

   void setPaletteRGB(int i, int i1) throws LocalizedException;

   void setPaletteRGB(int i, int i1, int i2, int i3) throws LocalizedException;

   void setPolyEditMode(short i) throws ProcessingException, LocalizedException;

   void setPrecisionAsDisplayed(boolean flag);

   void setPrintArea() throws LocalizedException;

   void setPrintArea(String string) throws LocalizedException;

   void setPrintAreaLocal(String string) throws LocalizedException;

   void setPrintAutoPageNumbering(boolean flag);

   void setPrintBottomMargin(double v);

   void setPrintColHeading(boolean flag);

   void setPrintFooter(String string);

   void setPrintFooterMargin(double v);

   void setPrintGridLines(boolean flag);

   void setPrintHCenter(boolean flag);

   void setPrintHeader(String string);

   void setPrintHeaderMargin(double v);

   void setPrintLandscape(boolean flag);

   void setPrintLeftMargin(double v);

   void setPrintLeftToRight(boolean flag);

   void setPrintNoColor(boolean flag);

   void setPrintNumberOfCopies(int i) throws LocalizedException;

   void setPrintPaperSize(int i, int i1) throws LocalizedException;

   /**
    * A single int argument matches neither setPrintPaperSize(short) nor the two-int form, so a
    * one-argument call needs a (short) cast.
    */
   void setPrintPaperSize(short i) throws LocalizedException;

   void setPrintRightMargin(double v);

   void setPrintRowHeading(boolean flag);

   void setPrintScale(int i, boolean flag, int i1, int i2) throws LocalizedException;

   void setPrintScale(int i) throws LocalizedException;

   void setPrintScaleFitHPages(int i) throws LocalizedException;

   void setPrintScaleFitToPage(boolean flag);

   void setPrintScaleFitVPages(int i) throws LocalizedException;

   void setPrintStartPageNumber(int i) throws LocalizedException;

   void setPrintTitles() throws LocalizedException;

   void setPrintTitles(String string) throws LocalizedException;

   void setPrintTitlesLocal(String string) throws LocalizedException;

   void setPrintTopMargin(double v);

   void setPrintVCenter(boolean flag);

   void setRepaint(boolean flag);

   void setRightToLeft(boolean flag);

   void setRow(int i) throws LocalizedException;

   void setRowHeaderSelected(boolean flag);

   void setRowHeight(int i, int i1, int i2, boolean flag, boolean flag1) throws LocalizedException;

   void setRowHeight(int i, int i1) throws LocalizedException;

   void setRowHeightAuto(int i, int i1, int i2, int i3, boolean flag) throws LocalizedException;

   void setRowHeightAutomatic(int i, boolean flag) throws LocalizedException;

   void setRowHidden(int i, int i1, boolean flag) throws LocalizedException;

   void setRowHidden(int i, boolean flag) throws LocalizedException;

   void setRowMode(boolean flag);

   void setRowOutlineLevel(int i, int i1, int i2, boolean flag) throws LocalizedException;

   void setRowSummaryBeforeDetail(boolean flag);

   void setRowText(int i, String string) throws LocalizedException;

   void setScrollToLastRC(boolean flag);

   /**
    * setSelection has five single-argument overloads: CellArea, String, CellRange, ShapeObject,
    * and the Formula form further down. A bare null argument is therefore ambiguous and will not
    * compile; cast null to the intended type.
    */
   void setSelection(int i, int i1, int i2, int i3) throws LocalizedException;

   void setSelection(CellArea cellarea) throws InvalidArgException, LocalizedException;

   void setSelection(String string) throws LocalizedException;

   void setSelection(CellRange cellrange) throws LocalizedException;

   void setSelection(ShapeObject shapeobject);

   void setSelectedCells(CellArea cellarea);

   void setSelectionLocal(String string) throws LocalizedException;

   void setSelEndCol(int i) throws LocalizedException;

   void setSelEndRow(int i) throws LocalizedException;

   void setSelStartCol(int i) throws LocalizedException;

   void setSelStartRow(int i) throws LocalizedException;

   void setSheet(int i) throws LocalizedException;

   void setSheetName(int i, String string) throws LocalizedException;

   void setSheetSelected(int i, boolean flag) throws LocalizedException;

   void setShowColHeading(boolean flag);

   void setShowEditBar(boolean flag);

   void setShowEditBarCellRef(boolean flag);

   void setShowFormulas(boolean flag);

   void setShowGridLines(boolean flag);

   void setShowHScrollBar(short i) throws LocalizedException;

   void setShowOutlines(boolean flag);

   void setShowRowHeading(boolean flag);

   void setShowSelections(short i) throws LocalizedException;

   void setShowTabs(short i) throws LocalizedException;

   void setShowTypeMarkers(boolean flag);

   void setShowVScrollBar(short i) throws LocalizedException;

   void setShowZeroValues(boolean flag);

   void setShowFlatHeaders(boolean flag);

   CellRange setTabbedText(int i, int i1, boolean flag, String string) throws LocalizedException;

   void setText(int i, int i1, int i2, String string) throws LocalizedException;

   void setText(int i, int i1, String string) throws LocalizedException;

   void setTextSelection(int i, int i1) throws LocalizedException;

   void setTopLeftHeaderSelected(boolean flag);

   void setTopLeftText(String string) throws LocalizedException;

   void setTopRow(int i) throws LocalizedException;

   void setTopRow(int i, int i1) throws LocalizedException;

   void setViewScale(int i) throws LocalizedException;

   void setWorkbookName(String string);

   void showActiveCell() throws LocalizedException;

   void sort(int i, int i1, int i2, int i3, boolean flag, int[] ai) throws LocalizedException;

   void sort3(int i, int i1, int i2, int i3, boolean flag, int i4, int i5, int i6) throws LocalizedException;

   void splitView(int i, int i1) throws LocalizedException;

   void startEdit(boolean flag, boolean flag1, boolean flag2);

   void startSheetNameEdit();

   void swapWorkbooks(SpreadsheetModel spreadsheetmodel);

   void transactCommit() throws LocalizedException;

   void transactRollback() throws LocalizedException;

   void transactStart() throws LocalizedException;

   int twipsToCharWidth(int i) throws LocalizedException;

   RgbTriplet twipsToRC(int i, int i1);

   void unfreezePanes();

   void write(String string, int i, int i1, int i2, int i3, int i4, int i5, short i6) throws IOException, LocalizedException;

   void write(String string, int i, int i1, int i2, int i3, int i4, int i5, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * Each short-typed write overload has a SaveOptions twin with the same leading parameters.
    * Adding a form to one family without the other leaves the two families uneven. A null first
    * argument is ambiguous between the String and OutputStream forms.
    */
   void write(String string, short i) throws IOException, LocalizedException;

   void write(String string, SaveOptions saveoptions) throws IOException, LocalizedException;

   void write(OutputStream outputstream, short i) throws IOException, LocalizedException;

   void write(OutputStream outputstream, SaveOptions saveoptions) throws IOException, LocalizedException;

   void write(OutputStream outputstream, int i, int i1, int i2, int i3, int i4, int i5, short i6) throws IOException, LocalizedException;

   void write(OutputStream outputstream, int i, int i1, int i2, int i3, int i4, int i5, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * There is only one single-argument writeToBlob, so writeToBlob(null) compiles and selects the
    * SaveOptions form.
    */
   byte[] writeToBlob() throws IOException, LocalizedException;

   byte[] writeToBlob(SaveOptions saveoptions) throws IOException, LocalizedException;

   void writeURL(String string, short i) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, int i, String string1, String string2, short i1) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, int i, String string1, String string2, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   /**
    * writeURL(null, ...) is ambiguous between the URL and String forms of the same arity and must
    * be cast.
    */
   void writeURL(URL url, short i) throws IOException, LocalizedException;

   void writeURL(URL url, SaveOptions saveoptions) throws IOException, LocalizedException;

   void writeURL(String string, int i, int i1, int i2, int i3, int i4, int i5, short i6) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, int i, int i1, int i2, int i3, int i4, int i5, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, int i, String string1, String string2, int i1, int i2, int i3, int i4, int i5, int i6, short i7) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(String string, int i, String string1, String string2, int i1, int i2, int i3, int i4, int i5, int i6, SaveOptions saveoptions) throws MalformedURLException, IOException, LocalizedException;

   void writeURL(URL url, int i, int i1, int i2, int i3, int i4, int i5, short i6) throws IOException, LocalizedException;

   void writeURL(URL url, int i, int i1, int i2, int i3, int i4, int i5, SaveOptions saveoptions) throws IOException, LocalizedException;

   /**
    * Because writeVTF declares Exception, every caller must catch or rethrow Exception. A catch of
    * Exception also absorbs the IOException and LocalizedException listed beside it.
    */
   void writeVTF(OutputStream outputstream, int i) throws IOException, LocalizedException, Exception;

   byte[] writeParametersFileToBlob(short i) throws LocalizedException;

   void writeParametersFile(String string, short i) throws LocalizedException, IOException;

   void writeParametersFile(OutputStream outputstream, short i) throws LocalizedException, IOException;

   /**
    * GenericRecord appears in a throws clause, so it is a Throwable type. Callers handle it
    * alongside LocalizedException.
    */
   void setBookProtection(boolean flag, String string, int flags) throws GenericRecord, LocalizedException;

   boolean isBookProtected();

   boolean isBookPasswordProtected();

   int getBookProtectionFlags();

   boolean isProhibitedBookAction(int flags);

   /**
    * The parameters are ordered as the first cell, then the last cell. The four-argument form
    * declares no checked exception, while the six-argument form can throw ReferenceException.
    */
   CellArea getRange(int row1, int col1, int row2, int col2);

   CellArea getRange(int sheet1, int row1, int col1, int row2, int sheet2, int col2) throws ReferenceException;

   AutoFilter getAutoFilter();

   boolean hasAutoFilter();

   boolean isFiltering();

   void showAllData() throws LocalizedException;

   /**
    * moveSheet and copySheet declare ErrorDefinitions rather than LocalizedException. A caller
    * handling only LocalizedException does not cover these methods.
    */
   void moveSheet(int strTo) throws ErrorDefinitions;

   void moveSheet(int strTo, CellArea area) throws ErrorDefinitions;

   void copySheet(int strTo) throws ErrorDefinitions;

   void copySheet(int strTo, CellArea area) throws ErrorDefinitions;

   Worksheet2 checkSheet(int strSrc) throws ErrorDefinitions;

   CellRange2 getSingleSelectedRange() throws LocalizedException;

   Formula getSelectionFormula() throws LocalizedException;

   boolean isSelectionFormatUsed();

   CellStyle2 getSelectionFormat();

   void setSelectionFormat( CellStyle2 cellStyle);

   void setSelection(Formula formula)throws LocalizedException;

   PivotRange getPivotRangeModel();

   PivotTable getSelectedPivotRange();

     SheetSelection getBookView();

    /**
     * The vertical value comes first. Both parameters are int, so swapping them still compiles and
     * produces no error.
     */
    void setScreenResolution(int vertRes, int horzRes);

    /**
     * This range form uses the same order as getRange: the first corner, then the last. Unlike
     * getHyperlinks(int) above, it declares no checked exception.
     */
    HyperlinkTarget[] getHyperlinks(int row1, int col1, int row2, int col2);

/**
 * Members of an interface are implicitly public and static, so this nested class is reached as
 * SpreadsheetModel.Factory with no enclosing instance. It is the one place shown that names the
 * concrete WorkbookFacade type.
 */
class Factory {

    /**
     *
     * @return new SpreadsheetModel implementation
     */
    public static SpreadsheetModel create() {
        // Each call constructs a new WorkbookFacade and nothing is cached, so two calls never
        // return the same object.
        return new WorkbookFacade();
    }

    /**
     * The private constructor keeps Factory from being instantiated; create is meant to be called
     * statically.
     */
    private Factory() {
    }
}

}
