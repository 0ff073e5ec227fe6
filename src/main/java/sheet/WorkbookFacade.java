/*
 * Exposes a workbook's cells, selection, view settings, print setup, drawing layer, hyperlinks and
 * file input and output as one flat API that implements SpreadsheetModel. Nearly every public
 * method brackets its work with getLock and releaseLock, which both delegate to the BookView2 in
 * view, and many call other public methods of this class while already holding that lock. Work
 * reaches the data by one of two routes: directly on the view's current sheet through sheet() or
 * sheetImpl(), or through the controller's MultiSheetEditor from action(), whose start and getNext
 * loop walks several sheets. Row, column and sheet arguments are checked by SheetRefs or by the
 * check helpers near the end of the class, mostly before the data is touched. Two scratch objects,
 * apiCharBuffer and tempRange, are reused by the text-formatting and single-cell range helpers.
 */
package sheet;

import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.DrawingApiHost;
import app.drawing.ShapeSheet;

import app.paint.ScreenPreferences;

import pivot.PivotTableWrapper;
import pivot.PivotTable;
import pivot.PivotTable2;
import pivot.PivotRange;

import app.binary.EncryptionException;
import app.binary.ReferenceException;
import app.binary.LockGroup;
import app.binary.LocalizedException;
import app.binary.ErrorDefinitions;
import app.binary.ChartData;
import app.binary.ProcessingException;
import app.binary.FormattedNumberBuffer;
import app.binary.ElementBase;
import app.binary.ClipboardException;
import app.binary.ErrorResources;
import app.binary.HttpConnection;
import app.binary.FormatFlag;
import app.binary.FilePrintException;
import app.binary.SheetDeleteException;
import app.binary.CalcContext;

import app.paint.ObjectBounds;

import app.filter.AutoFilter;

import R.Hyperlink;
import R.HyperlinkList;

import view.UndoableChange;
import view.StringTransferable;
import view.TransferFlavor;
import view.ViewErrorTypes;

import resource.ResourceLocator;
import resource.TabbedTextWriter;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements SpreadsheetModel around one view and one controller. getBookModelImpl returns this
 * object itself, and copyAll casts the other model's getBookModelImpl result back to this class so
 * it can reach that model's view.
 */
public class WorkbookFacade implements SpreadsheetModel {

    /**
     * Everything else is reached through this view: locking, the current sheet, the cell
     * selection, the book and both view-info objects. After attach points the view at another
     * book, all of those accessors return that book's objects.
     */
    transient BookView2          view;
    /**
     * Bound to view in the constructor. action() asks it for the MultiSheetEditor that applies
     * edits across sheets, and cell editing, format painting, sheet-tab editing and undo events
     * also go through it.
     */
    transient SheetController    controller;
    /**
     * Set only by setFileName, which then compares it in attachToFileName against the file names
     * of the models on other open books. The read and write methods neither read nor update it.
     */
    transient String             fileName;
    /**
     * Scratch text buffer shared by formatRCNr, getText and the no-argument setPrintArea and
     * setPrintTitles. getAPICharBuffer clears it before handing it out, so each caller turns it
     * into a String before the next user clears it again.
     */
    transient FormattedNumberBuffer           apiCharBuffer    = new FormattedNumberBuffer();
    /**
     * Scratch range shared by activeSheetCellRange, cellRangeOf and rangeFromFormula. Each of them
     * reloads it from the view and replaces its areas before returning its API range, so a range
     * from one call holds only until the next such call.
     */
    transient RangeCopy              tempRange;
    /**
     * Created on first use by getDrawingModelImpl. canEditPaste and editPaste read this field
     * directly, so there it is whatever earlier calls left, which may still be null.
     */
    transient FormControlSheet drawingModel;
    /**
     * Created on first use by getPivotRangeModel, under the lock, and kept for later calls.
     */
    transient PivotTableWrapper                 pivotRangeModel;

    private int                unusedIndex         = -1;
    private int                unusedMarker        = -1;

    /**
     * Passing null makes the three-argument constructor create a new Book with a null lock group.
     */
    public WorkbookFacade() {
        this(null);
    }

    /**
     * A null workbook gets a new Book. A non-null one must be a Book, because the view constructor
     * below casts it.
     */
    public WorkbookFacade(final Workbook workbook) {
        this(workbook, null);
    }

    public WorkbookFacade(Workbook workbook, final LockGroup lockGroup) {
        // A missing workbook is replaced by a new Book built on the given lock group.
        if (workbook == null) {
            workbook = new Book(lockGroup);
        }
        // This facade cannot lock yet because its view does not exist, so the workbook's own lock
        // is held while the view and controller are built and wired, and it is released only after
        // initViews has bound them to this facade.
        workbook.getLock();
        final BookView2 bookView = new BookView2((Book) workbook, null);
        final SheetController controller = new SheetController(bookView);
        // The view and controller point at each other before initViews runs, so both are fully
        // linked by the time the view learns its book model.
        bookView.setController(controller);
        this.initViews(bookView, controller);
        workbook.releaseLock();
    }

    /**
     * Binds this facade to a view and controller. It registers this object as the view's book
     * model, and replaces both scratch objects: a fresh FormattedNumberBuffer over the one from
     * the field initializer, and a tempRange tied to the view's group.
     */
    protected void initViews(final BookView2 view, final SheetController controller) {
        this.view = view;
        this.view.setBookModel(this);
        this.controller = controller;
        this.apiCharBuffer = new FormattedNumberBuffer();
        // tempRange is built on the view's group because the range helpers reload it from this
        // same view through prepareRange before each use.
        this.tempRange = new RangeCopy(view.getGroup());
    }

    @Override
    public void addColPageBreak(final int col) throws LocalizedException {
        // The column is validated before the lock is taken, so a bad index throws without the view
        // ever being locked. Most single-index methods below follow the same order.
        SheetRefs.checkCol(col);
        this.getLock();
        this.sheet().addColPageBreak(col);
        this.releaseLock();
    }

