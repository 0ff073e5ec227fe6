/*
 * Holds a workbook's sheets and its shared tables of fonts, value formats, validation rules,
 * formats and defined names. Structural sheet edits follow one pattern: change the sheet array,
 * pass the engine's fixupSheets an index map or range, renumber the sheets, then count the change
 * and notify the listeners. The constructor joins a lock group and registers with that group's
 * SheetCache, whose engine evaluates every book of the group. Reading runs Excel97Reader with
 * loading set, which silences counting, notification and calculation until endLoad. Writing builds
 * the whole file in a memory buffer under the book's lock.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableObject;
import app.binary.CopySource;
import app.binary.CopyStrategy;
import app.binary.ErrorDefinitions;
import app.binary.FormatGroup;
import app.binary.FormatFlag;
import app.binary.HttpConnection;
import app.binary.ItemArray;
import app.binary.EncryptionException;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.StartupTask;
import app.drawing.ArgEvaluator;
import app.drawing.ClipboardSource;
import app.drawing.DrawingGroup;
import app.drawing.DrawingMarker;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeSheet;
import app.drawing.Terminable;
import app.drawing.UndoableObject;
import app.paint.Font;
import app.paint.Palette;
import app.paint.TextLayout;
import pivot.PivotCollection;
import pivot.PivotEventSource;
import resource.ResourceLocator;
import resource.SeekableBuffer;
import view.CopyableGroupMember;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The workbook: its sheets, the tables of formats, fonts, value formats and validation rules that
 * the cells share, the defined names, the palette, the views and the listeners, and the settings
 * that are read from and written to files. Formulas are evaluated by the engine of the book's
 * SheetCache, which all books of one lock group share.
 */
public class Book extends CopyableGroupMember implements Workbook
{
    /**
     * The lock group, under each name its users read it by. setGroup keeps them in step.
     */
    public LockGroup m_group;
    /**
     * These four are aliases of m_group, and setGroup assigns all five in one statement; assigning
     * any of them alone would let its readers see a different group.
     */
    LockGroup parserPool;
    LockGroup lockGroup;
    LockGroup parseContext;
    LockGroup formatMode;

    /**
     * This is the cache of the book's current group. setGroupName moves the book to another
     * group's cache, and m_relatedBooks must then be fetched again from that cache's engine,
     * because it comes from the engine.
     */
    public SheetCache m_cache;
    public RecalcState m_relatedBooks;

    /**
     * The sheets in order. Each sheet's sheetIndex must equal its position here; renumberSheets
     * restores that after every insert, delete, move, copy and whole-book copy.
     */
    private final Worksheet.Array m_sheets = new Worksheet.Array();
    /**
     * Sheets that only hold cached data, written as their own substreams.
     */
    final ItemArray caches = new ItemArray(Worksheet.CacheSheet.class);

    /**
     * For a new book, index 15 is the default cell format that initFormats builds.
     * getDefaultFormat, however, returns the list's scratch entry, not an indexed one.
     */
    final FormatList m_formats = new FormatList(this);
    /**
     * Index 4 stays unused, as BIFF8 numbers its fonts (the writer skips it): the fifth font
     * added goes to index 5.
     */
    final ItemArray m_fonts = new ItemArray(Font.class)
    {
        public int add(Object item)
        {
            if (getSize() == 4)
                setSize(5, false);
            return super.add(item);
        }
    };
    /**
     * Value formats, held at the indexes the file numbers them with. initValueFormats fills the
     * first slots with the locale's built-in formats on every init, whether the book is reset or
     * about to be read.
     */
    final ItemArray m_valFormats = new ItemArray(FormatFlag.class);
    /**
     * Validation rules. Index 0 is the rule that every standard format of a new book is given, and
     * makeValidationRule creates it on first use.
     */
    final ItemArray m_validationRules = new ItemArray(FormulaValue.class);
    final DefinedNameList definedNames = new DefinedNameList();

    /**
     * The headless view, at index 0 of the views. BiffBookReader reads it as bookView.
     */
    final BookView defaultView;
    /**
     * This is the same object as defaultView, since the constructor assigns both. It is kept under
     * a second name for its readers.
     */
    final BookView bookView;
    /**
     * Views by slot. Slot 0 is always the headless view. Later slots become null when their
     * listener is removed, so every loop over this vector tests for null.
     */
    private final java.util.Vector views = new java.util.Vector();
    /**
     * The book's listeners. Every notification loop in this class walks them from the last added
     * to the first.
     */
    private final java.util.Vector listeners = new java.util.Vector();
    /**
     * Extra visitors, such as registered book edits. visitAllFormulas calls them after the sheets,
     * the names and the pivot tables.
     */
    private final java.util.Vector formulaVisitors = new java.util.Vector();

    /**
     * Palette and text layout are made on first use. The first listener that supplies one, asked
     * from the last listener backwards, wins; otherwise a default is built.
     */
    private Palette palette;
    private TextLayout textLayout;
    private DrawingGroup drawingGroup;
    private PivotCollection pivotGroup;
    private AutoFillList autoFiller;
    private final DrawingClient drawingClient = new DrawingClient();
    final CopyHelper m_copyHelper = new CopyHelper();
    /**
     * getNullCopyInfo returns this one instance on every call, rather than a new object each time.
     */
    private final CopyOptions nullCopyInfo = new CopyOptions();
    final FileSharing fileSharing = new FileSharing();

    /**
     * A static count of the books made. Each constructor takes the next value into serial, so the
     * first book made gets 1.
     */
    private static int serialCounter;
    private int serial;

    // Calculation settings
    boolean autoRecalc = true;
    boolean recalcBeforeSave = true;
    boolean m_bIteration;
    /**
     * init restores these defaults: 100 iterations and a maximum change of 0.001. The setters
     * change them without marking anything for recalculation.
     */
    int m_nMaxIterations = 100;
    double m_nMaxChange = 0.001;
    boolean m_bPrecisionAsDisplayed;
    /**
     * Fixed at construction. When it is set, the constructor skips init, calc returns at once, and
     * copyBook does not invalidate recalculation at its end.
     */
    final boolean m_bNeverRecalc;
    private boolean arrayCheckEnabled = true;

    // Book protection
    boolean bookProtected;
    /**
     * The hash of the protection password, or 0 when there is none. setProtection compares a new
     * password's hash against it before allowing a change.
     */
    short protectionHash;
    /**
     * The prohibited actions. They are kept only while the book is protected, and isProhibited
     * masks against them.
     */
    int flagBits;

    // File options, kept to be written back
    boolean bofBit3;
    /**
     * The bofBit fields are kept to be written back. No method of Book sets them, and init leaves
     * them as they were.
     */
    boolean bofBit4;
    boolean bofBit5;
    boolean bofBit8;
    boolean bofBit27;
    boolean bofBit28;
    boolean bofBit29;
    boolean bofBit30;
    boolean pixelWidthMode;
    /**
     * prepareSave clears this flag at the start of each save.
     */
    boolean abortSave;

    /**
     * Column widths in twips rather than character units; each name is read somewhere.
     */
    boolean useTwipsColumns;
    boolean widthsInTwips;

    /**
     * init resets it to the same value. checkCodeName keeps every sheet's code name from equalling
     * it, compared ignoring case.
     */
    String codeName = "ThisWorkbook";
    private String name;
    private String hyperlinkBase;
    /**
     * read clears sourceFile. getExcelTemplate falls back to it when no template is set and
     * presume is true.
     */
    ResourceLocator sourceFile;
    ResourceLocator m_templateFormat;
    /**
     * The file the book was last read from or written to. getRealName shows its path when the book
     * has no name of its own.
     */
    private ResourceLocator workingFile;
    private ReadResult readResult;
    private SaveRequest document;

    /**
     * While this is true, notifyModified sends nothing, modified counts nothing and calc does
     * nothing. init(false) and prepareForRead set it; endLoad and initBook clear it.
     */
    boolean loading;
    private boolean inited;
    /**
     * These counters nest. Notifications, updates, edits and transactions each act only when their
     * outermost level ends.
     */
    private int notifySuppressed;
    private int updatesSuspended;
    private int editDepth;
    /**
     * modified raises this count outside a load, endLoad sets it back to 0, and setModifiedCount
     * lets callers reset it, for instance after a save.
     */
    private long modifiedCount;
    /**
     * Set when fireChanged is held back. resumeUpdates fires the change once the last suspension
     * ends and this flag is still set.
     */
    private boolean pendingChange;
    private int transactionDepth;
    /**
     * The global edit of the outermost transaction. transactCommit discards it; transactRollback
     * undoes it first and then discards it.
     */
    private BookEdit transaction;

    public Book()
    {
        // Delegates with a null group and with recalculation allowed, so the new book gets its
        // defaults.
        this(null);
    }

    public Book(LockGroup group)
    {
        this(group, false);
    }

    /**
     * A book made with neverRecalc set is an undo snapshot: it is never recalculated and gets no
     * sheets of its own until a copy fills it.
     */
    public Book(LockGroup group, boolean neverRecalc)
    {
        m_bNeverRecalc = neverRecalc;
        serial = ++serialCounter;
        // The group must be joined first, because getGroup supplies the key of the cache looked up
        // on the next line.
        joinGroup(group);
        m_cache = SheetCache.getCache(getGroup());
        m_cache.addBook(this);
        // This depends on m_cache through getCalcEngine, so it must follow the cache registration.
        m_relatedBooks = getCalcEngine().getRelatedBooks(this);
        // The headless view is made before init, because init(true) ends in initBook, which calls
        // defaultView.init.
        defaultView = bookView = new BookView(this);
        views.addElement(defaultView);
        // An undo snapshot skips init entirely: it has no sheets, no default formats and is not
        // inited until a copy fills it.
        if (!neverRecalc)
            init(true);
    }

    // <> Lock group

