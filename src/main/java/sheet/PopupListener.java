/*
 * Callbacks for a pop-up being shown at a position, a selection and a cancel.
 */
package sheet;

public interface PopupListener
{
	void onShow(int x, int y);
	void onSelection();
	void onCancel();
}
