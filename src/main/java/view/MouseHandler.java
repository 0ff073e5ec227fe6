/*
 * Base mouse hit handler bound to one ViewController. By default it never hits and draws no
 * inversion. It reads the mouse position and modifier keys from the controller's adapter on every
 * call, and holds a cursor id that subclasses may change while hit testing.
 */
package view;

import app.listener.ContextHolder;
import app.paint.DrawContext;

public class MouseHandler implements Selectable
{
    /**
     * Subclasses override this; the default false means a plain MouseHandler is never chosen by a
     * hit search.
     */
    public boolean hit()
    {
        return false;
    }

    public void invert(DrawContext DC)
    {
    }

    public void offsetInvert(int x, int y)
    {
    }

    public int getX()
    {
        // Nothing is stored here; each call asks the controller's adapter, so the value follows
        // whatever the adapter currently reports.
        return controller.adapter.getMouseX();
    }

    public int getY()
    {
        return controller.adapter.getMouseY();
    }

    public ViewController getController()
    {
        return controller;
    }

    public ComponentView getView()
    {
        return controller.getView();
    }

    public short getCursor()
    {
        return cursor;
    }

    public MouseHandler(ViewController controller, short c, boolean invertOnHit)
    {
        // Shorthand for the full constructor with no context, so context stays null.
        this(controller, c, invertOnHit, null);
    }

    public MouseHandler(ViewController controller, short c, boolean invertOnHit, ContextHolder.EContext context)
    {
        this.controller = controller;
        this.cursor = c;
        toggle = invertOnHit;
        // The toggle state starts out matching whether inversion on hit was requested.
        toggleState = toggle;
        this.context = context;
    }

    public boolean isPopupTrigger()
    {
        return controller.adapter.isPopupTrigger();
    }

    public void setCursor(short cursor)
    {
        this.cursor = cursor;
    }
    
    public boolean isControlDown()
    {
        return controller.adapter.isControlDown();
    }
    
    public boolean isShiftDown()
    {
        return controller.adapter.isShiftDown();
    }

    protected short cursor;
    protected ViewController controller;
    protected boolean toggle;
    protected boolean toggleState;
    protected ContextHolder.EContext context;
}
