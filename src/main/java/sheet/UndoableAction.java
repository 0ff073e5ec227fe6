/*
 * A book edit that, when wantInverse is set, also keeps an undoable book edit from the calc
 * engine, and that chooses one of two copy-type constants depending on whether it is undoing.
 */
package sheet;

public class UndoableAction
    extends BookEdit
{
    public UndoableAction(BookView2 view, String command, boolean wantInverse)
    {
        super(view, command);
        if(wantInverse)
            secondaryWorkbook = book.getCalcEngine().getUndoableBookEdit(book);
    }

    protected short copyTypeFor(boolean isUndo)
    {
        return isUndo ? (short) 16387 : (short) -32765;
    }
}
