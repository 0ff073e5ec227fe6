/*
 * Receives undo edits, clear requests, and whether edits are wanted at all.
 */
package view;

public interface UndoableEditListener
{
    void clearUndoableEdits();
    
    void undoableEditHappened(final UndoableChange change);
    
    boolean wantsUndoableEdit();
}
