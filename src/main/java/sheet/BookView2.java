package sheet;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyTarget;
import app.binary.CopyableContainer;
import app.binary.Copyable;
import app.binary.EncryptionException;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.RecursionGuard;
import app.drawing.ArgEvaluator;
import app.drawing.ClientAnchor;
import app.drawing.DrawingClient;
import app.drawing.DrawingClient2;
import app.drawing.DrawingClient3;
import app.drawing.DrawingPane2;
import app.drawing.Separator;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeSheet;
import app.drawing.ShapeView;
import app.drawing.TextboxEditor;
import app.listener.AbstractBoundedRange;
import app.listener.ScrollBarComponent;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.Point2;
import app.paint.Polygon;
import app.paint.ScreenPreferences;
import app.paint.Sized;
import app.paint.TextLayout;
import R.Hyperlink;
import R.HyperlinkList;
import pivot.PivotSelectionView;
import util.MathUtil;
import view.AbstractComponent;
import view.ClipboardAccess;
import view.MouseHandler;
import view.NullViewAdapter;
import view.SplitPaneView;
import view.ViewController;
import view.TabView;

public final class BookView2 extends TabView implements BookListener
{
    /**
     * Scratch rectangle. contains() fills it with the superclass client rectangle to test the edit
     * bar offset, and layoutView() fills it with the outer rectangle to place the edit bar across
     * the top.
     */
    private transient Bounds clientRect;
    /**
     * Shared scratch rectangle written by paint(), the invalidation methods,
     * createEditBarController() and getDefaultFCChartClientAnchor(). Its contents are overwritten
     * by those calls, so nothing stored in it carries from one call to the next.
     */
    private transient ObjectBounds scratchRect;
    transient Polygon add;
    transient Polygon addBookListener;
    /**
     * Row-direction strip uncovered by a vertical blit in scrollPane(). allowConvertFrozenToSplit
     * below holds the column-direction strip, and both start as copies of the scrolled bounds
     * before their moving edge is set.
     */
    transient ObjectBounds addOverlay;
    transient ObjectBounds allowConvertFrozenToSplit;
    /**
     * Up to four rectangles that scrollPane() invalidates after a blit: two header bands when the
     * scroll is diagonal, plus one uncovered strip per moving axis.
     */
    transient ObjectBounds[] attach;
    /**
     * Fixed at construction. It is false for the public constructor and info.isUndoSave() for
     * copies, and while it is true invalidateAll() does nothing, so an undo-save copy requests no
     * repaints through it.
     */
    private final boolean autoFreezePanes;
    /**
     * Scrollbar models in the order vertical first pane, vertical second pane, horizontal first
     * pane, horizontal second pane, as bound in the public constructor. modified() and
     * notifyScrollbars() call changed() on all four.
     */
    private ScrollbarModel[] beginNoNotify;
    /**
     * One painter per pane index 0 to 3. copyArea() places pane 3 at the top left, pane 1 to its
     * right, pane 2 below it and pane 0 at the bottom right, so bit value 1 of a pane index marks
     * the upper row of panes and bit value 2 the left column.
     */
    private SheetGridPainter[] beginSheetRefresh = { new SheetGridPainter(0), new SheetGridPainter(1),
            new SheetGridPainter(2), new SheetGridPainter(3) };
    /**
     * Context of the current attach() session. The outermost attach() sets it and
     * autoFreezePanes(int) clears it when the depth falls back to zero. setColWidthAuto and
     * setRowHeightAuto attach only when it is null, so inside an enclosing session they reuse that
     * session's context.
     */
    private DrawContext drawContext;
    // Set when drawContext was obtained from getDC() and must be released
    private boolean cancelFormatPaint;
    /**
     * While true the painters are stale. getPainter() then re-attaches all four to the active
     * sheet and clears the flag, and getLeftCol/getTopRow read the view info instead of the
     * painters. clearAreas() sets it and invalidates once.
     */
    boolean changed;
    // Nesting depth of attach() calls
    private int checkLayout;
    /**
     * The fields checkRecalc and clear, not the methods of the same names, collect the OR of the
     * flags and detail passed to modified(). clearAreas, clearContents and clearSheets keep the
     * smallest value passed and clearSplit, clone and contains the largest, so in modified() the
     * first three only move down and the last three only move up.
     */
    private int checkRecalc;
    private int clear;
    private int clearAreas;
    private int clearContents;
    private int clearSheets;
    private int clearSplit;
    private int clone;
    private int contains;
    /**
     * The client view returned by getClientView() and handed to the drawing pane. Each constructor
     * creates a new one bound to this view.
     */
    private final BookView2.ClientViewImpl copy;
    private boolean copyAll;
    /**
     * Reentrancy guard for the second half of modified(). A call that arrives while it is set
     * skips the invalidation and refresh steps but still records its flags and detail.
     */
    public boolean m_bInModified;
    /**
     * Guard for the selection block of modified(). A nested selection change that arrives while
     * the selections are being revalidated is not processed again, though its bit 0x100 is still
     * removed from flags.
     */
    public boolean m_bInEatSelectionChanged;
    RecursionGuard lock;
    /**
     * Set by invalidateSelection() and cleared by destroyDrawingSelection(), which scrollPane()
     * calls after a blit when the sheet view is not split.
     */
    transient boolean copyArea;
    /**
     * Set when the sheet view changes: by sheetViewInfoChanged(), and by a selection change in
     * modified() while the controller is not tracking.
     */
    transient boolean copyViewState;
    /**
     * Forces whole-client repaints. createEditBarController() then invalidates the client and the
     * overlays instead of blitting, and device2TwipsY(), drawText() and eFreezePanesConflict() all
     * return true. initFlags() and setSheet() set it.
     */
    transient boolean needsFullRepaint;
    /**
     * Pending pane layout. invalidateLayout() sets it, and copy() redoes the pane rectangles and
     * leaves it set when frozen panes still had dirty lists.
     */
    transient boolean createBookViewInfo;
    /**
     * With createEditBarController and createPivotRangeController, this holds the link text,
     * tooltip and type (-1 when none) of the hyperlink found by isHyperlink(), while
     * createTextLayout and destroy hold its row and column. isHyperlink() clears the first three
     * before each hit test.
     */
    private String createDrawingController;
    private String createEditBarController;
    private int createPivotRangeController;
    private int createTextLayout;
    private int destroy;
    transient int[] scrollPositions;
    private int destroyDrawingSelection;
    /**
     * Listeners notified by updateViews() through viewUpdate() and by allowConvertFrozenToSplit()
     * through modified(). Both loop over the first destroyDrawingSelection entries, so that count
     * must not exceed the two slots allocated in the constructors.
     */
    private ViewListener[] device2TwipsY;
    private int eFreezePanesConflict;
    private int endEdit;
    public boolean m_bInScrollMode;
    /**
     * Point around which invalidateScrollAnchor() repaints a square reaching 13 units each way
     * while m_bInScrollMode is set.
     */
    private int[] endNoNotify;
    public int m_nAutoScrollPane;
    /**
     * Created by layoutView() once a SheetController is set, the client has a size and the view
     * info shows the edit bar. Its height becomes the top inset in fillClientInsets().
     */
    transient FormulaBar editBar;
    private EditInfo endSheetRefresh;
    /**
     * Book modified count last seen. flushModifiedEvents() notifies the listeners when the book's
     * count has moved on, then stores the new count.
     */
    transient long ensureVisibleTab;
    private Object evaluate;
    /**
     * Tab model installed by both constructors. Besides answering tab queries it converts the
     * split between client pixels and view info, and autoSplit(), autoFreezePanes() and unfreeze()
     * go through it.
     */
    private TabModelImpl findBook;
    protected Book book;
    /**
     * Client rectangle, read again in layoutView() after the superclass has laid out. Pane
     * rectangles, split positions, header snapping and scroll clamping are all measured against
     * it.
     */
    private Bounds findCRLF;
    /**
     * Pane rectangles indexed by pane, computed by copyArea(). getPaneBounds() hands them to the
     * drawing layer, and findNearestScrollingPane(int, int, int) compares a point against panes 1
     * and 2.
     */
    private Bounds[] findNearestScrollingPane;
    private boolean format;
    private boolean getActiveCellConst;
    private boolean getActiveCellRange;
    /**
     * Drawing pane overlay in slot 1, made on demand by getDrawingView(). It is null until then
     * and again after bookInited().
     */
    private DrawingPane2 getActiveCol;
    /**
     * Pivot selection overlay in slot 2, made on demand by getPivotRangeView().
     */
    private PivotSelectionView getActivePane;
    transient boolean selectionDirty;
    /**
     * View that modified() keeps in step. When both views show the same sheet, a change made here
     * is copied into the parent's sheet or book view info and announced to it.
     */
    public BookView2 m_parentInfoView;
    /**
     * Book view info, made lazily by getBookViewInfo(). createPivotRangeController() sets it to
     * null when the book changes, so the next access builds one for the new book.
     */
    private BookView getActiveRow;

    public BookView2(Book workbook, AbstractComponent component)
    {
        // A null workbook lets the superclass create a new Book as the model. The local is picked
        // up again from getModel() further down.
        super(workbook != null ? workbook : new Book(), component);
        beginNoNotify = new ScrollbarModel[4];
        beginSheetRefresh = new SheetGridPainter[] { new SheetGridPainter(0), new SheetGridPainter(1),
                new SheetGridPainter(2), new SheetGridPainter(3) };
        changed = true;
        copy = new BookView2.ClientViewImpl(this);
        copyAll = true;
        lock = new RecursionGuard();
        createDrawingController = null;
        createEditBarController = null;
        createPivotRangeController = -1;
        scrollPositions = new int[2];
        device2TwipsY = new ViewListener[2];
        eFreezePanesConflict = 0;
        endEdit = 0;
        m_bInScrollMode = false;
        endNoNotify = new int[2];
        m_nAutoScrollPane = -1;
        evaluate = null;
        findBook = new TabModelImpl();
        findNearestScrollingPane = new Bounds[4];
        // The superclass arrays vScrollbars and hScrollbars hold the first-pane and second-pane
        // scrollbars at indexes 0 and 1. A missing component is skipped, but its model is still
        // stored in beginNoNotify.
        bindScrollbar(vScrollbars[0], beginNoNotify[0] = new ScrollbarModel(true, false));
        bindScrollbar(vScrollbars[1], beginNoNotify[1] = new ScrollbarModel(true, true));
        bindScrollbar(hScrollbars[0], beginNoNotify[2] = new ScrollbarModel(false, false));
        bindScrollbar(hScrollbars[1], beginNoNotify[3] = new ScrollbarModel(false, true));
        setTabModel(findBook);
        autoFreezePanes = false;

        // Only a Book created here is locked, through its own getLock(), and the lock is released
        // at the end through this view's releaseLock().
        int lockTaken = 0;
        if (workbook == null)
        {
            workbook = (Book) getModel(); // must retreive a local one sine was constructed with super call
            workbook.getLock();
            lockTaken = 1;
        }
        book = workbook;
        initRects();
        initFlags();
        // View info is built at once only when the book already has sheets. Otherwise
        // getBookViewInfo() builds it on first use.
        if (workbook.getSheetCount() > 0)
        {
            getBookViewInfo();
        }

        workbook.addBookListener(this);
        // Starting snapshot for flushModifiedEvents().
        ensureVisibleTab = workbook.getModifiedCount();

        if (lockTaken != 0)
        {
            releaseLock();
        }
    }

    protected BookView2(BookView2 other, CopyInfo info)
    {
        // Fields are reset as in the public constructor. sharedCopy() then brings over the book,
        // the client and pane rectangles and the overlays from the source.
        super(other, info);
        beginNoNotify = new ScrollbarModel[4];
        changed = true;
        copy = new BookView2.ClientViewImpl(this);
        copyAll = true;
        lock = new RecursionGuard();
        createDrawingController = null;
        createEditBarController = null;
        createPivotRangeController = -1;
        scrollPositions = new int[2];
        device2TwipsY = new ViewListener[2];
        eFreezePanesConflict = 0;
        endEdit = 0;
        m_bInScrollMode = false;
        endNoNotify = new int[2];
        m_nAutoScrollPane = -1;
        evaluate = null;
        findBook = new TabModelImpl();
        findNearestScrollingPane = new Bounds[4];

        setTabModel(findBook);
        // An undo-save copy gets autoFreezePanes set, which turns invalidateAll() into a no-op for
        // it.
        autoFreezePanes = info != null && info.isUndoSave();
    }

    private void bindScrollbar(ScrollBarComponent source, ScrollbarModel model)
    {
        if (source != null)
        {
            source.setScrollbarModel(model);
        }
    }

    /**
     * Factory step of the copy: builds an empty view through the copy constructor and passes info
     * on so an undo-save copy is marked, before sharedCopy() fills it.
     */
    protected CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new BookView2(this, info);
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        BookView2 other = (BookView2) source;
        // The book, rectangles, drawing pane and book view info are cloned through CopyUtil with
        // the same info, while getActivePane is shared by reference with the source.
        book = (Book) CopyUtil.clone(other.book, info);
        findCRLF = (Bounds) CopyUtil.clone(other.findCRLF, info);
        findNearestScrollingPane = (Bounds[]) CopyUtil.clone(other.findNearestScrollingPane, info);
        format = other.format;
        getActiveCellConst = other.getActiveCellConst;
        getActiveCellRange = other.getActiveCellRange;
        getActiveCol = (DrawingPane2) CopyUtil.clone(other.getActiveCol, info);
        getActivePane = other.getActivePane;
        selectionDirty = other.selectionDirty;
        super.sharedCopy(source, info);
        // The parent view is not cloned. CopyUtil.getDstCopy looks up its counterpart in the same
        // copy operation.
        m_parentInfoView = (BookView2) CopyUtil.getDstCopy(other.m_parentInfoView, info);
        getActiveRow = (BookView) CopyUtil.clone(other.getActiveRow, info);

