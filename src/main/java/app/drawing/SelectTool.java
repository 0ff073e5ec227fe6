/*
 * Hit-tests shapes to flag those the client will not let the user select; its placement and
 * inversion steps do nothing.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.paint.Point2;

public class SelectTool extends ShapeHitTool {

	SelectTool(ControllerView controllerview) {
		super(controllerview, (short) 34, false);
	}

	public boolean hit() {
		boolean flag = super.hit();
		// The result is inverted: a hit on a selectable shape returns false, and only a refused
		// one returns true, with cursor 34 for a generic refusal on a non-form control and 0
		// otherwise.
		if (flag) {
			flag = false;
			try {
				((DrawingPane2) getView()).client.checkAllowSelection(hitShapeView.getShape(), (short) 0);
			} catch (EncryptionException encryptionexception) {
				flag = true;
				short word0 = (short) 0;
				if (encryptionexception.getType() == EncryptionException.eGeneric && !hitShapeView.isFormControl())
					word0 = (short) 34;
				setCursor(word0);
			}
		}
		return flag;
	}

	protected void finishPlacement() throws EncryptionException, DrawingError {

	}

	protected void invert(ShapeRenderer2 shaperenderer2, Point2 point2, Point2 point2_1) {
	}

	protected boolean restrictMovement() {
		return false;
	}
}
