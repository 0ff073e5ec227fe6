/*
 * Cursor tool for a sheet view that, after the base hit test, sets the cursor from where the point
 * lies against the pane's column and row breaks.
 */
package sheet;

public class SizerCursorTool extends DefaultWrapper {
	CellRange2 range = new CellRange2();
	CellPosition cellPosition = new CellPosition();

	public boolean hit() {
		if(!super.hit()) {
			return false;
		} else {
			BookView2 ssView = (BookView2)this.getView();
			int x = this.getX();
			int y = this.getY();
			int windowNr = ssView.getPane(x, y);
			if(windowNr >= 0) {
				SheetGridPainter painter = ssView.getPainter(windowNr, 127);
				// Left of the column break the cursor depends on being below the row break, right
				// of it on being above; holding Ctrl and Shift together forces 22.
				if(x <= painter.m_colList.startBreak) {
					this.setCursor((short)(y > painter.m_rowList.startBreak && (!this.isControlDown() || !this.isShiftDown())?26:22));
				} else {
					this.setCursor((short)(y <= painter.m_rowList.startBreak && (!this.isControlDown() || !this.isShiftDown())?27:22));
				}
			}

			// Returns true after a base hit even when the point is in no pane and the cursor is
			// left unchanged.
			return true;
		}
	}

	SizerCursorTool(SheetController controller) {
		super(controller, (short)22, true);
	}

	public SizerCursorTool(SheetController controller, short m_hit, boolean m_status) {
		super(controller, m_hit, m_status);
	}
}
