package app.drawing;

import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SharedCopyable;
import app.paint.Palette;

/**
 * Collects the properties of shapes and applies them to shapes.
 */
public class ShapeTreeWalker extends SharedCopyable implements DrawingGroupHolder,
        ShapeFormat {
    /**
     * Creates a walker for shapes of the given drawing group.
     *
     * @param ddm the DrawingGroup owning the shapes
     */
    public ShapeTreeWalker( DrawingGroup ddm ) {
        drawingGroup = ddm;
    }

    //------------ DATA
// the DrawingGroup that owns the shapes.
    DrawingGroup drawingGroup;
    /**
     * internal fill properties.
     */
    FillFormat2 fillFormat = new FillFormat2(this);
    /**
     * internal line properties.
     */
    LineFormat3 lineFormat = new LineFormat3(this);
    /**
     * internal placement properties.
     */
    ScalableShape scalable = new ScalableShape(this);
    /**
     * internal picture properties.
     */
    CropProperties cropping = new CropProperties(this);
    /**
     * internal text box properties.
     */
    MarginedShape margined = new MarginedShape(this);


    /**
     * Returns the FillFormatSpec of the collected shapes.
     */
    public FillFormatSpec fill() {
        return fillFormat;
    }


    /**
     * Retrieves the properties of the given shape. If the shape
     * is a group, the properties of all shapes contained within the group
     * are also extracted.
     */
    public void get( ShapeImpl b ) {
        // Nested groups recurse, so the properties of every leaf shape are collected; the group
        // itself contributes only its placement.
        if( b.isGroup() ) {
            // for every shape within the group
            GroupShapeImpl g = (GroupShapeImpl)b;
            int numobj = g.getShapeCount();
            // Children are visited from last to first.
            while( numobj-- > 0 ) {
                // get the properties of the shape
                get(g.getShapeImpl(numobj));
            }
            scalable.get(b); // get the pos/size/rotation properties of the group
        } else { // get properties of non-grouped shape
            fillFormat.get(b);
            lineFormat.get(b);
            scalable.get(b);
            cropping.get(b);
            margined.get(b);
        }
        // Every visited shape is invalidated, including each child and the group itself.
        b.invalidate();
        return;
    }

    /**
     * Retrieves the properties of all shapes of a ShapeRange.
     *
     * @param sobjcont the ShapeRange containing a collection of shapes.
     */
    void getAllShapes( ShapeRange sobjcont ) {
        // Walks the range from the last shape down to index 0; an empty range does nothing.
        for( int i = sobjcont.getSize(); i-->0; )
            get(sobjcont.shapes[i]);
    }


    /**
     * Returns the LineFormat2 of the collected shapes.
     */
    public LineFormat2 line() {
        return lineFormat;
    }

    /**
     * Returns the PictureCrop of the collected shapes.
     */
    public PictureCrop picture() {
        return cropping;
    }

    /**
     * Returns the ShapeSizeProperties of the collected shapes.
     */
    public ShapeSizeProperties placement() {
        return scalable;
    }

    /**
     * Returns the MarginProperties of the collected shapes.
     */
    public MarginProperties textbox() {
        return margined;
    }

    /**
     * Applies the collected properties to the given shape. If the
     * given shape is a group, its placement is set and its child shapes are handled.
     *
     * @param b the shape whose properties are to be assigned.
     */
    public void put( ShapeImpl b )
            throws LocalizedException {
        // A group applies its own placement first, then the last child is put and the remaining
        // children are added in reverse order.
        if( b.isGroup() ) { // set grouped ShapeObject
            GroupShapeImpl g = (GroupShapeImpl)b;
            int numobj = g.getShapeCount();
            scalable.put(b); // set the placement of the group
            // The group needs at least one child; with none this reads index -1.
            put(g.getShapeImpl(--numobj)); // put to the last child shape
            while( numobj-- > 0 ) {
                // add the rest of the shapes
                add(g.getShapeImpl(numobj));
            }
        } else { // set non-group ShapeObject
            fillFormat.put(b); // set fill properties
            lineFormat.put(b); // set line properties
            scalable.put(b); // set the pos/rotation/scale/flip values
            cropping.put(b); // set picture-related properties.
            margined.put(b); // set textrect-related properties.
        }
        return;
    }

    /**
     * Adds the properties of the given shape to the collected properties.
     *
     * @param b the shape to be added
     */
    public void add( ShapeImpl b )
            throws LocalizedException {
        // Each property set is handled in the same order as in put.
        fillFormat.add(b);
        lineFormat.add(b);
        scalable.add(b);
        cropping.add(b);
        margined.add(b);
        return;
    }

    /**
     * Puts to the last shape of a ShapeRange and adds the rest of its shapes.
     *
     * @param sobjcont the ShapeRange containing a collection of shapes.
     */
    void putAllShapes( ShapeRange sobjcont )
            throws LocalizedException {
        // The range must hold at least one shape: put goes to the last one at index size - 1, and
        // add handles the rest down to 0.
        int numobj = sobjcont.getSize();
        put(sobjcont.shapes[--numobj]);
        while( numobj-- > 0 )
            add(sobjcont.shapes[numobj]);
    }


    public LockGroup getGroup() {
        return drawingGroup.getGroup();
    }

    public Palette getPalette() {
        return drawingGroup.m_client.getPalette();
    }

    public DrawingGroup getDrawingGroup() {
        return drawingGroup;
    }
}
