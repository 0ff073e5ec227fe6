/*
 * A group view that paints its children in up to three layer passes and draws move, size and
 * rotate feedback. The move and rotate helpers build the shared transform, draw with it, and reset
 * it to identity afterwards so the next use starts clean.
 */
package app.drawing;

import app.paint.Point2;

public class GroupPainter extends GroupView
{
	public GroupPainter ()
	{
	}

	public void init(ShapeImpl si, boolean fIsChild, DrawingPane pane,
		GroupView pigr)
	{
		super.init(si, fIsChild, pane, pigr);
	}

   void paintWithTransform (ShapeRenderer2 renderer,
		ShapeView list, Point2 ptOffset)
	{
		list.initMoveTransform (getTransform (), ptOffset);
		list.drawMoved (renderer, ptOffset, getTransform ());
		getTransform ().setToIdentity ();
	}

	/**
	 * The index wraps into the range 1 to 8. For example, cursor 5 gives (5+3)%8+1 = 1, and cursor
	 * 0 gives 4.
	 */
	void paintWithSizers (ShapeRenderer2 renderer,
		ShapeView list, short iHandle, double[] sizers)
	{
		// the sizer opposite to the dragged handle
		list.drawSized (renderer,
			iHandle, sizers, list.getSizers()[(list.getLogicalCursor (iHandle) + 3) % 8 + 1]);
	}

   void paintRotated (ShapeRenderer2 renderer,
		ShapeView list, double angle)
	{
		angle = list.addRotation (angle, true);
		this.initTransform (getTransform (),
			list.getRC().left,
			list.getRC().top, list.getRC().getWidth (),
			list.getRC().getHeight (), getFlipH (), getFlipV (),
			angle);
		list.drawRotated (renderer, angle, getTransform ());
		getTransform ().setToIdentity ();
	}

	/**
	 * Only the first pass computes needsPaint from the region; later passes reuse it. The bottom
	 * pass runs only when paintOnBottom is set, and the top pass only when paintOnTop is set.
	 * Overlays are drawn after all passes unless printing, and antialiasing is restored at the
	 * end.
	 */
	void paintRegion (int xpl, int ypl, int dxpl, int dypl)
	{
		updateShapeList ();
		ShapeRenderer2 renderer = getPainter().canvas;
		short oldAA = renderer.setAntialiasing ((short) 1);
		boolean first = true;
		// pass 0 paints bottom-layer shapes, pass 1 the regular ones, pass 2 top-layer shapes
		for (int isbt = paintOnBottom ? 0 : 1;
				isbt < (paintOnTop ? 3 : 2); isbt++) {
			for (ShapeView sv = getFirstShapeView (); sv != null;
					sv = sv.getNext ()) {
				if (first)
					sv.needsPaint = sv.getRCInvalidate().intersects (
						xpl, ypl, xpl + dxpl, ypl + dypl);
				if (sv.needsPaint && (isbt == 1 ?
						!(sv.isPaintOnBottom () || sv.isPaintOnTop ()) :
					   (isbt == 0 ? sv.isPaintOnBottom () : sv.isPaintOnTop ())))
					sv.getShapePainter ().paintShape (renderer, sv);
			}
			first = false;
		}
		if (!renderer.isPrinting())
			for (ShapeView sv = getFirstShapeView (); sv != null;
					sv = sv.getNext ())
				if (sv.needsPaint)
					sv.getShapePainter ().paintOverlay (renderer, sv);
		renderer.setAntialiasing (oldAA);
	}

	/**
	 * Includes a shape only if its anchor is in view by the client painter's test.
	 */
	protected boolean isShapeIncluded (ShapeImpl si)
	{
		return getPainter().getClientPainter ().isInView (
			si.getClientAnchorReadOnly (), 24, 0.0);
	}
}
