package app.drawing;

import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Transform;

/**
 * Each pane paints the active drawing's patriarch group through its own GroupPainter.
 */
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
  boolean clipRectDirty;

  DrawingPane(DrawingPane2 drawingview, int i)
  {
    clipRect = new ObjectBounds();
    paneBounds = new ObjectBounds();
    // The clip rect starts dirty, so the first getClipRect fetches it from the client painter.
    // resetClientPainter marks it dirty again.
    clipRectDirty = true;
    transform = drawingview.getAdapter().createTransform();
    m_view = drawingview;
    m_nPane = i;
    paneView = new GroupPainter();
    paneView.init(m_view.client.getActiveDrawing().getPatriarchGroupShape(), false, this, null);
  }

  DrawingPane(DrawingPane2 drawingview, DrawingClient adapter)
  {
    // Pane number 3 carries its own client painter, which getClientPainter returns instead of
    // asking the view.
    this(drawingview, 3);
    clientPainter = adapter;
  }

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

  ObjectBounds getClipRect()
  {
    updateClipRect();
    return clipRect;
  }

  void setPainter(ShapeRenderer2 shaperenderer2)
  {
    canvas = shaperenderer2;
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

  void resetAndInvalidate()
  {
    resetView();
    invalidatePane();
  }

  void invalidatePane()
  {
    paneView.invalidateView();
  }

  void paintRegion(ShapeRenderer2 shaperenderer2, Point2 point2d, Point2 point2d1, short word0, short word1, boolean flag, boolean flag1)
  {
    int i = point2d.x;
    int j = point2d.y;
    int k = point2d1.x;
    int l = point2d1.y;
    // The corners may come in any order and are normalized. For (10,40) to (30,20): x 10, y 20,
    // width 20, height 20, flag2 false, flag3 true.
    boolean flag2 = i > k;
    boolean flag3 = j > l;
    int i1 = Math.min(i, k);
    int j1 = Math.min(j, l);
    int k1 = Math.max(i, k);
    int l1 = Math.max(j, l);
    int i2 = k1 - i1;
    int j2 = l1 - j1;
    // The transform is used only when flag1 is set and exactly one axis is reversed. It is reset
    // to identity afterwards, so later paints start clean.
    boolean flag4 = flag1 && flag2 != flag3;
    if(flag4)
      ShapeView.initTransform(transform, i1, j1, i2, j2, flag2, flag3, 0.0D);
    m_view.getShapePainter(word0, word1).paint(shaperenderer2, i1, j1, i2, j2, word0, word1, flag, transform);
    if(flag4)
      transform.setToIdentity();
  }

  void paintShape(ShapeRenderer2 shaperenderer2, ShapeView shapeview, Point2 point2d)
  {
    paneView.paintWithTransform(shaperenderer2, shapeview, point2d);
  }

  void paintShapeArray(ShapeRenderer2 shaperenderer2, ShapeView shapeview, short word0, double ad[])
  {
    paneView.paintWithSizers(shaperenderer2, shapeview, word0, ad);
  }

  void paintShapeScaled(ShapeRenderer2 shaperenderer2, ShapeView shapeview, double d)
  {
    paneView.paintRotated(shaperenderer2, shapeview, d);
  }

  public boolean isInDrawingClient(int i, int j)
  {
    return getClientPainter().isInDrawingClient(i, j);
  }

  void resetOnPaint()
  {
    resetView();
  }

  void setViewBounds(int i, int j, int k, int l)
  {
    paneView.paintRegion(i, j, k, l);
  }

  void notifyViewScaleChanged()
  {
    paneView.viewScaleChanged();
  }
}
