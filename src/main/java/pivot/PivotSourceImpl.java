package pivot;

import engine.Area;
import engine.AreaRef;
import engine.BookException;
import engine.BookImpl;
import engine.CalcEngine;
import engine.CloneContext;
import engine.ConsolidationRange;
import engine.DataSource;
import engine.ErrorCode;
import sheet.Formula;
import engine.ParsedEntry;
import engine.Range;
import engine.RangeAPI;
import engine.RangeException;
import engine.RangeImpl;
import engine.Sheet;
import engine.SheetImpl;

import util.BaseException;
import app.binary.BuildException;
import app.binary.InvalidStateException;
import util.LocaleInfo;
import app.binary.LookupException;
import util.ObjectVector;
import app.binary.ReferenceException;

import java.io.File;

/**
 * Describes where a pivot range takes its data from: a cell list, another pivot range or external
 * data. The settings take effect only when apply is called on a pivot range.
 */
public class PivotSourceImpl implements PivotSource {
    private final SheetImpl sheet;
    private ConsolidationRange originalList;
    private PivotSource.EType type;
    private boolean newCache;
    private YF existingPivotRange;
    private ConsolidationRange listRange;
    private ParsedEntry parsedEntry;
    private YF sourcePivotRange;
    private ObjectVector pivotRanges;
    private final Area selection;

    protected PivotSourceImpl(SheetImpl sheet, Area selection) {
        this.sheet = sheet;
        type = PivotSource.EType.eList;
        newCache = true;
        existingPivotRange = null;
        listRange = null;
        // The book's pivot ranges are captured once here. Ranges added later are not seen by
        // getPivotRangeCount, getPivotRanges or setType.
        pivotRanges = new ObjectVector(YF.class);
        getBook().getPivotGroupImpl().getPivotRanges(pivotRanges);
        if (pivotRanges.getSize() > 0) {
            // The first existing pivot range is the default source until setSourcePivotRange picks
            // another.
            sourcePivotRange = (YF) pivotRanges.getObject(0);
        }
        this.selection = selection != null ? new AreaRef(selection) : null;
    }

    public void getLock() {
        sheet.getLock();
    }

    public void releaseLock() {
        sheet.releaseLock();
    }

    private SheetImpl getSheet() {
        return sheet;
    }

    private BookImpl getBook() {
        return (BookImpl) sheet.getBook();
    }

    private CalcEngine getCalcEngine() {
        return getBook().getCalcEngine();
    }

    /**
     * With a null sheet the formula has no sheet of its own; otherwise it is built against that
     * sheet and this book.
     */
    private Formula makeAreaFormula(Sheet targetSheet, int row1, int col1, int row2, int col2) {
        AreaRef area = new AreaRef(row1, col1, row2, col2);
        Formula formula;
        if (targetSheet == null) {
            formula = getCalcEngine().areaToFormula(area);
        } else {
            formula = getCalcEngine().areaToFormula((SheetImpl) targetSheet, getBook(), area);
        }
        return formula;
    }

