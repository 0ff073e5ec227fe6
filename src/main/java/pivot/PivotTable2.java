package pivot;

import sheet.Book;
import sheet.CellAnchor;
import sheet.CellArea;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.CellStyle;
import sheet.ComboBoxControl;
import sheet.ErrorTypes;
import sheet.PopupListener;
import sheet.RangeAnchor;
import sheet.Refreshable;
import sheet.Worksheet;
import sheet.Worksheet2;
import sheet.Workbook;

import formula.ResultValue;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.FormatFlag;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.ResourceBase;
import app.binary.SharedCopyable;
import app.binary.UnsupportedFeatureException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;

/**
 * A pivot table on a sheet: its cache, its fields, its four areas (row, column, page and data),
 * its location and body, its formats and its options, as the pivot records of the file give
 * them. The lines of the row and column areas are kept as read, until a change marks the table
 * and its next validation lays it out anew from the cache.
 */
public class PivotTable2 extends SharedCopyable implements DataCache.Listener, PivotRangeProvider, FieldIndexLookup, PivotUndoGuard.Validator
{
    private final Book book;
    private final Worksheet sheet;
    private DataCache cache;
    private CharBuffer name;
    private final Anchor bounds;
    private int firstDataRow;
    private int lastDataRow;
    private int firstDataColumn;
    private short dataAxis = 1;
    private short dataPosition;
    private final PivotField.Array fields = new PivotField.Array();
    private final PivotArea rowArea;
    private final PivotArea columnArea;
    private final PageAreaLayout pageArea;
    private final PivotData dataArea;
    private final ArrayList formats = new ArrayList();
    private PivotCopySource copySource = new PivotCopySource();
    private short autoFormat = PivotTable.EAutoFormat.eNone.getValue();
    private int status;
    private boolean dirty;

    // The view flags
    private boolean wantRowGrandTotal = true;
    private boolean wantColumnGrandTotal = true;
    private boolean useAutoFormat = true;
    private boolean applyNumberFormat;
    private boolean applyFont;
    private boolean applyAlignment;
    private boolean applyBorder;
    private boolean applyPattern;
    private boolean applyWidthHeight;
    private boolean fieldGrandTotals;

    // The extended view settings
    private boolean useAcrossPageLayout;
    private boolean wizardEnabled = true;
    private boolean drillDownEnabled = true;
    private int pageWrapCount;
    private boolean fieldDialogEnabled = true;
    private boolean preserveFormatting = true;
    private boolean wantMergedLabels;
    private boolean displayErrorString;
    private boolean displayNullString = true;
    private boolean subtotalHiddenPageItems;
    private boolean showEmptyRows;
    private boolean showEmptyColumns;
    private boolean alwaysDisplayItems = true;
    private boolean wantPrintedTitles;
    private boolean repeatLabelsWhenPrinting = true;
    private int pageRowCount;
    private int pageColumnCount;
    private CharBuffer errorString;
    private CharBuffer nullString;
    private CharBuffer tag;
    private CharBuffer pageFieldStyle;
    private CharBuffer tableStyle;
    private CharBuffer vacatedStyle;
    private int[] columnWidths;

    private transient StyleProvider styleProvider;
    private transient RecordContext recordContext;
    private transient API api;

    public PivotTable2(Book book, Worksheet sheet, DataCache cache)
    {
        this.book = book;
        this.sheet = sheet;
        this.cache = cache;
        bounds = new Anchor();
        name = sheet.getPivotRangeDefaultName(null);
        rowArea = new PivotArea(this, (short)1);
        columnArea = new PivotArea(this, (short)2);
        pageArea = new PageAreaLayout(this);
        dataArea = new PivotData(this);
        if (cache != null)
            cache.getListenerList().addListener(this);
    }

