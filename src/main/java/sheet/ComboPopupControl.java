/*
 * Opens the pop-up list of a combo box view, marking the view as pressed, and forgets the list
 * when it is cancelled.
 */
package sheet;

import app.binary.ChartData;

//Base control for the pop-up list of a combo box.
public class ComboPopupControl extends ChartData implements PopupListener
{
	public ComboBoxControl.View getView()
	{
		return view;
	}

	private final ComboBoxControl.View view;
	private ListSelectors popup;

	public ComboPopupControl(ComboBoxControl.View cv)
	{
		view = cv;
		popup = null;
	}

	protected boolean isPopupAllowed()
	{
		return true;
	}

	public void onShow(int px, int py)
	{
		// A non-null popup means a list is already open, so repeated show requests do nothing
		// until onCancel clears it.
		if (popup != null) return;
		// Subclasses can refuse the pop-up by overriding isPopupAllowed; the view is then
		// cancelled instead.
		if(!isPopupAllowed())	{
			view.onCancel();
			return ;
		}

		view.m_bDown = true;
		view.invalidate();
		popup =  view.m_fcv.getClientAdapter().createComboBoxPopup(view);
	}

	public void onSelection()
	{
	}

	public void onCancel()
	{
		popup = null;
	}

}
