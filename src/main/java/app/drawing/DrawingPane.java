/*
 * One pane of a drawing view: it owns a GroupPainter built over the active drawing's patriarch
 * group and forwards painting, invalidation and reset requests to it. Painting goes either to that
 * group painter or, for a bare region, to a shape painter that the view selects by type and shape.
 * The pane caches its clip rectangle from the client painter and marks it dirty when the painter
 * changes. It keeps one transform, which it reuses across paints and resets after any flipped
 * region.
 */
package app.drawing;

import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Transform;

public class DrawingPane
  implements ShapeType2, ShapeTypes
{

  public DrawingPane2 m_view;
  public int m_nPane;
  private ObjectBounds clipRect;
  ObjectBounds paneBounds;
  ShapeRenderer2 canvas;
  GroupPainter paneView;
  Transform transform;
  DrawingClient clientPainter;
  /**
   * Starts true, so the first getClipRect call fills the rectangle; resetClientPainter sets it
   * again to force a refetch.
   */
  boolean clipRectDirty;

  /**
   * The transform comes from the view's adapter. The pane view is built over the active drawing's
   * patriarch group, so a drawing must be active when the pane is created.
   */
  DrawingPane(DrawingPane2 drawingview, int nPane)
  {
    clipRect = new ObjectBounds();
    paneBounds = new ObjectBounds();
    clipRectDirty = true;
    transform = drawingview.getAdapter().createTransform();
    m_view = drawingview;
    m_nPane = nPane;
    paneView = new GroupPainter();
    paneView.init(m_view.client.getActiveDrawing().getPatriarchGroupShape(), false, this, null);
  }

  /**
   * Uses pane number 3 and fixes the client painter, so getClientPainter no longer asks the view.
   */
  DrawingPane(DrawingPane2 drawingview, DrawingClient adapter)
  {
    this(drawingview, 3);
    clientPainter = adapter;
  }

  /**
   * Fetches from the client painter only while dirty. Later calls reuse the stored bounds until
   * resetClientPainter marks them stale.
   */
  void updateClipRect()
  {
    if(clipRectDirty)
    {
      getClientPainter().getDrawingClipRect(clipRect);
      clipRectDirty = false;
    }
  }

  void refreshPane()
  {
    paneView.updateShapeList();
  }

  /**
   * A painter set by the second constructor wins. Otherwise the view supplies the painter for this
   * pane's number on every call.
   */
  public DrawingClient getClientPainter()
  {
    if(clientPainter != null)
      return clientPainter;
    else
      return m_view.getClientPainter(m_nPane);
  }

  public ShapeView getFirstShapeView()
  {
    return paneView.getFirstShapeView();
  }

  /**
   * Returns the pane's own ObjectBounds instance, which later refreshes overwrite in place.
   * Callers that keep it see those changes.
   */
  ObjectBounds getClipRect()
  {
    updateClipRect();
    return clipRect;
  }

  void setPainter(ShapeRenderer2 renderer)
  {
    canvas = renderer;
  }

  void clearPainter()
  {
    canvas = null;
  }

  void resetClientPainter()
  {
    clipRectDirty = true;
  }

  void resetView()
  {
    paneView.resetAll();
  }

  /**
   * Resets the view before invalidating it, so the repaint works from the reset state.
   */
  void resetAndInvalidate()
  {
    resetView();
    invalidatePane();
  }

  void invalidatePane()
  {
    paneView.invalidateView();
  }

  void paintRegion(ShapeRenderer2 renderer, Point2 start, Point2 end, short eType, short eShape, boolean outline, boolean allowFlip)
  {
    int x1 = start.x;
    int y1 = start.y;
    int x2 = end.x;
    int y2 = end.y;
    // The corners may come in any order and are normalized. For (10,40) to (30,20): x 10, y 20,
    // width 20, height 20, flipH false, flipV true.
    boolean flipH = x1 > x2;
    boolean flipV = y1 > y2;
    int x = Math.min(x1, x2);
    int y = Math.min(y1, y2);
    int right = Math.max(x1, x2);
    int bottom = Math.max(y1, y2);
    int width = right - x;
    int height = bottom - y;
    // The transform is used only when allowFlip is set and exactly one axis is reversed. It is reset
    // to identity afterwards, so later paints start clean.
    boolean flip = allowFlip && flipH != flipV;
    if(flip)
      ShapeView.initTransform(transform, x, y, width, height, flipH, flipV, 0.0D);
    m_view.getShapePainter(eType, eShape).paint(renderer, x, y, width, height, eType, eShape, outline, transform);
    if(flip)
      transform.setToIdentity();
  }

  void paintShape(ShapeRenderer2 renderer, ShapeView shapeview, Point2 ptOffset)
  {
    paneView.paintWithTransform(renderer, shapeview, ptOffset);
  }

  void paintShapeArray(ShapeRenderer2 renderer, ShapeView shapeview, short iHandle, double sizers[])
  {
    paneView.paintWithSizers(renderer, shapeview, iHandle, sizers);
  }

  void paintShapeScaled(ShapeRenderer2 renderer, ShapeView shapeview, double angle)
  {
    paneView.paintRotated(renderer, shapeview, angle);
  }

  public boolean isInDrawingClient(int x, int y)
  {
    return getClientPainter().isInDrawingClient(x, y);
  }

  void resetOnPaint()
  {
    resetView();
  }

  void setViewBounds(int x, int y, int width, int height)
  {
    paneView.paintRegion(x, y, width, height);
  }

  void notifyViewScaleChanged()
  {
    paneView.viewScaleChanged();
  }
}
