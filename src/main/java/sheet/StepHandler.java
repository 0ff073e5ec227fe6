/*
 * Adds saving a step, rolling it back and cleaning up after a swap error to an undoable change
 * that also visits formulas.
 */
package sheet;

import view.UndoableChange;

public interface StepHandler extends UndoableChange, FormulaVisitor
{
	public void saveStep();
	public void rollbackStep();
	public void cleanupAfterSwapError();
}
