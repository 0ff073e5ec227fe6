/*
 * Decides whether a mouse press made with neither Shift nor Control lands inside the text
 * rectangle of a shape that has a client text box and whose selection the client allows. If the
 * client refuses by throwing EncryptionException, the result stays false. The pane and shape view
 * under the pointer are stored whenever no modifier is held, even when the test fails.
 */
package app.drawing;

import app.binary.EncryptionException;
import view.MouseHandler;

public class TextBoxSelectTool extends MouseHandler
{
	private ShapeView	shapeView;
	private int		pane;

	TextBoxSelectTool(ControllerView handles)
	{
		super(handles, (short) 13, false, ShapeToolContext.eContextShape);
	}
	
	public boolean hit()
	{
		boolean hit = false;

		if (!isShiftDown() && !isControlDown())
		{
			int x = getX();	int y = getY();

			DrawingPane2 dd = getDrawView();
			pane = dd.getPane(x, y);
			shapeView = dd.getShapeView(x, y);
			if (shapeView != null)
			{
				ShapeImpl shape = shapeView.getShape();
				if (shape.hasClientTextbox())
				{
					if (shapeView.m_rcTextRect.contains(x, y))
					{
						try
						{
							dd.client.checkAllowSelection(shape, (short) 5);
							hit = true;
						}
						catch (EncryptionException e)
						{

						}
					}
				}
			}
		}
		return hit;
	}

	private final DrawingPane2 getDrawView()
	{
		// Assumes the handler's view is a DrawingPane2; any other view throws ClassCastException.
		return (DrawingPane2)getView();
	}


}
