package app.drawing;

import app.drawing.ImageFormats.ImageFormat;

/**
 * 
 * @see Picture
 */
 
public interface ImageFormats2
{
    /**
     * List of supported formats in the format table
     */
    public final static ImageFormat[] s_imageFormats = {
        Picture.eFormatError,
        Picture.eFormatUnknown,
        Picture.eFormatEMF,
        Picture.eFormatWMF,
        Picture.eFormatPICT,
        Picture.eFormatJPG,
        Picture.eFormatPNG,
        Picture.eFormatDIB
    };
}