    public void setGroup(LockGroup group)
    {
        super.setGroup(group);
        // All five aliases are set to the new group, the same object the superclass was just
        // given.
        m_group = parserPool = lockGroup = parseContext = formatMode = group;
    }

    /**
     * A book that leaves its group leaves the group's cache too.
     */
    public void quitGroup()
    {
        // The book is removed while m_cache still names the old group's cache; after quitGroup it
        // would no longer match.
        m_cache.removeBook(this);
        super.quitGroup();
    }

    public String getGroupName()
    {
        return getGroup().getName();
    }

    public void setGroupName(String me) throws LocalizedException
    {
        // When setName returns a group other than the current one, the book leaves the old cache
        // and joins the new one's. A null result or the same group leaves everything as it was.
        LockGroup old = getGroup();
        LockGroup group = old.setName(me, this);
        if (group != null && group != old)
        {
            m_cache.removeBook(this);
            m_cache = SheetCache.getCache(group);
            m_cache.addBook(this);
            m_relatedBooks = getCalcEngine().getRelatedBooks(this);
        }
    }

    public static Book fromDrawingGroupClient(ClipboardSource client)
    {
        // Only clients made by a Book, which are DrawingClient objects, can be passed; any other
        // client fails the cast.
        return ((DrawingClient)client).getBook();
    }

    // <> Initialisation

    /**
     * Empties the book for a file to be read into it or, with reset, gives it the defaults of a
     * new book: the standard font, formats and one sheet.
     */
    void init(boolean reset)
    {
        // A read (reset false) leaves loading on until endLoad. With reset, initBook at the end
        // turns loading off and inited on.
        loading = !reset;
        inited = false;
        m_sheets.clear();
        caches.clear();
        definedNames.clear();
        m_formats.clear();
        m_fonts.clear();
        m_valFormats.clear();
        m_validationRules.clear();
        palette = null;
        drawingGroup = null;
        pivotGroup = null;
        autoRecalc = true;
        recalcBeforeSave = true;
        m_bIteration = false;
        m_nMaxIterations = 100;
        m_nMaxChange = 0.001;
        m_bPrecisionAsDisplayed = false;
        bookProtected = false;
        protectionHash = 0;
        flagBits = 0;
        codeName = "ThisWorkbook";
        // Built-in value formats are made in both cases, so a file being read finds them in place.
        initValueFormats();
        // A file that is read brings its own fonts, formats and sheets.
        if (reset)
        {
            initFormats();
            insertSheetsImpl(0, 1);
            initBook();
        }
    }

    /**
     * The built-in value formats of the locale, which every book has.
     */
    private void initValueFormats()
    {
        // Slot i gets a format numbered i. The builtin flag is true where the locale gives no
        // pattern, and only slots that have a pattern are parsed.
        String[] builtin = getGroup().getExtendedLocaleInfo().m_valueFormats;
        CalcContext ctx = getGroup().getBasicLocaleInfo(0x60000000);
        for (int i = 0; i < builtin.length; i++)
        {
            FormatFlag format = makeValueFormat(i, i, builtin[i] == null);
            if (builtin[i] != null)
            {
                // Each parser taken from the group is given back once its pattern has been parsed
                // into the format.
                FormatGroup parser = getGroup().getStringParser(builtin[i]);
                format.parse(getGroup(), parser, null, ctx);
                getGroup().release(parser);
            }
        }
    }

    /**
     * The default font and the 21 standard formats of a new book: style formats, with the
     * default cell format at 15. Their fill takes the automatic colours 0 and 1 (a file's 64 and
     * 65).
     */
    private void initFormats()
    {
        // This font becomes index 0, which is what getDefaultFont returns, and every standard
        // format below holds this same object.
        Font font = new Font(getGroup(), "Arial", 200, false, false);
        m_fonts.add(font);
        FormulaValue rule = makeValidationRule(0);
        for (int i = 0; i < 21; i++)
        {
            CellStyle style = new CellStyle();
            // At i 15 the arguments 0 and getFormat(0) replace 4095 and null. By then format 0 is
            // the style added when i was 0, so the default cell format refers to the first style
            // format.
            style.setProperties(font, getValueFormat(0), rule, true, false, false, false, i == 15 ? 0 : 4095, i == 15 ? getFormat(0) : null,
                    (short)0, 0, false, (short)2, (short)0, false, (short)0, true, true, true, true, true, true, 0, 0, 1, false);
            m_formats.add(style);
        }
    }

    public void initBook()
    {
        loading = false;
        // Unlike endLoad, which tells the listener list, this tells each view's own listener,
        // skipping empty slots and views that have none.
        inited = true;
        defaultView.init();
        for (int i = 0; i < views.size(); i++)
        {
            BookView view = (BookView)views.elementAt(i);
            if (view != null && view.getListener() != null)
                view.getListener().bookInited();
        }
        m_relatedBooks.invalidateRecalc();
    }

    /**
     * Only marks a read as under way; init(false) is what empties the tables.
     */
    void prepareForRead()
    {
        loading = true;
        inited = false;
    }

    /**
     * Called when a file holds a new book rather than more of the current one.
     */
    void onNewBook()
    {
        m_relatedBooks.invalidateRecalc();
    }

    /**
     * Ends a read: the book is whole again, each sheet has header formats, and its listeners
     * start afresh with it.
     */
    void endLoad()
    {
        loading = false;
        inited = true;
        // Sheets made while loading were not initialised with defaults (see insertSheetsImpl).
        // They get them here, now that the file's fonts and formats have been read.
        for (int i = 0; i < getSheetCount(); i++)
            getSheetImpl(i).ensureDefaultFormats();
        updateVisibleSheets();
        for (int i = listeners.size(); i-- > 0;)
            ((BookListener)listeners.elementAt(i)).bookInited();
        m_relatedBooks.invalidateRecalc();
        // The load itself does not count as a modification of the book.
        modifiedCount = 0;
    }

    /**
     * Trims the tables to what they hold.
     */
    public void shrink()
    {
        m_sheets.shrink();
        caches.shrink();
        m_formats.shrink();
        m_fonts.shrink();
        m_valFormats.shrink();
        m_validationRules.shrink();
        definedNames.shrink();
    }

    public boolean isInited()
    {
        return inited;
    }

    public boolean isLoading()
    {
        return loading;
    }

    int getSerial()
    {
        return serial;
    }

    // <> Sheets

    public int getSheetCount()
    {
        return m_sheets.getSize();
    }

    public Worksheet2 getSheet(int index)
    {
        return getSheetImpl(index);
    }

    public Worksheet getSheetImpl(int index)
    {
        // An index out of range gives null rather than throwing.
        return index >= 0 && index < m_sheets.getSize() ? m_sheets.get(index) : null;
    }

    /**
     * Returns the sheet at index while a file is read, making sheets up to it as needed.
     */
    Worksheet initSheet(int index, BiffBookReader reader)
    {
        // For example, index 3 on a book of one sheet inserts 3 + 1 - 1 = 3 sheets at position 1,
        // giving four sheets.
        if (index >= m_sheets.getSize())
            insertSheetsImpl(m_sheets.getSize(), index + 1 - m_sheets.getSize());
        return getSheetImpl(index);
    }

    void initCacheSheets(int count)
    {
        // Earlier cache sheets are dropped first, so count is the final total.
        caches.clear();
        for (int i = 0; i < count; i++)
            caches.add(Worksheet.createCacheSheet(this));
    }

    Worksheet.CacheSheet getCacheSheet(int index)
    {
        return (Worksheet.CacheSheet)caches.getObject(index);
    }

    /**
     * The index of a sheet of this book, or -1.
     */
    int find(Worksheet sheet)
    {
        // An identity search: a sheet that is not in this book gives -1.
        return m_sheets.find(sheet);
    }

    public Worksheet findSheet(String sheetName)
    {
        // Names are compared with the group's case-insensitive equality, and the first match in
        // sheet order wins.
        for (int i = 0; i < getSheetCount(); i++)
            if (getGroup().equalsIgnoreCase(getSheetImpl(i).getName(), sheetName))
                return getSheetImpl(i);
        return null;
    }

    public Worksheet findSheetByCodeName(String sheetName)
    {
        for (int i = 0; i < getSheetCount(); i++)
            if (getSheetImpl(i).isCodeNameEqual(sheetName))
                return getSheetImpl(i);
        return null;
    }

    /**
     * A code name must be unique among the sheets and differ from the book's own.
     */
    void checkCodeName(String sheetName, Worksheet sheet) throws LocalizedException
    {
        Worksheet other = findSheetByCodeName(sheetName);
        // A sheet may keep its own code name. The book's code name is compared with the group's
        // case-insensitive test, while sheet code names use isCodeNameEqual.
        if ((other != null && other != sheet) || getGroup().equalsIgnoreCase(codeName, sheetName))
            throw new SheetErrorTypes(SheetErrorTypes.eInvalidCodeName);
    }

    private void insertSheetsImpl(int start, int count)
    {
        // Slots are opened first and filled afterwards. Renumbering runs before the views are
        // attached, so that every sheet after start already has its final index.
        m_sheets.insert(start, count);
        for (int i = start; i < start + count; i++)
        {
            Worksheet sheet = new Worksheet(this, i, m_bNeverRecalc);
            m_sheets.setObject(i, sheet);
        }
        renumberSheets();
        for (int i = start; i < start + count; i++)
        {
            Worksheet sheet = getSheetImpl(i);
            // View infos are made for slot 1 onward; the headless view at slot 0 gets none here.
            for (int v = 1; v < views.size(); v++)
                if (views.elementAt(v) != null)
                    sheet.createViewInfo((BookView)views.elementAt(v));
            // a file being read has no fonts and formats yet: endLoad gives its sheets their defaults
            sheet.initialize(!loading);
        }
    }

