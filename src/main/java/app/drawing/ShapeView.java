package app.drawing;

import app.paint.LongRect;
import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Transform;
import view.ComponentView;
import view.ViewController;

/**
 * The view of one shape in one drawing pane, kept in a linked list of the pane's views.
 * A plain stand-in for the drawing renderer, which is not part of this library: it places the view
 * on the shape's anchor and keeps the selection and list state, while painting, transforms and
 * handles do nothing beyond what the shape and its painter do.
 */
public class ShapeView
{
    private ShapeImpl shape;
    private DrawingPane painter;
    private GroupView parent;
    private ShapeView next;
    private ShapeView prev;
    private boolean selected;
    private boolean privateState;
    private boolean valid;
    private final ObjectBounds m_rc = new ObjectBounds();
    private final LongRect m_lrc = new LongRect();
    /**
     * Set by the painting pass when the view lies in the region being painted.
     */
    boolean needsPaint;
    /**
     * The rectangle the shape's text is laid out in.
     */
    ObjectBounds m_rcTextRect = new ObjectBounds();

    public ShapeView()
    {
    }

    public void init(ShapeImpl shape, boolean selected, DrawingPane painter, GroupView parent)
    {
        this.shape = shape;
        this.selected = selected;
        this.painter = painter;
        this.parent = parent;
        this.valid = false;
        if (shape != null)
            shape.addShapeView(this);
    }

    public void uninit()
    {
        if (shape != null)
            shape.removeShapeView(this);
        shape = null;
        parent = null;
        selected = false;
        privateState = false;
    }

    public ShapeImpl getShape()
    {
        return shape;
    }

    public DrawingPane getPainter()
    {
        return painter;
    }

    public GroupView getParentView()
    {
        return parent;
    }

    public boolean isGroupView()
    {
        return false;
    }

    public boolean isFormControl()
    {
        return shape != null && shape.m_eType == 2;
    }

    public ViewController getController()
    {
        return null;
    }

    /**
     * The component view of a shape that hosts one; null for other shapes.
     */
    public ComponentView getView()
    {
        return null;
    }

    // -------------------------------------------------------------- list

    public ShapeView getNext()
    {
        return next;
    }

    public void setNext(ShapeView next)
    {
        this.next = next;
    }

    public void setPrev(ShapeView prev)
    {
        this.prev = prev;
    }

    /**
     * Puts this view after the given one, or first when after is null; returns the list's head.
     */
    ShapeView addToList(ShapeView first, ShapeView after)
    {
        prev = after;
        if (after == null) {
            next = first;
            first = this;
        } else {
            next = after.next;
            after.next = this;
        }
        if (next != null)
            next.prev = this;
        return first;
    }

    /**
     * Takes this view out of the list; returns the list's head.
     */
    ShapeView removeFromList(ShapeView first)
    {
        if (prev != null)
            prev.next = next;
        if (next != null)
            next.prev = prev;
        if (first == this)
            first = next;
        next = prev = null;
        return first;
    }

    public static ShapeView findInList(ShapeView first, ShapeImpl shape)
    {
        for (ShapeView sv = first; sv != null; sv = sv.next)
            if (sv.shape == shape)
                return sv;
        return null;
    }