    /**
     * Adds a drawing object of the given type on the current sheet, spanning (x1, y1) to (x2, y2).
     * The try and finally release the lock whether the type check throws or the sheet call
     * returns.
     */
    @Override
    public ShapeObject addObject(final short type, final double x1, final double y1, final double x2, final double y2) throws LocalizedException {
        this.getLock();
        try {
            // Rejects types that ShapeObject does not recognise, and also rejects 7 and 8 even
            // when they are recognised. Type 7 is the one the addPicture overloads create
            // themselves.
            if (!ShapeObject.isValidObjectType(type) || type == 8 || type == 7) {
                throwException((short) 37);
            }
            return this.sheet().addGRObject(type, x1, y1, x2, y2);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Adds a row break at the active row and a column break at the active column, each only when
     * that index is above 0. With the active cell at row 5, column 0, only a row break at 5 is
     * added; at row 0, column 0 nothing is added. The nested calls validate and lock on their own.
     */
    public void addPageBreak() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        if (this.getActiveRow() > 0) {
            this.addRowPageBreak(this.getActiveRow());
        }
        if (this.getActiveCol() > 0) {
            this.addColPageBreak(this.getActiveCol());
        }
        this.releaseLock();
    }

    /**
     * Creates a type-7 object spanning the given corners on the current sheet and hands it the raw
     * image bytes. The two overloads below do the same but set the image from a URL or from a file
     * name.
     */
    public ShapeObject addPicture(final double x1, final double y1, final double x2, final double y2, final byte[] bytes) throws LocalizedException {
        this.getLock();
        final ShapeObject addGRObject = this.sheet().addGRObject((short) 7, x1, y1, x2, y2);
        addGRObject.setImage(bytes);
        this.releaseLock();
        return addGRObject;
    }

    /**
     * The URL is passed to setImageURL in its string form from URL.toString.
     */
    public ShapeObject addPicture(final double x1, final double y1, final double x2, final double y2, final URL url) throws LocalizedException {
        this.getLock();
        final ShapeObject addGRObject = this.sheet().addGRObject((short) 7, x1, y1, x2, y2);
        addGRObject.setImageURL(url.toString());
        this.releaseLock();
        return addGRObject;
    }

    public ShapeObject addPicture(final double x1, final double y1, final double x2, final double y2, final String imageFileName) throws LocalizedException {
        this.getLock();
        final ShapeObject addGRObject = this.sheet().addGRObject((short) 7, x1, y1, x2, y2);
        addGRObject.setImageFileName(imageFileName);
        this.releaseLock();
        return addGRObject;
    }

    /**
     * Throws ProcessingException on every call, whatever the arguments.
     */
    @Override
    public ShapeObject addPolygon(final double x1, final double y1, final double x2, final double y2, final Point[] points, final boolean b) throws ProcessingException {
        throw new ProcessingException();
    }

    @Override
    public void addRowPageBreak(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.sheet().addRowPageBreak(row);
        this.releaseLock();
    }

    /**
     * Hands the bounds to Selection.add. setSelection, by contrast, goes through selectRange,
     * which calls Selection.setSelection.
     */
    public void addSelection(final int row, final int row2, final int col, final int col2) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row, row2, col, col2);
        this.getLock();
        this.selection().add(row, row2, col, col2);
        this.releaseLock();
    }

    /**
     * Adds the shape's implementation to the drawing selection, keeping the selection's current
     * type. An EncryptionException is caught after the lock has been released, and the method then
     * returns normally.
     */
    public void addSelection(final ShapeObject shapeObject) {
        this.getLock();
        try {
            final ShapeSelection shapeSelection = this.drawingSelection();
            shapeSelection.addSelection(shapeObject.getShapeImpl(), shapeSelection.getSelectionType());
            this.releaseLock();
        } catch (EncryptionException ex) {
            this.releaseLock();
        }
    }

    /**
     * Saves the current view info before the view switches to the given book, which must be a
     * Book.
     */
    public void attach(final Workbook workbook) {
        this.getLock();
        this.view.saveViewInfo();
        this.view.attach((Book) workbook);
        this.releaseLock();
    }

    /**
     * Attaches to the book shown by another model rather than to that model itself.
     * attachToFileName uses this overload once it finds a model with a matching file name.
     */
    public void attach(final SpreadsheetModel spreadsheetModel) {
        this.getLock();
        this.view.saveViewInfo();
        this.view.attach((Book) spreadsheetModel.getBook());
        this.releaseLock();
    }

    /**
     * Unlike the other two attach overloads, this one does not save the view info first.
     */
    @Override
    public void attach(final String name) throws LocalizedException {
        this.getLock();
        this.view.attach(name);
        this.releaseLock();
    }

    @Override
    public void autoFreezePanes() throws LocalizedException {
        this.getLock();
        this.view.autoFreezePanes();
        this.releaseLock();
    }

    /**
     * Passes both flags straight to the view's autoSplit.
     */
    public void autoSplitView(final boolean b, final boolean b2) throws LocalizedException {
        this.getLock();
        this.view.autoSplit(b, b2);
        this.releaseLock();
    }

    /**
     * Abandons the current cell edit through the controller; endEdit goes through the controller's
     * endEdit with (true, false) instead.
     */
    public void cancelEdit() {
        this.getLock();
        this.controller().cancelEdit();
        this.releaseLock();
    }

    /**
     * Converts a character width to twips with the column metrics of the active pane's painter,
     * which is requested with the value 32. twipsToCharWidth uses the same painter, with the flag
     * false, for the reverse conversion.
     */
    public int charWidthToTwips(final int charWidth) throws LocalizedException {
        this.getLock();
        final int convertColWidth = this.view.getPainter(this.view.getActivePane(), 32).colMetrics.convertColWidth(charWidth, true);
        this.releaseLock();
        return convertColWidth;
    }

    @Override
    public void checkRecalc() {
        this.getLock();
        this.book().checkRecalc();
        this.releaseLock();
    }

    /**
     * Row and column bounds are checked before locking, and clearType under the lock. A
     * RuntimeException from the clear comes back as a LocalizedException, and the finally block
     * releases the lock on every path.
     */
    public void clearRange(final int row1, final int col1, final int row2, final int col2, final short clearType) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        try {
            // clearType must set at least one of the three low bits and no other bit, so only values 1 to
            // 7 pass. For example 4 passes, while 0 and 8 are both rejected.
            if ((clearType & 0x7) == 0x0 || (clearType & 0xFFFFFFF8) != 0x0) {
                throw new ErrorDefinitions();
            }
            // Clears through the multi-sheet editor with the fixed arguments false, 6 and true.
            // editClear passes 11 and false in those places instead.
            this.action().clearRange(row1, col1, row2, col2, false, (short) 6, clearType, true);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Copies everything from the other model's view into this one. The other model's
     * getBookModelImpl must return a WorkbookFacade, or the cast fails.
     */
    @Override
    public void copyAll(final SpreadsheetModel spreadsheetModel) throws LocalizedException {
        this.getLock();
        this.view.copyAll(((WorkbookFacade) spreadsheetModel.getBookModelImpl()).view);
        this.releaseLock();
    }

    /**
     * Copies this book's content into the given workbook, then pushes this view's BookView info
     * into it. The target must be a Book for the second step.
     */
    public void copyAllToBook(final Workbook workbook) throws LocalizedException {
        this.getLock();
        workbook.copyAll(this.book());
        ((Book) workbook).propagateViewInfo(this.getBookViewInfo());
        this.releaseLock();
    }

    /**
     * Copies numbers from the array into the rectangle on the given sheet. checkSheet rejects any
     * sheet index outside 0 to count-1 while the lock is held.
     */
    @Override
    public void copyDataFromArray(final int sheet, final int row1, final int col1, final int row2, final int col2, final double[][] data) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        this.checkSheet(sheet).copyDataFromArray(row1, col1, row2, col2, data);
        this.releaseLock();
    }

    /**
     * The reverse of copyDataFromArray: fills the array from the rectangle on the given sheet,
     * with the same checks.
     */
    @Override
    public void copyDataToArray(final int sheet, final int row1, final int col1, final int row2, final int col2, final double[][] data) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        this.checkSheet(sheet).copyDataToArray(row1, col1, row2, col2, data);
        this.releaseLock();
    }

    /**
     * Sheet-indexed copy with the default copyFlags of 7.
     */
    public void copyRange(final int srcSheet, final int row1, final int col1, final int row2, final int col2, final SpreadsheetModel spreadsheetModel, final int dstSheet, final int row3, final int col3, final int row4, final int col4) throws LocalizedException {
        this.copyRange(srcSheet, row1, col1, row2, col2, spreadsheetModel, dstSheet, row3, col3, row4, col4, (short) 7);
    }

    /**
     * Copy between the current sheets of two models, with the default copyFlags of 7.
     */
    public void copyRange(final int row1, final int col1, final int row2, final int col2, final SpreadsheetModel spreadsheetModel, final int row3, final int col3, final int row4, final int col4) throws LocalizedException {
        this.copyRange(row1, col1, row2, col2, spreadsheetModel, row3, col3, row4, col4, (short) 7);
    }

    /**
     * The source is (row1, col1)-(row2, col2) on this model's current sheet, and the destination
     * is (row3, col3)-(row4, col4) on the other model's current sheet. Unlike most methods here,
     * the bounds are checked after the lock is taken.
     */
    public void copyRange(final int row1, final int col1, final int row2, final int col2, final SpreadsheetModel spreadsheetModel, final int row3, final int col3, final int row4, final int col4, final short copyFlags) throws LocalizedException {
        this.getLock();
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        SheetRefs.checkRowsAndCols(row3, col3, row4, col4);
        final CellRange2 cellRange2 = new CellRange2(row1, col1, row2, col2);
        final CellRange2 cellRange3 = new CellRange2(row3, col3, row4, col4);
        // A copy within the same model goes through this model's editor instead, and only this
        // model's lock is held.
        if (this == spreadsheetModel) {
            // The editor takes the destination range first and the source range second.
            this.action().copyRange(cellRange3, cellRange2, (short) 6, false, copyFlags);
            this.releaseLock();
            return;
        }
        // For a copy across models both locks are held for the whole copy, this model's first;
        // they are released in the reverse order at the end.
        spreadsheetModel.getLock();
        final Worksheet2 sheetImpl = spreadsheetModel.getBook().getSheet(spreadsheetModel.getSheet());
        // When the low two bits of copyFlags equal 2 and the destination book recalculates automatically,
        // it is recalculated before the copy. For example copyFlags=6 (binary 110) triggers this; the
        // default copyFlags=7 (binary 111) does not.
        if ((copyFlags & 0x3) == 0x2) {
            final Workbook book = sheetImpl.getBook();
            if (book.isAutoRecalc()) {
                book.checkRecalc();
            }
        }
        // The destination sheet carries out the copy, pulling from this model's current sheet.
        // This path passes 15 where the sheet-indexed overload passes 6.
        sheetImpl.copyRange(cellRange3, this.sheet(), cellRange2, null, (short) 15, false, copyFlags, false);
        spreadsheetModel.releaseLock();
        this.releaseLock();
    }

    @Override
    public void copyRange(final int srcSheet, final int row1, final int col1, final int row2, final int col2, final SpreadsheetModel spreadsheetModel, final int dstSheet, final int row3, final int col3, final int row4, final int col4, final short copyFlags) throws LocalizedException {
        // Both models are locked before anything is checked. Each sheet is resolved with
        // checkSheet on its own model, which throws for an index outside that book, and then both
        // rectangles are validated.
        this.getLock();
        spreadsheetModel.getLock();
        final Worksheet2 checkSheet = this.checkSheet(srcSheet);
        final Worksheet2 checkSheet2 = spreadsheetModel.checkSheet(dstSheet);
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        SheetRefs.checkRowsAndCols(row3, col3, row4, col4);
        final CellRange2 cellRange2 = new CellRange2(row1, col1, row2, col2);
        final CellRange2 cellRange3 = new CellRange2(row3, col3, row4, col4);
        if ((copyFlags & 0x3) == 0x2) {
            final Workbook book = checkSheet2.getBook();
            if (book.isAutoRecalc()) {
                book.checkRecalc();
            }
        }
        // As in the other cross-model copy, the destination sheet copies from the source sheet,
        // with the destination range given first.
        checkSheet2.copyRange(cellRange3, checkSheet, cellRange2, null, (short) 6, false, copyFlags, false);
        spreadsheetModel.releaseLock();
        this.releaseLock();
    }

    /**
     * The index must be 0 to count-1, as enforced by checkAutoFillIndex.
     */
    public void deleteAutoFillItems(final int index) throws LocalizedException {
        this.getLock();
        this.checkAutoFillIndex(index);
        this.book().getAutoFiller().deleteItems(index);
        this.releaseLock();
    }

    public void deleteDefinedName(final String name) throws LocalizedException {
        this.getLock();
        this.book().deleteDefinedName(name);
        this.releaseLock();
    }

    @Override
    public void deleteRange(final int row1, final int col1, final int row2, final int col2, final short shiftType) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        SheetRefs.checkShiftType(shiftType);
        this.getLock();
        try {
            this.action().deleteRange(row1, col1, row2, col2, shiftType);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    @Override
    public void deleteSheets(final int start, final int count) throws LocalizedException {
        this.getLock();
        // Sheets start through start+count-1 must all exist. For example start=2, count=3 requires sheets
        // 2, 3 and 4. A count of 0 or less makes the end fall before the start and is rejected.
        this.checkSheets(start, start + count - 1);
        // checkProhibited is called with Integer.MIN_VALUE before the book deletes anything.
        // insertSheets, setNumSheets and setSheetName make the same check before changing the
        // sheet list.
        this.book().checkProhibited(Integer.MIN_VALUE);
        this.book().deleteSheets(start, count);
        this.releaseLock();
    }

    /**
     * Deletes the sheets selected in this facade's book view, passed in as getBookView(). An
     * ErrorDefinitions raised by the book comes back as a SheetDeleteException.
     */
    public void deleteSheet() throws CopyException, SheetErrors, ProtectionErrors {
        this.getLock();
        try {
            this.book().deleteSheet(this.getBookView());
        } catch (ErrorDefinitions ex) {
            throw new SheetDeleteException(ex);
        }
        this.releaseLock();
    }

    /**
     * Deletes the sheets named by the given range instead of those selected in the view, with the
     * same wrapping of ErrorDefinitions.
     */
    public void deleteSheet(final CellArea range) throws CopyException, SheetErrors, ProtectionErrors {
        this.getLock();
        try {
            this.book().deleteSheet(range);
        } catch (ErrorDefinitions ex) {
            throw new SheetDeleteException(ex);
        }
        this.releaseLock();
    }

    /**
     * Copies down within the selection through the editor. Runtime failures come back as
     * LocalizedException, as they do in editCopyRight below.
     */
    public void editCopyDown() throws LocalizedException {
        this.getLock();
        try {
            this.action().copyDown();
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    public void editCopyRight() throws LocalizedException {
        this.getLock();
        try {
            this.action().copyRight();
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * Deletes the single selected area with the given shift, after checking that every sheet the
     * editor walks allows the action. Error 30 means the action is not allowed; error 14 means the
     * selection does not have exactly one area.
     */
    public void editDelete(final short shiftType) throws LocalizedException {
        SheetRefs.checkShiftType(shiftType);
        this.getLock();
        // Shift types 1 and 4 are checked against permission 256, and every other valid type
        // against 512. For example shiftType 4 checks 256, and shiftType 2 checks 512.
        final boolean b = shiftType == 1 || shiftType == 4;
        try {
            if (!this.controller().isAllowedSheetAction(b ? 256 : 512)) {
                throwException((short) 30);
            } else if (this.selection().getAreaCount() != 1) {
                throwException((short) 14);
            } else {
                final CellRange3 areaConst = this.selection().getAreaConst(0);
                this.action().deleteRange(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2(), shiftType);
            }
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * Clears the single selected area, or throws error 14 when there is not exactly one. Unlike
     * clearRange, clearType is not masked here, and the fixed arguments passed are 11 and false.
     */
    public void editClear(final short clearType) throws LocalizedException {
        this.getLock();
        try {
            if (this.selection().getAreaCount() != 1) {
                throwException((short) 14);
            } else {
                final CellRange3 areaConst = this.selection().getAreaConst(0);
                this.action().clearRange(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2(), false, (short) 11, clearType, false);
            }
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * getSingleSheetSelection fills the first and last selected sheet indexes, and the count is
     * last - first + 1. For example, with sheets 2 to 4 selected, three sheets starting at 2 are
     * deleted. The nested deleteSheets call locks again.
     */
    public void editDeleteSheets() throws LocalizedException {
        this.getLock();
        final int[] array = new int[2];
        this.controller().getSingleSheetSelection(array);
        this.deleteSheets(array[0], array[1] - array[0] + 1);
        this.releaseLock();
    }

    /**
     * The mask 0xFFFFFFCF clears bits 4 and 5 (values 16 and 32) before the shift type is checked,
     * and the full insertFlags, with those bits, still reach insertRange. For example 0x21 is
     * checked as shift type 1.
     */
    public void editInsert(final short insertFlags) throws LocalizedException {
        SheetRefs.checkShiftType((short) (insertFlags & 0xFFFFFFCF));
        this.getLock();
        // Shift types 1 and 4 need permission 32, and the other types need 64, on every sheet the
        // editor walks.
        final boolean b = (insertFlags & 0xFFFFFFCF) == 1 || (insertFlags & 0xFFFFFFCF) == 4;
        try {
            if (!this.controller().isAllowedSheetAction(b ? 32 : 64)) {
                throwException((short) 30);
            } else if (this.selection().getAreaCount() != 1) {
                throwException((short) 14);
            } else {
                final CellRange3 areaConst = this.selection().getAreaConst(0);
                this.action().insertRange(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2(), insertFlags);
            }
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * Inserts as many sheets as are selected, at the first selected index, then activates the
     * sheet now at that index. With sheets 1 to 3 selected, three sheets are inserted at 1. Unlike
     * insertSheets, no checkProhibited call is made here.
     */
    public void editInsertSheets() throws LocalizedException {
        this.getLock();
        final int[] array = new int[2];
        this.controller().getSingleSheetSelection(array);
        this.book().insertSheets(array[0], array[1] - array[0] + 1);
        this.setSheet(array[0]);
        this.releaseLock();
    }

    /**
     * Ends the current cell edit through the controller with the arguments (true, false).
     */
    public void endEdit() throws LocalizedException {
        this.getLock();
        this.controller().endEdit(true, false);
        this.releaseLock();
    }

    /**
     * Looks up the text in the language given by the group's UI locale.
     */
    public String errorNumberToText(final short errorCode) throws LocalizedException {
        return this.errorNumberToText(errorCode, this.getBook().getGroup().getUILocale());
    }

    /**
     * Only codes 0 to 106 are accepted; anything else throws ErrorDefinitions before any lookup.
     * No lock is taken.
     */
    public String errorNumberToText(final short errorCode, final int lang) throws LocalizedException {
        if (errorCode < 0 || errorCode > 106) {
            throw new ErrorDefinitions();
        }
        return LocalizedException.getMessage(errorCode, this.getBook().getGroup(), lang);
    }

    @Override
    public void filePrint(final boolean b) throws LocalizedException {
        this.filePrint(b, null);
    }

    /**
     * Chart sheets print through their chart's own view, and a chart sheet without a chart object
     * throws error 21. Any other sheet prints through a SheetPrinter built with preview false.
     * This method takes no lock.
     */
    @Override
    public void filePrint(final boolean b, final Object printTarget) throws LocalizedException {
        final Worksheet worksheet = this.sheetImpl();
        if (worksheet.isChartSheet()) {
            final ChartImpl chartSheetFcChartImpl = worksheet.getChartSheetFcChartImpl();
            if (chartSheetFcChartImpl == null) {
                throw new LocalizedException((short) 21);
            }
            chartSheetFcChartImpl.getChartModel().getChartView().print(b, printTarget);
        } else {
            try {
                new SheetPrinter(this.view, false, printTarget).filePrint(b);
            } catch (FilePrintException ex) {
                throw new LocalizedException(ex);
            }
        }
    }

    /**
     * Throws ProcessingException on every call, as does the overload below.
     */
    public void printObject(final ShapeObject shapeObject, final boolean b) throws ProcessingException {
        throw new ProcessingException();
    }

    public void printObject(final ShapeObject shapeObject, final boolean b, final Object printTarget) throws ProcessingException {
        throw new ProcessingException();
    }

    /**
     * Uses the same SheetPrinter route as filePrint, with preview true and no print target. It
     * does not test for a chart sheet.
     */
    public void filePrintPreview() throws LocalizedException {
        try {
            new SheetPrinter(this.view, true, null).filePrint(false);
        } catch (FilePrintException ex) {
            throw new LocalizedException(ex);
        }
    }

    /**
     * Searches from the current selection with the flags (false, false). findFirst passes (true,
     * false) and findNext passes (false, true). A match moves the active cell through showMatch.
     */
    public CellSearchIterator find(final String pattern, final int flags) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final CellSearchIterator find = this.showMatch(new CellSearchIterator(this.selection()).find(pattern, flags, false, false));
        this.releaseLock();
        return find;
    }

    /**
     * Row and column bounds are checked before locking and the sheet span after it. Sheets sheet1
     * to sheet2 are searched over the same rectangle, with the first-match flag set.
     */
    public CellSearchIterator findFirst(final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2, final String pattern, final int flags) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        this.checkSheets(sheet1, sheet2);
        final CellSearchIterator find = this.showMatch(new CellSearchIterator(this.bookImpl(), sheet1, row1, col1, sheet2, row2, col2).find(pattern, flags, true, false));
        this.releaseLock();
        return find;
    }

    public CellSearchIterator findFirst(final String pattern, final int flags) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final CellSearchIterator find = this.showMatch(new CellSearchIterator(this.selection()).find(pattern, flags, true, false));
        this.releaseLock();
        return find;
    }

    /**
     * Keeps the search on the current sheet by passing getSheet() as both the first and the last
     * sheet.
     */
    public CellSearchIterator findFirst(final int row1, final int col1, final int row2, final int col2, final String pattern, final int flags) throws LocalizedException {
        this.getLock();
        final CellSearchIterator firstFirst = this.findFirst(this.getSheet(), row1, col1, this.getSheet(), row2, col2, pattern, flags);
        this.releaseLock();
        return firstFirst;
    }

    /**
     * Continues from the given iterator's own position and does not check the selection.
     */
    public CellSearchIterator findNext(final String pattern, final int flags, final CellSearchIterator cellSearchIterator) {
        this.getLock();
        final CellSearchIterator cellSearchIterator2 = this.showMatch(cellSearchIterator.find(pattern, flags, false, true));
        this.releaseLock();
        return cellSearchIterator2;
    }

    /**
     * Builds a fresh iterator on the selection for each call, so it keeps no state between calls
     * apart from the active cell that showMatch moves.
     */
    public CellSearchIterator findNext(final String pattern, final int flags) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final CellSearchIterator find = this.showMatch(new CellSearchIterator(this.selection()).find(pattern, flags, false, true));
        this.releaseLock();
        return find;
    }

    // A match becomes the view's active cell, on the sheet it was found on.
    private CellSearchIterator showMatch(final CellSearchIterator found) {
        if (found != null) {
            this.view.setSheet(found.currentSheet);
            this.selection().setActiveCell(found.currentRow, found.currentCol);
        }
        return found;
    }

    @Override
    public void flushModifiedEvents() {
        this.getLock();
        this.view.flushModifiedEvents();
        this.releaseLock();
    }

    /**
     * Formats the cell reference into the shared buffer, with the row and the column both absolute
     * or both relative as isAbs says, and copies it out as a String before releasing the lock.
     */
    public String formatRCNr(final int row, final int col, final boolean isAbs) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final FormattedNumberBuffer apiCharBuffer = this.getAPICharBuffer();
        SheetRefs.formatRCNr(row, col, isAbs, isAbs, apiCharBuffer);
        final String string = apiCharBuffer.toString();
        this.releaseLock();
        return string;
    }

    /**
     * Evaluates the formula relative to the active cell, with the locale info from
     * getBasicLocaleInfo(536870912). A null result throws ElementBase, and a result that is not a
     * reference throws error 7. The finally block releases the lock on every path.
     */
    public CellRange formulaToRangeRef(final String formula) throws LocalizedException {
        this.getLock();
        try {
            final Book book = this.bookImpl();
            final CellValue evaluate = book.m_cache.getCalcEngine().evaluate(formula, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), false, book.getGroup().getBasicLocaleInfo(536870912));
            if (evaluate == null) {
                throw new ElementBase();
            }
            final CellRange rangeRef = evaluate.getRangeRef();
            if (rangeRef == null) {
                throw new LocalizedException((short) 7);
            }
            return rangeRef;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same evaluation as formulaToRangeRef, but with getBasicLocaleInfo() called with no argument.
     * Each "Local" method in this class differs from its partner in this same way.
     */
    public CellRange formulaToRangeRefLocal(final String formula) throws LocalizedException {
        this.getLock();
        final Book book = this.bookImpl();
        final CellValue evaluate = book.m_cache.getCalcEngine().evaluate(formula, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), false, book.getGroup().getBasicLocaleInfo());
        if (evaluate == null) {
            throw new ElementBase();
        }
        final CellRange rangeRef = evaluate.getRangeRef();
        if (rangeRef == null) {
            throw new LocalizedException((short) 7);
        }
        this.releaseLock();
        return rangeRef;
    }

    @Override
    public void freezePanes(final int topRow, final int leftCol, final int rowCount, final int colCount, final boolean withSplit) throws LocalizedException {
        this.getLock();
        // The row count may go up to 1073741824 and the column count up to 32768. A negative start
        // or count throws error 7.
        if (topRow < 0 || rowCount < 0 || rowCount > 1073741824 || leftCol < 0 || colCount < 0 || colCount > 32768) {
            throwException((short) 7);
        }
        // When both counts are 0 or less the view is unfrozen and topRow and leftCol are ignored.
        // For example rowCount=0 and colCount=0 unfreezes whatever start values are given.
        if (rowCount <= 0 && colCount <= 0) {
            this.view.unfreeze();
        } else {
            // A non-zero count freezes from the given start; a zero count keeps the current top
            // row or left column and passes 0 as that end. For example topRow=5 and rowCount=3 passes start
            // row 5 and end row 8.
            this.view.setFrozen((rowCount != 0) ? topRow : this.sheetViewInfo().getTopRowInActivePane(), (colCount != 0) ? leftCol : this.sheetViewInfo().getLeftColInActivePane(), (rowCount != 0) ? (rowCount + topRow) : 0, (colCount != 0) ? (colCount + leftCol) : 0, withSplit);
        }
        this.releaseLock();
    }

    /**
     * Packs the active pane, row and column into an RgbTriplet. An empty selection throws
     * CopyException first.
     */
    @Override
    public RgbTriplet getActiveCell() throws CopyException {
        this.getLock();
        this.checkActiveSelection();
        final RgbTriplet cell = new RgbTriplet(this.getActivePane(), this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
        return cell;
    }

    public CellArea getActiveCellEx() throws CopyException {
        return this.getActiveCellEx(null);
    }

    /**
     * Converts the given CellArea with RangeCopy.fromAPI, lets getActiveCellImpl fill it with the
     * active cell, and returns it in its API form.
     */
    public CellArea getActiveCellEx(final CellArea cellArea) throws CopyException {
        this.getLock();
        final AutoFilterRange rangeAPI = this.getActiveCellImpl(RangeCopy.fromAPI(cellArea)).getRangeAPI();
        this.releaseLock();
        return rangeAPI;
    }

    /**
     * Creates a RangeCopy on the view's group when none is given, then lets the view fill it with
     * the flags (false, true, false, true). getSelectedRangeImpl copies the whole selection
     * instead.
     */
    public RangeCopy getActiveCellImpl(RangeCopy rangeCopy) throws CopyException {
        this.getLock();
        this.checkActiveSelection();
        if (rangeCopy == null) {
            rangeCopy = new RangeCopy(this.view.getGroup());
        }
        this.view.prepareRange(rangeCopy, false, true, false, true);
        this.releaseLock();
        return rangeCopy;
    }

    /**
     * Many methods here call getActiveCol, getActivePane and getActiveRow while already holding
     * the lock; each call takes the lock and releases it again inside that hold.
     */
    @Override
    public int getActiveCol() {
        this.getLock();
        final int activeCol = this.view.getActiveCol();
        this.releaseLock();
        return activeCol;
    }

    @Override
    public int getActivePane() {
        this.getLock();
        final int activePane = this.view.getActivePane();
        this.releaseLock();
        return activePane;
    }

    @Override
    public int getActiveRow() {
        this.getLock();
        final int activeRow = this.view.getActiveRow();
        this.releaseLock();
        return activeRow;
    }

    /**
     * The application name belongs to the view's group rather than to this book.
     */
    public String getApplicationName() {
        this.getLock();
        final String applicationName = this.view.getGroup().getApplicationName();
        this.releaseLock();
        return applicationName;
    }

    public String getAutoFillItems(final int index) throws LocalizedException {
        this.getLock();
        this.checkAutoFillIndex(index);
        final String items = this.book().getAutoFiller().getItems(index);
        this.releaseLock();
        return items;
    }

    public int getAutoFillItemsCount() {
        this.getLock();
        final int size = this.book().getAutoFiller().getSize();
        this.releaseLock();
        return size;
    }

    /**
     * Takes no lock. It returns the view's current book, which changes after attach.
     */
    @Override
    public Workbook getBook() {
        return this.view.getBook();
    }

    @Override
    public SpreadsheetModel getBookModelImpl() {
        return this;
    }

    @Override
    public BookView getBookViewInfo() {
        this.getLock();
        final BookView bookViewInfo = this.view.getBookViewInfo();
        this.releaseLock();
        return bookViewInfo;
    }

    /**
     * Builds the format a cell shows. The cell's own style comes from getTmpFormat, conditional
     * formats for that cell are applied on top, and the result is loaded into a new CellFormat
     * bound to the sheet. The sheet must be a Worksheet for the cast.
     */
    public CellFormat getAppliedCellFormat(final int sheetIndex, final int row, final int col) throws LocalizedException {
        this.getLock();
        final Worksheet2 sheet = this.book().getSheet(sheetIndex);
        final FormattedCell cell = sheet.getCell(row, col);
        final CellStyle tmpFormat = sheet.getTmpFormat(cell, row, col, 0);
        final CellStyle applyConditionalFormats = ((Worksheet) sheet).applyConditionalFormats(cell, row, col, tmpFormat);
        final CellFormat cellFormat = new CellFormat(this.bookImpl());
        cellFormat.setSheet((Worksheet) sheet);
        cellFormat.loadFormat(applyConditionalFormats, true);
        this.releaseLock();
        return cellFormat;
    }

    /**
     * Fills the given format from the editor's selected cells. A LocalizedException is caught
     * after the lock has been released, and the method then returns normally.
     */
    public void getCellFormat(final CellFormat cellFormat) {
        this.getLock();
        try {
            cellFormat.getCellFormats(this.action());
            this.releaseLock();
        } catch (LocalizedException ex) {
            this.releaseLock();
        }
    }

    public void getCellFormat(final CellFormat cellFormat, final int row1, final int col1, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        cellFormat.getCellFormats(this.sheetImpl(), row1, col1, row2, col2);
        this.releaseLock();
    }

    public void getCellFormat(final CellFormat cellFormat, final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        cellFormat.getCellFormats(this.book(), sheet1, row1, col1, sheet2, row2, col2);
        this.releaseLock();
    }

    /**
     * Returns null instead of throwing when the CellFormat cannot be built from the editor. The
     * lock is taken inside the try, and the catch releases it.
     */
    @Override
    public CellFormat getCellFormat() {
        try {
            this.getLock();
            final CellFormat cellFormat = new CellFormat(this.action());
            this.releaseLock();
            return cellFormat;
        } catch (LocalizedException ex) {
            this.releaseLock();
            return null;
        }
    }

    public CellFormat getCellFormat(final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        final CellFormat cellFormat = this.book().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
        this.releaseLock();
        return cellFormat;
    }

    /**
     * Uses the current sheet's number as both the first and the last sheet of the book-level
     * lookup.
     */
    public CellFormat getCellFormat(final int row1, final int col1, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        final int sheetNumber = this.sheet().getSheetNumber();
        final CellFormat cellFormat = this.book().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2, col2);
        this.releaseLock();
        return cellFormat;
    }

    /**
     * Returns the text of the active cell on the current sheet. checkSelection throws
     * CopyException when no area is selected.
     */
    @Override
    public String getCellText() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final String text = this.sheet().getText(this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
        return text;
    }

    /**
     * getClip and getClipValues differ only in the flag they pass to getSelectionClipText: false
     * here and true there.
     */
    public String getClip() throws LocalizedException {
        return this.getSelectionClipText(false);
    }

    public String getClipValues() throws LocalizedException {
        return this.getSelectionClipText(true);
    }

    /**
     * Same value as getActiveCol, but it throws CopyException when nothing is selected.
     */
    public int getCol() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final int activeCol = this.getActiveCol();
        this.releaseLock();
        return activeCol;
    }

    public int getColOutlineLevel(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        final int colOutlineLevel = this.sheet().getColOutlineLevel(col);
        this.releaseLock();
        return colOutlineLevel;
    }

    public String getColText(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        final String colText = this.sheet().getColText(col);
        this.releaseLock();
        return colText;
    }

    public int getColWidth(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        final int colWidth = this.sheet().getColWidth(col);
        this.releaseLock();
        return colWidth;
    }

    /**
     * Returns the stored width as is when the book keeps widths in twips. Otherwise the stored
     * character width is converted with charWidthToTwips, using the active pane's metrics.
     */
    public int getColWidthTwips(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        int convertColWidth = this.sheet().getColWidth(col);
        if (!this.book().isColWidthInTwips()) {
            convertColWidth = this.charWidthToTwips(convertColWidth);
        }
        this.releaseLock();
        return convertColWidth;
    }

    public short getColWidthUnits() {
        this.getLock();
        final short colWidthUnits = this.book().getColWidthUnits();
        this.releaseLock();
        return colWidthUnits;
    }

    /**
     * Copies only the first getSize() entries of getObjects() into an array of exactly that
     * length, so the result has one element per area.
     */
    private CellRange3[] toAreaArray(final CellRange2.Array areas) {
        final int size = areas.getSize();
        final CellRange3[] array2 = new CellRange3[size];
        System.arraycopy(areas.getObjects(), 0, array2, 0, size);
        return array2;
    }

    /**
     * Collects the conditional formats that cover all selected areas of the current sheet.
     */
    public ConditionalFormat[] getConditionalFormats() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final ConditionalFormat[] conditionalFormats = this.sheet().getConditionalFormats(this.toAreaArray(this.selection().getAreas()));
        this.releaseLock();
        return conditionalFormats;
    }

    @Override
    public int getDefaultColWidth() {
        this.getLock();
        final int defaultColWidth = this.sheet().getDefaultColWidth();
        this.releaseLock();
        return defaultColWidth;
    }

    /**
     * These three getters read fields of the book's default font. setDefaultFontName and
     * setDefaultFontSize use them to keep the other two values when they change one.
     */
    public String getDefaultFontName() {
        this.getLock();
        final String m_name = this.book().getDefaultFont().m_name;
        this.releaseLock();
        return m_name;
    }

    public int getDefaultFontSize() {
        this.getLock();
        final int m_nHeight = this.book().getDefaultFont().m_nHeight;
        this.releaseLock();
        return m_nHeight;
    }

    public int getDefaultFontCharSet() {
        this.getLock();
        final int m_iCharSet = this.book().getDefaultFont().m_iCharSet;
        this.releaseLock();
        return m_iCharSet;
    }

    public int getDefaultRowHeight() {
        this.getLock();
        final int defaultRowHeight = this.sheet().getDefaultRowHeight();
        this.releaseLock();
        return defaultRowHeight;
    }

    /**
     * The name is resolved relative to the active cell.
     */
    @Override
    public String getDefinedName(final String name) throws LocalizedException {
        this.getLock();
        final String definedName = this.book().getDefinedName(name, this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
        return definedName;
    }

    @Override
    public String getDefinedName(final int index) throws LocalizedException {
        this.getLock();
        // Indexes are 1-based: index 1 reads the book's entry 0, and 0 or anything above the count
        // throws ErrorDefinitions.
        if (index <= 0 || index > this.book().getDefinedNameCount()) {
            throw new ErrorDefinitions();
        }
        final DefinedName definedName = this.bookImpl().getDefinedName(index - 1);
        String s = definedName.getName();
        final Worksheet m_sheet = definedName.m_sheet;
        // A name scoped to a sheet comes back prefixed with that sheet's name and "!", for example
        // Sheet2!Total; a book-level name comes back bare.
        if (m_sheet != null) {
            s = m_sheet.getName() + "!" + s;
        }
        this.releaseLock();
        return s;
    }

    @Override
    public int getDefinedNameCount() {
        this.getLock();
        final int definedNameCount = this.book().getDefinedNameCount();
        this.releaseLock();
        return definedNameCount;
    }

    /**
     * Returns the formula text of the named definition, not the name, laid out at the active cell
     * with the default locale info. An unknown name throws error 6.
     */
    @Override
    public String getDefinedNameLocal(final String name) throws LocalizedException {
        this.getLock();
        final DefinedName definedName = this.bookImpl().findDefinedName(name);
        if (definedName == null) {
            throw new LocalizedException((short) 6);
        }
        final String formula = definedName.getFormula(this.bookImpl(), this.getActiveRow(), this.getActiveCol(), this.bookImpl().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return formula;
    }

    /**
     * Creates the drawing model if needed and casts its API object to DrawingHost2.
     */
    public DrawingHost2 getDrawing() {
        this.getLock();
        final DrawingHost2 api = (DrawingHost2) this.getDrawingModelImpl().getAPI();
        this.releaseLock();
        return api;
    }

    /**
     * Reads the entry through a one-cell range built in tempRange on the current sheet.
     */
    public String getEntry(final int row, final int col) throws CopyException, LocalizedException {
        this.getLock();
        final String entry = this.getCellEntry(this.sheet(), row, col);
        this.releaseLock();
        return entry;
    }

    /**
     * Reads the entry of the view's active cell range.
     */
    public String getEntry() throws CopyException, LocalizedException {
        this.getLock();
        final String entry = this.view.getActiveCellRange().getEntry();
        this.releaseLock();
        return entry;
    }

    public String getEntry(final int sheet, final int row, final int col) throws CopyException, LocalizedException {
        this.getLock();
        final String entry = this.getCellEntry(this.checkSheet(sheet), row, col);
        this.releaseLock();
        return entry;
    }

    /**
     * Reads the entry of the range the formula evaluates to, built in tempRange by
     * rangeFromFormula.
     */
    public String getEntry(final String formula) throws CopyException, SheetErrors, LocalizedException {
        this.getLock();
        final String entry = this.rangeFromFormula(formula).getEntry();
        this.releaseLock();
        return entry;
    }

    /**
     * Takes no lock; it returns the name last given to setFileName.
     */
    @Override
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Requires the book group's lock to be held already, throwing error 47 otherwise, and takes no
     * lock of its own. Iteration starts with a new ViewBuffer that getNextNumberFormat advances.
     */
    public ViewBuffer getFirstNumberFormat() throws LocalizedException {
        if (!this.hasGroupLock()) {
            throwException((short) 47);
        }
        return this.getNextNumberFormat(new ViewBuffer(this.view));
    }

    public ShapeObject getFirstObject() {
        this.getLock();
        final ShapeObject firstGRObject = this.sheet().getFirstGRObject();
        this.releaseLock();
        return firstGRObject;
    }

    /**
     * getFixedCol and getFixedRow return the first frozen column and row; getFixedCols and
     * getFixedRows return the counts. All four read the current sheet's view info, which
     * setFixedCols and setFixedRows write.
     */
    public int getFixedCol() {
        this.getLock();
        final int fixedCol1 = this.sheetViewInfo().getFixedCol1();
        this.releaseLock();
        return fixedCol1;
    }

    public int getFixedCols() {
        this.getLock();
        final int fixedCols = this.sheetViewInfo().getFixedCols();
        this.releaseLock();
        return fixedCols;
    }

    public int getFixedRow() {
        this.getLock();
        final int fixedRow1 = this.sheetViewInfo().getFixedRow1();
        this.releaseLock();
        return fixedRow1;
    }

    public int getFixedRows() {
        this.getLock();
        final int fixedRows = this.sheetViewInfo().getFixedRows();
        this.releaseLock();
        return fixedRows;
    }

    public String getFormattedText(final int row, final int col) throws LocalizedException {
        this.getLock();
        final String text = this.formattedTextOf(this.sheet(), row, col);
        this.releaseLock();
        return text;
    }

    /**
     * The sheet index is checked with checkSheet, and formattedTextOf then checks the cell
     * position.
     */
    public String getFormattedText(final int sheet, final int row, final int col) throws LocalizedException {
        this.getLock();
        final String text = this.formattedTextOf(this.checkSheet(sheet), row, col);
        this.releaseLock();
        return text;
    }

    @Override
    public String getFormattedText() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final String text = this.formattedTextOf(this.sheet(), this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
        return text;
    }

    /**
     * Returns the active cell's formula text using getBasicLocaleInfo(536870912). An empty
     * selection throws CopyException.
     */
    @Override
    public String getFormula() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final String formula = this.sheetImpl().getFormula(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
        return formula;
    }

    public String getFormula(final int row, final int col) throws LocalizedException {
        this.getLock();
        final String formula = this.formulaOf(this.sheet(), row, col, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
        return formula;
    }

    /**
     * Sheet-indexed variant; the index goes through checkSheet and the cell position through
     * formulaOf.
     */
    public String getFormula(final int sheet, final int row, final int col) throws LocalizedException {
        this.getLock();
        final String formula = this.formulaOf(this.checkSheet(sheet), row, col, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
        return formula;
    }

    /**
     * The Local formula getters differ from the others only in calling getBasicLocaleInfo() with
     * no argument.
     */
    public String getFormulaLocal(final int row, final int col) throws LocalizedException {
        this.getLock();
        final String formula = this.formulaOf(this.sheet(), row, col, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return formula;
    }

    public String getFormulaLocal(final int sheet, final int row, final int col) throws LocalizedException {
        this.getLock();
        final String formula = this.formulaOf(this.checkSheet(sheet), row, col, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return formula;
    }

    @Override
    public String getFormulaLocal() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final String formula = this.sheetImpl().getFormula(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return formula;
    }

    /**
     * Returns the name of the group the book belongs to.
     */
    public String getGroup() {
        this.getLock();
        final String groupName = this.book().getGroupName();
        this.releaseLock();
        return groupName;
    }

    public int getHeaderHeight() {
        this.getLock();
        final int headerHeight = this.sheet().getHeaderHeight();
        this.releaseLock();
        return headerHeight;
    }

    public int getHeaderWidth() {
        this.getLock();
        final int headerWidth = this.sheet().getHeaderWidth();
        this.releaseLock();
        return headerWidth;
    }

    public int getIterationMax() {
        this.getLock();
        final int iterationMax = this.book().getIterationMax();
        this.releaseLock();
        return iterationMax;
    }

    public double getIterationMaxChange() {
        this.getLock();
        final double iterationMaxChange = this.book().getIterationMaxChange();
        this.releaseLock();
        return iterationMaxChange;
    }

    public int getLastCol() {
        this.getLock();
        final int lastCol = this.sheet().getLastCol();
        this.releaseLock();
        return lastCol;
    }

    /**
     * The row is validated before locking; the answer comes from the current sheet.
     */
    public int getLastColForRow(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final int lastColForRow = this.sheet().getLastColForRow(row);
        this.releaseLock();
        return lastColForRow;
    }

    public int getLastRow() {
        this.getLock();
        final int lastRow = this.sheet().getLastRow();
        this.releaseLock();
        return lastRow;
    }

    @Override
    public int getLeftCol() throws LocalizedException {
        this.getLock();
        final int leftCol = this.view.getLeftCol();
        this.releaseLock();
        return leftCol;
    }

    /**
     * checkPane rejects panes outside 0 to 3 and panes that are not visible.
     */
    @Override
    public int getLeftCol(final int pane) throws LocalizedException {
        this.getLock();
        this.checkPane(pane);
        final int leftCol = this.view.getLeftCol(pane);
        this.releaseLock();
        return leftCol;
    }

    /**
     * Delegates to the view's lock. Each method here that takes it releases it once with
     * releaseLock.
     */
    @Override
    public void getLock() {
        this.view.getLock();
    }

    /**
     * The min and max getters read the current sheet's view info. setMaxCol and setMaxRow check
     * new values against the current minimums.
     */
    public int getMaxCol() {
        this.getLock();
        final int maxCol = this.sheetViewInfo().getMaxCol();
        this.releaseLock();
        return maxCol;
    }

    public int getMaxRow() {
        this.getLock();
        final int maxRow = this.sheetViewInfo().getMaxRow();
        this.releaseLock();
        return maxRow;
    }

    public int getMinCol() {
        this.getLock();
        final int minCol = this.sheetViewInfo().getMinCol();
        this.releaseLock();
        return minCol;
    }

    public int getMinRow() {
        this.getLock();
        final int minRow = this.sheetViewInfo().getMinRow();
        this.releaseLock();
        return minRow;
    }

    @Override
    public short getMode() {
        this.getLock();
        // The call still creates the drawing model when it does not exist yet, because
        // getDrawingModelImpl builds it on first use.
        this.getDrawingModelImpl().getDrawingModeShape();
        // The drawing mode shape is queried, but the reported mode is always 6.
        final int n = 6;
        this.releaseLock();
        return (short) n;
    }

    /**
     * Reads the column breaks in the current sheet's print setup, starting from the given column.
     */
    public int getNextColPageBreak(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        final int nextBreak = this.printInfo().getColBreaks().getNextBreak(col);
        this.releaseLock();
        return nextBreak;
    }

    /**
     * Pre-increments viewBuffer.m_nIndex and skips hidden formats. The first visible format fills
     * m_eType and the same buffer is returned; running off the end returns null. For example, with
     * formats 0 to 4, format 2 hidden and the index at 1, the call returns the buffer at index 3.
     */
    public ViewBuffer getNextNumberFormat(final ViewBuffer viewBuffer) throws LocalizedException {
        if (!this.hasGroupLock()) {
            throwException((short) 47);
        }
        while (++viewBuffer.m_nIndex < this.bookImpl().getValueFormatCount()) {
            final FormatFlag valueFormat = this.bookImpl().getValueFormat(viewBuffer.m_nIndex);
            // The format at the same index is fetched a second time for the hidden test.
            if (!this.bookImpl().getValueFormat(viewBuffer.m_nIndex).isHidden()) {
                viewBuffer.m_eType = valueFormat.getType();
                return viewBuffer;
            }
        }
        return null;
    }

    public ReadResult getReadResults() {
        this.getLock();
        final ReadResult readResults = this.bookImpl().getReadResults();
        this.releaseLock();
        return readResults;
    }

    public int getNextRowPageBreak(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final int nextBreak = this.printInfo().getRowBreaks().getNextBreak(row);
        this.releaseLock();
        return nextBreak;
    }

    /**
     * Checks the cell before locking and the sheet index under the lock. The sheet must be a
     * Worksheet for the cast, and getNumber receives true.
     */
    public double getNumber(final int sheet, final int row, final int col) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final double number = ((Worksheet) this.checkSheet(sheet)).getNumber(row, col, true);
        this.releaseLock();
        return number;
    }

    @Override
    public double getNumber(final int row, final int col) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final double number = this.sheetImpl().getNumber(row, col, true);
        this.releaseLock();
        return number;
    }

    @Override
    public double getNumber() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final double number = this.sheetImpl().getNumber(this.getActiveRow(), this.getActiveCol(), true);
        this.releaseLock();
        return number;
    }

    /**
     * Counts the sheets in the book.
     */
    public int getNumSheets() {
        this.getLock();
        final int sheetCount = this.book().getSheetCount();
        this.releaseLock();
        return sheetCount;
    }

    /**
     * Looks the drawing object up on the current sheet, by name here and by index in the next
     * overload.
     */
    public ShapeObject getObject(final String name) {
        this.getLock();
        final ShapeObject grObject = this.sheet().getGRObject(name);
        this.releaseLock();
        return grObject;
    }

    public ShapeObject getObject(final int index) {
        this.getLock();
        final ShapeObject grObject = this.sheet().getGRObject(index);
        this.releaseLock();
        return grObject;
    }

    /**
     * setPaletteRGB applies the same offset, so a colour written at index i reads back at index i.
     */
    @Override
    public int getPaletteRGB(final int index) throws LocalizedException {
        this.getLock();
        // API palette indexes are offset by 8, so index=3 reads palette entry 11.
        final int rgb = this.bookImpl().getPalette().getRGB(8 + index);
        this.releaseLock();
        return rgb;
    }

    /**
     * Always reports 0, the only value setPolyEditMode accepts.
     */
    public short getPolyEditMode() {
        this.getLock();
        final int n = 0;
        this.releaseLock();
        return (short) n;
    }

    /**
     * Returns the current sheet's print area as text, using getBasicLocaleInfo(536870912).
     */
    public String getPrintArea() throws LocalizedException {
        this.getLock();
        final String printArea = this.bookImpl().getPrintArea(this.sheetImpl(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
        return printArea;
    }

    @Override
    public String getPrintAreaLocal() throws LocalizedException {
        this.getLock();
        final String printArea = this.bookImpl().getPrintArea(this.sheetImpl(), this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return printArea;
    }

    /**
     * The print getters and setters from here on act on printInfo(), the PrintSetup of whichever
     * sheet the view currently shows.
     */
    @Override
    public double getPrintBottomMargin() {
        this.getLock();
        final double bottomMargin = this.printInfo().getBottomMargin();
        this.releaseLock();
        return bottomMargin;
    }

    @Override
    public String getPrintFooter() {
        this.getLock();
        final String footer = this.printInfo().getFooter();
        this.releaseLock();
        return footer;
    }

    @Override
    public double getPrintFooterMargin() {
        this.getLock();
        final double footerMargin = this.printInfo().getFooterMargin();
        this.releaseLock();
        return footerMargin;
    }

    @Override
    public String getPrintHeader() {
        this.getLock();
        final String header = this.printInfo().getHeader();
        this.releaseLock();
        return header;
    }

    @Override
    public double getPrintHeaderMargin() {
        this.getLock();
        final double headerMargin = this.printInfo().getHeaderMargin();
        this.releaseLock();
        return headerMargin;
    }

    @Override
    public double getPrintLeftMargin() {
        this.getLock();
        final double leftMargin = this.printInfo().getLeftMargin();
        this.releaseLock();
        return leftMargin;
    }

    @Override
    public int getPrintNumberOfCopies() {
        this.getLock();
        final int numCopies = this.printInfo().getNumCopies();
        this.releaseLock();
        return numCopies;
    }

    @Override
    public short getPrintPaperSize() {
        this.getLock();
        final short paperSize = this.printInfo().getPaperSize();
        this.releaseLock();
        return paperSize;
    }

    public int getPrintPaperHeight() {
        this.getLock();
        final int paperHeight = this.printInfo().getPaperHeight();
        this.releaseLock();
        return paperHeight;
    }

    public int getPrintPaperWidth() {
        this.getLock();
        final int paperWidth = this.printInfo().getPaperWidth();
        this.releaseLock();
        return paperWidth;
    }

    @Override
    public double getPrintRightMargin() {
        this.getLock();
        final double rightMargin = this.printInfo().getRightMargin();
        this.releaseLock();
        return rightMargin;
    }

    @Override
    public int getPrintScale() {
        this.getLock();
        final int scale = this.printInfo().getScale();
        this.releaseLock();
        return scale;
    }

    /**
     * Horizontal fitting is stored as fitWidth, and vertical fitting (getPrintScaleFitVPages) as
     * fitHeight.
     */
    public int getPrintScaleFitHPages() {
        this.getLock();
        final int fitWidth = this.printInfo().getFitWidth();
        this.releaseLock();
        return fitWidth;
    }

    public int getPrintScaleFitVPages() {
        this.getLock();
        final int fitHeight = this.printInfo().getFitHeight();
        this.releaseLock();
        return fitHeight;
    }

    public int getPrintStartPageNumber() {
        this.getLock();
        final int startPageNumber = this.printInfo().getStartPageNumber();
        this.releaseLock();
        return startPageNumber;
    }

    /**
     * Stores the start page number in the current sheet's print setup as given.
     */
    public void setPrintStartPageNumber(final int startPageNumber) throws LocalizedException {
        this.getLock();
        this.printInfo().setStartPageNumber(startPageNumber);
        this.releaseLock();
    }

    /**
     * Returns the current sheet's print titles as text, using getBasicLocaleInfo(536870912).
     */
    public String getPrintTitles() throws LocalizedException {
        this.getLock();
        final String printTitles = this.bookImpl().getPrintTitles(this.sheetImpl(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
        return printTitles;
    }

    @Override
    public String getPrintTitlesLocal() throws LocalizedException {
        this.getLock();
        final String printTitles = this.bookImpl().getPrintTitles(this.sheetImpl(), this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
        return printTitles;
    }

    @Override
    public double getPrintTopMargin() {
        this.getLock();
        final double topMargin = this.printInfo().getTopMargin();
        this.releaseLock();
        return topMargin;
    }

    /**
     * Same value as getActiveRow, but it throws CopyException when nothing is selected.
     */
    public int getRow() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final int activeRow = this.getActiveRow();
        this.releaseLock();
        return activeRow;
    }

    public int getRowHeight(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final Worksheet worksheet = this.sheetImpl();
        // For a row inside the sheet's autofitFirstRow to autofitLastRow band, the active pane's
        // painter is fetched with 40 before the height is read; rows outside the band skip this.
        // For example, with a band of 10 to 20, row 15 fetches the painter and row 25 does not.
        if (row >= worksheet.autofitFirstRow && row <= worksheet.autofitLastRow) {
            this.view.getPainter(this.view.getActivePane(), 40);
        }
        final int rowHeight = this.sheet().getRowHeight(row);
        this.releaseLock();
        return rowHeight;
    }

    public int getRowOutlineLevel(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final int rowOutlineLevel = this.sheet().getRowOutlineLevel(row);
        this.releaseLock();
        return rowOutlineLevel;
    }

    public String getRowText(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final String rowText = this.sheet().getRowText(row);
        this.releaseLock();
        return rowText;
    }

    /**
     * Looks up the shape at that index in the drawing selection; no such shape throws error 38.
     * The shape's client data is cast to ShapeAnchor to reach its ShapeObject.
     */
    @Override
    public ShapeObject getSelectedObject(final int index) throws LocalizedException {
        this.getLock();
        final ShapeImpl selection = this.drawingSelection().getSelection(index);
        if (selection == null) {
            throw new LocalizedException((short) 38);
        }
        final ShapeObject evaluator = ((ShapeAnchor) selection.m_cd).getEvaluator();
        this.releaseLock();
        return evaluator;
    }

    /**
     * Counts the shapes in the drawing view's selection, creating the drawing model if needed.
     */
    public int getSelectedObjectCount() {
        this.getLock();
        final int selectionCount = this.getDrawingModelImpl().m_view.getSelection().getSelectionCount();
        this.releaseLock();
        return selectionCount;
    }

    @Override
    public CellArea getSelectedRange() {
        return this.getSelectedRange(null);
    }

    /**
     * Converts the given CellArea, fills it through getSelectedRangeImpl, and returns its API
     * form.
     */
    @Override
    public CellArea getSelectedRange(final CellArea cellArea) {
        this.getLock();
        final AutoFilterRange rangeAPI = this.getSelectedRangeImpl(RangeCopy.fromAPI(cellArea)).getRangeAPI();
        this.releaseLock();
        return rangeAPI;
    }

    /**
     * Clears the target, copies the view's selection areas with the book's null copy info, then
     * adds the selected sheets, so the result spans every selected sheet.
     */
    public RangeCopy getSelectedRangeImpl(RangeCopy rangeCopy) {
        this.getLock();
        if (rangeCopy == null) {
            rangeCopy = new RangeCopy(this.view.getGroup());
        }
        rangeCopy.clear();
        rangeCopy.copy(this.view.getSelection(), this.getBook().getNullCopyInfo());
        this.view.collectSelectedSheets(rangeCopy);
        this.releaseLock();
        return rangeCopy;
    }

    @Override
    public CellRange getSelection(final int index) throws LocalizedException {
        this.getLock();
        final Selection selection = this.selection();
        // The index must be 0 to areaCount-1. The area is paired with the view's current sheet.
        if (index < 0 || index >= selection.getAreaCount()) {
            throw new ErrorDefinitions();
        }
        final CellRange range = new CellRange(selection.getAreaConst(index), this.view.getSheet());
        this.releaseLock();
        return range;
    }

    /**
     * Joins all selected areas into one reference text, using getBasicLocaleInfo(536870912).
     */
    public String getSelection() {
        this.getLock();
        final String string = this.selection().areasToText(this.bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString();
        this.releaseLock();
        return string;
    }

    @Override
    public int getSelectionCount() {
        this.getLock();
        final int areaCount = this.selection().getAreaCount();
        this.releaseLock();
        return areaCount;
    }

    /**
     * The calc engine turns the whole cell selection into a Formula.
     */
    public Formula getSelectionFormula() throws LocalizedException {
        this.getLock();
        final Formula formula = ((Book) this.getBook()).getCalcEngine().regionToFormula(this.selection());
        this.releaseLock();
        return formula;
    }

    @Override
    public boolean isSelectionFormatUsed() {
        this.getLock();
        final BookView2 ssView = this.getSSView();
        // True when a cell edit is open, when the selection is a drawing selection, or when every
        // sheet the editor walks allows action 4.
        final boolean b = ssView.getEditInfo() != null || ssView.getSelection().isDrawingSelection() || this.isAllowedSheetAction(4);
        this.releaseLock();
        return b;
    }

    @Override
    public CellStyle2 getSelectionFormat() {
        this.getLock();
        // Loads the current selection's formats into a new FormatApplier, which is returned as the
        // CellStyle2.
        final FormatApplier applier = new FormatApplier(this.getSSView());
        applier.loadFormats();
        this.releaseLock();
        return applier;
    }

    @Override
    public void setSelectionFormat(final CellStyle2 cellStyle2) {
        this.getLock();
        // The argument must be a FormatApplier. The undo edit is created before applyFormats runs,
        // so it is built from the state before the change, and it is fired to the controller
        // afterwards.
        final FormatApplier applier = (FormatApplier) cellStyle2;
        final UndoableChange undoEdit = applier.createUndoEdit();
        applier.applyFormats();
        this.getSSController().fireUndoableEdit(undoEdit);
        this.releaseLock();
    }

    @Override
    public String getSelectionLocal() {
        this.getLock();
        final String string = this.selection().areasToText(this.bookImpl().getGroup().getBasicLocaleInfo()).toString();
        this.releaseLock();
        return string;
    }

    /**
     * getSelEndCol, getSelEndRow, getSelStartCol and getSelStartRow read only the first selected
     * area, and each throws CopyException when nothing is selected.
     */
    public int getSelEndCol() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final int col2 = this.selection().getAreaConst(0).getCol2();
        this.releaseLock();
        return col2;
    }

    public int getSelEndRow() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final int row2 = this.selection().getAreaConst(0).getRow2();
        this.releaseLock();
        return row2;
    }

    public int getSelStartCol() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final int col1 = this.selection().getAreaConst(0).getCol1();
        this.releaseLock();
        return col1;
    }

    public int getSelStartRow() throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final int row1 = this.selection().getAreaConst(0).getRow1();
        this.releaseLock();
        return row1;
    }

    /**
     * Returns the number of the sheet the view currently shows.
     */
    @Override
    public int getSheet() {
        this.getLock();
        final int sheetNumber = this.sheet().getSheetNumber();
        this.releaseLock();
        return sheetNumber;
    }

    /**
     * The index goes through checkSheet, so anything outside 0 to count-1 throws ErrorDefinitions.
     */
    public String getSheetName(final int sheet) throws LocalizedException {
        this.getLock();
        final String name = this.checkSheet(sheet).getName();
        this.releaseLock();
        return name;
    }

    /**
     * Same object as sheetViewInfo(), but read under the lock.
     */
    public SheetView2 getSheetViewInfo() {
        this.getLock();
        final SheetView2 sheetViewInfo = this.view.getSheetViewInfo();
        this.releaseLock();
        return sheetViewInfo;
    }

    /**
     * The show settings are shorts that the setters check with SheetRefs.checkOffOnAuto. The
     * scroll bars and selections are kept per sheet, and the tabs (getShowTabs) per book view.
     */
    public short getShowHScrollBar() {
        this.getLock();
        final short showHScrollbar = this.sheetViewInfo().getShowHScrollbar();
        this.releaseLock();
        return showHScrollbar;
    }

    public short getShowSelections() {
        this.getLock();
        final short showSelections = this.sheetViewInfo().getShowSelections();
        this.releaseLock();
        return showSelections;
    }

    public short getShowTabs() {
        this.getLock();
        final short showTabs = this.bookViewInfo().getShowTabs();
        this.releaseLock();
        return showTabs;
    }

    public short getShowVScrollBar() {
        this.getLock();
        final short showVScrollbar = this.sheetViewInfo().getShowVScrollbar();
        this.releaseLock();
        return showVScrollbar;
    }

    /**
     * Writes the split position into the caller's Point and returns whether the panes are frozen,
     * not whether they are split.
     */
    @Override
    public boolean getSplitPos(final Point point) {
        this.getLock();
        point.x = this.sheetViewInfo().getSplitX();
        point.y = this.sheetViewInfo().getSplitY();
        final boolean frozenPanes = this.sheetViewInfo().isFrozenPanes();
        this.releaseLock();
        return frozenPanes;
    }

    /**
     * getSSController and getSSView return the bound objects without locking.
     */
    public SheetController getSSController() {
        return this.controller;
    }

    public BookView2 getSSView() {
        return this.view;
    }

    /**
     * Runs the book's checkRecalc before reading, then takes the rectangle's text from
     * getClipText. getClipValues passes b as true and getClip as false.
     */
    public String getTabbedText(final int startRow, final int startCol, final int endRow, final int endCol, final boolean b) throws LocalizedException {
        this.getLock();
        SheetRefs.checkRowsAndCols(startRow, startCol, endRow, endCol);
        this.book().checkRecalc();
        final String clipText = this.sheetImpl().getClipText(startRow, startCol, endRow, endCol, b);
        this.releaseLock();
        return clipText;
    }

    /**
     * Formats the cell's text into the shared buffer and copies it out before releasing the lock.
     */
    public String getText(final int row, final int col) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final FormattedNumberBuffer apiCharBuffer = this.getAPICharBuffer();
        this.sheetImpl().getText(row, col, true, apiCharBuffer);
        final String string = apiCharBuffer.toString();
        this.releaseLock();
        return string;
    }

    public String getText(final int sheet, final int row, final int col) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final FormattedNumberBuffer apiCharBuffer = this.getAPICharBuffer();
        ((Worksheet) this.checkSheet(sheet)).getText(row, col, true, apiCharBuffer);
        final String string = apiCharBuffer.toString();
        this.releaseLock();
        return string;
    }

    /**
     * Reads the editor's formats over the active cell's text length. getCellText throws
     * CopyException when nothing is selected.
     */
    @Override
    public CellFormat[] getTextFormats() throws LocalizedException {
        this.getLock();
        final CellFormat[] textFormats = CellFormat.getTextFormats(this.action(), this.getCellText().length());
        this.releaseLock();
        return textFormats;
    }

    public int[] getTextFormatPositions() throws LocalizedException {
        this.getLock();
        final int[] textFormatPositions = CellFormat.getTextFormatPositions(this.action(), this.getCellText().length());
        this.releaseLock();
        return textFormatPositions;
    }

    /**
     * The text selection end and start come from the view's getTextSelectionEnd2 and
     * getTextSelectionStart2.
     */
    @Override
    public int getTextSelectionEnd() throws LocalizedException {
        this.getLock();
        final int n = this.view.getTextSelectionEnd2();
        this.releaseLock();
        return n;
    }

    @Override
    public int getTextSelectionStart() throws LocalizedException {
        this.getLock();
        final int n = this.view.getTextSelectionStart2();
        this.releaseLock();
        return n;
    }

    @Override
    public String getTopLeftText() {
        this.getLock();
        final String topLeftText = this.sheet().getTopLeftText();
        this.releaseLock();
        return topLeftText;
    }

    @Override
    public int getTopRow() throws LocalizedException {
        this.getLock();
        final int topRow = this.view.getTopRow();
        this.releaseLock();
        return topRow;
    }

    @Override
    public int getTopRow(final int pane) throws LocalizedException {
        this.getLock();
        this.checkPane(pane);
        final int topRow = this.view.getTopRow(pane);
        this.releaseLock();
        return topRow;
    }

    /**
     * Returns the cell's type code from the current sheet; the overloads below take a checked
     * sheet index or the active cell.
     */
    public short getType(final int row, final int col) throws LocalizedException {
        this.getLock();
        final short type = this.sheet().getType(row, col);
        this.releaseLock();
        return type;
    }

    public short getType(final int sheet, final int row, final int col) throws LocalizedException {
        this.getLock();
        final short type = this.checkSheet(sheet).getType(row, col);
        this.releaseLock();
        return type;
    }

    @Override
    public short getType() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final short type = this.sheet().getType(this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
        return type;
    }

    /**
     * Reads the current sheet's scale. setViewScale spreads a new scale to the other sheets the
     * editor walks.
     */
    public int getViewScale() {
        this.getLock();
        final int scale = this.sheetViewInfo().getScale();
        this.releaseLock();
        return scale;
    }

    public String getWorkbookName() {
        this.getLock();
        final String name = this.book().getName();
        this.releaseLock();
        return name;
    }

    /**
     * True when the book has a drawing group. canEditCut and the object ordering methods test this
     * before touching the drawing.
     */
    @Override
    public boolean hasDrawing() {
        this.getLock();
        final boolean hasDrawingGroup = this.getSSView().getBook().hasDrawingGroup();
        this.releaseLock();
        return hasDrawingGroup;
    }

    /**
     * True when the book has a pivot group.
     */
    public boolean hasPivotGroup() {
        this.getLock();
        final boolean hasPivotGroup = this.getSSView().getBook().hasPivotGroup();
        this.releaseLock();
        return hasPivotGroup;
    }

    /**
     * Initializes the book through initBook.
     */
    @Override
    public void initWorkbook() throws LocalizedException, OutOfMemoryError {
        this.getLock();
        this.book().initBook();
        this.releaseLock();
    }

    /**
     * Applies the same mask as editInsert, so bits 4 and 5 are ignored by the shift-type check but
     * still reach insertRange.
     */
    public void insertRange(final int row1, final int col1, final int row2, final int col2, final short insertFlags) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        SheetRefs.checkShiftType((short) (insertFlags & 0xFFFFFFCF));
        this.getLock();
        try {
            this.action().insertRange(row1, col1, row2, col2, insertFlags);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * After checkProhibited, inserts count sheets at the given index and makes the sheet at that
     * index the current one.
     */
    @Override
    public void insertSheets(final int currentSheet, final int count) throws LocalizedException {
        this.getLock();
        this.book().checkProhibited(Integer.MIN_VALUE);
        this.book().insertSheets(currentSheet, count);
        this.setSheet(currentSheet);
        this.releaseLock();
    }

    /**
     * Inserts for the sheets selected in the book view. An ErrorDefinitions raised by the book
     * comes back as a SheetDeleteException.
     */
    public void insertSheet() throws CopyException, ProtectionErrors {
        this.getLock();
        try {
            this.book().insertSheet(this.getBookView());
        } catch (ErrorDefinitions ex) {
            throw new SheetDeleteException(ex);
        }
        this.releaseLock();
    }

    /**
     * The isAllow getters read the current sheet's view info, except isAllowDesigner and
     * isAllowShortcutMenus, which read the book view, and isAllowNewShapes, which asks the drawing
     * client.
     */
    public boolean isAllowArrows() {
        this.getLock();
        final boolean allowArrows = this.sheetViewInfo().isAllowArrows();
        this.releaseLock();
        return allowArrows;
    }

    public boolean isAllowAutoFill() {
        this.getLock();
        final boolean allowAutoFill = this.sheetViewInfo().isAllowAutoFill();
        this.releaseLock();
        return allowAutoFill;
    }

    public boolean isAllowCellTextDlg() {
        this.getLock();
        final boolean allowCellTextDlg = this.sheetViewInfo().isAllowCellTextDlg();
        this.releaseLock();
        return allowCellTextDlg;
    }

    public boolean isAllowDelete() {
        this.getLock();
        final boolean allowDelete = this.sheetViewInfo().isAllowDelete();
        this.releaseLock();
        return allowDelete;
    }

    @Override
    public boolean isAllowDesigner() {
        this.getLock();
        final boolean allowDesigner = this.bookViewInfo().isAllowDesigner();
        this.releaseLock();
        return allowDesigner;
    }

    public boolean isAllowEditHeaders() {
        this.getLock();
        final boolean allowEditHeaders = this.sheetViewInfo().isAllowEditHeaders();
        this.releaseLock();
        return allowEditHeaders;
    }

    public boolean isAllowFillRange() {
        this.getLock();
        final boolean allowFillRange = this.sheetViewInfo().isAllowFillRange();
        this.releaseLock();
        return allowFillRange;
    }

    public boolean isAllowFormulas() {
        this.getLock();
        final boolean allowFormulas = this.sheetViewInfo().isAllowFormulas();
        this.releaseLock();
        return allowFormulas;
    }

    public boolean isAllowInCellEditing() {
        this.getLock();
        final boolean allowInCellEditing = this.sheetViewInfo().isAllowInCellEditing();
        this.releaseLock();
        return allowInCellEditing;
    }

    public boolean isAllowLockedCellsErrMsg() {
        this.getLock();
        final boolean allowLockedCellsErrMsg = this.sheetViewInfo().isAllowLockedCellsErrMsg();
        this.releaseLock();
        return allowLockedCellsErrMsg;
    }

    public boolean isAllowMoveRange() {
        this.getLock();
        final boolean allowMoveRange = this.sheetViewInfo().isAllowMoveRange();
        this.releaseLock();
        return allowMoveRange;
    }

    /**
     * Any Throwable from checkAllowNewShapes, not only a checked exception, is reported as false,
     * with the lock released first.
     */
    public boolean isAllowNewShapes() {
        this.getLock();
        try {
            this.getSSView().getSheet().getDrawingClient().checkAllowNewShapes();
        } catch (Throwable t) {
            this.releaseLock();
            return false;
        }
        this.releaseLock();
        return true;
    }

    public boolean isAllowObjSelections() {
        this.getLock();
        final boolean allowObjectSelections = this.sheetViewInfo().isAllowObjectSelections();
        this.releaseLock();
        return allowObjectSelections;
    }

    public boolean isAllowResize() {
        this.getLock();
        final boolean allowResize = this.sheetViewInfo().isAllowResize();
        this.releaseLock();
        return allowResize;
    }

    public boolean isAllowSelections() {
        this.getLock();
        final boolean allowSelections = this.sheetViewInfo().isAllowSelections();
        this.releaseLock();
        return allowSelections;
    }

    @Override
    public boolean isAllowShortcutMenus() {
        this.getLock();
        final boolean allowShortcutMenus = this.bookViewInfo().isAllowShortcutMenus();
        this.releaseLock();
        return allowShortcutMenus;
    }

    public boolean isAllowTabs() {
        this.getLock();
        final boolean allowTabs = this.sheetViewInfo().isAllowTabs();
        this.releaseLock();
        return allowTabs;
    }

    @Override
    public boolean isAutoRecalc() {
        this.getLock();
        final boolean autoRecalc = this.book().isAutoRecalc();
        this.releaseLock();
        return autoRecalc;
    }

    /**
     * Reads the border flag from the book view info, not from a sheet.
     */
    @Override
    public boolean isBorder() {
        this.getLock();
        final boolean border = this.bookViewInfo().isBorder();
        this.releaseLock();
        return border;
    }

    /**
     * Reads the header flags from the cell selection.
     */
    public boolean isColHeaderSelected() {
        this.getLock();
        final boolean colHeaderSelected = this.selection().isColHeaderSelected();
        this.releaseLock();
        return colHeaderSelected;
    }

    public boolean isColHidden(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        final boolean colHidden = this.sheetImpl().isColHidden(col);
        this.releaseLock();
        return colHidden;
    }

    /**
     * Reads the current sheet's column outline setting.
     */
    public boolean isColSummaryBeforeDetail() {
        this.getLock();
        final boolean b = this.sheetImpl().isColOutlineSummaryBeforeDetail();
        this.releaseLock();
        return b;
    }

    @Override
    public boolean isDefaultRowHeightAutomatic() {
        this.getLock();
        final boolean defaultRowHeightAutomatic = this.sheetImpl().isDefaultRowHeightAutomatic();
        this.releaseLock();
        return defaultRowHeightAutomatic;
    }

    /**
     * Same as isSheetProtected for the given sheet.
     */
    public boolean isEnableProtection(final int sheet) throws LocalizedException {
        return this.isSheetProtected(sheet);
    }

    /**
     * Tests only the current sheet. isSheetProtected() with no argument tests every sheet the
     * editor walks.
     */
    public boolean isEnableProtection() {
        this.getLock();
        final boolean result = this.sheet().isProtected();
        this.releaseLock();
        return result;
    }

    public boolean isSheetProtected(final int sheet) throws ErrorDefinitions {
        this.getLock();
        final boolean result = this.checkSheet(sheet).isProtected();
        this.releaseLock();
        return result;
    }

    /**
     * Walks the editor's sheets from start and returns true at the first protected one, and false
     * when none is, including when there are no sheets. For example, if two sheets are walked and
     * only the second is protected, the result is true.
     */
    public boolean isSheetProtected() {
        this.getLock();
        final MultiSheetEditor action = this.action();
        action.start();
        while (action.getNext()) {
            if (action.sheet.isProtected()) {
                this.releaseLock();
                return true;
            }
        }
        this.releaseLock();
        return false;
    }

    /**
     * Tests one permission on one checked sheet index.
     */
    public boolean isAllowedSheetAction(final int sheet, final int permission) throws ErrorDefinitions {
        this.getLock();
        final boolean allowed = this.checkSheet(sheet).isAllowed(permission);
        this.releaseLock();
        return allowed;
    }

    /**
     * Returns false as soon as one sheet the editor walks disallows the bit, and true when all
     * allow it, which includes the case of no sheets at all.
     */
    @Override
    public boolean isAllowedSheetAction(final int bit) {
        this.getLock();
        final MultiSheetEditor action = this.action();
        action.start();
        while (action.getNext()) {
            if (!action.sheet.isAllowed(bit)) {
                this.releaseLock();
                return false;
            }
        }
        this.releaseLock();
        return true;
    }

    public boolean isEnterMovesDown() {
        this.getLock();
        final boolean enterMovesDown = this.sheetViewInfo().isEnterMovesDown();
        this.releaseLock();
        return enterMovesDown;
    }

    /**
     * Reports the controller's format-paint state, which setFormatPaintMode starts and cancels.
     */
    public boolean isFormatPaintMode() {
        this.getLock();
        final boolean formatPaintMode = this.controller().isFormatPaintMode();
        this.releaseLock();
        return formatPaintMode;
    }

    public boolean isFrozenPanes() {
        this.getLock();
        final boolean frozenPanes = this.view.getSheetViewInfo().isFrozenPanes();
        this.releaseLock();
        return frozenPanes;
    }

    public boolean isIterationEnabled() {
        this.getLock();
        final boolean iterationEnabled = this.book().isIterationEnabled();
        this.releaseLock();
        return iterationEnabled;
    }

    /**
     * Reads the active cell's value as a boolean, passing true to getLogical. An empty selection
     * throws CopyException.
     */
    @Override
    public boolean isLogical() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        final boolean logical = this.sheetImpl().getLogical(this.getActiveRow(), this.getActiveCol(), true);
        this.releaseLock();
        return logical;
    }

    public boolean isLogical(final int row, final int col) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final boolean logical = this.sheetImpl().getLogical(row, col, true);
        this.releaseLock();
        return logical;
    }

    /**
     * checkSheetCell validates the sheet index and the cell position, and the sheet must be a
     * Worksheet for the cast.
     */
    public boolean isLogical(final int sheet, final int row, final int col) throws LocalizedException {
        this.getLock();
        final boolean logical = ((Worksheet) this.checkSheetCell(sheet, row, col)).getLogical(row, col, true);
        this.releaseLock();
        return logical;
    }

    public boolean isLotusEvaluation() {
        this.getLock();
        final boolean lotusEvaluation = this.sheet().isLotusEvaluation();
        this.releaseLock();
        return lotusEvaluation;
    }

    /**
     * A RuntimeException from the check comes back as a LocalizedException.
     */
    @Override
    public boolean isPasswordProtected(final int sheet) throws LocalizedException {
        try {
            return this.isSheetPasswordProtected(sheet);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
    }

    public boolean isSheetPasswordProtected(final int sheet) throws ErrorDefinitions {
        this.getLock();
        final boolean passwordProtected = this.checkSheet(sheet).isPasswordProtected();
        this.releaseLock();
        return passwordProtected;
    }

    public boolean isPrecisionAsDisplayed() {
        this.getLock();
        final boolean precisionAsDisplayed = this.book().isPrecisionAsDisplayed();
        this.releaseLock();
        return precisionAsDisplayed;
    }

    public boolean isPrintAutoPageNumbering() {
        this.getLock();
        final boolean autoPageNumbering = this.printInfo().isAutoPageNumbering();
        this.releaseLock();
        return autoPageNumbering;
    }

    /**
     * A frozen layout without a split does not count as split view. removeSplit uses the same
     * test.
     */
    @Override
    public boolean isSplitView() {
        this.getLock();
        final SheetView2 sheetViewInfo = this.view.getSheetViewInfo();
        final boolean b = sheetViewInfo.isSplit() && !sheetViewInfo.isFrozenWithoutSplit();
        this.releaseLock();
        return b;
    }

    public void setPrintAutoPageNumbering(final boolean autoPageNumbering) {
        this.getLock();
        this.printInfo().setAutoPageNumbering(autoPageNumbering);
        this.releaseLock();
    }

    /**
     * The print flags read the current sheet's PrintSetup.
     */
    public boolean isPrintColHeading() {
        this.getLock();
        final boolean showColHeading = this.printInfo().isShowColHeading();
        this.releaseLock();
        return showColHeading;
    }

    public boolean isPrintGridLines() {
        this.getLock();
        final boolean showGridLines = this.printInfo().isShowGridLines();
        this.releaseLock();
        return showGridLines;
    }

    public boolean isPrintHCenter() {
        this.getLock();
        final boolean hCenter = this.printInfo().isHCenter();
        this.releaseLock();
        return hCenter;
    }

    public boolean isPrintLandscape() {
        this.getLock();
        final boolean landscape = this.printInfo().isLandscape();
        this.releaseLock();
        return landscape;
    }

    public boolean isPrintLeftToRight() {
        this.getLock();
        final boolean leftToRight = this.printInfo().isLeftToRight();
        this.releaseLock();
        return leftToRight;
    }

    public boolean isPrintNoColor() {
        this.getLock();
        final boolean noColor = this.printInfo().isNoColor();
        this.releaseLock();
        return noColor;
    }

    public boolean isPrintRowHeading() {
        this.getLock();
        final boolean showRowHeading = this.printInfo().isShowRowHeading();
        this.releaseLock();
        return showRowHeading;
    }

    @Override
    public boolean isPrintScaleFitToPage() {
        this.getLock();
        final boolean fitToPage = this.printInfo().isFitToPage();
        this.releaseLock();
        return fitToPage;
    }

    public boolean isPrintVCenter() {
        this.getLock();
        final boolean vCenter = this.printInfo().isVCenter();
        this.releaseLock();
        return vCenter;
    }

    @Override
    public boolean isRepaint() {
        this.getLock();
        final boolean repaint = this.view.isRepaint();
        this.releaseLock();
        return repaint;
    }

    /**
     * Reads right-to-left from the current sheet's view info, so it can differ between sheets.
     */
    public boolean isRightToLeft() {
        this.getLock();
        final boolean rightToLeft = this.sheetViewInfo().isRightToLeft();
        this.releaseLock();
        return rightToLeft;
    }

    public boolean isRowHeaderSelected() {
        this.getLock();
        final boolean rowHeaderSelected = this.selection().isRowHeaderSelected();
        this.releaseLock();
        return rowHeaderSelected;
    }

    public boolean isRowHeightAutomatic(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final boolean rowHeightAutomatic = this.sheetImpl().isRowHeightAutomatic(row);
        this.releaseLock();
        return rowHeightAutomatic;
    }

    public boolean isRowHidden(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        final boolean rowHidden = this.sheetImpl().isRowHidden(row);
        this.releaseLock();
        return rowHidden;
    }

    public boolean isRowMode() {
        this.getLock();
        final boolean rowMode = this.sheetViewInfo().isRowMode();
        this.releaseLock();
        return rowMode;
    }

    public boolean isRowSummaryBeforeDetail() {
        this.getLock();
        final boolean b = this.sheetImpl().isRowOutlineSummaryBeforeDetail();
        this.releaseLock();
        return b;
    }

    @Override
    public boolean isScrollToLastRC() {
        this.getLock();
        final boolean scrollToLastRC = this.bookViewInfo().isScrollToLastRC();
        this.releaseLock();
        return scrollToLastRC;
    }

    /**
     * The index is checked with checkSheet before the book view reports whether that sheet is
     * selected.
     */
    public boolean isSheetSelected(final int sheet) throws LocalizedException {
        this.getLock();
        this.checkSheet(sheet);
        final boolean sheetSelected = this.bookViewInfo().isSheetSelected(sheet);
        this.releaseLock();
        return sheetSelected;
    }

    public boolean isShowColHeading() {
        this.getLock();
        final boolean showColHeading = this.sheetViewInfo().isShowColHeading();
        this.releaseLock();
        return showColHeading;
    }

    public boolean isShowDefinedNameInDlg(final int index) throws LocalizedException {
        this.getLock();
        // Indexes are 1-based, so index 1 reads entry 0; an index above the name count throws
        // ErrorDefinitions.
        if (index > this.book().getDefinedNameCount()) {
            throw new ErrorDefinitions();
        }
        final boolean showInDlg = this.bookImpl().getDefinedName(index - 1).showInDlg();
        this.releaseLock();
        return showInDlg;
    }

    public boolean isShowEditBar() {
        this.getLock();
        final boolean showEditBar = this.bookViewInfo().isShowEditBar();
        this.releaseLock();
        return showEditBar;
    }

    public boolean isShowEditBarCellRef() {
        this.getLock();
        final boolean showEditBarCellRef = this.bookViewInfo().isShowEditBarCellRef();
        this.releaseLock();
        return showEditBarCellRef;
    }

    /**
     * Returns true on every call, and setShowFlatHeaders stores nothing.
     */
    public boolean isShowFlatHeaders() {
        return true;
    }

    public boolean isShowFormulas() {
        this.getLock();
        final boolean showFormulas = this.sheetViewInfo().isShowFormulas();
        this.releaseLock();
        return showFormulas;
    }

    public boolean isShowGridLines() {
        this.getLock();
        final boolean showGridLines = this.sheetViewInfo().isShowGridLines();
        this.releaseLock();
        return showGridLines;
    }

    public boolean isShowOutlines() {
        this.getLock();
        final boolean showOutlines = this.sheetViewInfo().isShowOutlines();
        this.releaseLock();
        return showOutlines;
    }

    public boolean isShowRowHeading() {
        this.getLock();
        final boolean showRowHeading = this.sheetViewInfo().isShowRowHeading();
        this.releaseLock();
        return showRowHeading;
    }

    @Override
    public boolean isShowTypeMarkers() {
        this.getLock();
        final boolean showTypeMarkers = this.bookViewInfo().isShowTypeMarkers();
        this.releaseLock();
        return showTypeMarkers;
    }

    public boolean isShowZeroValues() {
        this.getLock();
        final boolean showZeroValues = this.sheetViewInfo().isShowZeroValues();
        this.releaseLock();
        return showZeroValues;
    }

    public boolean isTopLeftHeaderSelected() {
        this.getLock();
        final boolean topLeftHeaderSelected = this.selection().isTopLeftHeaderSelected();
        this.releaseLock();
        return topLeftHeaderSelected;
    }

    @Override
    public boolean isVirtualDefinedName(final int index) throws LocalizedException {
        this.getLock();
        // Uses the same 1-based indexing as isShowDefinedNameInDlg.
        if (index > this.book().getDefinedNameCount()) {
            throw new ErrorDefinitions();
        }
        final boolean virtual = this.bookImpl().getDefinedName(index - 1).isVirtual();
        this.releaseLock();
        return virtual;
    }

    @Override
    public void moveRange(final int row1, final int col1, final int row2, final int col2, final int rowOffset, final int colOffset) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        // The moved rectangle must stay on the sheet, with rows 0 to 1073741823 and columns 0 to
        // 32767 after the offsets are added. For example rows 5 to 10 with rowOffset -6 give a
        // first row of -1 and throw, while rowOffset -5 lands on rows 0 to 5.
        if (row1 + rowOffset < 0 || row2 + rowOffset > 1073741823 || col1 + colOffset < 0 || col2 + colOffset > 32767) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        try {
            this.action().moveRange(row1, col1, row2, col2, rowOffset, colOffset, false, false, 0);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
    }

    /**
     * Moves a chart between its own chart sheet and an embedded spot on an ordinary sheet, or
     * renames its chart sheet, depending on where it is now and on b. This method takes no lock;
     * insertSheets, deleteSheets and setSheet lock on their own.
     */
    public void setChartLocation(final ChartImpl chartImpl, final int currentSheet, final boolean b, final String name) throws LocalizedException {
        final Worksheet m_sheet = chartImpl.m_sheet;
        if (m_sheet.isChartSheet()) {
            // A chart already on a chart sheet with b set just renames that sheet.
            if (b) {
                m_sheet.setName(name);
            } else {
                // A chart leaving its chart sheet is copied to currentSheet. Only when that move
                // happened is the old chart sheet deleted and the chart given the view's default
                // anchor.
                final ChartImpl relocateChart = this.relocateChart(chartImpl, currentSheet);
                if (relocateChart != null) {
                    this.deleteSheets(m_sheet.getSheetNumber(), 1);
                    relocateChart.setClientAnchor(this.view.getDefaultFCChartClientAnchor());
                }
            }
        } else if (b) {
            // An embedded chart that moves to its own sheet: a new sheet is inserted at the
            // current index, turned into a chart sheet, given a copy of the chart and the name,
            // and the copy is initialized as a chart sheet's chart.
            final int sheet = this.getSheet();
            this.insertSheets(sheet, 1);
            final Worksheet sheetImpl = m_sheet.m_book.getSheetImpl(sheet);
            sheetImpl.initChartSheet();
            final ChartImpl relocateChart2 = this.relocateChart(chartImpl, sheet);
            sheetImpl.setName(name);
            relocateChart2.initChartSheet();
        } else {
            // Moving between ordinary sheets. relocateChart returns null when the target is the
            // chart's own sheet, so the anchor is reset only after a real move.
            final ChartImpl relocateChart3 = this.relocateChart(chartImpl, currentSheet);
            if (relocateChart3 != null) {
                relocateChart3.setClientAnchor(this.view.getDefaultFCChartClientAnchor());
            }
        }
        // The controller's undoable edits are cleared on every path that reaches this line.
        this.controller().getUndoAdapter().clearUndoableEdits();
    }

    /**
     * Copies the chart into the target sheet's drawing, under its patriarch group, with copy info
     * for drawing objects moving between the two sheets. It then deletes the original when it
     * still has client data, and makes the target sheet current.
     */
    private ChartImpl relocateChart(final ChartImpl chartImpl, final int sheet) throws LocalizedException {
        final Worksheet m_sheet = chartImpl.m_sheet;
        // The target index equal to the chart's current sheet index means there is nothing to
        // move, so null is returned before anything changes.
        if (sheet == m_sheet.sheetIndex) {
            return null;
        }
        final Worksheet sheetImpl = m_sheet.m_book.getSheetImpl(sheet);
        final ShapeSheet drawingImpl = sheetImpl.getDrawingImpl();
        final ChartImpl copy = new ChartImpl(sheetImpl, drawingImpl.getPatriarchGroupShape());
        copy.copy(chartImpl, SheetRefs.getCopyInfoForDrawing(m_sheet, sheetImpl));
        drawingImpl.addShape(copy);
        if (chartImpl.m_cd != null) {
            chartImpl.delete();
        }
        this.setSheet(sheet);
        return copy;
    }

    /**
     * Brings the selected shapes to the front only when the book has a drawing. A
     * LocalizedException is caught after the lock has been released, as in objectSendToBack.
     */
    @Override
    public void objectBringToFront() {
        this.getLock();
        try {
            if (this.hasDrawing()) {
                this.getDrawing().getSelectedShapes().bringToFront();
            }
            this.releaseLock();
        } catch (LocalizedException ex) {
            this.releaseLock();
        }
    }

    /**
     * The view fills an ObjectBounds, which is copied into the caller's Rectangle as left, top,
     * width and height. The view's int result is narrowed to short, and the three methods below
     * work the same way.
     */
    @Override
    public short objectPosToPixels(final double x1, final double y1, final double x2, final double y2, final Rectangle rectangle) throws LocalizedException {
        this.getLock();
        final ObjectBounds bounds = new ObjectBounds();
        final short short1 = (short) this.view.objectPosToPixels(x1, y1, x2, y2, bounds);
        rectangle.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        this.releaseLock();
        return short1;
    }

    @Override
    public short objectPosToTwips(final double x1, final double y1, final double x2, final double y2, final Rectangle rectangle) throws LocalizedException {
        this.getLock();
        final ObjectBounds bounds = new ObjectBounds();
        final short short1 = (short) this.view.objectPosToTwips(x1, y1, x2, y2, bounds);
        rectangle.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        this.releaseLock();
        return short1;
    }

    @Override
    public void objectSendToBack() {
        this.getLock();
        try {
            if (this.hasDrawing()) {
                this.getDrawing().getSelectedShapes().sendToBack();
            }
            this.releaseLock();
        } catch (LocalizedException ex) {
            this.releaseLock();
        }
    }

    @Override
    public short rangeToPixels(final int row1, final int col1, final int row2, final int col2, final Rectangle rectangle) throws LocalizedException {
        this.getLock();
        final ObjectBounds bounds = new ObjectBounds();
        final short short1 = (short) this.view.rangeToPixels(row1, col1, row2, col2, bounds);
        rectangle.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        this.releaseLock();
        return short1;
    }

    @Override
    public short rangeToTwips(final int row1, final int col1, final int row2, final int col2, final Rectangle rectangle) throws LocalizedException {
        this.getLock();
        final ObjectBounds bounds = new ObjectBounds();
        final short short1 = (short) this.view.rangeToTwips(row1, col1, row2, col2, bounds);
        rectangle.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        this.releaseLock();
        return short1;
    }

    /**
     * Reads the stream into this book and returns the book's short result.
     */
    @Override
    public short read(final InputStream inputStream) throws IOException, LocalizedException {
        this.getLock();
        final short read = this.book().read(inputStream);
        this.releaseLock();
        return read;
    }

    /**
     * Passes a null resource locator to the three-argument read.
     */
    @Override
    public ReadResult read(final InputStream inputStream, final FileWriteOptions fileWriteOptions) throws IOException, LocalizedException {
        return this.read(inputStream, null, fileWriteOptions);
    }

    public ReadResult read(final InputStream inputStream, final ResourceLocator resourceLocator, final FileWriteOptions fileWriteOptions) throws IOException, LocalizedException {
        this.getLock();
        final ReadResult read = ((Book) this.book()).read(inputStream, resourceLocator, fileWriteOptions);
        this.releaseLock();
        return read;
    }

    @Override
    public short read(final String fileName) throws IOException, LocalizedException {
        this.getLock();
        // Names starting with http:, https: or file: are read through readURL, and anything else
        // is passed to the book as a file name. startsWith is case-sensitive, so "file:book.xls"
        // takes the URL route while "FILE:book.xls" is treated as a file name.
        final short short1 = (!fileName.startsWith("http:") && !fileName.startsWith("https:") && !fileName.startsWith("file:")) ? this.book().read(fileName) : this.readURL(fileName);
        this.releaseLock();
        return short1;
    }

    @Override
    public ReadResult read(final String fileName, final FileWriteOptions fileWriteOptions) throws IOException, LocalizedException {
        this.getLock();
        ReadResult readResult;
        try {
            // Same prefix test as read(String), with the options passed on; a RuntimeException
            // comes back as a LocalizedException.
            readResult = (!fileName.startsWith("http:") && !fileName.startsWith("https:") && !fileName.startsWith("file:")) ? this.book().read(fileName, fileWriteOptions) : this.readURL(fileName, fileWriteOptions);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
        return readResult;
    }

    /**
     * Reads this book from a byte array, the form writeToBlob produces.
     */
    @Override
    public short readFromBlob(final byte[] blob) throws LocalizedException, IOException {
        this.getLock();
        final short fromBlob = this.book().readFromBlob(blob);
        this.releaseLock();
        return fromBlob;
    }

    @Override
    public ReadResult readFromBlob(final byte[] blob, final FileWriteOptions fileWriteOptions) throws LocalizedException, IOException {
        this.getLock();
        final ReadResult fromBlob = this.book().readFromBlob(blob, fileWriteOptions);
        this.releaseLock();
        return fromBlob;
    }

    @Override
    public short readURL(final String url) throws MalformedURLException, IOException, LocalizedException {
        // Uses default FileWriteOptions and returns only the file type from the result.
        return this.readURL(new URL(url), new FileWriteOptions()).getFileType();
    }

    @Override
    public ReadResult readURL(final String url, final FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException {
        return this.readURL(new URL(url), fileWriteOptions);
    }

    @Override
    public short readURL(final String host, final int port, final String file) throws MalformedURLException, IOException, LocalizedException {
        // The URL is built with the http protocol from host, port and file.
        return this.readURL(new URL("http", host, port, file), new FileWriteOptions()).getFileType();
    }

    @Override
    public ReadResult readURL(final String host, final int port, final String file, final FileWriteOptions fileWriteOptions) throws MalformedURLException, IOException, LocalizedException {
        return this.readURL(new URL("http", host, port, file), fileWriteOptions);
    }

    @Override
    public ReadResult readURL(final URL url, final FileWriteOptions fileWriteOptions) throws IOException, LocalizedException {
        this.getLock();
        // Opens the URL's stream here and gives the book a resource locator made from the same URL
        // by getARL.
        final ReadResult read = ((Book) this.getBook()).read(url.openStream(), ResourceLocator.getARL(url), fileWriteOptions);
        this.releaseLock();
        return read;
    }

    @Override
    public void recalc() throws LocalizedException {
        this.getLock();
        this.book().recalc();
        this.releaseLock();
    }

    @Override
    public void releaseLock() {
        this.view.releaseLock();
    }

    /**
     * Removes the column break at that index from the current sheet's print setup.
     */
    @Override
    public void removeColPageBreak(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        this.printInfo().getColBreaks().remove(col);
        this.releaseLock();
    }

    @Override
    public void removeObject(final ShapeObject shapeObject) throws LocalizedException {
        this.getLock();
        this.sheet().removeGRObject(shapeObject);
        this.releaseLock();
    }

    /**
     * Removes any column break at the active column and any row break at the active row. Unlike
     * addPageBreak, it has no test for index 0.
     */
    public void removePageBreak() throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        this.printInfo().getColBreaks().remove(this.getActiveCol());
        this.printInfo().getRowBreaks().remove(this.getActiveRow());
        this.releaseLock();
    }

    @Override
    public void removeRowPageBreak(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.printInfo().getRowBreaks().remove(row);
        this.releaseLock();
    }

    @Override
    public void removeSplit() {
        this.getLock();
        final SheetView2 sheetViewInfo = this.view.getSheetViewInfo();
        // Only a real split is removed, and frozen layouts without a split are left as they are;
        // the split position is set to 0,0.
        if (sheetViewInfo.isSplit() && !sheetViewInfo.isFrozenWithoutSplit()) {
            this.view.setSplitDirect(0, 0);
        }
        this.releaseLock();
    }

    /**
     * Replaces through the given search iterator; a RuntimeException comes back as a
     * LocalizedException.
     */
    @Override
    public boolean replace(final String oldValue, final String newValue, final int flags, final CellSearchIterator cellSearchIterator) throws LocalizedException {
        this.getLock();
        boolean replace;
        try {
            replace = cellSearchIterator.replace(oldValue, newValue, flags);
        } catch (RuntimeException ex) {
            throw new LocalizedException(ex);
        }
        this.releaseLock();
        return replace;
    }

    @Override
    public void saveViewInfo() {
        this.getLock();
        this.view.saveViewInfo();
        this.releaseLock();
    }

    /**
     * Validates the position after locking, then moves the selection's active cell.
     */
    public void setActiveCell(final int row, final int col) throws LocalizedException {
        this.getLock();
        SheetRefs.checkRowAndCol(row, col);
        this.selection().setActiveCell(row, col);
        this.releaseLock();
    }

    public void setActiveCell(final CellArea cellArea) throws CopyException {
        this.getLock();
        final RangeCopy fromAPI = RangeCopy.fromAPI(cellArea);
        // The range must hold exactly one area of one row and one column; otherwise CopyException
        // with eOnlyOneCell is thrown. Only the area's row and column are used.
        if (fromAPI.getAreaCount() != 1) {
            throw new CopyException(CopyException.eOnlyOneCell);
        }
        final CellRange3 areaConst = fromAPI.getAreaConst(0);
        if (areaConst.getNrRows() != 1 || areaConst.getNrCols() != 1) {
            throw new CopyException(CopyException.eOnlyOneCell);
        }
        this.selection().setActiveCell(areaConst.getRow1(), areaConst.getCol1());
        this.releaseLock();
    }

    void checkPane(final int pane) throws LocalizedException {
        // Panes are numbered 0 to 3. A valid number whose pane is not visible throws
        // ePaneNotVisible instead.
        if (pane < 0 || pane > 3) {
            throw new ErrorDefinitions();
        }
        if (!this.view.isVisiblePane(pane)) {
            throw new ViewErrorTypes(ViewErrorTypes.ePaneNotVisible);
        }
    }

    @Override
    public void setActivePane(final int pane) throws LocalizedException {
        this.getLock();
        try {
            // Refused with error 84 while the panes are frozen. The finally block releases the
            // lock on every path.
            if (this.getSheetViewInfo().isFrozenPanes()) {
                throw new LocalizedException((short) 84);
            }
            this.checkPane(pane);
            this.view.setActivePane(pane);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Each setAllow method writes one flag to the current sheet's view info, except
     * setAllowDesigner and setAllowShortcutMenus, which write the book view.
     */
    public void setAllowArrows(final boolean allowArrows) {
        this.getLock();
        this.sheetViewInfo().setAllowArrows(allowArrows);
        this.releaseLock();
    }

    public void setAllowAutoFill(final boolean allowAutoFill) {
        this.getLock();
        this.sheetViewInfo().setAllowAutoFill(allowAutoFill);
        this.releaseLock();
    }

    public void setAllowCellTextDlg(final boolean allowCellTextDlg) {
        this.getLock();
        this.sheetViewInfo().setAllowCellTextDlg(allowCellTextDlg);
        this.releaseLock();
    }

    public void setAllowDelete(final boolean allowDelete) {
        this.getLock();
        this.sheetViewInfo().setAllowDelete(allowDelete);
        this.releaseLock();
    }

    @Override
    public void setAllowDesigner(final boolean allowDesigner) {
        this.getLock();
        this.bookViewInfo().setAllowDesigner(allowDesigner);
        this.releaseLock();
    }

    public void setAllowEditHeaders(final boolean allowEditHeaders) {
        this.getLock();
        this.sheetViewInfo().setAllowEditHeaders(allowEditHeaders);
        this.releaseLock();
    }

    public void setAllowFillRange(final boolean allowFillRange) {
        this.getLock();
        this.sheetViewInfo().setAllowFillRange(allowFillRange);
        this.releaseLock();
    }

    public void setAllowFormulas(final boolean allowFormulas) {
        this.getLock();
        this.sheetViewInfo().setAllowFormulas(allowFormulas);
        this.releaseLock();
    }

    public void setAllowInCellEditing(final boolean allowInCellEditing) {
        this.getLock();
        this.sheetViewInfo().setAllowInCellEditing(allowInCellEditing);
        this.releaseLock();
    }

    public void setAllowLockedCellsErrMsg(final boolean allowLockedCellsErrMsg) {
        this.getLock();
        this.sheetViewInfo().setAllowLockedCellsErrMsg(allowLockedCellsErrMsg);
        this.releaseLock();
    }

    public void setAllowMoveRange(final boolean allowMoveRange) {
        this.getLock();
        this.sheetViewInfo().setAllowMoveRange(allowMoveRange);
        this.releaseLock();
    }

    public void setAllowObjectSelections(final boolean allowObjectSelections) {
        this.getLock();
        this.sheetViewInfo().setAllowObjectSelections(allowObjectSelections);
        this.releaseLock();
    }

    public void setAllowResize(final boolean allowResize) {
        this.getLock();
        this.sheetViewInfo().setAllowResize(allowResize);
        this.releaseLock();
    }

    public void setAllowSelections(final boolean allowSelections) {
        this.getLock();
        this.sheetViewInfo().setAllowSelections(allowSelections);
        this.releaseLock();
    }

    @Override
    public void setAllowShortcutMenus(final boolean allowShortcutMenus) {
        this.getLock();
        this.bookViewInfo().setAllowShortcutMenus(allowShortcutMenus);
        this.releaseLock();
    }

    public void setAllowTabs(final boolean allowTabs) {
        this.getLock();
        this.sheetViewInfo().setAllowTabs(allowTabs);
        this.releaseLock();
    }

    /**
     * The name is stored on the view's group, so models sharing that group see it too.
     */
    public void setApplicationName(final String applicationName) {
        this.getLock();
        this.view.getGroup().setApplicationName(applicationName);
        this.releaseLock();
    }

    public void setAutoFillItems(final int index, final String items) throws LocalizedException {
        this.getLock();
        // Accepts index equal to the current count, one more than checkAutoFillIndex allows.
        if (index < 0 || index > this.getAutoFillItemsCount()) {
            throw new ErrorDefinitions();
        }
        // The index may equal the current item count, so a new slot at the end can be filled.
        this.book().getAutoFiller().setItems(index, items);
        this.releaseLock();
    }

    public void setAutoRecalc(final boolean autoRecalc) {
        this.getLock();
        this.book().setAutoRecalc(autoRecalc);
        this.releaseLock();
    }

    @Override
    public void setBorder(final boolean border) {
        this.getLock();
        this.bookViewInfo().setBorder(border);
        this.releaseLock();
    }

    /**
     * Applies the format to a rectangle of the current sheet; the next overload spans sheet1 to
     * sheet2 through the book.
     */
    public void setCellFormat(final CellFormat cellFormat, final int row1, final int col1, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        cellFormat.setCellFormats(this.sheetImpl(), row1, col1, row2, col2);
        this.releaseLock();
    }

    public void setCellFormat(final CellFormat cellFormat, final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        cellFormat.setCellFormats(this.book(), sheet1, row1, col1, sheet2, row2, col2);
        this.releaseLock();
    }

    /**
     * Applies the format through the editor, to the selected cells on each sheet it walks.
     */
    @Override
    public void setCellFormat(final CellFormat cellFormat) throws EncryptionException, ErrorTypes, CopyException, LocalizedException {
        this.getLock();
        cellFormat.setCellFormats(this.action());
        this.releaseLock();
    }

    /**
     * Writes through setText, which also turns on word wrap for text containing a line feed.
     */
    public void setCellText(final String text) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        this.setText(this.getActiveRow(), this.getActiveCol(), text);
        this.releaseLock();
    }

    /**
     * Does nothing, whatever the arguments.
     */
    @Override
    public void setClip(final int n, final int n2, final int n3, final int n4) {
    }

    /**
     * Pastes tab-separated text at the active cell, passing false as setTabbedText's allowExpand;
     * setClipValues passes true. The pasted range becomes the selection.
     */
    public void setClip(final String text) throws LocalizedException {
        this.pasteTabbedText(text, false);
    }

    public void setClipValues(final String text) throws LocalizedException {
        this.pasteTabbedText(text, true);
    }

    public void setCol(final int col) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        // -1 selects whole rows: the first area's rows across columns 0 to 32767, with the active
        // cell at column 0 of the first row. For example an area on rows 3 to 5 becomes rows 3 to
        // 5 in every column. Any other value moves the active cell to that column in the current
        // row.
        if (col == -1) {
            final CellRange3 areaConst = this.selection().getAreaConst(0);
            this.selectRange(areaConst.getRow1(), 0, areaConst.getRow2(), 32767, areaConst.getRow1(), 0, true);
        } else {
            SheetRefs.checkCol(col);
            this.setActiveCell(this.getActiveRow(), col);
        }
        this.releaseLock();
    }

    public void setColHeaderSelected(final boolean selected) {
        this.getLock();
        this.selection().setColHeaderSelected(selected);
        this.releaseLock();
    }

    /**
     * Hides or shows columns col1 to col2 through the editor, on each sheet it walks.
     */
    public void setColHidden(final int col1, final int col2, final boolean hidden) throws LocalizedException {
        SheetRefs.checkCols(col1, col2);
        this.getLock();
        this.action().setColHidden(col1, col2, hidden);
        this.releaseLock();
    }

    public void setColHidden(final int col, final boolean hidden) throws LocalizedException {
        this.setColHidden(col, col, hidden);
    }

    @Override
    public void setColOutlineLevel(final int col1, final int col2, final int level, final boolean relative) throws LocalizedException {
        // Validates the columns, then the level together with the relative flag, before locking.
        SheetRefs.checkCols(col1, col2);
        SheetRefs.checkOutlineLevel(level, relative);
        this.getLock();
        this.sheet().setColOutlineLevel(col1, col2, level, relative);
        this.releaseLock();
    }

    @Override
    public void setColSummaryBeforeDetail(final boolean summaryBeforeDetail) {
        this.getLock();
        this.sheetImpl().setColSummaryBeforeDetail(summaryBeforeDetail);
        this.releaseLock();
    }

    public void setColText(final int col, final String text) throws LocalizedException {
        SheetRefs.checkCol(col);
        // Text longer than 255 characters throws error 25 before locking; null is passed on as it
        // is.
        if (text != null && text.length() > 255) {
            throwException((short) 25);
        }
        this.getLock();
        this.action().setColText(col, text);
        this.releaseLock();
    }

    public void setColWidth(final int col1, final int col2, final int width, final boolean defaultWidth) throws LocalizedException {
        SheetRefs.checkCols(col1, col2);
        this.getLock();
        this.action().setColWidth(col1, col2, width, defaultWidth);
        this.releaseLock();
    }

    public void setColWidth(final int col, final int width) throws LocalizedException {
        this.setColWidth(col, col, width, false);
    }

    /**
     * The view measures the rectangle to set the column widths.
     */
    public void setColWidthAuto(final int row1, final int col1, final int row2, final int col2, final boolean setDefaults) throws LocalizedException {
        this.getLock();
        this.view.setColWidthAuto(row1, col1, row2, col2, setDefaults);
        this.releaseLock();
    }

    public void setColWidthTwips(final int col1, final int col2, final int width, final boolean defaultWidth) throws LocalizedException {
        SheetRefs.checkCols(col1, col2);
        this.getLock();
        // When the book keeps widths in characters, the twips value is converted first, which
        // mirrors getColWidthTwips.
        int twipsToCharWidth = width;
        if (!this.book().isColWidthInTwips()) {
            twipsToCharWidth = this.twipsToCharWidth(twipsToCharWidth);
        }
        this.action().setColWidth(col1, col2, twipsToCharWidth, defaultWidth);
        this.releaseLock();
    }

    public void setColWidthTwips(final int col, final int width) throws LocalizedException {
        this.setColWidthTwips(col, col, width, false);
    }

    public void setColWidthUnits(final short units) throws LocalizedException {
        this.getLock();
        // Only units == 1 selects twips; any other value switches the book to character widths.
        this.bookImpl().setColWidthInTwips(units == 1);
        this.releaseLock();
    }

    public void setConditionalFormats(final ConditionalFormat[] conditionalFormats) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        // Applies the formats to every selected area of the current sheet.
        this.sheet().setConditionalFormats(conditionalFormats, this.toAreaArray(this.selection().getAreas()));
        this.releaseLock();
    }

    @Override
    public void setDefaultColWidth(final int width) throws LocalizedException {
        this.getLock();
        this.action().setDefaultColWidth(width);
        this.releaseLock();
    }

    public void setDefaultFont(final String fontName, final int size) {
        // The char set defaults to 0.
        this.setDefaultFont(fontName, size, 0);
    }

    public void setDefaultFont(final String fontName, final int size, final int charSet) {
        this.getLock();
        this.bookImpl().setDefaultFont(fontName, size, charSet);
        this.releaseLock();
    }

    public void setDefaultFontName(final String fontName) {
        this.getLock();
        // Keeps the current size and char set by reading them first. setDefaultFontSize below
        // keeps the name and char set the same way.
        this.setDefaultFont(fontName, this.getDefaultFontSize(), this.getDefaultFontCharSet());
        this.releaseLock();
    }

    public void setDefaultFontSize(final int size) {
        this.getLock();
        this.setDefaultFont(this.getDefaultFontName(), size, this.getDefaultFontCharSet());
        this.releaseLock();
    }

    public void setDefaultRowHeight(final int height) throws LocalizedException {
        this.getLock();
        // Sets the default height with the automatic flag false.
        this.action().setDefaultRowHeight(height, false);
        this.releaseLock();
    }

    public void setDefaultRowHeightAutomatic(final boolean automatic) throws LocalizedException {
        this.getLock();
        // Passes -1 as the height, together with the automatic flag; setRowHeightAutomatic also
        // passes -1 for its rows.
        this.action().setDefaultRowHeight(-1, automatic);
        this.releaseLock();
    }

    @Override
    public void setDefinedName(final String nameText, final String formula) throws LocalizedException {
        this.getLock();
        // The name is defined relative to the current sheet and the active cell, with the formula
        // in the syntax of getBasicLocaleInfo(536870912) used by the book.
        this.book().setDefinedName(nameText, formula, this.sheet(), this.getActiveRow(), this.getActiveCol());
        this.releaseLock();
    }

    public void setDefinedName(final String nameText, final String formula, final short type) throws LocalizedException {
        this.getLock();
        this.book().setDefinedName(nameText, formula, this.sheet(), this.getActiveRow(), this.getActiveCol(), type);
        this.releaseLock();
    }

    @Override
    public void setDefinedName(final String nameText, final String formula, final boolean parameter, final boolean hidden, final short type) throws LocalizedException {
        this.getLock();
        this.book().setDefinedName(nameText, formula, this.sheet(), this.getActiveRow(), this.getActiveCol(), parameter, hidden, type);
        this.releaseLock();
    }

    @Override
    public void setDefinedNameLocal(final String nameText, final String formula) throws LocalizedException {
        this.getLock();
        // Passes null as the first argument and reads the formula with the default locale info.
        this.bookImpl().setDefinedName(null, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), nameText, formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    public void setDefinedNameLocal(final String nameText, final String formula, final short type) throws LocalizedException {
        this.getLock();
        this.bookImpl().setDefinedName(null, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), nameText, formula, this.getBook().getGroup().getBasicLocaleInfo(), type);
        this.releaseLock();
    }

    public void setDefinedNameLocal(final String nameText, final String formula, final boolean parameter, final boolean hidden, final short type) throws LocalizedException {
        this.getLock();
        this.bookImpl().setDefinedName(null, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), nameText, formula, this.getBook().getGroup().getBasicLocaleInfo(), parameter, hidden, type, false);
        this.releaseLock();
    }

    public void setEnableProtection(final boolean enable) {
        this.getLock();
        // Changes protection through the editor, on every sheet it walks.
        this.action().setEnableProtection(enable);
        this.releaseLock();
    }

    public void setEnableProtection(final int sheet, final boolean enable, final String password) throws LocalizedException {
        this.getLock();
        // Protects or unprotects one checked sheet, with the given password.
        this.checkSheet(sheet).setEnableProtection(enable, password);
        this.releaseLock();
    }

    public void setSheetProtection(final int sheet, final boolean protect, final String password, final int flags) throws ErrorDefinitions, LocalizedException {
        this.getLock();
        // After the protection change, the view's selection re-checks protection and is
        // invalidated.
        this.checkSheet(sheet).setProtection(protect, password, flags);
        this.view.getSelection().checkProtection();
        this.view.invalidateSelection();
        this.releaseLock();
    }

    public int getSheetProtectionFlags(final int sheet) throws ErrorDefinitions {
        this.getLock();
        final int protectionFlags = this.checkSheet(sheet).getProtectionFlags();
        this.releaseLock();
        return protectionFlags;
    }

    public void setEnterMovesDown(final boolean enterMovesDown) {
        this.getLock();
        this.sheetViewInfo().setEnterMovesDown(enterMovesDown);
        this.releaseLock();
    }

    public void setEntry(final int row, final int col, final String entry) throws CopyException, LocalizedException {
        this.getLock();
        SheetRefs.checkRowAndCol(row, col);
        // Builds a one-cell range on the current sheet in tempRange and sets the entry through it.
        this.activeSheetCellRange(row, col).setEntry(entry);
        this.releaseLock();
    }

    public void setEntry(final String entry) throws CopyException, LocalizedException {
        this.getLock();
        this.checkSelection();
        // Sets the entry of the view's active cell range; checkSelection throws CopyException when
        // nothing is selected.
        this.view.getActiveCellRange().setEntry(entry);
        this.releaseLock();
    }

    public void setEntry(final int sheet, final int row, final int col, final String entry) throws CopyException, LocalizedException {
        this.getLock();
        // Validates the sheet and the cell, then builds a one-cell range on that sheet in
        // tempRange.
        this.checkSheetCell(sheet, row, col);
        this.sheetCellRange(sheet, row, col).setEntry(entry);
        this.releaseLock();
    }

    public void setEntry(final String formula, final String entry) throws CopyException, SheetErrors, LocalizedException {
        this.getLock();
        // Sets the entry through the range the formula evaluates to.
        this.rangeFromFormula(formula).setEntry(entry);
        this.releaseLock();
    }

    public void setFileName(final String fileName) throws IOException {
        this.getLock();
        try {
            this.fileName = fileName;
            // For a non-empty name, this first tries to attach to another open book whose model
            // already has the same file name, and reads the file only when none matches. A null or
            // empty name just stores the field. A LocalizedException is caught after the lock has
            // been released.
            if (fileName != null && fileName.length() > 0 && !this.attachToFileName(fileName)) {
                this.read(fileName);
            }
            this.releaseLock();
        } catch (LocalizedException ex) {
            this.releaseLock();
        }
    }

    @Override
    public void setFixedCol(final int fixedCol1) throws LocalizedException {
        this.getLock();
        // Keeps the current column count and changes only the first frozen column.
        this.setFixedCols(fixedCol1, this.sheetViewInfo().getFixedCols());
        this.releaseLock();
    }

    @Override
    public void setFixedCols(final int fixedCol1, final int fixedCols) throws LocalizedException {
        this.getLock();
        // The first column plus the count may reach at most 32768; a negative value throws error
        // 7.
        if (fixedCol1 < 0 || fixedCols < 0 || fixedCol1 + fixedCols > 32768) {
            throwException((short) 7);
        }
        final SheetView2 sheetViewInfo = this.sheetViewInfo();
        sheetViewInfo.setFixedCol1(fixedCol1);
        sheetViewInfo.setFixedCols(fixedCols);
        int topRowInUpperPane = 0;
        int splitY = 0;
        // The row side keeps the frozen rows that exist when panes are already frozen, from the
        // upper pane's top row and the split height. Otherwise no rows are frozen.
        if (this.sheetViewInfo().isFrozenPanes()) {
            topRowInUpperPane = this.sheetViewInfo().getTopRowInUpperPane();
            splitY = this.sheetViewInfo().getSplitY();
        }
        // With no frozen rows and a column count of 0 or less, the panes are unfrozen. For example
        // fixedCol1=2 and fixedCols=3 with no frozen rows freezes from the active pane's top row,
        // column 2, with row end 0 and column end 5.
        if (splitY <= 0 && fixedCols <= 0) {
            this.view.unfreeze();
        } else {
            this.view.setFrozen((splitY != 0) ? topRowInUpperPane : sheetViewInfo.getTopRowInActivePane(), (fixedCols != 0) ? fixedCol1 : sheetViewInfo.getLeftColInActivePane(), (splitY != 0) ? (topRowInUpperPane + splitY) : 0, (fixedCols != 0) ? (fixedCol1 + fixedCols) : 0, false);
        }
        this.releaseLock();
    }

    @Override
    public void setFixedCols(final int fixedCols) throws LocalizedException {
        this.getLock();
        this.setFixedCols(this.sheetViewInfo().getFixedCol1(), fixedCols);
        this.releaseLock();
    }

    @Override
    public void setFixedRow(final int fixedRow1) throws LocalizedException {
        this.getLock();
        this.setFixedRows(fixedRow1, this.sheetViewInfo().getFixedRows());
        this.releaseLock();
    }

    @Override
    public void setFixedRows(final int fixedRow1, final int fixedRows) throws LocalizedException {
        this.getLock();
        // The first row plus the count may reach at most 1073741824; a negative value throws error
        // 7.
        if (fixedRow1 < 0 || fixedRows < 0 || fixedRow1 + fixedRows > 1073741824) {
            throwException((short) 7);
        }
        final SheetView2 sheetViewInfo = this.sheetViewInfo();
        sheetViewInfo.setFixedRow1(fixedRow1);
        sheetViewInfo.setFixedRows(fixedRows);
        int leftColInLeftPane = 0;
        int splitX = 0;
        if (this.sheetViewInfo().isFrozenPanes()) {
            leftColInLeftPane = this.sheetViewInfo().getLeftColInLeftPane();
            splitX = this.sheetViewInfo().getSplitX();
        }
        if (fixedRows <= 0 && splitX <= 0) {
            this.view.unfreeze();
        } else {
            // Mirror of setFixedCols, keeping the frozen columns. For example fixedRow1=1,
            // fixedRows=4 with panes frozen at left column 0 and split width 2 passes starts 1 and
            // 0 and ends 5 and 2.
            this.view.setFrozen((fixedRows != 0) ? fixedRow1 : sheetViewInfo.getTopRowInActivePane(), (splitX != 0) ? leftColInLeftPane : sheetViewInfo.getLeftColInActivePane(), (fixedRows != 0) ? (fixedRow1 + fixedRows) : 0, (splitX != 0) ? (leftColInLeftPane + splitX) : 0, false);
        }
        this.releaseLock();
    }

    @Override
    public void setFixedRows(final int fixedRows) throws LocalizedException {
        this.getLock();
        this.setFixedRows(this.sheetViewInfo().getFixedRow1(), fixedRows);
        this.releaseLock();
    }

    @Override
    public void setFormatPaintMode(final boolean formatPaintMode) throws LocalizedException {
        this.getLock();
        // true starts format painting and false cancels it, both through the controller.
        if (formatPaintMode) {
            this.controller.startFormatPaint();
        } else {
            this.controller.cancelFormatPaint();
        }
        this.releaseLock();
    }

    public void setFormula(final int row, final int col, final String formula) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        // Writes through the editor to the same cell on each sheet it walks, with
        // getBasicLocaleInfo(536870912).
        this.action().setFormula(row, col, false, formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    public void setFormula(final int sheet, final int row, final int col, final String formula) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        ((Worksheet) this.checkSheet(sheet)).setFormula(row, col, formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    public void setFormula(final String formula) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        this.action().setFormula(this.getActiveRow(), this.getActiveCol(), false, formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    public void setFormulaLocal(final int row, final int col, final String formula) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        this.action().setFormula(row, col, false, formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    public void setFormulaLocal(final int sheet, final int row, final int col, final String formula) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        ((Worksheet) this.checkSheet(sheet)).setFormula(row, col, formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    public void setFormulaLocal(final String formula) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        this.action().setFormula(this.getActiveRow(), this.getActiveCol(), false, formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    /**
     * Renames the group the book belongs to.
     */
    public void setGroup(final String groupName) throws LocalizedException {
        this.getLock();
        this.book().setGroupName(groupName);
        this.releaseLock();
    }

    public void setHeaderHeight(final int height) throws LocalizedException {
        this.getLock();
        this.action().setHeaderHeight(height);
        this.releaseLock();
    }

    /**
     * Sets the top-left, row and column header flags of the selection in one call.
     */
    public void setHeaderSelection(final boolean topLeft, final boolean row, final boolean col) {
        this.getLock();
        this.selection().setHeadersSelected(topLeft, row, col);
        this.releaseLock();
    }

    public void setHeaderWidth(final int width) throws LocalizedException {
        this.getLock();
        this.action().setHeaderWidth(width);
        this.releaseLock();
    }

    public void setIterationEnabled(final boolean iterationEnabled) {
        this.getLock();
        this.book().setIterationEnabled(iterationEnabled);
        this.releaseLock();
    }

    public void setIterationMax(final int iterationMax) {
        this.getLock();
        this.book().setIterationMax(iterationMax);
        this.releaseLock();
    }

    public void setIterationMaxChange(final double iterationMaxChange) {
        this.getLock();
        this.book().setIterationMaxChange(iterationMaxChange);
        this.releaseLock();
    }

    public void setLeftCol(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        this.view.setLeftCol(col);
        this.releaseLock();
    }

    /**
     * The column is checked before locking and the pane under the lock.
     */
    public void setLeftCol(final int pane, final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        this.checkPane(pane);
        this.view.setLeftCol(pane, col);
        this.releaseLock();
    }

    public void setLogical(final int row, final int col, final boolean value) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        this.action().setLogical(row, col, value);
        this.releaseLock();
    }

    public void setLogical(final int sheet, final int row, final int col, final boolean value) throws LocalizedException {
        this.getLock();
        // Writes directly to one sheet after checkSheetCell has validated the sheet and the cell.
        this.checkSheetCell(sheet, row, col).setLogical(row, col, value);
        this.releaseLock();
    }

    @Override
    public void setLogical(final boolean value) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        this.action().setLogical(this.getActiveRow(), this.getActiveCol(), value);
        this.releaseLock();
    }

    public void setLotusEvaluation(final boolean lotusEvaluation) {
        this.getLock();
        this.sheet().setLotusEvaluation(lotusEvaluation);
        this.releaseLock();
    }

    public void setMaxCol(final int maxCol) throws LocalizedException {
        // The maximum is checked against the current minimum before locking, using getMinCol,
        // which locks on its own, and must not exceed 32767.
        if (maxCol < this.getMinCol() || maxCol > 32767) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.sheetViewInfo().setMaxCol(maxCol);
        this.releaseLock();
    }

    public void setMaxRow(final int maxRow) throws LocalizedException {
        // The row bound is 1073741823, and it is checked against getMinRow in the same way.
        if (maxRow < this.getMinRow() || maxRow > 1073741823) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.sheetViewInfo().setMaxRow(maxRow);
        this.releaseLock();
    }

    public void setMinCol(final int minCol) throws LocalizedException {
        SheetRefs.checkCol(minCol);
        this.getLock();
        this.sheetViewInfo().setMinCol(minCol);
        this.releaseLock();
    }

    public void setMinRow(final int minRow) throws LocalizedException {
        SheetRefs.checkRow(minRow);
        this.getLock();
        this.sheetViewInfo().setMinRow(minRow);
        this.releaseLock();
    }

    public void setMode(final short shortValue) throws ErrorDefinitions, ProcessingException {
        this.getLock();
        // isValidMode accepts 0 to 9, 11, 13, 101 and 102, but only 0, 1, 2, 3 and 6 are carried
        // out. The other accepted modes throw ProcessingException, and rejected ones throw
        // ErrorDefinitions.
        if (this.isValidMode(shortValue)) {
            switch (shortValue) {
                case 1: {
                    // Modes 1, 2, 3 and 6 start drawing with the shape arguments 2, 0, 1 and 3
                    // respectively, and mode 0 cancels drawing mode.
                    this.getDrawingModelImpl().m_dgController.drawShape(((short) 2));
                    break;
                }
                case 2: {
                    this.getDrawingModelImpl().m_dgController.drawShape((short) 0);
                    break;
                }
                case 3: {
                    this.getDrawingModelImpl().m_dgController.drawShape(((short) 1));
                    break;
                }
                case 6: {
                    this.getDrawingModelImpl().m_dgController.drawShape(((short) 3));
                    break;
                }
                case 0: {
                    this.getDrawingModelImpl().m_dgController.cancelDrawingMode();
                    break;
                }
                default: {
                    throw new ProcessingException();
                }
            }
        } else {
            throw new ErrorDefinitions();
        }
        this.releaseLock();
    }

    public void setNumber(final int row, final int col, final double value) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        // Writes through the editor to the same cell on each sheet it walks.
        this.action().setNumber(row, col, value);
        this.releaseLock();
    }

    public void setNumber(final int sheet, final int row, final int col, final double value) throws LocalizedException {
        this.getLock();
        this.checkSheetCell(sheet, row, col).setNumber(row, col, value);
        this.releaseLock();
    }

    @Override
    public void setNumber(final double value) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        this.action().setNumber(this.getActiveRow(), this.getActiveCol(), value);
        this.releaseLock();
    }

    public void setNumSheets(final int num) throws LocalizedException {
        this.getLock();
        this.book().checkProhibited(Integer.MIN_VALUE);
        // Sets the sheet count after the same checkProhibited test used before inserts and
        // deletes.
        this.book().setNumSheets(num);
        this.releaseLock();
    }

    public void setPaletteRGB(final int index, final int red, final int green, final int blue) throws LocalizedException {
        this.getLock();
        // Uses the same +8 offset as getPaletteRGB, passing the three components to
        // setPaletteEntry as given.
        this.bookImpl().setPaletteEntry(8 + index, red, green, blue);
        this.releaseLock();
    }

    public void setPaletteRGB(final int index, final int rgb) throws LocalizedException {
        this.getLock();
        // The packed value is split into bits 16-23, 8-15 and 0-7, in that order. For example
        // 0x336699 gives 0x33, 0x66 and 0x99, stored at entry index+8.
        this.bookImpl().setPaletteEntry(8 + index, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
        this.releaseLock();
    }

    public void setPolyEditMode(final short mode) throws ProcessingException {
        // Only 0 is accepted, and accepting it changes nothing.
        if (mode != 0) {
            throw new ProcessingException();
        }
    }

    public void setPrecisionAsDisplayed(final boolean precisionAsDisplayed) {
        this.getLock();
        this.book().setPrecisionAsDisplayed(precisionAsDisplayed);
        this.releaseLock();
    }

    /**
     * Sets the current sheet's print area from the formula, read with
     * getBasicLocaleInfo(536870912).
     */
    public void setPrintArea(final String formula) throws LocalizedException {
        this.getLock();
        this.bookImpl().setPrintArea(this.sheetImpl(), formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    @Override
    public void setPrintAreaLocal(final String formula) throws LocalizedException {
        this.getLock();
        this.bookImpl().setPrintArea(this.sheetImpl(), formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    @Override
    public void setPrintArea() throws LocalizedException {
        this.getLock();
        final FormattedNumberBuffer apiCharBuffer = this.getAPICharBuffer();
        for (int i = 0; i < this.selection().getAreaCount(); ++i) {
            final CellRange3 areaConst = this.selection().getAreaConst(i);
            // Areas covering the whole sheet are skipped. Every other area is written as its first
            // cell, a colon and its last cell, both made absolute by formatRCNr.
            if (!areaConst.isWholeSheet()) {
                // A comma goes in only once something has been written, so the list has no leading
                // comma.
                if (apiCharBuffer.m_nLength > 0) {
                    apiCharBuffer.append(',');
                }
                SheetRefs.formatRCNr(areaConst.getRow1(), areaConst.getCol1(), true, true, apiCharBuffer);
                apiCharBuffer.append(':');
                SheetRefs.formatRCNr(areaConst.getRow2(), areaConst.getCol2(), true, true, apiCharBuffer);
            }
        }
        this.setPrintArea(apiCharBuffer.toString());
        this.releaseLock();
    }

    @Override
    public void setPrintBottomMargin(final double bottomMargin) {
        this.getLock();
        this.printInfo().setBottomMargin(bottomMargin);
        this.releaseLock();
    }

    public void setPrintColHeading(final boolean showColHeading) {
        this.getLock();
        this.printInfo().setShowColHeading(showColHeading);
        this.releaseLock();
    }

    public void setPrintFooter(final String footer) {
        this.getLock();
        this.printInfo().setFooter(footer);
        this.releaseLock();
    }

    @Override
    public void setPrintFooterMargin(final double footerMargin) {
        this.getLock();
        this.printInfo().setFooterMargin(footerMargin);
        this.releaseLock();
    }

    public void setPrintGridLines(final boolean showGridLines) {
        this.getLock();
        this.printInfo().setShowGridLines(showGridLines);
        this.releaseLock();
    }

    @Override
    public void setPrintHCenter(final boolean hCenter) {
        this.getLock();
        this.printInfo().setHCenter(hCenter);
        this.releaseLock();
    }

    @Override
    public void setPrintHeader(final String header) {
        this.getLock();
        this.printInfo().setHeader(header);
        this.releaseLock();
    }

    @Override
    public void setPrintHeaderMargin(final double headerMargin) {
        this.getLock();
        this.printInfo().setHeaderMargin(headerMargin);
        this.releaseLock();
    }

    @Override
    public void setPrintLandscape(final boolean landscape) {
        this.getLock();
        this.printInfo().setLandscape(landscape);
        this.releaseLock();
    }

    @Override
    public void setPrintLeftMargin(final double leftMargin) {
        this.getLock();
        this.printInfo().setLeftMargin(leftMargin);
        this.releaseLock();
    }

    public void setPrintLeftToRight(final boolean leftToRight) {
        this.getLock();
        this.printInfo().setLeftToRight(leftToRight);
        this.releaseLock();
    }

    public void setPrintNoColor(final boolean noColor) {
        this.getLock();
        this.printInfo().setNoColor(noColor);
        this.releaseLock();
    }

    @Override
    public void setPrintNumberOfCopies(final int numCopies) {
        this.getLock();
        this.printInfo().setNumCopies(numCopies);
        this.releaseLock();
    }

    @Override
    public void setPrintPaperSize(final short paperSize) throws LocalizedException {
        this.getLock();
        this.printInfo().setPaperSize(paperSize);
        this.releaseLock();
    }

    public void setPrintPaperSize(final int width, final int height) throws LocalizedException {
        this.getLock();
        this.printInfo().setPaperSize(width, height);
        this.releaseLock();
    }

    @Override
    public void setPrintRightMargin(final double rightMargin) {
        this.getLock();
        this.printInfo().setRightMargin(rightMargin);
        this.releaseLock();
    }

    public void setPrintRowHeading(final boolean showRowHeading) {
        this.getLock();
        this.printInfo().setShowRowHeading(showRowHeading);
        this.releaseLock();
    }

    @Override
    public void setPrintScale(final int scale) throws LocalizedException {
        // The scale must be 10 to 400 and is checked before locking.
        if (scale < 10 || scale > 400) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.printInfo().setScale(scale);
        this.releaseLock();
    }

    @Override
    public void setPrintScale(final int scale, final boolean fitToPage, final int fitHeight, final int fitWidth) throws LocalizedException {
        // The page counts must be at least 1 only when fitToPage is true; with fitToPage false,
        // any values are stored. For example scale 100, fitToPage true and fitHeight 0 throws.
        if (scale < 10 || scale > 400 || (fitToPage && (fitHeight < 1 || fitWidth < 1))) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.printInfo().setScale(scale);
        this.printInfo().setFitToPage(fitToPage);
        this.printInfo().setFitHeight(fitHeight);
        this.printInfo().setFitWidth(fitWidth);
        this.releaseLock();
    }

    public void setPrintScaleFitHPages(final int fitWidth) throws LocalizedException {
        // Zero is allowed here, unlike in setPrintScale with fitToPage set.
        if (fitWidth < 0) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.printInfo().setFitWidth(fitWidth);
        this.releaseLock();
    }

    @Override
    public void setPrintScaleFitToPage(final boolean fitToPage) {
        this.getLock();
        this.printInfo().setFitToPage(fitToPage);
        this.releaseLock();
    }

    public void setPrintScaleFitVPages(final int fitHeight) throws LocalizedException {
        if (fitHeight < 0) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.printInfo().setFitHeight(fitHeight);
        this.releaseLock();
    }

    /**
     * Sets the current sheet's print titles from the formula, read with
     * getBasicLocaleInfo(536870912).
     */
    public void setPrintTitles(final String formula) throws LocalizedException {
        this.getLock();
        this.bookImpl().setPrintTitles(this.sheetImpl(), formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    public void setPrintTitlesLocal(final String formula) throws LocalizedException {
        this.getLock();
        this.bookImpl().setPrintTitles(this.sheetImpl(), formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    @Override
    public void setPrintTitles() throws LocalizedException {
        this.getLock();
        final FormattedNumberBuffer apiCharBuffer = this.getAPICharBuffer();
        for (int i = 0; i < this.selection().getAreaCount(); ++i) {
            final CellRange3 areaConst = this.selection().getAreaConst(i);
            final boolean wholeCols = areaConst.isWholeCols();
            final boolean wholeRows = areaConst.isWholeRows();
            // Keeps areas that are whole columns or whole rows but not both, so a whole-sheet area
            // and an ordinary block are both skipped. For example whole rows 1 to 2 are kept.
            if ((wholeCols || wholeRows) && wholeCols != wholeRows) {
                if (apiCharBuffer.m_nLength > 0) {
                    apiCharBuffer.append(',');
                }
                SheetRefs.formatRCNr(areaConst.getRow1(), areaConst.getCol1(), true, true, apiCharBuffer);
                apiCharBuffer.append(':');
                SheetRefs.formatRCNr(areaConst.getRow2(), areaConst.getCol2(), true, true, apiCharBuffer);
            }
        }
        // The built text, possibly with several areas joined by commas, goes through
        // setPrintTitles(String) with the same locale info as that setter.
        this.setPrintTitles(apiCharBuffer.toString());
        this.releaseLock();
    }

    @Override
    public void setPrintTopMargin(final double topMargin) {
        this.getLock();
        this.printInfo().setTopMargin(topMargin);
        this.releaseLock();
    }

    public void setPrintVCenter(final boolean vCenter) {
        this.getLock();
        this.printInfo().setVCenter(vCenter);
        this.releaseLock();
    }

    public void setRepaint(final boolean repaint) {
        this.getLock();
        this.view.setRepaint(repaint);
        this.releaseLock();
    }

    public void setRightToLeft(final boolean rightToLeft) {
        this.getLock();
        this.sheetViewInfo().setRightToLeft(rightToLeft);
        this.releaseLock();
    }

    public void setRow(final int row) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        // -1 selects whole columns: rows 0 to 1073741823 across the first area's columns, with the
        // active cell in row 0 at the first of those columns. Any other value moves the active
        // cell to that row in the current column.
        if (row == -1) {
            final CellRange3 areaConst = this.selection().getAreaConst(0);
            this.selectRange(0, areaConst.getCol1(), 1073741823, areaConst.getCol2(), 0, areaConst.getCol1(), true);
        } else {
            SheetRefs.checkRow(row);
            this.setActiveCell(row, this.getActiveCol());
        }
        this.releaseLock();
    }

    public void setRowHeaderSelected(final boolean selected) {
        this.getLock();
        this.selection().setRowHeaderSelected(selected);
        this.releaseLock();
    }

    /**
     * Sets heights for rows row1 to row2 through the editor, with the standard and automatic
     * flags.
     */
    public void setRowHeight(final int row1, final int row2, final int height, final boolean standard, final boolean automatic) throws LocalizedException {
        SheetRefs.checkRows(row1, row2);
        this.getLock();
        this.action().setRowHeight(row1, row2, height, standard, automatic);
        this.releaseLock();
    }

    public void setRowHeight(final int row, final int height) throws LocalizedException {
        this.setRowHeight(row, row, height, false, false);
    }

    public void setRowHeightAuto(final int row1, final int col1, final int row2, final int col2, final boolean setDefaults) throws LocalizedException {
        this.getLock();
        // Unlike setColWidthAuto, this runs checkRecalc(true) on the book before the view measures
        // the rows.
        this.bookImpl().checkRecalc(true);
        this.view.setRowHeightAuto(row1, col1, row2, col2, setDefaults, false);
        this.releaseLock();
    }

    public void setRowHeightAutomatic(final int row, final boolean automatic) throws LocalizedException {
        this.setRowHeight(row, row, -1, false, automatic);
    }

    public void setRowHidden(final int row1, final int row2, final boolean hidden) throws LocalizedException {
        SheetRefs.checkRows(row1, row2);
        this.getLock();
        this.action().setRowHidden(row1, row2, hidden);
        this.releaseLock();
    }

    public void setRowHidden(final int row, final boolean hidden) throws LocalizedException {
        this.setRowHidden(row, row, hidden);
    }

    public void setRowMode(final boolean rowMode) {
        this.getLock();
        this.sheetViewInfo().setRowMode(rowMode);
        this.releaseLock();
    }

    @Override
    public void setRowOutlineLevel(final int row1, final int row2, final int level, final boolean relative) throws LocalizedException {
        SheetRefs.checkRows(row1, row2);
        SheetRefs.checkOutlineLevel(level, relative);
        this.getLock();
        this.sheet().setRowOutlineLevel(row1, row2, level, relative);
        this.releaseLock();
    }

    public void setRowSummaryBeforeDetail(final boolean summaryBeforeDetail) {
        this.getLock();
        this.sheetImpl().setRowSummaryBeforeDetail(summaryBeforeDetail);
        this.releaseLock();
    }

    /**
     * Text longer than 255 characters throws error 25 before locking, as in setColText.
     */
    public void setRowText(final int row, final String text) throws LocalizedException {
        SheetRefs.checkRow(row);
        if (text != null && text.length() > 255) {
            throwException((short) 25);
        }
        this.getLock();
        this.action().setRowText(row, text);
        this.releaseLock();
    }

    public void setScrollToLastRC(final boolean scrollToLastRC) {
        this.getLock();
        this.bookViewInfo().setScrollToLastRC(scrollToLastRC);
        this.releaseLock();
    }

    @Override
    public void setSelection(final CellRange range) throws LocalizedException {
        this.getLock();
        // Only the range's bounds are used; its sheet is ignored.
        this.setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        this.releaseLock();
    }

    public void setSelection(final String formula) throws LocalizedException {
        this.getLock();
        // Parses the formula with getBasicLocaleInfo(536870912) into a new selection.
        this.view.setSelection(formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        this.releaseLock();
    }

    public void setSelection(final int row1, final int col1, final int row2, final int col2) throws LocalizedException {
        this.getLock();
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        // The active cell is set to the top-left corner given, and selectRange is told not to
        // scroll.
        this.selectRange(row1, col1, row2, col2, row1, col1, true);
        this.releaseLock();
    }

    public void setSelection(final CellArea range) throws SheetErrors, LocalizedException {
        this.getLock();
        final RangeCopy fromAPI = RangeCopy.fromAPI(range);
        final Workbook book = this.getBook();
        final BookView bookViewInfo = this.getBookViewInfo();
        // The range's first sheet must belong to this book, or SheetErrors is thrown.
        if (range.getSheet(0).getBook() != book) {
            throw new SheetErrors(ErrorDefinitions.eGeneric);
        }
        // The view switches to the range's first sheet, each sheet of the book is marked selected
        // exactly when the range contains it, and then the range's areas replace the cell
        // selection.
        this.view.setSheet(fromAPI.getSheet(0));
        for (int i = 0; i < book.getSheetCount(); ++i) {
            bookViewInfo.setSheetSelected(i, fromAPI.contains(Worksheet.fromAPI(book.getSheet(i))));
        }
        final Selection selection = this.selection();
        selection.copy(RangeCopy.fromAPI(range), this.getBook().getNullCopyInfo());
        selection.beginSheetRefresh();
        selection.clearSheets();
        selection.endSheetRefresh();
        this.releaseLock();
    }

    @Override
    public void setSelectedCells(final CellArea cellArea) {
        this.getLock();
        this.setSelectedCells(RangeCopy.fromAPI(cellArea));
        this.releaseLock();
    }

    /**
     * Takes no lock of its own, so callers hold it. Unlike setSelection(CellArea), it leaves the
     * selected sheets as they are.
     */
    public void setSelectedCells(final RangeCopy rangeCopy) {
        final Selection selection = this.selection();
        selection.copy(rangeCopy, this.getBook().getNullCopyInfo());
        selection.beginSheetRefresh();
        selection.clearSheets();
        selection.endSheetRefresh();
    }

    /**
     * Replaces the drawing selection with the shape, keeping the selection's type. An
     * EncryptionException is caught after the lock has been released.
     */
    @Override
    public void setSelection(final ShapeObject shapeObject) {
        this.getLock();
        try {
            final ShapeSelection shapeSelection = this.drawingSelection();
            shapeSelection.setSelection(shapeObject.getShapeImpl(), shapeSelection.getSelectionType());
            this.releaseLock();
        } catch (EncryptionException ex) {
            this.releaseLock();
        }
    }

    @Override
    public void setSelectionLocal(final String formula) throws LocalizedException {
        this.getLock();
        this.view.setSelection(formula, this.getBook().getGroup().getBasicLocaleInfo());
        this.releaseLock();
    }

    @Override
    public void setSelection(final Formula formula) throws LocalizedException {
        this.getLock();
        this.view.setSelection(formula);
        this.releaseLock();
    }

    public void setSelEndCol(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        this.checkSelection();
        final CellRange3 areaConst = this.selection().getAreaConst(0);
        // Keeps the first area's rows and start column and moves the end. If the new end lies
        // before the start, the start moves to it as well. For example columns 4 to 9 with col=2
        // become 2 to 2. The whole selection is replaced by this one area.
        int col1 = areaConst.getCol1();
        if (col1 > col) {
            col1 = col;
        }
        this.setSelection(areaConst.getRow1(), col1, areaConst.getRow2(), col);
        this.releaseLock();
    }

    public void setSelEndRow(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.checkSelection();
        final CellRange3 areaConst = this.selection().getAreaConst(0);
        // Same rule for rows: rows 3 to 8 with row=1 become 1 to 1.
        int row1 = areaConst.getRow1();
        if (row1 > row) {
            row1 = row;
        }
        this.setSelection(row1, areaConst.getCol1(), row, areaConst.getCol2());
        this.releaseLock();
    }

    public void setSelStartCol(final int col) throws LocalizedException {
        SheetRefs.checkCol(col);
        this.getLock();
        this.checkSelection();
        final CellRange3 areaConst = this.selection().getAreaConst(0);
        // Moves the start, pulling the end along when the new start lies past it. For example
        // columns 4 to 9 with col=12 become 12 to 12.
        int col2 = areaConst.getCol2();
        if (col2 < col) {
            col2 = col;
        }
        this.setSelection(areaConst.getRow1(), col, areaConst.getRow2(), col2);
        this.releaseLock();
    }

    public void setSelStartRow(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.checkSelection();
        final CellRange3 areaConst = this.selection().getAreaConst(0);
        // Same rule for rows: rows 3 to 8 with row=10 become 10 to 10.
        int row2 = areaConst.getRow2();
        if (row2 < row) {
            row2 = row;
        }
        this.setSelection(row, areaConst.getCol1(), row2, areaConst.getCol2());
        this.releaseLock();
    }

    public void setSheet(final int currentSheet) throws LocalizedException {
        this.getLock();
        // The index goes through checkSheet before the view switches to that sheet.
        this.view.setSheet(this.checkSheet(currentSheet));
        this.releaseLock();
    }

    @Override
    public void setSheetName(final int sheet, final String name) throws LocalizedException {
        this.getLock();
        this.book().checkProhibited(Integer.MIN_VALUE);
        this.checkSheet(sheet).setName(name);
        this.releaseLock();
    }

    /**
     * Marks the sheet selected or not in the book view info.
     */
    @Override
    public void setSheetSelected(final int sheet, final boolean selected) throws LocalizedException {
        this.getLock();
        this.bookViewInfo().setSheetSelected(sheet, selected);
        this.releaseLock();
    }

    public void setShowColHeading(final boolean showColHeading) {
        this.getLock();
        this.sheetViewInfo().setShowColHeading(showColHeading);
        this.releaseLock();
    }

    @Override
    public void setShowEditBar(final boolean showEditBar) {
        this.getLock();
        this.bookViewInfo().setShowEditBar(showEditBar);
        this.releaseLock();
    }

    @Override
    public void setShowEditBarCellRef(final boolean showEditBarCellRef) {
        this.getLock();
        this.bookViewInfo().setShowEditBarCellRef(showEditBarCellRef);
        this.releaseLock();
    }

    /**
     * Does nothing; isShowFlatHeaders returns true whatever is passed here.
     */
    public void setShowFlatHeaders(final boolean showFlatHeaders) {
    }

    @Override
    public void setShowFormulas(final boolean showFormulas) {
        this.getLock();
        this.sheetViewInfo().setShowFormulas(showFormulas);
        this.releaseLock();
    }

    @Override
    public void setShowGridLines(final boolean showGridLines) {
        this.getLock();
        this.sheetViewInfo().setShowGridLines(showGridLines);
        this.releaseLock();
    }

    @Override
    public void setShowHScrollBar(final short showHScrollbar) throws LocalizedException {
        // checkOffOnAuto validates the value before locking, as in the other short-valued show
        // setters.
        SheetRefs.checkOffOnAuto(showHScrollbar);
        this.getLock();
        this.sheetViewInfo().setShowHScrollbar(showHScrollbar);
        this.releaseLock();
    }

    @Override
    public void setShowOutlines(final boolean showOutlines) {
        this.getLock();
        this.sheetViewInfo().setShowOutlines(showOutlines);
        this.releaseLock();
    }

    public void setShowRowHeading(final boolean showRowHeading) {
        this.getLock();
        this.sheetViewInfo().setShowRowHeading(showRowHeading);
        this.releaseLock();
    }

    @Override
    public void setShowSelections(final short showSelections) throws LocalizedException {
        SheetRefs.checkOffOnAuto(showSelections);
        this.getLock();
        this.sheetViewInfo().setShowSelections(showSelections);
        this.releaseLock();
    }

    @Override
    public void setShowTabs(final short showTabs) throws LocalizedException {
        SheetRefs.checkOffOnAuto(showTabs);
        this.getLock();
        this.bookViewInfo().setShowTabs(showTabs);
        this.releaseLock();
    }

    @Override
    public void setShowTypeMarkers(final boolean showTypeMarkers) {
        this.getLock();
        this.bookViewInfo().setShowTypeMarkers(showTypeMarkers);
        this.releaseLock();
    }

    public void setShowVScrollBar(final short showVScrollbar) throws LocalizedException {
        SheetRefs.checkOffOnAuto(showVScrollbar);
        this.getLock();
        this.sheetViewInfo().setShowVScrollbar(showVScrollbar);
        this.releaseLock();
    }

    public void setShowZeroValues(final boolean showZeroValues) {
        this.getLock();
        this.sheetViewInfo().setShowZeroValues(showZeroValues);
        this.releaseLock();
    }

    public CellRange setTabbedText(final int row, final int col, final boolean allowExpand, final String text) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        final Worksheet worksheet = this.sheetImpl();
        // The CellRange starts as the single cell (row, col) on the current sheet and is handed to
        // setClipText with allowExpand and its negation as the two flags. The same object is then
        // returned for pasteTabbedText to select.
        final CellRange range = new CellRange(row, col, worksheet);
        worksheet.setClipText(text, range, allowExpand, !allowExpand);
        this.releaseLock();
        return range;
    }

    // Turns on word wrap for the cell when the text contains a line break.
    private void applyWordWrapIfMultiline(final int sheet, final int row, final int col, final String text) throws LocalizedException {
        // Only a line feed triggers this. The cell's format is read, word wrap is set on its
        // alignment, and it is written back over that one cell.
        if (text != null && text.indexOf("\n") >= 0) {
            final CellFormat cellFormat = this.checkSheetCell(sheet, row, col).getCellFormat(row, col, row, col);
            cellFormat.getAlignFormat().setWordWrap(true);
            this.setCellFormat(cellFormat, sheet, row, col, sheet, row, col);
        }
    }

    @Override
    public void setText(final int sheet, final int row, final int col, final String text) throws LocalizedException {
        this.getLock();
        // Writes directly to that sheet after checkSheetCell has validated the sheet and the cell.
        this.checkSheetCell(sheet, row, col).setText(row, col, text);
        this.applyWordWrapIfMultiline(sheet, row, col, text);
        this.releaseLock();
    }

    @Override
    public void setText(final int row, final int col, final String text) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        this.getLock();
        // Writes through the editor, then applies word wrap on the current sheet's cell.
        this.action().setText(row, col, text);
        this.applyWordWrapIfMultiline(this.getSheet(), row, col, text);
        this.releaseLock();
    }

    @Override
    public void setTextSelection(final int textSelectionRange, final int end) throws LocalizedException {
        this.getLock();
        this.view.setTextSelectionRange(textSelectionRange, end);
        this.releaseLock();
    }

    @Override
    public void setTopLeftHeaderSelected(final boolean topLeftHeaderSelected) {
        this.getLock();
        this.selection().setTopLeftHeaderSelected(topLeftHeaderSelected);
        this.releaseLock();
    }

    @Override
    public void setTopLeftText(final String text) throws LocalizedException {
        // Same 255-character limit and error 25 as the row and column texts.
        if (text != null && text.length() > 255) {
            throwException((short) 25);
        }
        this.getLock();
        this.action().setTopLeftText(text);
        this.releaseLock();
    }

    @Override
    public void setTopRow(final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.view.setTopRow(row);
        this.releaseLock();
    }

    /**
     * The row is checked before locking and the pane under the lock.
     */
    @Override
    public void setTopRow(final int pane, final int row) throws LocalizedException {
        SheetRefs.checkRow(row);
        this.getLock();
        this.checkPane(pane);
        this.view.setTopRow(pane, row);
        this.releaseLock();
    }

    public void setViewScale(final int scale) throws LocalizedException {
        // The scale must be 10 to 400.
        if (scale < 10 || scale > 400) {
            throw new ErrorDefinitions();
        }
        this.getLock();
        this.sheetViewInfo().setScale(scale);
        final MultiSheetEditor action = this.action();
        final Worksheet2 sheet = this.sheet();
        // After the current sheet, each other sheet the editor walks gets the same scale in its
        // view info, looked up through the editor's bookViewInfo.
        action.start();
        while (action.getNext()) {
            if (action.sheet != sheet) {
                action.sheet.getViewInfo(action.bookViewInfo).setScale(scale);
            }
        }
        this.releaseLock();
    }

    public void setWorkbookName(final String name) {
        this.getLock();
        this.book().setName(name);
        this.releaseLock();
    }

    public void showActiveCell() throws LocalizedException {
        this.getLock();
        // getRow and getCol throw CopyException when nothing is selected, before the view scrolls
        // to the cell.
        this.view.showCell(this.getRow(), this.getCol());
        this.releaseLock();
    }

    /**
     * Sorts the rectangle on the current sheet with the given key array.
     */
    public void sort(final int row1, final int col1, final int row2, final int col2, final boolean sortByRows, final int[] keys) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        this.sheet().sort(row1, col1, row2, col2, sortByRows, keys);
        this.releaseLock();
    }

    public void sort3(final int row1, final int col1, final int row2, final int col2, final boolean sortByRows, final int key1, final int key2, final int key3) throws LocalizedException {
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        final int[] keys = new int[3];
        keys[0] = key1;
        keys[1] = key2;
        keys[2] = key3;
        int i = 0;
        // Counts the keys up to the first zero, and only that many are passed to the sort. For
        // example keys (3, 0, 5) give a count of 1, so only key 3 is used, while (2, 4, 0) give 2.
        while (i < 3) {
            if (keys[i] == 0) {
                break;
            }
            ++i;
        }
        this.sheetImpl().sort(row1, col1, row2, col2, sortByRows, keys, i);
        this.releaseLock();
    }

    public void splitView(final int x, final int y) throws LocalizedException {
        this.getLock();
        // Sets the split position directly from x and y.
        this.view.setSplitDirect(x, y);
        this.releaseLock();
    }

    public void startEdit(final boolean startEmpty, final boolean useDialog, final boolean readOnly) {
        this.getLock();
        // Starts a cell edit through the controller, passing 0 and null for its last two
        // arguments.
        this.controller.startCellEdit(startEmpty, useDialog, readOnly, 0, null);
        this.releaseLock();
    }

    @Override
    public void startSheetNameEdit() {
        this.getLock();
        // Starts editing the name of the current sheet through the controller's tab double-click
        // handler.
        this.getSSController().onDblClickTab(this.getSheet());
        this.releaseLock();
    }

    @Override
    public void swapWorkbooks(final SpreadsheetModel spreadsheetModel) {
        // each model's view attaches to the book the other one showed
        final Workbook book = this.getBook();
        // This model's book is captured first because getBook reads the view, which returns the
        // other book once attach has run.
        this.attach(spreadsheetModel.getBook());
        spreadsheetModel.attach(book);
    }

    @Override
    public void transactCommit() throws LocalizedException {
        this.getLock();
        this.bookImpl().transactCommit();
        this.releaseLock();
    }

    @Override
    public void transactRollback() throws LocalizedException {
        this.getLock();
        this.bookImpl().transactRollback();
        this.releaseLock();
    }

    /**
     * Saves the view info before the book starts its transaction.
     */
    @Override
    public void transactStart() throws LocalizedException {
        this.getLock();
        this.saveViewInfo();
        this.bookImpl().transactStart();
        this.releaseLock();
    }

    public int twipsToCharWidth(final int twips) throws LocalizedException {
        this.getLock();
        // Uses the same painter as charWidthToTwips, with the flag false for the reverse
        // conversion.
        final int convertColWidth = this.view.getPainter(this.view.getActivePane(), 32).colMetrics.convertColWidth(twips, false);
        this.releaseLock();
        return convertColWidth;
    }

    public RgbTriplet twipsToRC(final int twipsX, final int twipsY) {
        this.getLock();
        final CellPosition position = new CellPosition();
        this.view.twipsToRC(twipsX, twipsY, position);
        // The cell found under the twips point is paired with the current active pane number.
        final RgbTriplet cell = new RgbTriplet(this.getActivePane(), position.getRow(), position.getCol());
        this.releaseLock();
        return cell;
    }

    public void unfreezePanes() {
        this.getLock();
        // Unfreezes only when the panes are currently frozen.
        if (this.sheetViewInfo().isFrozenPanes()) {
            this.view.unfreeze();
        }
        this.releaseLock();
    }

    /**
     * Wraps the format code in SaveOptions and writes the range to a new file.
     */
    public void write(final String fileName, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final short fileFormat) throws IOException, LocalizedException {
        this.write(fileName, sheet1, row1, col1, row2, col2, sheet2, new SaveOptions(fileFormat));
    }

    @Override
    public void write(final String fileName, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws IOException, LocalizedException {
        // On success the stream is closed and set to null, so the finally block does nothing. When
        // writing throws, finally closes the stream and deletes the partly written file through
        // ChartData.deleteFile.
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
        try {
            this.write(fileOutputStream, sheet1, row1, col1, row2, col2, sheet2, saveOptions);
            fileOutputStream.close();
            fileOutputStream = null;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
                ChartData.deleteFile(fileName);
            }
        }
    }

    @Override
    public void write(final String fileName, final short fileFormat) throws IOException, LocalizedException {
        this.write(fileName, new SaveOptions(fileFormat));
    }

    @Override
    public void write(final String fileName, final SaveOptions saveOptions) throws IOException, LocalizedException {
        // The format is checked before locking, and the whole book is written with the current
        // sheet passed along.
        this.checkWriteFormat(saveOptions.fileFormat);
        this.getLock();
        this.book().write(this.sheet(), fileName, saveOptions);
        this.releaseLock();
    }

    public void write(final OutputStream outputStream, final short fileFormat) throws IOException, LocalizedException {
        this.write(outputStream, new SaveOptions(fileFormat));
    }

    public void write(final OutputStream outputStream, final SaveOptions saveOptions) throws IOException, LocalizedException {
        // Same as the file-name overload, but writing to the caller's stream, which this method
        // leaves open.
        this.checkWriteFormat(saveOptions.fileFormat);
        this.getLock();
        this.book().write(this.sheet(), outputStream, saveOptions);
        this.releaseLock();
    }

    public void write(final OutputStream outputStream, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final short fileFormat) throws IOException, LocalizedException {
        this.write(outputStream, sheet1, row1, col1, row2, col2, sheet2, new SaveOptions(fileFormat));
    }

    /**
     * The parameters are first sheet, first row, first column, last row, last column and last
     * sheet, in that order. The row and column check uses (row1, col1, row2, col2), and the sheet
     * check uses (sheet1, sheet2).
     */
    @Override
    public void write(final OutputStream out, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws IOException, LocalizedException {
        // Only formats 3, 6, 15 and 16 can be written as tabbed text. Formats 6 and 16 set the
        // formulas flag, and 15 and 16 also go through the code-page check.
        if (saveOptions.fileFormat != 3 && saveOptions.fileFormat != 6 && saveOptions.fileFormat != 15 && saveOptions.fileFormat != 16) {
            throw new ErrorDefinitions();
        }
        final boolean formulas = saveOptions.fileFormat == 6 || saveOptions.fileFormat == 16;
        int codePage = saveOptions.codePage;
        // For formats 15 and 16 a code page of 0 becomes 1200, and any value other than 1200 or
        // 1201 throws. Formats 3 and 6 pass their code page through unchanged. For example format
        // 15 with code page 0 writes with 1200.
        if (saveOptions.fileFormat == 15 || saveOptions.fileFormat == 16) {
            if (codePage == 0) {
                codePage = 1200;
            } else if (codePage != 1200 && codePage != 1201) {
                throw new ErrorDefinitions();
            }
        }
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        this.getLock();
        this.checkSheets(sheet1, sheet2);
        TabbedTextWriter tabbedTextWriter = null;
        try {
            tabbedTextWriter = new TabbedTextWriter(out);
            // Sheets sheet1 through sheet2 are written in order, each with the same cell range, all to one
            // writer. For example sheet1=0 and sheet2=2 writes the range three times, once from each sheet.
            for (int k = sheet1; k <= sheet2; ++k) {
                ((Worksheet)this.book().getSheet(k)).writeTabbedText(row1, col1, row2, col2, formulas, tabbedTextWriter, null, (short)codePage);
            }
        }
        catch (Exception ex) {
            // IOException and LocalizedException propagate as they are. Any other exception comes
            // out as an IOException that carries the original as its cause.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            if (ex instanceof LocalizedException) {
                throw (LocalizedException) ex;
            }
            throw new IOException(ex.getMessage(), ex);
        }
        finally {
            // The writer is released only if it was created. The lock is released after it on
            // every path.
            if (tabbedTextWriter != null) {
                tabbedTextWriter.release();
            }
            this.releaseLock();
        }
    }
    
    @Override
    public byte[] writeToBlob() throws IOException, LocalizedException {
        // the type that WorkBook.write writes, which readFromBlob takes back
        return this.writeToBlob(new SaveOptions((short) 11));
    }
    
    @Override
    public byte[] writeToBlob(final SaveOptions saveOptions) throws IOException, LocalizedException {
        this.getLock();
        // Serializes the whole book with the current sheet passed along.
        final byte[] writeToBlob = this.book().writeToBlob(this.sheet(), saveOptions);
        this.releaseLock();
        return writeToBlob;
    }

    @Override
    public void writeURL(final String url, final short fileFormat) throws MalformedURLException, IOException, LocalizedException {
        this.writeURL(url, new SaveOptions(fileFormat));
    }

    @Override
    public void writeURL(final String url, final SaveOptions saveOptions) throws MalformedURLException, IOException, LocalizedException {
        // Each writeURL overload without a range checks the format before locking, then hands the
        // whole book to a different Book upload method.
        this.checkWriteFormat(saveOptions.fileFormat);
        this.getLock();
        this.bookImpl().writeToURL(this.sheet(), url, saveOptions);
        this.releaseLock();
    }

    public void writeURL(final String host, final int port, final String path, final String file, final short fileFormat) throws MalformedURLException, IOException, LocalizedException {
        this.writeURL(host, port, path, file, new SaveOptions(fileFormat));
    }

    /**
     * Uploads through writeToHost with the host, port, path and file kept separate.
     */
    public void writeURL(final String host, final int port, final String path, final String file, final SaveOptions saveOptions) throws MalformedURLException, IOException, LocalizedException {
        this.checkWriteFormat(saveOptions.fileFormat);
        this.getLock();
        this.bookImpl().writeToHost(this.sheet(), host, port, path, file, saveOptions);
        this.releaseLock();
    }

    public void writeURL(final URL url, final short fileFormat) throws IOException, LocalizedException {
        this.writeURL(url, new SaveOptions(fileFormat));
    }

    public void writeURL(final URL url, final SaveOptions saveOptions) throws IOException, LocalizedException {
        this.checkWriteFormat(saveOptions.fileFormat);
        this.getLock();
        this.bookImpl().writeURL(this.sheet(), url, saveOptions);
        this.releaseLock();
    }

    public void writeURL(final String url, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final short fileFormat) throws MalformedURLException, IOException, LocalizedException {
        this.writeURL(url, sheet1, row1, col1, row2, col2, sheet2, new SaveOptions(fileFormat));
    }

    public void writeURL(final String urlString, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws MalformedURLException, IOException, LocalizedException {
        final URL url = new URL(urlString);
        // The file is sent to /servlet/sx_writeurl on the same protocol, host and port, with the
        // original path in the query.
        final URL url2 = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/servlet/sx_writeurl?file=" + url.getFile());
        this.writeToConnection(new HttpConnection(url2), sheet1, row1, col1, row2, col2, sheet2, saveOptions);
        // After the upload, the book's working file is set to a locator for the original URL, not
        // for the servlet URL.
        this.bookImpl().setWorkingFile(ResourceLocator.getARL(url));
    }

    public void writeURL(final String host, final int port, final String path, final String file, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final short fileFormat) throws MalformedURLException, IOException, LocalizedException {
        this.writeURL(host, port, path, file, sheet1, row1, col1, row2, col2, sheet2, new SaveOptions(fileFormat));
    }

    public void writeURL(final String host, final int port, final String path, final String file, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws MalformedURLException, IOException, LocalizedException {
        // "?file=" plus the file name is passed as the connection's fourth argument. Unlike the
        // string overload, the working file is not updated.
        this.writeToConnection(new HttpConnection(host, port, path, "?file=" + file), sheet1, row1, col1, row2, col2, sheet2, saveOptions);
    }

    public void writeURL(final URL url, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final short fileFormat) throws IOException, LocalizedException {
        this.writeURL(url, sheet1, row1, col1, row2, col2, sheet2, new SaveOptions(fileFormat));
    }

    public void writeURL(final URL url, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws IOException, LocalizedException {
        // Posts the tabbed text straight to the given URL.
        this.writeToConnection(new HttpConnection(url), sheet1, row1, col1, row2, col2, sheet2, saveOptions);
    }

    // Streams the tabbed text of the range to the connection and reads back the reply.
    private void writeToConnection(final HttpConnection httpConnection, final int sheet1, final int row1, final int col1, final int row2, final int col2, final int sheet2, final SaveOptions saveOptions) throws IOException, LocalizedException {
        try {
            this.write(httpConnection.getOutputStream(), sheet1, row1, col1, row2, col2, sheet2, saveOptions);
            // The reply is read before the connection is closed. The finally block disconnects
            // whether writing or reading succeeds or fails.
            httpConnection.readResultString();
        } finally {
            httpConnection.disconnect();
        }
    }

    /**
     * This method and the three after it throw ProcessingException on every call.
     */
    @Override
    public void writeVTF(final OutputStream outputStream, final int n) throws Exception {
        throw new ProcessingException();
    }

    @Override
    public byte[] writeParametersFileToBlob(final short n) throws LocalizedException {
        throw new ProcessingException();
    }

    @Override
    public void writeParametersFile(final String fileName, final short n) throws LocalizedException, IOException {
        throw new ProcessingException();
    }

    @Override
    public void writeParametersFile(final OutputStream outputStream, final short n) throws LocalizedException, IOException {
        throw new ProcessingException();
    }

    public void setBookProtection(final boolean protection, final String password, final int flags) throws LocalizedException {
        this.getLock();
        // Sets book-level protection with a password and flags. isProhibitedBookAction and the
        // checkProhibited calls before sheet changes consult the book's protection state.
        this.book().setProtection(protection, password, flags);
        this.releaseLock();
    }

    @Override
    public boolean isBookProtected() {
        this.getLock();
        final boolean result = this.book().isProtected();
        this.releaseLock();
        return result;
    }

    @Override
    public boolean isBookPasswordProtected() {
        this.getLock();
        final boolean passwordProtected = this.book().isPasswordProtected();
        this.releaseLock();
        return passwordProtected;
    }

    @Override
    public int getBookProtectionFlags() {
        this.getLock();
        final int protectionFlags = this.book().getProtectionFlags();
        this.releaseLock();
        return protectionFlags;
    }

    @Override
    public boolean isProhibitedBookAction(final int flags) {
        this.getLock();
        final boolean prohibited = this.book().isProhibited(flags);
        this.releaseLock();
        return prohibited;
    }

    // Selects the range with the given active cell; scrolls to the active cell unless told not to.
    void selectRange(final int row1, final int col1, final int row2, final int col2, final int activeCell, final int activeCol, final boolean noScroll) {
        // The active cell is passed both as the anchor and as the active position to
        // Selection.setSelection.
        this.selection().setSelection(row1, col1, row2, col2, activeCell, activeCol, activeCell, activeCol);
        // Every caller in this class passes true, so none of them scrolls.
        if (!noScroll) {
            this.view.showCell(this.getActiveRow(), this.getActiveCol());
        }
    }

    /**
     * Reads only the first selected area, with b passed to getTabbedText as the values flag.
     */
    String getSelectionClipText(final boolean b) throws LocalizedException {
        this.getLock();
        this.checkSelection();
        final CellRange3 areaConst = this.selection().getAreaConst(0);
        final String tabbedText = this.getTabbedText(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2(), b);
        this.releaseLock();
        return tabbedText;
    }

    String getCellEntry(final Worksheet2 worksheet2, final int row, final int col) throws CopyException, LocalizedException {
        return this.cellRangeOf(worksheet2, row, col).getEntry();
    }

    /**
     * sheet() and sheetImpl() both return the view's current sheet, as Worksheet2 and Worksheet.
     * book() and bookImpl() likewise return the view's book as Workbook and Book. None of these
     * accessors takes the lock.
     */
    public final Worksheet2 sheet() {
        return this.view.getSheet();
    }

    public final Worksheet sheetImpl() {
        return this.view.getSheet();
    }

    public final SheetController controller() {
        return this.controller;
    }

    public final Selection selection() {
        return this.view.getSelection();
    }

    /**
     * The editor is requested from the controller on each call rather than kept in a field.
     */
    public final MultiSheetEditor action() {
        return this.controller.getAction();
    }

    public final Workbook book() {
        return this.view.getBook();
    }

    public final Book bookImpl() {
        return this.view.getBook();
    }

    public final SheetView2 sheetViewInfo() {
        return this.view.getSheetViewInfo();
    }

    final BookView bookViewInfo() {
        return this.view.getBookViewInfo();
    }

    /**
     * The PrintSetup belongs to the current sheet, so print settings follow setSheet.
     */
    public final PrintSetup printInfo() {
        return this.sheetImpl().getPrintInfo();
    }

    /**
     * True when the book's group lock is held. The number-format iteration requires this instead
     * of taking the lock itself.
     */
    final boolean hasGroupLock() {
        return this.view.getBook().getGroup().hasLock();
    }

    /**
     * checkActiveSelection and checkSelection run the same test: no selected area throws
     * CopyException.
     */
    void checkActiveSelection() throws CopyException {
        if (this.selection().getAreaCount() == 0) {
            throw new CopyException();
        }
    }

    void checkSelection() throws CopyException {
        if (this.selection().getAreaCount() == 0) {
            throw new CopyException();
        }
    }

    void checkAutoFillIndex(final int index) throws LocalizedException {
        // Valid indexes run 0 to count-1. setAutoFillItems makes its own check, which also accepts
        // count.
        if (index < 0 || index >= this.getAutoFillItemsCount()) {
            throw new ErrorDefinitions();
        }
    }

    /**
     * editCopy and editCut use this to insist on exactly one area, with eOnlyOneArea as the error.
     */
    void checkSingleArea() throws CopyException {
        if (this.selection().getAreaCount() != 1) {
            throw new CopyException(CopyException.eOnlyOneArea);
        }
    }

    public Worksheet2 checkSheet(final int sheet) throws ErrorDefinitions {
        // With 3 sheets, 0, 1 and 2 pass, while -1 and 3 throw ErrorDefinitions.
        if (sheet < 0 || sheet >= this.book().getSheetCount()) {
            throw new ErrorDefinitions();
        }
        return this.book().getSheet(sheet);
    }

    // Returns the sheet after validating the sheet index and the cell position on it.
    Worksheet2 checkSheetCell(final int sheet, final int row, final int col) throws LocalizedException {
        if (sheet < 0 || sheet >= this.book().getSheetCount()) {
            throw new ErrorDefinitions();
        }
        // Rows run 0 to 1073741823 and columns 0 to 32767. A bad sheet index throws
        // ErrorDefinitions, while a bad cell throws error 7.
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throwException((short) 7);
        }
        return this.book().getSheet(sheet);
    }

    public void checkSheets(final int sheet1, final int sheet2) throws ReferenceException {
        // The range is inclusive and must not run backwards; for example sheet1=2 and sheet2=1 is rejected.
        if (sheet1 < 0 || sheet2 >= this.book().getSheetCount() || sheet1 > sheet2) {
            throw new ReferenceException();
        }
    }

    public final FormattedNumberBuffer getAPICharBuffer() {
        // Any earlier content is discarded, so the previous user must already have copied its
        // string out.
        this.apiCharBuffer.clear();
        return this.apiCharBuffer;
    }

    final AutoFilterRange activeSheetCellRange(final int row, final int col) {
        // Reloads tempRange with prepareRange's third flag true and keeps its sheets, replacing
        // only the areas with the single cell.
        this.view.prepareRange(this.tempRange, false, true, false, false);
        this.tempRange.clearAreas();
        this.tempRange.add(row, col);
        return this.tempRange.getRangeAPI();
    }

    final AutoFilterRange sheetCellRange(final int sheet, final int row, final int col) {
        // Does not range-check the sheet index itself, unlike checkSheet.
        return this.cellRangeOf(this.getBook().getSheet(sheet), row, col);
    }

    final AutoFilterRange cellRangeOf(final Worksheet2 worksheet2, final int row, final int col) {
        // Reloads tempRange, replaces its sheets with the given one and its areas with the single
        // cell, then returns the API form.
        this.view.prepareRange(this.tempRange, false, false, false, false);
        this.tempRange.clearSheets();
        this.tempRange.add(Worksheet.fromAPI(worksheet2));
        this.tempRange.clearAreas();
        this.tempRange.add(row, col);
        return this.tempRange.getRangeAPI();
    }

    // Evaluates a reference formula into the shared range, defaulting to the current sheet.
    final AutoFilterRange rangeFromFormula(final String formula) throws SheetErrors {
        this.tempRange.clear();
        this.view.prepareRange(this.tempRange, false, false, false, false);
        final Book book = (Book) this.getBook();
        final Worksheet sheet = this.view.getSheet();
        // Evaluated at row 0, column 0 of the current sheet with the default locale info. A result
        // that does not fill the range throws SheetErrors.
        if (!book.getCalcEngine().evaluate(formula, sheet, 0, 0, false, book.getGroup().getBasicLocaleInfo()).getRange(this.tempRange)) {
            throw new SheetErrors(ErrorDefinitions.eGeneric);
        }
        // When evaluation put no sheet into the range, the current sheet is used.
        if (this.tempRange.getSheetCount() == 0) {
            this.tempRange.add(sheet);
        }
        return this.tempRange.getRangeAPI();
    }

    String formattedTextOf(final Worksheet2 worksheet2, final int row, final int col) throws LocalizedException {
        // Validates the cell position before reading. formulaOf below does the same and requires a
        // Worksheet.
        SheetRefs.checkRowAndCol(row, col);
        return worksheet2.getFormattedText(row, col);
    }

    String formulaOf(final Worksheet2 sheet, final int row, final int col, final CalcContext calcContext) throws LocalizedException {
        SheetRefs.checkRowAndCol(row, col);
        return ((Worksheet)sheet).getFormula(row, col, calcContext);
    }

    void pasteTabbedText(final String text, final boolean layout) throws LocalizedException {
        this.getLock();
        this.checkActiveSelection();
        // Pastes at the active cell, then selects the returned range through
        // setSelection(CellRange), which uses only its bounds.
        this.setSelection(this.setTabbedText(this.getActiveRow(), this.getActiveCol(), layout, text));
        this.releaseLock();
    }

    /**
     * Throws a LocalizedException carrying the given code on every call.
     */
    public static void throwException(final short errorCode) throws LocalizedException {
        throw new LocalizedException(errorCode);
    }

    void checkWriteFormat(final short fileFormat) throws LocalizedException {
        // Accepts exactly 3 to 6 and 11 to 18; for example 7 and 10 throw ErrorDefinitions.
        if (fileFormat != 5 && fileFormat != 12 && fileFormat != 13 && fileFormat != 17 && fileFormat != 18 && fileFormat != 4 && fileFormat != 11 && fileFormat != 14 && fileFormat != 3 && fileFormat != 6 && fileFormat != 15 && fileFormat != 16) {
            throw new ErrorDefinitions();
        }
    }

    boolean isValidMode(final short mode) {
        // For example 10 and 12 are rejected, while 11 and 13 pass.
        return (mode >= 0 && mode <= 9) || mode == 102 || mode == 101 || mode == 11 || mode == 13;
    }

    // Attaches to another open book whose model already uses this file name.
    public boolean attachToFileName(final String anotherString) throws LocalizedException {
        // Scans every other book in the shared cache and every listener's model on each. The first
        // model whose file name equals this.fileName, which setFileName sets before calling, is
        // attached, and true is returned.
        final Book thisBook = this.bookImpl();
        for (int i = 0; i < thisBook.m_cache.getBookCount(); ++i) {
            final Book book = thisBook.m_cache.getBook(i);
            if (book != thisBook) {
                for (int j = 0; j < book.getBookListenerCount(); ++j) {
                    // Listeners without a model are skipped, and any model found is cast to
                    // SpreadsheetModel.
                    final SpreadsheetModel spreadsheetModel = (SpreadsheetModel) book.getBookListener(j).getBookModel();
                    if (spreadsheetModel != null && spreadsheetModel.getFileName() != null && spreadsheetModel.getFileName().equals(this.fileName)) {
                        this.attach(spreadsheetModel);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void addHyperlink(final int sheet, final int row1, final int col1, final int row2, final int col2, final String link, final int style, final String tip) throws EncryptionException, ErrorTypes, ErrorDefinitions, LocalizedException {
        this.getLock();
        ((Worksheet) this.checkSheet(sheet)).addHyperlink(row1, col1, row2, col2, link, style, tip);
        this.releaseLock();
    }

    /**
     * Returns the checked sheet's hyperlinks through its own getHyperlinks.
     */
    @Override
    public HyperlinkTarget[] getHyperlinks(final int sheet) throws LocalizedException {
        this.getLock();
        final HyperlinkTarget[] hyperlinks = this.checkSheet(sheet).getHyperlinks();
        this.releaseLock();
        return hyperlinks;
    }

    @Override
    public HyperlinkTarget[] getHyperlinks(final int row1, final int col1, final int row2, final int col2) {
        this.getLock();
        final HyperlinkList hyperlinks = this.getSSView().getSheet().getHyperlinks(row1, col1, row2, col2);
        // Returns null when the current sheet reports no list; otherwise each entry becomes its
        // API object, in list order.
        if (hyperlinks == null) {
            this.releaseLock();
            return null;
        }
        final HyperlinkTarget[] array = new HyperlinkTarget[hyperlinks.getHyperlinkCount()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = hyperlinks.getHyperlink(i).getAPI();
        }
        this.releaseLock();
        return array;
    }

    @Override
    public void removeHyperlink(final HyperlinkTarget hyperlinkTarget) throws LocalizedException {
        this.getLock();
        // The link is removed from the sheet it belongs to, which need not be the current sheet.
        final Hyperlink handle = Hyperlink.fromAPI(hyperlinkTarget);
        handle.getSheet().removeHyperlink(handle);
        this.releaseLock();
    }

    /**
     * The base is stored on the book, and getHyperlinkBase reads it back.
     */
    @Override
    public void setHyperlinkBase(final String base) {
        this.getLock();
        this.getBook().setHyperlinkBase(base);
        this.releaseLock();
    }

    @Override
    public String getHyperlinkBase() {
        this.getLock();
        final String hyperlinkBase = this.getBook().getHyperlinkBase();
        this.releaseLock();
        return hyperlinkBase;
    }

    public FormControlSheet getDrawingModelImpl() {
        // Created without the lock, from the view's client view, and kept for later calls.
        if (this.drawingModel == null) {
            this.drawingModel = new FormControlSheet(this.getSSView().getClientView());
        }
        return this.drawingModel;
    }

    private ShapeSelection drawingSelection() {
        return this.getDrawingModelImpl().m_view.getSelection();
    }

    public CellRange2 getSingleSelectedRange() throws LocalizedException {
        final boolean b = this.getSelectionCount() == 1;
        // With exactly one selected area the result is that area. Otherwise, with no area or
        // several areas, it is the active cell as a one-cell range. For example two areas with the
        // active cell at row 4, column 2 give 4,2 to 4,2.
        final int n = b ? this.getSelStartRow() : this.getActiveRow();
        final int n2 = b ? this.getSelStartCol() : this.getActiveCol();
        final int n3 = b ? this.getSelEndRow() : n;
        final int n4 = b ? this.getSelEndCol() : n2;
        return new CellRange2(n, n2, n3, n4);
    }

    public PivotRange getPivotRangeModel() {
        this.getLock();
        if (this.pivotRangeModel == null) {
            this.pivotRangeModel = new PivotTableWrapper(this);
        }
        final PivotRange api = this.pivotRangeModel.getAPI();
        this.releaseLock();
        return api;
    }

    public PivotTable getSelectedPivotRange() {
        this.getLock();
        // Null when the view has no pivot range view or when nothing is selected in it.
        final PivotTable2 pivotRange = this.view.hasPivotRangeView() ? this.view.getPivotRangeView().getSelectedPivotRange() : null;
        final PivotTable api = pivotRange != null ? pivotRange.getAPI() : null;
        this.releaseLock();
        return api;
    }

    @Override
    public boolean canEditCut() {
        this.getLock();
        // Cells come first through the editor. The drawing is asked only when the book has one,
        // and canEditCopy uses the same order.
        final boolean b = this.action().canEditCut() || (this.hasDrawing() && this.getDrawing().canEditCut());
        this.releaseLock();
        return b;
    }

    public boolean canEditCopy() {
        this.getLock();
        final boolean b = this.action().canEditCopy() || (this.hasDrawing() && this.getDrawing().canEditCopy());
        this.releaseLock();
        return b;
    }

    public boolean canEditPaste() {
        this.getLock();
        // Any of three tests is enough: the editor can paste; the sheet allows permission 1 and
        // the drawing host accepts the clipboard; or the range clipboard can paste into this view.
        final boolean b = this.action().canEditPaste() || (this.sheet().isAllowed(1) && DrawingApiHost.canEditPaste(this.drawingModel, this.getSSView().getAdapter().getClipboardAdapter())) || RangeClipboard.canEditPaste(this.getSSView());
        this.releaseLock();
        return b;
    }

    public boolean canEditPasteSpecial() {
        this.getLock();
        final boolean canEditPasteSpecial = this.action().canEditPasteSpecial();
        this.releaseLock();
        return canEditPasteSpecial;
    }

    public void cancelClipboard() {
        this.getLock();
        this.action().cancelClipboard();
        this.releaseLock();
    }

    public void editCopy() throws LocalizedException {
        this.getLock();
        // A cell copy takes priority. The single selected area is marked on the sheet, and a
        // RangeClipboard taken from the view goes to the clipboard adapter. Otherwise the drawing
        // copies, and with neither possible CopyException eGeneric is thrown.
        if (this.action().canEditCopy()) {
            this.checkSingleArea();
            final CellRange3 areaConst = this.selection().getAreaConst(0);
            this.sheet().editCopy(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2());
            final RangeClipboard clipboard = new RangeClipboard();
            clipboard.copy(this.getSSView());
            this.getSSView().getAdapter().getClipboardAdapter().setContents(clipboard);
        }
        else {
            if (!this.hasDrawing() || !this.getDrawing().canEditCopy()) {
                throw new CopyException(CopyException.eGeneric);
            }
            this.getDrawing().editCopy();
        }
        this.releaseLock();
    }

    public void editCut() throws LocalizedException {
        this.getLock();
        if (this.action().canEditCut()) {
            this.checkSingleArea();
            // For cells, the clipboard contents are set before the sheet cut runs, and then the
            // cache's shared clipboard is pointed at this view.
            final RangeClipboard clipboard = new RangeClipboard();
            clipboard.cut(this.getSSView());
            this.getSSView().getAdapter().getClipboardAdapter().setContents(clipboard);
            final CellRange3 areaConst = this.selection().getAreaConst(0);
            this.sheet().editCut(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2());
            this.bookImpl().m_cache.clipboard.setView(this.getSSView());
        }
        else {
            if (!this.hasDrawing() || !this.getDrawing().canEditCut()) {
                throw new CopyException(CopyException.eGeneric);
            }
            this.getDrawing().editCut();
        }
        this.releaseLock();
    }

    // Pastes the clipboard's plain text into the sheet as one undoable edit.
    private void pasteClipboardText() throws LocalizedException {
        final BookEdit edit = this.createSheetEdit(ErrorResources.getResources(this.getBook().getGroup()).getString(1073741932));
        final StringTransferable contents = (StringTransferable) this.getSSView().getAdapter().getClipboardAdapter().getContents(TransferFlavor.eStringFlavor);
        RangeClipboard.paste(this.getSSView(), contents.getText());
        this.getSSController().fireUndoableEdit(edit);
    }

    public void editPaste() throws ErrorTypes, CopyException, LocalizedException {
        this.editPaste(false);
    }

    public void editPaste(final boolean adjustRefs) throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException {
        this.getLock();
        // Tries a sheet paste with adjustRefs first, then a plain-text paste, then a drawing
        // paste. ClipboardException is thrown when the clipboard suits none of them.
        if (this.action().sheetCanEditPaste()) {
            this.action().editPaste(adjustRefs);
        }
        else if (RangeClipboard.canPasteText(this.getSSView())) {
            this.pasteClipboardText();
        }
        else {
            if (!DrawingApiHost.isValidClipboardForEditPaste(this.drawingModel, this.getSSView().getAdapter().getClipboardAdapter())) {
                throw new ClipboardException();
            }
            this.getDrawing().editPaste();
        }
        this.releaseLock();
    }

    public void editPaste(final short flags) throws EncryptionException, ErrorTypes, SheetErrors, CopyException, LocalizedException, IllegalStateException {
        this.getLock();
        if (this.action().sheetCanEditPasteSpecial()) {
            // A paste special is wrapped in one undoable edit named from a group resource string,
            // created before the paste and fired after it.
            final BookEdit edit = this.createSheetEdit(ErrorResources.getResources(this.getBook().getGroup()).getString(1073741933));
            this.action().editPasteSpecial(flags);
            this.getSSController().fireUndoableEdit(edit);
        }
        else if (this.action().sheetCanEditPaste()) {
            // When only a plain paste is possible, only flags=7 is accepted, and it performs a full
            // paste with the flag set.
            if (flags != 7) {
                throw new ElementBase();
            }
            this.editPaste(true);
        }
        else {
            if (!RangeClipboard.canPasteText(this.getSSView())) {
                throw new ClipboardException();
            }
            this.pasteClipboardText();
        }
        this.releaseLock();
    }

    // Returns null when the controller does not record undoable edits.
    private BookEdit createSheetEdit(final String name) {
        if (this.getSSController().wantsUndoableEdit()) {
            return BookEdit.getSheetEdit(this.getSSView(), name);
        }
        return null;
    }

    /**
     * Returns the rectangle on the current sheet as a CellArea, without checking the bounds.
     */
    @Override
    public CellArea getRange(final int row1, final int col1, final int row2, final int col2) {
        this.getLock();
        final CellArea range = this.sheetImpl().getRange(row1, col1, row2, col2);
        this.releaseLock();
        return range;
    }

    @Override
    public CellArea getRange(final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws ReferenceException {
        this.getLock();
        this.checkSheets(sheet1, sheet2);
        final Book book = this.bookImpl();
        // The span is checked with checkSheets first, then the first sheet's area is built.
        final RangeCopy areaOf = book.getSheetImpl(sheet1).areaOf(row1, col1, row2, col2);
        // The first sheet's area is used as is, and the loop adds sheets sheet1+1 through sheet2. For
        // example sheet1=1 and sheet2=3 adds sheets 2 and 3.
        int n7 = sheet1;
        while (n7++ < sheet2) {
            areaOf.add(book.getSheetImpl(n7));
        }
        final AutoFilterRange rangeAPI = areaOf.getRangeAPI();
        this.releaseLock();
        return rangeAPI;
    }

    @Override
    public AutoFilter getAutoFilter() {
        this.getLock();
        final AutoFilter autoFilter = this.sheetImpl().getAutoFilter();
        this.releaseLock();
        return autoFilter;
    }

    @Override
    public boolean hasAutoFilter() {
        this.getLock();
        final boolean hasAutoFilter = this.sheetImpl().hasAutoFilter();
        this.releaseLock();
        return hasAutoFilter;
    }

    @Override
    public boolean isFiltering() {
        this.getLock();
        final boolean filtering = this.sheetImpl().isFiltering();
        this.releaseLock();
        return filtering;
    }

    @Override
    public void showAllData() throws LocalizedException {
        this.getLock();
        this.sheetImpl().showAllData();
        this.releaseLock();
    }

    /**
     * Sets the resolution in the group-wide screen preferences, without taking this view's lock.
     */
    public void setScreenResolution(final int x, final int y) {
        ScreenPreferences.getPreferences(this.getBook().getGroup()).getAPI().setScreenResolution(x, y);
    }

    /**
     * Moves the sheets selected in the book view to atSheet; the next overload moves those named
     * by a range.
     */
    public void moveSheet(final int atSheet) throws ErrorDefinitions {
        this.getLock();
        this.bookImpl().moveSheet(atSheet, this.getBookView());
        this.releaseLock();
    }

    public void moveSheet(final int atSheet, final CellArea range) throws ErrorDefinitions {
        this.getLock();
        this.bookImpl().moveSheet(atSheet, range);
        this.releaseLock();
    }

    /**
     * Copies the selected sheets to atSheet; the next overload copies those named by a range.
     */
    public void copySheet(final int atSheet) throws ErrorDefinitions {
        this.getLock();
        this.bookImpl().copySheet(atSheet, this.getBookView());
        this.releaseLock();
    }

    public void copySheet(final int atSheet, final CellArea range) throws ErrorDefinitions {
        this.getLock();
        this.bookImpl().copySheet(atSheet, range);
        this.releaseLock();
    }

    /**
     * Returns the API object of the book view info, read under the lock by getBookViewInfo.
     */
    public SheetSelection getBookView() {
        return this.getBookViewInfo().getAPI();
    }
}
