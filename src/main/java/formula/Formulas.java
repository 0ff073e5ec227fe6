package formula;

import sheet.Book;

/**
 * The undo step of the formulas of a whole book.
 */
class Formulas extends UndoableEdit
{
    Formulas( Book book )
        { super( book ); }
}
