/*
 * Mouse handler that reports a hit when the pointer's x and y lie inside the scroll bar bounds of
 * its view, taken as a FormulaBar.
 */
package sheet;

import app.paint.ObjectBounds;
import view.MouseHandler;

class ViewHitTest extends MouseHandler implements ObjectMarker {
  public boolean hit() {
    ChartHitTester view = (ChartHitTester) controller;
    FormulaBar control = (FormulaBar) getView();
    ObjectBounds bounds = control.scrollBarBounds;
    return bounds.contains(getX(), getY());
  }
  /** Create a hit test for the given handler. */
  ViewHitTest(ChartHitTester fp) {
    super(fp, (short) 5, true);
  }
}
