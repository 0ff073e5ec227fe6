package app.drawing;

/**
 * A drawing view that undoable drawing edits are recorded on.
 */
public interface ArgEvaluator extends UndoableObject
{
}
