/*
 * An overlay view of one DrawingGroup, split into four DrawingPane objects indexed by ibt. It
 * turns dragged point pairs into client anchors to add, move and size shapes in the active
 * drawing, and it selects a renderer for each shape type. Layout is rebuilt lazily: the invalidate
 * methods set flags or reset panes, and getPainter, refreshLayout and layoutView rebuild from the
 * patriarch group. Painting must pair beginPaintPane with endPaintPane, which share the graphics
 * state through a nesting counter.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.paint.DrawContext;
import app.paint.LongPoint;
import app.paint.ObjectBounds;
import app.paint.LongRect;
import app.paint.Point2;
import view.MouseHandler;
import view.OverlayPrinter;
import view.PrintPageSource;
import view.Chart;
import view.PrintableOverlay;

public class DrawingPane2 extends PrintableOverlay
	implements DrawingSurface, ObjectLayoutInvalidator, ChildAnchorListener,
		ArgEvaluator {
	/**
	 * Scratch rectangle reused and overwritten by moveSelection and initChildAnchor.
	 */
	LongRect clipRect = new LongRect ();
	LongPoint lImg = new LongPoint ();
	DrawingGroup dg;
	final DrawingClient2 client;
	/**
	 * True for a copy made for undo; such a copy skips invalidateAll in sharedCopy.
	 */
	final boolean undoSave;

	/**
	 * Shared by beginPaintPane and endPaintPane: the graphics in use, whether it must be released,
	 * and the current nesting depth.
	 */
	DrawContext currentGraphics = null;
	boolean releaseGraphics = false;
	int paintNesting = 0;

	ShapeRenderer shapeRenderer = new ShapeRenderer (this);
	DeleteRenderer deleteRenderer = new DeleteRenderer (this);
	PictureRenderer pictureRenderer = new PictureRenderer (this);
	ListPainter listPainter = new ListPainter (this);

	/**
	 * Heads of free lists of reusable plain and group views, linked through next and prev;
	 * newShapeView takes from the head.
	 */
	public ShapeView m_svCache = null, m_svgrCache = null;

	/**
	 * Every ibt argument indexes this array, so it must be between 0 and 3.
	 */
	private DrawingPane[] panes = new DrawingPane[4];
	/**
	 * Set by resetLayout and cleared only by refreshLayout; getPainter with bit 1 set triggers the
	 * rebuild.
	 */
	boolean layoutInvalid = true;

	/**
	 * Registers with the drawing group so that destroy can remove it again.
	 */
	public DrawingPane2 (DrawingGroup dg, DrawingClient2 owner)
	{
		super (dg, owner);
		undoSave = false;
		this.dg = dg;
		this.client = owner;
		for (int i = 0; i < panes.length; i++)
			panes[i] = new DrawingPane (this, i);
		this.dg.addView (this);
	}

	/**
	 * The copy takes undoSave from info and builds fresh panes, but it does not call addView.
	 */
	protected DrawingPane2 (DrawingPane2 orig, CopyInfo info)
	{
		super (orig, info);
		undoSave = info.isUndoSave ();
		dg = (DrawingGroup) CopyUtil.getDstCopy (orig.dg, info);
		client = (DrawingClient2) orig.client.getDstCopy (info);
		for (int i = 0; i < panes.length; i++)
			panes[i] = new DrawingPane (this, i);
	}

	protected CopyableContainer sharedNewInstance (CopyInfo info)
	{
		return new DrawingPane2 (this, info);
	}

	protected void sharedCopy (CopySource obj, CopyInfo info)
	{
		DrawingPane2 orig = (DrawingPane2) obj;
		dg = (DrawingGroup) CopyUtil.clone (orig.dg, info);
		client.clientCopy (orig.client, info);
		if (!undoSave)
			invalidateAll ();
	}

	/**
	 * Swaps coordinates so that ptBR holds the smaller x and y and ptTL the larger. It returns bit
	 * 1 if x was swapped and bit 2 if y was. For example, ptBR (50,10) and ptTL (20,30) become
	 * (20,10) and (30... (50,30), and the result is 1.
	 */
	int normalizeRect (Point2 ptBR, Point2 ptTL)
	{
		int ss = 0;
		if (ptBR.x > ptTL.x) {
			ss |= 1;
			int x = ptBR.x;
			ptBR.x = ptTL.x;
			ptTL.x = x;
		}
		if (ptBR.y > ptTL.y) {
			ss |= 2;
			int y = ptBR.y;
			ptBR.y = ptTL.y;
			ptTL.y = y;
		}
		return ss;
	}


	/**
	 * The swap bits are ignored here, so a control is never flipped.
	 */
	void addControl (int ibt, Point2 ptBR, Point2 ptTL,
		FormControlFactory factory) throws EncryptionException
	{
		normalizeRect (ptBR, ptTL);
		DrawingClient painter = getClientPainter (ibt);
		ClientAnchor clientAnchor = painter.getClientAnchor (null,
			ptBR.x, ptBR.y, ptTL.x, ptTL.y);
		ShapeImpl si = client.getActiveDrawing ().addFormControl (factory,
			clientAnchor);
		getSelection ().setSelection (si, (short) 0);
	}

	/**
	 * With fReflect set, a drag from right to left (ss bit 1) flips the new shape horizontally,
	 * and a drag from bottom to top (bit 2) flips it vertically.
	 */
	ShapeImpl addShape (int ibt, Point2 ptBR, Point2 ptTL, short eShape,
		boolean fReflect) throws EncryptionException
	{
		int ss = normalizeRect (ptBR, ptTL);
		DrawingClient painter = getClientPainter (ibt);
		ClientAnchor clientAnchor = painter.getClientAnchor (null,
			ptBR.x, ptBR.y, ptTL.x, ptTL.y);
		ShapeImpl si = client.getActiveDrawing ().addAutoShape (eShape,
			clientAnchor);
		if (fReflect) {
			if ((ss & 1) != 0)
				si.flipHorizontal ();
			if ((ss & 2) != 0)
				si.flipVertical ();
		}
		getSelection ().setSelection (si, (short) 0);
		return si;
	}

	public OverlayPrinter createPrinter (Chart printSession,
		boolean fScreen, Object printerName, PrintPageSource docPrint)
	{
		return new ShapePrinter (this, printSession, fScreen, printerName,
			docPrint);
	}
	public void destroy ()
	{
		if (dg != null)
			dg.removeView (this);
		super.destroy ();
	}

	public DrawingClient getClientPainter (int ibt)
	{
		return client.getClientPainter (ibt);
	}

	public TextboxEditor getClientController ()
	{
		return client.getClientController ();
	}

	public int getPane (int x, int y)
	{
		return client.getPane (x, y);
	}

	/**
	 * In what, bit 1 rebuilds the layout if it is invalid and bit 2 refreshes the pane; 3 does
	 * both and 0 does neither.
	 */
	public DrawingPane getPainter (int ibt, int what)
	{
		if (((what&1) != 0) && layoutInvalid)
			refreshLayout ();
		DrawingPane p = panes[ibt];
		if ((what&2) != 0)
			p.refreshPane ();
		return p;
	}

	/**
	 * The edit is captured before the delete and may be null when the controller wants no undo; it
	 * is fired either way.
	 */
	public void deleteSelection () throws EncryptionException,
		LocalizedException
	{
		InsertDeleteEdit edit = null;
		if (controller.wantsUndoableEdit ())
			edit = InsertDeleteEdit.getInsDelShapeEdit (this,
				1073741828);
		getSelection ().delete ();
		controller.fireUndoableEdit (edit);
	}

	public ShapeSelection getSelection ()
	{
		return client.getDrawingSelection ();
	}

	/**
	 * Returns null when the point maps to a negative pane or when no view is hit.
	 */
	public ShapeView getShapeView (int x, int y)
	{
		int ibt = getPane (x, y);
		ShapeView result = null;
		if (ibt >= 0) {
			for (ShapeView sv = getPainter (ibt,
					3).getFirstShapeView (); sv != null;
					sv = sv.getNext ()) {
				// a later hit wins unless it would replace a top-layer shape with a non-top one
				if (sv.hit (x, y) && (result == null ||
						!result.isPaintOnTop () || sv.isPaintOnTop ()))
					result = sv;
			}
		}
		return result;
	}

	public int getViewScale ()
	{
		return client.getViewScale ();
	}

	/**
	 * Resets every pane's view, not only the visible ones, and marks the selection for an update.
	 */
	public void invalidateObjLayout ()
	{
		for (int ibt = 0; ibt < panes.length; ibt++)
			panes[ibt].resetView ();
		ShapeSelection sel = getSelection ();
		if (sel != null)
			sel.setNeedsUpdate ();
	}

	public void invalidateShapeViews ()
	{
		for (int ibt = 0; ibt < panes.length; ibt++)
			panes[ibt].invalidatePane ();
	}

	public void invalidateOverlay ()
	{
		resetLayout ();
		invalidateObjLayout ();
		invalidateShapeViews ();
	}
	/**
	 * Goes beyond invalidateOverlay by also calling invalidate and invalidateLayout.
	 */
	private void invalidateAll ()
	{
		invalidate ();
		resetLayout ();
		invalidateObjLayout ();
		invalidateShapeViews ();
		invalidateLayout ();
	}

	void resetLayout ()
	{
		layoutInvalid = true;
	}

	public void invalidateSelection ()
	{
		ShapeSelection sel = getSelection ();
		if (sel != null)
			sel.invalidateSelected ();
		invalidateObjLayout ();
	}

	public boolean isVisiblePane (int ibt)
	{
		return client.isVisiblePane (ibt);
	}

	/**
	 * Type 1 maps only shape codes 0 to 3 to shapeRenderer, so type 1 with code 4 gets null. Any
	 * unlisted type also gets null.
	 */
	public BaseShapeRenderer getShapePainter (short eType, short eShape)
	{
		switch (eType) {
			case 1:
				switch (eShape) {
					case 0:
					case 1:
					case 2:
					case 3:
						return shapeRenderer;
					default:
						return null;
				}
			case 2:
				return deleteRenderer;
			case 3:
				return pictureRenderer;
			case 4:
				return listPainter;
			default:
				break;
		}
		return null;
	}
	public BaseShapeRenderer getShapePainter (ShapeImpl si)
	{
		return getShapePainter (si.m_eType, si.m_eShape);
	}

	public void layoutView ()
	{
		super.layoutView ();
		refreshLayout ();
		for (int ibt = 0; ibt < panes.length; ibt++) {
			if (isVisiblePane (ibt))
				panes[ibt].resetOnPaint ();
		}
	}
	/**
	 * Walks the selection from last to first. It offsets each anchor's rectangle by pointl in that
	 * pane's client coordinates, rebuilds the anchor and marks the drawing modified.
	 */
	public void moveSelection (int ibt, Point2 pointl) throws EncryptionException
	{
		DrawingClient clientPainter = getPainter (ibt, 3).getClientPainter ();
		ShapeSelection selection = getSelection ();
		for (int i = selection.getSelectionCount (); i-- > 0; ) {
			ShapeImpl si = selection.getSelection (i);
			ClientAnchor ca = si.getClientAnchorReadOnly ();
			clientPainter.getRect (ca, clipRect);
			clipRect.offset (pointl.x, pointl.y);
			ca = clientPainter.getClientAnchor(ca, clipRect.left,
				clipRect.top, clipRect.right, clipRect.bottom);
			si.setClientAnchorDirect (ca);
			si.m_dg.setModified ();
		}
	}
	protected void invalidateRegion (int x, int y, int dx, ObjectBounds obl)
	{
		invalidateObjLayout ();
		invalidateShapeViews ();
	}

	/**
	 * Switches dc to the view scale only for the pane loop and restores it before super.paint. A
	 * pane outside the requested area is still ended, which keeps beginPaintPane and endPaintPane
	 * balanced.
	 */
	public void paint (DrawContext dc, int x, int y, int dx, int dy)
	{
		int scaleSave = dc.getScale ();
		dc.setScale (getViewScale ());
		for (int ibt = 0; ibt < panes.length; ibt++) {
			if (isVisiblePane (ibt) && beginPaintPane (ibt, dc)) {
				DrawingPane painter = getPainter (ibt, 3);
				if (!painter.getClipRect().intersects (x, y, x + dx, y + dy)) {
					endPaintPane (ibt);
					continue;
				}
				dc.saveClip (painter.getClipRect ());
				painter.setViewBounds (x, y, dx, dy);
				if (controller != null) {
					MouseHandler mouser = controller.getMouser ();
					if (mouser != null)
						mouser.invert (dc);
				}
				dc.restoreClip ();
				endPaintPane (ibt);
			}
		}
		dc.setScale (scaleSave);
		super.paint (dc, x, y, dx, dy);
	}

	/**
	 * Selected shapes with no view in this pane are skipped.
	 */
	public void sizeSelection (int ibt, short iHandle, double[] sizers)
		throws EncryptionException
	{
		DrawingPane painter = getPainter (ibt, 3);
		ShapeSelection sel = getSelection ();
		for (int i = sel.getSelectionCount (); i-- > 0; ) {
			ShapeImpl si = sel.getSelection (i);
			ShapeView sv = ShapeView.findInList (painter.getFirstShapeView (),
				si);
			if (sv != null)
				sv.scale (iHandle, sizers);
		}
	}

	/***********************INTERNALS******************************/
	boolean beginPaintPane (int ibt, DrawContext dc)
	{
		// Every call increments paintNesting, and every false return has already undone it, so
		// callers pair endPaintPane only with a true result. Only the outermost call sets up
		// graphics. Without a dc it uses getDC, falling back to a Separator.
		// releaseGraphics marks a DC from getDC that must be released.
		paintNesting++;
		DrawingPane painter;
		if (isRepaint () && (painter = getPainter (ibt, 3)) != null) {
			// only the outermost call sets up the graphics
			if (paintNesting == 1) {
				if (dc == null) {
					dc = getDC ();
					if (dc != null)
						this.releaseGraphics = true;
					else
						dc = new Separator (getGroup ());
				}
				try {
					painter.setPainter ((ShapeRenderer2) dc);
				} catch (Throwable t) {
					if (this.releaseGraphics) {
						release (dc);
						this.releaseGraphics = false;
					}
					paintNesting--;
					return false;
				}
				currentGraphics = dc;
				// If this fails, endPaintPane unwinds the nesting, clears the painter set above
				// and releases any graphics taken from getDC.
				try {
					checkLayout ();
					getPainter (ibt, 0).refreshPane ();
				} catch (Throwable t) {
					endPaintPane (ibt);
					return false;
				}
			}
			return true;
		}
		paintNesting--;
		return false;
	}
	/**
	 * Only the call that brings the nesting back to zero clears the pane's painter and drops
	 * currentGraphics.
	 */
	void endPaintPane (int ibt)
	{
		if (--paintNesting == 0) {
			DrawingPane painter = getPainter (ibt, 0);
			painter.clearPainter ();
			if (releaseGraphics) {
				release (currentGraphics);
				releaseGraphics = false;
			}
			currentGraphics = null;
		}
	}
	/**
	 * Resets the client painter of visible panes only. When the layout is invalid it
	 * re-initialises the view of every pane from the patriarch group shape, then clears the flag.
	 */
	void refreshLayout ()
	{
		for (int ibt = 0; ibt < panes.length; ibt++) {
			if (isVisiblePane (ibt))
				panes[ibt].resetClientPainter ();
			if (layoutInvalid) {
				DrawingPane painter = panes[ibt];
				painter.paneView.uninit();
				painter.paneView.init (client.getActiveDrawing ().getPatriarchGroupShape (),
					false, painter, null);
			}
		}
		layoutInvalid = false;
	}

	public void viewScaleChanged ()
	{
		for (int ibt = 0; ibt < panes.length; ibt++) {
			if (isVisiblePane (ibt))
				getPainter (ibt, 3).notifyViewScaleChanged ();
		}
	}
	public DrawingGroup getDrawingGroup ()
	{
		return dg;
	}

	/**
	 * A type 2 shape always gets a new adapter-backed view from the client and never comes from
	 * the cache. Other shapes take the head of the matching cache, detached from its neighbours,
	 * or a new view when that cache is empty.
	 */
	ShapeView newShapeView (ShapeImpl si)
	{
		if (si.m_eType == 2) {
			ContainerShape.Adapter ca = new ContainerShape.Adapter (getAdapter ());
			ShapeView sv = client.newShapeView (si, ca);
			ca.init(sv);
			return sv;
		}

		// reuse a cached view when one is available
		boolean isGroup = si.isGroup ();
		Object obj = isGroup ? (Object) m_svgrCache : m_svCache;
		if (obj == null)
			obj = isGroup ? new GroupView () : new ShapeView ();
		else {
			ShapeView sv = ((ShapeView) obj).getNext ();
			if (isGroup)
				m_svgrCache = sv;
			else
				m_svCache = sv;
			if (sv != null)
				sv.setPrev (null);
			((ShapeView) obj).setNext (null);
		}
		return (ShapeView) obj;
	}
	/**
	 * Works in the active pane and expects the shape to have a view there, since sv is used
	 * without a check.
	 */
	public void updateClientAnchor (ShapeImpl si) throws EncryptionException
	{
		int ibt = view.getActivePane ();
		DrawingClient painter = getClientPainter (ibt);
		DrawingPane dp = getPainter (ibt, 3);
		ShapeView sv = ShapeView.findInNestedList (dp.getFirstShapeView (), si);
		ObjectBounds or = sv.getClientPainterRect ();
		si.setClientAnchorDirect (painter.getClientAnchor (
			si.getClientAnchorReadOnly (),
			or.left, or.top, or.right, or.bottom));
	}
	/**
	 * Sets the child anchor from the client anchor's rectangle in the active pane's coordinates.
	 */
	public void initChildAnchor (ShapeImpl si) throws EncryptionException
	{
		int ibt = view.getActivePane ();
		DrawingClient painter = getClientPainter (ibt);
		painter.getRect (si.getClientAnchorReadOnly (), clipRect);
		si.setChildAnchor ((int) clipRect.left, (int) clipRect.top,
			(int) clipRect.right, (int) clipRect.bottom);
	}
}
