package bitmap.decode;

import app.drawing.ImageFormats.ImageFormat;
import app.drawing.ImageFormats2;
import app.drawing.Picture;
import bitmap.PngDecoder;
import buffer.BufferUtil;

/**
 * Base class of the decoders that read an image format into a PixelImage.
 */
public abstract class ImageDecoder {

    /**
     * Returns null when the data is not an image this decoder reads.
     */
    public abstract PixelImage decode(byte[] bytes, int offset);

    public boolean lostData() {
        return false;
    }

    /**
     * The decoder for the format whose signature starts the data at offset, or null when none
     * reads it.
     */
    public static ImageDecoder getBestDecoder(byte[] bytes, int offset) {
        ImageFormat format = getImageFormat(bytes, offset);
        if (format == Picture.eFormatDIB)
            return new BmpDecoder();
        if (format == Picture.eFormatPNG || format == Picture.eFormatJPG || format == Picture.eFormatGIF)
            return new PngDecoder();
        return null;
    }

    /**
     * The picture type of the image: its index in the format table, eFormatUnknown's for a format
     * not in it.
     */
    public static int getFormat(byte[] bytes, int offset) {
        ImageFormat format = getImageFormat(bytes, offset);
        for (int i = ImageFormats2.s_imageFormats.length; i-- > 0;) {
            if (ImageFormats2.s_imageFormats[i] == format)
                return i;
        }
        return 1;
    }

    private static ImageFormat getImageFormat(byte[] bytes, int offset) {
        return bytes == null ? null : ImageFormat.getFormat(BufferUtil.wrap(bytes, offset, bytes.length - offset));
    }
}
