/*
 * Renderer for list shapes: it draws nothing itself and paints each child view with that child's
 * own shape painter.
 */
package app.drawing;

public class ListPainter extends BaseShapeRenderer
{
	ListPainter (DrawingPane2 tl)
	{
		super (tl);
	}

	void preparePaint(ShapeRenderer2 offScreenBuffer, ShapeView sv)
	{
	}

	void paintChildren(ShapeRenderer2 offScreenBuffer, ShapeView sv)
	{
		for (ShapeView svc = ((GroupView) sv).getFirstShapeView();
				svc != null; svc = svc.getNext ())
			svc.getShapePainter ().paintShape (offScreenBuffer, svc);
	}

	void finishPaint(ShapeRenderer2 offScreenBuffer, ShapeView svBase)
	{
	}
}
