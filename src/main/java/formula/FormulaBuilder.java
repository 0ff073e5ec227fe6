package formula;

import app.binary.CalcContext;
import app.binary.CellMatrix;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CollationTable;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.FormatGroup;
import app.binary.ItemArray;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.filter.FilterProducer;
import sheet.AreaList;
import sheet.Book;
import sheet.BookIterator;
import sheet.CellRange2;
import sheet.CellStyle;
import sheet.CellValue;
import sheet.ConditionalFormat;
import sheet.ConditionalFormatInfo;
import sheet.CopyOptions;
import sheet.DatabaseFilter;
import sheet.DefinedName;
import sheet.ExternReferenceReader;
import sheet.FormattedCell;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.FormulaFixup;
import sheet.FormulaHolder;
import sheet.FormulaParser;
import sheet.FormulaRecordWriter;
import sheet.NameResolver;
import sheet.RangeCopy;
import sheet.RecalcState;
import sheet.ReferenceErrorTypes;
import sheet.SharedFormula;
import sheet.SheetCache;
import sheet.SheetErrors;
import sheet.StepHandler;
import sheet.VirtualReference;
import sheet.Worksheet;

import java.util.Arrays;

/**
 * The formula engine of the books of one cache: it parses formulas and shares equal ones, keeps
 * the books, sheets and names that formulas refer to, evaluates and recalculates, unparses, and
 * makes the readers and writers of the formulas of files.
 */
public class FormulaBuilder extends ChartData implements FormulaEngine
{
    /** when set, tokens that hold ranges compare as the same object only */
    private static boolean s_identityCompare;

    public LockGroup m_group;
    SheetCache m_cache;
    /** the shared formulas */
    HashTable formulaTable;
    ItemArray supBookTable, externSheetTable, sharedFieldTable, sharedGroupingTable, sharedVNameTable,
        sharedVRefTable, consolidationTable;
    /** does the book being written refer to its own sheets */
    boolean selfReferenced;
    /** no tables may change */
    boolean frozen;
    /** the pool of token builders */
    protected TokenBuilder r;
    /** the function that counts the cells that are not empty (COUNTA), for COUNTBLANK */
    AddinFunction countFunction;

    private FormulaEvaluator m_eval;
    private boolean m_bGCScheduled;
    private int m_nResolving, m_nFixingUp;
    private VirtualReference.BuilderListener m_vrefListener;
    /** the first and last sheet of each extern sheet, as this engine saved the tables of another */
    private short[] m_savedSheets;

    public FormulaBuilder()
        { initTables(); }

    public static boolean isIdentityCompare() { return s_identityCompare; }

    /** Makes empty tables. */
    void initTables()
        {
        formulaTable = new HashTable();
        supBookTable = new ItemArray( SupBook.class );
        externSheetTable = new ItemArray( ExternSheet.class );
        sharedFieldTable = new ItemArray( SharedName.class );
        sharedGroupingTable = new ItemArray( SharedName.class );
        sharedVNameTable = new ItemArray( SharedName.class );
        sharedVRefTable = new ItemArray( NamedRef.class );
        consolidationTable = new ItemArray( ConsolidationRange.class );
        }

    @Override
    public void init( SheetCache cache, LockGroup smutex )
        {
        m_cache = cache;
        m_group = smutex;
        countFunction = AddinFunction.getFunc( 169 );
        m_eval = new FormulaEvaluator( this );
        }

    /** Takes over the tables of the engine src, as an undo step saves and restores them. */
    @Override
    public void copy( CopySource src, CopyInfo ci )
        {
        initParse( ci, src );
        FormulaBuilder other = (FormulaBuilder) src;
        m_group = other.m_group;
        m_cache = other.m_cache;
        copyTable( supBookTable, other.supBookTable );
        copyTable( externSheetTable, other.externSheetTable );
        // the entries are shared, and a move of sheets changes them in place: a saved state keeps
        // their sheets, and a rollback gives them back
        boolean rollback = ci instanceof UndoableEdit.CopyInfo && ((UndoableEdit.CopyInfo) ci).isUndoRollback();
        if (!rollback)
            m_savedSheets = new short[2 * getExternSheetCount()];
        for (int i = 0; i < getExternSheetCount() && (!rollback || other.m_savedSheets != null); i++)
            {
            ExternSheet es = getExternSheet( i );
            if (rollback)
                {
                es.firstSheet = other.m_savedSheets[2 * i];
                es.lastSheet = other.m_savedSheets[2 * i + 1];
                }
            else
                {
                m_savedSheets[2 * i] = es.firstSheet;
                m_savedSheets[2 * i + 1] = es.lastSheet;
                }
            }
        copyTable( sharedFieldTable, other.sharedFieldTable );
        copyTable( sharedGroupingTable, other.sharedGroupingTable );
        copyTable( sharedVNameTable, other.sharedVNameTable );
        copyTable( sharedVRefTable, other.sharedVRefTable );
        copyTable( consolidationTable, other.consolidationTable );
        }

    /** Called first when the engine takes over the state of another. */
    protected void initParse( CopyInfo ci, CopySource src ) { }

    private static void copyTable( ItemArray dst, ItemArray src )
        {
        dst.clear();
        for (int i = 0; i < src.getSize(); i++)
            dst.add( src.getObject( i ) );
        }

    /** Takes a token builder from the pool; finishTokens gives it back. */
    public TokenBuilder _getFormulaBuilder()
        {
        if (r == null)
            r = new TokenBuilder( this );
        TokenBuilder tb = r;
        r = tb.m_next;
        tb.m_next = null;
        return tb;
        }

    void releaseFormulaBuilder( TokenBuilder tb )
        {
        tb.m_next = r;
        r = tb;
        }

    FunctionTable getFunctionTable()
        { return FunctionTable.getFuncLists( m_group, m_group != null ? m_group.getUILocale() : 0 ); }

    /** Returns the formula of the table that equals f, adding f when there is none. */
    CompiledFormula shareFormula( CompiledFormula f )
        { return formulaTable.intern( f ); }

    BookIterator getIterator()
        { return new BookIterator( m_cache ); }

    /** The loaded book of the name, or null. */
    Book findBook( String name )
        {
        for (int i = m_cache.getBookCount(); i-- > 0; )
            {
            Book book = m_cache.getBook( i );
            if (book.getName() != null && m_group.equalsIgnoreCase( book.getName(), name ))
                return book;
            }
        return null;
        }

