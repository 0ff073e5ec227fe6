/*
 * Picks a mouse handler for a formula bar: it tries three hit testers in turn and stores the first
 * that reports a hit in the caller's one-slot handler array. Both copy hooks throw, so this
 * controller cannot be copied.
 */
package sheet;

import view.MouseHandler;
import view.ViewController;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class ChartHitTester extends ViewController
{

	public ChartHitTester(FormulaBar formulabar)
	{
		super(formulabar);
		model = formulabar;
		hit = new SelectionHit(this);
		labelHit = new ViewHitTest(this);
		buttonHit = new CursorHitTool(this);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	protected void sharedCopy(CopySource copysource, CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	protected boolean pickLock(MouseHandler amousehandler[])
	{
		// The base controller gets first pick; only after it declines are hit, labelHit and
		// buttonHit tried, so where their areas overlap the earlier one wins.
		boolean flag = super.pickLock(amousehandler);
		if (!flag)
		{
			flag = true;
			if (hit.hit())
				amousehandler[0] = hit;
			else
			if (labelHit.hit())
				amousehandler[0] = labelHit;
			else
			if (buttonHit.hit())
				amousehandler[0] = buttonHit;
			else
				flag = false;
		}
		return flag;
	}

	transient MouseHandler hit;
	transient MouseHandler labelHit;
	transient MouseHandler buttonHit;
	final transient FormulaBar model;
}