    public static ShapeView findInNestedList(ShapeView first, ShapeImpl shape)
    {
        for (ShapeView sv = first; sv != null; sv = sv.next) {
            if (sv.shape == shape)
                return sv;
            if (sv.isGroupView()) {
                ShapeView found = findInNestedList(((GroupView)sv).getFirstShapeView(), shape);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // -------------------------------------------------------------- state

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isPrivateState()
    {
        return privateState;
    }

    public void clearPrivateState()
    {
        privateState = false;
    }

    public boolean isPaintOnBottom()
    {
        return false;
    }

    public boolean isPaintOnTop()
    {
        return false;
    }

    public void invalidate()
    {
        valid = false;
    }

    public void invalidateView()
    {
        valid = false;
    }

    public void validateView()
    {
        if (!valid && shape != null && painter != null) {
            painter.getClientPainter().getRect(shape.getClientAnchorReadOnly(), m_lrc);
            m_rc.copy(m_lrc);
            m_rcTextRect.copy(m_lrc);
            valid = true;
        }
    }

    public void viewScaleChanged()
    {
        invalidateView();
    }

    // -------------------------------------------------------------- geometry

    public ObjectBounds getRC()
    {
        validateView();
        return m_rc;
    }

    public LongRect getLRC()
    {
        validateView();
        return m_lrc;
    }

    public ObjectBounds getRCInvalidate()
    {
        return getRC();
    }

    public ObjectBounds getClientPainterRect()
    {
        return getRC();
    }

    public Transform getTransform()
    {
        return painter.transform;
    }

    public Point2 transformPoint(int x, int y)
    {
        return new Point2(x, y);
    }

    public boolean hit(int x, int y)
    {
        return getRC().contains(x, y);
    }

    /**
     * A hit anywhere in the view's rectangle.
     */
    public boolean hitTest(int x, int y)
    {
        return hit(x, y);
    }

    public boolean getFlipH()
    {
        return shape != null && shape.m_bFlipH;
    }

    public boolean getFlipV()
    {
        return shape != null && shape.m_bFlipV;
    }

    public double getRotationAngle()
    {
        return 0.0;
    }

    public double addRotation(double angle, boolean snap)
    {
        return angle;
    }

    public boolean hitRotator(int x, int y)
    {
        return false;
    }

    public short hitSizers(int x, int y)
    {
        return 0;
    }

    /**
     * The horizontal and vertical scale that dragging the sizer handle from one point to another
     * gives the view's rectangle. Handles run clockwise from 1, the top edge, to 8, the top left
     * corner.
     */
    public void calcScale(short handle, Point2 from, Point2 to, double[] scale)
    {
        ObjectBounds rc = getRC();
        int dx = handle == 8 || handle == 7 || handle == 6 ? from.x - to.x : handle >= 2 && handle <= 4 ? to.x - from.x : 0;
        int dy = handle == 8 || handle == 1 || handle == 2 ? from.y - to.y : handle >= 4 && handle <= 6 ? to.y - from.y : 0;
        scale[0] = rc.getWidth() == 0 ? 1.0 : (double)(rc.getWidth() + dx) / rc.getWidth();
        scale[1] = rc.getHeight() == 0 ? 1.0 : (double)(rc.getHeight() + dy) / rc.getHeight();
    }

    /**
     * The nine sizer positions; the renderer that would place them is not part of this library.
     */
    public double[] getSizers()
    {
        return new double[9];
    }

    public int getLogicalCursor(short handle)
    {
        return handle;
    }

    public short getPhysicalCursor(short handle)
    {
        return handle;
    }

    // -------------------------------------------------------------- painting

    public BaseShapeRenderer getShapePainter()
    {
        return painter.m_view.getShapePainter(shape);
    }

    public ShapeAdapterFactory getDrawingAdapter()
    {
        return null;
    }

    public ShapeOptionsTemplate getShapeAdapter()
    {
        return null;
    }

    /**
     * Starts editing the shape's text in the view's rectangle.
     */
    void startEditTextbox()
    {
        painter.m_view.getClientController().startEditTextbox(shape.m_ct, getRC());
    }

    /**
     * Ends editing the shape's text and keeps it.
     */
    void endEditTextbox()
    {
        painter.m_view.getClientController().endEditTextbox(true);
    }

    void paint(ShapeRenderer2 renderer, Point2 offset, Transform userTransform)
    {
        getShapePainter().paintShape(renderer, this);
    }

    void paintProperty(ShapeRenderer2 renderer, short property, double[] values, Point2 offset)
    {
    }

    void paintScaled(ShapeRenderer2 renderer, double scale, Transform transform)
    {
    }

    void scale(short handle, double[] sizers)
    {
        invalidateView();
    }

    void initMoveTransform(Transform transform, Point2 offset)
    {
    }

    static void initTransform(Transform transform, int x, int y, int width, int height, boolean flipH, boolean flipV, double angle)
    {
    }

    void drawMoved(ShapeRenderer2 renderer, Point2 offset, Transform transform)
    {
    }

    void drawSized(ShapeRenderer2 renderer, short handle, double[] sizers, double anchor)
    {
    }

    void drawRotated(ShapeRenderer2 renderer, double angle, Transform transform)
    {
    }
}
