package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.Guid;
import app.paint.Brush;

/**
 * Fill properties read from a PropertyBag, including an optional texture picture shared through a
 * DataTransferable.
 */
public class FillFormat extends Brush
        implements ControlSource
{
    // Reference to the Canvas which created this object
    DrawingPane2 drawingView;
    // Reference to the drawing group this object is associated with
    DrawingMarker marker;

    int fillType ;
    int fillColor;
    double fillOpacity;

    boolean filled;
    int backColor;
    double backOpacity;

    double offsetX;
    int tileMode;
    double offsetY;
    double scaleX;
    double rotation;
    double scaleY;
    PictureBlob pictureBlob;


    /**
     * Internal method to create a new instance of an <code>CopyableContainer</code>
     * during cloning.
     *
     * @return a new copyable container of the same type
     */
    public CopyableContainer newInstance( CopyInfo __ )
    { return new FillFormat(); }

    /**
     * Copies from the given generic FillFormat object to this FillFormat Object.
     *
     * @param bcv_ the generic <code>CopySource</code>.
     */

    public void copy( CopySource bcv_, CopyInfo info_ )
    { copy((FillFormat)bcv_); }

    public void copy( FillFormat fc )
    {
        drawingView = fc.drawingView;
        marker = fc.marker;

        fillType = fc.fillType;
        fillColor = fc.fillColor;
        fillOpacity = fc.fillOpacity;

        filled = fc.filled;
        backColor = fc.backColor;
        backOpacity = fc.backOpacity;

        offsetX = fc.offsetX;
        tileMode = fc.tileMode;
        offsetY = fc.offsetY;
        scaleX = fc.scaleX;
        rotation = fc.rotation;
        scaleY = fc.scaleY;
        pictureBlob = fc.pictureBlob;
    }


    public void set( DrawingPane2 dm , PropertyBag rc )
    {
        drawingView = dm;
        // marker must be set before readProperties, which uses it to reach the image table and the
        // texture registry.
        marker = drawingView.dg;
        readProperties(rc);
    }

    public void set( DrawingMarker ds , PropertyBag rc )
    {
        // client(), textureRegistry() and the blip lookup cast marker to DrawingGroup, so they
        // need ds to be one.
        drawingView = null;
        marker = ds;
        readProperties(rc);
    }

    /**
     * Used to determine if the fill type value read is valid. Only solid (0) and
     * pattern (1) are supported. Any other value is recorded as solid.
     *
     * @param value_ fill type extracted from the PropertyBag
     * @return boolean
     */
    private static boolean isValidFillType( int value_ )
    {
        switch( value_ ) {
            case 0:
            case 1:
                return true;

            default:
                return false;
        }
    }

    private void readProperties( PropertyBag rc )
    {

        fillType = rc.getInt((short)384);

        // Any type other than 0 or 1, including 2, which isTexture tests for, is stored as solid.
        if( !isValidFillType(fillType) )
            fillType = 0;

        fillColor = rc.getInt((short)385);
        fillOpacity = rc.getDouble((short)386);
        filled = rc.getBool((short)443);

        backColor = rc.getInt((short)387);
        backOpacity = rc.getDouble((short)388);
        offsetX = rc.getDouble((short)395);
        tileMode = rc.getInt((short)396);
        offsetY = rc.getDouble((short)400);
        scaleX = rc.getDouble((short)397);
        scaleY = rc.getDouble((short)399);
        rotation = rc.getDouble((short)398);

        if( rc.isComplexValue((short)390) ) {
            byte[] imagedata = rc.getByteBufferDirect((short)390).array();
            // Data shorter than 25 bytes is skipped, and pictureBlob keeps its previous value.
            if( imagedata.length >= 25 ) {
                // The key is read from offset 8 of the header; a texture already registered under
                // it is reused instead of copying the data again.
                Guid imagekey = new Guid(imagedata,8);
                if( ( pictureBlob = textureRegistry().getTexture(imagekey)) == null ) {
                    // the image file data follows a 25 byte header
                    byte[] imagefiledata = new byte[imagedata.length - 25];
                    System.arraycopy(imagedata,25,imagefiledata,0,imagefiledata.length);

                    pictureBlob = new PictureBlob(rc.getString((short)391), imagefiledata, imagekey, 255);
                    textureRegistry().addTexture(pictureBlob);
                }
            }
        } else if( rc.isBlipIDValue((short)390) ) {
            // Blip ids are 1-based, so id 1 is table entry 0.
            pictureBlob = ( (DrawingGroup)marker ).m_imageTable.getImage(rc.getInt((short)390) - 1).getTexture();
        }
    }


    /**
     * Alpha is opacity times 255, truncated and shifted into the top byte: 1.0 gives 255 and 0.25
     * gives 63.
     */
    public final int msofillColorAsRGBA( )
    { return
            (int) ( fillOpacity * 255.0 ) << 24 |
                    ShapeUtils.getRGB(client(), fillColor, 16777215); }

    public final int msofillBackColorAsRGBA( )
    { return (int) ( backOpacity * 255.0 ) << 24 |
            ShapeUtils.getRGB(client(), backColor, 16777215); }

    /**
     * Returns whether the shape is filled.
     */
    public final boolean msofFilled( )
    { return filled; }

    /**
     * whether this fill is solid.
     */
    public boolean isSolid( )
    { return fillType == 0; }

    /**
     * whether this is a pattern fill
     */
    public boolean isPattern( )
    { return fillType == 1; }

    public boolean isTexture( )
    { return fillType == 2; }

    /**
     * @return true if no fill should be used
     */
    public boolean isHollow( )
    { return !msofFilled(); }




    /**
     * Sets this fill to a solid fill
     */
    public void setSolid( )
    { fillType = 0; return; }



    /**
     * Swaps the fill colors
     */
    public void invert( )
    {
        // Only the color values are swapped; the opacities stay with their slots.
        int i = fillColor;
        fillColor = backColor;
        backColor = i;
    }


    protected final ClipboardSource client( )
    { return ((DrawingGroup)marker).m_client; }

    protected final DataTransferable textureRegistry( )
    { return DataTransferable.forContext(( (DrawingGroup)marker ).getGroup()); }




    public int getFillColor( )
    { return msofillColorAsRGBA(); }

    /**
     * Gets the color of the pattern
     *
     * @return RGBA of the back color
     */
    public int getPatternColor( )
    { return msofillBackColorAsRGBA(); }

    /**
     * Returns true if a gradient should be used
     */
    public boolean isGradient( )
    { return false; }

    /**
     * Queries if the pattern is one of the named patterns.
     *
     * @return always false for this fill.
     */
    public boolean isNamedTexture( )
    { return false; }

    /**
     * Returns true only when the stored value changed; an equal value leaves it as is.
     */
    public boolean setFillColor( int rgb )
    {
        if( this.fillColor == rgb )
            return false;

        this.fillColor = rgb;
        return true;
    }

    public boolean setPatternColor( int rgb )
    {
        if( this.backColor == rgb )
            return false;

        this.backColor = rgb;
        return true;
    }

}