    // ---------------------------------------------------------------- books and sheets of references

    /** Returns the supporting book of the book, add-ins or name, made when there is none. */
    SupBook addSupBook( Book book, boolean addIn, String name, Book workbook )
        {
        SupBook sb = new SupBook( this );
        sb.book = book;
        sb.addIn = addIn;
        sb.setName( name );
        return (SupBook) supBookTable.makeNew( sb );
        }

    SupBook supBookOf( Book book )
        { return addSupBook( book, false, null, book ); }

    SupBook getSupBook( int index ) { return (SupBook) supBookTable.getObject( index ); }

    int getSupBookCount() { return supBookTable.getSize(); }

    ExternSheet addExternSheet( SupBook supBook, int firstSheet, int lastSheet )
        { return (ExternSheet) externSheetTable.makeNew( new ExternSheet( supBook, firstSheet, lastSheet ) ); }

    ExternSheet addBookExternSheet( Book book, int firstSheet, int lastSheet, Book workbook )
        { return addExternSheet( supBookOf( book ), firstSheet, lastSheet ); }

    ExternSheet findExternSheet( SupBook supBook, int firstSheet, int lastSheet )
        { return addExternSheet( supBook, firstSheet, lastSheet ); }

    ExternSheet getExternSheet( int index ) { return (ExternSheet) externSheetTable.getObject( index ); }

    int getExternSheetCount() { return externSheetTable.getSize(); }

    int getSharedFieldCount() { return sharedFieldTable.getSize(); }
    SharedName getSharedField( int i ) { return (SharedName) sharedFieldTable.getObject( i ); }
    int getSharedGroupingCount() { return sharedGroupingTable.getSize(); }
    SharedName getSharedGrouping( int i ) { return (SharedName) sharedGroupingTable.getObject( i ); }
    int getSharedVNameCount() { return sharedVNameTable.getSize(); }
    SharedName getSharedVName( int i ) { return (SharedName) sharedVNameTable.getObject( i ); }
    int getSharedVRefCount() { return sharedVRefTable.getSize(); }
    NamedRef getSharedVRef( int i ) { return (NamedRef) sharedVRefTable.getObject( i ); }

    void checkSharedGroupings() { }

    void checkSharedVirtualNames() { }

    /** Tells the listener of the data extensions being resolved of a new virtual reference. */
    void fireCreateVRef( NamedRef vref )
        {
        if (m_vrefListener != null)
            m_vrefListener.onCreate( vref );
        }

    // ---------------------------------------------------------------- parsing

    @Override
    public Formula parse( String expr, Book book, Worksheet sheet, int row, int col, int flags,
                          short[] expectedTypes, CalcContext ctx ) throws SheetErrors
        {
        if (expectedTypes != null && expectedTypes.length > 0)
            expectedTypes[0] = -1;
        return new FormulaTextParser( this, book, sheet, row, col, flags, ctx ).parse( expr );
        }

    @Override
    public Formula parse( FormatGroup expr, Book book, Worksheet sheet, int row, int col, int flags,
                          short[] expectedTypes, CalcContext ctx ) throws SheetErrors
        {
        return parse( new String( expr.m_chars, expr.m_nNext, expr.getNrCharsLeft() ), book, sheet, row, col, flags,
            expectedTypes, ctx );
        }

    @Override
    public Formula parse( CharBuffer expr, Book book, Worksheet sheet, int row, int col, int flags,
                          short[] expectedTypes, CalcContext ctx ) throws SheetErrors
        { return parse( expr.toString(), book, sheet, row, col, flags, expectedTypes, ctx ); }

    @Override
    public Formula parse( CharBuffer expr, Book book, NameResolver name, short[] expectedTypes, CalcContext ctx )
            throws SheetErrors
        {
        if (expectedTypes != null && expectedTypes.length > 0)
            expectedTypes[0] = -1;
        return new FormulaTextParser( this, book, name, ctx ).parse( expr.toString() );
        }

    @Override
    public boolean isValidNameFirstChar( CollationTable ct, short c )
        { return Character.isLetter( (char) c ) || c == '_' || c == '\\'; }

    @Override
    public boolean isValidNameChar( CollationTable ct, short c )
        { return Character.isLetterOrDigit( (char) c ) || c == '_' || c == '.' || c == '\\' || c == '?'; }

    // ---------------------------------------------------------------- formulas of values

    /** Builds a formula of one token. */
    private Formula single( FormulaToken token )
        {
        TokenBuilder tb = _getFormulaBuilder();
        tb.startTokens( false );
        tb.appendToken( token, 1 );
        Formula f = tb.finishTokens();
        releaseFormulaBuilder( tb );
        return f;
        }

    @Override
    public Formula numberToFormula( double number )
        {
        app.binary.CellValue v = new app.binary.CellValue();
        v.setValue( number );
        return single( new EmptyToken( v, 0 ) );
        }

    @Override
    public Formula valueToFormula( app.binary.CellValue value )
        { return single( new EmptyToken( value, 0 ) ); }

    @Override
    public Formula arrayToFormula( CellMatrix expr )
        { return single( new CellMatrixToken( expr, false, (short) 0x60, 0 ) ); }

    @Override
    public Formula areaToFormula( CellRange2 area )
        {
        return single( new AreaToken( area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
            false, false, false, false, (short) 0x25, 0 ) );
        }

    @Override
    public Formula areaToFormula( Worksheet sheet, Book dummy, CellRange2 area )
        {
        int s = sheet.getSheetNumber();
        ExternSheet es = addExternSheet( supBookOf( sheet.m_book ), s, s );
        // a single cell is a cell reference, as the parser makes it
        if (area.isSingleCell())
            return single( new ExternRefToken( es, area.getRow1(), area.getCol1(), false, false, (short) 0x3a, 0 ) );
        return single( new ExternAreaToken( es, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
            false, false, false, false, (short) 0x3b, 0 ) );
        }

    @Override
    public Formula nameToFormula( DefinedName name )
        { return single( new NameToken( name, (short) 0x23, 0 ) ); }

    @Override
    public Formula nameToFormula( Book src, Book dst, DefinedName name )
        {
        if (src == dst)
            return nameToFormula( name );
        SupBook sb = addSupBook( src, false, src.getName(), dst );
        ExternName en = sb.getOrCreateName( m_group, name.getName(), name.getSheetNumber() );
        return single( new NameRefToken( addExternSheet( sb, -2, -2 ), null, en, (short) 0x39, 0 ) );
        }

