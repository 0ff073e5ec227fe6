package pivot;

import sheet.Book;
import sheet.CellStyle;

import app.binary.FormatFlag;

/**
 * Gives the cell styles a pivot table writes its cells with: the book's default style, or a copy
 * of it with the number format of the value.
 */
public class StyleProvider
{
    private final PivotTable2 table;

    StyleProvider(PivotTable2 table)
    {
        this.table = table;
    }

    protected CellStyle getCellStyle(int row, int col)
    {
        return table.getBook().getDefaultFormat();
    }

    protected CellStyle getFormattedCellStyle(int row, int col, FormatFlag format)
    {
        CellStyle style = getCellStyle(row, col);
        if (format == null || format == style.getValueFormat())
            return style;
        Book book = table.getBook();
        CellStyle copy = (CellStyle)style.clone(book.getNullCopyInfo());
        copy.setValueFormat(format);
        return book.newFormat(copy);
    }
}
