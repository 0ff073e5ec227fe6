package sheet;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.FormatGroup;
import app.binary.WeightTable;

/**
 * Walks index tokens and reads or writes cell values and text by index.
 */
public abstract interface IndexTokenSource
{
    /**
     * Get the next index token.
     * @param fg the Format used for this token.
     * @return true if there are more tokens
     * @throws SheetErrors on a parse error
     */
    abstract boolean getNextIndexToken(FormatGroup fg) throws SheetErrors;

    /**
     * Get the current token ID.
     * @return the token ID.
     */
    abstract short getCurrentTokenID();

    /**
     * Get the current index.
     * @return the index.
     */
    abstract int getCurrentIndex();

    /**
     * Get the number of indexes.
     * @return the number of indexes.
     */
    abstract int getIndexCount();

    /**
     * Get a value for the given cell.
     * @param index the index of the cell.
     * @param cv receives the value.
     */
    abstract void getValue(int index, CellValue cv);

    /**
     * Get a textual representation for the given cell.
     * @param index the index of the cell.
     * @param cs receives the textual representation.
     */
    abstract void getUnparseText(int index, WeightTable wt, CharBuffer cs);

    /**
     * Set the value for the current cell.
     * @param cv the new value to set.
     */
    abstract void setValue(CellValue cv);
}
