/*
 * Controls one spreadsheet tab view. It picks the mouse handler for a press, starts and ends cell
 * editing in the edit bar or in a floating in-cell text area, and inserts references to the
 * current selection into a formula while it is being typed. It also sizes the floating editor and
 * handles renaming, moving, copying and adding sheet tabs. startCellEdit records the selection,
 * selected sheets and sheet number in the session's SelectionState. endEdit then goes through
 * finishEdit, which puts that record back before commitCellEdit writes the text into the active
 * cell. The fields activeEdit, cellEdit and curCellEdit are shared across these methods: a
 * non-null activeEdit marks an edit in progress, and curCellEdit is the text area that is
 * receiving keystrokes.
 */
package sheet;

import app.binary.CachedValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.CellValue;
import app.binary.DateTimeValue;
import app.binary.FormatGroup;
import app.binary.LockGroup;
import app.binary.LocalizedException;
import app.binary.ValueOwner;
import app.binary.WeightTable;

import app.drawing.ControllerView;
import app.drawing.Legend;
import app.drawing.TextboxEditor;

import app.listener.MouseComponent;
import app.listener.TextAreaSizer;
import app.listener.SyncableTextArea;
import app.listener.TextArea;
import app.listener.TextAreaListener;

import app.paint.Bounds;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;

import pivot.PivotCellInfoSource;
import pivot.PivotSelectionBase;
import pivot.PivotTable2;

import view.MouseHandler;
import view.TabController;

import java.awt.Toolkit;

/**
 * Text areas call back into this controller: it registers itself as their listener
 * (addListener(this)), as the in-cell area's sizer (setSizer(this)), and as the owner of cached
 * values it creates.
 */
public class SheetController extends TabController implements ObjectMarker, TextAreaListener, TextAreaSizer, ValueOwner, TextboxEditor {
    /**
     * Created on the first call to getAction and reused after that; read it through getAction
     * rather than directly.
     */
    transient MultiSheetEditor sheetEditor;
    /**
     * The same view is handed to the superclass constructor. Every query about the book, sheet,
     * selection and painters goes through it.
     */
    final transient BookView2 view;
    /**
     * Hit testers built once in the constructor, each bound to this controller. pickLock asks them
     * in a fixed priority order, and the first whose hit() returns true handles the press.
     */
    transient MouseHandler resizeTool;
    transient MouseHandler resizeBorderHit;
    transient MouseHandler rowHandle;
    transient MouseHandler moveTool;
    transient MouseHandler sizerTool;
    transient MouseHandler cellHitTester;
    transient MouseHandler defaultWrapper;
    transient MouseHandler scrollModeHitTester;
    transient MouseHandler headingHit;
    /**
     * Scratch rectangle that updateEditorBounds and sizeTextArea fill through rangeToPixels. Each
     * call overwrites what the previous call left in it.
     */
    transient ObjectBounds editBounds;
    /**
     * Non-null means format-paint mode is on. startFormatPaint sets it from a one-area selection,
     * and cancelFormatPaint clears it.
     */
    transient CellRange2 formatPaintRange;
    transient CellPosition position;
    /**
     * Set to true by init and by invalidateEdit; invalidateEdit also asks the view for a deferred
     * GUI update.
     */
    transient boolean editDirty;
    /**
     * Created lazily by getCellEdit. Several methods read this field directly, so they rely on an
     * earlier getCellEdit call having created it.
     */
    transient CellEditSession cellEdit;
    /**
     * Non-null while an edit is in progress. This class only ever assigns it cellEdit (in
     * startCellEdit) or null (after a successful commit in finishEdit).
     */
    transient CellEditSession activeEdit;
    // Incremented on every cancel so that a starting edit can notice it was cancelled meanwhile.
    transient int cancelCount;
    /**
     * Re-entry guard around the locked-cells error. A nested startCellEdit that runs while the
     * error is on screen skips showing it again but still returns false.
     */
    transient boolean showingLockedError;
    /**
     * The text area that currently holds the edit. isEditing tests it for null. It may be the cell
     * session's active editor, or the row or column section.
     */
    private TextArea curCellEdit;
    /**
     * Edit bar sections. While curCellEdit is one of them, isEditingMatrixSection is true, and
     * endEdit records a non-cell edit instead of committing a cell.
     */
    private EditBarTextArea rowSection;
    private EditBarTextArea columnSection;
    private SelectionState sectionState;
    /**
     * Localized function names, looked up on the first pivot reference for the UI locale in effect
     * at that moment, then kept for later references.
     */
    private transient String pivotDataFunctionName;
    private transient String dateFunctionName;
    private transient String timeFunctionName;
    // A permutation of 0..3 and its inverse.
    static final transient int[] PERMUTATION = {2, 0, 3, 1};
    /**
     * Undoes PERMUTATION: INVERSE_PERMUTATION[PERMUTATION[i]] equals i for each i. For example,
     * PERMUTATION[0] is 2 and INVERSE_PERMUTATION[2] is 0; PERMUTATION[2] is 3 and
     * INVERSE_PERMUTATION[3] is 2.
     */
    static final transient int[] INVERSE_PERMUTATION = {1, 3, 0, 2};
    /**
     * The bounds last given to the in-cell text area. sizeTextArea returns early when a request
     * equals these.
     */
    private Bounds textAreaBounds = new Bounds();
    private int editCount = 0;
    private int copyCount = 0;
    /**
     * Cleared at the start of every pickLock and set only when the move tool wins the press.
     */
    private boolean moveTriggered = false;
    /**
     * How many entries of editHandlers startProtectedEdit and endProtectedEdit consult; the array
     * has room for two.
     */
    private int protectionCount;
    private CellEditHandler[] editHandlers = new CellEditHandler[2];
    /**
     * Reused buffer for the single-cell reference that insertSelectionReference writes for a
     * merged block.
     */
    CharBuffer refBuffer = new CharBuffer();
    /**
     * Edits drawing textboxes. endEdit and insertSelectionReference end its edit through
     * endEditTextbox.
     */
    private CellEditor textboxEditor = new CellEditor(this);