    /** The copy keeps the cache in its book, and takes a copy of it into another. */
    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        Book dst = (Book)CopyUtil.getDstCopy(book, info);
        return new PivotTable2(dst, (Worksheet)CopyUtil.getDstCopy(sheet, info),
            cache != null ? dst.getPivotGroupImpl().makeCopy(pivotGroup(), cache, info) : null);
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        PivotTable2 src = (PivotTable2)source;
        super.sharedCopy(source, info);
        name = src.name != null ? new CharBuffer(src.name) : null;
        bounds.copy(src.bounds);
        firstDataRow = src.firstDataRow;
        lastDataRow = src.lastDataRow;
        firstDataColumn = src.firstDataColumn;
        dataAxis = src.dataAxis;
        dataPosition = src.dataPosition;
        fields.copy(src.fields, info);
        // the data area first, as its values field may stand in the row or column area
        dataArea.copy(src.dataArea, info);
        rowArea.copy(src.rowArea, info);
        columnArea.copy(src.columnArea, info);
        pageArea.copy(src.pageArea, info);
        // the fields are numbered by their place, as addField numbers them, for the file
        fields.setNewIndexToIdentity();
        formats.clear();
        for (int i = 0; i < src.formats.size(); i++)
            formats.add(((DataItem)src.formats.get(i)).clone(info));
        copySource = (PivotCopySource)src.copySource.clone(info);
        autoFormat = src.autoFormat;
        status = src.status;
        wantRowGrandTotal = src.wantRowGrandTotal;
        wantColumnGrandTotal = src.wantColumnGrandTotal;
        useAutoFormat = src.useAutoFormat;
        applyNumberFormat = src.applyNumberFormat;
        applyFont = src.applyFont;
        applyAlignment = src.applyAlignment;
        applyBorder = src.applyBorder;
        applyPattern = src.applyPattern;
        applyWidthHeight = src.applyWidthHeight;
        fieldGrandTotals = src.fieldGrandTotals;
        useAcrossPageLayout = src.useAcrossPageLayout;
        wizardEnabled = src.wizardEnabled;
        drillDownEnabled = src.drillDownEnabled;
        pageWrapCount = src.pageWrapCount;
        fieldDialogEnabled = src.fieldDialogEnabled;
        preserveFormatting = src.preserveFormatting;
        wantMergedLabels = src.wantMergedLabels;
        displayErrorString = src.displayErrorString;
        displayNullString = src.displayNullString;
        subtotalHiddenPageItems = src.subtotalHiddenPageItems;
        showEmptyRows = src.showEmptyRows;
        showEmptyColumns = src.showEmptyColumns;
        alwaysDisplayItems = src.alwaysDisplayItems;
        wantPrintedTitles = src.wantPrintedTitles;
        repeatLabelsWhenPrinting = src.repeatLabelsWhenPrinting;
        pageRowCount = src.pageRowCount;
        pageColumnCount = src.pageColumnCount;
        errorString = src.errorString;
        nullString = src.nullString;
        tag = src.tag;
        pageFieldStyle = src.pageFieldStyle;
        tableStyle = src.tableStyle;
        vacatedStyle = src.vacatedStyle;
        columnWidths = src.columnWidths;
    }

    // Book, sheet, lock and cache

    public Book getBook() { return book; }
    public Worksheet getSheet() { return sheet; }
    public LockGroup group() { return book.getGroup(); }
    public void lock() { book.getLock(); }
    public void unlock() { book.releaseLock(); }
    protected PivotCollection pivotGroup() { return book.getPivotGroupImpl(); }
    public PivotTable2 getPivotRange() { return this; }

    public DataCache getCache() { return cache; }

    /** Moves the table to the cache, whose changes it then follows. */
    protected void setCache(DataCache cache)
    {
        if (this.cache != null)
            this.cache.getListenerList().removeListener(this);
        this.cache = cache;
        cache.getListenerList().addListener(this);
    }

    /** True when the cache has no records, so the table has no data to show. */
    protected boolean isCacheEmpty() { return cache == null || cache.getRowIndex() == 0; }

    protected boolean isInvalidRange() { return isCacheEmpty(); }

    public boolean isUsing(Refreshable source) { return cache != null && cache.getOwner() == source; }

    /** Refreshes the cache from its source, and the table from the cache. */
    protected void refreshCache() throws LocalizedException
    {
        cache.refreshFromOwner();
        validate();
    }

    protected PivotUndoGuard.Validator getRefreshValidator()
    {
        return this;
    }

    /** Brings the fields up to the cache, and lays the table out when a change has marked it. */
    public void validate() throws LocalizedException
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).validate();
        if (dirty && !isCacheEmpty())
            layout();
    }

    /**
     * Lays the table out from its top-left cell: the lines of the row and column areas over the
     * records that the page fields and hidden items let through, the summary of a data field for
     * each pair of lines, the captions, labels and values in the cells, the bounds, and the page
     * fields above.
     */
    protected void layout() throws LocalizedException
    {
        dirty = false;
        dataArea.resetFieldOrder();
        sheet.clearRange(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2(), (short)3);
        pageArea.clearCells();
        BitSet used = new BitSet();
        used.set(0, cache.getRowIndex());
        for (short type = 1; type <= 3; type++)
        {
            PivotViewBase area = getArea(type);
            for (int i = 0; i < area.getFieldCount2(); i++)
                if (!area.getFieldAt(i).isDataField2())
                {
                    PivotFieldImpl field = (PivotFieldImpl)area.getFieldAt(i);
                    BitSet[] records = field.getItemRecords();
                    BitSet allowed = new BitSet();
                    for (int j = 0; j < records.length; j++)
                        if (area.isFieldAllowed(field, field.getItem(j)))
                            allowed.or(records[j]);
                    used.and(allowed);
                }
        }
        ArrayList rows = rowArea.buildLines(used, wantColumnGrandTotal), columns = columnArea.buildLines(used, wantRowGrandTotal);
        int row = bounds.getRow1(), col = bounds.getCol1(), heads = Math.max(columnArea.getFieldCount2(), 1);
        firstDataRow = row + 1 + heads;
        firstDataColumn = col + Math.max(rowArea.getFieldCount2(), 1);
        lastDataRow = firstDataRow + rows.size() - 1;
        setBounds(row, col, lastDataRow, firstDataColumn + columns.size() - 1);
        StyleProvider styles = getStyleProvider();
        if (dataArea.getFieldCount() == 1)
            sheet.setTextAndFormat(row, col, dataArea.getSummary(0).getName(), styles.getCellStyle(row, col), false);
        for (int i = 0; i < columnArea.getFieldCount2(); i++)
            sheet.setTextAndFormat(row, firstDataColumn + i, columnArea.getFieldAt(i).getName(), styles.getCellStyle(row, firstDataColumn + i), false);
        for (int i = 0; i < rowArea.getFieldCount2(); i++)
            sheet.setTextAndFormat(row + heads, col + i, rowArea.getFieldAt(i).getName(), styles.getCellStyle(row + heads, col + i), false);
        for (int i = 0; i < rows.size(); i++)
            rowArea.getFormulaCell(i).writeValues(i, this, new CellRange2(firstDataRow, col, lastDataRow, firstDataColumn - 1), false);
        for (int j = 0; j < columns.size(); j++)
            columnArea.getFormulaCell(j).writeValues(j, this, new CellRange2(row + 1, firstDataColumn, row + heads, bounds.getCol2()), true);
        for (int i = 0; i < rows.size(); i++)
            for (int j = 0; j < columns.size(); j++)
            {
                FormulaCell rowLine = rowArea.getFormulaCell(i), columnLine = columnArea.getFormulaCell(j);
                Summary summary = summaryOf(rowLine, summaryOf(columnLine, dataArea.getDataField(0)));
                BitSet records = (BitSet)((BitSet)rows.get(i)).clone();
                records.and((BitSet)columns.get(j));
                if (summary != null && !records.isEmpty())
                    writeValue(firstDataRow + i, firstDataColumn + j, summary, functionOf(rowLine, functionOf(columnLine, summary.getFunction())), records,
                        new FormulaCell[] { rowLine, columnLine }, new BitSet[] { (BitSet)rows.get(i), (BitSet)columns.get(j) }, used);
            }
        // the page fields go above the table, as many to a column (or row) as the wrap count allows
        int pages = pageArea.getFieldCount2(), wrap = pageWrapCount > 0 ? Math.min(pageWrapCount, pages) : pages, blocks = pages > 0 ? (pages + wrap - 1) / wrap : 0;
        if (isPageOrderHorizontal())
            setPageFieldLayout(blocks, wrap);
        else
            setPageFieldLayout(wrap, blocks);
        pageArea.layout();
        if (pageArea.getLayout(0) != null)
        {
            pageArea.refresh();
            pageArea.createAnchors();
        }
    }

    /** The data field that the line shows, else the one given. */
    private static Summary summaryOf(FormulaCell line, Summary other)
    {
        for (int i = 0; i < line.getTokenCount(); i++)
            if (line.getToken(i).isSummary())
                return (Summary)line.getToken(i);
        return other;
    }

    /** The calculated item that the line shows, else the one given. */
    private static PivotFieldItem calculatedItemOf(FormulaCell line, PivotFieldItem other)
    {
        for (int i = 0; i < line.getTokenCount(); i++)
            if (line.getToken(i) instanceof PivotFieldItem && ((PivotFieldItem)line.getToken(i)).isCalcFlag())
                return (PivotFieldItem)line.getToken(i);
        return other;
    }

    /** The function of a subtotal line (types 2 to 12), else the one given. */
    private static short functionOf(FormulaCell line, short other)
    {
        return line.getType() >= 2 && line.getType() <= 12 ? (short)(line.getType() - 2) : other;
    }

    /**
     * Writes the summary of the data field's values over the records of the lines (row and
     * column) with the function, or the value of the calculated item of a line, shown as the
     * data field's calculation: as it is, its difference from (or share of, or difference as a
     * share of) the value with the base item in place of the line's item of the base field, its
     * running total over the base field's items up to the line's, its share of the row's, the
     * column's or the table's total, or its index. A cell with no item of the base field stays
     * blank; a value that divides by zero gives #DIV/0!.
     */
    private void writeValue(int row, int col, Summary summary, short function, BitSet records, FormulaCell[] lines, BitSet[] lineRecords, BitSet all)
    {
        PivotFieldItem calculated = calculatedItemOf(lines[0], calculatedItemOf(lines[1], null));
        double value = valueOf(summary, function, records, calculated);
        int calculation = summary.getFormatIndex();
        PivotFieldImpl base = summary.getBaseField();
        PivotFieldItem item = calculation >= 1 && calculation <= 4 && base != null ? itemOf(lines[0], base, itemOf(lines[1], base, null)) : null;
        if (calculation >= 1 && calculation <= 3)
        {
            if (item == null || summary.getBaseItem() == null)
                return;
            int position = summary.getBaseItem().getPosition();
            double other = valueOf(summary, function, recordsOf(lines, all, base, position, position), null);
            value = calculation == 1 ? value - other : calculation == 2 ? value / other : (value - other) / other;
        }
        else if (calculation == 4)
        {
            if (item == null)
                return;
            value = valueOf(summary, function, recordsOf(lines, all, base, 0, item.getPosition()), null);
        }
        else if (calculation >= 5)
        {
            double rowTotal = valueOf(summary, function, lineRecords[0], calculatedItemOf(lines[0], null));
            double columnTotal = valueOf(summary, function, lineRecords[1], calculatedItemOf(lines[1], null));
            double total = valueOf(summary, function, all, null);
            value = calculation == 5 ? value / rowTotal : calculation == 6 ? value / columnTotal : calculation == 7 ? value / total : value * total / (rowTotal * columnTotal);
        }
        CellStyle style = getStyleProvider().getFormattedCellStyle(row, col, summary.getValueFormat());
        if (Double.isNaN(value) || Double.isInfinite(value))
            sheet.setErrorAndFormat(row, col, (short)2, style, false);
        else
            sheet.setNumberAndFormat(row, col, value, style, false);
    }

    /** The item of the field that the line shows, else the one given. */
    private static PivotFieldItem itemOf(FormulaCell line, PivotFieldImpl field, PivotFieldItem other)
    {
        for (int i = 0; i < line.getTokenCount(); i++)
            if (line.getToken(i) instanceof PivotFieldItem && ((PivotFieldItem)line.getToken(i)).getFields() == field)
                return (PivotFieldItem)line.getToken(i);
        return other;
    }

    /**
     * Those of the records given that have the items the lines show of every field but the base
     * field, and of the base field one of its items from position first to last.
     */
    private static BitSet recordsOf(FormulaCell[] lines, BitSet all, PivotFieldImpl base, int first, int last)
    {
        IdentityHashMap items = new IdentityHashMap();
        for (int i = first; i <= last; i++)
            items.put(base.getItem(i).getSourceRef(), base);
        BitSet out = new BitSet();
        for (int r = all.nextSetBit(0); r >= 0; r = all.nextSetBit(r + 1))
        {
            boolean in = items.containsKey(base.getCacheField().getDerivedRecordAt(r));
            for (int l = 0; l < lines.length; l++)
                for (int i = 0; in && i < lines[l].getTokenCount(); i++)
                    if (lines[l].getToken(i) instanceof PivotFieldItem)
                    {
                        PivotFieldItem item = (PivotFieldItem)lines[l].getToken(i);
                        in = item.getFields() == base || item.isCalcFlag() || item.getFields().getCacheField().getDerivedRecordAt(r) == item.getSourceRef();
                    }
            if (in)
                out.set(r);
        }
        return out;
    }

    /** The summary over the records with the function, or the value of the calculated item given. */
    private double valueOf(Summary summary, short function, BitSet records, PivotFieldItem calculated)
    {
        return calculated != null ? calculatedValue(summary, function, records, calculated) : valueOf(summary, function, records);
    }

    /**
     * The summary of the data field's values over the records with the function: sum, count,
     * average, max, min, product, count of numbers, standard deviation and variance of a sample
     * and of the whole; that of a calculated field is its formula's.
     */
    private double valueOf(Summary summary, short function, BitSet records)
    {
        PivotItem source = summary.getSum().getCacheField();
        if (source.isCalculated())
            return calculatedFieldValue(((CellContainer)source).getField(), records);
        double sum = 0, squares = 0, product = 1, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, value;
        int count = 0, numbers = 0;
        for (int r = records.nextSetBit(0); r >= 0; r = records.nextSetBit(r + 1))
        {
            PivotItem3 item = source.getBaseRecordAt(r);
            if (!(item instanceof BlankValueItem))
                count++;
            if (item.isNumeric())
            {
                double v = item.getDefaultValue();
                numbers++;
                sum += v;
                squares += v * v;
                product *= v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        switch (function)
        {
        case 1: value = count; break;
        case 2: value = sum / numbers; break;
        case 3: value = numbers > 0 ? max : 0; break;
        case 4: value = numbers > 0 ? min : 0; break;
        case 5: value = numbers > 0 ? product : 0; break;
        case 6: value = numbers; break;
        case 7: case 8: case 9: case 10:
            value = Math.max(0, squares - sum * sum / numbers) / (function == 7 || function == 9 ? numbers - 1 : numbers);
            if (function < 9)
                value = Math.sqrt(value);
            break;
        default: value = sum;
        }
        return value;
    }

    /**
     * The value of the calculated item's formula, where each item it names stands for the summary
     * of those of the records that are the item's.
     */
    private double calculatedValue(Summary summary, short function, BitSet records, PivotFieldItem calculated)
    {
        FormulaBase.Item formula = calculated.getItemFormula();
        if (formula == null)
            return Double.NaN;
        for (int k = 0; k < formula.getNameCount(); k++)
        {
            PivotNameRecord name = formula.getName(k);
            BitSet named = new BitSet();
            for (int r = records.nextSetBit(0); r >= 0 && name.getField() != null; r = records.nextSetBit(r + 1))
                if (name.getField().getBaseRecordAt(r) == name.getItem())
                    named.set(r);
            name.getValue().setValue(valueOf(summary, function, named));
        }
        return evaluate(formula);
    }

    /**
     * The value of the calculated field's formula, where each field it names stands for the sum
     * of its values over the records.
     */
    private double calculatedFieldValue(FormulaBase.Field formula, BitSet records)
    {
        for (int k = 0; k < formula.getNameCount(); k++)
        {
            PivotItem field = formula.getName(k).getField();
            double sum = 0;
            for (int r = records.nextSetBit(0); r >= 0; r = records.nextSetBit(r + 1))
                if (field.getBaseRecordAt(r).isNumeric())
                    sum += field.getBaseRecordAt(r).getDefaultValue();
            formula.getName(k).getValue().setValue(sum);
        }
        return evaluate(formula);
    }

    /** The number the formula gives with the values of its names, else NaN. */
    private double evaluate(FormulaBase formula)
    {
        sheet.CellValue value = book.getCalcEngine().evaluate(formula.getFormula(), sheet, getRecordContext(null));
        return value.isNumber() ? value.getNumber() : Double.NaN;
    }

    protected void markDirty() { dirty = true; }

    public void setUsed()
    {
        for (int i = 0; i < formats.size(); i++)
            ((DataItem)formats.get(i)).reset();
    }

    // Name and location

    public CharBuffer getName() { return name; }
    protected void setName(CharBuffer name) { this.name = name; }

    public CellRange2 getBounds() { return bounds; }

    /** Sets the table's cells; the first time, they go on the sheet, where a cell of the table finds it. */
    protected void setBounds(int row1, int col1, int row2, int col2)
    {
        bounds.set(row1, col1, row2, col2);
        if (!bounds.isOnSheet())
            bounds.insertAnchor(sheet, false);
    }

    protected boolean containsCell(int row, int col) { return bounds.contains(row, col); }

    protected boolean contains(int row, int col) { return containsCell(row, col) || pageArea.isInSelection(row, col); }

    public boolean pageAreaContains(CellRange3 range) { return pageArea.getSelectionArea().contains(range); }

    protected int getFirstDataRow() { return firstDataRow; }
    protected void setFirstDataRow(int row) { firstDataRow = row; }
    protected int getLastDataRow() { return lastDataRow; }
    protected void setLastDataRow(int row) { lastDataRow = row; }
    protected int getFirstDataColumn() { return firstDataColumn; }
    protected void setFirstDataColumn(int col) { firstDataColumn = col; }
    protected int getStartCol() { return bounds.getCol1(); }

    /** The widths of the table's columns, as last autofitted. */
    protected void setSortOrder(int[] widths) { columnWidths = widths; }

    /** The table of the anchor of its cells. */
    public static PivotTable2 fromAnchor(CellAnchor anchor) { return anchor instanceof Anchor ? ((Anchor)anchor).getPivotRange() : null; }

    /** The anchor of the table's cells on its sheet; it moves with them, and neither sizes, copies nor dies with them. */
    protected class Anchor extends RangeAnchor
    {
        Anchor()
        {
            super(sheet, 0, 0, 0, 0, ePivotRange, 0xFE);
        }

        protected PivotTable2 getPivotRange() { return PivotTable2.this; }

        /** The cells that the move under way shifts, as its check names them. */
        private CellAnchor.Params move;

        public void checkMove(CellAnchor.Params params) { move = params; }

        /** The body and the page fields move with the table, their cells too where the move leaves them. */
        public void offset(int dr, int dc)
        {
            super.offset(dr, dc);
            firstDataRow += dr;
            lastDataRow += dr;
            firstDataColumn += dc;
            pageArea.shiftAnchors(dr, dc, move != null && !pageArea.getClearArea()
                .isContainedBy(move.getRow1(), move.getCol1(), move.getRow2(), move.getCol2()));
            move = null;
        }

        /** A row or column inserted or deleted through the table is refused. */
        public void checkPartialChange(CellAnchor.Params params) throws ErrorTypes
        {
            if (params.getType() == 1)
                throw new PivotErrors(PivotErrors.eCannotChangeThisPart);
        }

        /** The anchor of the table's copy. */
        public CellAnchor getClonedAnchor(CopyInfo info)
        {
            return ((PivotTable2)PivotTable2.this.getDstCopy(info)).bounds;
        }
    }

    // Areas

    protected PivotArea getRowArea() { return rowArea; }
    protected PivotArea getColumnArea() { return columnArea; }
    protected PageAreaLayout getPageArea() { return pageArea; }
    protected PivotData getDataArea() { return dataArea; }
    protected PivotArea getAxis(boolean row) { return row ? rowArea : columnArea; }

    public int getAreaCount() { return 4; }

    /** The area at the index, in the order row, column, page, data. */
    public PivotViewBase getArea(int index) { return getArea((short)(index + 1)); }

    /** The area of the type: 1 row, 2 column, 3 page, 4 data. */
    protected PivotViewBase getArea(short type)
    {
        switch (type)
        {
        case 1: return rowArea;
        case 2: return columnArea;
        case 3: return pageArea;
        case 4: return dataArea;
        default: return null;
        }
    }

    /** The area that shows the values field: the one it stands in, else that of the data axis. */
    protected PivotArea currentArea() { return columnArea.hasDataField() || !rowArea.hasDataField() && dataAxis == 2 ? columnArea : rowArea; }

    protected void setDataAxis(short axis) { dataAxis = axis; }

    /** The place of the values field in its area, else the one read. */
    protected short getDataPosition() { return currentArea().hasDataField() ? (short)currentArea().getFieldIndex() : dataPosition; }
    protected void setDataPosition(short position) { dataPosition = position; }
    protected boolean hasFieldButtons() { return fieldDialogEnabled; }

    // Fields

    protected int getFieldCount() { return fields.getSize(); }

    protected PivotFieldImpl getField(int index) { return (PivotFieldImpl)fields.getItem2(index); }

    /** Adds the field over the cache field of the index. */
    protected PivotFieldImpl addField(int index, int itemCount, CharBuffer customName)
    {
        PivotFieldImpl field = new PivotFieldImpl(this, cache.getCell(index), customName);
        field.setLegacyNewIndex(fields.getSize());
        fields.add(field);
        return field;
    }

    protected PivotField fieldByName(CharBuffer name)
    {
        int index = indexOfField(name);
        return index >= 0 ? getField(index) : null;
    }

    protected int indexOfField(CharBuffer name)
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i).getName().compare(group(), name, true) == 0)
                return i;
        return -1;
    }

    /** The field over the cache field. */
    protected PivotFieldImpl fieldForItem(PivotItem cacheField)
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i).getCacheField() == cacheField)
                return getField(i);
        return null;
    }

    public int findFieldIndex(PivotFieldBase field)
    {
        return field == dataArea.getValuesField() ? -2 : fields.find(field);
    }

    /** The field whose button is at the cell, or null. */
    protected PivotField cellAt(int row, int col)
    {
        for (int i = 0; i < getAreaCount(); i++)
        {
            PivotField field = getArea(i).getFieldCell(row, col);
            if (field != null)
                return field;
        }
        return null;
    }

    /** Numbers the fields by their position, as the file does. */
    protected void updateFieldIndexes()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).setLegacyNewIndex(i);
    }

    protected void buildLayout()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).attach(this);
    }

    protected void refreshHeaders()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).refreshLayout();
    }

    protected void finishRead()
    {
        for (int i = 0; i < formats.size(); i++)
            ((DataItem)formats.get(i)).finishRead();
    }

    protected void setStatus(int status) { this.status = status; }

    protected RecordContext getRecordContext(RecordContext context)
    {
        if (context != null)
            return context;
        if (recordContext == null)
            recordContext = new RecordContext(this);
        return recordContext;
    }

    public PivotCellInfoSource getBuilderNameSource() { return new PivotCellInfo(this); }

    /**
     * The value of the body cell that the text names, its words apart by spaces: the items of the
     * lines, and the name of the data field, else the first data field.
     */
    public CellValue findBodyEntry(CharBuffer dataName, ResultValue result)
    {
        IdentityHashMap named = new IdentityHashMap();
        StringBuilder rest = new StringBuilder();
        for (String word : dataName.toString().trim().split(" +"))
        {
            PivotFieldImpl field = null;
            for (int i = 0; i < getFieldCount() && field == null; i++)
                if ((getField(i).getArea() == rowArea || getField(i).getArea() == columnArea) && getField(i).indexOfName(new CharBuffer(word)) >= 0)
                    field = getField(i);
            if (field != null)
                named.put(field, field.getItem(field.indexOfName(new CharBuffer(word))));
            else
                rest.append(rest.length() > 0 ? " " : "").append(word);
        }
        return bodyEntry(rest.length() > 0 ? summaryNamed(new CharBuffer(rest.toString())) : dataArea.getDataField(0), named);
    }

    /**
     * The value of the body cell where the lines of the row and column areas meet the items named
     * of their fields (a field not named: its total line), for the data field named by its name or
     * its source field's name; null for an unknown data field, field or item.
     */
    public CellValue findBodyEntry(int pairCount, CharBuffer dataName, CharBuffer[] fieldNames, ResultValue[] items)
    {
        IdentityHashMap named = new IdentityHashMap();
        for (int k = 0; k < pairCount; k++)
        {
            int index = indexOfField(fieldNames[k]);
            PivotFieldImpl field = index >= 0 ? getField(index) : null;
            PivotFieldItem item = null;
            for (int i = 0; field != null && i < field.getItemCount() && item == null; i++)
                if (isItem(field.getItem(i), items[k]))
                    item = field.getItem(i);
            if (item == null)
                return null;
            named.put(field, item);
        }
        return bodyEntry(summaryNamed(dataName), named);
    }

    /** True when the item is the value: a text by the item's name, else by its value. */
    private boolean isItem(PivotFieldItem item, ResultValue value)
    {
        CellValue itemValue = new CellValue();
        item.copyValueTo(itemValue);
        return value.isText() ? item.getName().compare(group(), value.m_text, true) == 0 : itemValue.compare(group(), value, true, false) == 0;
    }

    /** The data field of the name, or of its source field's name. */
    private Summary summaryNamed(CharBuffer name)
    {
        for (int i = 0; i < dataArea.getFieldCount(); i++)
            if (dataArea.getSummary(i).getName().compare(group(), name, true) == 0 || dataArea.getSummary(i).getSourceName().compare(group(), name, true) == 0)
                return dataArea.getSummary(i);
        return null;
    }

    /** The value of the body cell of the data field at the lines of the items named, or null. */
    private CellValue bodyEntry(Summary summary, IdentityHashMap named)
    {
        for (Object field : named.keySet())
            if (((PivotField)field).getArea() != rowArea && ((PivotField)field).getArea() != columnArea)
                return null;
        int i = lineOf(rowArea, named, summary), j = lineOf(columnArea, named, summary);
        if (summary == null || i < 0 || j < 0)
            return null;
        CellValue value = new CellValue();
        sheet.getValue(firstDataRow + i, firstDataColumn + j, value);
        return value;
    }

    /** The first line of the area with the items named, the totals of its other fields and the data field, or -1. */
    private static int lineOf(PivotArea area, IdentityHashMap named, Summary summary)
    {
        for (int i = 0; i < area.getCount(); i++)
        {
            FormulaCell line = area.getFormulaCell(i);
            boolean match = true;
            for (int p = 0; p < area.getFieldCount2() && match; p++)
                if (area.getFieldAt(p).isDataField2())
                    match = !line.getToken(p).isSummary() || line.getToken(p) == summary;
                else
                    match = named.containsKey(area.getFieldAt(p)) ? p < line.getEffectiveCount() && line.getToken(p) == named.get(area.getFieldAt(p)) : p >= line.getEffectiveCount();
            if (match)
                return i;
        }
        return -1;
    }

    public PopupListener getFilterControlListener(ComboBoxControl.View view) { return pageArea.findFieldForView(view); }

    protected FormatFlag valueFormatOf(PivotFieldImpl field) { return field.getNumberFormat(); }

    // Formats and styles

    protected int getFormatCount() { return formats.size(); }
    protected DataItem getFormatAt(int index) { return (DataItem)formats.get(index); }
    protected void addFormat(DataItem format) { formats.add(format); }
    protected void clearPivotCells(CellRange3 range) throws LocalizedException { sheet.clearRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), (short)1); }

    protected StyleProvider getStyleProvider()
    {
        if (styleProvider == null)
            styleProvider = new StyleProvider(this);
        return styleProvider;
    }

    protected PivotCopySource getCopySource() { return copySource; }

    protected void setAutoFormat(short code) { autoFormat = code; }
    protected short getAutoFormat() { return autoFormat; }

    /** The auto formats by their codes. */
    private static final PivotTable.EAutoFormat[] autoFormats = { PivotTable.EAutoFormat.eClassic, PivotTable.EAutoFormat.eReport1,
        PivotTable.EAutoFormat.eReport2, PivotTable.EAutoFormat.eReport3, PivotTable.EAutoFormat.eReport4, PivotTable.EAutoFormat.eReport5,
        PivotTable.EAutoFormat.eReport6, PivotTable.EAutoFormat.eReport7, PivotTable.EAutoFormat.eReport8, PivotTable.EAutoFormat.eReport9,
        PivotTable.EAutoFormat.eReport10, PivotTable.EAutoFormat.eTable1, PivotTable.EAutoFormat.eTable2, PivotTable.EAutoFormat.eTable3,
        PivotTable.EAutoFormat.eTable4, PivotTable.EAutoFormat.eTable5, PivotTable.EAutoFormat.eTable6, PivotTable.EAutoFormat.eTable7,
        PivotTable.EAutoFormat.eTable8, PivotTable.EAutoFormat.eTable9, PivotTable.EAutoFormat.eTable10, PivotTable.EAutoFormat.eNone };

    // The texts of the table, from the pivot catalog

    private String getText(int id) { return PivotResourceBundle.getResources(group()).getString(id); }

    protected String getTotalFormat() { return getText(0x40000007); }
    protected String getItemSummaryFormat() { return getText(0x40000008); }
    protected String getSummaryTotalFormat() { return getText(0x40000009); }
    protected String getSubtotalFormat() { return getText(0x40000010); }
    protected String getTotalLabel() { return getText(0x40000012); }
    protected String getHiddenLabel() { return getText(0x40000018); }
    protected CharBuffer getDefaultEmptyItemCaption() { return new CharBuffer(getText(0x40000019)); }
    protected String dataName() { return getText(0x4000001A); }
    protected String getFormatByIndex(short index) { return getText(0x4000001D); }
    protected String getFunctionFormat(short function) { return getText(0x4000001E); }
    protected String getFunctionName(int function) { return getText(0x40000026); }

    protected CharBuffer getEmptyItemCaption()
    {
        return nullString != null ? nullString : getDefaultEmptyItemCaption();
    }

    // The view flags

    protected boolean isWantRowGrandTotal() { return wantRowGrandTotal; }
    protected void setWantRowGrandTotal(boolean value) { wantRowGrandTotal = value; }
    protected boolean isWantColumnGrandTotal() { return wantColumnGrandTotal; }
    protected void setWantColumnGrandTotal(boolean value) { wantColumnGrandTotal = value; }
    protected boolean isUseAutoFormat() { return useAutoFormat; }
    protected void setUseAutoFormat(boolean value) { useAutoFormat = value; }
    protected boolean isApplyNumberFormat() { return applyNumberFormat; }
    protected void setApplyNumberFormat(boolean value) { applyNumberFormat = value; }
    protected boolean isApplyFont() { return applyFont; }
    protected void setApplyFont(boolean value) { applyFont = value; }
    protected boolean isApplyAlignment() { return applyAlignment; }
    protected void setApplyAlignment(boolean value) { applyAlignment = value; }
    protected boolean isApplyBorder() { return applyBorder; }
    protected void setApplyBorder(boolean value) { applyBorder = value; }
    protected boolean isApplyPattern() { return applyPattern; }
    protected void setApplyPattern(boolean value) { applyPattern = value; }
    protected boolean isApplyWidthHeight() { return applyWidthHeight; }
    protected void setApplyWidthHeight(boolean value) { applyWidthHeight = value; }
    protected void setFieldGrandTotals(boolean value) { fieldGrandTotals = value; }
    protected boolean isAutoFitEnabled() { return applyWidthHeight; }
    public boolean isHidingGridlines() { return false; }
    protected boolean isShowAsTable() { return !copySource.isClassic(); }

    // The extended settings

    protected boolean isUseAcrossPageLayout() { return useAcrossPageLayout; }
    protected void setUseAcrossPageLayout(boolean value) { useAcrossPageLayout = value; }
    protected boolean isPageOrderHorizontal() { return useAcrossPageLayout; }
    protected boolean isWizardEnabled() { return wizardEnabled; }
    protected void setWizardEnabled(boolean value) { wizardEnabled = value; }
    protected boolean isDrillDownEnabled() { return drillDownEnabled; }
    protected void setDrillDownEnabled(boolean value) { drillDownEnabled = value; }
    protected int getPageWrapCount() { return pageWrapCount; }
    protected void setPageWrapCount(int count) { pageWrapCount = count; }
    protected int getPageLayoutOption() { return pageWrapCount; }
    protected boolean isFieldDialogEnabled() { return fieldDialogEnabled; }
    protected void setFieldDialogEnabled(boolean value) { fieldDialogEnabled = value; }
    protected boolean isPreserveFormatting() { return preserveFormatting; }
    protected void setPreserveFormatting(boolean value) { preserveFormatting = value; }
    protected boolean isWantMergedLabels() { return wantMergedLabels; }
    protected void setWantMergedLabels(boolean value) { wantMergedLabels = value; }
    protected boolean isDisplayErrorString() { return displayErrorString; }
    protected void setDisplayErrorString(boolean value) { displayErrorString = value; }
    protected boolean isDisplayNullString() { return displayNullString; }
    protected void setDisplayNullString(boolean value) { displayNullString = value; }
    protected boolean isSubtotalHiddenPageItems() { return subtotalHiddenPageItems; }
    protected void setSubtotalHiddenPageItems(boolean value) { subtotalHiddenPageItems = value; }
    protected boolean showsHiddenItems() { return subtotalHiddenPageItems; }
    protected boolean includesHiddenItems() { return subtotalHiddenPageItems; }
    protected boolean isShowEmptyRows() { return showEmptyRows; }
    protected void setShowEmptyRows(boolean value) { showEmptyRows = value; }
    protected boolean isShowEmptyColumns() { return showEmptyColumns; }
    protected void setShowEmptyColumns(boolean value) { showEmptyColumns = value; }
    protected boolean isAlwaysDisplayItems() { return alwaysDisplayItems; }
    protected void setAlwaysDisplayItems(boolean value) { alwaysDisplayItems = value; }
    protected boolean isWantPrintedTitles() { return wantPrintedTitles; }
    protected void setWantPrintedTitles(boolean value) { wantPrintedTitles = value; }
    protected boolean isRepeatLabelsWhenPrinting() { return repeatLabelsWhenPrinting; }
    protected void setRepeatLabelsWhenPrinting(boolean value) { repeatLabelsWhenPrinting = value; }
    protected int getPageRowCount() { return pageRowCount; }
    protected int getPageColumnCount() { return pageColumnCount; }

    protected void setPageFieldLayout(int rows, int columns)
    {
        pageRowCount = rows;
        pageColumnCount = columns;
    }

    protected CharBuffer getErrorText() { return errorString; }
    protected void setErrorString(CharBuffer text) { errorString = text; }
    protected CharBuffer getNullText() { return nullString; }
    protected void setNullString(CharBuffer text) { nullString = text; }
    protected CharBuffer getTag() { return tag; }
    protected void setTag(CharBuffer text) { tag = text; }
    protected CharBuffer getPageFieldStyle() { return pageFieldStyle; }
    protected void setPageFieldStyle(CharBuffer text) { pageFieldStyle = text; }
    protected CharBuffer getTableStyle() { return tableStyle; }
    protected void setTableStyle(CharBuffer text) { tableStyle = text; }
    protected CharBuffer getVacatedStyle() { return vacatedStyle; }
    protected void setVacatedStyle(CharBuffer text) { vacatedStyle = text; }

    /** An item of a page field may be renamed unless another item of the field has the name. */
    protected boolean canRenameItem(String oldName, String newName)
    {
        if (oldName.equalsIgnoreCase(newName))
            return true;
        CharBuffer text = new CharBuffer(newName);
        for (int i = 0; i < pageArea.getFieldCount2(); i++)
            if (((PivotFieldImpl)pageArea.getFieldAt(i)).indexOfName(text) >= 0)
                return false;
        return true;
    }

    // DataCache.Listener

    public void onCacheChanged(DataCache cache)
    {
        // each new field of the cache gets a field of the table; the next validation lays it out
        for (int i = getFieldCount(); i < cache.getCellCount(); i++)
            addField(i, 0, null);
        markDirty();
    }
    public void onFindUsedFields(DataCache cache)
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).getCacheField().setCreateDataItemsRule(true);
    }
    public void onCalcItemDeleted() { markDirty(); }
    public void onStartGroup(PivotItem item) { }
    public void onFinishGroup(PivotItem item) { markDirty(); }
    public void onFinishUngroup(PivotItem item) { markDirty(); }

    // API

    public PivotTable getAPI()
    {
        if (api == null)
            api = new API();
        return api;
    }

    public static PivotTable2 fromAPI(PivotTable table)
    {
        return table != null ? ((API)table).getOwner() : null;
    }

    /**
     * The public face of the table. Each call takes the book lock.
     */
    protected class API implements PivotTable
    {
        private final PivotTable2 owner = PivotTable2.this;

        protected PivotTable2 getOwner() { return owner; }

        private PivotField4 addCalculated(String name, String formula, CalcContext context) throws LocalizedException
        {
            lock();
            try
            {
                checkCanAddCalculatedField();
                cache.setFormula(new CharBuffer(name), new CharBuffer(formula), getRecordContext(null), context);
                PivotFieldImpl field = (PivotFieldImpl)fieldByName(new CharBuffer(name));
                if (field == null)
                    field = addField(cache.getCellCount() - 1, 0, null);
                return field.getFieldAPI();
            }
            finally
            {
                unlock();
            }
        }

        public PivotField4 addCalculatedField(String name, String formula) throws LocalizedException
        {
            return addCalculated(name, formula, group().getBasicLocaleInfo(536870912));
        }

        public PivotField4 addCalculatedFieldLocal(String name, String formula) throws LocalizedException
        {
            return addCalculated(name, formula, group().getBasicLocaleInfo());
        }

        public PivotTable applyDefinition(PivotDefinition definition)
        {
            throw new UnsupportedFeatureException();
        }

        public void checkCanAddCalculatedField() throws PivotRangeException
        {
            checkIsValidPivotRange();
        }

        public void checkIsValidPivotRange() throws PivotRangeException
        {
            if (isCacheEmpty())
                throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        public void deleteCalculatedField(String name) throws LocalizedException
        {
            lock();
            try
            {
                checkIsValidPivotRange();
                PivotField field = fieldByName(new CharBuffer(name));
                if (field == null || !field.isCalculated())
                    throw new PivotErrors(PivotErrors.eFieldNotCalcField);
                PivotFieldImpl impl = (PivotFieldImpl)field;
                if (impl.getArea() != null)
                    impl.getArea().removeField(impl);
                // its data fields go with it
                for (int i = dataArea.getFieldCount(); --i >= 0;)
                    if (dataArea.getSummary(i).getSum() == impl)
                        dataArea.removeField(dataArea.getSummary(i));
                markDirty();
                fields.remove(impl);
                cache.removeCellChecked((CellContainer)impl.getCalcCell());
            }
            finally
            {
                unlock();
            }
        }

        public void deleteFormula(int index) throws LocalizedException
        {
            deleteFormula(index, true);
        }

        public void deleteFormula(int index, boolean refresh) throws LocalizedException
        {
            lock();
            try
            {
                checkIsValidPivotRange();
                cache.updateFormula(index, getRecordContext(null));
            }
            finally
            {
                unlock();
            }
        }

        private String formulaText(int index, CalcContext context)
        {
            lock();
            try
            {
                FormulaBase.Item item = (FormulaBase.Item)cache.getFormulaAt(index).getData();
                return item.unparse2(getRecordContext(null), context).toString();
            }
            finally
            {
                unlock();
            }
        }

        public String getFormula(int index) { return formulaText(index, group().getBasicLocaleInfo(536870912)); }

        public String getFormulaLocal(int index) { return formulaText(index, group().getBasicLocaleInfo()); }

        public int getFormulaCount()
        {
            lock();
            int count = cache.getFormulaCount();
            unlock();
            return count;
        }

        public String getFormulaName(int index)
        {
            lock();
            try
            {
                DataItem rule = cache.getFormulaAt(index);
                return rule.getFilterCount() > 0 ? rule.getFilter(0).getName(owner).toString() : "";
            }
            finally
            {
                unlock();
            }
        }

        public String getName()
        {
            lock();
            String text = name.toString();
            unlock();
            return text;
        }

        public PivotField4 getField(String fieldName)
        {
            lock();
            PivotField field = fieldByName(new CharBuffer(fieldName));
            unlock();
            return field != null ? field.getFieldAPI() : null;
        }

        public PivotField4 getField(int index)
        {
            lock();
            PivotField4 field = owner.getField(index).getFieldAPI();
            unlock();
            return field;
        }

        /** The fields but the calculated ones, which are counted apart. */
        public int getFieldCount()
        {
            lock();
            int count = owner.getFieldCount() - getCalculatedFieldCount();
            unlock();
            return count;
        }

        private PivotFieldImpl calculatedField(int index)
        {
            for (int i = 0; i < owner.getFieldCount(); i++)
                if (owner.getField(i).isCalculated() && index-- == 0)
                    return owner.getField(i);
            return null;
        }

        public int getCalculatedFieldCount()
        {
            lock();
            int count = 0;
            while (calculatedField(count) != null)
                count++;
            unlock();
            return count;
        }

        public PivotField4 getCalculatedField(int index)
        {
            lock();
            PivotFieldImpl field = calculatedField(index);
            unlock();
            return field != null ? field.getFieldAPI() : null;
        }

        public PivotField4 getDataField()
        {
            return dataArea.getValuesField().getFieldAPI();
        }

        public boolean isDrillDownEnabled() { return owner.isDrillDownEnabled(); }

        /** A new last sheet of the book lists the formulas: a row each, its name and its formula. */
        public Worksheet2 listFormulas() throws LocalizedException
        {
            lock();
            try
            {
                book.insertSheets(book.getSheetCount(), 1);
                Worksheet list = book.getSheetImpl(book.getSheetCount() - 1);
                for (int i = 0; i < cache.getFieldCount(); i++)
                {
                    list.setText(i, 0, cache.getFieldAt(i).getFieldName(getRecordContext(null)).toString());
                    list.setText(i, 1, cache.getFieldAt(i).unparse2(getRecordContext(null), group().getBasicLocaleInfo(536870912)).toString());
                }
                for (int i = 0; i < getFormulaCount(); i++)
                {
                    list.setText(cache.getFieldCount() + i, 0, getFormulaName(i));
                    list.setText(cache.getFieldCount() + i, 1, getFormula(i));
                }
                return list;
            }
            finally
            {
                unlock();
            }
        }

        public AnchorSet getArea(PivotTable.EArea type)
        {
            PivotViewBase area = owner.getArea(type.getValue());
            return area != null ? area.getAPI() : null;
        }

        public void setAutoFormat(PivotTable.EAutoFormat format)
        {
            lock();
            owner.setAutoFormat(format.getValue());
            unlock();
        }

        public PivotTable.EAutoFormat getAutoFormat()
        {
            lock();
            PivotTable.EAutoFormat format = autoFormats[owner.getAutoFormat()];
            unlock();
            return format;
        }

        public CellArea getBounds()
        {
            lock();
            CellArea area = sheet.getRange(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2());
            unlock();
            return area;
        }

        public PivotDefinition getDefinition()
        {
            throw new UnsupportedFeatureException();
        }

        public void moveFormula(int from, int to) throws LocalizedException
        {
            moveFormula(from, to, true);
        }

        public void moveFormula(int from, int to, boolean update) throws LocalizedException
        {
            lock();
            try
            {
                checkIsValidPivotRange();
                cache.moveFormula(from, to);
            }
            finally
            {
                unlock();
            }
        }

        public void refresh() throws LocalizedException
        {
            lock();
            try
            {
                refreshCache();
            }
            finally
            {
                unlock();
            }
        }

        public Workbook getBook() { return book; }
    }
}