    private void renumberSheets()
    {
        // Every sheet takes its array position; the loop's direction does not change the result.
        for (int i = m_sheets.getSize(); i-- > 0;)
            m_sheets.get(i).sheetIndex = i;
    }

    public void insertSheets(int start, int count) throws LocalizedException
    {
        // start may equal the sheet count, which appends, and count must be positive. Any other
        // range throws before anything changes.
        if (start < 0 || start > getSheetCount() || count <= 0)
            throw new LocalizedException((short)2);
        insertSheetsImpl(start, count);
        // The engine gets start, the old last index (the new count minus count minus one) and the
        // count. For example, inserting 2 sheets at 1 into 3 sheets passes 1, 2, 2.
        getCalcEngine().fixupSheets(this, start, getSheetCount() - count - 1, count);
        modified(false);
        // The span reported covers only the new sheets, from start to start + count - 1.
        notifyModified(4, 0, start, 0, 0, start + count - 1, -2, -2);
        updateVisibleSheets();
    }

    public void insertSheet(SheetSelection comm) throws CopyException, ErrorDefinitions, ProtectionErrors
    {
        try
        {
            // At least one sheet is inserted, at the active sheet's position, even when no sheets
            // are selected.
            insertSheets(comm.getActiveSheet().getSheetNumber(), Math.max(1, comm.getSelectedSheetCount()));
        }
        catch (ProtectionErrors e)
        {
            // Caught ahead of the general handler, so protection errors pass through unchanged
            // while every other LocalizedException becomes a generic error.
            throw e;
        }
        catch (LocalizedException e)
        {
            throw new ErrorDefinitions(ErrorDefinitions.eGeneric);
        }
    }

    public void deleteSheets(int start, int count) throws LocalizedException
    {
        // The range must lie entirely within the existing sheets.
        if (start < 0 || count <= 0 || start + count > getSheetCount())
            throw new LocalizedException((short)2);
        // A book keeps at least one sheet while it is not being read.
        if (count >= getSheetCount() && !loading)
            throw new LocalizedException((short)2);
        // The sheet objects are collected before any are removed, because deletion shifts the
        // indexes.
        Worksheet[] sheets = new Worksheet[count];
        for (int i = 0; i < count; i++)
            sheets[i] = getSheetImpl(start + i);
        deleteSheetsImpl(sheets);
    }

    public void deleteSheet(SheetSelection comm) throws CopyException, ErrorDefinitions, ProtectionErrors
    {
        deleteSelected(selectedSheets(BookView.fromAPI(comm)));
    }

    public void deleteSheet(CellArea comm) throws CopyException, ErrorDefinitions, ProtectionErrors
    {
        deleteSelected(selectedSheets(comm));
    }

    private void deleteSelected(Worksheet[] sheets) throws ErrorDefinitions
    {
        // Deleting every sheet is refused here, and unlike deleteSheets there is no exception for
        // a book being loaded.
        if (sheets.length >= getSheetCount())
            throw new ErrorDefinitions(ErrorDefinitions.eGeneric);
        deleteSheetsImpl(sheets);
    }

    /**
     * Removes the given sheets, which must be this book's and in ascending order.
     */
    private void deleteSheetsImpl(final Worksheet[] sheets)
    {
        checkSheets(sheets);
        // map gives each old index its new one, or -1 for a deleted sheet. For example, deleting
        // sheets 1 and 3 of five gives 0, -1, 1, -1, 2.
        int[] map = new int[getSheetCount()];
        int next = 0;
        for (int i = 0, j = 0; i < map.length; i++)
        {
            // This single pass matches correctly only because sheets is in ascending order, which
            // checkSheets demands.
            if (j < sheets.length && sheets[j] == getSheetImpl(i))
            {
                map[i] = -1;
                j++;
            }
            else
                map[i] = next++;
        }
        // References are fixed through the map before any sheet leaves, while the old indexes are
        // still valid.
        getCalcEngine().fixupSheets(this, map);
        // Sheets are removed from last to first, so each sheet's number, not yet renumbered, still
        // names its own slot when it is deleted.
        for (int i = sheets.length; i-- > 0;)
        {
            int index = sheets[i].getSheetNumber();
            for (int v = 0; v < views.size(); v++)
                if (views.elementAt(v) != null)
                    sheets[i].removeViewInfo((BookView)views.elementAt(v));
            m_sheets.delete(index, 1);
            // Names scoped to the deleted sheet are deleted with it; the scan runs backwards so
            // deletions do not skip any.
            for (int n = definedNames.getSize(); n-- > 0;)
                if (definedNames.getDefinedName(n).m_sheet == sheets[i])
                    definedNames.delete(n, 1);
        }
        // Renumbering must come before the views repair their active sheet, so that the repair
        // sees the final indexes.
        renumberSheets();
        for (int v = 0; v < views.size(); v++)
            if (views.elementAt(v) != null)
                ((BookView)views.elementAt(v)).repairActiveSheet();
        m_relatedBooks.invalidateRecalc();
        modified(false);
        // The whole remaining sheet range is reported, since every index after the first deleted
        // sheet may have changed.
        notifyModified(4, 0, 0, 0, 0, getSheetCount() - 1, -2, -2);
        updateVisibleSheets();
    }

    /**
     * The startup check of a sheet list: it is non-empty, belongs to this book and is strictly
     * ordered.
     */
    private void checkSheets(final Worksheet[] sheets)
    {
        new StartupTask()
        {
            protected void run()
            {
                // These checks throw AssertionError directly, whether or not JVM assertions are
                // enabled.
                if (sheets.length <= 0)
                {
                    throw new AssertionError();
                }
                else
                {
                    int i = -1;

                    for (int j = 0; j < sheets.length; ++j)
                    {
                        if (sheets[j].m_book != Book.this)
                            throw new AssertionError();

                        // Sheet numbers must rise strictly, so equal numbers fail too. For
                        // example, 0, 2, 5 passes while 0, 2, 2 fails.
                        if (sheets[j].getSheetNumber() <= i)
                            throw new AssertionError();

                        i = sheets[j].getSheetNumber();
                    }
                }
            }
        };
    }

    private Worksheet[] selectedSheets(BookView view)
    {
        // Two passes: the first counts the selected sheets to size the array, and the second fills
        // it in sheet order, so the result is ascending as checkSheets requires.
        int count = 0;
        for (int i = 0; i < getSheetCount(); i++)
            if (view.isSheetSelected(i))
                count++;
        Worksheet[] sheets = new Worksheet[count];
        for (int i = 0, j = 0; i < getSheetCount(); i++)
            if (view.isSheetSelected(i))
                sheets[j++] = getSheetImpl(i);
        return sheets;
    }

    private Worksheet[] selectedSheets(CellArea area)
    {
        // The same two passes as the view overload, with the area's contains test deciding which
        // sheets are taken.
        int count = 0;
        for (int i = 0; i < getSheetCount(); i++)
            if (area.contains(getSheetImpl(i)))
                count++;
        Worksheet[] sheets = new Worksheet[count];
        for (int i = 0, j = 0; i < getSheetCount(); i++)
            if (area.contains(getSheetImpl(i)))
                sheets[j++] = getSheetImpl(i);
        return sheets;
    }

    public void setNumSheets(int num) throws LocalizedException
    {
        // A count below 1 is refused, an equal count does nothing, and otherwise sheets are added
        // or removed at the end.
        if (num < 1)
            throw new LocalizedException((short)2);
        if (num > getSheetCount())
            insertSheets(getSheetCount(), num - getSheetCount());
        else if (num < getSheetCount())
            deleteSheets(num, getSheetCount() - num);
    }

    public void moveSheet(int atSheet, SheetSelection sel) throws ErrorDefinitions
    {
        moveSheets(atSheet, selectedSheets(BookView.fromAPI(sel)));
    }

    public void moveSheet(int atSheet, CellArea sel) throws ErrorDefinitions
    {
        moveSheets(atSheet, selectedSheets(sel));
    }

    /**
     * Moves the sheets, keeping their order, so that the first lands at atSheet.
     */
    private void moveSheets(int atSheet, Worksheet[] sheets) throws ErrorDefinitions
    {
        checkSheets(sheets);
        int count = getSheetCount();
        // The moved block must fit inside the book: with 5 sheets, moving 2 allows atSheet from 0
        // to 3.
        if (atSheet < 0 || atSheet + sheets.length > count)
            throw new ErrorDefinitions(ErrorDefinitions.eGeneric);
        // Builds the final order by removing the moved sheets and inserting them at atSheet in
        // their own order. For example, moving sheet A of A B C D to 2 gives B C A D.
        java.util.Vector order = new java.util.Vector();
        for (int i = 0; i < count; i++)
            order.addElement(getSheetImpl(i));
        for (int i = 0; i < sheets.length; i++)
            order.removeElement(sheets[i]);
        for (int i = 0; i < sheets.length; i++)
            order.insertElementAt(sheets[i], atSheet + i);
        int[] map = new int[count];
        boolean moves = false;
        for (int i = 0; i < count; i++)
        {
            // map[i] is the new index of old sheet i; in the example above it is 2, 0, 1, 3.
            map[i] = order.indexOf(getSheetImpl(i));
            moves |= map[i] != i;
        }
        // sheets moved to their own place stay (the sheet array takes only a map that moves)
        if (!moves)
            return;
        // As in deleteSheetsImpl, the engine is fixed up with the map before the sheet array
        // itself is remapped.
        getCalcEngine().fixupSheets(this, map);
        m_sheets.remap(map);
        renumberSheets();
        m_relatedBooks.invalidateRecalc();
        modified(false);
        notifyModified(4, 0, 0, 0, 0, count - 1, -2, -2);
    }

    public void copySheet(int atSheet, SheetSelection sel) throws ErrorDefinitions
    {
        copySheets(atSheet, selectedSheets(BookView.fromAPI(sel)));
    }

