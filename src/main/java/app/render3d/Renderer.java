package app.render3d;

import app.paint.Point2;
import app.paint.Polygon;

/**
 * What draws solids: it maps points to the device and paints their facets. No renderer is part
 * of the library; a host that draws 3-D charts supplies one.
 */
public interface Renderer {
    public void begin();

    public void end();

    public void beginFacet();

    public void drawFacet(Facet facet);

    public void drawItem(Solid.Item item);

    public void drawPolygon(Polygon polygon);

    public void drawFront(Polygon polygon);

    public void drawBack(Polygon polygon);

    public void drawSide(Polygon polygon);

    public void outline(Polygon polygon);

    /**
     * The device position of pt.
     */
    public void toDevice(Point3 pt, Point2 device);

    /**
     * The depth of pt, by which parts are sorted for drawing.
     */
    public float viewDistance(Point3 pt);
}
