/*
 * Declares where a pivot range gets its data, as one of three kinds chosen through EType. The list
 * can be read and set as a CellArea, a Formula, a plain or local string, or sheet bounds. The
 * interface also exposes a count and an array of pivot ranges, plus a getter and setter for a
 * source pivot range.
 */
package pivot;

import app.binary.ElementBase;
import app.binary.EnumBase;
import app.binary.LocalizedException;
import sheet.CellArea;
import sheet.Formula;
import sheet.Worksheet2;

public interface PivotSource
{
    /**
     * Three fixed instances; a source's kind is one of them and is changed with setType.
     */
    public static final class EType extends EnumBase
    {

        public static final EType eList = new EType();
        public static final EType eF1ExternalData = new EType();
        public static final EType ePivotRange = new EType();
    }


    Formula getDefaultFormula();

    PivotTable getExistingPivotRangeUsing(Formula formula)
        throws PivotSubtotalException, PivotError, LocalizedException;

    CellArea getList() throws ElementBase, LocalizedException;

    Formula getListFormula()
        throws ElementBase, LocalizedException;

    String getListString() throws ElementBase, LocalizedException;

    String getListStringLocal() throws ElementBase, LocalizedException;

    int getPivotRangeCount();

    String getPivotRangeDisplayName(PivotTable pivottable);

    PivotTable[] getPivotRanges() throws ElementBase, LocalizedException;

    PivotTable getSourcePivotRange() throws ElementBase, LocalizedException;

    EType getType();

    void setList(CellArea cellrange)
        throws PivotError, PivotSubtotalException, LocalizedException;

    /**
     * Overload that takes a sheet with start and end rows and columns instead of a range object.
     */
    void setList(Worksheet2 sheet, int startRow, int endRow, int startColumn, int endColumn)
        throws PivotError, PivotSubtotalException, LocalizedException;

    void setList(Formula formula) throws PivotError, PivotSubtotalException, LocalizedException;

    void setList(String s)
        throws PivotError, LocalizedException;

    void setListLocal(String s) throws PivotError, LocalizedException;

    void setSourcePivotRange(PivotTable pivottable)
        throws ElementBase, LocalizedException;

    void setType(EType sourcetype)
        throws ElementBase, LocalizedException;
}
