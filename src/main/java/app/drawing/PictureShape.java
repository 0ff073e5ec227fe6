/*
 * Implements a picture shape whose image lives in an image table shared through the sheet,
 * referenced by a blip property holding the table index plus one. Four crop fractions are stored
 * as doubles, and calculateNoCropRect turns them into the larger rectangle of the whole image for
 * rendering. loadImage accepts only JPG, DIB and PNG. Any image stored through setImage resizes a
 * zero-size anchor to the picture's pixel size. getDefault replaces four ShapeImpl defaults with
 * precomputed flag values, and the API inner class wraps getImage in the shape lock.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.FileRecoverable;
import app.paint.LongSize;
import app.paint.ObjectBounds;
import drawing.resources.DrawingResources;

import java.io.InputStream;

public class PictureShape extends ShapeImpl
{
    /**
     * Each default is built with setFlag. getDefault returns these in place of the ShapeImpl
     * default.
     */
    private static final int defaultFlags = setFlag((short)120,0);
        private static final int defaultSize = setFlag((short)447,setFlag((short)445,setFlag((short)444,0)));
        private static final int defaultRotation = setFlag((short)510,setFlag((short)509,0));
        private static final int bottom = setFlag((short)827,0);
        
            /**
             * @see ShapeImpl#sharedNewInstance(CopyInfo)
             */
            protected CopyableContainer sharedNewInstance( 
                CopyInfo info)
            {
                // Copies go through the protected copy constructor. sharedCopy then fills in the
                // image.
                return new PictureShape(this,info);
            }
        
            /**
             * @see ShapeImpl#sharedCopy(CopySource, CopyInfo)
             */
            protected void sharedCopy( CopySource src,  
                CopyInfo info)
            {
                super.sharedCopy(src, info);
                
                PictureShape ps = (PictureShape)src;
                // The source's Picture is registered again through storeImage, so the copy gets
                // its own blip value from this shape's image table rather than a copy of the
                // source's number.
                if (ps.hasImage())
                    storeImage(ps.getImageObj());
            }
        
            /**
             * Calculates the full size of the image within the adjustable area
             * 
             * @param adjRect
             * @param fullRect
             * @return true if the image is cropped
             */
            public boolean calculateNoCropRect(ObjectBounds adjRect, ObjectBounds fullRect)
            {
                double bottom = getCropBottom();
                double left = getCropLeft();
                double right = getCropRight();
                double top = getCropTop();
                
                // Divides by the uncropped share. With a width of 80 and left and right crops of
                // 0.1 each, the full width is 80 / 0.8 = 100. The left edge then moves out by 10
                // and the right edge by 10. Height uses top and bottom the same way.
                long nFullImageWidth = (int) (adjRect.getWidth()
                        / (1.0 - (left + right)));
                
                long nFullImageHeight = (int) (adjRect.getHeight()
                        / (1.0 - (top + bottom)));
                
                int nNewLeft = adjRect.left - (int) (left * nFullImageWidth);
                int nNewRight = adjRect.right + (int) (right * nFullImageWidth);
                int nNewTop = adjRect.top - (int) (top * nFullImageHeight);
                int nNewBottom = adjRect.bottom + (int) (bottom * nFullImageHeight);
                
                fullRect.left = nNewLeft;
                fullRect.right = nNewRight;
                fullRect.top = nNewTop;
                fullRect.bottom = nNewBottom;
                
                // With all crops at zero, fullRect equals adjRect and the result is false, so the
                // renderer draws straight into the rectangle.
                return !adjRect.equals(fullRect);
            }
        
            public final double getCropBottom()
            {
                return getDouble((short)257);
            }
        
            public final double getCropLeft()
            {
                return getDouble((short)258);
            }
        
            public final double getCropRight()
            {
                return getDouble((short)259);
            }
        
            public final double getCropTop()
            {
                return getDouble((short)256);
            }
        
            public Picture getImageObj()
            {
                // The stored blip value is one above the table index, so a value of 5 reads slot
                // 4. The result is null when the property holds no valid blip.
                if (isBlipIDValue((short)260))
                    return getImageTable().getImage(getInt((short)260) - 1);
                else
                    return null;
            }
        
            public boolean hasImage()
            {
                return isBlipIDValue((short)260);
            }
        
            public byte[] getImage()
            {
                Picture pic = getImageObj();
                // Returns null rather than failing when the shape has no image.
                return pic != null ? pic.getImageArray() : null;
            }
        
            public void getOriginalSizePixels( LongSize size)
            {
                if (hasImage()) {
                    Picture pic = getImageObj();
                    size.cx = pic.width;
                    size.cy = pic.height;
                } else {
                    // Falls back to 1 by 1 without an image, so callers such as toOriginalSize
                    // never get a zero size. getOriginalSizeEMUs does the same.
                    size.cy = 1;
                    size.cx = 1;
                }
            }
        
            public void getOriginalSizeEMUs( LongSize size)
            {
                if (hasImage()) {
                    Picture pic = getImageObj();
                    size.cx = pic.emuWidth;
                    size.cy = pic.emuHeight;
                } else {
                    size.cy = 1;
                    size.cx = 1;
                }
            }
        
            public final ImageList getImageTable()
            {
                // The table is reached through the sheet's m_dgg rather than stored on the shape.
                return m_dg.m_dgg.m_imageTable;
            }
            
        
            public void initFromOldObj( byte[] bytes)
            {
                // Builds the Picture with the flag set to true and stores it without the format
                // check or resizing done by loadImage.
                Picture p = new Picture(bytes,true);
                storeImage(p);
            }
        
            public void initFromOldObj( InputStream is)
            {
                // Reads the whole stream into bytes through the sheet and then uses the byte-array
                // overload.
                byte[] bFile = m_dg.readStreamBytes(is);
                initFromOldObj(bFile);
            }
            
            /**
             * Unlike the base class, a picture assigns no starting properties.
             */
            public void initProperties()
            {
            }
        
            public boolean isHitTestAsFilled()
            {
                return true;
            }
        
            public final void setCropBottom(
                double d)
            {
                 putDouble((short)257,d); 
            }
        
            public final void setCropLeft(
                double d)
            {
                 putDouble((short)258,d); 
            }
        
            public final void setCropRight(
                double d)
            {
                 putDouble((short)259,d); 
            }
        
            public final void setCropTop(
                double d)
            {
                 putDouble((short)256,d); 
            }
        
            public void toOriginalSize()
            {
                LongSize size = new LongSize();
                // Uses the picture's pixel size, or 1 by 1 without an image. The anchor is taken
                // with getClientAnchor and must be released with releaseClientAnchor after the
                // client resizes it.
                getOriginalSizePixels(size);
                
                ClientAnchor ca = getClientAnchor();
                m_dg.getClient().setSizePixels(ca, size.cx, size.cy);
                releaseClientAnchor();
            }
        
        
            protected ShapeImpl.API createApi()
            {
                return this.new API();
            }
        
            public class API extends ShapeImpl.API implements ImageSource
            {
                /**
                 * @see ImageSource#getImage()
                 */
                public byte[] getImage()
                {
                    // Holds the shape lock only while the outer getImage runs.
                    getLock();
                    
                    byte[] retval = PictureShape.this.getImage();
                    
                    releaseLock();
                    
                    return retval;
                }
            }
        
            void loadImage( byte[] bytes)
                throws ErrorDefinitions
            {
                Picture p = new Picture(bytes,false);
                // Only JPG, DIB and PNG pass. Any other format throws ErrorDefinitions before
                // anything is stored or resized.
                if (p.format != Picture.eFormatJPG &&
                       p.format != Picture.eFormatDIB &&
                       p.format != Picture.eFormatPNG)
                    throw new ErrorDefinitions();
                    
                setImage(p);
            }
        
            void setImage(Picture p)
            {
                storeImage(p);
                // Resizes only when the anchor's EMU width or height is 0 or less. For example, an
                // anchor of 0 by 500 is set to the picture's pixel size.
                if (!hasNonZeroSize())
                    toOriginalSize();
            }
        
            boolean isFillOverridden()
            {
                return true;
            }
        
            private boolean hasNonZeroSize()
            {
                LongSize size = new LongSize();
                m_dg.getClient().getSizeEMUs(getClientAnchorReadOnly(), size);
                
                return size.cx > 0 && size.cy > 0;
            }
            
        
            private void storeImage(Picture p)
            {
                int idx = getImageTable().makeNewIndex(p);
                // Stores the table index plus one. For example, index 0 is written as 1, and
                // getImageObj subtracts the one again.
                putBlipID((short)260,idx + 1);
            }
            
            protected PictureShape(PictureShape ps, CopyInfo info)
            {
                super(ps, info);
            }
            
            public PictureShape(ShapeSheet ss, int a, GroupShapeImpl b, FileRecoverable c)
                throws Exception
            {
                super(ss, a, b, (short)3, c);
            }
            
            public PictureShape(ShapeSheet ss, ClientAnchor ca)
            {
                super(ss, ca, (short)3);
            }
            
            public int getDefault(
                short propID)
            {
                // Returns the precomputed flags for ids 447, 511, 831 and 127. Every other id
                // falls through to ShapeImpl.
                switch (propID)
                {
                    case 447:
                        return defaultSize;
                    case 511:
                        return defaultRotation;
                    case 831:
                        return bottom;
                    case 127:
                        return defaultFlags;
                }
                return super.getDefault(propID);
            }

    protected String getDefaultName()
    {
        // The default name is a resource string formatted with this shape's index.
        return DrawingResources.getResources(getGroup())
        .formatString(1073741878, Integer.toString(
                        getShapeIndex()));
    }
}
