/*
 * Builds a solid from a run of points: each pair of neighbouring points becomes one side Section
 * stretched between the bounding box's top and bottom Z, and a separate base Section covers the
 * whole box. set fills the geometry, calculateViewDistance refreshes depths and re-sorts the
 * section list, contains hit-tests and drawPrimary paints the sides. Before set is called,
 * setSectionCount must have sized the section list to at least one fewer than the number of
 * points.
 */
package app.render3d;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ObjectArray;

public class CompositeSolid extends Solid
{
    /**
     * Kept outside the item list, so drawPrimary never draws it and the sort never moves it; it
     * only supplies bounds and the first hit test.
     */
    private Section baseSection = new Section();

    public CompositeSolid()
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

    public void calculateViewDistance(Renderer renderer, short quadrant) {
        baseSection.calculateViewDistance(renderer, quadrant);
        // The solid's bounds come from the base section alone, after it has been recomputed for
        // this quadrant.
        this.bounds = baseSection.bounds;
        int count = getFacetCount();
        for (int i = 0; i < count; ++i) {
            Section section = getSection(i);
            section.calculateViewDistance(renderer, quadrant);
        }

        // Sorting runs once, after every side section has its new view distance.
        items.sort();
    }

    public boolean contains(int x, int y) {
        // A point counts as inside only when the base section and at least one side section both
        // contain it.
        if (baseSection.contains(x, y)) {
            int count = getFacetCount();
            for (int i = 0; i < count; ++i) {
                Section section = getSection(i);
                if (section.contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void drawPrimary(Renderer renderer) {
        int count = getFacetCount();
        for (int i = 0; i < count; ++i) {
            Section sect = getSection(i);
            sect.drawPrimary(renderer);
        }
    }

    public Section getSection(int index) {
        return (Section) items.getObject(index);
    }

    public int getSectionCount() {
        return getFacetCount();
    }

    public short getType() {
        return 6;
    }

    public void setSectionCount(int count) {
        int i, oldCount = getFacetCount();
        if (oldCount != count) {
            // Growing keeps the sections already present; only the new slots get fresh Sections.
            items.setSize(count, true);
            for (i = oldCount; i < count; ++i)
                items.setObject(i, new Section());
        }
    }

    public void set(Renderer renderer, ObjectArray pts, BoundingBox bb) {
        int i, count = pts.getSize();
        float topZ = bb.getMax().z;
        float botZ = bb.getMin().z;
        float xv0 = 0, yv0 = 0;
        for (i = 0; i < count; ++i) {
            Point3 pt = getPoint(pts, i);
            float x = pt.x;
            float y = pt.y;
            // The first point only seeds the previous coordinates: with points A, B, C, section 0
            // spans A to B and section 1 spans B to C.
            if (i > 0) {
                Section section = getSection(i - 1);
                section.set(renderer,
                            xv0, yv0, topZ,
                            x, y, topZ,
                            x, y, topZ,
                            xv0, yv0, topZ,
                            x, y, botZ,
                            xv0, yv0, botZ,
                            xv0, yv0, botZ,
                            x, y, botZ,
                            1.0f, 1.0f,
                            true, false, false);
            }
            xv0 = x;
            yv0 = y;
        }
        baseSection.set(renderer, bb);
    }

    private Point3 getPoint(ObjectArray pts, int i) {
        return (Point3) pts.getObject(i);
    }
}
