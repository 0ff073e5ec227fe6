package app.render3d;

import app.binary.ChartData;
import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.LineFormat;

/**
 * A body of a 3-D chart, made of parts (facets or sections) that are drawn in order of depth.
 */
public abstract class Solid extends ChartData {

    /**
     * The chart element a solid shows, which gives its pen and draws its own marks.
     */
    public interface Item {
        public LineFormat getPen();

        public void drawSelf(Renderer renderer);
    }

    public Item item;
    protected Bounds bounds = new Bounds();
    protected SparseArray items = new SparseArray(DepthSortable.class);

    public int getFacetCount() {
        return items.getSize();
    }

    public Facet getFacet(int index) {
        return (Facet)items.getObject(index);
    }

    /**
     * Keeps the existing facets and creates the new ones.
     */
    public void setFacetCount(int count) {
        int oldCount = getFacetCount();
        items.setSize(count, true);
        for (int i = oldCount; i < count; i++)
            items.setObject(i, createFacet());
    }

    Facet createFacet() {
        return new WedgeFacet(this);
    }

    public Facet getTopFacet() {
        return null;
    }

    public Facet getBottomFacet() {
        return null;
    }

    public Facet getLeftFacet() {
        return null;
    }

    public Facet getRightFacet() {
        return null;
    }

    /**
     * Maps every facet to the device; the bounds take in all their polygons.
     */
    public void toDevice(Renderer renderer) {
        bounds.clear();
        for (int i = 0; i < getFacetCount(); i++) {
            Facet facet = getFacet(i);
            facet.toDevice(renderer);
            bounds.add(facet.getPolygon().getBounds());
        }
    }

    public void copyFacetDevicePolygons(Solid src) {
        for (int i = 0; i < getFacetCount(); i++)
            getFacet(i).copyDevicePolygon(src.getFacet(i));
    }
}