    public void copySheet(int atSheet, CellArea sel) throws ErrorDefinitions
    {
        copySheets(atSheet, selectedSheets(sel));
    }

    private void copySheets(int atSheet, Worksheet[] sheets) throws ErrorDefinitions
    {
        checkSheets(sheets);
        // atSheet may equal the sheet count, which appends the copies at the end.
        if (atSheet < 0 || atSheet > getSheetCount())
            throw new ErrorDefinitions(ErrorDefinitions.eGeneric);
        // Empty sheets are inserted first; the next loop fills each of them from its source.
        insertSheetsImpl(atSheet, sheets.length);
        getCalcEngine().fixupSheets(this, atSheet, getSheetCount() - sheets.length - 1, sheets.length);
        for (int i = 0; i < sheets.length; i++)
        {
            // The sources are held as objects, so they are copied correctly even when the
            // insertion shifted their indexes, for example when copying sheet 0 to position 0.
            getSheetImpl(atSheet + i).copyFrom(sheets[i], true);
            // the copy takes its source's view settings, but joins no selection (a group edit)
            for (int v = 0; v < views.size(); v++)
                if (views.elementAt(v) != null)
                    ((BookView)views.elementAt(v)).setSheetSelected(atSheet + i, false, false, false);
        }
        // A copy takes its source's number with the rest of its state.
        renumberSheets();
        modified(false);
        notifyModified(4, 0, atSheet, 0, 0, atSheet + sheets.length - 1, -2, -2);
    }

    void updateVisibleSheets()
    {
        for (int v = 0; v < views.size(); v++)
            if (views.elementAt(v) != null)
                ((BookView)views.elementAt(v)).repairActiveSheet();
    }

    // <> Views

    int getViewCount()
    {
        return views.size();
    }

    BookView getView(int index)
    {
        return (BookView)views.elementAt(index);
    }

    /**
     * Makes a view for the listener in the first free slot and gives each sheet a view info for
     * it.
     */
    BookView createBookViewInfo(BookListener listener)
    {
        // Slot 0 belongs to the headless view. The search takes the first slot from 1 onward that
        // is empty or whose view is no longer used, and otherwise appends a new slot.
        int index = 1;
        while (index < views.size() && views.elementAt(index) != null && ((BookView)views.elementAt(index)).isUsed())
            index++;
        BookView view = new BookView(this, listener);
        if (index < views.size())
        {
            BookView old = (BookView)views.elementAt(index);
            // A view left in a reused slot first gives up its sheet view infos.
            if (old != null)
                old.detachViewInfos();
            views.setElementAt(view, index);
        }
        else
            views.addElement(view);
        // The slot number becomes the view's generation.
        view.setGeneration(index);
        // A new view starts from the headless view's settings.
        view.copy(defaultView);
        // The listener also joins the book's listener list, so it receives notifications.
        listeners.addElement(listener);
        return view;
    }

    SheetView2 getViewInfo(BookView view, int sheetIndex)
    {
        Worksheet sheet = getSheetImpl(sheetIndex);
        // Gives null for an index that has no sheet.
        return sheet != null ? sheet.findViewInfoOrDefault(view) : null;
    }

    /**
     * Makes view the settings of every other view, the headless one included.
     */
    void propagateViewInfo(BookView view)
    {
        // Null slots and the source view itself are skipped. Every other view, the headless one
        // included, takes the source's settings and each sheet's view info for it.
        for (int v = 0; v < views.size(); v++)
        {
            BookView other = (BookView)views.elementAt(v);
            if (other == null || other == view)
                continue;
            other.copy(view);
            for (int i = 0; i < getSheetCount(); i++)
                getSheetImpl(i).findViewInfoOrDefault(other).copyFrom(getSheetImpl(i).findViewInfoOrDefault(view));
        }
    }

    public BookView getHeadlessBookViewInfo()
    {
        return defaultView;
    }

    public void setHeadlessBookViewInfo(BookView topDefaults)
    {
        // Copying the headless view onto itself is skipped.
        if (topDefaults != defaultView)
            defaultView.copy(topDefaults);
    }

    // <> Listeners

    public void addBookListener(BookListener bl)
    {
        // Adding a listener that is already registered does nothing.
        if (!listeners.contains(bl))
            listeners.addElement(bl);
    }

    public void removeBookListener(BookListener bl)
    {
        // Removing a listener also frees every view from slot 1 onward that belonged to it,
        // leaving the slot null for createBookViewInfo to reuse.
        listeners.removeElement(bl);
        for (int v = 1; v < views.size(); v++)
        {
            BookView view = (BookView)views.elementAt(v);
            if (view != null && view.getListener() == bl)
            {
                view.detachViewInfos();
                view.clearListener();
                views.setElementAt(null, v);
            }
        }
    }

    public int getBookListenerCount()
    {
        return listeners.size();
    }

    public BookListener getBookListener(int index)
    {
        return (BookListener)listeners.elementAt(index);
    }

    void addListener(FormulaVisitor visitor)
    {
        formulaVisitors.addElement(visitor);
    }

    void removeListener(FormulaVisitor visitor)
    {
        formulaVisitors.removeElement(visitor);
    }

    void registerEdit(BookEdit edit)
    {
        // While registered, an edit is a formula visitor, so visitAllFormulas reaches it.
        addListener(edit);
    }

    void unregisterEdit(BookEdit edit)
    {
        removeListener(edit);
    }

    /**
     * Asks the listeners what to do about an entry that failed its validation rule; each may
     * change the answer, and without listeners the code stands.
     */
    short handleValidationError(Worksheet sheet, int row, int col, short code, CharBuffer entry, CharBuffer value)
    {
        // Each listener receives the code the previous one returned, asked from the last listener
        // added to the first; the final answer is returned.
        for (int i = listeners.size(); i-- > 0;)
            code = getBookListener(i).validationFailed(sheet, row, col, code, entry, value);
        return code;
    }

    public Terminable getUndoClient(InsertDeleteEdit edit)
    {
        return new DrawingFormulaVisitor(edit);
    }

    void lockNotify()
    {
        // Calls nest: notifications stay off until every lockNotify has been matched by an
        // unlockNotify.
        notifySuppressed++;
    }

    void unlockNotify()
    {
        notifySuppressed--;
    }

    boolean isNotifySuppressed()
    {
        return notifySuppressed > 0;
    }

    /**
     * Reports a change to every listener, unless notification is suppressed.
     */
    public void notifyModified(int tag, int attribute, int sheet, int changeElement, int element, int sheet2, int element12, int element22)
    {
        // Notifications are also silent while a file is being read.
        if (loading || isNotifySuppressed())
            return;
        for (int i = listeners.size(); i-- > 0;)
            ((BookListener)listeners.elementAt(i)).modified(tag, attribute, sheet, changeElement, element, sheet2, element12, element22);
    }

    /**
     * Counts a change of the book, of its data or, with formatOnly, of its settings alone.
     */
    public void modified(boolean formatOnly)
    {
        // Changes made during a load are not counted.
        if (!loading)
            modifiedCount++;
    }

    public long getModifiedCount()
    {
        return modifiedCount;
    }

    public void setModifiedCount(long n)
    {
        modifiedCount = n;
    }

    void suspendUpdates()
    {
        updatesSuspended++;
    }

    void resumeUpdates()
    {
        // A change held back during a suspension is fired once, when the outermost resumeUpdates
        // ends it.
        if (--updatesSuspended == 0 && pendingChange)
            fireChanged();
    }

    void beginEdit()
    {
        editDepth++;
    }

    void endEdit()
    {
        // Only the outermost endEdit recalculates and fires the change.
        if (--editDepth == 0)
            endChanges();
    }

    /**
     * Ends a group of changes: the book recalculates if it recalculates automatically, and the
     * listeners are told.
     */
    void endChanges()
    {
        if (isAutoRecalc())
            checkRecalc(false);
        fireChanged();
    }

    void fireChanged()
    {
        // While updates are suspended or an edit is open, the change is only marked. resumeUpdates
        // or the outermost endEdit fires it later.
        if (updatesSuspended > 0 || editDepth > 0)
        {
            pendingChange = true;
            return;
        }
        pendingChange = false;
        for (int i = listeners.size(); i-- > 0;)
            ((BookListener)listeners.elementAt(i)).modified(0, 0);
    }

    void notifyChanged()
    {
        // The change is counted before the listeners hear of it.
        modified(false);
        fireChanged();
    }

    void notifyCopyDone()
    {
        for (int i = listeners.size(); i-- > 0;)
            ((BookListener)listeners.elementAt(i)).endClipboard();
    }

    void notifyFormulasReplaced()
    {
        m_relatedBooks.invalidateRecalc();
        fireChanged();
    }

    void discardPending()
    {
        pendingChange = false;
    }

    void refreshAll()
    {
        m_relatedBooks.invalidateRecalc();
        notifyModified(4, 0, 0, 0, 0, getSheetCount() - 1, -2, -2);
    }

    void freeMemory()
    {
        // Lets the engine release memory, then trims the book's tables.
        m_cache.getCalcEngine().gc();
        shrink();
    }

    public void gc(boolean force, boolean closeDisplayFile)
    {
        // With force set, the engine's memory and the book's tables are freed as well; the group's
        // gc runs in every case.
        if (force)
            freeMemory();
        getGroup().gc();
    }

    // <> Recalculation

    public FormulaEngine getCalcEngine()
    {
        // This engine is shared by every book in the same cache.
        return m_cache.getCalcEngine();
    }

    public boolean isAutoRecalc()
    {
        return autoRecalc;
    }

    public void setAutoRecalc(boolean isAuto)
    {
        autoRecalc = isAuto;
        modified(false);
    }

