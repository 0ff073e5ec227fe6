package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SparseArray;
import sheet.Book;
import sheet.CellRange;
import sheet.CellRange2;
import sheet.RangeCopy;
import sheet.RegionList;
import sheet.Worksheet;

/**
 * A value of the formula evaluator. Beside the plain values of CellValue it can be a reference
 * (a cell, an area, an area through several sheets or a list of areas) or an array, read-only
 * (m_roArray, shared with its owner) or read-write (m_rwArray, owned by this value). The check
 * methods turn a value into the kind a function wants, or into an error when it cannot be one.
 * For a chart the cells of a reference or an array are its data points.
 */
public class ResultValue extends CellValue implements sheet.CellValue {

    // the kinds beyond those of CellValue
    private static final byte CELL = 5, AREA = 6, AREA3D = 7, REGION = 8, ROARRAY = 9, RWARRAY = 10, FUNC = 11;

    /** the position on the evaluator's stack, and the value above it */
    public int m_nVal;
    public ResultValue m_next;

    public Worksheet m_sheet;
    public RegionList m_region;
    public CellMatrix m_roArray;
    public CellMatrix m_rwArray;

    private Book m_book;
    private int m_sheet1, m_sheet2;
    private int m_row1, m_col1, m_row2, m_col2;
    /** the add-in function that an add-in name stands for */
    public AddinFunction m_func;
    /** the logical elements an array condition held, as setSpecialIsAnyTrueFalse recorded them */
    private boolean m_bAnyTrue, m_bAnyFalse;

    public ResultValue() {
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new ResultValue();
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((CellValue)src);
    }

    public void copy(sheet.CellValue src) {
        copy((CellValue)src);
    }

    public void copy(CellValue src) {
        if (src instanceof ResultValue)
            copy((ResultValue)src);
        else
            super.copy(src);
    }

    /**
     * A read-only array is shared; a read-write array is copied into this value's own.
     */
    public void copy(ResultValue src) {
        if (src == this)
            return;
        super.copy(src);
        m_sheet = src.m_sheet;
        m_region = src.m_region;
        m_book = src.m_book;
        m_sheet1 = src.m_sheet1;
        m_sheet2 = src.m_sheet2;
        m_row1 = src.m_row1;
        m_col1 = src.m_col1;
        m_row2 = src.m_row2;
        m_col2 = src.m_col2;
        m_func = src.m_func;
        if (src.m_eType == ROARRAY)
            m_roArray = src.m_roArray;
        else if (src.m_eType == RWARRAY) {
            if (m_rwArray == null || m_rwArray == m_roArray)
                m_rwArray = new CellMatrix();
            m_rwArray.copy(src.m_rwArray);
        }
    }

    public ResultValue getNext() {
        return m_next;
    }

    public void setValueWithoutException(String text) {
        setText(text);
    }

    public void setSpecialIsAnyTrueFalse(boolean anyTrue, boolean anyFalse) {
        m_bAnyTrue = anyTrue;
        m_bAnyFalse = anyFalse;
    }

    public boolean isAnyFalse() {
        return m_bAnyFalse;
    }

    public void setValue(AddinFunction func) {
        m_eType = FUNC;
        m_func = func;
    }

    // references

    public void setCell(Worksheet sheet, int row, int col) {
        setArea(sheet, row, col, row, col);
        m_eType = CELL;
    }

    public void setArea(Worksheet sheet, int row1, int col1, int row2, int col2) {
        m_eType = AREA;
        m_sheet = sheet;
        m_row1 = row1;
        m_col1 = col1;
        m_row2 = row2;
        m_col2 = col2;
    }

