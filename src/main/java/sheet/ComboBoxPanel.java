/*
 * Sheet shape for a combo box control: it builds the ComboBoxControl view and controller, limits
 * hits to the shape bounds and the control's own hit test, and paints on the bottom when the model
 * type is 2.
 */
package sheet;

import view.AbstractComponent;
import view.ComponentView;
import view.ViewController;

public class ComboBoxPanel extends ObjectShape
{
	public ComboBoxPanel(BookView2 bv, AbstractComponent data)
	{
		super(bv, data);
	}

	/**
	 * Casts m_view, so it expects the view made by createView.
	 */
	ViewController createController(SheetObject worksheetObject)
	{
		return new ComboBoxControl.Controller((ComboBoxControl.View) m_view);
	}

	ComponentView createView(SheetObject worksheetObject)
	{
		return new ComboBoxControl.View(this);
	}

	public boolean hit(int x, int y)
	{
		if (!getRC().contains(x, y))
			return false;
		ComboBoxControl.View ctl = ((ComboBoxControl.View) m_view);
		return getRC().contains(x, y) && ctl.hit(x, y);
	}

	public boolean isPaintOnBottom()
	{
		return ((ComboBoxControl.Model) ((ComboBoxControl.View) m_view).m_comboBox.getModel()).getType() == 2;
	}
}