    /**
     * Recalculates when the book recalculates automatically and something is out of date.
     */
    public void checkRecalc()
    {
        // Behaves the same as checkRecalc(false).
        if (isAutoRecalc())
            checkRecalc(false);
    }

    /**
     * The readers of values call this before they read: the book recalculates only when it does
     * so automatically, and then only what is out of date.
     */
    public void checkRecalc(boolean enforce)
    {
        if (isAutoRecalc())
            calc(false);
    }

    private void calc(boolean enforce)
    {
        // Undo snapshots and books being read are never calculated.
        if (m_bNeverRecalc || loading)
            return;
        try
        {
            getCalcEngine().checkRecalc(this, enforce, true);
        }
        catch (InterruptedException e)
        {
            // An interrupted calculation sets the thread's interrupt flag again instead of
            // throwing.
            Thread.currentThread().interrupt();
        }
    }

    public void forceRecalc()
    {
        // calc does not check autoRecalc, so this forced calculation runs in manual mode too,
        // though not for snapshots or during a load.
        getCalcEngine().invalidateRecalc(this);
        calc(true);
    }

    public void recalc() throws LocalizedException
    {
        // Runs whether or not recalculation is automatic.
        calc(true);
    }

    void invalidateRecalc()
    {
        getCalcEngine().invalidateRecalc(this);
    }

    /**
     * Drops the cached layout the flags name and tells the views.
     */
    void invalidate(int flags)
    {
        // The flags are reported over every sheet, from 0 to the last.
        notifyModified(flags, 0, 0, 0, 0, getSheetCount() - 1, -2, -2);
    }

    void scheduleRecalc()
    {
        getCalcEngine().checkInvokeLater(this);
    }

    void invalidateSupBooks()
    {
        getCalcEngine().invalidateSupBooks();
    }

    void formulaChanged()
    {
        getCalcEngine().invalidateOrder(this);
    }

    boolean isArrayCheckEnabled()
    {
        return arrayCheckEnabled;
    }

    public boolean isIterationEnabled()
    {
        return m_bIteration;
    }

    public void setIterationEnabled(boolean b)
    {
        m_bIteration = b;
        // Switching iteration marks the related books for recalculation; changing the limits does
        // not.
        m_relatedBooks.invalidateRecalc();
    }

    public int getIterationMax()
    {
        return m_nMaxIterations;
    }

    public void setIterationMax(int max)
    {
        m_nMaxIterations = max;
    }

    public double getIterationMaxChange()
    {
        return m_nMaxChange;
    }

    public void setIterationMaxChange(double min)
    {
        m_nMaxChange = min;
    }

    public boolean isPrecisionAsDisplayed()
    {
        return m_bPrecisionAsDisplayed;
    }

    public void setPrecisionAsDisplayed(boolean me)
    {
        m_bPrecisionAsDisplayed = me;
        // Like iteration, changing display precision marks the related books for recalculation.
        m_relatedBooks.invalidateRecalc();
    }

    /**
     * Visits every formula of the book: the cells of sheet, or of every sheet when it is null,
     * and with names set the defined names and pivot tables, then the registered visitors.
     */
    public void visitAllFormulas(boolean all, boolean force, Worksheet sheet, boolean names, boolean cells, boolean notify, short target)
            throws InterruptedException
    {
        // A null sheet visits every sheet; otherwise only the sheet that is the same object is
        // visited.
        for (int i = 0; i < getSheetCount(); i++)
            if (sheet == null || sheet == getSheetImpl(i))
                getSheetImpl(i).recalculate(all, force, notify, target);
        if (names)
        {
            // Each defined name that has a formula gets setUsed, and names without one are
            // skipped.
            for (int i = definedNames.getSize(); i-- > 0;)
            {
                DefinedName dn = definedNames.getDefinedName(i);
                if (dn.m_formula != null)
                    dn.m_formula.setUsed();
            }
            // The pivot group is visited only if it exists; the visit does not create one.
            if (hasPivotGroup())
                getPivotGroupImpl().visitAllFormulas(all, force, names, cells, target);
        }
        // Visitors are called from the last registered to the first.
        for (int i = formulaVisitors.size(); i-- > 0;)
            ((FormulaVisitor)formulaVisitors.elementAt(i)).visitAllFormulas(all, force, notify, target);
    }

    // <> Cell formats

    public CellStyle getDefaultFormat()
    {
        return m_formats.getScratch();
    }

    public CellStyle getFormat(int index)
    {
        return m_formats.getFormatAt(index);
    }

    public int getFormatCount()
    {
        return m_formats.getSize();
    }

    CellStyle safeGetFormat(int index)
    {
        // An index out of range falls back to the default format instead of failing.
        return index >= 0 && index < m_formats.getSize() ? m_formats.getFormatSafe(index) : getDefaultFormat();
    }

    /**
     * Returns the format of the table that equals style, adding style if there is none.
     */
    public CellStyle newFormat(CellStyle style)
    {
        return (CellStyle)m_formats.makeNew(style);
    }

    /**
     * Drops the new indexes a failed restyling left on the formats.
     */
    void resetFormats()
    {
        m_formats.setNewIndexToUnused();
    }

    public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException
    {
        // Collects the formats of the block of cells from sheet1 to sheet2.
        CellFormat format = new CellFormat(this);
        format.getCellFormats(this, sheet1, row1, col1, sheet2, row2, col2);
        return format;
    }

    // <> Fonts

    public Font getDefaultFont()
    {
        return getFont(0);
    }

    public Font getFont(int index)
    {
        // May return null for an unset slot; makeFont fills such slots.
        return (Font)m_fonts.getObject(index);
    }

    public int getFontCount()
    {
        return m_fonts.getSize();
    }

    /**
     * Used when a file refers to a font by index: a missing font is made on demand, growing the
     * table so the file's numbering is kept.
     */
    Font makeFont(int index)
    {
        Font font = getFont(index);
        if (font == null)
        {
            font = new Font(getGroup());
            m_fonts.growAndSetObject(index, font);
        }
        return font;
    }

    public Font newFont(Font font)
    {
        return (Font)m_fonts.makeNew(font);
    }

    /**
     * Sets the default font and with it the standard formats that use it.
     */
    public void setDefaultFont(String fontName, int size, int charSet)
    {
        // The new values are set on a copy and then copied into the existing default font, so the
        // object at index 0, which the standard formats hold, keeps its identity.
        Font font = new Font(getGroup());
        font.copy(getDefaultFont());
        font.m_name = fontName;
        font.m_nHeight = size;
        font.m_iCharSet = charSet;
        getDefaultFont().copy(font);
        m_relatedBooks.invalidateRecalc();
        modified(false);
        invalidate(144);
    }

    // <> Value formats

    public FormatFlag getValueFormat(int index)
    {
        return (FormatFlag)m_valFormats.getObject(index);
    }

    public int getValueFormatCount()
    {
        return m_valFormats.getSize();
    }

    public FormatFlag getDefaultValueFormat()
    {
        return getValueFormat(0);
    }

    /**
     * Returns the value format at index, making it first if needed; the new format is made with
     * the given number and flag, for the caller to parse its pattern into.
     */
    FormatFlag makeValueFormat(int index, int builtinIndex, boolean builtin)
    {
        // An existing format is returned as it is, and the number and flag arguments are then
        // ignored.
        FormatFlag format = getValueFormat(index);
        if (format == null)
        {
            format = new FormatFlag(builtinIndex, builtin);
            m_valFormats.growAndSetObject(index, format);
        }
        return format;
    }

    public FormatFlag newValueFormat(FormatFlag format)
    {
        return (FormatFlag)m_valFormats.makeNew(format);
    }