    /**
     * This controller cannot be copied: both copy hooks throw on every call.
     */
    protected CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    protected void sharedCopy(CopySource source, CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each mouse handler receives this controller so it can query selection and protection state
     * during hit testing. init runs last and marks the edit display dirty.
     */
    public SheetController(BookView2 tk) {
        super(tk);
        this.view = tk;
        this.sizerTool = new SizerCursorTool(this);
        this.cellHitTester = new CellHitTester(this);
        this.defaultWrapper = new DefaultWrapper(this, false);
        this.resizeBorderHit = new ResizeBorderHit(this);
        this.rowHandle = new RowHandle(this);
        this.moveTool = new MoveRangeTool(this);
        this.resizeTool = new ResizeTool(this);
        this.scrollModeHitTester = new ScrollModeHitTester(this);
        this.headingHit = new HeadingHitTester(this);
        this.editBounds = new ObjectBounds();
        this.position = new CellPosition();
        this.init();
    }

    /**
     * The counter is bumped before ending the edit. A startCellEdit that saved the old count
     * before calling the protected-edit handlers sees the change and gives up. endEdit(false,
     * false) discards the typed text.
     */
    public void cancelEdit() {
        ++this.cancelCount;
        this.endEdit(false, false);
    }

    public void cancelFormatPaint() {
        this.formatPaintRange = null;
    }

    /**
     * Ends the active edit. If it is the cell edit, it first restores the sheet and selection
     * recorded when the edit began, then commits. Teardown (clearing activeEdit, detaching the
     * in-cell area, returning focus to the view) happens only when commitCellEdit succeeds. On
     * failure the edit stays active and commitCellEdit has already put its editor back. Any other
     * active edit just has its editor cleared.
     */
    private void finishEdit(boolean save, boolean force) {
        if (this.activeEdit != null) {
            // The current editor and the session's active editor are expected to be the same
            // object at this point.
            assert curCellEdit == activeEdit.getActiveEditor();
            this.view.invalidateSelection();
            if (this.activeEdit == this.getCellEdit()) {

                // The user may have switched sheet, or changed which sheets are selected, while
                // pointing at cells for a formula. In that case the recorded sheet and sheet
                // selection are put back before committing, so the entry lands where editing
                // began.
                if (this.view.getSheet() != null && (this.view.getSheet().getSheetNumber() != this.cellEdit.getSelectionState().sheetNumber || !equals(
                        this.getBookViewInfo().getSheetsSelected(), this.cellEdit.getSelectionState().sheetsSelected))) {
                    this.getBookViewInfo().setSheetsSelected(this.cellEdit.getSelectionState().sheetsSelected);
                    // settingSheet stays true only during setSheet. insertSelectionReference
                    // checks it and ignores the selection changes the sheet switch causes, so they
                    // are not written into the formula.
                    this.cellEdit.getSelectionState().settingSheet = true;
                    this.view.setSheet(this.view.getBook().getSheet(this.cellEdit.getSelectionState().sheetNumber));
                    this.cellEdit.getSelectionState().settingSheet = false;
                }

                // Puts back the selection recorded at the start, so that the commit writes to the
                // cell that was being edited.
                this.getSheetViewInfo().getSelection().silentCopy(this.cellEdit.getSelectionState().selection, this.getBook().getNullCopyInfo());
                if (this.commitCellEdit(save, force)) {
                    this.activeEdit = null;
                    this.view.setActiveEdit((EditInfo) null);
                    this.cellEdit.setActive(false);
                    this.cellEdit.setEditor((TextArea) null);
                    this.curCellEdit = null;
                    this.detachTextArea();
                    this.view.requestFocus();
                    this.invalidateEdit();
                }
            } else {
                this.setCurCellEdit((TextArea) null);
                this.curCellEdit = null;
            }
        }
    }

    /**
     * Ends an edit of a row or column section. When undo is wanted, it gets a non-cell BookEdit
     * from the view and fires it; curCellEdit is left as it is.
     */
    private void recordNonCellEdit(boolean save) {
        // A CachedValue with no behaviour of its own, created so that this controller is recorded
        // as the owner of the value.
        class LocalCachedValue extends CachedValue {

            public LocalCachedValue(ValueOwner owner, Object value) {
                super(owner, value);
            }

        }
        CachedValue bFixTextboxAnchor = new LocalCachedValue(this, Boolean.FALSE);
        boolean bOLE = this.curCellEdit == this.rowSection;
        RowColAxis axis = this.curCellEdit != this.rowSection ? RowColAxis.COLUMNS : RowColAxis.ROWS;

        bFixTextboxAnchor.set(Boolean.TRUE);

        BookEdit mNonCellEdit = null;
        // Without undo support no BookEdit is created, so nothing is fired.
        if (this.wantsUndoableEdit()) {
            mNonCellEdit = BookEdit.getNonCellEdit(this.view, 1073741929, false);
        }
        if (mNonCellEdit != null) {
            this.fireUndoableEdit(mNonCellEdit);
        }

    }

    /**
     * Textbox editing is ended first, then the cell edit. If no cell edit is active but a section
     * is being edited, a non-cell edit is recorded. The result is true only when no editor
     * remains. A refused commit, or the section branch (which leaves curCellEdit set), returns
     * false, and callers such as insertSelectionReference base their next step on that.
     */
    public boolean endEdit(boolean save, boolean force) {
        if (this.activeEdit != null) {
            this.endEditTextbox(save);
            this.finishEdit(save, force);

        } else if (this.isEditingMatrixSection()) {
            this.recordNonCellEdit(save);
        }

        return this.curCellEdit == null;
    }

    /**
     * Lazy creation: the first call builds the editor bound to this controller, and later calls
     * return the same instance.
     */
    public MultiSheetEditor getAction() {
        MultiSheetEditor result;
        if (this.sheetEditor == null) {
            this.sheetEditor = new MultiSheetEditor(this);
            result = this.sheetEditor;
        } else {
            result = this.sheetEditor;
        }

        return result;
    }

    public Workbook getBook() {
        return this.view.getBook();
    }

    public LockGroup getGroup() {
        return this.view.getGroup();
    }

    public BookView getBookViewInfo() {
        return this.view.getBookViewInfo();
    }

    /**
     * Each factory builds a new sub-controller bound to the matching part of this view: the edit
     * bar, the drawing layer or the pivot range layer.
     */
    public ChartHitTester createEditBarController() {
        return new ChartHitTester(this.getSSView().editBar);
    }

    public ControllerView createDrawingController() {
        return new ControllerView(this, this.getSSView().getDrawingView());
    }

    public PivotSelectionBase createPivotRangeController() {
        return new PivotSelectionBase(this, this.getSSView().getPivotRangeView());
    }

    public Worksheet getSheet() {
        return this.view.getSheet();
    }

    public SheetView2 getSheetViewInfo() {
        return this.view.getSheetViewInfo();
    }

    /**
     * Requires the selected sheets to form one unbroken run. It writes the first index to
     * singleSelectInfo[0] and the last to singleSelectInfo[1], so the array needs at least two
     * slots. For example, with five sheets and sheets 1, 2 and 3 selected, the result is [1, 3].
     * With sheets 0 and 2 selected, the gap check reaches 2 and calls throwF1Exception with code
     * 35. With no sheet selected, the first scan reaches the sheet count and makes the same call.
     */
    public void getSingleSheetSelection(int[] singleSelectInfo) throws LocalizedException {
        int sheet = 0;
        int more = this.getWorkbook().getSheetCount();
        BookView bookView = this.getBookViewInfo();

        while (!bookView.isSheetSelected(sheet)) {
            ++sheet;
            if (sheet == more) {
                this.throwF1Exception((short) 35);
            }
        }

        int sheetlim;
        // Extends the run while the next sheet is also selected; sheetlim stops at the last
        // selected sheet of the run.
        for (sheetlim = sheet; sheetlim + 1 < more && bookView.isSheetSelected(sheetlim + 1); ++sheetlim) {
            ;
        }

        // Any selected sheet after the run means the selection is split into more than one run.
        for (int next = sheetlim + 1; next < more; ++next) {
            if (bookView.isSheetSelected(next)) {
                this.throwF1Exception((short) 35);
            }
        }

        singleSelectInfo[0] = sheet;
        singleSelectInfo[1] = sheetlim;
    }

    public BookView2 getSSView() {
        return this.view;
    }

    public void init() {
        this.editDirty = true;
    }

    /**
     * Marks the edit display dirty and asks the view for a deferred refresh. finishEdit calls this
     * after tearing down an edit.
     */
    public void invalidateEdit() {
        this.editDirty = true;
        this.view.updateGUILater();
    }

    public boolean isEditing() {
        return this.curCellEdit != null;
    }

    /**
     * True only while one of the two edit bar sections, not the cell editor, holds the edit.
     */
    public boolean isEditingMatrixSection() {
        return this.isEditing() && (this.curCellEdit == this.rowSection || this.curCellEdit == this.columnSection);
    }

    public boolean isFormatPaintMode() {
        return this.formatPaintRange != null;
    }

    /**
     * True if any selected sheet is protected; sheets that are not selected are ignored.
     */
    public boolean isSelectedSheetProtected() {
        for (int i = 0; i < this.view.getBook().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSheetSelected(i)) {
                if (this.view.getBook().getSheet(i).isProtected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every selected sheet must allow the action code. With no sheet selected the loop finds no
     * refusal and returns true.
     */
    public boolean isAllowedSheetAction(int nAction) {
        for (int i = 0; i < this.view.getBook().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSheetSelected(i)
                    && !this.view.getBook().getSheet(i).isAllowed(nAction)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Chooses the handler for a mouse press, stores it in results[0] and returns true when one was
     * found. The scroll-mode tester is asked first, then the superclass. Only after both fail are
     * the cell-area testers considered, and defaultWrapper is the last fallback. moveTriggered is
     * reset on every call so it reflects only this press.
     */
    @Override
    protected boolean pickLock(MouseHandler[] results) {
        this.moveTriggered = false;
        boolean result = this.scrollModeHitTester.hit();
        if (result) {
            results[0] = this.scrollModeHitTester;
        } else if (!(result = super.pickLock(results))) {
            int x = this.getAdapter().getMouseX();
            int y = this.getAdapter().getMouseY();
            // Cell-area testing is skipped when this view is inactive and the selection display
            // setting is not 1; result then stays false from the superclass.
            if (!this.view.isActive() && this.view.getSheetViewInfo().getShowSelections() != 1) {
            } else {
                int pane = this.view.getPane(x, y);
                // The press must fall in a pane and inside the rectangle of that pane's type-127
                // painter, otherwise no cell-area handler is chosen.
                if (pane >= 0 && this.view.getPainter(pane, 127).rect.ptInRect(x, y)) {
                    BookView2 bookView = (BookView2) this.getView();
                    // The book's current listener may be another view of the same book, so ce may
                    // be another tab's controller that is editing a formula.
                    BookView2 currentBookView = (BookView2) this.view.getBook().m_cache.getCurrentBookListener();
                    SheetController ce = null;
                    if (currentBookView != null) {
                        ce = (SheetController) currentBookView.getController();
                    }

                    if (this.getSheetViewInfo().isAllowSelections()) {
                        result = true;
                        if (this.view.isChartSheet()) {
                            result = false;
                        } else if (this.view.selectionDirty) {
                            boolean shapeResize = this.getSheetViewInfo().isAllowResize();
                            if (shapeResize && this.isAllowedSheetAction(1073741824) && this.cellHitTester.hit()) {
                                results[0] = this.cellHitTester;
                            } else if (shapeResize && this.isAllowedSheetAction(8) && this.resizeBorderHit.hit()) {
                                results[0] = this.resizeBorderHit;
                            } else if (shapeResize && this.isAllowedSheetAction(16) && this.resizeTool.hit()) {
                                results[0] = this.resizeTool;
                            } else if (!this.isSelectedSheetProtected() && this.rowHandle.hit()) {
                                results[0] = this.rowHandle;
                            } else if (!this.isSelectedSheetProtected() && this.moveTool.hit()) {
                                results[0] = this.moveTool;
                                this.moveTriggered = true;
                            } else if (this.headingHit.hit()) {
                                results[0] = this.headingHit;
                            } else if (this.sizerTool.hit()) {
                                results[0] = this.sizerTool;
                            } else {
                                result = false;
                            }
                        } else if (ce != null && currentBookView.isActive() && ce.activeEdit == ce.getCellEdit() && ce.activeEdit.isFormula() && this.sizerTool.hit()) {
                            results[0] = this.sizerTool;
                        } else {
                            result = false;
                        }
                    }

                    // When no other handler was chosen, defaultWrapper gets a chance to take the
                    // press.
                    if (!result) {
                        result = true;
                        if (this.defaultWrapper.hit()) {
                            results[0] = this.defaultWrapper;
                        } else {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Switches the cell session's editor only if the session accepts it. curCellEdit is then read
     * back from the session, and focus moves to it when the view is active and focused.
     */
    public void setCurCellEdit(TextArea editor) {
        if (this.getCellEdit().setActiveEditor(editor)) {
            this.curCellEdit = this.getCellEdit().getActiveEditor();
            this.focusEditor();
        }
    }

    /**
     * Starts editing the active cell and returns true when an edit is active afterwards, which
     * includes an edit that was already running before the call. startEmpty begins with no stored
     * text, useDialog prefers the in-cell text area over the edit bar, and a non-null formulaName
     * is used as the starting text. The call is refused when the active cell is locked on a
     * protected selected sheet, or when the selection is empty and a selected sheet is protected.
     */
    boolean startCellEdit(boolean startEmpty, boolean useDialog, boolean readOnly, int key, String formulaName) {
        this.getAction().cancelClipboard();
        boolean selectFormulaString = !startEmpty && formulaName != null;
        boolean wasBeeped = false;
        if (this.activeEdit == null) {
            // The error is shown only when the sheet view allows it, but the edit is refused
            // either way.
            if (this.isCurCellLocked() || this.view.getSelection().isEmptySelection() && this.isCurSheetProtected()) {
                if (!this.showingLockedError) {
                    this.showingLockedError = true;
                    if (this.getSheetViewInfo().isAllowLockedCellsErrMsg()) {
                        this.view.showError(new ProtectionException(ProtectionException.eLockedCells));
                    }

                    this.showingLockedError = false;
                }
                return false;
            }

            if (!this.view.isChartSheet() && this.view.getSelection().isShowableSelection()) {
                TextArea editorCopy = null;
                this.getCellEdit().readOnly = readOnly;
                // Editing needs either an edit bar editor or permission for in-cell editing.
                // Without either, editorCopy stays null and the method beeps.
                if (this.cellEdit.barEditor != null || this.getSheetViewInfo().checkAllowInCellEditing()) {
                    this.view.prepareCellEdit();
                    this.cellEdit.setDefaultFont(this.getWorksheet().getBook().getDefaultFont());
                    if (formulaName == null && !startEmpty) {
                        try {
                            // Loads the cell's stored entry. For an array formula the first and
                            // last characters are dropped, so an entry of length 10 keeps
                            // characters 1 through 8. A LocalizedException here just leaves
                            // formulaName null.
                            formulaName = this.view.getActiveCellRange().getEntry();
                            if (this.getWorksheet().isArrayFormula(this.view.getActiveRow(), this.view.getActiveCol())) {
                                formulaName = formulaName.substring(1, formulaName.length() - 1);
                            }
                        } catch (LocalizedException ignored) {
                            ;
                        }
                    }

                    FormattedCell font = this.getWorksheet().getCell(this.view.getActiveRow(), this.view.getActiveCol());
                    CellStyle cellFormat = null;
                    // An empty cell has no format of its own, so a temporary format for that
                    // position is fetched instead.
                    if (font == null) {
                        cellFormat = this.getWorksheet().getTmpFormat(this.view.getActiveRow(), this.view.getActiveCol(), 1);
                    } else {
                        cellFormat = font.getFormat();
                    }

                    byte color = 1;
                    // Percent-formatted cells: append "%" when the typed text ends in digits or minus signs only.
                    if (startEmpty && cellFormat.getValueFormat().getType() == 5) {
                        boolean isDigit = true;
                        if (formulaName != null) {
                            WeightTable weights;
                            int iterations;
                            short weight;
                            // Walks the text backwards from its last character. The update clause
                            // ANDs in the digit test for the character just read, so the loop
                            // stops after the first character that fails. For example, "12" passes
                            // both characters and becomes "12%", while "1a" fails on "a" and stays
                            // as typed. An empty string never enters the body and becomes "%".
                            for (weights = this.getBook()
                                    .getGroup()
                                    .getWeightTable(),
                                    iterations = formulaName.length();
                                    isDigit;
                                    isDigit &= weights.isDigit(weight) || weight == 45) {
                                if (iterations-- <= 0) {
                                    break;
                                }

                                weight = weights.getParseWeight(formulaName.charAt(iterations));
                            }

                            if (isDigit) {
                                formulaName = formulaName + "%";
                            }
                        } else {
                            formulaName = "%";
                        }
                    }

                    // Font, wrap, alignment and fill colour are copied from the cell format only
                    // when there is starting text.
                    if (formulaName != null) {
                        this.cellEdit.setEntry(formulaName);
                        if (cellFormat != null) {
                            this.cellEdit.setFont(cellFormat.getFont());
                            // Rich text runs: an empty start takes only the first run's font,
                            // while editing existing text copies all runs so the editor shows
                            // them.
                            if (font != null && font.getTextRuns() != null) {
                                if (startEmpty) {
                                    this.cellEdit.setFont(font.getTextRuns().getFont(0));
                                } else {
                                    FontRunList effects = new FontRunList();
                                    effects.copy(font.getTextRuns());
                                    this.cellEdit.setTextRuns(effects);
                                }
                            }

                            this.cellEdit.setWrap(cellFormat.m_bWrap);
                            // Alignment 0 is decided by content: a number gets 3, while an empty
                            // cell, text or anything else gets 1. The other values map as 1 to 1,
                            // 2, 4 and 6 to 2, and 3 and 5 to 3. Values outside 0 to 6 leave the
                            // editor's alignment unchanged.
                            switch (cellFormat.getHorizontalAlignment()) {
                                case 0:
                                    if (font == null) {
                                        this.cellEdit.setHorizontalAlignment(1);
                                    } else if (font.isNumber()) {
                                        this.cellEdit.setHorizontalAlignment(3);
                                    } else if (font.isText()) {
                                        this.cellEdit.setHorizontalAlignment(1);
                                    } else {
                                        this.cellEdit.setHorizontalAlignment(1);
                                    }
                                    break;
                                case 1:
                                    this.cellEdit.setHorizontalAlignment(1);
                                    break;
                                case 2:
                                    this.cellEdit.setHorizontalAlignment(2);
                                    break;
                                case 3:
                                    this.cellEdit.setHorizontalAlignment(3);
                                    break;
                                case 4:
                                    this.cellEdit.setHorizontalAlignment(2);
                                    break;
                                case 5:
                                    this.cellEdit.setHorizontalAlignment(3);
                                    break;
                                case 6:
                                    this.cellEdit.setHorizontalAlignment(2);
                            }

                            // Vertical alignment 1 and 2 pass through; every other value,
                            // including 3, becomes 0.
                            switch (cellFormat.m_eVAlignment) {
                                case 1:
                                    this.cellEdit.setVerticalAlignment(1);
                                    break;
                                case 2:
                                    this.cellEdit.setVerticalAlignment(2);
                                    break;
                                case 3:
                                default:
                                    this.cellEdit.setVerticalAlignment(0);
                                    break;
                            }

                            // The editor's colour stays 1 unless the cell has a fill pattern, in
                            // which case the format's foreground colour is used.
                            if (cellFormat.m_nFillPattern != 0) {
                                color = cellFormat.m_nFGColor;
                            }
                        }
                    }

                    // Editing may go on when formulas are allowed, or when the cell holds no
                    // formula and the key is not 61; otherwise editorCopy stays null and the
                    // method beeps.
                    if (this.getSheetViewInfo().isAllowFormulas() || (font == null || !font.isFormula()) && key != 61) {
                        int savedCancelCount = this.cancelCount;
                        // A protected-edit handler may take over the start. The cancel counter
                        // also catches a cancelEdit made during the handler calls; either way the
                        // edit is abandoned.
                        if (this.startProtectedEdit(this.cellEdit.getText()) || savedCancelCount != this.cancelCount) {
                            return false;
                        }

                        this.addEditControl(color);
                        editorCopy = this.cellEdit.barEditor;
                        // Prefers the bar editor. It falls back to the in-cell text area when
                        // there is no bar editor, or when a dialog was requested and the text area
                        // exists.
                        if (editorCopy == null || useDialog && this.cellEdit.getTextArea() != null) {
                            editorCopy = this.cellEdit.getTextArea();
                        }
                    }
                }

                if (editorCopy != null) {
                    // Records selection, selected sheets and sheet number before the edit becomes
                    // active. finishEdit restores exactly this record before committing.
                    this.cellEdit.getSelectionState().selection.silentCopy(this.getSheetViewInfo().getSelection(), this.getBook().getNullCopyInfo());
                    this.cellEdit.getSelectionState().sheetsSelected = this.getBookViewInfo().getSheetsSelected();
                    this.cellEdit.getSelectionState().sheetNumber = this.getWorksheet().getSheetNumber();
                    this.view.setActiveEdit(this.activeEdit = this.cellEdit);
                    this.cellEdit.setActive(true);
                    // -1 marks that no selection reference has been inserted into this edit yet.
                    this.cellEdit.refStart = -1;
                    this.updateEditorBounds();
                    this.setCurCellEdit(editorCopy);
                    // Text passed in by the caller (not an empty start) is selected completely, so
                    // the first keystroke replaces it.
                    if (selectFormulaString) {
                        this.cellEdit.select(0, this.cellEdit.getText().getLength());
                    }

                    this.curCellEdit = this.activeEdit.getActiveEditor();
                    editorCopy.requestFocus();
                } else {
                    // No editor could be found for the cell, so the user gets a beep instead of an
                    // edit.
                    beep();
                }

                this.view.invalidateSelection();
            }
        }

        return this.activeEdit != null;
    }

    /**
     * Format painting takes its source from a single area. A multi-area selection calls
     * throwF1Exception with code 14, and the area is copied so later selection changes do not
     * alter it.
     */
    public void startFormatPaint() throws LocalizedException {
        Selection selection = this.getSheetViewInfo().getSelection();
        if (selection.getAreaCount() != 1) {
            this.throwF1Exception((short) 14);
        }

        this.formatPaintRange = new CellRange2(selection.getAreaConst(0));
        this.view.updateViews();
    }

    /**
     * Asks the handlers in order. The first that returns true stops the loop; to the caller, true
     * means the default start must not proceed.
     */
    boolean startProtectedEdit(CharBuffer s) {
        for (int i = 0; i < this.protectionCount; ++i) {
            if (this.editHandlers[i].startEdit(s, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks the handlers in order. A true result means a handler dealt with the ending text, and
     * commitCellEdit then keeps the edit open without writing the cell.
     */
    boolean endProtectedEdit(CharBuffer text) {
        for (int i = 0; i < this.protectionCount; ++i) {
            if (this.editHandlers[i].endEdit(text, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies tmp into text, writing each character the parser weighs as 34 twice; p follows the
     * parser's position. For example, a three-character input whose middle character weighs 34
     * gives four characters. text is cleared first, so any previous content is lost.
     */
    private void copyEscapingQuotes(FormatGroup parser, CharBuffer text, CharBuffer tmp) {
        text.clear();
        parser.init(tmp);
        int p = 0;

        while (parser.getNrCharsLeft() > 0) {
            if (parser.getNextWeight() == 34) {
                text.append(tmp.charAt(p));
            }

            text.append(tmp.charAt(p++));
        }

    }

    /**
     * Inserts text for the current selection at the formula editor's caret and returns true when
     * something was inserted. For a single cell inside a pivot table it builds a call to the
     * localized pivot-data function; otherwise it builds a plain area reference with book and
     * sheet prefixes as needed. When the edit is not a formula, the edit is committed and the new
     * selection kept. Inserts are skipped while finishEdit is switching sheets back.
     */
    boolean insertSelectionReference() {
        boolean insertedSelection = false;

        if (this.activeEdit != null && !this.activeEdit.getSelectionState().settingSheet) {
            if (this.activeEdit.isFormula()) {
                String entryTxt = null;
                Selection selection = this.getSheetViewInfo().getSelection();
                int areas = selection.getAreaCount();

                if (areas == 1) {
                    CellRange3 area = selection.getAreaConst(0);
                    Worksheet sheet = selection.getSheetCount() == 0 ? this.getSheet() : selection.getSheet(0);
                    int row = area.getRow1();
                    int row2 = area.getRow2();
                    int col = area.getCol1();
                    int col2 = area.getCol2();
                    PivotTable2 pivot = null;
                    // Only a single-cell selection on a sheet that has pivot ranges is checked for
                    // a pivot table.
                    if (sheet.getPivotRangeCount() > 0 && row == row2 && col == col2) {
                        pivot = sheet.getPivotRange(area);
                    }

                    if (pivot != null) {
                        LockGroup group = this.getBook().getGroup();
                        int i;
                        // The three function names are looked up once by numeric id for the UI
                        // locale and then kept.
                        if (this.pivotDataFunctionName == null) {
                            this.pivotDataFunctionName = this.getWorkbook()
                                    .getCalcEngine()
                                    .getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 358);
                        }

                        if (this.dateFunctionName == null) {
                            this.dateFunctionName = this.getWorkbook().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 65);
                        }

                        if (this.timeFunctionName == null) {
                            this.timeFunctionName = this.getWorkbook().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 66);
                        }

                        PivotCellInfoSource cellSettings = pivot.getBuilderNameSource();
                        // Reads the pivot cell's summary name and its field/item pairs for the
                        // selected row and rightmost column (equal to the left column, since a
                        // single cell was required).
                        cellSettings.init(row, col2);
                        CharBuffer summaryName = cellSettings.getSummaryName();
                        int nameCount = cellSettings.getNameCount();
                        FormatGroup parser = group.getStringParser();
                        if (summaryName != null && this.pivotDataFunctionName != null && this.dateFunctionName != null && this.timeFunctionName != null) {
                            // Up to 14 field names are written; more than that, or a bad
                            // reference, produces the error token for code 4 instead of a call.
                            if (!cellSettings.isBadRef() && nameCount <= 14) {
                                entryTxt = this.pivotDataFunctionName + '(';
                                CharBuffer scratch = new CharBuffer();
                                CellRange2 bounds = pivot.getBounds();
                                // The pivot's top-left cell is written without a sheet name when
                                // the formula is being edited on this sheet. Otherwise the sheet
                                // is named, and a bracketed book name is added when the formula
                                // belongs to another book.
                                if (this.activeEdit.getEditView().getSheet() == this.getWorksheet()) {
                                    SheetRefs.formatArea(bounds.getRow1(),
                                            bounds.getCol1(),
                                            bounds.getRow1(),
                                            bounds.getCol1(),
                                            true,
                                            true,
                                            true,
                                            true,
                                            false,
                                            scratch);
                                } else {
                                    SheetRefs.formatArea(this.getWorksheet(),
                                            bounds.getRow1(),
                                            bounds.getCol1(),
                                            bounds.getRow1(),
                                            bounds.getCol1(),
                                            true,
                                            true,
                                            true,
                                            true,
                                            false,
                                            scratch);
                                    if (this.activeEdit.getEditView().getBook() != this.getWorkbook()) {
                                        scratch.insert(']', 0);
                                        scratch.insert(this.getWorkbook().getName(), 0);
                                        scratch.insert('[', 0);
                                    }
                                }

                                CharBuffer buf = new CharBuffer();
                                this.copyEscapingQuotes(parser, buf, summaryName);
                                entryTxt = entryTxt + '"' + buf.toString() + "\", " + scratch.toString();

                                String formlaString;
                                // Each field adds ,"field", and then its item. Empty or null items
                                // add nothing, so the text then ends with the comma after the
                                // field name.
                                for (i = 0; i < nameCount; ++i) {
                                    this.copyEscapingQuotes(parser, scratch, cellSettings.getFieldName(i));
                                    formlaString = entryTxt + ",\"" + scratch.toString() + "\",";
                                    entryTxt = formlaString;
                                    CellValue number = cellSettings.getItemValue(i);
                                    if (number != null && !number.isEmpty()) {
                                        if (number.isText()) {
                                            buf.clear();
                                            number.getText(scratch, group);
                                            this.copyEscapingQuotes(parser, buf, scratch);
                                            entryTxt = formlaString + '"' + buf.toString() + '"';
                                        } else if (!number.isLogical() && !number.isError() && (!number.isNumber() || cellSettings.isDateTime(i))) {
                                            DateTimeValue dt = new DateTimeValue(number.m_nNumber);
                                            dt.numberToDateTime(0);
                                            String fmt;
                                            if (number.m_nNumber >= 1.0D) {
                                                fmt = formlaString + this.dateFunctionName + '(';
                                                scratch.clear();
                                                group.append(dt.m_nYear, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                scratch.append(',');
                                                group.append(dt.m_nMonth, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                scratch.append(',');
                                                group.append(dt.m_nDay, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                entryTxt = fmt + scratch.toString() + ')';
                                                if (Math.IEEEremainder(number.m_nNumber, 1.0D) != 0.0D) {
                                                    entryTxt = entryTxt + '+';
                                                }
                                            }

                                            if (Math.IEEEremainder(number.m_nNumber, 1.0D) != 0.0D) {
                                                fmt = entryTxt + this.timeFunctionName + '(';
                                                scratch.clear();
                                                group.append(dt.m_nHour, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                scratch.append(',');
                                                group.append(dt.m_nMinute, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                scratch.append(',');
                                                group.append(dt.m_nSecond, scratch, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                                                entryTxt = fmt + scratch.toString() + ')';
                                            }
                                        } else {
                                            scratch.clear();
                                            number.appendValue(scratch, group, group.getBasicLocaleInfo());
                                            entryTxt = formlaString + scratch;
                                        }
                                    }
                                }

                                entryTxt = entryTxt + ')';
                            } else {
                                entryTxt = CellValue.getValueErrorToken((short) 4, group, group.getUILocale()).toString();
                            }
                        }

                        // The string parser borrowed from the group is handed back after the pivot
                        // text is built, whichever branch ran.
                        group.release(parser);
                    }
                }

                if (entryTxt == null) {
                    String prefix = null;
                    if (areas > 0) {
                        CellRange3 mergedCellRange = selection.getAreaConst(0);
                        int row = mergedCellRange.getRow1();
                        int col = mergedCellRange.getCol1();
                    }

                    // A single area that exactly matches a merged block at a cell with the merge
                    // format is written as just its top-left cell reference. Any other selection
                    // is written by areasToText.
                    if (prefix == null && areas == 1) {
                        CellRange3 area = selection.getAreaConst(0);
                        int row = area.getRow1();
                        int col = area.getCol1();
                        FormattedCell cell = this.getWorksheet().getCell(row, col);
                        if (cell != null && cell.m_format.m_bMergeCells) {
                            CellRange2 mergedCellRange = this.getWorksheet().getMergedCell(row, col);
                            if (mergedCellRange.equals(area)) {
                                this.refBuffer.clear();
                                SheetRefs.formatRCNr(row, col, false, false, this.refBuffer);
                                entryTxt = this.refBuffer.toString();
                            }
                        }
                    }

                    if (entryTxt == null) {
                        entryTxt = selection.areasToText(this.getBook().getGroup().getBasicLocaleInfo(), prefix)
                                .toString();
                    }
                }

                // length counts every character about to be inserted, including book and sheet
                // prefixes, so that refStart and refEnd can cover the whole inserted reference
                // afterwards.
                int length = entryTxt.length();
                int startPosition = this.activeEdit.getActiveEditor().getSelectionStart();
                int endPosition = this.activeEdit.getActiveEditor().getSelectionEnd();
                // The caret is kept at position 1 or later so the formula's first character is
                // never replaced; for example, a selection of 0..0 becomes 1..1.
                if (startPosition < 1) {
                    if (endPosition < 1) {
                        endPosition = 1;
                    }

                    this.activeEdit.getActiveEditor().select(startPosition = 1, endPosition);
                }

                // If the caret sits exactly at the end of the reference inserted last, that
                // reference is selected again. Moving the selection therefore replaces the
                // previous reference instead of appending a new one.
                if (startPosition == endPosition && startPosition == this.activeEdit.refEnd) {
                    this.activeEdit.getActiveEditor().select(this.activeEdit.refStart, this.activeEdit.refEnd);
                }

                String bookName = null;
                if (this.activeEdit.getEditView().getBook() != this.getWorkbook()) {
                    bookName = this.getWorkbook().getName();
                    // The book name adds two characters for its brackets.
                    length += bookName.length() + 2;
                    this.activeEdit.getActiveEditor().replaceSelection("[" + bookName + "]");
                }

                // A sheet prefix is needed when the book differs, when the current sheet is not
                // the one the edit began on, or when the sheet selection changed. For example,
                // sheets named Sheet1 to Sheet3 with reference B2 add 7 + 7 characters, giving
                // length 16 for Sheet1:Sheet3!B2. A split sheet selection throws inside
                // getSingleSheetSelection before anything is inserted, and no sheet prefix is
                // written.
                if (bookName != null
                        || this.getWorksheet().getSheetNumber() != this.getCellEdit().getSelectionState().sheetNumber
                        || !equals(this.getBookViewInfo().getSheetsSelected(), this.cellEdit.getSelectionState().sheetsSelected)) {
                    int[] singleSheetSelected = new int[2];

                    try {
                        this.getSingleSheetSelection(singleSheetSelected);
                        String sheetName = this.getWorkbook().getSheet(singleSheetSelected[0]).getName();
                        length += sheetName.length() + 1;
                        this.activeEdit.getActiveEditor().replaceSelection(sheetName);
                        if (singleSheetSelected[1] != singleSheetSelected[0]) {
                            sheetName = this.getWorkbook().getSheet(singleSheetSelected[1]).getName();
                            length += sheetName.length() + 1;
                            this.activeEdit.getActiveEditor().replaceSelection(":" + sheetName);
                        }

                        this.activeEdit.getActiveEditor().replaceSelection("!");
                    } catch (LocalizedException ignored) {
                        ;
                    }
                }

                this.activeEdit.getActiveEditor().replaceSelection(entryTxt);
                this.activeEdit.refresh();
                int curs = this.activeEdit.getActiveEditor().getSelectionEnd();
                // After refresh the caret is at the end of the insert, so subtracting length finds
                // where the reference began.
                this.activeEdit.refStart = curs - length;
                this.activeEdit.refEnd = curs;
                insertedSelection = true;
            } else {
                // finishEdit restores the selection recorded at the start of the edit. The current
                // selection is therefore cloned first and applied again after a successful commit,
                // so the user's new selection survives.
                Selection selection = this.getSheetViewInfo().getSelection().clone(this.getSheetViewInfo());
                if (this.endEdit(true, false)) {
                    this.getSheetViewInfo().setSelection(this.getSheetViewInfo().getActivePane(), selection);
                }
            }
        }

        // For a section edit the selection, selected sheets and sheet number are captured before
        // ending the edit and restored only if endEdit reports no editor left. Otherwise any
        // textbox edit is ended with its text saved.
        if (this.isEditingMatrixSection()) {
            Selection selection = this.getSheetViewInfo().getSelection().clone(this.getSheetViewInfo());
            boolean[] sheetsSelected = this.getBookViewInfo().getSheetsSelected();
            int sheetNumber = this.getWorksheet().getSheetNumber();
            insertedSelection = !this.endEdit(true, false);
            if (!insertedSelection) {
                this.getBookViewInfo().setSheetsSelected(sheetsSelected);
                this.view.setSheet(this.getWorkbook().getSheet(sheetNumber));
                this.getSheetViewInfo().setSelection(this.getSheetViewInfo().getActivePane(), selection);
            }
        } else {
            this.endEditTextbox(true);
        }

        return insertedSelection;
    }

    TextArea getCurrentEditor() {
        return this.getCellEdit().barEditor;
    }

    /**
     * Moves this controller's listeners from the old bar editor to the new one. Any edit in
     * progress is then ended without saving before the session's bar editor is replaced. Passing
     * the current editor does nothing.
     */
    void replaceEditor(TextArea newTextEditor) {
        TextArea oldTextEditor = this.getCurrentEditor();
        if (oldTextEditor != newTextEditor) {
            if (oldTextEditor != null) {
                oldTextEditor.removeListener(this);
                this.getAdapter().removeListeners(oldTextEditor);
            }

            if (newTextEditor != null) {
                this.getAdapter().addListeners(newTextEditor);
                newTextEditor.addListener(this);
            }

            this.endEdit(false, false);
            this.cellEdit.barEditor = newTextEditor;
        }

    }

    /**
     * Registers this controller on the section and creates the shared section state the first time
     * either section is set.
     */
    void setRowSection(EditBarTextArea rowSection) {
        this.rowSection = rowSection;
        this.rowSection.addListener(this);
        this.getAdapter().addListeners(rowSection);
        if (this.sectionState == null) {
            this.sectionState = new SelectionState();
        }

    }

    void setColumnSection(EditBarTextArea columnSection) {
        this.columnSection = columnSection;
        this.columnSection.addListener(this);
        this.getAdapter().addListeners(columnSection);
        if (this.sectionState == null) {
            this.sectionState = new SelectionState();
        }

    }

    /**
     * Lazy creation: every caller that needs the session goes through here, and the same instance
     * is returned afterwards.
     */
    CellEditSession getCellEdit() {
        if (this.cellEdit == null) {
            this.cellEdit = new CellEditSession(this);
        }

        return this.cellEdit;
    }

    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * True when any selected sheet is protected.
     */
    public boolean isCurSheetProtected() {
        for (int i = 0; i < this.view.getBook().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSheetSelected(i)
                    && this.view.getBook().getSheet(i).isProtected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The active cell counts as locked when its format is locked on any selected sheet that is
     * protected. Unprotected selected sheets are skipped whatever their cell format, and
     * getTmpFormat gives a format even for an empty cell.
     */
    public boolean isCurCellLocked() {
        int row = this.view.getActiveRow();
        int col = this.view.getActiveCol();

        for (int i = 0; i < this.view.getBook().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSheetSelected(i)) {
                Worksheet2 sheet = this.view.getBook().getSheet(i);
                if (sheet.isProtected()) {
                    FormattedCell cell = sheet.getCell(row, col);
                    CellStyle cellFormat = sheet.getTmpFormat(cell, row, col, 0);
                    if (cellFormat.isLocked()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates the floating in-cell text area only when in-cell editing is allowed and none exists
     * yet. It is linked to the edit bar's control when there is one. Any Throwable during creation
     * is swallowed, leaving no text area, and startCellEdit then falls back to the bar editor or
     * beeps.
     */
    void addEditControl(int color) {
        if (this.getSheetViewInfo().checkAllowInCellEditing() && this.getCellEdit().getTextArea() == null) {
            try {
                SyncableTextArea textArea = this.cellEdit.createTextArea(this.view.editBar == null ? null : this.view.editBar.getEditControl(), color);
                textArea.setScale(this.getSheetViewInfo().getScale());
                textArea.setSizer(this);
                this.view.add(textArea.getNativeComponent(), true, 3);
                textArea.setAutoSize(true);
            } catch (Throwable ignored) {
                ;
            }

        }
    }

    /**
     * Places the in-cell text area over the edited cell, or over the whole merged block containing
     * it. The rectangle is grown by inflate(2, 2), then widened or heightened to the area's
     * preferred size. When the edit's sheet is not shown, or rangeToPixels does not return 1, the
     * area is parked at -1000, -1000 with zero size.
     */
    void updateEditorBounds() {
        if (this.cellEdit != null) {
            SyncableTextArea textArea = this.cellEdit.getTextArea();
            if (textArea != null) {
                textArea.setScale(this.getSheetViewInfo().getScale());
                textArea.setSizer(this);
                CellReference activeCell = this.cellEdit.getSelectionState().selection.getActiveCellConst();
                int row1 = activeCell.getRow();
                int row2 = row1;
                int col1 = activeCell.getCol();
                int col2 = col1;
                CellRange2 mergedRange = this.getSheet().getMergedCell(row1, col1);
                if (mergedRange != null) {
                    row1 = mergedRange.getRow1();
                    col1 = mergedRange.getCol1();
                    row2 = mergedRange.getRow2();
                    col2 = mergedRange.getCol2();
                }

                // loc stays 0 when another sheet is displayed, which sends the area off screen.
                int loc = 0;
                if (this.getWorksheet().getSheetNumber() == this.cellEdit.getSelectionState().sheetNumber) {
                    loc = this.view.rangeToPixels(row1, col1, row2, col2, this.editBounds);
                }

                if (loc != 1) {
                    this.editBounds.set(-1000, -1000, 0, 0);
                } else {
                    this.editBounds.inflate(2, 2);
                    // For example, if the inflated height is 24 and the preferred height is 30,
                    // bottom becomes top + 30.
                    loc = textArea.getPreferredSize().height;
                    if (this.editBounds.getHeight() < loc) {
                        this.editBounds.bottom = this.editBounds.top + loc;
                    }

                    loc = textArea.getPreferredSize().width;
                    if (this.editBounds.getWidth() < loc) {
                        this.editBounds.right = this.editBounds.left + loc;
                    }

                    textArea.setMinSize(this.editBounds.left, this.editBounds.top, this.editBounds.right, this.editBounds.bottom);
                    SheetGridPainter painter = this.view.getPainter(this.view.getActivePane(), 35);
                    // Growth limits come from the active pane painter's column and row lists. The
                    // left and top limits are capped at each list's end position, and all four are
                    // passed with a 2-pixel margin.
                    int maxRight = painter.m_colList.startBreak + 1;
                    int maxBottom = painter.m_rowList.startBreak + 1;
                    int maxLeft = painter.m_colList.lastBreakPos + 1;
                    int maxTop = painter.m_rowList.lastBreakPos + 1;
                    if (maxLeft > painter.m_colList.endPos) {
                        maxLeft = painter.m_colList.endPos;
                    }

                    if (maxTop > painter.m_rowList.endPos) {
                        maxTop = painter.m_rowList.endPos;
                    }

                    textArea.setMaxSize(maxRight - 2, maxBottom - 2, maxLeft + 2, maxTop + 2);
                }

                // Recorded so that a later sizeTextArea call asking for these same bounds returns
                // early.
                this.textAreaBounds.x = this.editBounds.left;
                this.textAreaBounds.y = this.editBounds.top;
                this.textAreaBounds.width = this.editBounds.getWidth();
                this.textAreaBounds.height = this.editBounds.getHeight();
                textArea.setBounds(this.textAreaBounds.x, this.textAreaBounds.y, this.textAreaBounds.width, this.textAreaBounds.height);
                this.view.invalidateSelection();
            }
        }

    }

    /**
     * Removes the in-cell area from the view. Focus returns to the view only when the area had
     * focus, so focus held elsewhere is not taken.
     */
    void detachTextArea() {
        if (this.cellEdit != null) {
            SyncableTextArea textArea = this.cellEdit.getTextArea();
            if (textArea != null) {
                boolean setFocus = textArea.isFocus();
                this.view.remove(textArea.getNativeComponent(), true);
                this.cellEdit.removeTextArea();
                if (setFocus) {
                    this.view.requestFocus();
                }
            }
        }

    }

    /**
     * Writes the edit into the view's active cell and returns true on success; false leaves the
     * edit open with its editor restored. Without save, the cell's stored entry is loaded back
     * into the session and written again. Empty text clears the cell. Refusal by a protected-edit
     * handler, a disallowed formula, or a LocalizedException keeps the edit open.
     */
    private boolean commitCellEdit(boolean save, boolean force) {
        TextArea textEditor = this.getCellEdit().getActiveEditor();
        try {
            int row = this.view.getActiveRow();
            int col = this.view.getActiveCol();
            // Remembers which editor to give back if the commit fails: the bar editor when the bar
            // is active, otherwise the in-cell area.
            if (textEditor == null && this.activeEdit == this.cellEdit) {
                textEditor = this.cellEdit.isBarActive() && this.cellEdit.barEditor != null ? this.cellEdit.barEditor : this.cellEdit.getTextArea();
            }

            if (!save) {
                String entry = this.view.getActiveCellRange().getEntry();
                if (this.getWorksheet().isArrayFormula(row, col)) {
                    entry = entry.substring(1, entry.length() - 1);
                }

                this.cellEdit.setEntry(entry);
            }
            this.activeEdit.refresh();
            // Formulas are not allowed in this view, so the editor is restored with readOnly
            // cleared and nothing is written.
            if (this.activeEdit.isFormula() && !this.getSheetViewInfo().isAllowFormulas()) {
                beep();
                this.cellEdit.readOnly = false;
                this.setCurCellEdit(textEditor);
                return false;
            }

            boolean enterAsArray = false;
            // The editor is released before the handlers run; a handler may end the edit, and the
            // activeEdit check below catches that.
            this.setCurCellEdit((TextArea) null);
            CharBuffer pText = this.cellEdit.getText();
            BookEdit e1 = null;
            boolean handled = this.endProtectedEdit(pText);
            if (this.activeEdit == null) {
                return false;
            }

            if (handled) {
                this.setCurCellEdit(textEditor);
                return false;
            }

            MultiSheetEditor editor = this.getAction();
            if (pText.getLength() != 0) {
                FontRunList textRuns = null;
                if (this.cellEdit.getTextArea() != null) {
                    textRuns = this.cellEdit.getTextRuns();
                }

                // The array path writes the formula over the first selection area. If a font was
                // taken from the first text run, it is then applied to the active cell when it
                // differs.
                if (enterAsArray) {
                    if (this.wantsUndoableEdit()) {
                        e1 = BookEdit.getRegionEdit(this.view, 1073741915);
                    }

                    Font fmt = null;
                    if (textRuns != null && textRuns.getNumFonts() > 0) {
                        fmt = this.getWorkbook().newFont(textRuns.getFont(0));
                    }

                    CellRange3 rng = this.view.getSelection().getAreaConst(0);
                    editor.enterArrayFormula(this.view, rng.getRow1(), rng.getCol1(), rng.getRow2(), rng.getCol2(), pText);
                    if (fmt != null) {
                        FormattedCell font = this.getWorksheet().getCell(row, col);
                        if (font != null && !font.m_format.m_font.equals(fmt)) {
                            font.setFont(fmt);
                        }
                    }
                } else {
                    // The runs are copied so the cell does not share the editor's run list. When
                    // the setEntry result has bit 16 set, the cell's text runs are removed after
                    // the write.
                    FontRunList runsCopy = null;
                    if (textRuns != null && textRuns.getNumFonts() > 0) {
                        runsCopy = new FontRunList();
                        runsCopy.copy(textRuns);
                    }

                    if ((this.view.getActiveCellRange().setEntry(pText, runsCopy) & 16) != 0) {
                        this.getWorksheet().getCell(row, col).setTextRuns((FontRunList) null);
                    }
                }
            } else {
                if (this.wantsUndoableEdit()) {
                    e1 = BookEdit.getRegionEdit(this.view, 1073741915);
                }

                // Empty text clears only the active cell, with an undo edit captured beforehand
                // when undo is wanted.
                editor.clearRange(row, col, row, col, false, (short) 11, (short) 6, false);
            }

            if (e1 != null) {
                this.fireUndoableEdit(e1);
                e1 = null;
            }

            if (e1 != null) {
                e1.die();
            }
        } catch (LocalizedException ex) {
            this.view.showError(ex);
            this.setCurCellEdit(textEditor);
            return false;
        }

        return true;
    }

    /**
     * Focus moves to the editor only when this view is active and focused; otherwise the focus
     * request is skipped.
     */
    void focusEditor() {
        if (this.view.isActive() && this.view.isFocus() && this.isEditing()) {
            this.curCellEdit.requestFocus();
        }
    }

    Book getWorkbook() {
        return this.view.getBook();
    }

    Worksheet2 getWorksheet() {
        return this.view.getSheet();
    }

    SheetGridPainter getPainter(int pane, int type) {
        return this.view.getPainter(pane, type);
    }

    SheetGridPainter getActivePainter(int type) {
        return this.getPainter(this.view.getActivePane(), type);
    }

    /**
     * Type 0 is the painter whose rectangle sizeTextArea uses to clip the editor's right edge.
     */
    SheetGridPainter getActivePanePainter() {
        return this.getActivePainter(0);
    }

    /**
     * Called by the in-cell text area (registered through setSizer) with the bounds it wants. dim
     * is rewritten to the smallest cell-aligned rectangle that contains the request, clipped to
     * the active painter's right edge. It returns true after resizing, and false when the request
     * equals the current bounds or there is no text area. The view lock taken first is released on
     * every return path.
     */
    public boolean sizeTextArea(Bounds dim) {
        this.view.getLock();
        if (dim.equals(this.textAreaBounds)) {
            boolean cornerIsOnscreen = false;
            this.view.releaseLock();
            return cornerIsOnscreen;
        } else {
            this.view.invalidateSelection();
            if (this.cellEdit == null) {
                this.view.releaseLock();
                return false;
            } else if (this.cellEdit.getTextArea() == null) {
                this.view.releaseLock();
                return false;
            } else {
                CellReference activeCell = this.cellEdit.getSelectionState().selection.getActiveCellConst();
                int row1 = activeCell.getRow();
                int row2 = activeCell.getRow();
                int col1 = activeCell.getCol();
                int col2 = activeCell.getCol();
                CellRange2 mergedRange = this.getSheet().getMergedCell(row1, col1);
                if (mergedRange != null) {
                    row1 = mergedRange.getRow1();
                    col1 = mergedRange.getCol1();
                    row2 = mergedRange.getRow2();
                    col2 = mergedRange.getCol2();
                }

                boolean resizeRight = true;
                int loc = 0;
                int maxRow = this.getSheetViewInfo().getMaxCol();
                int maxCol = this.getSheetViewInfo().getMaxCol();

                // Grow the covered cell range until it contains the requested bounds.
                while (resizeRight) {
                    // Each pass measures the current range and widens it by one column or row on
                    // each side the request still overflows. It stops when nothing overflows, an
                    // edge of the sheet is reached, or the range is no longer visible. For
                    // example, a request 10 pixels past the right edge adds one column, and the
                    // loop stops once the wider range contains it.
                    loc = 0;
                    if (this.getWorksheet().getSheetNumber() == this.cellEdit.getSelectionState().sheetNumber) {
                        loc = this.view.rangeToPixels(row1, col1, row2, col2, this.editBounds);
                    }

                    if (loc != 1) {
                        break;
                    }

                    this.editBounds.inflate(2, 2);
                    // Height is always raised to at least the requested height, so vertical growth
                    // downward mostly comes from the request starting lower than the cell's top.
                    if (this.editBounds.getHeight() < dim.height) {
                        this.editBounds.bottom = this.editBounds.top + dim.height;
                    }

                    resizeRight = false;
                    if (dim.x < this.editBounds.left && col1 > 0) {
                        resizeRight = true;
                        --col1;
                    }

                    if (dim.y < this.editBounds.top && row1 > 0) {
                        resizeRight = true;
                        --row1;
                    }

                    if (dim.x + dim.width > this.editBounds.right && col2 < maxRow) {
                        resizeRight = true;
                        ++col2;
                    }

                    if (dim.y + dim.height > this.editBounds.bottom && row2 < maxCol) {
                        resizeRight = true;
                        ++row2;
                    }
                }

                dim.x = this.editBounds.left;
                dim.y = this.editBounds.top;
                dim.width = this.editBounds.right - this.editBounds.left;
                dim.height = this.editBounds.bottom - this.editBounds.top;
                // The width is cut so the editor never extends past the right edge of the active
                // pane.
                if (dim.right() > this.getActivePainter(0).rect.right) {
                    dim.width = this.getActivePainter(0).rect.right - dim.x;
                }

                this.textAreaBounds.setBounds(dim);
                boolean sized = true;
                this.view.releaseLock();
                return sized;
            }
        }
    }

    /**
     * Refreshes all views when the edited text area reports a font change, except while the view
     * is ignoring selection-change events.
     */
    @Override
    public void update(TextArea wheel, int oldrow, int newrow, int newcol) {
        if (!this.view.m_bInEatSelectionChanged && this.view.getEditInfo() != null) {
            SyncableTextArea ta = this.view.getEditInfo().getMFTextArea();
            if (ta != null && ta.isFontChanged()) {
                this.view.updateViews();
            }
        }

    }

    /**
     * The textbox methods delegate to textboxEditor, which keeps its own editing state apart from
     * the cell edit.
     */
    public void endEditTextbox(boolean save) {
        this.textboxEditor.endEdit(save);
    }

    public SyncableTextArea getEditTextboxArea() {
        return this.textboxEditor.getMFTextArea();
    }

    public boolean isEditTextbox(Legend d) {
        return this.textboxEditor.isEditing(d);
    }

    public boolean isEditTextbox(MouseComponent c) {
        return this.textboxEditor.isEditing(c);
    }

    public void setEditTextboxBounds(ObjectBounds objectBounds) {
        this.textboxEditor.setEditorBounds(objectBounds);
    }

    public void startEditTextbox(Legend drawing, ObjectBounds objectBounds) {
        this.textboxEditor.startEdit(drawing, objectBounds);
    }

    /** Is the user holding a mouse button down, as while a selection is dragged? */
    boolean isTracking() {
        return this.getAdapter().isMouseDown();
    }

    /**
     * Each call returns a new state whose selection is bound to the sheet view current at that
     * moment.
     */
    SelectionState createSelectionState() {
        return new SelectionState();
    }

    /**
     * Asks for a new tab name, starting from the tab's current text, and applies it. Cancelling
     * the prompt (a null name) returns without change. A LocalizedException shows the error and
     * asks again, so the prompt repeats until a name is accepted or cancelled. A protected
     * workbook shows an error instead of prompting.
     */
    protected void onDblClickTab(final int tabNumber) {
        if (!this.getWorkbook().isProhibited(Integer.MIN_VALUE)) {
            while (true) {
                final CharBuffer buf = new CharBuffer();
                this.view.getTabModel().getTabText(tabNumber, buf);
                SheetResources resources = SheetResources.getResources(this.view.getGroup(), this.view.getAdapter().getUILocale());
                String name = this.view.getAdapter().editText(resources.getString(1073741895), buf.toString(), 1, 40, -1, -1);
                if (name == null) {
                    return;
                }

                try {
                    BookEdit tabEdit;
                    tabEdit = null;
                    // The undo edit is captured before the rename and fired only after setTabText
                    // succeeds.
                    if (this.wantsUndoableEdit()) {
                        tabEdit = BookEdit.getNonCellEdit(this.view, 1073741899, true);
                    }

                    this.view.setTabText(tabNumber, name);
                    this.fireUndoableEdit(tabEdit);
                    break;
                } catch (LocalizedException ex) {
                    this.view.showError(ex);
                }
            }
        } else {
            this.view.showError(new ProtectionException(ProtectionException.eBookIsProtected));
        }

    }

    /**
     * Moves the selected sheets to insertAt through a small local action. A protected workbook
     * shows an error. Undo state is captured before the move, and any Throwable from the move is
     * shown as an error without firing the undo edit.
     */
    protected void onMoveTabs(final int insertAt) {
        abstract class TabAction {

            abstract void run() throws LocalizedException;

        }

        final TabAction action = new TabAction() {
            @Override
            public void run() throws LocalizedException {
                SheetController.this.getBook().moveSheet(insertAt, SheetController.this.getSSView().getBookViewInfo().getAPI());
            }
        };
        if (this.getWorkbook().isProhibited(Integer.MIN_VALUE)) {
            this.view.showError(new ProtectionException(ProtectionException.eBookIsProtected));
        } else {
            try {
                BookEdit undoableEditBase;
                undoableEditBase = null;
                if (this.wantsUndoableEdit()) {
                    undoableEditBase = BookEdit.getGlobalEdit(this.view, 1073741896);
                }

                action.run();
                this.fireUndoableEdit(undoableEditBase);
            } catch (Throwable ex) {
                this.view.showError(ex);
            }
        }

    }

    /**
     * Copies the selected sheets to insertAt, with the same protection check, undo capture before
     * the change, and error display as onMoveTabs.
     */
    protected void onCopyTabs(final int insertAt) {
        abstract class TabAction {

            abstract void run() throws LocalizedException;

        }

        final TabAction action = new TabAction() {
            @Override
            public void run() throws LocalizedException {
                SheetController.this.getBook().copySheet(insertAt, SheetController.this.getSSView().getBookViewInfo().getAPI());
            }
        };
        if (this.getWorkbook().isProhibited(Integer.MIN_VALUE)) {
            this.view.showError(new ProtectionException(ProtectionException.eBookIsProtected));
        } else {
            try {
                BookEdit undoableEditBase;
                undoableEditBase = null;
                if (this.wantsUndoableEdit()) {
                    undoableEditBase = BookEdit.getGlobalEdit(this.view, 1073741897);
                }

                action.run();
                this.fireUndoableEdit(undoableEditBase);
            } catch (Throwable ex) {
                this.view.showError(ex);
            }
        }

    }

    /**
     * Adds one sheet at the end, switches to it and scrolls its tab into view. For example, with 3
     * sheets the count becomes 4, sheet index 3 is shown, and ensureVisibleTab receives 4.
     */
    protected void onNewTab() {
        abstract class TabAction {

            abstract void run() throws LocalizedException;

        }

        final TabAction action = new TabAction() {
            @Override
            public void run() throws LocalizedException {
                SheetController.this.getBook().setNumSheets(SheetController.this.getBook().getSheetCount() + 1);
                SheetController.this.getSSView().setSheet(SheetController.this.getBook().getSheet(SheetController.this.getBook().getSheetCount() - 1));
                SheetController.this.getSSView().ensureVisibleTab(SheetController.this.getBook().getSheetCount());
            }
        };
        if (this.getWorkbook().isProhibited(Integer.MIN_VALUE)) {
            this.view.showError(new ProtectionException(ProtectionException.eBookIsProtected));
        } else {
            try {
                BookEdit undoableEditBase;
                undoableEditBase = null;
                if (this.wantsUndoableEdit()) {
                    undoableEditBase = BookEdit.getGlobalEdit(this.view, 1073741898);
                }

                action.run();
                this.fireUndoableEdit(undoableEditBase);
            } catch (Throwable ex) {
                this.view.showError(ex);
            }
        }

    }

    /**
     * The state recorded when a cell edit begins: the selection, the selected-sheet flags and the
     * sheet number, which finishEdit restores before committing. settingSheet is true only while
     * finishEdit switches the sheet back. The outer class reads and writes these private fields
     * directly.
     */
    class SelectionState {

        private boolean settingSheet;
        private Selection selection;
        private boolean[] sheetsSelected;
        private int sheetNumber;

        public String toString() {
            return super.toString();
        }

        /**
         * The selection is bound to the sheet view that is current when the state is created.
         */
        SelectionState() {
            this.selection = new Selection(SheetController.this.getSheetViewInfo());
        }

    }
}