    public void setArea3d(Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {
        setArea(book.getSheetImpl(sheet1), row1, col1, row2, col2);
        m_eType = AREA3D;
        m_book = book;
        m_sheet1 = sheet1;
        m_sheet2 = sheet2;
    }

    public void setRegion(RegionList region) {
        m_eType = REGION;
        m_region = region;
        m_sheet = region.m_sheet;
    }

    public boolean isRef() {
        return m_eType >= CELL && m_eType <= REGION;
    }

    public boolean isCell() {
        return m_eType == CELL;
    }

    public boolean isArea() {
        return m_eType == AREA;
    }

    public boolean isArea3d() {
        return m_eType == AREA3D;
    }

    public boolean isRegion() {
        return m_eType == REGION;
    }

    public Worksheet getSheet() {
        return m_sheet;
    }

    public Book getBook() {
        return m_book;
    }

    public int getSheet1() {
        return m_sheet1;
    }

    public int getSheet2() {
        return m_sheet2;
    }

    /**
     * The corners of the reference; a list of areas gives those of its bounds.
     */
    public int getRow1() {
        return isRegion() ? m_region.getBounds().getRow1() : m_row1;
    }

    public int getCol1() {
        return isRegion() ? m_region.getBounds().getCol1() : m_col1;
    }

    public int getRow2() {
        return isRegion() ? m_region.getBounds().getRow2() : m_row2;
    }

    public int getCol2() {
        return isRegion() ? m_region.getBounds().getCol2() : m_col2;
    }

    /**
     * The rows of a reference or an array; any other value has one.
     */
    public int getRowCount() {
        if (isEitherArray())
            return getEitherArray().getRowCount();
        return isRef() ? getRow2() - getRow1() + 1 : 1;
    }

    public int getColCount() {
        if (isEitherArray())
            return getEitherArray().getColCount();
        return isRef() ? getCol2() - getCol1() + 1 : 1;
    }

    public boolean getArea(CellRange2 range) {
        if (m_eType != CELL && m_eType != AREA)
            return false;
        range.set(m_row1, m_col1, m_row2, m_col2);
        return true;
    }

    /**
     * Replaces the contents of region with the areas of this reference.
     */
    public boolean getRegion(RegionList region) {
        if (m_eType == REGION) {
            region.copy(m_region);
        } else if (m_eType == CELL || m_eType == AREA) {
            region.clearAreas();
            region.add(m_row1, m_col1, m_row2, m_col2);
        } else
            return false;
        region.m_sheet = m_sheet;
        return true;
    }

    public RegionList getRegion() {
        return m_region;
    }

    public CellRange getRangeRef() {
        if (m_eType != CELL && m_eType != AREA)
            return null;
        return new CellRange(m_row1, m_col1, m_row2, m_col2, m_sheet);
    }

    /**
     * Adds the areas and sheets of this reference to range.
     */
    public boolean getRange(RangeCopy range) {
        switch (m_eType) {
            case CELL:
            case AREA:
                range.add(m_row1, m_col1, m_row2, m_col2);
                range.add(m_sheet);
                return true;
            case AREA3D:
                range.add(m_row1, m_col1, m_row2, m_col2);
                for (int s = m_sheet1; s <= m_sheet2; s++)
                    range.add(m_book.getSheetImpl(s));
                return true;
            case REGION:
                range.add(m_region.getAreas());
                range.add(m_sheet);
                return true;
            default:
                return false;
        }
    }

    /**
     * True for a reference with a sheet. Any other value becomes error 4 (#REF!) for a reference
     * and 3 (#VALUE!) else, unless it is an error already.
     */
    public boolean checkRange() {
        if (isRef() && (m_eType == AREA3D ? m_book != null : m_sheet != null))
            return true;
        if (!isError())
            setError(isRef() ? (short)4 : (short)3);
        return false;
    }

    // arrays

    public boolean isROArray() {
        return m_eType == ROARRAY;
    }

    public boolean isRWArray() {
        return m_eType == RWARRAY;
    }

    public boolean isEitherArray() {
        return m_eType == ROARRAY || m_eType == RWARRAY;
    }

    public CellMatrix getEitherArray() {
        return m_eType == ROARRAY ? m_roArray : m_eType == RWARRAY ? m_rwArray : null;
    }

    /**
     * The array of an array value.
     */
    public CellMatrix getROArray() {
        return getEitherArray();
    }

    public void setROArray(CellMatrix array) {
        m_eType = ROARRAY;
        m_roArray = array;
    }

    /**
     * This value's own array, made when there is none; the kind of the value stays.
     */
    public CellMatrix makeRWArrayWithoutSetting() {
        if (m_rwArray == null)
            m_rwArray = new CellMatrix();
        return m_rwArray;
    }

    public CellMatrix makeRWArray() {
        makeRWArrayWithoutSetting();
        m_eType = RWARRAY;
        return m_rwArray;
    }

    public CellMatrix makeRWArray(int rows, int cols) {
        makeRWArray().setSize(rows, cols);
        return m_rwArray;
    }

    /**
     * A read-write array becomes read-only, sharing its array, so that the array of this value
     * can be read while a result is built in m_rwArray. Other values stay as they are.
     */
    public void checkArrayRange() {
        if (m_eType == RWARRAY) {
            m_roArray = m_rwArray;
            m_rwArray = null;
            m_eType = ROARRAY;
        }
    }

    /**
     * Makes this a read-write array: a read-only array is copied, the cells of a reference on one
     * sheet are read into it as they stand, and any other value becomes its one element. Returns
     * false, with error 3, for a reference through several sheets or a list of areas.
     */
    public boolean checkRWArray() {
        switch (m_eType) {
            case RWARRAY:
                return true;
            case ROARRAY:
                if (m_rwArray != m_roArray) {
                    CellMatrix array = m_roArray;
                    makeRWArrayWithoutSetting().copy(array);
                }
                m_eType = RWARRAY;
                return true;
            case CELL:
            case AREA: {
                if (m_sheet == null) {
                    setError((short)4);
                    return false;
                }
                int row1 = m_row1, col1 = m_col1, rows = m_row2 - m_row1 + 1, cols = m_col2 - m_col1 + 1;
                Worksheet sheet = m_sheet;
                CellMatrix array = makeRWArray(rows, cols);
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        CellValue cell = sheet.getCell(row1 + r, col1 + c);
                        if (cell == null)
                            array.getValue(r, c).setEmpty();
                        else
                            array.getValue(r, c).copy(cell);
                    }
                }
                return true;
            }
            case AREA3D:
            case REGION:
                setError((short)3);
                return false;
            default: {
                CellMatrix array = makeRWArrayWithoutSetting();
                array.setSize(1, 1);
                // the element takes the plain value before this becomes the array
                array.getValue(0, 0).copy((CellValue)this);
                m_eType = RWARRAY;
                return true;
            }
        }
    }

    /**
     * As checkRWArray, leaving the array in m_roArray.
     */
    public boolean checkROArray() {
        if (m_eType == ROARRAY)
            return true;
        if (!checkRWArray())
            return false;
        m_roArray = m_rwArray;
        m_rwArray = null;
        m_eType = ROARRAY;
        return true;
    }

    // checks of the function arguments

    /**
     * A reference becomes the value of its cell, as the evaluator reads it; an array its first
     * element. Returns false when the value is an error.
     */
    public boolean checkValue(FormulaEvaluator ctx) {
        if (isRef()) {
            try {
                ctx.derefValue(this, -1, 0, 0, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                setError((short)3);
            }
        } else if (isEitherArray()) {
            CellMatrix array = getEitherArray();
            if (array.getRowCount() > 0 && array.getColCount() > 0)
                super.copy(array.getValue(0, 0));
            else
                setError((short)7);
        }
        return !isError();
    }

    public boolean checkNumber(FormulaEvaluator ctx) {
        return checkValue(ctx) && checkNumber(ctx.m_calcEngine.m_group);
    }

    /**
     * A number becomes a whole number, cut toward 0; one beyond the int range gives error 3.
     */
    public boolean checkInt(FormulaEvaluator ctx) {
        if (!checkNumber(ctx))
            return false;
        double number = m_nNumber < 0 ? Math.ceil(m_nNumber) : Math.floor(m_nNumber);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            setError((short)3);
            return false;
        }
        m_nNumber = number;
        return true;
    }

    /**
     * As checkInt for 0 to 65535.
     */
    public boolean checkWord(FormulaEvaluator ctx) {
        if (!checkInt(ctx))
            return false;
        if (m_nNumber < 0 || m_nNumber > 0xFFFF) {
            setError((short)3);
            return false;
        }
        return true;
    }

    /**
     * An empty argument takes the default first.
     */
    public boolean checkIntWithDefaultValue(FormulaEvaluator ctx, int defaultValue) {
        if (isEmpty())
            setValue(defaultValue);
        return checkInt(ctx);
    }

    public boolean checkWordWithDefaultValue(FormulaEvaluator ctx, int defaultValue) {
        if (isEmpty())
            setValue(defaultValue);
        return checkWord(ctx);
    }

    /**
     * Makes this text: a number as the group shows it, a logical as its word, an empty value as
     * empty text. Returns false for an error.
     */
    public boolean checkText(FormulaEvaluator ctx) {
        if (!checkValue(ctx))
            return false;
        if (isText() && m_text != null)
            return true;
        CharBuffer text = new CharBuffer();
        getText(text, ctx.m_calcEngine.m_group);
        setValue(text);
        return true;
    }

    public boolean checkLogical(FormulaEvaluator ctx) {
        return checkLogical(ctx, true);
    }

    /**
     * Makes this a logical: a number is TRUE when not 0, an empty value FALSE, and text, when
     * bText is set, TRUE or FALSE by its word. Other text gives error 3.
     */
    public boolean checkLogical(FormulaEvaluator ctx, boolean bText) {
        if (!checkValue(ctx))
            return false;
        LockGroup group = ctx.m_calcEngine.m_group;
        switch (m_eType) {
            case 3:
                return true;
            case 0:
            case 1:
                setValue(m_nNumber != 0.);
                return true;
            case 2:
                if (bText && m_text != null) {
                    String text = m_text.toString();
                    if (group.equalsIgnoreCase(text, group.m_stTrue.toString())) {
                        setValue(true);
                        return true;
                    }
                    if (group.equalsIgnoreCase(text, group.m_stFalse.toString())) {
                        setValue(false);
                        return true;
                    }
                }
                setError((short)3);
                return false;
            default:
                setError((short)3);
                return false;
        }
    }

    // text

    public CharBuffer getText() {
        return m_text;
    }

    /**
     * As getText(text, group) with the group that is in use.
     */
    public void getText(CharBuffer text) {
        getText(text, LockGroup.findAvailable(false));
    }

    public void getValue(CellValue value) {
        value.copy((CellValue)this);
    }

    // the data points of a chart

    /**
     * The points of an area run along its row when it has one row, down its column when it has
     * one column, and else along the first row when inRows is set, down the first column when not.
     * With visibleOnly, points in hidden rows or columns are left out.
     */
    public int getDataPointCount(boolean visibleOnly, boolean inRows) {
        if (isEitherArray()) {
            CellMatrix array = getEitherArray();
            return alongRow(array.getRowCount(), array.getColCount(), inRows) ? array.getColCount() : array.getRowCount();
        }
        if (!isRef())
            return isEmpty() ? 0 : 1;
        boolean alongRow = alongRow(getRowCount(), getColCount(), inRows);
        int first = alongRow ? getCol1() : getRow1(), last = alongRow ? getCol2() : getRow2();
        int count = 0;
        for (int i = first; i <= last; i++) {
            if (!visibleOnly || !isHidden(i, alongRow))
                count++;
        }
        return count;
    }

    /**
     * The value of point index, counted as getDataPointCount counts; the cell itself for a
     * reference, a new empty value for a cell that does not exist, null past the last point.
     */
    public CellValue getDataPoint(int index, boolean visibleOnly, boolean inRows) {
        if (isEitherArray()) {
            CellMatrix array = getEitherArray();
            boolean alongRow = alongRow(array.getRowCount(), array.getColCount(), inRows);
            if (index >= (alongRow ? array.getColCount() : array.getRowCount()))
                return null;
            return alongRow ? array.getValue(0, index) : array.getValue(index, 0);
        }
        if (!isRef())
            return index == 0 ? this : null;
        boolean alongRow = alongRow(getRowCount(), getColCount(), inRows);
        int first = alongRow ? getCol1() : getRow1(), last = alongRow ? getCol2() : getRow2();
        for (int i = first; i <= last; i++) {
            if (visibleOnly && isHidden(i, alongRow))
                continue;
            if (index-- == 0)
                return cellAt(alongRow ? getRow1() : i, alongRow ? i : getCol1());
        }
        return null;
    }

    /**
     * Whether the row and column of point index, counting every point, are shown.
     */
    public boolean isDataPointVisible(int index) {
        if (!isRef() || m_sheet == null)
            return true;
        boolean alongRow = alongRow(getRowCount(), getColCount(), true);
        int row = alongRow ? getRow1() : getRow1() + index;
        int col = alongRow ? getCol1() + index : getCol1();
        return !m_sheet.isRowHidden(row) && !m_sheet.isColHidden(col);
    }

    /**
     * True for an area of more than one row and column, counting shown ones with visibleOnly.
     */
    public boolean isMultipleLevels(boolean visibleOnly) {
        if (isEitherArray())
            return getEitherArray().isMultipleLevels();
        if (m_eType != AREA && m_eType != REGION)
            return false;
        return countShown(getRow1(), getRow2(), false, visibleOnly) > 1
            && countShown(getCol1(), getCol2(), true, visibleOnly) > 1;
    }

    /**
     * Fills levels with one array of count values per level: the columns of the area when
     * byColumns is set, its rows when not.
     */
    public void getMultiLevelDataPoints(SparseArray levels, int count, boolean byColumns, boolean visibleOnly) {
        int first = byColumns ? getCol1() : getRow1(), last = byColumns ? getCol2() : getRow2();
        int pointFirst = byColumns ? getRow1() : getCol1(), pointLast = byColumns ? getRow2() : getCol2();
        setArrayOfArrays(levels, CellValue.class, countShown(first, last, byColumns, visibleOnly));
        int level = 0;
        for (int i = first; i <= last; i++) {
            if (visibleOnly && isHidden(i, byColumns))
                continue;
            SparseArray points = (SparseArray)levels.getObject(level++);
            points.setSize(count, true);
            int n = 0;
            for (int p = pointFirst; p <= pointLast && n < count; p++) {
                if (visibleOnly && isHidden(p, !byColumns))
                    continue;
                points.setObject(n++, cellAt(byColumns ? p : i, byColumns ? i : p));
            }
        }
    }

    /**
     * Puts the number in the first cell of the reference.
     */
    public void putDataPoint(double number) throws LocalizedException {
        if (isRef() && m_sheet != null)
            m_sheet.setNumber(getRow1(), getCol1(), number);
    }

    public void putDataPoint(CharBuffer text) throws LocalizedException {
        if (isRef() && m_sheet != null)
            m_sheet.setText(getRow1(), getCol1(), text.toString());
    }

    private static boolean alongRow(int rows, int cols, boolean inRows) {
        return rows == 1 || (cols != 1 && inRows);
    }

    /**
     * Whether column i (isCol) or row i of the sheet is hidden.
     */
    private boolean isHidden(int i, boolean isCol) {
        return m_sheet != null && (isCol ? m_sheet.isColHidden(i) : m_sheet.isRowHidden(i));
    }

    private int countShown(int first, int last, boolean isCol, boolean visibleOnly) {
        int count = 0;
        for (int i = first; i <= last; i++) {
            if (!visibleOnly || !isHidden(i, isCol))
                count++;
        }
        return count;
    }

    private CellValue cellAt(int row, int col) {
        CellValue cell = m_sheet != null ? m_sheet.getCell(row, col) : null;
        return cell != null ? cell : new CellValue();
    }
}