    /**
     * The format strings of the value formats of one category.
     */
    public String[] getValueFormats(int category, CalcContext ctx)
    {
        java.util.Vector found = new java.util.Vector();
        CharBuffer cb = new CharBuffer();
        // Empty slots and hidden formats are left out; a category below 0 takes every type.
        for (int i = 0; i < getValueFormatCount(); i++)
        {
            FormatFlag format = getValueFormat(i);
            if (format != null && !format.isHidden() && (category < 0 || format.getType() == category))
            {
                // One buffer serves every format and is cleared before each one is unparsed into
                // it.
                cb.clear();
                format.unparse(formatMode, ctx, cb);
                found.addElement(cb.toString());
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    public String[] getValueFormats(int category, int unused)
    {
        return getValueFormats(category, getGroup().getBasicLocaleInfo());
    }

    // <> Validation rules

    FormulaValue getValidationRule(int index)
    {
        return (FormulaValue)m_validationRules.getObject(index);
    }

    int getValidationRuleCount()
    {
        return m_validationRules.getSize();
    }

    FormulaValue getDefaultValidationRule()
    {
        // Made at index 0 the first time it is asked for.
        return makeValidationRule(0);
    }

    FormulaValue makeValidationRule(int index)
    {
        FormulaValue rule = getValidationRule(index);
        if (rule == null)
        {
            rule = new FormulaValue();
            m_validationRules.growAndSetObject(index, rule);
        }
        return rule;
    }

    // <> Defined names

    public int getDefinedNameCount()
    {
        return definedNames.getSize();
    }

    public DefinedName getDefinedName(int index)
    {
        return definedNames.getDefinedName(index);
    }

    public DefinedName makeDefinedName(int index)
    {
        // A missing slot is filled with a new name, growing the list up to index.
        DefinedName dn = getDefinedName(index);
        if (dn == null)
        {
            dn = new DefinedName(this);
            definedNames.growAndSetObject(index, dn);
        }
        return dn;
    }

    /**
     * Finds a book-level name.
     */
    public DefinedName findDefinedName(String nameText)
    {
        return findDefinedName(nameText, null);
    }

    /**
     * Finds the name that belongs to sheet, or the book-level one with sheet null.
     */
    public DefinedName findDefinedName(String nameText, Worksheet sheet)
    {
        // The list is searched from the end, so among equal names the last one added wins.
        for (int i = definedNames.getSize(); i-- > 0;)
        {
            DefinedName dn = definedNames.getDefinedName(i);
            if (dn != null && dn.matchesName(nameText, sheet))
                return dn;
        }
        return null;
    }

    /**
     * The name as seen from sheet: its own name wins over the book-level one.
     */
    public DefinedName findBestDefinedName(String nameText, Worksheet sheet)
    {
        // The sheet's own name is looked for first and the book-level name only when that fails;
        // with sheet null, only book-level names are searched.
        DefinedName dn = sheet != null ? findDefinedName(nameText, sheet) : null;
        return dn != null ? dn : findDefinedName(nameText, null);
    }

    public String getDefinedName(String defName, int row, int col) throws LocalizedException
    {
        DefinedName dn = findDefinedName(defName);
        // An unknown name throws rather than returning null.
        if (dn == null)
            throw new LocalizedException((short)31);
        // The formula text is rendered relative to row and col.
        return dn.getFormula(this, row, col, getGroup().getBasicLocaleInfo(536870912));
    }

    public void deleteDefinedName(String nameText) throws LocalizedException
    {
        DefinedName dn = findDefinedName(nameText);
        if (dn == null)
            throw new LocalizedException((short)31);
        // Once the name is removed, the engine fixes the references that pointed at it.
        definedNames.remove(dn);
        getCalcEngine().fixupRefsTo(dn);
        m_relatedBooks.invalidateRecalc();
        modified(false);
    }

    /**
     * Defines or redefines a book-level name. dn is the name to change, or null to look it up by
     * nameText; the formula is read as if entered at row and col of sheet, and null defines the
     * name without a formula.
     */
    public DefinedName setDefinedName(DefinedName dn, Worksheet sheet, int row, int col, String nameText, String formula,
            CalcContext ctx, boolean parameter, boolean hidden, short type, boolean virtual) throws LocalizedException
    {
        // With dn null and no book-level name of that text, a new name is made; an existing one is
        // redefined in place.
        if (dn == null)
            dn = findDefinedName(nameText);
        // The formula is parsed before any name is created, so a parse error leaves the name list
        // unchanged.
        Formula parsed = null;
        if (formula != null && formula.length() > 0)
            parsed = getCalcEngine().parse(formula, this, sheet, row, col, 1085440, null, ctx);
        if (dn == null)
        {
            dn = new DefinedName(this);
            // Added as a book-level name; m_sheet is not set on this path.
            dn.setName(nameText, false);
            definedNames.add(dn);
        }
        dn.parameter = parameter;
        dn.hidden = hidden;
        dn.parameterType = type;
        dn.virtualRef = virtual;
        // A null or empty formula leaves parsed null, so the name ends up with no formula.
        dn.setFormula(parsed);
        getCalcEngine().fixupRefsTo(dn);
        m_relatedBooks.invalidateRecalc();
        modified(false);
        return dn;
    }

    public DefinedName setDefinedName(DefinedName dn, Worksheet sheet, int row, int col, String nameText, String formula, CalcContext ctx)
            throws LocalizedException
    {
        return setDefinedName(dn, sheet, row, col, nameText, formula, ctx, false, false, (short)0, false);
    }

    public DefinedName setDefinedName(DefinedName dn, Worksheet sheet, int row, int col, String nameText, String formula, CalcContext ctx,
            short type) throws LocalizedException
    {
        return setDefinedName(dn, sheet, row, col, nameText, formula, ctx, false, false, type, false);
    }

    public DefinedName setDefinedName(DefinedName dn, Worksheet sheet, int row, int col, String nameText, String formula, CalcContext ctx,
            boolean virtual) throws LocalizedException
    {
        return setDefinedName(dn, sheet, row, col, nameText, formula, ctx, false, false, (short)0, virtual);
    }

    /**
     * Defines a built-in name of sheet with a parsed formula.
     */
    void setDefinedName(Worksheet sheet, Formula formula, String nameText, boolean parameter, boolean hidden) throws LocalizedException
    {
        // The name is found or made within sheet's scope; its second setName argument is true,
        // where the public path passes false.
        DefinedName dn = findDefinedName(nameText, sheet);
        if (dn == null)
        {
            dn = new DefinedName(this);
            dn.setName(nameText, true);
            dn.m_sheet = sheet;
            definedNames.add(dn);
        }
        dn.parameter = parameter;
        dn.hidden = hidden;
        dn.setFormula(formula);
        m_relatedBooks.invalidateRecalc();
        modified(false);
    }

    public void setDefinedName(String nameText, String formula, int row, int col) throws LocalizedException
    {
        // A book-level name, parsed with the group's basic locale info.
        setDefinedName(null, null, row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912));
    }

    public void setDefinedName(String nameText, String formula, int row, int col, short type) throws LocalizedException
    {
        setDefinedName(null, null, row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912), type);
    }

    public void setDefinedName(String nameText, String formula, int row, int col, boolean parameter, boolean hidden, short type)
            throws LocalizedException
    {
        setDefinedName(null, null, row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912), parameter, hidden, type, false);
    }

