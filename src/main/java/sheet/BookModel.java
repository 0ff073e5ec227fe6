package sheet;

/**
 * A workbook model as the database filter is handed it: the model a book listener reports through
 * getBookModel. SpreadsheetModel is its full interface.
 */
public interface BookModel
{
}