    /**
     * Returns null when there is no selection, when a single selected cell does not grow past one
     * cell, or when a larger selection is entirely empty.
     */
    public Formula getDefaultFormula() {
        if (selection != null) {
            if (selection.isSingleCell()) {
                // A single selected cell is grown to the surrounding block of data
                AreaRef area = new AreaRef(selection);
                getSheet().growRange(area, 0);
                if (!area.isSingleCell()) {
                    return makeAreaFormula(getSheet(), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                }
            } else if (!getSheet().allCellsInRangeAreEmpty(selection)) {
                return makeAreaFormula(getSheet(), selection.getRow1(), selection.getCol1(), selection.getRow2(), selection.getCol2());
            }
        }
        return null;
    }

    public PivotSource.EType getType() {
        getLock();
        PivotSource.EType type = this.type;
        releaseLock();
        return type;
    }

    public void setType(PivotSource.EType type) throws InvalidStateException {
        getLock();
        // The pivot-range type is allowed only if at least one pivot range existed when this
        // source was built.
        if (type == PivotSource.EType.ePivotRange && pivotRanges.getSize() == 0) {
            throw new InvalidStateException();
        }
        this.type = type;
        releaseLock();
    }

    public Range getList() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.eList) {
            throw new InvalidStateException();
        }
        Formula listFormula = getListFormula();
        if (listFormula != null) {
            AreaRef area = new AreaRef();
            listFormula.getRange(area);
            RangeAPI rangeAPI = new RangeImpl(listFormula.get3dSheet(), area).getRangeAPI();
            releaseLock();
            return rangeAPI;
        }
        Range range = null;
        releaseLock();
        return range;
    }

    public Formula getListFormula() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.eList) {
            throw new InvalidStateException();
        }
        // An explicitly set list wins; otherwise the list follows the selection and may be null.
        Formula formula = listRange != null ? listRange.getFormula(getBook()) : getDefaultFormula();
        releaseLock();
        return formula;
    }

    private String formatListString(LocaleInfo localeInfo) throws InvalidStateException {
        if (getType() != PivotSource.EType.eList) {
            throw new InvalidStateException();
        }
        Formula listFormula = getListFormula();
        // No list gives an empty string rather than null.
        if (listFormula == null) {
            return "";
        }
        return getCalcEngine().unparse(listFormula, getBook(), null, 0, 0, localeInfo, 1076887554).toString();
    }

    public String getListString() throws InvalidStateException {
        getLock();
        // The plain and local variants of the list string differ only in the locale info used for
        // formatting and parsing.
        String s = formatListString(getBook().getGroup().getBasicLocaleInfo(536870912));
        releaseLock();
        return s;
    }

    public String getListStringLocal() throws InvalidStateException {
        getLock();
        String s = formatListString(getBook().getGroup().getBasicLocaleInfo());
        releaseLock();
        return s;
    }

    /**
     * Only one area on one sheet is accepted. A null range throws RangeException with
     * eIllegalRange.
     */
    public void setList(Range range) throws PivotException, ReferenceException, InvalidStateException, BookException {
        getLock();
        if (range == null) {
            throw new RangeException(RangeException.eIllegalRange);
        }
        RangeImpl rangeImpl = RangeImpl.fromAPI(range);
        if (rangeImpl.getSheetCount() != 1) {
            throw new PivotException(ErrorCode.eNoMultipleSheets);
        }
        if (rangeImpl.getAreaCount() != 1) {
            throw new PivotException(ErrorCode.eOnlyOneArea);
        }
        setList(rangeImpl.getSheet(0), rangeImpl.getRow1(), rangeImpl.getCol1(), rangeImpl.getRow2(), rangeImpl.getCol2());
        releaseLock();
    }

    public void setList(Sheet targetSheet, int row1, int col1, int row2, int col2) throws PivotException, ReferenceException, InvalidStateException, BookException {
        getLock();
        setList(makeAreaFormula(targetSheet, row1, col1, row2, col2));
        releaseLock();
    }

    /**
     * Setting a list also switches the type back to eList. A null formula, for example an empty
     * default, throws eInvalidSourceReference.
     */
    public void setList(Formula formula) throws PivotException, ReferenceException, InvalidStateException, BookException {
        getLock();
        if (formula == null) {
            throw new PivotSourceException(PivotSourceException.eInvalidSourceReference);
        }
        listRange = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true);
        setType(PivotSource.EType.eList);
        releaseLock();
    }

    private void parseListString(String s, LocaleInfo localeInfo) throws PivotException, BaseException {
        // The previous parsed entry is passed back in on each call.
        parsedEntry = getSheet().parseEntry(s, 0, 0, 1076887554, parsedEntry, localeInfo);
        setList(parsedEntry.getFormula());
    }

    public void setList(String s) throws PivotException, BaseException {
        getLock();
        parseListString(s, getBook().getGroup().getBasicLocaleInfo(536870912));
        releaseLock();
    }

    public void setListLocal(String s) throws PivotException, BaseException {
        getLock();
        parseListString(s, getBook().getGroup().getBasicLocaleInfo());
        releaseLock();
    }

    /**
     * Looks up only when initFrom has not set an existing pivot range; in that case, or when no
     * pivot range uses this range, the result is null.
     */
    public PivotRange getExistingPivotRangeUsing(Formula formula) throws ReferenceException, LookupException, BookException {
        getLock();
        YF yf = null;
        if (existingPivotRange == null) {
            ConsolidationRange consolidationRange = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true);
            yf = getBook().getPivotGroupImpl().getPivotRange(consolidationRange);
        }
        PivotRange pivotRange = yf != null ? yf.getAPI() : null;
        releaseLock();
        return pivotRange;
    }

    public int getPivotRangeCount() {
        getLock();
        int size = pivotRanges.getSize();
        releaseLock();
        return size;
    }

    /**
     * Takes no lock. A range on another sheet gets a "[book]sheet!" prefix, with the book name cut
     * after its last File.separatorChar. For example, book "dir/Sales" and sheet "S2" give
     * "[Sales]S2!Pivot1".
     */
    public String getPivotRangeDisplayName(PivotRange pivotRange) {
        SheetImpl rangeSheet = YF.fromAPI(pivotRange).getSheet();
        StringBuffer buffer = new StringBuffer();
        if (rangeSheet != getSheet()) {
            buffer.append('[');
            String name = rangeSheet.getBook().getName();
            int lastIndexOf = name.lastIndexOf(File.separatorChar);
            if (lastIndexOf >= 0) {
                name = name.substring(lastIndexOf + 1);
            }
            buffer.append(name);
            buffer.append(']');
            buffer.append(rangeSheet.getName());
            buffer.append('!');
        }
        buffer.append(pivotRange.getName());
        return buffer.toString();
    }

    public PivotRange[] getPivotRanges() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.ePivotRange) {
            throw new InvalidStateException();
        }
        int pivotRangeCount = getPivotRangeCount();
        PivotRange[] ranges = new PivotRange[pivotRangeCount];
        for (int i = 0; i < pivotRangeCount; i++) {
            ranges[i] = getPivotRangeAt(i).getAPI();
        }
        PivotRange[] result = ranges;
        releaseLock();
        return result;
    }

    public PivotRange getSourcePivotRange() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.ePivotRange) {
            throw new InvalidStateException();
        }
        YF yf = sourcePivotRange;
        if (yf == null) {
            // With no source chosen, the pivot range this source was initialised from is reported.
            yf = existingPivotRange;
        }
        PivotRange pivotRange = yf != null ? yf.getAPI() : null;
        releaseLock();
        return pivotRange;
    }

    public void setSourcePivotRange(PivotRange pivotRange) throws InvalidStateException {
        getLock();
        // setType runs first, so when no pivot ranges exist the exception is thrown before the
        // source changes.
        setType(PivotSource.EType.ePivotRange);
        sourcePivotRange = YF.fromAPI(pivotRange);
        releaseLock();
    }

    private YF getPivotRangeAt(int i) {
        return (YF) pivotRanges.getObject(i);
    }

    protected void checkSource() throws PivotSourceException, BaseException {
        if (type == PivotSource.EType.eF1ExternalData) {
            throw new PivotSourceException(PivotSourceException.eInvalidF1DataSource);
        }
    }

    private void attachCache(YF yf, PivotCache cache) throws BuildException, BaseException {
        // The cache is set on the range and registered with the book's pivot group before refresh
        // runs.
        BookImpl book = yf.getBook();
        yf.setCache(cache);
        book.getPivotGroupImpl().addCache(cache);
        yf.refresh();
    }

    /**
     * Rebuilds the pivot range on a new data source by cloning it through a temporary book.
     */
    private YF rebuildWithSource(YF yf, DataSource source) throws BuildException, BaseException {
        BookImpl book = yf.getBook();
        SheetImpl rangeSheet = yf.getSheet();
        BookImpl tempBook = new BookImpl(book.getGroup());
        tempBook.initBook();
        SheetImpl tempSheet = (SheetImpl) tempBook.getSheet(0);
        // The copy is taken before yf is disposed, so the layout survives the dispose. Only the
        // copy gets the new data source.
        YF tempCopy = (YF) yf.clone(new CloneContext(tempSheet, rangeSheet));
        tempCopy.getCache().setDataSource(source);
        yf.dispose(true);
        YF rebuilt = (YF) tempCopy.clone(new CloneContext(rangeSheet, tempSheet));
        // The copy's release-lock listener is removed from the real group, because the copy is
        // discarded once the temporary book quits.
        book.getGroup().removeReleaseLockListener(tempCopy);
        rebuilt.initialize();
        rangeSheet.addPivotRange(rebuilt);
        rebuilt.refresh();
        YF result = rebuilt;
        // The temporary book quits only after the rebuilt range has been cloned back, added and
        // refreshed. Callers must use the returned range, not yf.
        tempBook.quitGroup();
        return result;
    }

    /**
     * Returns the range to keep using, which is a new object when a list source forces a rebuild.
     */
    protected YF apply(YF yf) throws BuildException, BaseException {
        BookImpl book = yf.getBook();
        if (type == PivotSource.EType.eList) {
            if (listRange == null) {
                // Throws if there is neither a set list nor a usable default from the selection.
                setList(getDefaultFormula());
            }
            if (newCache) {
                attachCache(yf, new PivotCache(book, listRange));
            } else if (listRange != originalList) {
                yf = rebuildWithSource(yf, listRange);
            }
        } else if (type == PivotSource.EType.eF1ExternalData) {
            // External data is wired only for a new cache. The provider and the cache reference
            // each other before the cache is attached.
            if (newCache) {
                ExternalDataProvider provider = new ExternalDataProvider(book);
                PivotCache cache = new PivotCache(book, listRange);
                cache.setDataProvider(provider);
                provider.setCache(cache);
                attachCache(yf, cache);
            }
        } else if (type == PivotSource.EType.ePivotRange && sourcePivotRange != yf) {
            CacheFieldList fields = sourcePivotRange.getCacheFields();
            PivotCache cache = sourcePivotRange.getCache();
            PivotCache copy = yf.getCacheFields().makeCopy(fields, cache);
            yf.setCache(copy);
            copy.addListener((PivotCache.Listener) yf);
        }
        return yf;
    }

    /**
     * Adopts the existing range's source type. Clearing newCache makes apply reuse or rebuild
     * rather than attach a new cache. For non-list types, listRange keeps its previous value.
     */
    protected void initFrom(YF existingPivotRange) {
        PivotCache cache = existingPivotRange.getCache();
        DataSource source = cache.getDataSource();
        type = cache.getSourceType();
        newCache = false;
        this.existingPivotRange = existingPivotRange;
        if (type == PivotSource.EType.eList) {
            listRange = (ConsolidationRange) source;
        }
        // Recorded so that apply can tell whether setList replaced the list.
        originalList = listRange;
    }
}
