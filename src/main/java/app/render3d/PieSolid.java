/*
 * Builds and draws a pie-slice solid. set lays out facets in fixed slots: 0 is the bottom, 1 the
 * top, 2 and 3 the flat sides, and 4 onward the curved rim pieces. It then projects them and picks
 * the visible rim pieces at each end of the arc. invert draws the visible faces inside one
 * renderer begin/end pair, copyFacetDevicePolygons takes projected polygons from another pie, and
 * translateFacetDevicePolygons shifts every listed facet. After set, the end facets are references
 * to rim facets; the copy creates new WedgeFacet objects for them when they are missing.
 */
package app.render3d;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import util.MathUtil;

public class PieSolid extends Solid
{
    private Facet leftEndFacet = null;
    private Facet rightEndFacet = null;

    public PieSolid()
    {
    }

    public CopyableContainer newInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }
    
    public void copy(CopySource src, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public void copyFacetDevicePolygons(PieSolid src) {
        super.copyFacetDevicePolygons(src);
        // An end facet is created only when the source has one; when the source lacks it, this pie
        // keeps its own end facet unchanged.
        if (src.leftEndFacet != null) {
            if (leftEndFacet == null) {
                leftEndFacet = createFacet();
            }
            leftEndFacet.copyDevicePolygon(src.leftEndFacet);
        }
        if (src.rightEndFacet != null) {
            if (rightEndFacet == null) {
                rightEndFacet = createFacet();
            }
            rightEndFacet.copyDevicePolygon(src.rightEndFacet);
        }
    }

    public Facet getBottomFacet() { return getFacet(0); }

    public Facet getLeftFacet() { return getFacet(2); }

    public Facet getLeftEndFacet() { return leftEndFacet; }

    public WedgeFacet getWedgeFacet(int index) {
        return (WedgeFacet) items.getObject(index);
    }

    public Facet getRightFacet() { return getFacet(3); }

    public Facet getRightEndFacet() { return rightEndFacet; }

    public Facet getTopFacet() { return getFacet(1); }

    public short getType() { return 4; }

    public void invert(Renderer renderer) {
        int i;
        boolean left, right, top, back, front, drawLeft;
        Facet facet;
        renderer.begin();
        Facet topFacet = getTopFacet();
        Facet leftFacet = getLeftFacet();
        Facet rightFacet = getRightFacet();
        top = topFacet.isViewable();
        left = leftFacet.isViewable();
        right = rightFacet.isViewable();
        back = leftEndFacet != null;
        front = rightEndFacet != null;
        drawLeft = left || right;
        if (top)
            renderer.drawPolygon(topFacet.getPolygon());
        if (left) {
            renderer.drawFront(leftFacet.getPolygon());
            renderer.drawBack(leftFacet.getPolygon());
        }
        // The left end piece is drawn as a side unless the left face is visible and shares its
        // edge, tested as end vertex 0 equal to left vertex 1.
        if (back && (!left || !leftEndFacet.getVertex(0).equals(leftFacet.getVertex(1))))
            renderer.drawSide(leftEndFacet.getPolygon());
        if (right) {
            renderer.drawFront(rightFacet.getPolygon());
            renderer.drawSide(rightFacet.getPolygon());
        }
        if (front && (!right || !rightEndFacet.getVertex(1).equals(rightFacet.getVertex(0))))
            renderer.drawBack(rightEndFacet.getPolygon());
        // Runs after both end checks, whenever either flat face is visible.
        if (drawLeft)
            renderer.drawSide(leftFacet.getPolygon());

        for (i = firstEndFacetIndex(); i < getFacetCount(); ++i) {
            facet = getFacet(i);
            if (facet.isViewable()) {
                renderer.drawFront(facet.getPolygon());
            }
        }
        renderer.end();
    }

    public void set(Renderer renderer, float minX, float maxX,
        float minY, float maxY,
        float minZ, float maxZ,
        double startAngle, double sweepAngle, float ratio, int stepAngle) {
        int i, s, sc;
        float stepSweep;
        // Counts the vertices for the top and bottom: s starts at 2 and adds one per step below
        // the sweep. With sweep 90 and step 30 the loop passes 0, 30 and 60, giving s = 5: a
        // centre plus four rim points.
        for (s = 2, stepSweep = 0; stepSweep < sweepAngle; stepSweep += stepAngle) {
            s++;
        }
        float midX = (minX + maxX) / 2;
        float midZ = (minZ + maxZ) / 2;
        float dx = Math.abs(maxX - minX) / 2;
        float dz = Math.abs(maxZ - minZ) / 2;
        // Four fixed facets plus s - 2 curved ones; a sweep of zero or less leaves s = 2, so there
        // are no curved facets and faceted is false.
        setFacetCount(s + 2);
        Facet topFacet = getTopFacet();
        Facet bottomFacet = getBottomFacet();
        topFacet.setVertexCount(s);
        bottomFacet.setVertexCount(s);
        topFacet.setVertex(0, midX, maxY, midZ);
        bottomFacet.setVertex(0, midX, minY, midZ);
        float x, y, xx, yy, x0, y0;
        double ang, step;
        sc = getFacetCount();
        boolean faceted = sc > 4;
        for (i = 1; i < s; ++i) {
            // Because s - 2 whole steps reach or pass the sweep, the clamp puts the last rim point
            // exactly at the sweep end; with step 30 and sweep 80, the steps run 0, 30, 60, 80.
            step = Math.min((i - 1) * stepAngle, sweepAngle);
            // The top rim runs from the sweep end back to the start, while the bottom rim below
            // runs forward from the start.
            ang = startAngle + sweepAngle - step;
            xx = (float) MathUtil.cos(ang) * dx;
            yy = (float) MathUtil.sin(ang) * dz;
            // Top rim points are pulled toward the centre by ratio, while x0 and y0 keep the full
            // radius for the lower edge of the curved facets; the second value of each pair is
            // written as Z.
            x = midX + xx * ratio;
            y = midZ + yy * ratio;
            x0 = midX + xx;
            y0 = midZ + yy;
            topFacet.setVertex(i, x, maxY, y);

            ang = startAngle + step;
            xx = midX + (float) MathUtil.cos(ang) * dx;
            yy = midZ + (float) MathUtil.sin(ang) * dz;
            bottomFacet.setVertex(i, xx, minY, yy);

            if (faceted) {
                // Rim point i closes curved facet 4 + i - 2 with vertices 1 and 2 and opens the
                // next facet with vertices 0 and 3; with s = 5, points 1 to 4 build facets 4, 5
                // and 6, and the last point opens none.
                if (i == 1) {
                    Facet facet = getFacet(4);
                    facet.setVertex(0, x0, minY, y0);
                    facet.setVertex(3, x, maxY, y);
                }
                else {
                    Facet facet = getFacet(4 + (i - 2));
                    facet.setVertex(1, x0, minY, y0);
                    facet.setVertex(2, x, maxY, y);
                    if (i < s - 1) {
                        Facet facet3 = getFacet(4 + (i - 1));
                        facet3.setVertex(0, x0, minY, y0);
                        facet3.setVertex(3, x, maxY, y);
                    }
                }
            }
        }
        // Top vertex 1 and the bottom's last vertex both lie at the sweep end, and bottom vertex 1
        // and the top's last vertex lie at the start, so the left face closes the end side and the
        // right face closes the start side.
        Point3 p01 = topFacet.getFirstVertex(), p02 = topFacet.getVertex(1);
        Point3 p03 = topFacet.getLastVertex();
        Point3 p11 = bottomFacet.getFirstVertex(), p12 = bottomFacet.getVertex(1);
        Point3 p13 = bottomFacet.getLastVertex();
        Facet left = getLeftFacet();
        left.setVertex(0, p11);
        left.setVertex(1, p13);
        left.setVertex(2, p02);
        left.setVertex(3, p01);
        Facet right = getRightFacet();
        right.setVertex(0, p12);
        right.setVertex(1, p11);
        right.setVertex(2, p01);
        right.setVertex(3, p03);
        // Projection runs before the end facets are chosen.
        toDevice(renderer);
        updateEndFacets();
    }

    public void translateFacetDevicePolygons(int dx, int dy) {
        int count = getFacetCount();
        for (int i = 0; i < count; ++i) {
            Facet facet = getFacet(i);
            facet.translatePolygon(dx, dy);
        }
    }

    Facet createFacet()
    { return new WedgeFacet(this); }

    /**
     * Scans rim facets in order. leftEndFacet is reset at the start of each visible run, and
     * rightEndFacet is set where a hidden facet breaks a run; if no run was broken, it falls back
     * to the last visible facet. Visible, visible, hidden gives facets 4 and 5; all hidden leaves
     * both null.
     */
    private void updateEndFacets() {
        Facet last = null, facet;
        leftEndFacet = null;
        rightEndFacet = null;
        int i0 = firstEndFacetIndex();
        for (int i = i0; i < getFacetCount(); ++i) {
            facet = getFacet(i);
            if (facet.isViewable()) {
                if (last == null)
                    leftEndFacet = facet;
                last = facet;
            }
            else { // ! Viewable
                if (last != null)
                    rightEndFacet = last;
                last = null;
            }
        }
        if (leftEndFacet != null && rightEndFacet == null)
            rightEndFacet = last;
    }

    private int firstEndFacetIndex() { return 4; }
}
