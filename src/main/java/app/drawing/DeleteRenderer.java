package app.drawing;

/**
 * The renderer of shapes that host a component (type 2): the component paints itself, so this
 * one paints nothing of its own. A plain stand-in, like BaseShapeRenderer.
 */
public class DeleteRenderer extends BaseShapeRenderer
{
    DeleteRenderer(DrawingPane2 context)
    {
        super(context);
    }

    void paintFill(ShapeRenderer2 renderer, ShapeView shapeView)
    {
    }
}
