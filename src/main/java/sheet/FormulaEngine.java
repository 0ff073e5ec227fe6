/*
 * Declares the formula service that sheet code calls. It turns text, numbers, ranges, names and
 * values into Formula objects and back into text, and evaluates them at a worksheet cell. It also
 * schedules recalculation and garbage collection per Book and rewrites references when cells,
 * sheets or names move. Readers, writers, cell values and formula cells handed out by its getters
 * have matching release overloads. Data-extension work is declared as begin and end calls, each
 * with an is-query.
 */
package sheet;

import app.binary.CalcBase;
import app.binary.CalcContext;
import app.binary.CellMatrix;
import app.binary.CharBuffer;
import app.binary.CollationTable;
import app.binary.ErrorDefinitions;
import app.binary.FormatGroup;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.filter.FilterProducer;
import formula.CalcContext2;

public interface FormulaEngine
    extends CalcBase
{
    /**
     * Created once by CalcContext2.newSourceHandle when the interface is initialized, and shared
     * by every implementation.
     */
    public static final int s_hSourceObject = CalcContext2.newSourceHandle();

    /**
     * Declares InterruptedException, as checkGC and recalc also do, so callers must handle being
     * interrupted during the run.
     */
    public void checkRecalc(
        Book _book, boolean _bEnforce, boolean _bUpdateVersion )
        throws InterruptedException;
    public void checkSupBooks();
    public void checkSharedFields();
    public void checkEverything();

    public void checkGC( boolean _inSave )
        throws InterruptedException;
    public void checkInvokeLater( Book _book );

    /**
     * The evaluate overloads take a parsed Formula or, with a CalcContext, raw text that can fail
     * with SheetErrors; each returns a CellValue, and release has a CellValue overload.
     */
    public CellValue evaluate(
        Formula _formula, Worksheet _sheet, int _row, int _col,
        boolean _bRoot );

    public CellValue evaluate(
        Formula _formula, Worksheet _sheet, int _row, int _col,
        boolean _bRoot, boolean _bIgnoreNones );

    public CellValue evaluate( String _formula, Worksheet _sheet, int _row, int _col,
        boolean _bRoot, CalcContext _ctx )
        throws SheetErrors;

    public CellValue evaluate( Formula _formula, Worksheet _sheet,
        NameResolver _resolver );

    /**
     * Source and destination are each given as a book, a sheet and a row/column rectangle with
     * offsets; only the destination also carries a DY offset.
     */
    public void fixup(
        Book _srcBook,
        int  _srcSheet, int _srcRow1, int _srcCol1, int _srcRow2, int _srcCol2,
        int  _srcDX,
        Book _dstBook,
        int  _dstSheet, int _dstRow1, int _dstCol1, int _dstRow2, int _dstCol2, int _dstDX, int _dstDY );

    public void fixupRefsTo( DefinedName _dn );

    /**
     * One overload takes an explicit array of sheet indexes, the other a range of sheets and a
     * delta.
     */
    public void fixupSheets(
        Book _book,
        int  _sheets[] );

    public void fixupSheets(
        Book _book,
        int  _sheet1, int _sheet2, int delta );

    public void fixupCopySheets(
        Book       _srcBook,
        Book       _dstBook,
        Worksheet[] _sheets );

    /**
     * The formula as the cell row, col of sheet holds it, where a copy or a sort puts it: a
     * relative reference that leaves the sheet from there is #REF!.
     */
    public Formula placeFormula( Formula f, Worksheet sheet, int row, int col );

    public void gc();
    /**
     * The to-Formula converters build a Formula from a matrix, number, area, name, range copy,
     * region or cell value; only the matrix, number, region and value forms declare SheetErrors or
     * LocalizedException.
     */
    public Formula arrayToFormula( CellMatrix _expr )
        throws SheetErrors, LocalizedException;

    public FormattedCell.Factory getCellFactory();
    public FormattedCell getFormulaCell( Worksheet _target, CellStyle _cs,
        int _row, int _col, Formula _formula );

    public String getFunctionName( int funcCode, short _resultID );
    /**
     * Reader and writer both take a book, flags and a compatibility switch, and each has its own
     * release overload.
     */
    public ExternReferenceReader getReader( Book _book, short flags, boolean _bCompatible );

    public RecalcState getRelatedBooks( Book _book );

    public CellValue getValue();

    public FormulaRecordWriter getWriter( Book _book, short flags, boolean _bCompatible );
    public void init( SheetCache cache, LockGroup smutex );
    public void invalidateOrder( Book _book );

    public void invalidateSupBooks();
    public void invalidateRecalc( Book _book );

    public boolean isNeedsRecalc( Book _book );

    public Formula numberToFormula( double _number )
        throws SheetErrors;

    public Formula areaToFormula( CellRange2 _area );
    public Formula areaToFormula( Worksheet _book, Book _dummy, CellRange2 _area);
    public Formula nameToFormula( DefinedName _name );
    public Formula nameToFormula( Book _src, Book _dst, DefinedName _name );
    public Formula rangeToFormula( Book _book, RangeCopy _range );

    public Formula regionToFormula( AreaList ranges )
        throws SheetErrors, LocalizedException;

    public Formula regionToFormula( Worksheet _book, Book _dummy, AreaList _region )
        throws SheetErrors;

    public Formula valueToFormula( app.binary.CellValue _value )
        throws SheetErrors;

    /**
     * The parse overloads accept String, FormatGroup or CharBuffer text placed at a sheet cell, or
     * CharBuffer text read through a NameResolver; all of them report failure as SheetErrors.
     */
    public Formula parse( String _expr, Book _book, Worksheet _sheet,
        int _row, int _col, int _flags,
        short expectedTypes[], CalcContext _ctx )
        throws SheetErrors;
    public Formula parse( FormatGroup _expr, Book _book, Worksheet _sheet,
        int _row, int _col, int _flags,
        short expectedTypes[], CalcContext _ctx )
        throws SheetErrors;

    public Formula parse( CharBuffer _expr, Book _book, Worksheet _sheet,
        int _row, int _col, int _flags,
        short expectedTypes[], CalcContext _ctx )
        throws SheetErrors;

    public Formula parse( CharBuffer _expr, Book _book, NameResolver _name,
                          short expectedTypes[], CalcContext _ctx )
        throws SheetErrors;

    public void recalc(
        Book _book, boolean _bEnforce, boolean _bUpdateVersion)
        throws InterruptedException;

    public void recalc( Worksheet _sheet, int _row, int _col );

    public void release( CellValue _value );
    public void release( FormattedCell _result );
    public void release( ExternReferenceReader _compiler );
    public void release( FormulaRecordWriter _compiler );

    public void scheduleGC();

    /**
     * Counterparts of parse that return CharBuffer text; only this overload takes the _bAR1
     * switch, and later overloads add composer flags and a FormulaFixup.
     */
    public CharBuffer unparse(
        boolean _bAR1, Formula _expr,
        Book _book, Worksheet _sheet, int _row, int _col,
        CalcContext _ctx );

    public CharBuffer unparse(
        Formula _expr,
        Book _book, Worksheet _sheet, int _row, int _col,
        CalcContext _ctx );

    public CharBuffer unparse(
        Formula _expr,
        Book _book, Worksheet _sheet, int _row, int _col,
        CalcContext _ctx, int composerFlags );

    public CharBuffer unparse(
        Formula _expr,
        Book _book, Worksheet _sheet, int _row, int _col,
        CalcContext _ctx, int composerFlags,
        FormulaFixup fixup );


    public CharBuffer unparse(
        Formula _expr,
        Book _book, NameResolver _name,
        CalcContext _ctx );

    /**
     * Each wraps a given FormulaParser; the results are the kind of source that
     * beginResolveDataExtensions and beginDataExtensionFixup take.
     */
    public FormulaParser makeNewFieldSource( final FormulaParser _source );

    public FormulaParser makeNewGroupingSource( final FormulaParser _source );

    public FormulaParser makeNewVirtualNameSource( final FormulaParser _source );

    public void invalidateAllDataExtensions();

    public void invalidateSharedFields();

    public void invalidateSharedGroupings();

    public void invalidateSharedVirtualNames();

    /**
     * Takes the builder listener and all three parser sources; endResolveDataExtensions takes no
     * arguments, so the sources are supplied only here.
     */
    public void beginResolveDataExtensions(
        VirtualReference.BuilderListener _listener,
        FormulaParser   _fieldSource,
        FormulaParser   _groupingSource,
        FormulaParser   _virtualNameSource );

    public void endResolveDataExtensions();

    public boolean isResolvingDataExtensions();

    // data-extensions fixup state

    public void beginDataExtensionFixup( FormulaParser _fieldSource,
                                         FormulaParser _groupingSource, FormulaParser _virtualNameSource );

    public void endDataExtensionFixup();

    public boolean isFixingUpDataExtensions();

    public void setEverythingToUnused();

    public VirtualReference[] getUsedVirtualReferences();

    /**
     * Both check one character, passed as a short, against a CollationTable, with separate rules
     * for the first character of a name.
     */
    public boolean isValidNameFirstChar( CollationTable _ct, short _c );
    public boolean isValidNameChar( CollationTable _ct, short _c );

    /**
     * Besides ErrorDefinitions it declares ReferenceErrorTypes, whose constants cover missing row
     * or column field names and invalid or non-single-row/column sources.
     */
    public SharedFormula getConsolidationRange(
        Worksheet _book, Formula _formula, boolean _bRelative, boolean _bAny )
        throws ErrorDefinitions, ReferenceErrorTypes;

    /**
     * A book edit takes only the book; a sheet edit also takes the RangeCopy it covers.
     */
    public StepHandler getUndoableBookEdit( Book _book );

    public StepHandler getUndoableSheetEdit( Book _book, RangeCopy _rc );

    public DatabaseFilter createDatabase();

    public FilterProducer createFilterProducer();

}