        // Marks everything for repaint. Undo-save copies skip this because autoFreezePanes is set.
        invalidateAll();
    }

    public DrawingClient2 getClientView()
    {
        return copy;
    }

    /**
     * The view must be the ClientViewImpl returned by getClientView(). Any other SplitPaneView
     * fails the cast with ClassCastException.
     */
    public static BookView2 fromClientView(SplitPaneView view)
    {
        return ((BookView2.ClientViewImpl) view).getViewContext();
    }

    /**
     * Creates the drawing view if the book has drawings, so that they are available for printing.
     */
    public void createOverlaysForPrinter()
    {
        getLastFullTab();
    }

    /**
     * layoutView() calls this as well, so a book with a drawing group gets its drawing pane on the
     * first layout.
     */
    private void getLastFullTab()
    {
        if (!hasDrawingView() && book.hasDrawingGroup())
        {
            getDrawingView();
        }
    }

    private boolean hasDrawingView()
    {
        return getActiveCol != null;
    }

    public DrawingPane2 getDrawingView()
    {
        if (getActiveCol == null)
        {
            // Without an active sheet, checkRecalc() marks painters and layout stale and
            // getBookViewInfo() makes sure view info exists before the pane is built.
            if (getSheet() == null)
            {
                checkRecalc();
                getBookViewInfo();
            }
            getActiveCol = new DrawingPane2(book.getDrawingGroupImpl(), getClientView());
            // The pane gets a drawing controller only when the view's controller is a
            // SheetController. setController() replaces it later.
            if (controller != null && controller instanceof SheetController)
            {
                getActiveCol.setController(((SheetController) controller).createDrawingController());
            }
            // Overlay slot 1. bookInited() removes this slot and drops the pane.
            addOverlay(1, getActiveCol);
        }
        return getActiveCol;
    }

    /**
     * Creates the pivot view on demand once the book is inited and the active sheet has pivot
     * ranges. hasPivotRangeView() calls it, so the query itself can create the view.
     */
    private void addBookListener()
    {
        if (book.isInited())
        {
            Worksheet sheet = getSheet();
            if (getActivePane == null && sheet != null && sheet.getPivotRangeCount() > 0)
            {
                getPivotRangeView();
            }
        }
    }

    public boolean hasPivotRangeView()
    {
        addBookListener();
        return getActivePane != null;
    }

    public PivotSelectionView getPivotRangeView()
    {
        if (getActivePane == null)
        {
            getActivePane = new PivotSelectionView(this);
            if (controller != null && controller instanceof SheetController)
            {
                getActivePane.setController(((SheetController) controller).createPivotRangeController());
            }
            // Overlay slot 2.
            addOverlay(2, getActivePane);
        }
        return getActivePane;
    }

    /**
     * getLock and releaseLock use the lock of getGroup(). ScrollbarModel brackets its reads and
     * its value write with this pair, and ClientViewImpl forwards to it.
     */
    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    public Palette createPalette()
    {
        return new Palette();
    }

    public TextLayout createTextLayout()
    {
        return adapter.createTextLayout();
    }

    /**
     * startRecalc and endRecalc call createBookViewInfo with compare false before a recalculation
     * and true after it. endRecalc does not read its deferred argument.
     */
    public void startRecalc()
    {
        createBookViewInfo(false);
    }

    /**
     * Clears the clipboard contents through the adapter, when the adapter offers clipboard access.
     */
    public void endClipboard()
    {
        ClipboardAccess clipboardAdapter = getAdapter().getClipboardAdapter();
        if (clipboardAdapter != null)
        {
            clipboardAdapter.clearContents();
        }
    }

    public void endRecalc(boolean deferred)
    {
        createBookViewInfo(true);
    }

    /**
     * Returns the validation code unchanged, so the view adds no handling of its own.
     */
    public short validationFailed(Worksheet2 sheet, int row, int col, short code, CharBuffer oldValue, CharBuffer newValue)
    {
        return code;
    }

    public void destroy()
    {
        // Book notifications stop before teardown begins.
        book.removeBookListener(this);
        if (getActiveRow != null)
        {
            // The book view info detaches its view infos before the book reference is dropped.
            getActiveRow.detachViewInfos();
        }
        SheetController controller = (SheetController) getController();
        if (controller != null)
        {
            // A pending edit is ended with endEdit(false, false) and format painting is cancelled.
            // The edit bar is destroyed only inside this branch, that is, when a controller
            // exists.
            controller.endEdit(false, false);
            controller.cancelFormatPaint();
            if (editBar != null)
            {
                editBar.destroy();
            }
        }
        // book is set to null before super.destroy(). Methods that read book fail with
        // NullPointerException if they run afterwards.
        book = null;
        super.destroy();
    }

    /**
     * The drawing selection and overlay slot 1 are dropped. getDrawingView() later builds a new
     * pane from the book's drawing group.
     */
    public void bookInited()
    {
        getSelection().destroyDrawingSelection();
        removeOverlay(1);
        getActiveCol = null;
    }

    public void bookUpdate(boolean dirty) throws InterruptedException
    {
    }

    /**
     * True once view info exists. modified() does its view work only then, but records its
     * arguments either way.
     */
    private boolean addOverlay()
    {
        return getActiveRow != null;
    }

    /**
     * Shorthand for the full modified(). 0x8000, 0x40000000 and 0x8000 go into the minimum-tracked
     * fields and -2 into each of the three maximum-tracked ones.
     */
    public void modified(int flags, int detail)
    {
        modified(flags, detail, 0x8000, 0x40000000, 0x8000, -2, -2, -2);
    }

    public void modified(int flags, int detail, int clearAreas, int clearContents, int clearSheets, int clearSplit,
                         int clone, int contains)
    {
        // The view work below runs only once view info exists. The recording step at the end runs
        // whatever this test gives.
        if (addOverlay())
        {
            // The parent is synced only for detail 0 while both views show the same sheet. Flags
            // of exactly 8 copy this sheet view info into the parent's. Otherwise, flags with bit
            // 0x40000 or 2 copy the book view info when both share a book. The parent is then
            // called with detail 0, so it can pass the change on to its own parent.
            if (m_parentInfoView != null && getSheet() == m_parentInfoView.getSheet() && detail == 0)
            {
                if (flags == 8 && getSheet() == m_parentInfoView.getSheet())
                {
                    m_parentInfoView.getSheetViewInfo().copyFrom(getSheetViewInfo());
                    m_parentInfoView.modified(flags, 0);
                }
                else if ((flags & 0x40002) != 0 && getBook() == m_parentInfoView.getBook())
                {
                    m_parentInfoView.getBookViewInfo().copy(getBookViewInfo());
                    m_parentInfoView.modified(flags, 0);
                }
            }
            // Bits 0x20000, 0x4000 and 0x1000 each trigger one action: invalidating the tabs,
            // invalidating the layout, and telling the drawing view about the scale.
            if ((flags & 0x20000) != 0)
            {
                invalidateTabs();
            }
            if ((flags & 0x4000) != 0)
            {
                invalidateLayout();
            }
            if ((flags & 0x1000) != 0)
            {
                notifyViewScale();
            }
            // Bit 0x100 revalidates the four selections of the active sheet view and invalidates
            // the selection. It is then cleared from flags, so it is never added to the recorded
            // checkRecalc field.
            if ((flags & 0x100) != 0)
            {
                if (!m_bInEatSelectionChanged)
                {
                    m_bInEatSelectionChanged = true;
                    for (int index = 0; index < 4; index++)
                    {
                        if (getSheetViewInfo() != null)
                        {
                            getSheetViewInfo().getSelection(index).revalidate();
                        }
                    }
                    this.invalidateSelection();
                    SheetController controller = (SheetController) getController();
                    if (controller != null && !controller.isTracking())
                    {
                        copyViewState = true;
                    }
                    m_bInEatSelectionChanged = false;
                }
                flags &= ~0x100;
            }
            // Runs once per outermost call. Calls that re-enter modified() from the steps below
            // fall straight through to the recording step.
            if (!m_bInModified)
            {
                m_bInModified = true;
                if ((flags & 0x40000) != 0)
                {
                    invalidateTabView();
                }
                // Bits 1, 2, 4, 8 or 0x10000 start the content refresh.
                if ((flags & 0x1000f) != 0)
                {
                    if ((detail & 0x80) != 0)
                    {
                        sheetViewInfoChanged();
                    }
                    // When the book has sheets, bits 1 and 4 are handled here and removed by flags
                    // &= ~5, so they are not recorded in checkRecalc.
                    if (book != null && book.getSheetCount() > 0)
                    {
                        // Bit 1 rebinds the view to the book's headless active sheet, with refresh
                        // set so view info is rebuilt.
                        if ((flags & 1) != 0)
                        {
                            createPivotRangeController(book, true, book.getHeadlessBookViewInfo().getActiveSheet(), true);
                        }
                        // Bit 4 together with any detail bit in 0x300 brings the active sheet's
                        // tab into view.
                        if ((flags & 4) != 0 && (detail & 0x300) != 0)
                        {
                            ensureVisibleTab(getBookViewInfo().getActiveSheetIndex());
                        }
                        flags &= ~5;
                    }
                    // Detail bit 0x40 marks painters and layout stale through checkRecalc().
                    if ((detail & 0x40) != 0)
                    {
                        checkRecalc();
                    }
                    // Bit 2 re-lays out the edit bar through contains().
                    if ((flags & 2) != 0)
                    {
                        contains();
                    }
                    // Bits 2 or 8 notify the four scrollbar models.
                    if ((flags & 0xa) != 0)
                    {
                        for (int index = 0; index < 4; index++)
                        {
                            beginNoNotify[index].changed();
                        }
                    }
                    // Bit 0x10000 refreshes the selection of each of the four panes.
                    if ((flags & 0x10000) != 0)
                    {
                        for (int index = 0; index < 4; index++)
                        {
                            getSelection(index).refresh();
                        }
                    }
                    // Ends with clearAreas(), which sets changed and invalidates once if the
                    // painters were current.
                    clearAreas();
                }
                // A GUI update is scheduled whether or not the refresh branch ran.
                updateGUILater();
                m_bInModified = false;
            }
        }

        // flags here may already lack bits 0x100, 1 and 4 removed above. For example, with view
        // info present, no outer call running and sheets in the book, flags 0x105 lose 0x100 and
        // then 5, so nothing is added to checkRecalc.
        this.checkRecalc |= flags;
        this.clear |= detail;
        if (clearAreas < this.clearAreas)
        {
            this.clearAreas = clearAreas;
        }
        if (clearContents < this.clearContents)
        {
            this.clearContents = clearContents;
        }
        if (clearSheets < this.clearSheets)
        {
            this.clearSheets = clearSheets;
        }
        if (clearSplit > this.clearSplit)
        {
            this.clearSplit = clearSplit;
        }
        if (clone > this.clone)
        {
            this.clone = clone;
        }
        if (contains > this.contains)
        {
            this.contains = contains;
        }
    }

    /**
     * Sends viewUpdate() to the registered ViewListener entries.
     */
    void updateViews()
    {
        for (int index = 0; index < destroyDrawingSelection; index++)
        {
            device2TwipsY[index].viewUpdate();
        }
    }

    /**
     * Sends modified() to the same listeners. flushModifiedEvents() calls it when the book's
     * modified count has changed.
     */
    void allowConvertFrozenToSplit()
    {
        for (int index = 0; index < destroyDrawingSelection; index++)
        {
            device2TwipsY[index].modified();
        }
    }

    public int getLeftCol()
    {
        return getLeftCol(getSheetViewInfo().getActivePane());
    }

    /**
     * While changed is set the painters are stale, so the value comes from the sheet view info.
     * Otherwise it is the current index of that pane's column list.
     */
    public int getLeftCol(int pane)
    {
        return changed ? getSheetViewInfo().getLeftColInPane(pane) : beginSheetRefresh[pane].m_colList.getCurrentIndex();
    }

    public void setLeftCol(int col)
    {
        setLeftCol(getSheetViewInfo().getActivePane(), col);
    }

    public void setLeftCol(int pane, int col)
    {
        // setLeftColsClamped reports whether the view info changed. When it did, col is replaced
        // by the value now stored for the pane, which can differ from the requested one after
        // clamping.
        boolean changedFlag = getSheetViewInfo().setLeftColsClamped(pane, col);
        if (changedFlag)
        {
            col = getSheetViewInfo().getLeftColInPane(pane);
        }
        // Painters are touched only when they are current. Otherwise getPainter() rebuilds them
        // from the view info later.
        if (!changed)
        {
            for (int index = 0; index < 4; index++)
            {
                // Panes that share bit 2 with pane scroll their columns together: panes 2 and 3
                // for pane 3, panes 0 and 1 for pane 1. A column list is marked dirty from col
                // when its index differs or when eFreezePanesConflict() reports pending changes.
                if ((index & 2) == (pane & 2))
                {
                    if (beginSheetRefresh[index].m_colList.getCurrentIndex() != col || eFreezePanesConflict())
                    {
                        beginSheetRefresh[index].m_colList.dirty = false;
                        beginSheetRefresh[index].m_colList.setDirtyFrom(col);
                        changedFlag = true;
                    }
                }
            }
        }
        if (changedFlag)
        {
            invalidateAll();
        }
        // notifyChanged runs whether or not anything moved.
        getSheetViewInfo().notifyChanged();
    }

    public int getTopRow()
    {
        return getTopRow(getSheetViewInfo().getActivePane());
    }

    /**
     * Same source rule as getLeftCol(int), applied to rows.
     */
    public int getTopRow(int pane)
    {
        return changed ? getSheetViewInfo().getTopRowInPane(pane) : beginSheetRefresh[pane].m_rowList.getCurrentIndex();
    }

    public void setTopRow(int row)
    {
        setTopRow(getSheetViewInfo().getActivePane(), row);
    }

    public void setTopRow(int pane, int row)
    {
        boolean changedFlag = getSheetViewInfo().setTopRowsClamped(pane, row);
        if (changedFlag)
        {
            row = getSheetViewInfo().getTopRowInPane(pane);
        }
        if (!changed)
        {
            for (int index = 0; index < 4; index++)
            {
                // Panes that share bit 1 with pane move their rows together: panes 1 and 3 for
                // pane 3, panes 0 and 2 for pane 2. drawText() plays the part
                // eFreezePanesConflict() plays for columns.
                if ((index & 1) == (pane & 1))
                {
                    if (beginSheetRefresh[index].m_rowList.getCurrentIndex() != row || drawText())
                    {
                        beginSheetRefresh[index].m_rowList.dirty = false;
                        beginSheetRefresh[index].m_rowList.setDirtyFrom(row);
                        changedFlag = true;
                    }
                }
            }
        }
        if (changedFlag)
        {
            invalidateAll();
        }
        getSheetViewInfo().notifyChanged();
    }

    /**
     * Opens a session on pane's painter and returns whether the caller may use it; a true result
     * must be closed with autoFreezePanes(pane). Sessions nest through the checkLayout depth. Only
     * the outermost one binds a context, runs the flag steps and refreshes the painter, while
     * inner ones return true at once with the depth raised. It returns false when repainting is
     * off or getPainter gives null.
     */
    boolean attach(int pane, DrawContext ctx, int flags)
    {
        checkLayout++;
        SheetGridPainter painter;
        // getPainter(pane, 0) may re-attach the four painters when changed is set, but its flags
        // start no session, so this cannot recurse.
        if ((!isRepaint()) || (painter = getPainter(pane, 0)) == null)
        {
            checkLayout--;
            return false;
        }
        if (checkLayout == 1)
        {
            // A context from getDC() is owned here and released at depth zero. When there is none,
            // a Separator (a drawing context without a device) stands in. A ctx passed by the caller is never released here.
            if (ctx == null)
            {
                ctx = getDC();
                if (ctx != null)
                {
                    cancelFormatPaint = true;
                }
                else
                {
                    ctx = new Separator(getGroup());
                }
            }
            try
            {
                // The painter is bound before drawContext is stored. If binding throws, a context
                // obtained from getDC() is released and the depth restored before returning false.
                painter.attachGraphics(ctx);
            }
            catch (Throwable e)
            {
                if (cancelFormatPaint)
                {
                    release(ctx);
                    cancelFormatPaint = false;
                }
                checkLayout--;
                return false;
            }
            // drawContext is stored before the flag steps. setRowHeightAuto, called for bit 8,
            // therefore sees a context and does not open a session of its own.
            drawContext = ctx;
            try
            {
                // Bit 0x10 runs checkLayout() before anything else.
                if ((flags & 0x10) != 0)
                {
                    checkLayout();
                }
                // Bit 8 applies pending autofit rows, autofitFirstRow through autofitLastRow, at
                // automatic height and then clears them. A failure there is swallowed, so the
                // session still opens.
                if ((flags & 8) != 0)
                {
                    Worksheet sheet = getSheet();
                    if (sheet.autofitFirstRow <= sheet.autofitLastRow)
                    {
                        try
                        {
                            setRowHeightAuto(sheet.autofitFirstRow, 0, sheet.autofitLastRow, Short.MAX_VALUE, true, true);
                            sheet.clearAutofit();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                }
                // The painter is looked up again and bound to ctx after the flag steps, and
                // refreshAxes then receives the same flags.
                SheetGridPainter painter1 = getPainter(pane, 0);
                painter1.attachGraphics(ctx);
                painter1.refreshAxes(flags);
            }
            catch (Throwable e)
            {
                // A failure after drawContext was stored closes the session through
                // autoFreezePanes, which also releases an owned context.
                autoFreezePanes(pane);
                return false;
            }
        }
        // Inner sessions reach this point straight away with the depth raised, and they too must
        // be closed.
        return true;
    }

    /**
     * Closes one attach() level. At depth zero the painter's graphics are detached, a context
     * obtained through getDC() is released, and drawContext is cleared. A context supplied by the
     * caller is left for the caller.
     */
    void autoFreezePanes(int pane)
    {
        checkLayout--;
        if (checkLayout == 0)
        {
            getPainter(pane, 0).detachGraphics();
            if (cancelFormatPaint)
            {
                release(drawContext);
                cancelFormatPaint = false;
            }
            drawContext = null;
        }
    }

    /**
     * Worksheet2 entry point. It measures the whole block without regard to attention flags and
     * reports true.
     */
    public boolean setColumnWidthAuto(Worksheet2 sheet, int row1, int col1, int row2, int col2, boolean setDefaults) throws LocalizedException
    {
        setColWidthAuto((Worksheet) sheet, row1, col1, row2, col2, setDefaults, false);
        return true;
    }

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws LocalizedException
    {
        setColWidthAuto(getSheet(), row1, col1, row2, col2, setDefaults, false);
    }

    public void setColumnWidthAuto(Worksheet2 worksheet, RangeCopy range) throws LocalizedException
    {
        Worksheet sheet = (Worksheet) worksheet;
        // The range's cells are flagged for this call, which passes flaggedOnly true, and unflagged
        // afterwards.
        sheet.setAttentionFlag(range, true);
        // Capping at the sheet's last filled row and column keeps an open range short. A
        // whole-column range reaching row 0x3fffffff stops at the last used row, while the
        // setDefaults test below still sees the uncapped row2.
        int row2 = MathUtil.min(sheet.getLastRow(), range.getRow2());
        int col2 = MathUtil.min(sheet.getLastCol(), range.getCol2());
        // A range from row 0 to 0x3fffffff passes setDefaults, so the measured columns are first reset to
        // the default width.
        setColWidthAuto(sheet, range.getRow1(), range.getCol1(), row2, col2, range.getRow1() == 0
                && range.getRow2() == 0x3fffffff, true);
        sheet.setAttentionFlag(range, false);
    }

    /**
     * Sets each column from col1 to col2 to fit its widest text in rows row1 to row2. Each cell is
     * formatted with its style and laid out by drawText against the column's entry width. The
     * widest result is converted to column units, and padding is added before it is stored.
     * Columns where nothing was measured keep their width. A draw context is needed, so a session
     * with flag 8 is opened when none is held.
     */
    public void setColWidthAuto(Worksheet sheet, int row1, int col1, int row2, int col2, boolean setDefaults, boolean flaggedOnly)
            throws LocalizedException
    {
        // View info must exist before getSheetViewInfo(sheet) can return the sheet's entry.
        getBookViewInfo();
        SheetView2 sheetViewInfo = getSheetViewInfo(sheet);
        boolean attached = false;
        if (drawContext == null)
        {
            if (!attach(sheetViewInfo.getActivePane(), null, 8))
            {
                return;
            }
            attached = true;
        }
        Book sheetBook = sheet.m_book;
        LockGroup group = sheetBook.lockGroup;
        sheetBook.checkRecalc(true);
        // Both metrics come from the active pane's painter. rowMetrics supplies the row height,
        // and a height of 0 makes a row be passed over.
        ColumnMetrics colMetrics = beginSheetRefresh[sheetViewInfo.getActivePane()].colMetrics;
        ColumnMetrics rowMetrics = beginSheetRefresh[sheetViewInfo.getActivePane()].rowMetrics;
        // scale is the zoom value used in the padding and twips conversions. At 100 both leave
        // sizes unchanged.
        int scale = sheetViewInfo.getScale();
        int logPixelsY = drawContext.getLogPixelsY();
        // Paired with fixupAnchors at the end. firstCol keeps the first column because col1 itself
        // is advanced by the loop below.
        sheet.prepareFixups(false, true, 0, col1);
        int firstCol = col1;
        // Widths are read before setDefaults resets the columns to the default size, so text is laid out
        // against the width each column had on entry.
        int[] oldWidths = new int[col2 - col1 + 1];
        for (int index = 0; index < oldWidths.length; index++)
        {
            oldWidths[index] = colMetrics.scaledSize(col1 + index);
        }
        if (setDefaults)
        {
            sheet.m_colInfo.setRangeHidden(col1, col2, sheet.m_colInfo.getDefaultSize(), true, false);
        }

        int charWidth = colMetrics.charWidth;
        ObjectBounds bounds = null;
        CellStyle style = null;
        FormatFlag valueFormat = null;
        FontRunList textRuns = null;
        FormattedNumberBuffer text = new FormattedNumberBuffer();
        // Padding in the same 1/256-character units as newWidth, about 0.71 of a character. With twips
        // columns it is first turned into pixels for this zoom and then passed through
        // device2TwipsY. For example, charWidth = 7 at scale 100 gives 182*7*100/(256*100), about 4.98.
        double padding = 182.0;
        if (sheetBook.useTwipsColumns)
        {
            padding = drawContext.device2TwipsY(182.0 * charWidth * 100.0 / (256.0 * scale));
        }
        for (; col1 <= col2; col1++)
        {
            RangeIterator cells = new RangeIterator(sheet, row1, col1, row2, col1);
            // a whole column also measures the column heading text
            int heading = (row1 == 0 && row2 == 0x3fffffff) ? 1 : 0;
            // A whole column measures its heading first (heading = 1). Otherwise a column with no cells
            // in the range is left alone.
            if (heading != 0 || cells.getFirst())
            {
                int maxWidth = -1;
                while (true)
                {
                    // With flaggedOnly, cells without the attention flag are passed over.
                    if (flaggedOnly && !cells.m_cell.needsAttention())
                    {
                        if (cells.getNext())
                        {
                            continue;
                        }
                    }
                    else
                    {
                        // The heading pass uses the sheet's column header format, and cells use
                        // their own format.
                        CellStyle cellStyle = (heading != 0) ? sheet.getColHeaderFormat() : cells.m_cell.getFormat();
                        int rowHeight = rowMetrics.scaledSize(cells.m_nRow);
                        int colWidth = oldWidths[col1 - firstCol];
                        // Cells in a merge spanning more than one column, and rows of height 0,
                        // are passed over without measuring.
                        int merged = (cellStyle.m_bMergeCells && sheet.getMergedCell(cells.m_nRow, col1).getNrCols() > 1) ? 1
                                : 0;
                        if (rowHeight > 0 && merged == 0)
                        {
                            // Styles are compared by identity, and the font and value format are
                            // reloaded only when the style object changes from the previous cell.
                            if (cellStyle != style)
                            {
                                style = cellStyle;
                                valueFormat = cellStyle.m_valueFormat;
                                textRuns = (heading != 0) ? null : cells.m_cell.getTextRuns();
                                Font font = cellStyle.m_font;
                                drawContext.setFont(font, scale, logPixelsY);
                            }
                            boolean hasText = false;
                            short orientation = style.m_eOrientation;
                            if (heading != 0)
                            {
                                orientation = 0;
                                text.resetFormat();
                                String colText = sheet.getColText(col1);
                                if (hasText = colText != null)
                                {
                                    text.init(colText);
                                }
                            }
                            else if (!cells.m_cell.isEmpty())
                            {
                                // Empty cells are not formatted. hasText stays false for them and
                                // for values that format to no text.
                                hasText = formatText(valueFormat, group, cells.m_cell, text);
                            }
                            if (hasText)
                            {
                                int spaceWidth = 0;
                                if (heading == 0)
                                {
                                    // With zero values hidden, a numeric zero is measured after
                                    // text.resetFormat().
                                    if (cells.m_cell.isNumber() && !sheetViewInfo.isShowZeroValues()
                                            && cells.m_cell.isZero())
                                    {
                                        text.resetFormat();
                                    }
                                    if (orientation == 0 && textRuns == null)
                                    {
                                        // For unrotated text without font runs, the widths of the
                                        // characters listed in text.m_spaceChars are added on top
                                        // of the laid-out width.
                                        for (int i14 = 0; i14 < text.m_nSpaceChars; i14++)
                                        {
                                            spaceWidth += drawContext.getTextWidth(text.m_spaceChars[i14].m_cChar);
                                        }
                                    }
                                }
                                if (bounds == null)
                                {
                                    bounds = new ObjectBounds();
                                }
                                // The layout box is that old width less three points in pixels,
                                // with the row height less one. width below is taken from bounds.right
                                // as it stands after drawText.
                                bounds.set(0, 0, colWidth - 3 * drawContext.getPixelsPerPointX(), rowHeight - 1);
                                long textFlags = (orientation != 0) ? (0x1000L | DrawContext
                                        .getRotationValue(orientation)) : 32768L;
                                if ((heading != 0 || cells.m_cell.isText())
                                        && (style.m_bWrap || text.findCRLF(0) >= 0 || style.getHorizontalAlignment() == 5))
                                {
                                    textFlags |= 0x100L;
                                }
                                // drawText lays the text out inside bounds and leaves the used
                                // extent in bounds.right.
                                drawContext.drawText(text, bounds, textFlags, textRuns);
                                // The text descent is added to the laid-out right edge.
                                int width = spaceWidth + (bounds.right + drawContext.getTextDescent());
                                CellDecoration cellDecoration = sheet.getCellDecoration(cells.m_nRow, cells.m_nCol);
                                if (cellDecoration != null)
                                {
                                    // A cell decoration's width is converted to pixels with
                                    // logPixelsY and rounded, so 720 at 96 gives 48.
                                    width += (int) ((double) cellDecoration.getWidth() * drawContext.getLogPixelsY()
                                            / 1440.0 + 0.5);
                                }

                                // With twips columns, 70 pixels at 96 dpi give 70*1440/96 = 1050,
                                // or 525 at scale 200. Otherwise the unit is 1/256 of the default
                                // character width, so 70 pixels with charWidth = 7 give 2560, which is
                                // ten characters.
                                int newWidth;
                                if (sheetBook.useTwipsColumns)
                                {
                                    newWidth = width * 1440 / drawContext.getLogPixelsX();
                                    if (scale != 100)
                                    {
                                        newWidth = (int) (newWidth * 100.0 / scale + .5);
                                    }
                                }
                                else
                                {
                                    // width in 1/256 of a character
                                    newWidth = (int) (width * 256.0 / charWidth + 0.5);
                                }
                                // Widths are clamped to 0xff00 before the padding is added.
                                if (newWidth > 0xff00)
                                {
                                    newWidth = 0xff00;
                                }
                                // maxWidth keeps the widest result. -1 means nothing was measured, and
                                // the column keeps its width.
                                if (maxWidth == -1 || newWidth > maxWidth)
                                {
                                    maxWidth = newWidth;
                                }
                            }
                        }
                        if (heading == 0)
                        {
                            if (cells.getNext())
                            {
                                continue;
                            }
                        }
                        else
                        {
                            // After the heading, heading drops to 0 and the cells of the range are
                            // walked from the first one.
                            heading = 0;
                            if (cells.getFirst())
                            {
                                continue;
                            }
                        }
                    }
                    // Only measured columns are resized, to the widest text plus padding, rounded.
                    if (maxWidth != -1)
                    {
                        // Example: maxWidth 2560 and padding 182 store (int)(2742.5) = 2742.
                        sheet.m_colInfo.setRangeHidden(col1, col1, (int) (maxWidth + padding + 0.5), false, false);
                    }
                    break;
                }
            }
        }
        // Anchor fixups that were prepared at the start run from firstCol.
        sheet.fixupAnchors(false, true, 0, firstCol);
        // Only a session opened here is closed here. One held by the caller stays open.
        if (attached)
        {
            autoFreezePanes(sheetViewInfo.getActivePane());
        }
    }

    /**
     * Vertical screen resolution from the group's screen preferences. setRowHeightAuto divides by
     * it to turn pixel heights into twips.
     */
    int beginNoNotify()
    {
        return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionY();
    }

    // Formats the value into out; true when that gave text to measure
    private static boolean formatText(FormatFlag format, LockGroup group, CellValue value, FormattedNumberBuffer out)
    {
        format.format(group, value, out);
        return out.getLength() > 0;
    }

    public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults, boolean automatic) throws LocalizedException
    {
        setRowHeightAuto(getSheet(), row1, col1, row2, col2, setDefaults, automatic);
    }

    /**
     * Worksheet2 entry point. Rows are measured with automatic false, and the result is true.
     */
    public boolean setRowHeightAuto(Worksheet2 sheet, int row1, int col1, int row2, int col2, boolean setDefaults)
            throws LocalizedException
    {
        setRowHeightAuto((Worksheet) sheet, row1, col1, row2, col2, setDefaults, false);
        return true;
    }

    /**
     * Sets rows row to lastRow to fit their contents between firstCol and lastCol, and writes the
     * heights back in runs. A row is measured only when it is visible and its automatic-height
     * flag equals automatic; other visible rows keep their stored size. In a measured row, the row
     * format's font gives the base height, then filled cells are visited right to left.
     * Multi-line, rotated or rich text is laid out, while other cells count at font height plus
     * one. The pixel result is converted to twips, corrected for zoom and floored.
     */
    public void setRowHeightAuto(Worksheet sheet, int row, int firstCol, int lastRow, int lastCol, boolean setDefaults, boolean automatic)
            throws LocalizedException
    {
        // The pane whose painter metrics are used comes from the sheet's headless view info, while
        // scale is read from this view's active sheet view info.
        SheetView2 headlessSheetViewInfo = sheet.getHeadlessSheetViewInfo();
        boolean attached = false;
        if (drawContext == null)
        {
            // Flags 0 open a plain session. When attach() itself calls this method for bit 8,
            // drawContext is already set and no session is opened here.
            if (!attach(headlessSheetViewInfo.getActivePane(), null, 0))
            {
                return;
            }
            attached = true;
        }
        ColumnMetrics colMetrics = beginSheetRefresh[headlessSheetViewInfo.getActivePane()].colMetrics;
        int firstRow = row;
        // Paired with fixupAnchors at the end of this method.
        sheet.prepareFixups(true, false, firstRow, 0);
        Book sheetBook = sheet.m_book;
        ObjectBounds bounds = null;
        int scale = getSheetViewInfo().getScale();
        boolean heightChanged = false;
        int defaultHeight = sheet.m_rowInfo.getDefaultSize();
        int maxTextHeight = 0;
        int logPixelsY = drawContext.getLogPixelsY();
        // tallest font among the column formats of the range
        LineInfo info;
        // Column formats come in runs, and info.getLastRC() + 1 jumps past a run, so a run of
        // columns sharing one format sets the font once.
        for (int i9 = firstCol; i9 <= lastCol; i9 = info.getLastRC() + 1)
        {
            info = sheet.m_colInfo.getInfo(i9);
            Font font = info.getFormat().getFont();
            drawContext.setFont(font, scale, logPixelsY);
            int textHeight = drawContext.getTextHeight();
            if (textHeight > maxTextHeight)
            {
                maxTextHeight = textHeight;
            }
        }

        // Floor taken from the tallest column font, converted from pixels to twips and then
        // unzoomed. A text height of 15 at 96 with scale 100 gives ((16*1440+48)/96*100+50)/100 =
        // 240.
        int minHeight = (((maxTextHeight + 1) * 1440 + logPixelsY / 2) / logPixelsY * 100 + scale / 2) / scale;
        Font lastFont = null;
        CellStyle style = null;
        FormatFlag valueFormat = null;
        FormattedNumberBuffer text = new FormattedNumberBuffer();
        int runStart = row;
        // runStart and runHeight describe the open run of rows that share a new height. -1 means
        // no run is open.
        int runHeight = -1;
        // Rows past row2, which is getRow2() capped at lastRow, are skipped a run at a time.
        int row2 = sheet.getRow2();
        if (row2 > lastRow)
        {
            row2 = lastRow;
        }
        while (row <= lastRow)
        {
            // Hidden rows keep a height of 0.
            int height = 0;
            LineInfo rowInfo = sheet.m_rowInfo.getInfo(row);
            CellColumn rowCells = null;
            measure:
            {
                if (!rowInfo.hidden)
                {
                    // Rows whose automatic-height flag differs from automatic keep their stored size. Hidden
                    // rows get 0 and are never given a new height.
                    if (automatic == rowInfo.hiddenByDefault)
                    {
                        rowCells = sheet.getRow(row);
                        // col starts at the row's last filled column, capped at lastCol, or at -1
                        // for a row without cells.
                        int col = (rowCells != null) ? rowCells.getCell2() : -1;
                        if (col > lastCol)
                        {
                            col = lastCol;
                        }
                        CellStyle format = rowInfo.getFormat();
                        // The first pass has no cell (cell is null): it measures the row format's
                        // font at the default column width. Later passes measure each cell in
                        // turn.
                        int colWidth = colMetrics.getDefaultSize();
                        FormattedCell cell = null;
                        while (true)
                        {
                            // The font is reset only when both the style object and its font
                            // object have changed.
                            if (format != style)
                            {
                                style = format;
                                valueFormat = style.m_valueFormat;
                                Font font = style.m_font;
                                if (font != lastFont)
                                {
                                    lastFont = font;
                                    drawContext.setFont(font, scale, logPixelsY);
                                }
                            }
                            // a merged cell is only measured at its first column
                            CellRange2 merge = null;
                            // With merging on, a cell is measured only when the merge at its
                            // column spans one row and starts there. col + 1 is the column of the
                            // current cell, because col has already stepped past it.
                            if (colWidth > 0 && (!style.m_bMergeCells
                                    || (merge = sheet.getMergedCell(row, col + 1)).getNrRows() == 1 && merge.getCol1() == col + 1))
                            {
                                // A measured slot counts at least the current font height plus
                                // one.
                                int cellHeight = drawContext.getTextHeight() + 1;
                                if (cell != null)
                                {
                                    FontRunList textRuns = cell.getTextRuns();
                                    short orientation = style.m_eOrientation;
                                    boolean multiLine = cell.isText() && (style.m_bWrap || cell.m_text.findCRLF(0) >= 0
                                            || style.getHorizontalAlignment() == 5);
                                    // Layout happens only for multi-line, rotated or rich text
                                    // that formats to some text. Plain text keeps the font height.
                                    if ((multiLine || orientation != 0 || textRuns != null)
                                            && formatText(valueFormat, sheetBook.lockGroup, (CellValue) cell, text))
                                    {
                                        if (bounds == null)
                                        {
                                            bounds = new ObjectBounds();
                                        }
                                        // Text is laid out in the column width less 4 pixels,
                                        // widened by the other columns of a merge. The needed
                                        // height is read back from bounds.bottom.
                                        bounds.set(0, 0, colWidth - 4, 0);
                                        // For a merge, the widths of the merge's other columns are
                                        // added to bounds.right, so the text wraps across the
                                        // whole merged width.
                                        if (style.m_bMergeCells)
                                        {
                                            int col1 = merge.getCol1();
                                            while (true)
                                            {
                                                col1++;
                                                if (col1 > merge.getCol2())
                                                {
                                                    break;
                                                }
                                                bounds.right += colMetrics.scaledSize(col1);
                                            }
                                        }
                                        // A layout width of zero or less is skipped, and
                                        // cellHeight then stays at the font height.
                                        if (bounds.right > 0)
                                        {
                                            long textFlags = 16384L;
                                            if (multiLine)
                                            {
                                                textFlags |= 0x100L;
                                            }
                                            if (orientation != 0)
                                            {
                                                textFlags |= DrawContext.getRotationValue(orientation);
                                            }
                                            this.drawContext.drawText(text, bounds, textFlags, textRuns);
                                            // The laid-out bottom plus one replaces cellHeight
                                            // when it is larger.
                                            if (bounds.bottom + 1 > cellHeight)
                                            {
                                                cellHeight = bounds.bottom + 1;
                                            }
                                        }
                                    }
                                }
                                if (cellHeight > height)
                                {
                                    height = cellHeight;
                                }
                            }
                            FormattedCell[] cells;
                            int cellCol;
                            // Cells are visited right to left, from the last filled column (capped
                            // at lastCol) down to firstCol, skipping empty slots of cells. rowCells is only read
                            // when col >= firstCol. For firstCol >= 0 an empty row never gets there, because
                            // its col is -1.
                            do
                            {
                                if (col < firstCol)
                                {
                                    CellDecoration cellDecoration = sheet.getCellDecoration(row, col);
                                    if (cellDecoration != null)
                                    {
                                        int decorationHeight = (int) ((double) cellDecoration.getHeight()
                                                * this.drawContext.getLogPixelsY() / 1440.0 + 0.5);
                                        if (decorationHeight > height)
                                        {
                                            height = decorationHeight;
                                        }
                                    }
                                    // The pixel height is capped at 0x7080 before conversion.
                                    if (height > 0x7080)
                                    {
                                        height = 0x7080;
                                    }
                                    // pixels to twips
                                    height = (height * 1440 + beginNoNotify() / 2) / beginNoNotify();
                                    // Example: 20 pixels at a resolution of 96 give (28800+48)/96
                                    // = 300 twips, and scale 200 then gives (int)(150.5) = 150.
                                    if (scale != 100)
                                    {
                                        height = (int) (height * 100.0 / scale + 0.5);
                                    }
                                    // The result never drops below the font minimum minHeight, and, when
                                    // setDefaults is set, never below the default row height.
                                    if (height < minHeight)
                                    {
                                        height = minHeight;
                                    }
                                    if (setDefaults && height < defaultHeight)
                                    {
                                        height = defaultHeight;
                                    }
                                    break measure;
                                }
                                // cells is the row's cell array. The loop stops at the next
                                // non-null slot and leaves col one column to its left.
                                cells = rowCells.m_cells;
                                cellCol = col;
                                col = cellCol - 1;
                            }
                            while ((cell = cells[cellCol]) == null);
                            // The next pass uses that cell's format and the scaled width of its
                            // column, col + 1.
                            format = cell.getFormat();
                            colWidth = colMetrics.scaledSize(col + 1);
                        }
                    }
                    // Visible rows that are not measured take their stored size.
                    height = rowInfo.getSize();
                }
            }

            // Example: rows 5, 6 and 7 measure 300 against different stored heights, and row 8
            // measures 255. Row 5 opens a run, and rows 6 and 7 match it, so nothing is written
            // for them. At row 8, rows 5 to 7 are written at 300, and row 8 opens a new run only
            // if its stored height is not 255.
            int skipped = 0;
            // Heights are written in runs of equal value. A change of height flushes rows
            // runStart..row-1. A new run starts only for a visible row whose height actually differs from
            // its current one.
            if (runHeight != height)
            {
                if (runHeight != -1)
                {
                    // The flushed run ends at the row before the one whose height broke it.
                    sheet.m_rowInfo.setRangeHidden(runStart, row - 1, runHeight, sheet.m_rowInfo.hiddenByDefault && automatic, automatic);
                    runHeight = -1;
                }
                if (!rowInfo.hidden && height != sheet.getRowHeight(row))
                {
                    heightChanged = true;
                    runHeight = height;
                    runStart = row;
                }
                if (rowCells == null)
                {
                    // skip the rest of an empty run of rows
                    int lastRC = rowInfo.getLastRC();
                    // An empty row's LineInfo run is folded into the pending run without
                    // measuring. A run with the other automatic-height state is skipped whole. Otherwise
                    // rows are skipped up to the next row with cells, or to the run's end once
                    // past row2. Setting skipped to 1 stops the outer loop from stepping once more.
                    if (automatic != rowInfo.hiddenByDefault)
                    {
                        row = lastRC;
                    }
                    while (row < lastRC)
                    {
                        if (row > row2)
                        {
                            row = lastRC;
                        }
                        else if (sheet.getRow(row + 1) != null)
                        {
                            break;
                        }
                        row++;
                        skipped = 1;
                    }
                }
            }
            else if (row > row2)
            {
                // Past row2, a row that continues the open run jumps to the end of its LineInfo
                // run.
                row = rowInfo.getLastRC();
            }
            if (skipped == 0)
            {
                row++;
            }
        }

        // The loop leaves row one past the last row, so --row and the cap at lastRow give the final row.
        // With automatic, the run ends before a trailing run whose height is not automatic.
        if (runHeight != -1)
        {
            if (--row > lastRow)
            {
                row = lastRow;
            }
            if (automatic)
            {
                LineInfo rowInfo = sheet.m_rowInfo.getInfo(row);
                if (!rowInfo.hiddenByDefault)
                {
                    row = rowInfo.getFirstRC() - 1;
                }
            }
            sheet.m_rowInfo.setRangeHidden(runStart, row, runHeight, sheet.m_rowInfo.hiddenByDefault && automatic, automatic);
        }
        // Listeners are told once, after all writes, and only when some row received a new height.
        // notifyModified runs between lockNotify and unlockNotify on the book.
        if (heightChanged)
        {
            sheetBook.lockNotify();
            sheetBook.notifyModified(32, 4, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 0x3fffffff, 0x7fff);
            sheetBook.unlockNotify();
        }
        sheet.fixupAnchors(true, false, firstRow, 0);
        if (attached)
        {
            autoFreezePanes(headlessSheetViewInfo.getActivePane());
        }
    }

    /**
     * Keeps the overlay controllers in step with the view's controller. A SheetController supplies
     * new drawing and pivot controllers, and anything else clears them. hasPivotRangeView() can
     * create the pivot view here, which then gets its controller at once.
     */
    public void setController(ViewController controller)
    {
        super.setController(controller);
        if (controller instanceof SheetController)
        {
            SheetController sheetController = (SheetController) controller;
            if (hasDrawingView())
            {
                getActiveCol.setController(sheetController.createDrawingController());
            }
            if (hasPivotRangeView())
            {
                getActivePane.setController(sheetController.createPivotRangeController());
            }
        }
        else
        {
            if (hasDrawingView())
            {
                getActiveCol.setController(null);
            }
            if (hasPivotRangeView())
            {
                getActivePane.setController(null);
            }
        }
    }

    /**
     * Copies other's book contents into this view's book when the two books differ, then makes
     * sure view info exists. On OutOfMemoryError the book is reinitialised with initBook() before
     * the error is rethrown, so a failed copy leaves an initialised book.
     */
    public void copyAll(BookView2 other) throws LocalizedException
    {
        if (this != other)
        {
            if (book != null && book != other.book)
            {
                try
                {
                    book.copyAll(other.book);
                    getBookViewInfo();
                }
                catch (OutOfMemoryError e)
                {
                    book.initBook();
                    throw e;
                }
            }
        }
    }

    /**
     * Creates the rectangles and polygons the view reuses. findNearestScrollingPane must already
     * be allocated, which both constructors do before this is called.
     */
    private void initRects()
    {
        clientRect = new Bounds();
        scratchRect = new ObjectBounds();
        addOverlay = new ObjectBounds();
        allowConvertFrozenToSplit = new ObjectBounds();
        findCRLF = new Bounds();
        for (int index = 0; index < 4; index++)
        {
            findNearestScrollingPane[index] = new Bounds();
        }
        attach = new ObjectBounds[4];
        for (int index = 0; index < 4; index++)
        {
            attach[index] = new ObjectBounds();
        }
        add = new Polygon();
        addBookListener = new Polygon();
    }

    /**
     * Starting state: the selection and the whole client need painting, and repainting is on.
     */
    private void initFlags()
    {
        copyArea = true;
        needsFullRepaint = true;
        setRepaint(true);
    }

    /**
     * Rebuilds range's sheet list from scratch between beginSheetRefresh and endSheetRefresh: the
     * selected sheets in book order, then the active sheet.
     */
    RangeCopy collectSelectedSheets(RangeCopy range)
    {
        range.beginSheetRefresh();
        range.clearSheets();
        BookView bookViewInfo = getBookViewInfo();
        for (int index = 0; index < book.getSheetCount(); index++)
        {
            if (bookViewInfo.isSheetSelected(index))
            {
                range.add((Worksheet) book.getSheet(index));
            }
        }
        range.add(getSheet());
        range.endSheetRefresh();
        return range;
    }

    RangeCopy copySelectionInto(RangeCopy range)
    {
        // Copies the current selection's areas into range with the book's null copy info.
        range.copy(getSelection(), book.getNullCopyInfo());
        return range;
    }

    RangeCopy selectActiveCellArea(RangeCopy range)
    {
        // Replaces range's areas with the first area of the active cell range.
        range.clearAreas();
        range.add(getSelection().getActiveCellRange().getAreaConst(0));
        return range;
    }

    RangeCopy prepareRange(RangeCopy range, boolean withUndo, boolean withSheets, boolean withSelection, boolean withActiveCell)
    {
        // The undo adapter is attached only when withUndo is set and there is a controller. withSelection takes
        // precedence over withActiveCell, and withSheets adds the selected sheets.
        range.setInfo(getController() != null && withUndo ? getController().getUndoAdapter() : null, this);
        if (withSelection)
        {
            copySelectionInto(range);
        }
        else if (withActiveCell)
        {
            selectActiveCellArea(range);
        }

        if (withSheets)
        {
            collectSelectedSheets(range);
        }
        return range;
    }

    /**
     * The active cell range of the active sheet, prepared with undo and the selected sheets and
     * returned as its API object.
     */
    public AutoFilterRange getActiveCellRange()
    {
        return prepareRange(getSheetViewInfo().getSelection().getActiveCellRange(), true, true, false, false).getRangeAPI();
    }

    public Selection getSelection()
    {
        return getSheetViewInfo().getSelection();
    }

    public Selection getSelection(int pane)
    {
        return getSheetViewInfo().getSelection(pane);
    }

    /**
     * Unlike collectSelectedSheets, sheets already held by range are not cleared first. A null range is
     * replaced by a new RangeCopy.
     */
    public RangeCopy getSelectedRange(RangeCopy range)
    {
        if (range == null)
        {
            range = new RangeCopy(getGroup());
        }
        range.copy(getSelection(), book.getNullCopyInfo());
        range.beginSheetRefresh();
        BookView bookViewInfo = getBookViewInfo();
        for (int index = 0; index < book.getSheetCount(); index++)
        {
            if (bookViewInfo.isSheetSelected(index))
            {
                range.add((Worksheet) book.getSheet(index));
            }
        }
        range.add(getSheet());
        range.endSheetRefresh();
        return range;
    }

    MouseHandler getMouseHandler()
    {
        ViewController controller = getController();
        return controller == null ? null : controller.getMouser();
    }

    /**
     * Only the top inset is non-zero: it is the edit bar's height when the bar exists and the view
     * info shows it.
     */
    protected void fillClientInsets(ObjectBounds insets)
    {
        insets.bottom = 0;
        insets.right = 0;
        insets.left = 0;
        insets.top = editBar != null && getBookViewInfo().isShowEditBar() ? editBar.getEditBarHeight() : 0;
    }

    /**
     * Publishes this view's state as the headless state. Each sheet gets its view info for this
     * view's book view info, and the book gets the book view info. Nothing happens before view
     * info exists.
     */
    public void saveViewInfo()
    {
        if (getActiveRow != null)
        {
            for (int index = 0; index < book.getSheetCount(); index++)
            {
                Worksheet sheetImpl = book.getSheetImpl(index);
                sheetImpl.setHeadlessSheetViewInfo(sheetImpl.getViewInfo(getActiveRow));
            }
            book.setHeadlessBookViewInfo(getActiveRow);
        }
    }

    static boolean isEditingDisabled()
    {
        return false;
    }

    public Worksheet getSheet()
    {
        return getBookViewInfo().getActiveSheet();
    }

    public boolean isChartSheet()
    {
        return getSheet().isChartSheet();
    }

    public void setSheet(Worksheet2 sheet)
    {
        // View info must exist, since getActiveRow is used below.
        getBookViewInfo();
        if (getSheet() != sheet)
        {
            int editorIdle = 0;
            SheetController controller = (SheetController) getController();
            if (controller != null)
            {
                // The controls' text editor has no text area while it is idle.
                editorIdle = controller.getEditTextboxArea() == null ? 1 : 0;
            }
            // The switch goes ahead when the editor is idle or there is no controller. Otherwise
            // endEdit(true, false) must succeed, and a refused end leaves the sheet unchanged.
            if (editorIdle != 0 || controller == null || controller.endEdit(true, false))
            {
                getActiveRow.setActiveSheet(sheet.getSheetNumber());
                // needsFullRepaint makes the next scroll refresh repaint the whole client instead
                // of blitting.
                needsFullRepaint = true;
                sheetViewInfoChanged();
            }
        }
    }

    public void sheetViewInfoChanged()
    {
        // Marks the view state changed, the painters stale and the layout invalid.
        copyViewState = true;
        clearAreas();
        invalidateLayout();
    }

    private void checkRecalc()
    {
        // After this clearAreas(), the one inside sheetViewInfoChanged() finds changed set and
        // does nothing.
        clearAreas();
        sheetViewInfoChanged();
    }

    void clearAreas()
    {
        // Invalidates only on the change from current to stale, so repeated calls do no more until
        // getPainter() clears changed again.
        if (!changed)
        {
            changed = true;
            invalidateAll();
        }
    }

    public BookView getBookViewInfo()
    {
        if (getActiveRow == null)
        {
            // Building the view info also marks painters and layout stale through checkRecalc().
            getActiveRow = getBook().createBookViewInfo(this);
            checkRecalc();
        }
        return getActiveRow;
    }

    public SheetView2 getSheetViewInfo(Worksheet sheet)
    {
        return sheet.getViewInfo(getBookViewInfo());
    }

    public SheetView2 getSheetViewInfo()
    {
        return getBookViewInfo().getActiveSheetViewInfo();
    }

    public Object saveViewState(CopyOptions options)
    {
        // Snapshot copied under options into new BookView and SheetView2 objects, so later changes
        // to the view do not alter it.
        return new DrawingViewState(getBookViewInfo(), getSheetViewInfo(), options);
    }

    public void restoreViewState(Object state, CopyOptions options)
    {
        // state must come from saveViewState(). After copying back, painters, layout, selection
        // and tab view are invalidated.
        DrawingViewState viewState = (DrawingViewState)state;
        getBookViewInfo().copyViewState(viewState.m_bvi, options);
        getSheetViewInfo().copyViewState(viewState.m_svi, options);
        clearAreas();
        invalidateLayout();
        invalidateSelection();
        invalidateTabView();
    }

    public SheetGridPainter getPainter(int pane)
    {
        // 123 is 0x7B, with bits 0x40, 0x20, 0x10, 8, 2 and 1 set. Pending pane layout is applied,
        // and the painter is measured through a session when it needs it.
        return getPainter(pane, 123);
    }

    /**
     * Returns pane's painter after bringing it up to date. When changed is set, the four painters
     * are re-attached to the active sheet, and a null sheet gives null. Flag 0x40 applies pending
     * pane layout through copy(). Flag 0x20 opens and closes a session when autofit rows are
     * pending (with flag 8), the painter has no pixel density yet, or needsRepaintFor(flags) says
     * so; a session that fails gives null.
     */
    public SheetGridPainter getPainter(int pane, int flags)
    {
        if (changed)
        {
            Worksheet sheet = getSheet();
            if (sheet == null)
            {
                return null;
            }

            SheetView2 sheetViewInfo = getSheetViewInfo();
            for (int index = 0; index < 4; index++)
            {
                SheetGridPainter painter = beginSheetRefresh[index];
                // A painter attached at a different scale marks the whole sheet dirty before it is
                // re-attached. A painter with scale 0 does not.
                if (painter.scale != 0 && painter.scale != sheetViewInfo.getScale())
                {
                    sheet.extendDirtyRange(0, 0x3fffffff);
                }
                painter.attach(sheet, getBookViewInfo(), this, getAdapter(), false, false);
            }
            changed = false;
        }

        if ((flags & 0x40) != 0)
        {
            copy();
        }

        SheetGridPainter painter = beginSheetRefresh[pane];
        if ((flags & 0x20) != 0)
        {
            boolean autofitPending = false;
            if ((flags & 8) != 0)
            {
                Worksheet sheet = getSheet();
                autofitPending = sheet.autofitFirstRow <= sheet.autofitLastRow;
            }
            if (autofitPending || painter.pixPerDevX == 0 || painter.needsRepaintFor(flags))
            {
                if (!attach(pane, null, flags))
                {
                    return null;
                }
                autoFreezePanes(pane);
            }
        }

        return painter;
    }

    public boolean isBorder()
    {
        return getActiveRow == null || getActiveRow.isBorder();
    }

    /**
     * Paints each pane in its own session on the caller's ctx, which attach() does not release. A
     * pane paints only when it is visible and the requested rectangle meets its rectangle, clipped
     * to the overlap. The superclass paints overlays and children afterwards.
     */
    public void paint(DrawContext ctx, int x, int y, int w, int h)
    {
        for (int index = 0; index < 4; index++)
        {
            if (attach(index, ctx, 127))
            {
                if (isVisiblePane(index))
                {
                    SheetGridPainter painter = getPainter(index, 0);
                    scratchRect.set(x, y, x + w, y + h);
                    if (scratchRect.intersect(painter.rect))
                    {
                        ctx.saveClip(scratchRect);
                        painter.paintSheet(x, y, w, h);
                        ctx.restoreClip();
                    }
                }
                autoFreezePanes(index);
            }
        }
        super.paint(ctx, x, y, w, h);
    }

    public void setActivePane(int pane)
    {
        clearContents(pane, false);
    }

    void clearContents(int pane, boolean show)
    {
        // Sets the active pane in view info, and with show scrolls the active cell into view.
        getSheetViewInfo().setPane(pane);
        if (show)
        {
            showActiveCell();
        }
    }

    public void showCell(int row, int col)
    {
        showCell(getActivePane(), row, col);
    }

    /**
     * Scrolls the panes that move with pane so that row and col come into view. The diagonal
     * opposite, pane ^ 3, is left alone. Panes sharing the row bit scroll rows and panes sharing
     * the column bit scroll columns, so for pane 3, pane 1 scrolls rows only, pane 2 columns only
     * and pane 0 is skipped. A pane whose lists moved is refreshed by createEditBarController.
     */
    public void showCell(int pane, int row, int col)
    {
        updateView();
        for (int index = 0; index < 4; index++)
        {
            if (attach(index, null, 127))
            {
                if (index != (pane ^ 3) && isVisiblePane(index))
                {
                    SheetGridPainter painter = getPainter(index, 0);
                    boolean scrolled = false;
                    if ((index & 1) == (pane & 1))
                    {
                        scrolled |= painter.m_rowList.markDirtyAt(row);
                    }
                    if ((index & 2) == (pane & 2))
                    {
                        scrolled |= painter.m_colList.markDirtyAt(col);
                    }
                    if (scrolled)
                    {
                        createEditBarController(index);
                    }
                }
            }
            autoFreezePanes(index);
        }
    }

    public void invalidateScrollPos(boolean markDirty)
    {
        // Overlays are invalidated first. With markDirty, and only while the painters are current,
        // the row and column lists of the four painters are marked dirty.
        invalidateOverlays();
        if (markDirty && !changed)
        {
            for (int index = 0; index < 4; index++)
            {
                beginSheetRefresh[index].m_colList.dirty = true;
                beginSheetRefresh[index].m_rowList.dirty = true;
            }
        }
        updateGUILater();
    }

    public void invalidateScrollAnchor()
    {
        if (m_bInScrollMode)
        {
            invalidate(endNoNotify[0] - 13, endNoNotify[1] - 13, endNoNotify[0] + 13, endNoNotify[1] + 13);
        }
        updateGUILater();
    }

    private boolean clearSheets()
    {
        // For chart sheets: true when the sheet has a chart that is not sized with the window. The
        // tab model uses it to decide whether chart sheets show scrollbars.
        ChartImpl chartSheetFcChartImpl = getSheet().getChartSheetFcChartImpl();
        return chartSheetFcChartImpl != null && !chartSheetFcChartImpl.isSizeWith();
    }

    protected Point2 clearSplit()
    {
        return getSheetViewInfo().getSplit();
    }

    // The split converted from twips to pixels
    protected Point2 getSplitTwips()
    {
        Point2 split = clearSplit();
        endEdit(split);
        return split;
    }

    int getPaneRowOffset(int pane)
    {
        // Last row of the pane's row list, or 0 when no painter can be had.
        SheetGridPainter painter = getPainter(pane, 0);
        return painter == null ? 0 : painter.m_rowList.getLastRow();
    }

    public void autoFreezePanes()
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        // Frozen panes are unfrozen. An existing split is frozen at the rows and columns under its
        // lines. With neither, panes freeze at the active cell or in the middle of the view.
        if (sheetViewInfo.isFrozenPanes())
        {
            unfreeze();
        }
        else if (sheetViewInfo.isSplit())
        {
            // The client split is in pixels. Pane 3's lists convert each non-zero coordinate to
            // the row or column under it.
            Point2 clientSplit = findBook.getClientSplit();
            SheetGridPainter painter = getPainter(3, -1);
            if (clientSplit.x > 0)
            {
                painter.m_colList.calcRCFromLPos(clientSplit.x);
                clientSplit.x = painter.m_colList.getRCFromLPosRC();
            }
            if (clientSplit.y > 0)
            {
                painter.m_rowList.calcRCFromLPos(clientSplit.y);
                clientSplit.y = painter.m_rowList.getRCFromLPosRC();
            }
            setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), clientSplit.y,
                    clientSplit.x, true);
        }
        else
        {
            int activeRow = sheetViewInfo.getSelection().getActiveRow();
            int activeCol = sheetViewInfo.getSelection().getActiveCol();
            SheetGridPainter painter = getPainter(3, -1);

            // freeze at the middle of the view if the active cell is not usable
            if (activeRow < painter.m_rowList.getLastVisibleIndex() || activeRow > painter.m_rowList.getLastRow()
                    || activeCol < painter.m_colList.getLastVisibleIndex() || activeCol > painter.m_colList.getLastRow()
                    || activeRow == sheetViewInfo.getTopRowInUpperPane()
                    && activeCol == sheetViewInfo.getLeftColInLeftPane())
            {
                // If the lists report 10 and 29, activeRow becomes 10 + (29 - 10 + 1)/2 = 20.
                // Columns are handled the same way.
                activeRow = painter.m_rowList.getLastVisibleIndex()
                        + (painter.m_rowList.getLastRow() - painter.m_rowList.getLastVisibleIndex() + 1) / 2;
                activeCol = painter.m_colList.getLastVisibleIndex()
                        + (painter.m_colList.getLastRow() - painter.m_colList.getLastVisibleIndex() + 1) / 2;
            }

            // Nothing is frozen when the chosen cell is the top-left cell itself.
            if (activeRow != sheetViewInfo.getTopRowInUpperPane() || activeCol != sheetViewInfo.getLeftColInLeftPane())
            {
                setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), activeRow,
                        activeCol, false);
            }
        }
    }

    /**
     * A plain freeze is cleared by clearing the split. A freeze that has a split becomes a movable
     * split again: the frozen column and row are mapped to pixel positions on pane 3's lists and
     * stored through the tab model. A view without frozen panes is left unchanged.
     */
    public void unfreeze()
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        if (sheetViewInfo.isFrozenPanes())
        {
            if (sheetViewInfo.isFrozenWithoutSplit())
            {
                sheetViewInfo.clearSplit();
            }
            else
            {
                int splitX = sheetViewInfo.getSplitX();
                int splitY = sheetViewInfo.getSplitY();

                SheetGridPainter painter = getPainter(3, -1);
                if (splitX > 0)
                {
                    painter.m_colList.updateBreaks(splitX, splitX, true);
                    splitX = (int) painter.m_colList.getScrollPosStart();
                }
                if (splitY > 0)
                {
                    painter.m_rowList.updateBreaks(splitY, splitY, true);
                    splitY = (int) painter.m_rowList.getScrollPosStart();
                }
                findBook.setClientSplit(splitX, splitY);
            }
        }
    }

    /**
     * row and col are raised to at least topRow and leftCol, so the frozen edge cannot lie above
     * or to the left of the scrolled origin. The changes are made between beginNoNotify() and
     * endNoNotify(true) on the sheet view info.
     */
    public void setFrozen(int topRow, int leftCol, int row, int col, boolean withSplit)
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        sheetViewInfo.beginNoNotify();
        setTopRow(topRow);
        setLeftCol(leftCol);
        if (row <= topRow)
        {
            row = topRow;
        }
        if (col <= leftCol)
        {
            col = leftCol;
        }
        getSheetViewInfo().setFrozen(row, col, withSplit);
        invalidateAll();
        sheetViewInfo.endNoNotify(true);
    }

    /**
     * Toggles splits for the requested axes. With frozen panes, only the two-axis request is
     * accepted, converting or clearing the freeze; a single axis throws ErrorTypes. Otherwise a
     * two-axis request clears any split. Failing that, each requested axis either clears its split
     * or, when the client is at least 21 pixels long, places the split at the active cell. It
     * falls back to the middle cell and then the middle pixel when the position lies within 7
     * pixels of the start or 14 of the end.
     */
    public void autoSplit(boolean splitRows, boolean splitCols) throws ErrorTypes
    {
        boolean dropCols = false;
        boolean dropRows = false;
        SheetView2 sheetViewInfo = getSheetViewInfo();
        if (sheetViewInfo.isFrozenPanes())
        {
            if (splitRows && splitCols)
            {
                if (sheetViewInfo.isFrozenWithoutSplit())
                {
                    sheetViewInfo.allowConvertFrozenToSplit();
                    autoFreezePanes();
                }
                else
                {
                    // Pane state is saved before clearing, so evaluate() can move the selection to
                    // a pane that is still visible.
                    int paneState = ensureVisibleTab();
                    sheetViewInfo.clearSplit();
                    evaluate(paneState);
                    invalidateAll();
                }
            }
            else
            {
                throw new ErrorTypes(ErrorTypes.eFreezePanesConflict);
            }
            return;
        }
        Selection selection = sheetViewInfo.getSelection();
        Point2 clientSplit = findBook.getClientSplit();
        if (splitRows && splitCols && (clientSplit.x > 0 || clientSplit.y > 0))
        {
            // Toggle off
            clientSplit.y = 0;
            clientSplit.x = 0;
        }
        else
        {
            if (splitCols)
            {
                if (sheetViewInfo.isFrozenPanes())
                {
                    clientSplit.x = sheetViewInfo.isFrozenWithoutSplit() && clientSplit.x > 0 ? getPainter(1,
                            123).rect.left : 0;
                }
                else
                {
                    if (clientSplit.x > 0)
                    {
                        clientSplit.x = 0;
                    }
                    else
                    {
                        if (findCRLF.width >= 21)
                        {
                            SheetGridPainter painter = getPainter(3, 123);
                            SheetLayout colList = painter.m_colList;
                            int first = colList.getLastVisibleIndex();
                            int last = colList.getCachedIndex();
                            int activeCol = selection.getActiveCol();
                            colList.updateBreaks(activeCol, activeCol, true);
                            clientSplit.x = (int) colList.getScrollPosStart();
                            if (clientSplit.x < colList.startBreak + 7 || clientSplit.x > colList.visibleEnd - 14)
                            {
                                dropCols = splitRows;
                                int mid = first + (last - first + 1) / 2;
                                colList.updateBreaks(mid, mid, true);
                                clientSplit.x = (int) colList.getScrollPosStart();
                                if (clientSplit.x < colList.startBreak + 7 || clientSplit.x > colList.visibleEnd
                                        - 14)
                                {
                                    // Example: client x 0 and width 807 place the split at (807 -
                                    // 7)/2 = 400.
                                    clientSplit.x = findCRLF.x + (findCRLF.width - 7) / 2;
                                }
                            }
                        }
                    }
                }
            }
            if (splitRows)
            {
                if (sheetViewInfo.isFrozenPanes())
                {
                    clientSplit.y = sheetViewInfo.isFrozenWithoutSplit() && clientSplit.y > 0 ? getPainter(2,
                            123).rect.top : 0;
                }
                else
                {
                    if (clientSplit.y > 0)
                    {
                        clientSplit.y = 0;
                    }
                    else
                    {
                        if (findCRLF.height >= 21)
                        {
                            SheetGridPainter painter = getPainter(3, 123);
                            SheetLayout rowList = painter.m_rowList;
                            int first = rowList.getLastVisibleIndex();
                            int last = rowList.getCachedIndex();
                            int activeRow = selection.getActiveRow();
                            rowList.updateBreaks(activeRow, activeRow, true);
                            clientSplit.y = (int) rowList.getScrollPosStart();
                            if (clientSplit.y < rowList.startBreak + 7 || clientSplit.y > rowList.visibleEnd - 14)
                            {
                                dropRows = splitCols;
                                int mid = first + (last - first + 1) / 2;
                                rowList.updateBreaks(mid, mid, true);
                                clientSplit.y = (int) rowList.getScrollPosStart();
                                if (clientSplit.y < rowList.startBreak + 7 || clientSplit.y > rowList.visibleEnd - 14)
                                {
                                    clientSplit.y = findCRLF.y + (findCRLF.height - 7) / 2;
                                }
                            }
                        }
                    }
                }
            }
            // With both axes requested, an axis that fell back from the active cell is dropped,
            // unless both fell back. dropCols is set only for a column fallback when splitRows is
            // true, and dropRows likewise.
            if (dropCols != dropRows)
            {
                if (dropCols)
                {
                    clientSplit.x = 0;
                }
                if (dropRows)
                {
                    clientSplit.y = 0;
                }
            }
        }
        // Stored through the tab model, which turns client coordinates into the view info split.
        findBook.setClientSplit(clientSplit.x, clientSplit.y);
    }

    // Sets the split from pixel coordinates relative to the client area.
    void setSplitFromPixels(int x, int y)
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        SheetGridPainter painter = getPainter(3, 123);

        // Positions at or up to one pixel past the header edge mean no split on that axis.
        if (x <= painter.m_colList.startBreak - findCRLF.x + 1)
        {
            x = 0;
        }
        if (y <= painter.m_rowList.startBreak - findCRLF.y + 1)
        {
            y = 0;
        }

        Point2 point = new Point2(x, y);

        // Only point is converted to twips, for comparison and storage; x and y stay in pixels for
        // the lookups below.
        endNoNotify(point);

        // Work is done only when the stored split actually changes.
        if (point.x != sheetViewInfo.getSplitX() || point.y != sheetViewInfo.getSplitY())
        {
            // Pane state is saved before the split changes, for evaluate().
            int paneState = ensureVisibleTab();
            Point2 split = sheetViewInfo.getSplit();
            CellPosition cellPos = new CellPosition();
            // A newly created vertical split fixes the split left column: the column under x, or
            // pane 3's left column when the hit test misses. The row case below works the same
            // way.
            if (split.x == 0 && x != 0)
            {
                if (!getPainter(3, 123).m_colList.hitTest(x + findCRLF.x, cellPos, true))
                {
                    cellPos.col = sheetViewInfo.getLeftColInPane(3);
                }
                sheetViewInfo.setSplitLeftCol(cellPos.col);
            }

            if (split.y == 0 && y != 0)
            {
                if (!getPainter(3, 123).m_rowList.hitTest(y + findCRLF.y, cellPos, true))
                {
                    cellPos.row = sheetViewInfo.getTopRowInPane(3);
                }
                sheetViewInfo.setSplitTopRow(cellPos.row);
            }

            sheetViewInfo.setSplit(point.x, point.y);
            evaluate(paneState);
            invalidateAll();
        }
    }

    void setSplitDirect(int x, int y)
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        SheetGridPainter painter = getPainter(3, 123);

        if (x <= painter.m_colList.startBreak - findCRLF.x + 1)
        {
            x = 0;
        }
        if (y <= painter.m_rowList.startBreak - findCRLF.y + 1)
        {
            y = 0;
        }

        // Unlike setSplitFromPixels, x and y are stored as given. Only point is converted by endEdit,
        // to find the cell under the split line.
        if (x != sheetViewInfo.getSplitX() || y != sheetViewInfo.getSplitY())
        {
            int paneState = ensureVisibleTab();
            Point2 split = sheetViewInfo.getSplit();
            Point2 point = new Point2(x, y);
            endEdit(point);
            CellPosition cellPos = new CellPosition();

            if (split.x == 0 && point.x != 0)
            {
                if (!getPainter(3, 123).m_colList.hitTest(point.x + findCRLF.x, cellPos, true))
                {
                    cellPos.col = sheetViewInfo.getLeftColInPane(3);
                }
                sheetViewInfo.setSplitLeftCol(cellPos.col);
            }

            if (split.y == 0 && point.y != 0)
            {
                if (!getPainter(3, 123).m_rowList.hitTest(point.y + findCRLF.y, cellPos, true))
                {
                    cellPos.row = sheetViewInfo.getTopRowInPane(3);
                }
                sheetViewInfo.setSplitTopRow(cellPos.row);
            }
            sheetViewInfo.setSplit(x, y);

            evaluate(paneState);
            invalidateAll();
        }
    }

    int getTextSelectionStart2() throws LocalizedException
    {
        return getSheetViewInfo().getSelection().getTextSelectionStart(getSheet());
    }

    int getTextSelectionEnd2() throws LocalizedException
    {
        return getSheetViewInfo().getSelection().getTextSelectionEnd(getSheet());
    }

    void setTextSelectionRange(int start, int end) throws LocalizedException
    {
        getSheetViewInfo().getSelection().setTextSelection(getSheet(), start, end);
    }

    public void setSelection(String selection, CalcContext context) throws LocalizedException
    {
        // The region's sheet becomes active first, then the region becomes the selection there.
        RegionList region = getRegion(selection, context);
        setSheet(region.m_sheet);
        getSheetViewInfo().getSelection().setSelection(region);
    }

    public void setSelection(Formula formula) throws LocalizedException
    {
        // The formula is evaluated at the active cell. A cell, area or region result is selected
        // on its sheet, and any other result throws LocalizedException with code 2.
        sheet.CellValue result = getBook().getCalcEngine().evaluate(formula, getSheet(), getActiveRow(), getActiveCol(),
                false);
        setSheet(result.getSheet());
        if (result.isCell())
        {
            getSelection().setSelection(result.getRow1(), result.getCol1());
        }
        else if (result.isArea())
        {
            getSelection().setSelection(result.getRow1(), result.getCol1(), result.getRow2(), result.getCol2());
        }
        else if (result.isRegion())
        {
            getSelection().setSelection(result.getRegion());
        }
        else
        {
            throw new LocalizedException((short) 2);
        }
    }

    public int getActiveRow()
    {
        return getSheetViewInfo().getSelection().getActiveCellConst().getRow();
    }

    public int getActiveCol()
    {
        return getSheetViewInfo().getSelection().getActiveCellConst().getCol();
    }

    public void showActiveCell()
    {
        showCell(getActiveRow(), getActiveCol());
    }

    void prepareCellEdit()
    {
        showCell(getActiveRow(), getActiveCol());
    }

    public void invalidateLayout()
    {
        // Also flags pending pane layout for copy().
        super.invalidateLayout();
        createBookViewInfo = true;
    }

    void contains()
    {
        // Re-lays out the edit bar, and repaints everything when the client top no longer equals
        // the superclass client top plus the bar height.
        if (editBar != null)
        {
            editBar.refreshLayout();
            super.getClientRect(clientRect);
            if (findCRLF.y != clientRect.y + editBar.getEditBarHeight())
            {
                invalidateAll();
            }
        }
    }

    public void layoutView()
    {
        // The client size read here decides whether the edit bar is shown.
        getClientRect(findCRLF);
        getLastFullTab();
        SheetController controller = (SheetController) getController();
        BookView bookViewInfo = getBookViewInfo();

        boolean showBar = controller != null && findCRLF.width > 0 && findCRLF.height > 0
                && bookViewInfo.isShowEditBar();

        int barHeight = 0;
        if (showBar)
        {
            // The bar and its controller are created once, and the bar's adapter is initialised
            // with both.
            if (editBar == null)
            {
                add(editBar = new FormulaBar(controller), false);
                ChartHitTester editBarController = controller.createEditBarController();
                editBar.setController(editBarController);
                editBar.getAdapter().init(editBar, editBarController);
            }
            barHeight = editBar.getEditBarHeight();
            getOuterRect(clientRect);
            editBar.setBounds(clientRect.x, clientRect.y, clientRect.width, barHeight);
        }

        // The superclass lays out with the bar in place, then the client rectangle is read again
        // and the bar is placed once more.
        super.layoutView();

        super.getClientRect(findCRLF);
        if (editBar != null)
        {
            getOuterRect(clientRect);
            editBar.setBounds(clientRect.x, clientRect.y, clientRect.width, barHeight);
        }

        // Pane rectangles follow from the new client rectangle.
        copy();
    }

    private void copy()
    {
        // copyAll() is read before copyArea() changes the painters' bounds. When frozen panes
        // still had dirty lists, createBookViewInfo stays set and the layout is redone on the next
        // call.
        if (createBookViewInfo)
        {
            boolean copyAll = copyAll();
            copyArea();
            createBookViewInfo = copyAll;
        }
    }

    private boolean copyAll()
    {
        // True only for frozen panes whose row or column list is dirty in pane 3 or in a pane
        // visible through the split.
        boolean dirty = false;
        SheetView2 sheetViewInfo = getSheetViewInfo();
        if (sheetViewInfo.isFrozenPanes())
        {
            SheetGridPainter painter = getPainter(3, 0);
            dirty = painter.m_rowList.isDirty() || painter.m_colList.isDirty();
            if (!dirty && sheetViewInfo.isSplitX())
            {
                SheetGridPainter painter1 = getPainter(1, 0);
                dirty = painter1.m_colList.isDirty() || painter1.m_rowList.isDirty();
            }
            if (!dirty && sheetViewInfo.isSplitY())
            {
                SheetGridPainter painter1 = getPainter(2, 0);
                dirty = painter1.m_colList.isDirty() || painter1.m_rowList.isDirty();
            }
            if (!dirty && sheetViewInfo.isSplitX() && sheetViewInfo.isSplitY())
            {
                SheetGridPainter painter1 = getPainter(0, 0);
                dirty = painter1.m_colList.isDirty() || painter1.m_rowList.isDirty();
            }
        }
        return dirty;
    }

    private void copyArea()
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();
        Point2 split;
        if (sheetViewInfo.isFrozenPanes())
        {
            // Frozen split counts are rows and columns past the top row and left column. Adding
            // those gives absolute indices, which pane 3's lists then turn into pixel positions.
            split = sheetViewInfo.getSplit();
            if (split.x > 0)
            {
                split.x += sheetViewInfo
                        .getLeftColInLeftPane();
            }
            if (split.y > 0)
            {
                split.y += sheetViewInfo.getTopRowInUpperPane();
            }
        }
        else
        {
            // Without frozen panes, the split comes in client pixels from the tab model.
            split = findBook.getClientSplit();
        }

        // width of the splitter bar; frozen panes have none
        int barWidth = 7;

        if (sheetViewInfo.isFrozenPanes())
        {
            SheetGridPainter painter = getPainter(3, 59);
            painter.setBounds(findCRLF);
            painter.m_colList.updateIfNeeded();
            painter.m_rowList.updateIfNeeded();
            if (split.x > 0)
            {
                painter.m_colList.setFrozen(0, 0);
                painter.m_colList.updateBreaks(split.x, split.x, true);
                split.x = (int) painter.m_colList.getScrollPosStart();
            }
            if (split.y > 0)
            {
                painter.m_rowList.setFrozen(0, 0);
                painter.m_rowList.updateBreaks(split.y, split.y, true);
                split.y = (int) painter.m_rowList.getScrollPosStart();
            }
            barWidth = 0;
        }

        // Worked example: client x 0, width 800, split.x 300 and a 7-pixel bar give left panes at
        // 0 with width 300, and right panes at 307 with width 493. A frozen split has no bar, so barWidth
        // is 0.
        if (split.x > 0)
        {
            if (split.y > 0)
            {
                findNearestScrollingPane[2].x = findNearestScrollingPane[3].x = findCRLF.x;
                findNearestScrollingPane[2].width = findNearestScrollingPane[3].width = split.x
                        - findCRLF.x;
                findNearestScrollingPane[0].x = findNearestScrollingPane[1].x = split.x + barWidth;
                findNearestScrollingPane[0].width = findNearestScrollingPane[1].width = findCRLF.right()
                        - split.x - barWidth;
                findNearestScrollingPane[1].y = findNearestScrollingPane[3].y = findCRLF.y;
                findNearestScrollingPane[1].height = findNearestScrollingPane[3].height = split.y
                        - findCRLF.y;
                findNearestScrollingPane[0].y = findNearestScrollingPane[2].y = split.y + barWidth;
                findNearestScrollingPane[0].height = findNearestScrollingPane[2].height = findCRLF.bottom()
                        - split.y - barWidth;
            }
            else
            {
                findNearestScrollingPane[3].x = findCRLF.x;
                findNearestScrollingPane[3].width = split.x - findCRLF.x;
                findNearestScrollingPane[1].x = split.x + barWidth;
                findNearestScrollingPane[1].width = findCRLF.right() - split.x - barWidth;
                findNearestScrollingPane[1].y = findNearestScrollingPane[3].y = findCRLF.y;
                findNearestScrollingPane[1].height = findNearestScrollingPane[3].height = findCRLF.height;
                findNearestScrollingPane[0].clear();
                findNearestScrollingPane[2].clear();
            }
        }

        else if (split.y > 0)
        {
            findNearestScrollingPane[2].x = findNearestScrollingPane[3].x = findCRLF.x;
            findNearestScrollingPane[2].width = findNearestScrollingPane[3].width = findCRLF.width;
            findNearestScrollingPane[3].y = findCRLF.y;
            findNearestScrollingPane[3].height = split.y - findCRLF.y;
            findNearestScrollingPane[2].y = split.y + barWidth;
            findNearestScrollingPane[2].height = findCRLF.bottom() - split.y - barWidth;
            findNearestScrollingPane[0].clear();
            findNearestScrollingPane[1].clear();
        }

        else
        {
            findNearestScrollingPane[3].setBounds(findCRLF);
            for (int index = 0; index < 3; index++)
            {
                findNearestScrollingPane[index].clear();
            }
        }

        // Each painter gets its pane rectangle, and panes that are not shown get cleared
        // rectangles.
        for (int index = 0; index < 4; index++)
        {
            SheetGridPainter painter = getPainter(index, 0);
            if (painter != null)
            {
                painter.setBounds(findNearestScrollingPane[index]);
            }
        }
    }

    public void invalidateEdit()
    {
        if (controller != null)
        {
            ((SheetController) controller).invalidateEdit();
        }
    }

    /**
     * Invalidates selection, scroll state, scroll anchor, layout, tabs, the four painters'
     * layouts, the overlays and the client area. Does nothing in undo-save copies.
     */
    public void invalidateAll()
    {
        if (!autoFreezePanes)
        {
            invalidateSelection();
            invalidateScrollPos(true);
            invalidateScrollAnchor();
            invalidateLayout();
            invalidateTabs();
            for (int index = 0; index < 4; index++)
            {
                beginSheetRefresh[index].invalidateLayout();
            }
            invalidateOverlays();
            invalidate(findCRLF);
        }
    }

    // Returns null if the pane cannot be painted incrementally
    SheetGridPainter copyViewState(int pane)
    {
        // With the view showing and repainting on, a stale layout or a dirty painter becomes a
        // whole-view invalidate and null, so callers skip their targeted invalidate. Otherwise the
        // pane's painter is returned.
        if (isShowing() && isRepaint())
        {
            if (changed || device2TwipsY())
            {
                invalidate();
                return null;
            }
            else
            {
                return getPainter(pane, 0);
            }
        }
        else
        {
            return null;
        }
    }

    final void invalidateMergedRange(CellRange2 range)
    {
        invalidateRect(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true);
    }

    void invalidateRect(int row1, int col1, int row2, int col2, boolean scrollRows, boolean scrollCols)
    {
        // In each pane with an active split, the range's visible rectangle grows by 5 pixels, with
        // left and top held one past the header edges. A left of 8 with startBreak 10 becomes 11.
        for (int index = 0; index < 4; index++)
        {
            SheetGridPainter painter = copyViewState(index);
            if (painter != null && painter.isSplitActive())
            {
                if (painter.rangeToVisibleRect(row1, col1, row2, col2, scratchRect, scrollRows, scrollCols))
                {
                    if ((scratchRect.left -= 5) < painter.m_colList.startBreak + 1)
                    {
                        scratchRect.left = painter.m_colList.startBreak + 1;
                    }
                    if ((scratchRect.top -= 5) < painter.m_rowList.startBreak + 1)
                    {
                        scratchRect.top = painter.m_rowList.startBreak + 1;
                    }
                    scratchRect.right += 5;
                    scratchRect.bottom += 5;
                    invalidate(scratchRect);
                }
            }
        }
    }

    void invalidateRowStrip(int col1, int col2)
    {
        // Column header band for columns col1 to col2. rangeToVisibleRect gives only the
        // horizontal extent. The band then runs from the row list's start to one past the header
        // edge, widened by 2 on each side.
        for (int index = 0; index < 4; index++)
        {
            SheetGridPainter painter = copyViewState(index);
            if (painter != null && painter.isSplitActive())
            {
                if (painter.rangeToVisibleRect(painter.m_rowList.model.getValue(), col1, painter.m_rowList.model.getValue(), col2, scratchRect, true,
                        true))
                {
                    scratchRect.top = painter.m_rowList.startPos;
                    scratchRect.bottom = painter.m_rowList.startBreak + 1;
                    scratchRect.left -= 2;
                    scratchRect.right += 2;
                    invalidate(scratchRect);
                }
            }
        }
    }

    void invalidateColStrip(int row1, int row2)
    {
        // Row header band for rows row1 to row2, built the same way with the axes swapped.
        for (int index = 0; index < 4; index++)
        {
            SheetGridPainter painter = copyViewState(index);
            if (painter != null && painter.isSplitActive())
            {
                if (painter.rangeToVisibleRect(row1, painter.m_colList.model.getValue(), row2, painter.m_colList.model.getValue(), scratchRect, true,
                        true))
                {
                    scratchRect.top -= 2;
                    scratchRect.bottom += 2;
                    scratchRect.left = painter.m_colList.startPos;
                    scratchRect.right = painter.m_colList.startBreak + 1;
                    invalidate(scratchRect);
                }
            }
        }
    }

    void invalidateAreas()
    {
        // The header corner of each pane with an active split, from the lists' start positions to
        // one past their header edges.
        for (int index = 0; index < 4; index++)
        {
            SheetGridPainter painter = copyViewState(index);
            if (painter != null && painter.isSplitActive())
            {
                scratchRect.set(painter.m_colList.startPos, painter.m_rowList.startPos, painter.m_colList.startBreak + 1, painter.m_rowList.startBreak + 1);
                invalidate(scratchRect);
            }
        }
    }

    void createBookViewInfo(boolean compare)
    {
        // In each pane with an active split, changed rows are invalidated in the scrolling part,
        // then again for each frozen part the lists report. compare is passed through to
        // invalidateRows.
        if (isRepaint())
        {
            for (int index = 0; index < 4; index++)
            {
                SheetGridPainter painter = copyViewState(index);
                if (painter != null && painter.isSplitActive())
                {
                    painter.invalidateRows(this, compare, true, true);
                    if (painter.m_rowList.frozenCount != 0)
                    {
                        painter.invalidateRows(this, compare, false, true);
                    }
                    if (painter.m_colList.frozenCount != 0)
                    {
                        painter.invalidateRows(this, compare, true, false);
                    }
                    if (painter.m_rowList.frozenCount != 0 && painter.m_colList.frozenCount != 0)
                    {
                        painter.invalidateRows(this, compare, false, false);
                    }
                }
            }
        }
    }

    void createDrawingController(DrawContext ctx, int dx, int dy, ObjectBounds bounds)
    {
        // Blits bounds by dx, dy inside a clip of bounds, after invalidating the scroll anchor.
        invalidateScrollAnchor();
        ctx.saveClip(bounds);
        ctx.copyArea(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(), dx, dy);
        ctx.restoreClip();
    }

    // Scrolls the pane contents by blitting and invalidates the uncovered strips
    protected void scrollPane(int pane, int dx, int dy, ObjectBounds bounds)
    {
        super.offsetOverlaysIfMoved(pane, dx, dy, bounds);
        // super.offsetOverlaysIfMoved always runs first. Nothing is blitted when both offsets are zero or
        // when attach fails.
        if (((dx | dy) != 0) && attach(pane, null, 0))
        {
            SheetGridPainter painter = beginSheetRefresh[pane];
            // bounds is made inclusive, kept inside the client and kept below the pane start.
            bounds.right++;
            bounds.bottom++;
            if (bounds.right > findCRLF.right())
            {
                bounds.right = findCRLF.right();
            }
            if (bounds.top < painter.m_rowList.baseSize)
            {
                bounds.top = painter.m_rowList.baseSize;
            }
            if (bounds.bottom > findCRLF.bottom())
            {
                bounds.bottom = findCRLF.bottom();
            }
            createDrawingController(drawContext, dx, dy, bounds);
            MouseHandler mouseHandler = getMouseHandler();
            if (mouseHandler != null)
            {
                mouseHandler.offsetInvert(dx, dy);
            }
            int count = 0;
            // With both offsets nonzero, the header bands beside and above bounds are invalidated too.
            // attach then holds at most four rects: two bands and two strips.
            if (dx != 0 && dy != 0)
            {
                // Diagonal scrolls also invalidate the row header band beside bounds and the
                // column header band above it.
                attach[0].set(0, bounds.top, painter.m_colList.startBreak + 1, bounds.bottom);
                attach[1].set(bounds.left, 0, bounds.right, painter.m_rowList.startBreak + 1);
                count = 2;
            }
            addOverlay.copy(bounds);
            allowConvertFrozenToSplit.copy(bounds);
            // The uncovered strips start from the bounds' edge snapped to a cell edge, shifted by the
            // offset, with 4 pixels of slack.
            if (dx != 0)
            {
                if (dx > 0)
                {
                    // If findBreakRow gives 100 and dx is 30, the uncovered column strip runs from
                    // the old left edge to 134, and bounds now starts at 134.
                    allowConvertFrozenToSplit.right = bounds.left = painter.m_colList.findBreakRow(bounds.left, 5) + dx + 4;
                }
                else
                {
                    allowConvertFrozenToSplit.left = bounds.right = painter.m_colList.findBreakRow(bounds.right, -2) + dx - 4;
                }
            }
            if (dy != 0)
            {
                if (dy > 0)
                {
                    addOverlay.bottom = bounds.top = painter.m_rowList.findBreakRow(bounds.top, 2) + dy + 4;
                }
                else
                {
                    addOverlay.top = bounds.bottom = painter.m_rowList.findBreakRow(bounds.bottom, -2) + dy - 4;
                }
            }
            // With both offsets, the column strip is cut to the rows outside the row strip, so the
            // two rectangles do not overlap.
            if (dx != 0)
            {
                if (dy != 0)
                {
                    if (dy > 0)
                    {
                        allowConvertFrozenToSplit.top = addOverlay.bottom;
                    }
                    else
                    {
                        allowConvertFrozenToSplit.bottom = addOverlay.top;
                    }
                    attach[count++].copy(addOverlay);
                    attach[count++].copy(allowConvertFrozenToSplit);
                }
                else
                {
                    attach[count++].copy(allowConvertFrozenToSplit);
                }
            }
            else if (dy != 0)
            {
                attach[count++].copy(addOverlay);
            }
            if (!getSheetViewInfo().isSplit())
            {
                destroyDrawingSelection();
            }
            for (int index = 0; index < count; index++)
            {
                invalidate(attach[index]);
            }
            // Closes the session opened in the test above.
            autoFreezePanes(pane);
        }
    }

    /**
     * Brings a pane's scroll position on screen after its row or column list moved. The lists
     * report the shift and the damaged band through computeScrollRange, and refreshAxes(3) applies
     * the move. If the lists are still dirty or needsFullRepaint is set, the client is repainted.
     * Otherwise the pane is blitted when every moved axis can blit, else the damaged rectangle, or
     * the client for two axes, is invalidated. The active pane's editor bounds follow, and
     * overlays are repainted unless a blit moved them.
     */
    void createEditBarController(int pane)
    {
        if (!isRepaint())
        {
            return;
        }

        SheetGridPainter painter = beginSheetRefresh[pane];
        if (needsFullRepaint)
        {
            invalidateOverlays();
            invalidate(findCRLF);
            return;
        }

        // Default damaged rectangle: from the lists' baseSize to 4 past their visibleEnd, capped
        // at the client.
        scratchRect.set(painter.m_colList.baseSize, painter.m_rowList.baseSize, painter.m_colList.visibleEnd + 4, painter.m_rowList.visibleEnd + 4);
        if (scratchRect.right > findCRLF.right())
        {
            scratchRect.right = findCRLF.right();
        }
        if (scratchRect.bottom > findCRLF.bottom())
        {
            scratchRect.bottom = findCRLF.bottom();
        }

        int dx = 0;
        int dy = 0;
        boolean canBlitRows = false;
        boolean rowsDirty = painter.m_rowList.isDirty();
        // computeScrollRange writes the offset into offsets[0] and the damaged span into
        // damaged[0] and damaged[1].
        int[] offsets = new int[1];
        int[] damaged = new int[2];
        if (rowsDirty)
        {
            canBlitRows = painter.m_rowList.computeScrollRange(offsets, damaged);
            dy = offsets[0];
            scratchRect.top = damaged[0];
            scratchRect.bottom = damaged[1];
        }

        boolean canBlitCols = false;
        boolean colsDirty = painter.m_colList.isDirty();
        if (colsDirty)
        {
            canBlitCols = painter.m_colList.computeScrollRange(offsets, damaged);
            dx = offsets[0];
            scratchRect.left = damaged[0];
            scratchRect.right = damaged[1];
        }

        painter.refreshAxes(3);

        boolean blitted = false;
        // If the lists are still changed after updateScroll, or needsFullRepaint is set, the whole
        // client is repainted.
        if (needsFullRepaint || painter.m_rowList.isDirty() || painter.m_colList.isDirty())
        {
            invalidate(findCRLF);
        }
        else
        {
            if (colsDirty || rowsDirty)
            {
                painter.updateDocBounds();
            }

            if (rowsDirty)
            {
                if (colsDirty)
                {
                    if (blitted |= canBlitRows && canBlitCols)
                    {
                        scrollPane(pane, dx, dy, scratchRect);
                    }
                    else
                    {
                        invalidate(findCRLF);
                    }
                }
                else
                {
                    if (blitted |= canBlitRows)
                    {
                        scrollPane(pane, dx, dy, scratchRect);
                    }
                    else
                    {
                        invalidate(scratchRect);
                    }
                }
            }
            else if (colsDirty)
            {
                if (blitted |= canBlitCols)
                {
                    scrollPane(pane, dx, dy, scratchRect);
                }
                else
                {
                    invalidate(scratchRect);
                }
            }

            if (colsDirty || rowsDirty)
            {
                SheetController controller = (SheetController) getController();
                if (controller != null && pane == getSheetViewInfo().getActivePane())
                {
                    controller.updateEditorBounds();
                }
            }
        }
        if (!blitted)
        {
            invalidateOverlays();
        }
    }

    /**
     * Rebinds the view to newBook and newSheet. A different book moves the model, and the edit
     * bar's model under the bar's lock. When the sheet differs, the four painters get the new
     * book, palette and sheet and the view state is marked changed. In that branch, view info is
     * dropped for a new book and rebuilt through checkRecalc() when the book changed or refresh is
     * set. z is not read.
     */
    void createPivotRangeController(Book newBook, boolean z, Worksheet newSheet, boolean refresh)
    {
        Book oldBook = book;
        Worksheet sheet = getSheet();
        boolean bookChanged = newBook != oldBook;
        if (bookChanged)
        {
            oldBook.removeBookListener(this);
            setModel(newBook);
            if (editBar != null)
            {
                editBar.getLock();
                editBar.setModel(newBook);
                editBar.releaseLock();
            }
        }
        if (newSheet != sheet)
        {
            if (bookChanged)
            {
                newBook.addBookListener(this);
                book = newBook;
            }

            for (int index = 0; index < 4; index++)
            {
                beginSheetRefresh[index].book = newBook;
                beginSheetRefresh[index].palette = newBook.getPalette();
                beginSheetRefresh[index].worksheet = newSheet;
            }
            sheetViewInfoChanged();
            if (bookChanged | refresh)
            {
                if (bookChanged)
                {
                    getActiveRow = null;
                }
                checkRecalc();
            }
        }
    }

    public void invalidateSelection()
    {
        // Also sets copyArea and forwards to the drawing pane when one exists.
        invalidateEdit();
        copyArea = true;
        if (hasDrawingView())
        {
            getDrawingView().invalidateSelection();
        }
        updateGUILater();
    }

    void destroyDrawingSelection()
    {
        copyArea = false;
    }

    boolean device2TwipsY()
    {
        // True when needsFullRepaint is set or any of the four painters is dirty.
        return needsFullRepaint || beginSheetRefresh[0].needsRepaint() || beginSheetRefresh[1].needsRepaint()
                || beginSheetRefresh[2].needsRepaint() || beginSheetRefresh[3].needsRepaint();
    }

    boolean drawText()
    {
        // True when a full repaint is pending or a row list is dirty. setTopRow uses it to refresh
        // rows even when the index is unchanged.
        return needsFullRepaint || beginSheetRefresh[0].m_rowList.isDirty()
                || beginSheetRefresh[1].m_rowList.isDirty() || beginSheetRefresh[2].m_rowList.isDirty()
                || beginSheetRefresh[3].m_rowList.isDirty();
    }

    boolean eFreezePanesConflict()
    {
        // Column counterpart of drawText(), used by setLeftCol.
        return needsFullRepaint || beginSheetRefresh[0].m_colList.isDirty()
                || beginSheetRefresh[1].m_colList.isDirty() || beginSheetRefresh[2].m_colList.isDirty()
                || beginSheetRefresh[3].m_colList.isDirty();
    }

    public int getActivePane()
    {
        return getSheetViewInfo().getActivePane();
    }

    public RegionList getRegion(String text, CalcContext context) throws LocalizedException
    {
        // Parses text relative to the active sheet and cell.
        return book.getRegion(text, getSheet().getSheetNumber(), getActiveRow(), getActiveCol(), context);
    }

    public void attach(String name) throws LocalizedException
    {
        // Looks the book up by name through the current book. A miss throws code 6 through
        // throwF1Exception.
        Book target = (Book) getBook().findBook(name);
        if (target == null)
        {
            throwF1Exception((short) 6);
        }
        else
        {
            attach(target);
        }
    }

    public void attach(Book target)
    {
        // Switches to target's headless active sheet without forcing a view info rebuild.
        createPivotRangeController(target, true, target.getHeadlessBookViewInfo().getActiveSheet(), false);
    }

    /**
     * Maps twips to a cell in the active pane. Twips are converted with the painter's pixels per
     * inch, rounding to nearest, so 1440 at 96 gives 96. Positions at or before a header edge give
     * -1 on that axis.
     */
    public void twipsToRC(int twipsX, int twipsY, CellPosition position)
    {
        int activePane = getSheetViewInfo().getActivePane();
        if (attach(activePane, null, 123))
        {
            SheetGridPainter painter = beginSheetRefresh[activePane];
            int pixelX = (twipsX * painter.pixPerInchX + 720) / 1440;
            int pixelY = (twipsY * painter.pixPerInchY + 720) / 1440;
            painter.layoutRange(pixelX, pixelY, position, true, true);
            if (pixelX <= painter.m_colList.startBreak)
            {
                position.setCol(-1);
            }
            if (pixelY <= painter.m_rowList.startBreak)
            {
                position.setRow(-1);
            }
        }
        autoFreezePanes(activePane);
    }

    public final int rangeToPixels(int row1, int col1, int row2, int col2, ObjectBounds bounds)
    {
        return rangeToPixels(getSheetViewInfo().getActivePane(), row1, col1, row2, col2, bounds);
    }

    public int rangeToPixels(int pane, int row1, int col1, int row2, int col2, ObjectBounds bounds)
    {
        // Throws InternalError when no session can be opened. The result is rangeToRect's.
        if (!attach(pane, null, 123))
        {
            throw new InternalError();
        }
        int result = beginSheetRefresh[pane].rangeToRect(row1, col1, row2, col2, bounds, true, true);
        autoFreezePanes(pane);
        return result;
    }

    void endEdit(Point2 point)
    {
        // Converts twips to pixels at the active pane's density, rounded: 720 at 96 gives 48.
        // point is left unchanged when no painter can be had.
        SheetView2 sheetViewInfo = getSheetViewInfo();
        SheetGridPainter painter = getPainter(sheetViewInfo.getActivePane(), 0);
        if (painter != null)
        {
            point.x = (int) ((double) point.x * painter.pixPerInchX / 1440.0 + 0.5);
            point.y = (int) ((double) point.y * painter.pixPerInchY / 1440.0 + 0.5);
        }
    }

    void endNoNotify(Point2 point)
    {
        // Converts pixels to twips: 100 at 96 gives 1500.
        SheetGridPainter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
        if (painter != null)
        {
            point.x = (int) (point.x * 1440.0 / painter.pixPerInchX + 0.5);
            point.y = (int) (point.y * 1440.0 / painter.pixPerInchY + 0.5);
        }
    }

    void endSheetRefresh(ObjectBounds bounds)
    {
        // Same pixel-to-twips conversion for the four edges of bounds.
        SheetView2 sheetViewInfo = getSheetViewInfo();
        SheetGridPainter painter = getPainter(sheetViewInfo.getActivePane(), 59);
        if (painter != null)
        {
            bounds.left = (int) (bounds.left * 1440.0 / painter.pixPerInchX + 0.5);
            bounds.right = (int) (bounds.right * 1440.0 / painter.pixPerInchX + 0.5);
            bounds.top = (int) (bounds.top * 1440.0 / painter.pixPerInchY + 0.5);
            bounds.bottom = (int) (bounds.bottom * 1440.0 / painter.pixPerInchY + 0.5);
        }
    }

    public int rangeToTwips(int row1, int col1, int row2, int col2, ObjectBounds bounds) throws LocalizedException
    {
        // Pixel rectangle of the range, converted in place to twips.
        int rangeToPixels = rangeToPixels(row1, col1, row2, col2, bounds);
        endSheetRefresh(bounds);
        return rangeToPixels;
    }

    public int objectPosToPixels(double x1, double y1, double x2, double y2, ObjectBounds bounds) throws LocalizedException
    {
        // Throws code 1 when no session can be opened, then converts the position through
        // rangeToPos.
        int activePane = getSheetViewInfo().getActivePane();
        if (!attach(activePane, null, 123))
        {
            throwF1Exception((short) 1);
        }
        FineRange range = new FineRange();
        range.set(x1, y1, x2, y2);
        int rangeToPos = beginSheetRefresh[activePane].rangeToPos(range, bounds);
        autoFreezePanes(activePane);
        return rangeToPos;
    }

    public int objectPosToTwips(double x1, double y1, double x2, double y2, ObjectBounds bounds) throws LocalizedException
    {
        int objectPosToPixels = objectPosToPixels(x1, y1, x2, y2, bounds);
        endSheetRefresh(bounds);
        return objectPosToPixels;
    }

    public void flushModifiedEvents()
    {
        long modifiedCount = book.getModifiedCount();
        if (ensureVisibleTab != modifiedCount)
        {
            allowConvertFrozenToSplit();
            ensureVisibleTab = modifiedCount;
        }
    }

    // Active pane in the high bits, visible panes as a bit mask in the low four bits
    int ensureVisibleTab()
    {
        // Example: active pane 1 with only isSplitX set makes panes 1 and 3 visible, giving (1 <<
        // 4) | 2 | 8 = 26.
        int panes = (getSheetViewInfo().getActivePane()) << 4;
        for (int index = 0; index < 4; index++)
        {
            if (isVisiblePane(index))
            {
                panes |= 1 << index;
            }
        }
        return panes;
    }

    /**
     * paneState is a value from ensureVisibleTab() taken before a split change. When the set of visible
     * panes has changed, the selection of the active pane at save time moves to a visible pane
     * that shows its active cell. Failing that it stays in the old pane if still visible, else
     * goes to pane 3, and that pane becomes active.
     */
    void evaluate(int paneState)
    {
        // The selection to carry is cloned before anything moves.
        int savedPane = (paneState >>> 4);
        SheetView2 sheetViewInfo = getSheetViewInfo();
        Selection selection = sheetViewInfo.getSelection(savedPane).clone(sheetViewInfo);

        // Nothing happens when the visible-pane mask is unchanged.
        if ((ensureVisibleTab() & 0xf) != (paneState & 0xf))
        {
            checkLayout();
            int pane = 0;
            int activeRow = selection.getActiveRow();
            int activeCol = selection.getActiveCol();
            // find a visible pane that shows the active cell
            for (; pane < 4; pane++)
            {
                if (isVisiblePane(pane))
                {
                    SheetGridPainter painter = getPainter(pane, 123);
                    if (activeRow >= painter.m_rowList.getLastVisibleIndex() && activeRow <= painter.m_rowList.getCachedIndex()
                            && activeCol >= painter.m_colList.getLastVisibleIndex() && activeCol <= painter.m_colList.getCachedIndex())
                    {
                        break;
                    }
                }
            }
            if (pane >= 4)
            {
                pane = isVisiblePane(savedPane) ? savedPane : 3;
            }

            for (int index = 0; index < 4; index++)
            {
                if (isVisiblePane(index))
                {
                    if (index == pane)
                    {
                        // The chosen pane gets the saved selection. Panes that were not visible
                        // before start with their top-left cell selected.
                        sheetViewInfo.getSelection(index).copy(selection, getBook().getNullCopyInfo());
                    }
                    else if ((paneState & (1 << index)) == 0)
                    {
                        sheetViewInfo.getSelection(index).setSelection(sheetViewInfo.getTopRowInPane(index),
                                sheetViewInfo.getLeftColInPane(index));
                    }
                }
            }

            setActivePane(pane);
        }
    }

    public boolean isVisiblePane(int pane)
    {
        // Pane 3 is always visible. Pane 1 needs isSplitX, pane 2 needs isSplitY, and pane 0 needs
        // both.
        return ((pane & 1) != 0 || getSheetViewInfo().isSplitY()) && ((pane & 2) != 0 || getSheetViewInfo().isSplitX());
    }

    public int getPane(int x, int y)
    {
        return getPane(x, y, false);
    }

    public int getPane(int x, int y, boolean nearest)
    {
        // Panes are tried from 3 down to 0, and the first visible one whose paneRect contains the
        // point wins; if none does the result is -1. With nearest, findNearestScrollingPane maps the
        // result, including -1.
        int pane = 4;
        int i3;
        do
        {
            i3 = pane;
            pane = i3 - 1;
        }
        while (!(i3 <= 0 || (isVisiblePane(pane) && getPainter(pane, 0).rect.contains(x, y))));

        if (nearest)
        {
            pane = findNearestScrollingPane(pane, x, y);
        }
        return pane;
    }

    public int findNearestScrollingPane(int pane, int x, int y)
    {
        SheetView2 sheetViewInfo = getSheetViewInfo();

        // A point in no pane is assigned from the split lines. Bit 2 is cleared when x is at or
        // right of pane 1's left edge, and bit 1 when y is at or below pane 2's top edge.
        if (pane < 0)
        {
            pane = ((sheetViewInfo.isSplitX() && x >= findNearestScrollingPane[1].x) ? 0 : 2)
                    | ((sheetViewInfo.isSplitY() && y >= findNearestScrollingPane[2].y) ? 0 : 1);
        }

        // With frozen panes, bit 1 flips when pane 2's row index is past the split row, and bit 2
        // flips when pane 1's column index is past the split column.
        if (sheetViewInfo.isFrozenPanes())
        {
            if ((pane & 1) != 0 && sheetViewInfo.isSplitY())
            {
                if (beginSheetRefresh[2].m_rowList.getCurrentIndex() > sheetViewInfo.getSplitY())
                {
                    pane ^= 1;
                }
            }
            if ((pane & 2) != 0 && sheetViewInfo.isSplitX())
            {
                if (beginSheetRefresh[1].m_colList.getCurrentIndex() > sheetViewInfo.getSplitX())
                {
                    pane ^= 2;
                }
            }
        }
        return pane;
    }

    public Book getBook()
    {
        return book;
    }

    public Palette getPalette()
    {
        return book.getPalette();
    }

    public void setTabText(int index, String name) throws LocalizedException
    {
        book.getSheet(index).setName(name);
    }

    public Object getBookModel()
    {
        return evaluate;
    }

    void setBookModel(Object evaluate)
    {
        this.evaluate = evaluate;
    }

    public PaintInfo getPaintInfo(PaintInfo info, int[] rowIndices, int[] colIndices, boolean showRowHeading, boolean showColHeading, boolean showFormulas)
    {
        // A null info is replaced by a new PaintInfo.
        if (info == null)
        {
            info = new PaintInfo();
        }
        info.init(rowIndices, colIndices, showRowHeading, showColHeading, showFormulas, this);
        return info;
    }

    public ShapeSheet getActiveDrawing()
    {
        // Any exception while reaching the sheet's drawing gives null.
        try
        {
            return getSheet().getDrawingImpl();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    void notifyViewScale()
    {
        if (hasDrawingView())
        {
            getDrawingView().viewScaleChanged();
        }
    }

    public int getViewScale()
    {
        return getSheetViewInfo().getScale();
    }

    public boolean hasActiveDrawing()
    {
        return getSheet().hasDrawing();
    }

    /**
     * Hit-tests a client point for a hyperlink, looking a merged cell up at its top-left cell. A
     * single stored hyperlink wins. Failing that, a formula hyperlink is read, and an exception
     * there returns false. On success, the link data and the cell stay in the fields.
     */
    public boolean isHyperlink(int x, int y)
    {
        createDrawingController = null;
        createEditBarController = null;
        createPivotRangeController = -1;
        int pane = getPane(x, y);
        if (pane < 0)
        {
            return false;
        }
        SheetGridPainter painter = getPainter(pane, 127);
        if (painter.rect.contains(x, y))
        {
            CellPosition cellPos = new CellPosition();
            if (painter.m_colList.hitTest(x, cellPos, false) && painter.m_rowList.hitTest(y, cellPos, false))
            {
                Worksheet sheet = getSheet();
                int row = cellPos.getRow();
                int col = cellPos.getCol();
                CellRange2 mergedCell = sheet.getMergedCell(row, col);
                if (mergedCell != null)
                {
                    row = mergedCell.getRow1();
                    col = mergedCell.getCol1();
                }
                HyperlinkList hyperlinks = sheet.getHyperlinks(row, col, row, col);
                // A cell with more than one hyperlink is not reported as one.
                if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
                {
                    Hyperlink hyperlink = hyperlinks.getHyperlink(0);
                    createDrawingController = hyperlink.getQualifiedLink();
                    createEditBarController = hyperlink.getToolTipText();
                    createPivotRangeController = hyperlink.getQualifiedType();
                    createTextLayout = row;
                    destroy = col;
                    return true;
                }
                if (sheet.isFormulaHyperlink(row, col))
                {
                    try
                    {
                        createDrawingController = sheet.getHyperlinkText(row, col);
                        createEditBarController = sheet.getHyperlinkToolTipText(row, col);
                        createPivotRangeController = sheet.getHyperlinkType(row, col);
                        createTextLayout = row;
                        destroy = col;
                        return true;
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public PopupListener getComboBoxListener(ComboBoxControl.View view)
    {
        // Order: the sheet's data filter, then pivot ranges from last to first, then a new
        // ComboPopupControl.
        PopupListener listener = null;

        Worksheet sheet = getSheet();
        if (sheet.hasDataFilter())
        {
            listener = sheet.getDataFilter().getComboBoxListener(view);
        }

        if (listener == null)
        {
            int pivotRangeCount = sheet.getPivotRangeCount();
            while (--pivotRangeCount >= 0)
            {
                PopupListener filterControlListener = sheet.getPivotRangeImpl(pivotRangeCount)
                        .getFilterControlListener(view);
                if (filterControlListener != null)
                {
                    return filterControlListener;
                }
            }
            listener = new ComboPopupControl(view);
        }

        return listener;
    }

    public ClientAnchor getDefaultFCChartClientAnchor()
    {
        // Without frozen panes pane 3 is used. With frozen panes it is pane 0 with both splits,
        // pane 1 with only isSplitX, and otherwise pane 2. The anchor covers the middle half of
        // that pane, grown to at least 331 by 196, so an 800 by 600 pane at the origin gives
        // 200,150 to 600,450.
        SheetView2 sheetViewInfo = getSheetViewInfo();
        SheetGridPainter painter = getPainter(sheetViewInfo.isFrozenPanes()?(sheetViewInfo.isSplitX()?(sheetViewInfo.isSplitY() ? 0 : 1):2):3, 123);
        painter.getClientRect(scratchRect);
        ObjectBounds bounds = new ObjectBounds(scratchRect.left + scratchRect.getWidth() / 4, scratchRect.top
                + scratchRect.getHeight() / 4, scratchRect.right - scratchRect.getWidth() / 4, scratchRect.bottom
                - scratchRect.getHeight() / 4);

        if (331 > bounds.getWidth())
        {
            bounds.right = bounds.left + 331;
        }
        if (196 > bounds.getHeight())
        {
            bounds.bottom = bounds.top + 196;
        }
        return painter.getClientAnchor(null, bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void invertDropRange(int pane, DrawContext ctx, CellRange2 range)
    {
        if (attach(pane, ctx, 123))
        {
            getPainter(pane, 0).invertDropRange(range);
        }
        autoFreezePanes(pane);
    }

    public EditInfo getEditInfo()
    {
        return endSheetRefresh;
    }

    void setActiveEdit(EditInfo endSheetRefresh)
    {
        this.endSheetRefresh = endSheetRefresh;
    }

    protected NullViewAdapter createAdapter()
    {
        return new NullViewAdapter();
    }

    void notifyScrollbars()
    {
        for (int index = 0; index < 4; index++)
        {
            beginNoNotify[index].changed();
        }
    }

    /**
     * Independent copies of book and sheet view info. The sheet copy is built for the copied book
     * view info's active sheet.
     */
    private static class DrawingViewState
    {
        public BookView m_bvi;
        public SheetView2 m_svi;

        public DrawingViewState(BookView bookView, SheetView2 sheetView, CopyOptions options)
        {
            m_bvi = new BookView(bookView.getBook());
            m_bvi.copyViewState(bookView, options);
            m_svi = new SheetView2(m_bvi.getActiveSheet(), m_bvi);
            m_svi.copyViewState(sheetView, options);
        }
    }

    // Forwards the DrawingClient2 calls to the owning view
    private static class ClientViewImpl extends ChartData implements Copyable, DrawingClient2
    {

        /**
         * Owning view. getViewContext() and fromClientView() return it.
         */
        BookView2 bookView;

        /**
         * Handle of this object's registered copy in a CopyInfo, checked with isValidCopyHandle
         * before reuse.
         */
        long dstCopyHandle;

        /**
         * For copies made during an undo save, the original client view. newInstance returns it on
         * undo rollback.
         */
        Copyable undoSource;

        /**
         * Copy hint of the last copy(). clientCopy skips a source when the hint is unchanged.
         */
        int copyHintValue;

        BookView2 getViewContext()
        {
            return bookView;
        }

        public boolean hasDstCopy(CopyInfo info)
        {
            return true;
        }

        public void setDstCopy(CopyTarget dst, CopyInfo info)
        {
            dstCopyHandle = info.addDstCopy(this, dst);
        }

        public CopyTarget getDstCopy(CopyInfo info)
        {
            // A handle already registered in info is reused. Failing that, the owning view's copy
            // supplies the client view. Only after both is a clone made and registered, and for an
            // undo save it records this as its undo source.
            if (info.isValidCopyHandle(dstCopyHandle))
            {
                return info.getDstCopy(dstCopyHandle, this);
            }
            else if (bookView.hasDstCopy(info))
            {
                return ((BookView2) bookView.getDstCopy(info)).getClientView();
            }
            else
            {
                CopyTarget dst = (CopyTarget) clone(info);
                dstCopyHandle = info.addDstCopy(this, dst);
                if (info.isUndoSave())
                {
                    ((BookView2.ClientViewImpl) dst).undoSource = this;
                }
                return dst;
            }
        }

        public CopyableContainer newInstance(CopyInfo info)
        {
            // The book's copy hint is set first. On undo rollback the original client view is
            // returned instead of a new one.
            bookView.book.setCopyHint(info.getHint());
            if (info.isUndoRollback())
            {
                return undoSource;
            }
            else
            {
                // The drawing pane's copy hint is set to info's for the duration and restored
                // afterwards.
                int oldHint = CopyUtil.setCopyHint(bookView.getActiveCol, info.getHint());
                DrawingClient2 clientView = ((BookView2) bookView.newInstance(info)).getClientView();
                CopyUtil.setCopyHint(bookView.getActiveCol, oldHint);
                return clientView;
            }
        }

        public void copy(CopySource source, CopyInfo info)
        {
            // Copies the owning view from the source's view, with the source book and drawing pane
            // carrying info's hint, and records the hint for clientCopy.
            BookView2.ClientViewImpl impl = (BookView2.ClientViewImpl) source;
            impl.bookView.book.setCopyHint(info.getHint());
            int oldHint = CopyUtil.setCopyHint(impl.bookView.getActiveCol, info.getHint());
            bookView.copy(impl.bookView, info);
            copyHintValue = info.getHint();
            CopyUtil.setCopyHint(impl.bookView.getActiveCol, oldHint);
        }

        public void clientCopy(CopySource source, CopyInfo info)
        {
            if (copyHintValue != info.getHint())
            {
                copy(source, info);
            }
        }

        public AbstractComponent getAdapter()
        {
            return bookView.getAdapter();
        }

        public Palette getPalette()
        {
            return bookView.getPalette();
        }

        public void updateGUILater()
        {
            bookView.updateGUILater();
        }

        public void releaseLock()
        {
            bookView.releaseLock();
        }

        public void getLock()
        {
            bookView.getLock();
        }

        public boolean canEditPasteShapes()
        {
            // Pasting shapes needs a selection of exactly one area.
            return bookView.getSelection().getAreaCount() == 1;
        }

        public void checkAllowSelection(ShapeImpl shape, short property) throws EncryptionException
        {
            // Checks run in order: more than one selected sheet, then the sheet's drawing client,
            // then object-selection protection. A failed check throws.
            if (bookView.getBookViewInfo().getSelectedSheetCount() > 1)
            {
                throw new ProtectionErrors(EncryptionException.eGeneric);
            }
            bookView.getSheet().getDrawingClient().checkAllowSelection(shape, property);
            if (!bookView.getSheetViewInfo().isAllowObjectSelections())
            {
                throw new ProtectionErrors(ProtectionErrors.eSheetIsProtected);
            }
        }

        public ShapeSelection getDrawingSelection()
        {
            // Any exception while reaching the sheet's drawing or the selection gives null.
            try
            {
                bookView.getSheet().getDrawing();
                return bookView.getSheetViewInfo().getSelection().getDrawingSelection();
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public DrawingClient getClientPainter(int pane)
        {
            // Painters act as the drawing clients for panes and are fetched with flags 123.
            return bookView.getPainter(pane, 123);
        }

        public Object saveViewState()
        {
            return bookView.saveViewState(bookView.book.getNullCopyInfo());
        }

        public DrawingClient3 getActiveDrawingClient()
        {
            try
            {
                return bookView.getSheet().getDrawingClient();
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public int getPane(int x, int y, boolean nearest)
        {
            return bookView.getPane(x, y, nearest);
        }

        public DrawingPane2 getDrawingView()
        {
            return bookView.getDrawingView();
        }

        public ArgEvaluator getUndoableObject()
        {
            return bookView.book.getUndoable();
        }

        public int getViewScale()
        {
            return bookView.getViewScale();
        }

        public boolean isScrollable()
        {
            return true;
        }

        public void restoreViewState(Object state)
        {
            bookView.restoreViewState(state, bookView.book.getNullCopyInfo());
        }

        public int getActivePane()
        {
            return bookView.getActivePane();
        }

        public void release(ShapeView view)
        {
        }

        public TextboxEditor getClientController()
        {
            return ((SheetController) bookView.getController());
        }

        public int getPane(int x, int y)
        {
            return bookView.getPane(x, y);
        }

        public void getPaneBounds(int pane, ObjectBounds bounds)
        {
            // Bounds come from the pane rectangles set by the last copyArea().
            bounds.set(bookView.findNearestScrollingPane[pane]);
        }

        public boolean isVisiblePane(int pane)
        {
            return bookView.isVisiblePane(pane);
        }

        public boolean isHSplit()
        {
            return bookView.getSheetViewInfo().isSplitY();
        }

        public boolean isVSplit()
        {
            return bookView.getSheetViewInfo().isSplitX();
        }

        public void setActivePane(int pane)
        {
            bookView.setActivePane(pane);
        }

        public ShapeView newShapeView(ShapeImpl shape, AbstractComponent component)
        {
            SheetObject sheetObject = (SheetObject) shape;
            switch (sheetObject.m_eControl)
            {
                case 5:
                    return new ChartShapeView(bookView, component);

                case 20:
                    return new ComboBoxPanel(bookView, component);

                default:
                    return new ObjectShape(bookView, component);
            }
        }

        public boolean hasActiveDrawing()
        {
            return bookView.hasActiveDrawing();
        }

        public ShapeSheet getActiveDrawing()
        {
            return bookView.getActiveDrawing();
        }

        ClientViewImpl(BookView2 view)
        {
            bookView = view;
        }
    }

    /**
     * Tab model backed by the view. Tabs are the book's sheets, and the split is exchanged in
     * client coordinates.
     */
    class TabModelImpl implements TabView.TabModel
    {
        private final BookView2 viewContext;

        public int getCurrentTab()
        {
            return viewContext.getSheet() == null ? 0 : viewContext.getSheet().getSheetNumber();
        }

        public int getTabCount()
        {
            return viewContext.book != null ? viewContext.book.getSheetCount() : 0;
        }

        public boolean isTabHidden(int index)
        {
            return viewContext.book.getSheet(index).getHiddenState() != 0;
        }

        public boolean getTabText(int index, CharBuffer text)
        {
            // Hidden sheets report empty text and false.
            Worksheet2 sheet = viewContext.book.getSheet(index);
            boolean visible = sheet.getHiddenState() == 0;
            text.init(visible ? sheet.getName() : "");
            return visible;
        }

        public Sized getTabIcon(int index)
        {
            return null;
        }

        public boolean isTabSelected(int index)
        {
            return viewContext.getBookViewInfo().isSheetSelected(index);
        }

        public void setFirstShownTab(int index)
        {
            // Without view info the first shown tab is not stored, and it reads as 0.
            if (viewContext.getActiveRow != null)
            {
                viewContext.getActiveRow.setFirstShownSheetTab(index);
            }
        }

        public int getFirstShownTab()
        {
            return viewContext.getActiveRow != null ? viewContext.getActiveRow.getFirstShownSheetTab() : 0;
        }

        public void setTabSelected(int index, boolean selected)
        {
            viewContext.getBookViewInfo().setSheetSelected(index, selected);
        }

        public boolean isShowVScrollbar()
        {
            // Chart sheets show the scrollbar when their chart is not sized with the window. Other
            // sheets follow the view setting: 1 shows it, 2 shows it while the view is active, and
            // other values hide it.
            if (viewContext.isChartSheet())
            {
                return viewContext.clearSheets();
            }

            switch (viewContext.getSheetViewInfo().getShowVScrollbar())
            {
                case 1:
                    return true;
                case 2:
                    return viewContext.isActive();
                default:
                    return false;
            }
        }

        public boolean isShowHScrollbar()
        {
            if (viewContext.isChartSheet())
            {
                return viewContext.clearSheets();
            }

            switch (viewContext.getSheetViewInfo().getShowHScrollbar())
            {
                case 1:
                    return true;
                case 2:
                    return viewContext.isActive();
                default:
                    return false;
            }
        }

        public boolean isShowSplitters()
        {
            // Splitter handles are hidden while panes are frozen.
            return !viewContext.getSheetViewInfo().isFrozenPanes();
        }

        public boolean isActiveSplitters()
        {
            return true;
        }

        public boolean isShowNewTab()
        {
            // Both this and isDraggableTabs depend on the book not prohibiting Integer.MIN_VALUE.
            return !viewContext.book.isProhibited(Integer.MIN_VALUE);
        }

        public boolean isDraggableTabs()
        {
            return !viewContext.book.isProhibited(Integer.MIN_VALUE);
        }

        public Point2 getClientSplit()
        {
            // Split from getSplitTwips(), shifted into client coordinates. A zero axis stays zero.
            Point2 split = viewContext.getSplitTwips();
            if (split.x > 0)
            {
                split.x += viewContext.findCRLF.x;
            }
            if (split.y > 0)
            {
                split.y += viewContext.findCRLF.y;
            }
            return split;
        }

        /**
         * Inverse of getClientSplit(). Coordinates are made relative to findCRLF, and a split
         * within 7 pixels of the far edge is dropped: x 795 in an 800-wide client at x 0 becomes
         * 0.
         */
        public void setClientSplit(int x, int y)
        {
            if (x > 0)
            {
                x -= viewContext.findCRLF.x;
                if (x >= viewContext.findCRLF.width - 7)
                {
                    x = 0;
                }
            }
            if (y > 0)
            {
                y -= viewContext.findCRLF.y;
                if (y >= viewContext.findCRLF.height - 7)
                {
                    y = 0;
                }
            }
            viewContext.setSplitFromPixels(x, y);
        }

        public void setCurrentTab(int index)
        {
            // Switching tabs goes through setSheet(), which can refuse while an edit cannot be
            // ended. The tab view is invalidated either way.
            viewContext.setSheet(viewContext.book.getSheet(index));
            viewContext.invalidateTabView();
        }

        public double getTabRatio()
        {
            return viewContext.getBookViewInfo().getSheetTabRatio();
        }

        public void setTabRatio(double ratio)
        {
            viewContext.getBookViewInfo().setSheetTabRatio(ratio);
        }

        public short getShowTabs()
        {
            return viewContext.getBookViewInfo().getShowTabs();
        }

        TabModelImpl()
        {
            viewContext = BookView2.this;
        }
    }

    /**
     * Scrollbar model mapped onto view info. Vertical models drive a top row and horizontal ones a
     * left column. The second model, or the first while panes are frozen with a split on that
     * axis, drives the lower or right pane. getValue, getMinimum, getMaximum and _setValue hold
     * the view lock and fall back to 0 when the view has no book.
     */
    public class ScrollbarModel extends AbstractBoundedRange
    {
        private final boolean vertical;

        // true for the scrollbar of the lower / right pane
        private final boolean second;

        /**
         * Cached maximum, recomputed by getMaximum() unless a drag is in progress. -1 forces a
         * recompute.
         */
        private int getActiveSheetIndex = -1; // cached maximum

        private final BookView2 viewContext;

        private Worksheet currentSheet()
        {
            // Falls back to the sheet at the book view info's active index when there is no active
            // sheet.
            Worksheet sheet = viewContext.getSheet();
            return sheet != null ? sheet : viewContext.getBook().getSheetImpl(viewContext.getBookViewInfo().getActiveSheetIndex());
        }

        private SheetView2 currentSheetViewInfo()
        {
            return currentSheet().getViewInfo(viewContext.getBookViewInfo());
        }

        public void changed()
        {
        }

        protected boolean isInverted()
        {
            return false;
        }

        public int getValue()
        {
            viewContext.getLock();
            int value;
            if (viewContext.getBook() != null)
            {
                SheetView2 sheetViewInfo = currentSheetViewInfo();
                value = vertical ? ((second || (sheetViewInfo.isFrozenPanes() && sheetViewInfo.isSplitY())) ? sheetViewInfo
                        .getTopRowInLowerPane() : sheetViewInfo.getTopRowInUpperPane())
                        : ((second || (sheetViewInfo.isFrozenPanes() && sheetViewInfo.isSplitX())) ? sheetViewInfo
                        .getLeftColInRightPane() : sheetViewInfo.getLeftColInLeftPane());
            }
            else
            {
                value = 0;
            }
            viewContext.releaseLock();
            return value;
        }

        public int getExtent()
        {
            return 1;
        }

        public int getMinimum()
        {
            viewContext.getLock();
            int minimum;
            if (viewContext.getBook() != null)
            {
                SheetView2 sheetViewInfo = currentSheetViewInfo();
                minimum = vertical ? (sheetViewInfo.isFrozenPanes()
                        && sheetViewInfo.isSplitY() ? sheetViewInfo.getFrozenRow() : sheetViewInfo.getMinRow())
                        : (sheetViewInfo.isFrozenPanes() && sheetViewInfo.isSplitX() ? sheetViewInfo.getFrozenCol() : sheetViewInfo.getMinCol());
            }
            else
            {
                minimum = 0;
            }
            viewContext.releaseLock();
            return minimum;
        }

        /**
         * The maximum is the larger of the current value plus 10 and the last filled row or
         * column, capped at the view's limit, plus one: value 50, last row 30 and limit 1000 give
         * 61. While getValueIsAdjusting() is true the cached value is kept, so the range stays put
         * during a drag.
         */
        public int getMaximum()
        {
            viewContext.getLock();
            int maximum;
            if (viewContext.getBook() != null)
            {
                if (getActiveSheetIndex < 0 || !getValueIsAdjusting())
                {
                    getActiveSheetIndex = MathUtil.max(getValue() + 10, vertical ? currentSheet().getLastRow() : currentSheet()
                            .getLastCol());
                    getActiveSheetIndex = MathUtil.min(getActiveSheetIndex, vertical ? currentSheetViewInfo().getMaxRow()
                            : currentSheetViewInfo().getMaxCol());
                }
                maximum = getActiveSheetIndex + 1;
            }
            else
            {
                maximum = 0;
            }
            viewContext.releaseLock();
            return maximum;
        }

        protected void _setValue(int value)
        {
            viewContext.getLock();
            if (viewContext.getBook() != null)
            {
                SheetView2 sheetViewInfo = currentSheetViewInfo();

                if (vertical)
                {
                    if (second || (sheetViewInfo.isFrozenPanes() && sheetViewInfo.isSplitY()))
                    {
                        sheetViewInfo.setLowerPaneTopRow(value);
                    }
                    else
                    {
                        sheetViewInfo.setUpperPaneTopRow(value);
                    }
                }
                else
                {
                    if (second || (sheetViewInfo.isFrozenPanes() && sheetViewInfo.isSplitX()))
                    {
                        sheetViewInfo.setRightPaneLeftCol(value);
                    }
                    else
                    {
                        sheetViewInfo.setLeftPaneCol(value);
                    }
                }
            }
            viewContext.releaseLock();
        }

        /**
         * Extent, minimum and maximum are derived from the view, so setting them has no effect.
         */
        protected void _setExtent(int value)
        {
        }

        protected void _setMinimum(int value)
        {
        }

        protected void _setMaximum(int value)
        {
        }

        public ScrollbarModel(boolean vertical, boolean second)
        {
            super(BookView2.this.adapter);
            viewContext = BookView2.this;
            this.vertical = vertical;
            this.second = second;
        }
    }
}
