/*
 * A facet of a pie solid that stores a depth value for sorting and draws itself differently when
 * it is a curved rim piece. calculateViewDistance picks one of several rules by index, and
 * drawPrimary adds outline and end-side drawing for curved pieces whose pen is non-null.
 */
package app.render3d;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.LineFormat;
import app.paint.Polygon;

public class WedgeFacet extends Facet implements DepthSortable
{
    private float viewDistance;


    WedgeFacet(Solid solid) { this(solid, 4); }

    WedgeFacet(Solid solid, int vertexCount)
    {
        super(solid, vertexCount);
    }

    public CopyableContainer newInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public void copy(CopySource src, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public void calculateViewDistance(Renderer renderer, int index) {
        // p0 is 1 only for index 0 or below, so the default case then skips vertex 0; indexes 1 to
        // 3 never use it.
        int i, p0 = index < 2 ? 1 : 0, count;
        switch (index) {
        case 1:
            // Index 1 gets a fixed huge negative distance that sorts below any vertex distance;
            // indexes 2 and 3 take one vertex each, and every other index takes the smallest
            // distance over its vertices.
            viewDistance = -3.402823E38F;
            break;
        case 2:
            viewDistance = renderer.viewDistance(getVertex(2));
            break;
        case 3:
            viewDistance = renderer.viewDistance(getVertex(3));
            break;
        default:
            i = p0 != 0 ? 1 : 0;
            count = getVertexCount();
            // Starts huge so Math.min keeps the nearest vertex; if no vertices are left to read,
            // it stays at this value.
            viewDistance = 3.402823E38F;
            for (; i < count; ++i) {
                viewDistance = Math.min(viewDistance, renderer.viewDistance(getVertex(i)));
            }
            break;
        }
    }

    public void drawPrimary(Renderer renderer) {
        renderer.drawItem(solid.item);
        LineFormat pen = solid.item.getPen();
        // Only curved pieces, meaning none of the solid's top, bottom, left or right facets, with
        // a non-null pen take this longer path, and its cast requires the owner to be a PieSolid.
        if (isCurvedFacet() && !pen.isNull()) {
            renderer.beginFacet();
            renderer.drawFacet(this);
            solid.item.drawSelf(renderer);
            Polygon poly = getPolygon();
            renderer.outline(poly);
            renderer.drawFront(poly);
            PieSolid pieSolid = (PieSolid) solid;
            // Identity checks: the left end piece is drawn as a side and the right end piece as a
            // back.
            boolean left = this == pieSolid.getLeftEndFacet();
            boolean right = this == pieSolid.getRightEndFacet();
            if (left)
                renderer.drawSide(poly);
            if (right)
                renderer.drawBack(poly);
        }
        else
            renderer.drawFacet(this);
    }

    public void drawSecondary(Renderer renderer)
    {
    }

    public Solid getSolid() { return solid; }

    public float getViewDistance() {
        return viewDistance;
    }

    private boolean isCurvedFacet() {
        return this != solid.getTopFacet() &&
            this != solid.getBottomFacet() &&
            this != solid.getRightFacet() &&
            this != solid.getLeftFacet();
    }
}
