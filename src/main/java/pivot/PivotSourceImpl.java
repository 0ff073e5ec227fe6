/*
 * Describes where a pivot range takes its data from: a cell list, another pivot range of the book,
 * or external data. The kind is held in type. The constructor collects the book's pivot ranges and
 * preselects the first one as the source. The list setters turn areas, strings and formulas into a
 * shared consolidation range. initFrom loads the state of an existing range's cache. apply then
 * attaches a new cache, rebuilds the range on a changed list, or shares the cache of a source
 * range.
 */
package pivot;

import sheet.Book;
import sheet.CellArea;
import sheet.CellData2;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.CopyOptions;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.RangeCopy;
import sheet.Refreshable;
import sheet.SharedFormula;
import sheet.SheetErrors;
import sheet.Worksheet;
import sheet.Worksheet2;

import app.binary.CalcContext;
import app.binary.InvalidStateException;
import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.SparseArray;

import java.io.File;

public class PivotSourceImpl implements PivotSource {
    private final Worksheet sheet;
    /**
     * The list range as loaded by initFrom. apply compares listRange with it by reference to see
     * whether the list changed.
     */
    private SharedFormula originalList;
    private PivotSource.EType type;
    /**
     * True for a new pivot range. initFrom clears it, so apply reuses or rebuilds the range
     * instead of making a fresh cache.
     */
    private boolean newCache;
    private PivotTable2 existingPivotRange;
    private SharedFormula listRange;
    /**
     * Passed back to parseEntry on each parse, and replaced by what that call returns.
     */
    private CellData2 parsedEntry;
    private PivotTable2 sourcePivotRange;
    /**
     * Filled once in the constructor and not refreshed afterwards. setType refuses ePivotRange
     * while it is empty.
     */
    private SparseArray pivotRanges;
    private final CellRange3 selection;

    protected PivotSourceImpl(Worksheet sheet, CellRange3 selection) {
        this.sheet = sheet;
        type = PivotSource.EType.eList;
        newCache = true;
        existingPivotRange = null;
        listRange = null;
        pivotRanges = new SparseArray(PivotTable2.class);
        getBook().getPivotGroupImpl().getPivotRanges(pivotRanges);
        if (pivotRanges.getSize() > 0) {
            // The first range collected becomes the default source, so getSourcePivotRange has a
            // value before any setSourcePivotRange call.
            sourcePivotRange = (PivotTable2) pivotRanges.getObject(0);
        }
        this.selection = selection != null ? new CellRange2(selection) : null;
    }

    public void getLock() {
        sheet.getLock();
    }

    public void releaseLock() {
        sheet.releaseLock();
    }

    private Worksheet getSheet() {
        return sheet;
    }

    private Book getBook() {
        return (Book) sheet.getBook();
    }

    private FormulaEngine getCalcEngine() {
        return getBook().getCalcEngine();
    }

    private Formula makeAreaFormula(Worksheet2 targetSheet, int row1, int col1, int row2, int col2) {
        CellRange2 area = new CellRange2(row1, col1, row2, col2);
        Formula formula;
        if (targetSheet == null) {
            formula = getCalcEngine().areaToFormula(area);
        } else {
            formula = getCalcEngine().areaToFormula((Worksheet) targetSheet, getBook(), area);
        }
        return formula;
    }

    public Formula getDefaultFormula() {
        // Returns null in three cases: there is no selection, growing a single cell still leaves a
        // single cell, or a larger selection holds only empty cells.
        if (selection != null) {
            if (selection.isSingleCell()) {
                // A single selected cell is grown to the surrounding block of data
                CellRange2 area = new CellRange2(selection);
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
        if (type == PivotSource.EType.ePivotRange && pivotRanges.getSize() == 0) {
            releaseLock();
            throw new InvalidStateException();
        }
        this.type = type;
        releaseLock();
    }

    public CellArea getList() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.eList) {
            releaseLock();
            throw new InvalidStateException();
        }
        Formula listFormula = getListFormula();
        // With no list formula the result is null. Otherwise the area is read from the formula and
        // paired with the formula's 3d sheet.
        if (listFormula != null) {
            CellRange2 area = new CellRange2();
            listFormula.getRange(area);
            CellArea rangeAPI = new RangeCopy(listFormula.get3dSheet(), area).getRangeAPI();
            releaseLock();
            return rangeAPI;
        }
        CellArea range = null;
        releaseLock();
        return range;
    }

