/*
 * Contract for a reversible edit: undo, redo, discard through die, a display name, and an optional
 * secondary edit.
 */
package view;

public interface UndoableChange
{
    void die();
    
    String getPresentationName();
    
    void redo();
    
    void undo();
    
    void setSecondaryUndo(final UndoableChange secondaryUndo);
    
    UndoableChange getSecondaryUndo();
    
    /**
     * Base for code whose edit runs in doUndoableEdit, which may throw any Throwable.
     */
    public abstract class Wrapper
    {
        protected abstract void doUndoableEdit() throws Throwable;
    }
}