    @Override
    public Formula rangeToFormula( Book book, RangeCopy range )
        { return regionToFormula( range.getSheet( 0 ), book, range ); }

    @Override
    public Formula regionToFormula( AreaList ranges )
        { return regionToFormula( null, null, ranges ); }

    /** A union of the areas, on the sheet or on the sheet of the formula when sheet is null. */
    @Override
    public Formula regionToFormula( Worksheet sheet, Book dummy, AreaList region )
        {
        TokenBuilder tb = _getFormulaBuilder();
        tb.startTokens( false );
        ExternSheet es = null;
        if (sheet != null)
            {
            int s = sheet.getSheetNumber();
            es = addExternSheet( supBookOf( sheet.m_book ), s, s );
            }
        CellRange2 a = new CellRange2();
        for (int i = 0; i < region.getAreaCount(); i++)
            {
            region.getArea( i, a );
            tb.appendToken( es != null
                ? new ExternAreaToken( es, a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), false, false, false,
                    false, (short) 0x3b, 0 )
                : new AreaToken( a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), false, false, false, false,
                    (short) 0x25, 0 ), 1 );
            if (i > 0)
                tb.appendRawToken( (short) 16, 0, -1 );
            }
        if (region.getAreaCount() > 1)
            tb.incParens();
        Formula f = tb.finishTokens();
        releaseFormulaBuilder( tb );
        return f;
        }

    // ---------------------------------------------------------------- evaluation

    /** A value for the callers, which they hand back to release. */
    @Override
    public CellValue getValue()
        { return new ResultValue(); }

    @Override
    public void release( CellValue value ) { }

    @Override
    public CellValue evaluate( Formula formula, Worksheet sheet, int row, int col, boolean bRoot )
        { return evaluate( formula, sheet, row, col, bRoot, false ); }

    /** Evaluates the formula for the cell; a reference is kept unless bRoot is set. */
    @Override
    public CellValue evaluate( Formula formula, Worksheet sheet, int row, int col, boolean bRoot, boolean bIgnoreNones )
        {
        ResultValue value = new ResultValue();
        FormulaEvaluator eval = evaluator( sheet );
        boolean hyperlink = eval.m_bHyperlink;
        eval.m_bHyperlink = bIgnoreNones;
        try
            {
            ResultValue result = eval.evaluate( (CompiledFormula) formula, sheet, row, col, null, !bRoot );
            value.copy( result );
            eval.release( result );
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            value.setError( (short) 3 );
            }
        finally
            {
            eval.m_bHyperlink = hyperlink;
            }
        return value;
        }

    /** Evaluates a text, which stays a reference (0x100000) unless bRoot asks for its value. */
    @Override
    public CellValue evaluate( String formula, Worksheet sheet, int row, int col, boolean bRoot, CalcContext ctx )
            throws SheetErrors
        { return evaluate( parse( formula, sheet.m_book, sheet, row, col, bRoot ? 0 : 0x100000, null, ctx ), sheet, row, col, bRoot ); }

    @Override
    public CellValue evaluate( Formula formula, Worksheet sheet, NameResolver resolver )
        { return evaluate( formula, sheet, 0, 0, true ); }

    /** The evaluator of the recalculation that runs, else the one of the engine. */
    private FormulaEvaluator evaluator( Worksheet sheet )
        {
        if (sheet != null && sheet.m_book.m_relatedBooks instanceof RelatedBooks)
            {
            RelatedBooks related = (RelatedBooks) sheet.m_book.m_relatedBooks;
            if (related.hasCalcContext)
                return related.calcContext;
            }
        return m_eval;
        }

    // ---------------------------------------------------------------- recalculation

    /**
     * The books of the group share one state, which covers each of them: a change in one puts all
     * of them out of date, and the recalculation of one calculates them all.
     */
    @Override
    public RecalcState getRelatedBooks( Book book )
        {
        if (m_related == null)
            m_related = new RelatedBooks( book );
        else
            {
            // the cells of the book that joins hold the counts of its own state: a new count follows them
            if (book.m_relatedBooks != null)
                m_related.m_iChangeCount = Math.max( m_related.m_iChangeCount, book.m_relatedBooks.m_iChangeCount );
            m_related.m_bNeedsRecalc = false;
            m_related.invalidateRecalc();
            }
        m_related.m_books = new Book[m_cache.getBookCount()];
        for (int i = 0; i < m_related.m_books.length; i++)
            m_related.m_books[i] = m_cache.getBook( i );
        return m_related;
        }

    /** the recalculation state of the books of the group */
    private RelatedBooks m_related;

    @Override
    public boolean isNeedsRecalc( Book book ) { return book.m_relatedBooks.m_bNeedsRecalc; }

    @Override
    public void invalidateRecalc( Book book ) { book.m_relatedBooks.invalidateRecalc(); }

    @Override
    public void invalidateOrder( Book book ) { invalidateRecalc( book ); }

    @Override
    public void checkRecalc( Book book, boolean bEnforce, boolean bUpdateVersion ) throws InterruptedException
        {
        if (bEnforce || book.m_relatedBooks.m_bNeedsRecalc)
            recalc( book, bEnforce, bUpdateVersion );
        }

    /**
     * Calculates every formula cell of the related books. A new change count makes every cell out
     * of date; the evaluation calculates the cells that a formula reads before it. With iteration
     * on, the passes go on while a circular cell changes more than the maximum change, up to the
     * maximum count.
     */
    @Override
    public void recalc( Book book, boolean bEnforce, boolean bUpdateVersion ) throws InterruptedException
        {
        RecalcState state = book.m_relatedBooks;
        int passes = book.isIterationEnabled() ? book.getIterationMax() : 1;
        RelatedBooks related = state instanceof RelatedBooks ? (RelatedBooks) state : null;
        FormulaEvaluator eval = new FormulaEvaluator( this );
        if (related != null)
            {
            related.hasCalcContext = true;
            related.calcContext = eval;
            }
        try
            {
            for (int pass = 0; pass < passes; pass++)
                {
                state.m_bNeedsRecalc = false;
                state.invalidateRecalc();
                m_circularChange = 0;
                BookIterator it = getIterator();
                if (it.first( false ))
                    do
                        {
                        FormulaHolder holder = it.getFormulaContainer();
                        if (holder instanceof FormulaCell && state.contains( holder.getSheet().m_book ))
                            calcCell( eval, (FormulaCell) holder );
                        }
                    while (it.next());
                if (m_circularChange <= book.getIterationMaxChange())
                    break;
                }
            }
        finally
            {
            if (related != null)
                {
                related.hasCalcContext = false;
                related.calcContext = null;
                }
            }
        state.m_bNeedsRecalc = false;
        }

    @Override
    public void recalc( Worksheet sheet, int row, int col )
        {
        FormattedCell cell = sheet.getCell( row, col );
        if (cell instanceof FormulaCell)
            try
                {
                FormulaCell fc = (FormulaCell) cell;
                fc.setLastChangeCountChecked( ~sheet.m_book.m_relatedBooks.m_iChangeCount );
                calcCell( evaluator( sheet ), fc );
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
        }

    /** the greatest change of a circular cell in the pass of the recalculation */
    private double m_circularChange;

    /** Calculates the cell unless it is up to date; a cell that reads itself is circular. */
    void calcCell( FormulaEvaluator eval, FormulaCell cell ) throws InterruptedException
        {
        RecalcState state = cell.m_sheet.m_book.m_relatedBooks;
        int stamp = state.m_iChangeCount & 0xffff;
        if (cell.getLastChangeCountChecked() == stamp || cell.m_formula == null)
            return;
        if (cell.isBusy())
            {
            cell.setCircular();
            return;
            }
        cell.setBusy();
        try
            {
            ResultValue result = eval.evaluate( cell.m_formula, cell.m_sheet, cell.m_iRow, cell.m_iCol, cell, false );
            // a formula whose result is an empty cell gives 0
            if (result.isEmpty())
                result.setValue( 0 );
            double old = cell.m_nNumber;
            cell.assignValue( result );
            if (cell.isCircular())
                m_circularChange = Math.max( m_circularChange, Math.abs( cell.m_nNumber - old ) );
            eval.release( result );
            cell.setLastChangeCountChecked( stamp );
            }
        finally
            {
            cell.resetBusy();
            }
        }

    /**
     * A book that calculates automatically is recalculated when the lock of the group is released,
     * after the change that asks for it.
     */
    @Override
    public void checkInvokeLater( final Book book )
        {
        if (!book.isAutoRecalc() || m_pendingRecalc.contains( book ))
            return;
        m_pendingRecalc.add( book );
        m_group.addReleaseLockListener( () -> {
            m_pendingRecalc.remove( book );
            book.checkRecalc( false );
        } );
        }

    private final java.util.ArrayList<Book> m_pendingRecalc = new java.util.ArrayList<>();

    // ---------------------------------------------------------------- cells

    /** Makes the cells of formulas. */
    private static final class CellFactory extends FormattedCell.Factory
    {
        @Override
        protected FormattedCell createCell( Worksheet sheet, CellStyle format, int row, int col )
            { return new FormulaCell( sheet, format, row, col ); }

        @Override
        protected boolean isSupported( FormattedCell cell )
            { return cell instanceof FormulaCell; }
    }

    private static final FormattedCell.Factory s_cellFactory = new CellFactory();

    @Override
    public FormattedCell.Factory getCellFactory() { return s_cellFactory; }

    @Override
    public FormattedCell getFormulaCell( Worksheet target, CellStyle cs, int row, int col, Formula formula )
        {
        FormulaCell cell = new FormulaCell( target, cs, row, col );
        cell.setFormula( formula );
        return cell;
        }

    @Override
    public void release( FormattedCell result ) { }

    /** The name of the function of the number, in the language of the locale. */
    @Override
    public String getFunctionName( int lcid, short funcNum )
        {
        AddinFunction f = AddinFunction.getFunc( funcNum );
        return f != null ? FunctionTable.getFuncLists( m_group, lcid ).getName( f ) : null;
        }

    // ---------------------------------------------------------------- text

    @Override
    public CharBuffer unparse( boolean bAR1, Formula expr, Book book, Worksheet sheet, int row, int col, CalcContext ctx )
        { return unparse( expr, book, sheet, row, col, ctx, 0, null ); }

    @Override
    public CharBuffer unparse( Formula expr, Book book, Worksheet sheet, int row, int col, CalcContext ctx )
        { return unparse( expr, book, sheet, row, col, ctx, 0, null ); }

    @Override
    public CharBuffer unparse( Formula expr, Book book, Worksheet sheet, int row, int col, CalcContext ctx, int composerFlags )
        { return unparse( expr, book, sheet, row, col, ctx, composerFlags, null ); }

    /** The text of the formula, for the cell row, col; each token adds its part. */
    @Override
    public CharBuffer unparse( Formula expr, Book book, Worksheet sheet, int row, int col, CalcContext ctx,
                               int composerFlags, FormulaFixup fixup )
        {
        CompiledFormula f = (CompiledFormula) expr;
        int n = 0;
        for (FormulaToken token = f.m_firstToken; token != null; token = token.m_next)
            n++;
        CalcContext2 cp = new CalcContext2( this );
        cp.init( n, book, row, col, ctx, composerFlags );
        for (FormulaToken token = f.m_firstToken; token != null; token = token.m_next)
            {
            token.unparse( cp );
            for (int p = token.getParens(); p > 0 && cp.m_iBuf >= 0; p--)
                {
                cp.m_bufs[cp.m_iBuf].insert( '(', 0 );
                cp.m_bufs[cp.m_iBuf].append( ')' );
                }
            }
        return new CharBuffer( cp.m_iBuf >= 0 ? cp.m_bufs[0] : new CharBuffer() );
        }

    @Override
    public CharBuffer unparse( Formula expr, Book book, NameResolver name, CalcContext ctx )
        { return unparse( expr, book, null, 0, 0, ctx, 0, null ); }

    // ---------------------------------------------------------------- files

    @Override
    public ExternReferenceReader getReader( Book book, short flags, boolean bCompatible )
        { return new FormulaBookWriter( this, book, flags, bCompatible ); }

    @Override
    public FormulaRecordWriter getWriter( Book book, short flags, boolean bCompatible )
        { return new FormulaBookWriter( this, book, flags, bCompatible ); }

    @Override
    public void release( ExternReferenceReader compiler ) { }

    @Override
    public void release( FormulaRecordWriter compiler ) { }

    @Override
    public SharedFormula getConsolidationRange( Worksheet sheet, Formula formula, boolean bRelative, boolean bAny )
            throws ErrorDefinitions, ReferenceErrorTypes
        {
        CellRange2 range = new CellRange2();
        Worksheet target = formula.get3dSheet();
        if (!formula.getRange( range ))
            throw new ErrorDefinitions();
        ConsolidationRange cr = new ConsolidationRange( this, range.getRow1(), range.getCol1(), range.getRow2(),
            range.getCol2(), false );
        cr.resolve( this, sheet.m_book, target != null ? target : sheet );
        return (SharedFormula) consolidationTable.makeNew( cr );
        }

    // ---------------------------------------------------------------- consistency and garbage

    @Override
    public void checkSupBooks()
        {
        for (int i = getSupBookCount(); i-- > 0; )
            getSupBook( i ).resolveBook( null );
        }

    @Override
    public void checkSharedFields() { }

    @Override
    public void checkEverything()
        {
        checkSupBooks();
        checkSharedFields();
        formulaTable.checkAllEntries();
        }

    @Override
    public void invalidateSupBooks() { }

    @Override
    public void invalidateSharedFields() { }

    @Override
    public void invalidateSharedGroupings() { }

    @Override
    public void invalidateSharedVirtualNames() { }

    @Override
    public void invalidateAllDataExtensions()
        {
        invalidateSharedFields();
        invalidateSharedGroupings();
        invalidateSharedVirtualNames();
        }

    @Override
    public void scheduleGC() { m_bGCScheduled = true; }

    @Override
    public void checkGC( boolean inSave ) throws InterruptedException
        {
        if (m_bGCScheduled)
            gc();
        }

    /** Drops the shared formulas that no cell, name or other holder uses any more. */
    @Override
    public void gc()
        {
        m_bGCScheduled = false;
        formulaTable.markAllUnused();
        BookIterator it = getIterator();
        if (it.first( false ))
            do
                {
                FormulaHolder holder = it.getFormulaContainer();
                Formula f = holder != null ? holder.getFormula() : null;
                if (f != null)
                    f.setUsed();
                }
            while (it.next());
        formulaTable.purgeUnused();
        }

    @Override
    public void setEverythingToUnused()
        {
        formulaTable.markAllUnused();
        for (int i = getSharedVRefCount(); i-- > 0; )
            getSharedVRef( i ).setUnusedIndexFlag();
        }

    @Override
    public VirtualReference[] getUsedVirtualReferences()
        {
        java.util.ArrayList<VirtualReference> used = new java.util.ArrayList<>();
        for (int i = 0; i < getSharedVRefCount(); i++)
            if (getSharedVRef( i ).isUsedIndexFlag())
                used.add( getSharedVRef( i ) );
        return used.toArray( new VirtualReference[0] );
        }

    // ---------------------------------------------------------------- data extensions

    @Override
    public FormulaParser makeNewFieldSource( final FormulaParser source ) { return source; }

    @Override
    public FormulaParser makeNewGroupingSource( final FormulaParser source ) { return source; }

    @Override
    public FormulaParser makeNewVirtualNameSource( final FormulaParser source ) { return source; }

    @Override
    public void beginResolveDataExtensions( VirtualReference.BuilderListener listener, FormulaParser fieldSource,
                                            FormulaParser groupingSource, FormulaParser virtualNameSource )
        {
        m_nResolving++;
        m_vrefListener = listener;
        }

    @Override
    public void endResolveDataExtensions()
        {
        if (--m_nResolving == 0)
            {
            m_vrefListener = null;
            for (int i = getSharedVRefCount(); i-- > 0; )
                getSharedVRef( i ).setUnresolvedToRefError();
            }
        }

    @Override
    public boolean isResolvingDataExtensions() { return m_nResolving > 0; }

    @Override
    public void beginDataExtensionFixup( FormulaParser fieldSource, FormulaParser groupingSource,
                                         FormulaParser virtualNameSource )
        { m_nFixingUp++; }

    @Override
    public void endDataExtensionFixup() { m_nFixingUp--; }

    @Override
    public boolean isFixingUpDataExtensions() { return m_nFixingUp > 0; }

    // ---------------------------------------------------------------- undo

    @Override
    public StepHandler getUndoableBookEdit( Book book ) { return UndoableEdit.getBookEdit( book ); }

    @Override
    public StepHandler getUndoableSheetEdit( Book book, RangeCopy rc ) { return UndoableEdit.getSheetEdit( book, rc ); }

    // ---------------------------------------------------------------- filters

    @Override
    public DatabaseFilter createDatabase() { return null; }

    @Override
    public FilterProducer createFilterProducer() { return null; }

    // ---------------------------------------------------------------- fixup of references

    /**
     * The formulas that name a name its book no longer has keep its text: they take the name of
     * that text the book has, or one without a formula as the parser makes for a name not yet
     * defined, which gives #NAME?.
     */
    @Override
    public void fixupRefsTo( DefinedName dn )
        {
        Book book = dn.getBook();
        if (book.findDefinedName( dn.getName(), dn.m_sheet ) != dn)
            {
            m_fixName = dn;
            fixupFormulas( book );
            m_fixName = null;
            }
        for (int i = 0; i < m_cache.getBookCount(); i++)
            invalidateRecalc( m_cache.getBook( i ) );
        }

    /**
     * The sheets move: the sheet at index i goes to sheets[i], and one with the top bit set goes.
     * A range of sheets keeps the sheets left between its ends, and spans those between its ends
     * where they have moved; it goes (-1) with the last of its sheets.
     */
    @Override
    public void fixupSheets( Book book, int[] sheets )
        {
        for (int i = getExternSheetCount(); i-- > 0; )
            {
            ExternSheet es = getExternSheet( i );
            int first = es.firstSheet, last = es.lastSheet;
            if (es.supBook.book != book || first < 0 || last >= sheets.length)
                continue;
            while (first <= last && sheets[first] < 0)
                first++;
            while (last >= first && sheets[last] < 0)
                last--;
            es.firstSheet = (short) (first > last ? -1 : Math.min( sheets[first], sheets[last] ));
            es.lastSheet = (short) (first > last ? -1 : Math.max( sheets[first], sheets[last] ));
            }
        invalidateRecalc( book );
        }

    /** The sheets sheet1 to sheet2 move by delta. */
    @Override
    public void fixupSheets( Book book, int sheet1, int sheet2, int delta )
        {
        for (int i = getExternSheetCount(); i-- > 0; )
            {
            ExternSheet es = getExternSheet( i );
            if (es.supBook.book != book)
                continue;
            if (es.firstSheet >= sheet1 && es.firstSheet <= sheet2)
                es.firstSheet += delta;
            if (es.lastSheet >= sheet1 && es.lastSheet <= sheet2)
                es.lastSheet += delta;
            }
        invalidateRecalc( book );
        }

    /**
     * sheets[i] is the copy of the sheet i of srcBook, or null. The formulas of a copy's cells and
     * names take the copy where they name the sheet it was copied from, and its names where they
     * name that sheet's.
     */
    @Override
    public void fixupCopySheets( Book srcBook, Book dstBook, Worksheet[] sheets )
        {
        BookIterator it = getIterator();
        if (it.first( false ))
            do
                if (it.getFormulaContainer() instanceof FormulaCell)
                    {
                    FormulaCell cell = (FormulaCell) it.getFormulaContainer();
                    CompiledFormula f = copyRefs( cell.m_formula, cell.m_sheet, srcBook, dstBook, sheets );
                    if (f != cell.m_formula)
                        cell.swapFormula( f );
                    }
            while (it.next());
        for (int i = 0; i < dstBook.getDefinedNameCount(); i++)
            {
            DefinedName dn = dstBook.getDefinedName( i );
            if (dn != null && dn.getFormula() != null)
                dn.setFormula( copyRefs( (CompiledFormula) dn.getFormula(), dn.m_sheet, srcBook, dstBook, sheets ) );
            }
        invalidateRecalc( dstBook );
        }

    /** The formula f of a cell or name of sheet as fixupCopySheets leaves it: itself, or a shared copy. */
    private CompiledFormula copyRefs( CompiledFormula f, Worksheet sheet, Book srcBook, Book dstBook, Worksheet[] sheets )
        {
        if (sheet == null || !Arrays.asList( sheets ).contains( sheet ))
            return f;
        FormulaToken t = f.m_firstToken;
        while (t != null && copyRef( t, srcBook, dstBook, sheets ) == null)
            t = t.m_next;
        if (t == null)
            return f;
        CompiledFormula copy = f.copyFormula( new CopyOptions() );
        for (t = copy.m_firstToken; t != null; t = t.m_next)
            {
            Object ref = copyRef( t, srcBook, dstBook, sheets );
            if (ref instanceof ExternSheet)
                ((ExternRefBase) t).m_externSheet = (ExternSheet) ref;
            else if (ref != null)
                ((NameToken) t).m_definedName = (DefinedName) ref;
            }
        copy.analyze();
        return shareFormula( copy );
        }

    /** What a token of a copy takes in place of a sheet copied or its name, or null. */
    private Object copyRef( FormulaToken t, Book srcBook, Book dstBook, Worksheet[] sheets )
        {
        if (t instanceof NameToken)
            {
            DefinedName dn = ((NameToken) t).m_definedName;
            int i = dn.m_sheet != null && dn.m_sheet.m_book == srcBook ? dn.m_sheet.getSheetNumber() : -1;
            return i >= 0 && i < sheets.length && sheets[i] != null ? dstBook.findDefinedName( dn.getName(), sheets[i] ) : null;
            }
        if (!(t instanceof ExternRefBase))
            return null;
        ExternSheet es = ((ExternRefBase) t).m_externSheet;
        int i = es.supBook.book == srcBook && es.firstSheet == es.lastSheet ? es.firstSheet : -1;
        if (i < 0 || i >= sheets.length || sheets[i] == null)
            return null;
        int n = sheets[i].getSheetNumber();
        return addBookExternSheet( dstBook, n, n, dstBook );
        }

    /** Nothing moves: the walk only turns the references that the cell puts off the sheet into #REF!. */
    @Override
    public Formula placeFormula( Formula f, Worksheet sheet, int row, int col )
        {
        m_fixSheet = sheet;
        m_fixRow1 = m_fixCol1 = 0;
        m_fixRow2 = m_fixCol2 = -1;
        m_fixDY = m_fixDX = 0;
        m_fixPlace = true;
        f = fixupFormula( (CompiledFormula) f, sheet, row, col );
        m_fixPlace = false;
        m_fixSheet = null;
        return f;
        }

    /**
     * The cells srcRow1..srcRow2, srcCol1..srcCol2 of the sheet srcSheet move dstDY rows and dstDX
     * columns, as an insert, a delete or a move of cells on one sheet does; called before they
     * move. A reference to a moved cell follows it, an area with one end in the moved cells grows
     * or shrinks with them when the cells move along it, and a reference to a cell that the moved
     * ones cover becomes #REF!. The formulas of the cells and names take new tokens where they change.
     */
    @Override
    public void fixup( Book srcBook, int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, int srcDX,
                       Book dstBook, int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, int dstDX,
                       int dstDY )
        {
        if (srcBook == dstBook && srcSheet == dstSheet && (dstDX != 0 || dstDY != 0))
            {
            m_fixSheet = srcBook.getSheetImpl( srcSheet );
            m_fixRow1 = srcRow1; m_fixCol1 = srcCol1; m_fixRow2 = srcRow2; m_fixCol2 = srcCol2;
            m_fixDY = dstDY; m_fixDX = dstDX;
            fixupFormulas( srcBook );
            m_fixSheet = null;
            }
        invalidateRecalc( srcBook );
        if (dstBook != srcBook)
            invalidateRecalc( dstBook );
        }

    /** Fixes the formulas of the cells and of the drawings (a chart's data), and those of the names of the book. */
    private void fixupFormulas( Book book )
        {
        BookIterator it = getIterator();
        if (it.first( false ))
            do
                if (it.getFormulaContainer() instanceof FormulaCell)
                    {
                    FormulaCell cell = (FormulaCell) it.getFormulaContainer();
                    Formula f = cell.m_formula != null ? fixupFormula( cell.m_formula, cell.m_sheet, cell.m_iRow, cell.m_iCol ) : null;
                    if (f != cell.m_formula)
                        cell.swapFormula( f );
                    // the cell knows where it goes, as its relative references count from there
                    if (cell.m_sheet == m_fixSheet && moves( cell.m_iRow, cell.m_iCol ))
                        cell.setRC( cell.m_iRow + m_fixDY, cell.m_iCol + m_fixDX );
                    }
                // a formula of no cell, as a name's
                else if (it.getFormulaContainer() != null && !(it.getFormulaContainer() instanceof DefinedName)
                    && !(it.getFormulaContainer() instanceof ConditionalFormat.CalcFormulaContainerImpl))
                    fixupHolder( it.getFormulaContainer(), it.getFormulaContainer().getSheet(), -1, -1 );
            while (it.next());
        // a conditional rule's formulas count from the first cell of its cells
        for (int s = 0; s < book.getSheetCount(); s++)
            {
            Worksheet sheet = book.getSheetImpl( s );
            for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++)
                {
                ConditionalFormatInfo info = sheet.getConditionalFormatInfo( i );
                for (int k = 0; info != null && info.getAreaCount() > 0 && k < info.getConditionalFormatCount(); k++)
                    {
                    ConditionalFormat cf = info.getConditionalFormat( k );
                    if (cf == null)
                        continue;
                    CellRange2 at = info.getArea( 0 );
                    fixupHolder( cf.m_formula1, sheet, at.getRow1(), at.getCol1() );
                    fixupHolder( cf.m_formula2, sheet, at.getRow1(), at.getCol1() );
                    }
                }
            }
        for (int i = 0; i < book.getDefinedNameCount(); i++)
            {
            DefinedName dn = book.getDefinedName( i );
            // a name has no cell: its references without a sheet are on its own sheet, its relative
            // ones count from the cell that uses it (row -1) and stay
            if (dn != null && dn.getFormula() != null)
                dn.setFormula( fixupFormula( (CompiledFormula) dn.getFormula(), dn.m_sheet, -1, -1 ) );
            }
        for (int i = 0; m_fixSheet != null && i < consolidationTable.getSize(); i++)
            ((ConsolidationRange) consolidationTable.getObject( i )).fixup( this );
        }

    /** The formula of the holder as a formula of the cell row, col of the sheet. */
    private void fixupHolder( FormulaHolder holder, Worksheet sheet, int row, int col )
        {
        Formula f = holder.getFormula();
        if (f != null && (f = fixupFormula( (CompiledFormula) f, sheet, row, col )) != holder.getFormula())
            holder.swapFormula( f );
        }

    /** the cells that move and how far, and the cell of the formula before and after the move */
    private Worksheet m_fixSheet, m_fixFormulaSheet;
    /** the name that its book no longer has */
    private DefinedName m_fixName;
    private int m_fixRow1, m_fixCol1, m_fixRow2, m_fixCol2, m_fixDY, m_fixDX;
    private int m_fixOldRow, m_fixOldCol, m_fixNewRow, m_fixNewCol;
    /** does the walk change the tokens (else it only looks whether one would change); does it place a formula */
    private boolean m_fixApply, m_fixChanged, m_fixPlace;
    private CompiledFormula m_fixFormula;

    /**
     * The formula of the cell row, col as the move leaves it: itself, or a shared copy. The
     * references of an array formula count from the first cell of the array.
     */
    CompiledFormula fixupFormula( CompiledFormula f, Worksheet sheet, int row, int col )
        {
        if (f.isArrayFormula())
            {
            row = f.getArrayRow1();
            col = f.getArrayCol1();
            }
        boolean moved = sheet == m_fixSheet && moves( row, col );
        m_fixFormulaSheet = sheet;
        m_fixOldRow = row; m_fixOldCol = col;
        m_fixNewRow = moved ? row + m_fixDY : row; m_fixNewCol = moved ? col + m_fixDX : col;
        m_fixApply = m_fixChanged = false;
        for (FormulaToken t = f.m_firstToken; t != null && !m_fixChanged; t = t.m_next)
            t.fixup( this );
        if (!m_fixChanged)
            return f;
        m_fixFormula = f.copyFormula( new CopyOptions() );
        m_fixApply = true;
        for (FormulaToken t = m_fixFormula.m_firstToken; t != null; t = t.m_next)
            t.fixup( this );
        m_fixFormula.analyze();
        return shareFormula( m_fixFormula );
        }

    private boolean moves( int row, int col )
        { return row >= m_fixRow1 && row <= m_fixRow2 && col >= m_fixCol1 && col <= m_fixCol2; }

    /** Is the cell under the moved ones, where none was moved from? */
    private boolean covered( int row, int col )
        { return !moves( row, col ) && moves( row - m_fixDY, col - m_fixDX ); }

    /** A coordinate of a reference as the cell of the formula reads it: relative ones hold offsets. */
    private static int at( int value, boolean relative, int base, int mask )
        { return relative ? (value + base) & mask : value; }

    private static int back( int value, boolean relative, int base )
        { return relative ? value - base : value; }

    /**
     * One end of an area along the axis the cells move on: a cell that moves goes with them; one
     * that they cover goes to the first cell after them (first end) or before them (last end).
     */
    private int fixEnd( int x, int y, boolean rows, boolean first )
        {
        int row = rows ? x : y, col = rows ? y : x, d = rows ? m_fixDY : m_fixDX;
        if (moves( row, col ))
            return x + d;
        // an end on the sheet's last row or column stays there, though cells are pushed off the sheet
        if (covered( row, col ) && x != (rows ? 0x3fffffff : 0x7fff))
            return first ? (rows ? m_fixRow1 : m_fixCol1) + d : (rows ? m_fixRow1 : m_fixCol1) + d - 1;
        return x;
        }

    /**
     * Fixes the reference ref to cells of sheet: r[0..3] are its rows and columns (r2, c2 the
     * same as r1, c1 for a cell) and rel their relativity. Returns the new coordinates, or null for
     * #REF!.
     */
    private int[] fixRef( Worksheet sheet, int[] r, boolean[] rel )
        {
        int r1 = at( r[0], rel[0], m_fixOldRow, 0x3fffffff ), c1 = at( r[1], rel[1], m_fixOldCol, 0x7fff );
        int r2 = at( r[2], rel[2], m_fixOldRow, 0x3fffffff ), c2 = at( r[3], rel[3], m_fixOldCol, 0x7fff );
        // a relative reference that a placed formula's cell puts off the sheet is #REF!, as the file has it
        if (m_fixPlace && (rel[0] && r1 != r[0] + m_fixOldRow || rel[1] && c1 != r[1] + m_fixOldCol
            || rel[2] && r2 != r[2] + m_fixOldRow || rel[3] && c2 != r[3] + m_fixOldCol))
            return null;
        if (sheet != null && sheet == m_fixSheet)
            {
            if (moves( r1, c1 ) && moves( r2, c2 ))
                {
                r1 += m_fixDY; r2 += m_fixDY; c1 += m_fixDX; c2 += m_fixDX;
                }
            else if (covered( r1, c1 ) && covered( r2, c2 ))
                return null;
            // a whole column stays whole as rows move, and a whole row as columns move
            else if (m_fixDX == 0 && c1 >= m_fixCol1 && c2 <= m_fixCol2 && (r1 != 0 || r2 != 0x3fffffff))
                {
                int n1 = fixEnd( r1, c1, true, true ), n2 = fixEnd( r2, c2, true, false );
                if (n1 > n2)
                    return null;
                r1 = n1; r2 = n2;
                }
            else if (m_fixDY == 0 && r1 >= m_fixRow1 && r2 <= m_fixRow2 && (c1 != 0 || c2 != 0x7fff))
                {
                int n1 = fixEnd( c1, r1, false, true ), n2 = fixEnd( c2, r2, false, false );
                if (n1 > n2)
                    return null;
                c1 = n1; c2 = n2;
                }
            }
        int[] n = { back( r1, rel[0], m_fixNewRow ), back( c1, rel[1], m_fixNewCol ),
            back( r2, rel[2], m_fixNewRow ), back( c2, rel[3], m_fixNewCol ) };
        if (!Arrays.equals( n, r ))
            m_fixChanged = true;
        return n;
        }

    /**
     * The sheet of a reference token: the formula's, or the one sheet of an extern sheet of the
     * book; null for a range of sheets or another book's, whose cells stay but whose relative
     * references count from the formula's cell still.
     */
    private Worksheet sheetOf( FormulaToken ref )
        {
        if (!(ref instanceof ExternRefBase))
            return m_fixFormulaSheet;
        ExternSheet es = ((ExternRefBase) ref).m_externSheet;
        Book book = es.supBook.book;
        return m_fixSheet != null && book == m_fixSheet.m_book && es.firstSheet == es.lastSheet && es.firstSheet >= 0
            && es.firstSheet < book.getSheetCount() ? book.getSheetImpl( es.firstSheet ) : null;
        }

    /** The fixup of a cell or area reference, which RefToken, AreaToken and their extern forms call. */
    void visitRef( FormulaToken ref )
        {
        Worksheet sheet = sheetOf( ref );
        int[] r;
        boolean[] rel;
        if (ref instanceof RefToken)
            {
            RefToken t = (RefToken) ref;
            r = new int[] { t.m_iRow, t.m_iCol, t.m_iRow, t.m_iCol };
            rel = new boolean[] { t.m_bRowRelative, t.m_bColRelative, t.m_bRowRelative, t.m_bColRelative };
            }
        else if (ref instanceof ExternRefToken)
            {
            ExternRefToken t = (ExternRefToken) ref;
            r = new int[] { t.m_iRow, t.m_iCol, t.m_iRow, t.m_iCol };
            rel = new boolean[] { t.m_bRowRelative, t.m_bColRelative, t.m_bRowRelative, t.m_bColRelative };
            }
        else if (ref instanceof AreaToken)
            {
            AreaToken t = (AreaToken) ref;
            r = new int[] { t.m_iRow1, t.m_iCol1, t.m_iRow2, t.m_iCol2 };
            rel = new boolean[] { t.m_bRow1Relative, t.m_bCol1Relative, t.m_bRow2Relative, t.m_bCol2Relative };
            }
        else
            {
            ExternAreaToken t = (ExternAreaToken) ref;
            r = new int[] { t.m_iRow1, t.m_iCol1, t.m_iRow2, t.m_iCol2 };
            rel = new boolean[] { t.m_bRow1Relative, t.m_bCol1Relative, t.m_bRow2Relative, t.m_bCol2Relative };
            }
        // a name's relative reference has no cells of its own: it counts from the cell that uses the name
        if (m_fixOldRow < 0 && (rel[0] || rel[1] || rel[2] || rel[3]))
            return;
        int[] n = fixRef( sheet, r, rel );
        m_fixChanged |= n == null;
        if (!m_fixApply)
            return;
        if (n == null)
            {
            // the cells are gone: the reference becomes the error
            app.binary.CellValue error = new app.binary.CellValue();
            error.setError( (short) 4 );
            EmptyToken e = new EmptyToken( error, ref.getAttributes() );
            e.m_nParens = ref.m_nParens;
            e.m_next = ref.m_next;
            for (FormulaToken t = m_fixFormula.m_firstToken; t != null; t = t.m_next)
                {
                t.replaceToken( ref, e );
                if (t.m_next == ref)
                    t.m_next = e;
                }
            if (m_fixFormula.m_firstToken == ref)
                m_fixFormula.m_firstToken = e;
            }
        else if (ref instanceof RefToken)
            {
            ((RefToken) ref).m_iRow = n[0];
            ((RefToken) ref).m_iCol = (short) n[1];
            }
        else if (ref instanceof ExternRefToken)
            {
            ((ExternRefToken) ref).m_iRow = n[0];
            ((ExternRefToken) ref).m_iCol = (short) n[1];
            }
        else if (ref instanceof AreaToken)
            {
            AreaToken t = (AreaToken) ref;
            t.m_iRow1 = n[0]; t.m_iCol1 = (short) n[1]; t.m_iRow2 = n[2]; t.m_iCol2 = (short) n[3];
            }
        else
            {
            ExternAreaToken t = (ExternAreaToken) ref;
            t.m_iRow1 = n[0]; t.m_iCol1 = (short) n[1]; t.m_iRow2 = n[2]; t.m_iCol2 = (short) n[3];
            }
        }

    /** The fixup of a name token, which NameToken calls: a name its book no longer has gives way. */
    void visitName( NameToken token )
        {
        if (token.m_definedName != m_fixName)
            return;
        m_fixChanged = true;
        if (!m_fixApply)
            return;
        Book book = m_fixName.getBook();
        DefinedName dn = book.findBestDefinedName( m_fixName.getName(), m_fixFormulaSheet );
        try
            {
            token.m_definedName = dn != null ? dn
                : book.setDefinedName( null, null, 0, 0, m_fixName.getName(), null, null );
            }
        catch (LocalizedException e)
            {
            throw new IllegalStateException( e );
            }
        }

    /** The range of an array formula moves with its cells. */
    void fixupArea( AreaRef area )
        {
        if (m_fixFormulaSheet != m_fixSheet || !moves( area.m_iRow1, area.m_iCol1 ))
            return;
        m_fixChanged = true;
        if (m_fixApply)
            {
            area.m_iRow1 += m_fixDY; area.m_iRow2 += m_fixDY;
            area.m_iCol1 += m_fixDX; area.m_iCol2 += m_fixDX;
            }
        }
}
