package app.drawing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The image formats a picture can hold, told apart by the first bytes of the image, and the
 * readers of their sizes.
 */
public interface ImageFormats
{
    /**
     * Sizes of one image: pixels, resolution and EMUs.
     */
    public interface InfoReader
    {
        ImageFormat getFormat();
        int getWidth();
        int getHeight();
        int getHorizRes();
        int getVertRes();
        int getEmuWidth();
        int getEmuHeight();
    }

    /**
     * The raster formats a picture blob can hold; the metafile formats stand in Picture.
     */
    public interface Blip
    {
        public static final ImageFormat eFormatJPG = new ImageFormat();
        public static final ImageFormat eFormatPNG = new ImageFormat();
        public static final ImageFormat eFormatDIB = new ImageFormat();
        public static final ImageFormat eFormatGIF = new ImageFormat();
    }

    public static class ImageFormat
    {
        /**
         * The format whose signature starts the buffer, from its position; null when none
         * matches. The buffer's position is left as it was.
         */
        public static ImageFormat getFormat(ByteBuffer buffer)
        {
            ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            int n = b.remaining();
            if (n < 4)
                return null;
            int p = b.position();
            int b0 = b.get(p) & 0xFF, b1 = b.get(p + 1) & 0xFF, b2 = b.get(p + 2) & 0xFF, b3 = b.get(p + 3) & 0xFF;
            if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
                return Blip.eFormatPNG;
            if (b0 == 0xFF && b1 == 0xD8)
                return Blip.eFormatJPG;
            if (b0 == 'G' && b1 == 'I' && b2 == 'F')
                return Blip.eFormatGIF;
            if (b0 == 'B' && b1 == 'M')
                return Blip.eFormatDIB;
            int first = b.getInt(p);
            // a bare DIB starts with the size of its info header
            if (first == 40 || first == 12 || first == 108 || first == 124)
                return Blip.eFormatDIB;
            // an EMF header record has type 1 and the signature " EMF" at offset 40
            if (first == 1 && n >= 44 && b.getInt(p + 40) == 0x464D4520)
                return Picture.eFormatEMF;
            // a placeable WMF, or a plain WMF header
            if (first == 0x9AC6CDD7 || ((b0 == 1 || b0 == 2) && b1 == 0 && b2 == 9 && b3 == 0))
                return Picture.eFormatWMF;
            return null;
        }

        /**
         * Reads the sizes of a raster image; the metafile formats override this.
         */
        public InfoReader getInfoReader(ByteBuffer buffer)
        {
            return new RasterInfoReader(buffer, this);
        }
    }

    /**
     * Reads the pixel size from the header of a PNG, JPEG, GIF or DIB image, at 96 dpi.
     */
    public static class RasterInfoReader implements InfoReader
    {
        ImageFormat format;
        int width;
        int height;

        RasterInfoReader(ByteBuffer source, ImageFormat format)
        {
            ByteBuffer b = source.duplicate();
            int p = b.position();
            this.format = format;
            if (format == Blip.eFormatPNG) {
                b.order(ByteOrder.BIG_ENDIAN);
                width = b.getInt(p + 16);
                height = b.getInt(p + 20);
            } else if (format == Blip.eFormatGIF) {
                b.order(ByteOrder.LITTLE_ENDIAN);
                width = b.getShort(p + 6) & 0xFFFF;
                height = b.getShort(p + 8) & 0xFFFF;
            } else if (format == Blip.eFormatDIB) {
                b.order(ByteOrder.LITTLE_ENDIAN);
                if (b.get(p) == 'B' && b.get(p + 1) == 'M')
                    p += 14;
                if (b.getInt(p) == 12) {
                    width = b.getShort(p + 4) & 0xFFFF;
                    height = b.getShort(p + 6) & 0xFFFF;
                } else {
                    width = b.getInt(p + 4);
                    height = Math.abs(b.getInt(p + 8));
                }
            } else if (format == Blip.eFormatJPG) {
                b.order(ByteOrder.BIG_ENDIAN);
                int i = p + 2;
                // walk the segments up to a start-of-frame marker
                while (true) {
                    while ((b.get(i) & 0xFF) != 0xFF)
                        i++;
                    int marker = b.get(i + 1) & 0xFF;
                    if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                        height = b.getShort(i + 5) & 0xFFFF;
                        width = b.getShort(i + 7) & 0xFFFF;
                        break;
                    }
                    i += 2 + (b.getShort(i + 2) & 0xFFFF);
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        public ImageFormat getFormat()
        {
            return format;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public int getHorizRes()
        {
            return 9525;
        }

        public int getVertRes()
        {
            return 9525;
        }

        public int getEmuWidth()
        {
            return width * 9525;
        }

        public int getEmuHeight()
        {
            return height * 9525;
        }
    }
}