    public Formula getListFormula() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.eList) {
            releaseLock();
            throw new InvalidStateException();
        }
        // A list set explicitly wins. Otherwise the default is worked out from the selection on
        // every call and never stored.
        Formula formula = listRange != null ? listRange.getFormula(getBook()) : getDefaultFormula();
        releaseLock();
        return formula;
    }

    private String formatListString(CalcContext localeInfo) throws InvalidStateException {
        if (getType() != PivotSource.EType.eList) {
            releaseLock();
            throw new InvalidStateException();
        }
        Formula listFormula = getListFormula();
        // An absent list formats as the empty string rather than throwing.
        if (listFormula == null) {
            return "";
        }
        return getCalcEngine().unparse(listFormula, getBook(), null, 0, 0, localeInfo, 1076887554).toString();
    }

    public String getListString() throws InvalidStateException {
        getLock();
        // The two string forms differ only in the locale info passed: here getBasicLocaleInfo is
        // called with a fixed argument, while getListStringLocal uses the no-argument form.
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
     * Only one area on one sheet is accepted. A null range throws SheetErrors with
     * eIllegalRange.
     */
    public void setList(CellArea range) throws PivotError, ReferenceException, InvalidStateException, LocalizedException {
        getLock();
        if (range == null) {
            releaseLock();
            throw new SheetErrors(SheetErrors.eIllegalRange);
        }
        RangeCopy rangeImpl = RangeCopy.fromAPI(range);
        // The sheet count is checked before the area count, so a range over two sheets reports
        // eNoMultipleSheets even if it also has several areas.
        if (rangeImpl.getSheetCount() != 1) {
            releaseLock();
            throw new PivotError(PivotError.eNoMultipleSheets);
        }
        if (rangeImpl.getAreaCount() != 1) {
            releaseLock();
            throw new PivotError(PivotError.eOnlyOneArea);
        }
        setList(rangeImpl.getSheet(0), rangeImpl.getRow1(), rangeImpl.getCol1(), rangeImpl.getRow2(), rangeImpl.getCol2());
        releaseLock();
    }

    public void setList(Worksheet2 targetSheet, int row1, int col1, int row2, int col2) throws PivotError, ReferenceException, InvalidStateException, LocalizedException {
        getLock();
        setList(makeAreaFormula(targetSheet, row1, col1, row2, col2));
        releaseLock();
    }

    public void setList(Formula formula) throws PivotError, ReferenceException, InvalidStateException, LocalizedException {
        getLock();
        if (formula == null) {
            releaseLock();
            throw new PivotError(PivotError.eInvalidSourceReference);
        }
        // setType cannot throw for eList, so once the consolidation range is set the type always
        // becomes eList.
        listRange = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true);
        setType(PivotSource.EType.eList);
        releaseLock();
    }

    private void parseListString(String s, CalcContext localeInfo) throws PivotError, LocalizedException {
        parsedEntry = getSheet().parseEntry(s, 0, 0, 1076887554, parsedEntry, localeInfo);
        // The parse happens at row 0, column 0. A parse that yields no formula ends in
        // setList(Formula) throwing eInvalidSourceReference.
        setList(parsedEntry.getFormula());
    }

    public void setList(String s) throws PivotError, LocalizedException {
        getLock();
        parseListString(s, getBook().getGroup().getBasicLocaleInfo(536870912));
        releaseLock();
    }

    public void setListLocal(String s) throws PivotError, LocalizedException {
        getLock();
        parseListString(s, getBook().getGroup().getBasicLocaleInfo());
        releaseLock();
    }

    public PivotTable getExistingPivotRangeUsing(Formula formula) throws ReferenceException, LocalizedException, LocalizedException {
        getLock();
        PivotTable2 yf = null;
        // The lookup runs only when no existing range was loaded. For a source set up by initFrom
        // this method returns null.
        if (existingPivotRange == null) {
            SharedFormula consolidationRange = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true);
            yf = getBook().getPivotGroupImpl().getPivotRange(consolidationRange);
        }
        PivotTable pivotRange = yf != null ? yf.getAPI() : null;
        releaseLock();
        return pivotRange;
    }

    public int getPivotRangeCount() {
        getLock();
        int size = pivotRanges.getSize();
        releaseLock();
        return size;
    }

    public String getPivotRangeDisplayName(PivotTable pivotRange) {
        Worksheet rangeSheet = PivotTable2.fromAPI(pivotRange).getSheet();
        StringBuffer buffer = new StringBuffer();
        // Ranges on another sheet get a book and sheet prefix, with the book name cut after its
        // last File.separatorChar. For example, a range Pivot1 on sheet Data of a book named
        // dir/Sales.xls on a system using '/' shows as [Sales.xls]Data!Pivot1. A range on this
        // same sheet shows just its name.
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

    public PivotTable[] getPivotRanges() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.ePivotRange) {
            releaseLock();
            throw new InvalidStateException();
        }
        int pivotRangeCount = getPivotRangeCount();
        PivotTable[] ranges = new PivotTable[pivotRangeCount];
        // The array keeps the order of the snapshot taken by the constructor.
        for (int i = 0; i < pivotRangeCount; i++) {
            ranges[i] = getPivotRangeAt(i).getAPI();
        }
        PivotTable[] result = ranges;
        releaseLock();
        return result;
    }

    public PivotTable getSourcePivotRange() throws InvalidStateException {
        getLock();
        if (getType() != PivotSource.EType.ePivotRange) {
            releaseLock();
            throw new InvalidStateException();
        }
        PivotTable2 yf = sourcePivotRange;
        // When no source range is chosen, the existing range loaded by initFrom is returned
        // instead.
        if (yf == null) {
            yf = existingPivotRange;
        }
        PivotTable pivotRange = yf != null ? yf.getAPI() : null;
        releaseLock();
        return pivotRange;
    }

    public void setSourcePivotRange(PivotTable pivotRange) throws InvalidStateException {
        getLock();
        try {
            // setType runs first, so when it throws, sourcePivotRange keeps its previous value.
            setType(PivotSource.EType.ePivotRange);
        } catch (InvalidStateException e) {
            releaseLock();
            throw e;
        }
        sourcePivotRange = PivotTable2.fromAPI(pivotRange);
        releaseLock();
    }

    private PivotTable2 getPivotRangeAt(int i) {
        return (PivotTable2) pivotRanges.getObject(i);
    }

    protected void checkSource() throws PivotError, LocalizedException {
        // Only external F1 data is rejected. List and pivot-range sources pass.
        if (type == PivotSource.EType.eF1ExternalData) {
            throw new PivotError(PivotError.eInvalidF1DataSource);
        }
    }

    private void attachCache(PivotTable2 yf, DataCache cache) throws LocalizedException, LocalizedException {
        Book book = yf.getBook();
        // The cache is set on the range and registered with the book's pivot group before the
        // refresh runs.
        yf.setCache(cache);
        book.getPivotGroupImpl().addCache(cache);
        yf.refreshCache();
    }

    /**
     * Rebuilds the pivot range on a new data source by cloning it through a temporary book.
     */
    private PivotTable2 rebuildWithSource(PivotTable2 yf, Refreshable source) throws LocalizedException, LocalizedException {
        Book book = yf.getBook();
        Worksheet rangeSheet = yf.getSheet();
        Book tempBook = new Book(book.getGroup());
        tempBook.initBook();
        Worksheet tempSheet = (Worksheet) tempBook.getSheet(0);
        PivotTable2 tempCopy = (PivotTable2) yf.clone(new CopyOptions(tempSheet, rangeSheet));
        // The new source is given to the copy's cache, so the clone made back onto the real sheet
        // starts out with it.
        tempCopy.getCache().setOwner(source);
        rangeSheet.removePivotRange(yf);
        yf.dispose();
        // The clone back is made only after the original is removed and disposed, so the sheet
        // ends up holding just the rebuilt range.
        PivotTable2 rebuilt = (PivotTable2) tempCopy.clone(new CopyOptions(rangeSheet, tempSheet));
        // The copy stops listening to its cache, because the copy is discarded once the temporary
        // book quits.
        tempCopy.getCache().getListenerList().removeListener(tempCopy);
        rebuilt.validate();
        rangeSheet.addPivotRange(rebuilt);
        rebuilt.refreshCache();
        PivotTable2 result = rebuilt;
        // The temporary book is quit only after the rebuilt range is validated, added and
        // refreshed. The caller receives a different object from yf and must use it in place of
        // yf.
        tempBook.quitGroup();
        return result;
    }

    protected PivotTable2 apply(PivotTable2 yf) throws LocalizedException, LocalizedException {
        Book book = yf.getBook();
        if (type == PivotSource.EType.eList) {
            if (listRange == null) {
                // With no list set, the default from the selection is used. If that is null,
                // setList throws eInvalidSourceReference.
                setList(getDefaultFormula());
            }
            if (newCache) {
                attachCache(yf, new DataCache(book, listRange));
            } else if (listRange != originalList) {
                yf = rebuildWithSource(yf, listRange);
            }
        } else if (type == PivotSource.EType.eF1ExternalData) {
            // An existing external source is left untouched. Only a new cache gets a provider, and
            // the provider and the cache are linked to each other before the cache is attached.
            if (newCache) {
                ExternalDataSource provider = ExternalDataSource.create(book, null, "", "");
                DataCache cache = new DataCache(book, listRange);
                cache.setOwner(provider);
                provider.setCache(cache);
                attachCache(yf, cache);
            }
        } else if (type == PivotSource.EType.ePivotRange && sourcePivotRange != yf) {
            // The table shares the cache of the source table.
            yf.setCache(sourcePivotRange.getCache());
        }
        return yf;
    }

    protected void initFrom(PivotTable2 existingPivotRange) {
        DataCache cache = existingPivotRange.getCache();
        Refreshable source = cache.getOwner();
        // The source kind is taken from the cache itself.
        type = cache.getCellType();
        newCache = false;
        this.existingPivotRange = existingPivotRange;
        if (type == PivotSource.EType.eList) {
            // The owner is read as a list range only for eList. For other kinds listRange keeps
            // its value, which is null unless a list was set. originalList is recorded after this
            // so apply can compare against it.
            listRange = (SharedFormula) source;
        }
        originalList = listRange;
    }
}
