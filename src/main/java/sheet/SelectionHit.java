/*
 * Mouse handler whose hit test reports whether the pointer lies inside the FormulaBar view's
 * cellRefBounds.
 */
package sheet;

import view.MouseHandler;

class SelectionHit extends MouseHandler implements ObjectMarker
{
	public boolean hit()
	{
		final ChartHitTester hitTester = (ChartHitTester) controller;
		final FormulaBar fieldView = (FormulaBar) getView();
		return fieldView.cellRefBounds.contains(getX(),getY());
	}

	SelectionHit(final ChartHitTester xHitTester)
	{
		super(xHitTester,(short) 3,true);
	}
}
