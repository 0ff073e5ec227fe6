package formula;

import sheet.Book;
import sheet.RangeCopy;

/**
 * The undo step of the formulas of some sheets of a book.
 */
class SheetEdit extends UndoableEdit
{
    SheetEdit( Book book, RangeCopy sheets )
        { super( book, sheets ); }
}
