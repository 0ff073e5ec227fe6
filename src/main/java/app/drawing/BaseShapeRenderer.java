package app.drawing;

import app.paint.ObjectBounds;
import app.paint.Transform;

/**
 * Paints the shapes of one kind in a drawing view: fill, outline, text and, when selected, the
 * overlay. A plain stand-in for the drawing renderer, which is not part of this library: the steps
 * are called in their order and draw the shape's rectangle with its pen, nothing more.
 */
public class BaseShapeRenderer
{
    protected final DrawingPane2 context;
    protected final LineFormat linePen = new LineFormat();
    protected final FillFormat fillBrush = new FillFormat();

    BaseShapeRenderer(DrawingPane2 context)
    {
        this.context = context;
    }

    void paintShape(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        preparePaint(renderer, shapeView);
        paintFill(renderer, shapeView);
        paintOutline(renderer, shapeView);
        paintChildren(renderer, shapeView);
        if (shapeView.getShape().hasClientTextbox()) {
            computeTextRect(renderer, shapeView);
            paintTextbox2(renderer, shapeView);
        }
        finishPaint(renderer, shapeView);
    }

    /**
     * Paints a shape of the given type and kind in the rectangle, as a preview with no shape
     * behind it.
     */
    void paint(ShapeRenderer2 renderer, int x, int y, int width, int height, short eType, short eShape, boolean outline, Transform transform)
    {
        drawGeometry(renderer, eShape, x, y, width, height);
    }

    void paintOverlay(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        if (shapeView.isSelected())
            drawLineEndpoints(renderer, shapeView, shapeView.getRC());
    }

    void preparePaint(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }

    void paintChildren(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }

    void finishPaint(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }

    void paintFill(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        fillBrush.set(context, shapeView.getShape());
        if (!fillBrush.isHollow()) {
            renderer.setFill(fillBrush);
            ObjectBounds rc = shapeView.getRC();
            drawGeometry(renderer, shapeView.getShape().m_eShape, rc.left, rc.top, rc.getWidth(), rc.getHeight());
        }
    }

    void paintOutline(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }

    void computeTextRect(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        shapeView.m_rcTextRect.copy(shapeView.getRC());
    }

    void paintTextbox2(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }

    void drawGeometry(ShapeRenderer2 renderer, short eShape, int x, int y, int width, int height)
    {
        renderer.fillRect(x, y, width, height);
    }

    void drawLineEndpoints(ShapeRenderer2 renderer, ShapeView shapeView, ObjectBounds bounds)
    {
        drawPoint(renderer, bounds.left, bounds.top);
        drawPoint(renderer, bounds.right, bounds.top);
        drawPoint(renderer, bounds.left, bounds.bottom);
        drawPoint(renderer, bounds.right, bounds.bottom);
    }

    void drawPoint(ShapeRenderer2 renderer, int x, int y)
    {
        renderer.fillRect(x - 2, y - 2, 5, 5);
    }
}
