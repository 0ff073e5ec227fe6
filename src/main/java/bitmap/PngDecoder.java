/*
 * Reads encoded image bytes from offset to the end of the array with ImageIO and returns them as a
 * PixelImage of packed ARGB ints, or null when reading fails.
 */
package bitmap;

import bitmap.decode.ImageDecoder;
import bitmap.decode.PixelImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Decodes PNG images, and the other raster formats the JDK reads (GIF, JPEG), through
 * javax.imageio.
 */
public class PngDecoder extends ImageDecoder {

    public PixelImage decode(byte[] bytes, int offset) {
        BufferedImage image;
        try {
            // ImageIO.read returns null when no reader recognizes the data; that case and an
            // IOException both give a null result.
            image = ImageIO.read(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
        } catch (IOException e) {
            return null;
        }
        if (image == null)
            return null;
        int width = image.getWidth();
        int height = image.getHeight();
        return new PixelImage(width, height, image.getColorModel().hasAlpha(),
                image.getRGB(0, 0, width, height, null, 0, width));
    }
}
