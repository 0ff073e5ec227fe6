package app.drawing;

/**
 * The object that undoable drawing edits are recorded on.
 */
public interface UndoableObject
{
}
