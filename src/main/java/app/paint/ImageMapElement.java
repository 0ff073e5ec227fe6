/*
 * Represents one element of an image map on top of SparseArray, tagged with an element type that
 * the constructors and setType assign. Shared constants name the element kinds map, coords and
 * point, and the attribute kinds url, name, index, value, x and y. Coordinates pairs a polygon
 * with a coords string and can scale its points.
 */
package app.paint;

import app.binary.SparseArray;
import app.binary.EnumType;

public class ImageMapElement extends SparseArray {

    private EElementType elementType;

    /**
     * The no-argument form creates a map element.
     */
    public ImageMapElement()
    {
        this(eMapElement);
    }

    public static final EElementType eMapElement = new EElementType("map");
    public static final EElementType eCoordsElement = new EElementType(
            "coords");
    public static final EElementType ePointElement = new EElementType("point");
    public static final EAttributeType eURLAttribute = new EAttributeType(
            "url");
    public static final EAttributeType eNameAttribute = new EAttributeType(
            "name");
    public static final EAttributeType eIndexAttribute = new EAttributeType(
            "index");
    public static final EAttributeType eValueAttribute = new EAttributeType(
            "value");
    public static final EAttributeType eXAttribute = new EAttributeType("x");
    public static final EAttributeType eYAttribute = new EAttributeType("y");


    public ImageMapElement(EElementType elementType)
    {
        // The superclass receives ImageMapElement.class rather than this object's runtime class.
        super(ImageMapElement.class);
        setType(elementType);
    }

    public void setType(EElementType elementType)
    {
        this.elementType = elementType;
    }

    /**
     * Coordinates is a non-static inner class, so each instance needs an enclosing
     * ImageMapElement.
     */
    public class Coordinates extends Polygon {

        public Coordinates()
        {

        }
        private String coords;

        private String getCoords()
        {
            return coords;
        }

        private void setCoords(String coords)
        {
            this.coords = coords;
        }

        // Scales every point by the given horizontal and vertical factors.
        private void scale(double scaleX, double scaleY)
        {
            // Only the first npoints entries are scaled. Each product is rounded by
            // DrawContext.round and written back in place.
            for (int i = 0; i < npoints; i++) {
                xpoints[i] = DrawContext.round(scaleX * xpoints[i]);
                ypoints[i] = DrawContext.round(scaleY * ypoints[i]);
            }
        }

    }

    public static class EElementType  extends EnumType {

        private String name;

        public EElementType(String name)
        {   this.name = name; }
    }
    public static class EAttributeType extends EnumType  {
        private String name;

        public EAttributeType(String name)
        {
            this.name = name;
        }
    }
}
