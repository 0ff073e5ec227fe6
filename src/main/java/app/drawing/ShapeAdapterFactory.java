package app.drawing;

import app.drawing.ImageFormats.ImageFormat;
import app.paint.ObjectBounds;

import java.nio.ByteBuffer;

/**
 * getShapeAdapter receives the bounds proposed for the shape it binds.
 */
public interface ShapeAdapterFactory
{
    /**
     * Factory for producing a binding for each shape
     */    
    public ShapeOptionsTemplate getShapeAdapter(ShapeImpl taxShape, ObjectBounds proposed);
    /**
     * Creates an image adapter in the default way
     */    
    public ImageAdapter createImageAdapter(ByteBuffer buff, ImageFormat enumFormat);
}
