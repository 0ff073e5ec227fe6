/*
 * Describes a value a formula can hold or produce: a number, text, logical, cell, area, region or
 * array. It offers queries for the value's kind, bounds, sheet and data points. Several getters
 * take a target object and fill it in, returning void or a boolean rather than a new value.
 */
package sheet;

import app.binary.CellMatrix;
import app.binary.CharBuffer;
import app.binary.LocalizedException;
import app.binary.SparseArray;

public interface CellValue
{
    void copy(CellValue cv);

    CellMatrix getROArray();
    int getCol1();
    int getCol2();
    int getColCount();
    /**
     * The return type is the app.binary CellValue class, written out in full because the simple
     * name here means this interface.
     */
    app.binary.CellValue getDataPoint(int i, boolean flag, boolean flag1);
    int getDataPointCount(boolean flag, boolean flag1);
    CellMatrix getEitherArray();
    void getMultiLevelDataPoints(SparseArray vSB, int i, boolean flag, boolean flag1);
    double getNumber();
    boolean getArea(CellRange2 cellRange2);
    boolean getRange(RangeCopy rangeCopy);
    CellRange getRangeRef();
    RegionList getRegion();
    boolean getRegion(RegionList regionList);
    int getRow1();
    int getRow2();
    int getRowCount();
    Worksheet getSheet();
    void getText(CharBuffer charBuffer);
    void getValue(app.binary.CellValue value);
    boolean isCell();
    boolean isDataPointVisible(int i);
    boolean isEitherArray();
    boolean isEmpty();
    boolean isLogical();
    boolean isMultipleLevels(boolean flag);
    boolean isNumber();
    boolean isArea();
    boolean isRegion();
    boolean isROArray();
    boolean isRWArray();
    boolean isText();
    boolean isTrue();
    void putDataPoint(double d) throws LocalizedException;
    void putDataPoint(CharBuffer charBuffer) throws LocalizedException;
    void setCell(Worksheet worksheet, int i, int j);
    void setEmpty();
    void setError(short err);
    void setText(String s);
    void setValue(int i);
    void setValue(CharBuffer charBuffer);
}
