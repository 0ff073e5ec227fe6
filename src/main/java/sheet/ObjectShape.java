package sheet;

import app.drawing.ContainerShape;
import app.drawing.DrawingPane;
import app.drawing.GroupView;
import app.drawing.ShapeImpl;
import app.drawing.ShapeView;
import app.paint.Point2;
import view.AbstractComponent;
import view.ComponentView;
import view.ViewController;

/**
 * For each object in the worksheet there is a 'ObjectShape' which draws and
 * controls that object.
 */
public class ObjectShape extends ShapeView implements ControlTypes {
    
    
    public BookView2 m_ssView;
    public AbstractComponent m_adapter;
    public ComponentView m_view;
    public ViewController m_controller;
    
    // Typed model, set in init
    public SheetObject m_fc;

    /**
     * Create the view for a shape
     */
    public ObjectShape(BookView2 ssView, AbstractComponent adapter) {
        super();

        m_ssView = ssView;
        m_adapter = adapter;
    }

    /**
     * Hit position on a shape
     * 
     * @param x X to test
     * @param y Y to test
     * @return (hit)
     */
    @Override
    public boolean hit(int x, int y) {
        // Shapes inside a group are tested in their own coordinates, so the point is transformed
        // first. Then a quick outer-bounds check runs before the adapter's finer test, which is
        // relative to the bounds' top-left.
        if (!getShape().isTopLevel()) {
            Point2 pts = transformPoint(x, y);

            x = pts.x;
            y = pts.y;
        }

        // Outside outer bounds
        if (!getRC().contains(x, y))
            return false;

        // Check against inner bounds
        return getShapeAdapter().hit(x - getRC().left, y - getRC().top, true);
    }

    /**
     * Initialise the Shape view
     * 
     * @param p Drawing object to link with this view
     * @param call
     * @param aux Drawing pane
     * @param b Group view
     */
    @Override
    public void init(ShapeImpl p, boolean call, DrawingPane aux, GroupView b) {
        super.init(p, call, aux, b);

        // p must be a SheetObject, and the view and controller are chosen from its m_eControl.
        m_fc = (SheetObject) p;

        m_view = createView(m_fc);
        m_controller = createController(m_fc);
        // Share the undo adapter of the painter's controller
        m_controller.setUndoAdapter(getPainter().m_view.getController().getUndoAdapter());
    }

    /**
     * Unlink view
     */
    @Override
    public void uninit() {
        // The base unlinks first, then the view is destroyed.
        super.uninit();
        m_view.destroy();
    }

    public ContainerShape.Adapter getAdapter() {
        return (ContainerShape.Adapter) m_adapter;
    }

    /**
     * @return The client of the adapter
     */
    public ViewComponentFactory getClientAdapter() {
        // Requires the adapter to be a ContainerShape.Adapter whose client is a
        // ViewComponentFactory. Otherwise the casts throw.
        return (ViewComponentFactory) getAdapter().getClient();
    }

    
    /**
     * Get the controller
     * 
     * @return Controller of this object
     */
    @Override
    public ViewController getController() {
        return m_controller;
    }

    
    
    public ComponentView getView() {
        return m_view;
    }

    
    
    
    ViewController createController(SheetObject fc) {
        switch (fc.m_eControl) {
        default:
            return null;
        }
    }

    ComponentView createView(SheetObject fc) {
        switch (fc.m_eControl) {
        default:
            return null;
        }
    }
    
}