    public void setDefinedName(String nameText, String formula, Worksheet2 sheet, int row, int col) throws LocalizedException
    {
        setDefinedName(null, Worksheet.fromAPI(sheet), row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912));
    }

    public void setDefinedName(String nameText, String formula, Worksheet2 sheet, int row, int col, short type) throws LocalizedException
    {
        setDefinedName(null, Worksheet.fromAPI(sheet), row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912), type);
    }

    public void setDefinedName(String nameText, String formula, Worksheet2 sheet, int row, int col, boolean parameter, boolean hidden,
            short type) throws LocalizedException
    {
        setDefinedName(null, Worksheet.fromAPI(sheet), row, col, nameText, formula, getGroup().getBasicLocaleInfo(536870912),
                parameter, hidden, type, false);
    }

    /**
     * The names Print_Area and Print_Titles of a sheet, as formula text.
     */
    public String getPrintArea(Worksheet sheet, CalcContext ctx)
    {
        return getBuiltinName(sheet, 6, ctx);
    }

    public String getPrintTitles(Worksheet sheet, CalcContext ctx)
    {
        return getBuiltinName(sheet, 7, ctx);
    }

    public void setPrintArea(Worksheet sheet, String formula, CalcContext ctx) throws LocalizedException
    {
        setBuiltinName(sheet, 6, formula, ctx);
    }

    public void setPrintTitles(Worksheet sheet, String formula, CalcContext ctx) throws LocalizedException
    {
        setBuiltinName(sheet, 7, formula, ctx);
    }

    private String getBuiltinName(Worksheet sheet, int which, CalcContext ctx)
    {
        DefinedName dn = findDefinedName(DefinedName.getBuiltinName(which), sheet);
        // A name that is absent gives an empty string rather than null.
        return dn != null ? dn.getFormula(this, 0, 0, ctx) : "";
    }

    private void setBuiltinName(Worksheet sheet, int which, String formula, CalcContext ctx) throws LocalizedException
    {
        String nameText = DefinedName.getBuiltinName(which);
        // A null or empty formula removes the sheet's name instead, and counts as a change even
        // when no name existed.
        if (formula == null || formula.length() == 0)
        {
            DefinedName dn = findDefinedName(nameText, sheet);
            if (dn != null)
            {
                definedNames.remove(dn);
                getCalcEngine().fixupRefsTo(dn);
            }
            modified(false);
            return;
        }
        // The formula is parsed as if entered at the top-left cell of sheet.
        Formula parsed = getCalcEngine().parse(formula, this, sheet, 0, 0, 1085440, null, ctx);
        setDefinedName(sheet, parsed, nameText, false, false);
    }

    public RegionList getRegion(String nameText, int which, int row, int col, CalcContext sourceSheet) throws LocalizedException
    {
        Worksheet sheet = getSheetImpl(which);
        RegionList region = new RegionList(sheet);
        // A name visible from the sheet gives its region directly; any other text is evaluated as
        // a formula at row and col and its value's region is taken.
        DefinedName dn = findBestDefinedName(nameText, sheet);
        if (dn != null)
            dn.computeRegion(sheet, region);
        else
        {
            CellValue value = getCalcEngine().evaluate(nameText, sheet, row, col, false, sourceSheet);
            value.getRegion(region);
        }
        return region;
    }

    // <> Palette, layout and screen

    public Palette getPalette()
    {
        if (palette == null)
        {
            // The loop stops at the first listener, counted from the last, that makes a palette.
            for (int i = listeners.size(); palette == null && i-- > 0;)
                palette = ((BookListener)listeners.elementAt(i)).createPalette();
            if (palette == null)
                palette = new Palette();
        }
        return palette;
    }

    public void setPaletteEntry(int index, int red, int green, int blue)
    {
        // getPalette makes the palette first if it does not exist yet.
        getPalette().setRGB(index, red, green, blue);
        modified(false);
        invalidate(144);
    }

    public TextLayout getTextLayout()
    {
        if (textLayout == null)
        {
            for (int i = listeners.size(); textLayout == null && i-- > 0;)
                textLayout = ((BookListener)listeners.elementAt(i)).createTextLayout();
            if (textLayout == null)
                textLayout = new TextLayout(null, getGroup());
        }
        return textLayout;
    }

    public int getHorzResolution()
    {
        // Both resolutions are fixed at 96.
        return 96;
    }

    public int getVertResolution()
    {
        return 96;
    }

    public boolean isColWidthInTwips()
    {
        return useTwipsColumns;
    }

    public void setColWidthInTwips(boolean twips)
    {
        // Both width flags are kept equal here.
        useTwipsColumns = widthsInTwips = twips;
        modified(false);
        invalidate(144);
    }

    public short getColWidthUnits()
    {
        return (short)(useTwipsColumns ? 1 : 0);
    }

    /**
     * Converts a column width between character units (1/256 of a character) and twips.
     */
    public int convertColWidth(int w, boolean toTwips)
    {
        // A character's width is taken as two thirds of the default font height, and the divisor
        // is at least 1. For example, height 200 gives 133, so 2560 units become 2560 * 133 / 256
        // = 1330 twips, and 1330 converts back to 2560.
        int charWidth = getDefaultFont().m_nHeight * 2 / 3;
        return toTwips ? (int)((long)w * charWidth / 256) : (int)((long)w * 256 / Math.max(1, charWidth));
    }

    public String formatRCNr(int row, int col, boolean isAbsRow, boolean isAbsCol)
    {
        CharBuffer cb = new CharBuffer();
        SheetRefs.formatRCNr(row, col, isAbsRow, isAbsCol, cb);
        return cb.toString();
    }

    // <> Drawing and pivot groups

    public boolean hasDrawingGroup()
    {
        return drawingGroup != null;
    }

    public DrawingGroup getDrawingGroupImpl()
    {
        // Made on first use; hasDrawingGroup tests for it without creating one.
        if (drawingGroup == null)
            drawingGroup = new DrawingGroup(drawingClient);
        return drawingGroup;
    }

    public DrawingMarker getDrawingGroup()
    {
        return getDrawingGroupImpl();
    }

    public boolean hasPivotGroup()
    {
        return pivotGroup != null;
    }

    public PivotCollection getPivotGroupImpl()
    {
        // Made on first use, like the drawing group; hasPivotGroup tests for it without creating
        // one.
        if (pivotGroup == null)
            pivotGroup = new PivotCollection(this);
        return pivotGroup;
    }

    public PivotEventSource getPivotGroup()
    {
        return getPivotGroupImpl().getAPI();
    }

    public AutoFillList getAutoFiller()
    {
        if (autoFiller == null)
            autoFiller = new AutoFillList(this);
        return autoFiller;
    }

    public DatabaseFilter createDatabase()
    {
        return getCalcEngine().createDatabase();
    }

    // <> Names and properties

    public String getName()
    {
        return name;
    }

    public void setName(String newName)
    {
        name = newName;
    }

    /**
     * The name shown for the book: its name, else its file's name.
     */
    public String getRealName()
    {
        // An explicit name wins; otherwise the working file's native path is used, or an empty
        // string when there is no file.
        if (name != null)
            return name;
        return workingFile != null ? workingFile.getNativePath() : "";
    }

    public String getCodeName()
    {
        return codeName;
    }

    public void setCodeName(String newName) throws LocalizedException
    {
        // A null or empty name is refused, and so is one that a sheet already uses as its code
        // name.
        if (newName == null || newName.length() == 0 || findSheetByCodeName(newName) != null)
            throw new SheetErrorTypes(SheetErrorTypes.eInvalidCodeName);
        codeName = newName;
        modified(false);
    }

    public String getHyperlinkBase()
    {
        return hyperlinkBase;
    }

    public void setHyperlinkBase(String base)
    {
        hyperlinkBase = base;
        modified(false);
    }

    public Workbook findBook(String bookName)
    {
        // Every book in the shared cache, this one included, is matched by real name, ignoring
        // case.
        for (int i = 0; i < m_cache.getBookCount(); i++)
        {
            Book book = m_cache.getBook(i);
            if (getGroup().equalsIgnoreCase(book.getRealName(), bookName))
                return book;
        }
        return null;
    }

    public CopyOptions getNullCopyInfo()
    {
        return nullCopyInfo;
    }

    /**
     * The book holds no undoable drawing object of its own; its views do.
     */
    public ArgEvaluator getUndoable()
    {
        return null;
    }

    // <> Protection

    /**
     * Protection can be changed while the book is unprotected, has no password, or is given its
     * password; the password is kept only while the book is protected.
     */
    public void setProtection(boolean structure, String password, int prohibitedActions) throws GenericRecord, LocalizedException
    {
        // A protected book with a stored hash accepts only the matching password. So unprotecting
        // a book protected with a password needs that password, while a book protected without one
        // (hash 0) accepts any.
        short hash = hashPassword(password, false);
        if (bookProtected && protectionHash != 0 && protectionHash != hash)
            throw new ProtectionErrors(EncryptionException.eInvalidPassword);
        bookProtected = structure;
        // Unprotecting clears the prohibited actions and the hash together.
        flagBits = structure ? prohibitedActions : 0;
        protectionHash = structure ? hash : 0;
        // Counted as a change of settings only.
        modified(true);
    }

    /**
     * The hash of a password converted by the group's text converter; 0 for none.
     */
    private short hashPassword(String password, boolean unicode)
    {
        if (password == null || password.length() == 0)
            return 0;
        CharBuffer cb = new CharBuffer(password);
        // The buffer holds two bytes per character, and only the first length bytes, as the
        // converter reports them, are hashed.
        byte[] bytes = new byte[password.length() * 2];
        int length = LocaleUtil.getTextConverter(getGroup()).fromUnicode(bytes, cb, 0, cb.m_nLength);
        return PasswordEncryption.encryptPassword(bytes, length, unicode);
    }

    public boolean isProtected()
    {
        return bookProtected;
    }

    public boolean isPasswordProtected()
    {
        return bookProtected && protectionHash != 0;
    }

    public int getProtectionFlags()
    {
        return flagBits;
    }

    public boolean isProhibited(int what)
    {
        // Prohibitions apply only while the book is protected.
        return bookProtected && (flagBits & what) != 0;
    }

    public void checkProhibited(int what) throws ProtectionErrors
    {
        if (isProhibited(what))
            throw new ProtectionErrors(ProtectionErrors.eBookIsProtected);
    }

    // <> Copy and undo

    /**
     * Copies the whole of another book into this one.
     */
    public void copyAll(Workbook copyFromBook) throws LocalizedException
    {
        // A Workbook that is not a Book fails the cast.
        Book src = (Book)copyFromBook;
        CopyOptions options = new CopyOptions(src, this);
        options.setCopyEntireBook();
        copy(src, options);
        m_relatedBooks.invalidateRecalc();
        notifyModified(4, 0, 0, 0, 0, getSheetCount() - 1, -2, -2);
    }

    protected void dispatchCopy(CopySource source, CopyInfo info, CopyStrategy strategy)
    {
        // The superclass copy runs first; the book's own tables follow only when the strategy
        // copies.
        super.dispatchCopy(source, info, strategy);
        if (strategy.isCopy())
            copyBook((Book)source, info);
    }

    private void copyBook(Book src, CopyInfo info)
    {
        // Fonts, value formats and rules are copied before the formats that refer to them, and the
        // formats before the sheets.
        m_fonts.copy(src.m_fonts, info);
        m_valFormats.copy(src.m_valFormats, info);
        m_validationRules.copy(src.m_validationRules, info);
        m_formats.copy(src.m_formats, info);
        // The copies of the sheets' drawings join this book's drawing group.
        if (src.drawingGroup != null && !info.isUndo())
            src.drawingGroup.setDstCopy(getDrawingGroupImpl(), info);
        // The drawing group's copy target is set before the sheets are copied, so their drawings
        // have a group to join.
        m_sheets.copy(src.m_sheets, info);
        caches.copy(src.caches, info);
        definedNames.copy(src.definedNames, info);
        // Brings each copied sheet's index into line with its position in this book.
        renumberSheets();
        // Only the first 64 palette entries are copied, each split into red, green and blue bytes;
        // for example, 0x336699 gives 0x33, 0x66 and 0x99.
        if (src.palette != null)
            for (int i = 0; i < 64; i++)
            {
                int rgb = src.palette.getRGB(i);
                getPalette().setRGB(i, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
            }
        autoRecalc = src.autoRecalc;
        recalcBeforeSave = src.recalcBeforeSave;
        m_bIteration = src.m_bIteration;
        m_nMaxIterations = src.m_nMaxIterations;
        m_nMaxChange = src.m_nMaxChange;
        m_bPrecisionAsDisplayed = src.m_bPrecisionAsDisplayed;
        bookProtected = src.bookProtected;
        protectionHash = src.protectionHash;
        flagBits = src.flagBits;
        useTwipsColumns = src.useTwipsColumns;
        widthsInTwips = src.widthsInTwips;
        codeName = src.codeName;
        hyperlinkBase = src.hyperlinkBase;
        // Only the headless view takes the source's settings; the other views keep their own.
        defaultView.copy(src.defaultView, info);
        if (!m_bNeverRecalc)
            m_relatedBooks.invalidateRecalc();
    }

    /**
     * Starts a transaction: the state is kept so that transactRollback can go back to it.
     */
    public void transactStart()
    {
        // Only the outermost start takes the global edit; inner starts just count.
        if (transactionDepth++ == 0)
            transaction = BookEdit.getGlobalEdit(this);
    }

    public void transactCommit()
    {
        // A commit without a start does nothing, and an inner commit only counts down.
        if (transactionDepth > 0 && --transactionDepth == 0)
        {
            transaction.die();
            transaction = null;
        }
    }

    public void transactRollback()
    {
        // An inner rollback only counts down. The outermost one undoes everything since the
        // outermost start, including changes that inner commits kept.
        if (transactionDepth > 0 && --transactionDepth == 0)
        {
            transaction.undo();
            transaction.die();
            transaction = null;
        }
    }

    // <> Reading

    public short read(byte[] blob) throws LocalizedException
    {
        // A read with default options that returns only the file type.
        return read(blob, new FileWriteOptions()).getFileType();
    }

    public ReadResult read(byte[] blob, FileWriteOptions options) throws LocalizedException
    {
        try
        {
            // An IOException raised while reading the bytes is reported as a LocalizedException.
            return read(new ByteArrayInputStream(blob), null, options);
        }
        catch (IOException e)
        {
            throw new LocalizedException((short)12, e);
        }
    }

    public short read(InputStream in) throws IOException, LocalizedException
    {
        return read(in, new FileWriteOptions()).getFileType();
    }

    public ReadResult read(InputStream in, FileWriteOptions options) throws IOException, LocalizedException
    {
        return read(in, null, options);
    }

    public short read(InputStream in, short type) throws IOException, LocalizedException
    {
        return read(in);
    }

    public short read(String fileName) throws IOException, LocalizedException
    {
        return read(fileName, new FileWriteOptions()).getFileType();
    }

    public ReadResult read(String fileName, FileWriteOptions options) throws IOException, LocalizedException
    {
        // The stream is closed here whatever the read does, and the file's locator becomes the
        // source.
        InputStream in = new FileInputStream(fileName);
        try
        {
            return read(in, ResourceLocator.getARL(fileName), options);
        }
        finally
        {
            in.close();
        }
    }

    public short readFromBlob(byte[] blob) throws IOException, LocalizedException
    {
        return read(blob);
    }

    public ReadResult readFromBlob(byte[] blob, FileWriteOptions options) throws IOException, LocalizedException
    {
        return read(blob, options);
    }

    /**
     * Reads a workbook file from the stream; source names where it came from, for the file's
     * relative links, and may be null.
     */
    public ReadResult read(InputStream in, ResourceLocator source, FileWriteOptions options) throws IOException, LocalizedException
    {
        if (options == null)
            options = new FileWriteOptions();
        // The book's lock is held for the whole read and released on every path.
        getLock();
        try
        {
            // The whole stream is read into memory first, so the reader works on a seekable
            // buffer.
            SeekableBuffer input = new SeekableBuffer(in.readAllBytes());
            sourceFile = null;
            // Both file locators are set before reading starts.
            workingFile = source;
            Excel97Reader reader = new Excel97Reader(this, input, options.buildOptions());
            try
            {
                // readResult keeps the result of the last completed read, for getReadResults.
                readResult = new ReadResult(this, reader.read());
            }
            finally
            {
                // The reader is closed even when reading fails.
                reader.close();
            }
            return readResult;
        }
        catch (IOException e)
        {
            // IOException and LocalizedException pass through unchanged; anything else is wrapped.
            throw e;
        }
        catch (LocalizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new LocalizedException((short)12, e);
        }
        finally
        {
            releaseLock();
        }
    }

    public ReadResult getReadResults()
    {
        return readResult;
    }

    public ResourceLocator getWorkingFile()
    {
        return workingFile;
    }

    public void setWorkingFile(ResourceLocator file)
    {
        workingFile = file;
    }

    public ResourceLocator getExcelTemplate(boolean presume)
    {
        // With presume set and no template, the file the book was read from is returned instead.
        return m_templateFormat != null || !presume ? m_templateFormat : sourceFile;
    }

    public void setExcelTemplate(ResourceLocator locator)
    {
        m_templateFormat = locator;
    }

    // <> Writing

    public SaveRequest getDocument()
    {
        // Made on first use and kept for later saves.
        if (document == null)
            document = new SaveRequest(this);
        return document;
    }

    /**
     * Gives the formats, fonts and value formats the indexes they are written with.
     */
    void prepareIndexes()
    {
        for (int i = 0; i < getSheetCount(); i++)
            getSheetImpl(i).shrink();
    }

    /**
     * Brings the values up to date before a save when the book says so.
     */
    void prepareSave()
    {
        abortSave = false;
        // A recalculation runs only when both recalcBeforeSave and autoRecalc are on.
        if (recalcBeforeSave && autoRecalc)
            checkRecalc(false);
    }

    public byte[] write(Worksheet2 defSheet, short type) throws LocalizedException
    {
        return write(defSheet, new SaveOptions(type));
    }

    public byte[] write(Worksheet2 defSheet, SaveOptions options) throws LocalizedException
    {
        // The document is written fully into memory, then returned as a byte array.
        SeekableBuffer buffer = new SeekableBuffer();
        writeDocument(buffer, options);
        return buffer.toByteArray();
    }

    public boolean write(Worksheet2 defSheet, OutputStream out, short type) throws IOException, LocalizedException
    {
        return write(defSheet, out, new SaveOptions(type));
    }

    public boolean write(Worksheet2 defSheet, OutputStream out, short type, short addOptions) throws IOException, LocalizedException
    {
        return write(defSheet, out, new SaveOptions(type));
    }

    public boolean write(Worksheet2 defSheet, OutputStream out, SaveOptions options) throws IOException, LocalizedException
    {
        SeekableBuffer buffer = new SeekableBuffer();
        boolean result = writeDocument(buffer, options);
        // Bytes reach the stream only after the whole document has been written to the buffer.
        out.write(buffer.toByteArray());
        out.flush();
        return result;
    }

    public boolean write(Worksheet2 defSheet, String fileName, short type) throws IOException, LocalizedException
    {
        return write(defSheet, fileName, new SaveOptions(type));
    }

    public boolean write(Worksheet2 defSheet, String fileName, SaveOptions options) throws IOException, LocalizedException
    {
        // workingFile changes only after a successful write, and the file is closed either way.
        OutputStream out = new FileOutputStream(fileName);
        try
        {
            boolean result = write(defSheet, out, options);
            workingFile = ResourceLocator.getARL(fileName);
            return result;
        }
        finally
        {
            out.close();
        }
    }

    public byte[] writeToBlob() throws LocalizedException
    {
        return write(null, new SaveOptions((short)11));
    }

    public byte[] writeToBlob(Worksheet2 defSheet, SaveOptions options) throws LocalizedException
    {
        return write(defSheet, options);
    }

    public void writeToURL(Worksheet2 defSheet, String url, SaveOptions options) throws IOException, LocalizedException
    {
        writeURL(defSheet, new URL(url), options);
    }

    public void writeURL(Worksheet2 defSheet, URL url, SaveOptions options) throws IOException, LocalizedException
    {
        // workingFile becomes the URL only after the server's reply has been read without error.
        writeToConnection(defSheet, new HttpConnection(url), options);
        workingFile = ResourceLocator.getARL(url);
    }

    public void writeToHost(Worksheet2 defSheet, String host, int port, String path, String file, SaveOptions options)
            throws IOException, LocalizedException
    {
        // file is sent as a file query argument after the path.
        writeToConnection(defSheet, new HttpConnection(host, port, path, "?file=" + file), options);
    }

    private void writeToConnection(Worksheet2 defSheet, HttpConnection connection, SaveOptions options) throws IOException, LocalizedException
    {
        try
        {
            // The server's reply is read before disconnecting, and the connection is closed on
            // every path.
            write(defSheet, connection.getOutputStream(), options);
            connection.readResultString();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Writes the book in the options' format to the buffer.
     */
    private boolean writeDocument(SeekableBuffer buffer, SaveOptions options) throws LocalizedException
    {
        // Writing holds the book's lock, like reading, and releases it on every path.
        getLock();
        try
        {
            SaveRequest request = CopyUtil.getCopy(getDocument());
            DocumentWriter writer = DocumentWriter.createWriter(this, buffer, options.getFormat(), options.createSession(request),
                    options.createOptions());
            try
            {
                // The writer is closed whether or not write succeeds, and its boolean result is
                // returned.
                return writer.write();
            }
            finally
            {
                writer.close();
            }
        }
        catch (LocalizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new LocalizedException((short)12, e);
        }
        finally
        {
            releaseLock();
        }
    }

    // <> Nested types

    /**
     * The book's client of its drawing group: palette, group and undo come from the book.
     */
    private class DrawingClient extends CopyableObject implements ClipboardSource
    {
        Book getBook()
        {
            return Book.this;
        }

        /**
         * The clipboard's own client and drawing group, whose drawing (made by the client of d)
         * is set as the copy of d.
         */
        public ClipboardSource makeDrawingClipboardInstance(ShapeSheet d, CopyInfo info)
        {
            // Being an inner class, the clipboard client still answers getBook, getGroup and
            // getPalette from this book.
            DrawingClient clipboard = new DrawingClient();
            DrawingGroup group = new DrawingGroup(clipboard);
            ShapeSheet drawing = d.getClient().createDrawing(group);
            group.addDrawing(drawing);
            d.setDstCopy(drawing, info);
            return clipboard;
        }

        public UndoableObject getUndoableObject()
        {
            return null;
        }

        public LockGroup getGroup()
        {
            return Book.this.getGroup();
        }

        public Palette getPalette()
        {
            return Book.this.getPalette();
        }

        public Terminable getUndoClient(InsertDeleteEdit edit)
        {
            return Book.this.getUndoClient(edit);
        }
    }

    /**
     * Takes part in copying a sheet into this book from another.
     */
    class CopyHelper
    {
        void onCopy(Worksheet src, Worksheet dst, CopyOptions options)
        {
            // the copy takes names of its own: those of its source (Print_Area, _FilterDatabase)
            definedNames.copyNamesFromSheet(src, dst, options);
            // Only a copy from another book marks the related books for recalculation.
            if (src.m_book != dst.m_book)
                m_relatedBooks.invalidateRecalc();
        }
    }

    /**
     * The file sharing settings of the last file read or written: its encryption, password and
     * the write-reservation hash and user.
     */
    class FileSharing
    {
        short encryptionType;
        String password;
        short passwordHash;
        String userName;

        /**
         * Whether the password hashes, as the writer hashes it, to the stored hash.
         */
        boolean testSavePassword(String modifyPassword)
        {
            // Hashed with the unicode flag set, unlike the password of book protection.
            return hashPassword(modifyPassword, true) == passwordHash;
        }

        String getSavePasswordUser()
        {
            // Falls back to the group's user name when no user name was stored.
            return userName != null ? userName : getGroup().getUserName();
        }
    }
}
