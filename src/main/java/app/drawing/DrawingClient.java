package app.drawing;

import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.LongRect;
import app.paint.Point2;
import view.ViewClient;

/**
 * The host a drawing is embedded in. Coordinates here are client coordinates unless a method says
 * it uses view pixels.
 */
public interface DrawingClient extends ViewClient
{
    /**
     * Returns true if the coordinate is contained in the client area
     */
    public boolean isInDrawingClient( int mx,  int my);

    /**
     * Bounds are given as long client coordinates. The anchor to fill is passed in as a.
     */
    public ClientAnchor 
    getClientAnchor( ClientAnchor a,  
        long left,  
        long top, 
         
        long right,  
        long bottom);
        /**
     * Instructs the hosting document to create an anchor for the pasted
     * shape.  These bounds are relative to the client area - not the client rect
     * of the view which hosts the client.  Copy the default
     * to <i>a</i> and return it.
     */
    public ClientAnchor getClientAnchorForEditPaste(ClientAnchor a);
    /**
     * Returns the current client rectangle for display or mouse hit testing purposes
     * @param  r  receives a deep copy of the client region in view pixels
     */
    public void getCurrentRect(LongRect r);
    /**
     * Returns all the valid client-drawable area.
     */
    public void getClientRect(ObjectBounds r);
    /**
     * Returns the clip rect for an embedded drawing while
     * mouse handling
     */
    public void getDrawingClipRect(ObjectBounds r);
    /**
     * Returns the bounds of the whole client, including area not currently visible.
     * @param  r  returns a deep copy of the client bounds in view pixels
     */
    public void getDocBounds(LongRect r);
    /**
     * The same as the LongRect overload, but it fills an ObjectBounds.
     */
    public void getDocBounds(ObjectBounds r);
    /** Returns whether the given coordinates in client coordinates
     * is visible to the user
     * @param  margin  a value in pixels to allow +/- on each edge
     * @param  a  and anchor expressed in client coordinates
     * @param  scrollRatio  the preference to show shape in its entirety
     * @return true if this shape is generally on the screen*/
    public boolean isInView(ClientAnchor a,  int margin,  double scrollRatio);
    /**
     * Returns a set of view pixels which represents the anchor <b>a</b>
     * @param  a  expressed in client coordinates
     * @param RR  returns a deep copy of the Rect in view pixels
     */
    public void getRect(ClientAnchor a, LongRect RR);
    
    /**
     * Rounds the passed point to the contrainted coordinate
     * system imposed by the primary view.
     */
    public void snapToGrid(Point2 point);
    /**
     * Snaps the given rectangle straight
     */
    public void snapToGrid(ObjectBounds rect);
    /**
     * Paints the given textbox with the given legend with content rect
     * given.
     */
    public void paintTextbox(DrawContext dc, Legend h, ObjectBounds orc);
}
