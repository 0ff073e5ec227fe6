package pivot;

import app.binary.CharBuffer;
import app.binary.ChartData;

/**
 * One condition of a DataItem rule: which items, of which field or at which positions, the rule
 * applies to.
 */
abstract class PivotFilter extends ChartData
{
    abstract PivotFieldBase getAbstractField();

    /** Marks the items that the condition selects in the table; true if any was marked. */
    abstract boolean hitItems(PivotTable2 pivotTable);

    /** True once the field of the condition is gone from the table. */
    abstract boolean isUnused();

    abstract boolean appliesToLineItems(PivotTable2 pivotTable, int rowIndex, int colIndex);

    abstract boolean matches(PivotFilter filter);

    abstract boolean anyMatch(PivotFieldBase field, PivotItem2 item);

    abstract void setItemsUsed();

    abstract CharBuffer getName(PivotTable2 pivotTable);

    abstract boolean meetsCriteria(PivotArea area, FormulaCell.Record record, int maxIndex);

    /** Turns the indexes kept while reading into references. */
    abstract void finishRead();

    protected boolean isPositional()
    {
        return false;
    }
}
