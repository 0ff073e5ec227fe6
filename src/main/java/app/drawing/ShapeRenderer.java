/*
 * Renders shapes for a drawing pane. It overrides the base renderer for a few shape kinds, picked
 * by the shape's m_eShape code, and passes every other kind to BaseShapeRenderer. Kind 2 is drawn
 * as a straight line: it gets no fill, a pen-drawn outline with optional arrowheads, and a point
 * at each end. Kind 1 is framed as an oval. Kinds 0, 1 and 3 get their own starting text
 * rectangle, and then computeTextRect applies a common inset and margins. The arrowhead painter is
 * created on first use and reused.
 */
package app.drawing;

import app.geometry.Trigonometry;
import app.paint.ObjectBounds;
import app.paint.Point2;

public class ShapeRenderer extends BaseShapeRenderer implements DrawingTag
{

    private ArrowheadPainter arrowPainter;

    public ShapeRenderer(DrawingPane2 pane)
    {
        super(pane);
    }

    void paintFill(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        // Kind 2 is drawn as a bare line by drawGeometry, so it skips the fill that every other
        // kind gets from the base class.
        switch(shapeView.getShape().m_eShape)
        {
        default:
            super.paintFill(renderer, shapeView);
            break;

        case 2: // '\002'
            break;
        }
    }

    void paintOutline(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        // Only kind 2 draws here. Both breaks leave the switch but not the method, so every kind,
        // kind 2 included, still reaches super.paintOutline below.
        switch(shapeView.getShape().m_eShape)
        {
        default:
            break;

        case 2: // '\002'
            linePen.set(context, shapeView.getShape());
            // With arrowheads, the painter draws the heads first and reports an offset for each
            // line end. The line is then drawn between the ends shifted by those offsets.
            if(!linePen.isNull() && linePen.isArrowheads())
            {
                ObjectBounds bounds = shapeView.getRC();
                int extra = 0;
                int x2 = bounds.getWidth();
                int y2 = bounds.getHeight();
                ArrowheadPainter arrowPainter = getArrowPainter();
                arrowPainter.paint(renderer, linePen, bounds.left, bounds.top, bounds.right, bounds.bottom);
                Point2 startOffset = arrowPainter.getLineStartOffset();
                Point2 endOffset = arrowPainter.getLineEndOffset();
                ShapeOptionsTemplate adapter = shapeView.getShapeAdapter();
                // Coordinates are relative to the shape: bounds 100 by 40, start offset (3,1) and
                // end offset (-3,-1) give a line from (3,1) to (97,39).
                adapter.set(extra + startOffset.x, extra + startOffset.y, x2 + endOffset.x, y2 + endOffset.y);
                renderer.setPen(linePen);
                renderer.drawShape(adapter, bounds);
                // Puts the adapter back to its full extent, from (0,0) to width and height, so
                // later use of this adapter does not see the shortened line.
                adapter.set(extra, extra, x2, y2);
                break;
            }
            renderer.setPen(linePen);
            renderer.drawShape(shapeView.getShapeAdapter(), shapeView.getRC());
            break;
        }
        super.paintOutline(renderer, shapeView);
    }

    void paintTextbox2(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        if(shapeView.getShape().hasClientTextbox())
        {
            shapeView.getShape().m_ct.setReadingOrder(shapeView.getShape());
            // The client painter draws into m_rcTextRect, so it relies on computeTextRect having
            // filled that rectangle.
            shapeView.getPainter().getClientPainter().paintTextbox(renderer, shapeView.getShape().m_ct, shapeView.m_rcTextRect);
        }
    }

    void drawGeometry(ShapeRenderer2 renderer, short eShape, int x, int y, int width, int height)
    {
        switch(eShape)
        {
        default:
            super.drawGeometry(renderer, eShape, x, y, width, height);
            break;

        case 1: // '\001'
            renderer.frameOval(x, y, width, height);
            break;

        case 2: // '\002'
            renderer.line(x, y, x + width, y + height);
            break;
        }
    }

