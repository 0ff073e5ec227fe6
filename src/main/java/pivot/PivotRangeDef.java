package pivot;

import sheet.Worksheet2;

/**
 * The definition of where a pivot table goes, as the book view hands it out to be applied.
 */
public interface PivotRangeDef
{
    /** Takes the source data of a new table from the range of the sheet. */
    void setSource(Worksheet2 sheet, int row1, int col1, int row2, int col2);

    /** Places a new table with its top-left cell at the row and column of the sheet. */
    void setLocation(Worksheet2 sheet, int row, int col);
}
