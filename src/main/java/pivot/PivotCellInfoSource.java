package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;

/**
 * What a cell of a pivot table's body stands for: its data field and the field items of its row
 * and column, as a GETPIVOTDATA formula names them.
 */
public interface PivotCellInfoSource
{
    /** Fills the information for the cell. */
    void init(int row, int col);

    CharBuffer getSummaryName();

    int getNameCount();

    CharBuffer getFieldName(int i);

    CellValue getItemValue(int i);

    boolean isDateTime(int i);

    /** True for a cell that no field items name, such as a grand total. */
    boolean isBadRef();
}