    void drawLineEndpoints(ShapeRenderer2 renderer, ShapeView shapeView, ObjectBounds bounds)
    {
        switch(shapeView.getShape().m_eShape)
        {
        default:
            super.drawLineEndpoints(renderer, shapeView, bounds);
            break;

        case 2: // '\002'
            drawPoint(renderer, bounds.left, bounds.top);
            drawPoint(renderer, bounds.right, bounds.bottom);
            break;
        }
    }

    void computeTextRect(ShapeRenderer2 renderer, ShapeView shapeView)
    {
        ShapeImpl shape = shapeView.getShape();
        ObjectBounds textRect = shapeView.m_rcTextRect;
        // The starting rectangle depends on the kind. Any kind other than 0, 1 and 3 keeps
        // whatever m_rcTextRect already held, and the insets below are applied to that.
        switch(shape.m_eShape)
        {
        default:
            break;

        case 0: // '\0'
        case 3: // '\003'
            textRect.copy(shapeView.getRC());
            break;

        case 1: // '\001'
            ObjectBounds outer = shapeView.getRC();
            // The oval case centres a rectangle in the bounds, with half-sizes from Trigonometry
            // at 45 degrees on each radius. Each half-size is rounded to the nearest pixel by
            // adding 0.5 and truncating.
            int xRad = outer.getWidth() / 2;
            int yRad = outer.getHeight() / 2;
            int xCent = outer.left + (xRad);
            int yCent = outer.top + (yRad);
            int w = (int)(Trigonometry.getAdjacent(xRad, 45.0) + 0.5D);
            int h = (int)(Trigonometry.getOpposite(yRad, 45.0) + 0.5D);
            textRect.left = xCent - w;
            textRect.right = xCent + w;
            textRect.top = yCent - h;
            textRect.bottom = yCent + h;
            break;
        }
        // Property 459 is divided by 635 and halved, then converted by emuToPixels. The result is
        // at least 1 pixel, even when the property is zero, and it moves all four sides inward.
        int inset = Math.max(1, (int)emuToPixels(renderer, shape.getInt((short) 459) / 635 / 2));
        textRect.inflate(-inset, -inset);
        Legend holder = shape.m_ct;
        if(shape.getBool((short) 188))
        {
            renderer.setFont(holder.getMFText().getFont(0));
            // Horizontal padding is a sixth of the font ascent: an ascent of 13 gives delta 2, so
            // left moves in by 2 and right by 1.
            int delta = (renderer.getTextAscent() / 6);
            switch(holder.getMFText().getOrientationType())
            {
            default:
                textRect.left += delta;
                textRect.right -= (delta - 1);
                break;

            // Orientation types 2 and 3 instead take 2 pixels off the top and bottom and leave the
            // sides unchanged.
            case 2: // '\002'
                textRect.top += 2;
                textRect.bottom -= 2;
                break;

            case 3: // '\003'
                textRect.top += 2;
                textRect.bottom -= 2;
                break;
            }
        }
        else
        {
            // Each margin property is divided by 635 and then converted with twips2DeviceX or
            // twips2DeviceY. Left and top move inward, and right and bottom move back.
            int marginLeft = shape.getInt((short) 129) / 635;
            textRect.left += renderer.twips2DeviceX(marginLeft);
            int marginTop = shape.getInt((short) 130) / 635;
            textRect.top += renderer.twips2DeviceY(marginTop);
            int marginRight = shape.getInt((short) 131) / 635;
            textRect.right -= renderer.twips2DeviceX(marginRight);
            int marginBottom = shape.getInt((short) 132) / 635;
            textRect.bottom -= renderer.twips2DeviceY(marginBottom);
        }
    }

    private ArrowheadPainter getArrowPainter()
    {
        if(arrowPainter == null)
            arrowPainter = new ArrowheadPainter();
        return arrowPainter;
    }

    /**
     * Multiplies by the renderer's getActualPixelsX value and scale, then divides by 144000:
     * 144000 with 96 pixels and scale 1 gives 96.0.
     */
    private double emuToPixels(ShapeRenderer2 renderer, int emu)
    {
        return (((double)emu * (double)renderer.getActualPixelsX()) * renderer.getScale()) / 144000D;
    }


}
