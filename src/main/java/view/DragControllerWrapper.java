package view;

// wrapper class for controller, just overrides the DragSource in this parent controller
public class DragControllerWrapper extends ViewController
{
    public DragControllerWrapper(ViewController controller, PrintableOverlay inner)
    {
        super(controller, inner);
        this.controller = controller;
    }

    public Object getDragSource()
    {
        return controller.getDragSource();
    }

    protected ViewController controller;
}
