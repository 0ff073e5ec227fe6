/*
 * Encodes a PixelImage as PNG bytes: the result of bloat is loaded into a BufferedImage, ARGB when
 * it has alpha and RGB otherwise, then written into memory by ImageIO.
 */
package bitmap.decode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Converts an image to PNG, written through javax.imageio.
 */
public class BitmapDecoder extends ImageConverter {

    public byte[] encode(PixelImage pixelImage) {
        PixelImage pi = pixelImage.bloat();
        BufferedImage image = new BufferedImage(pi.m_nWidth, pi.m_nHeight,
                pi.m_bHasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // With the scan width equal to the image width, the pixel array is read row by row, one
        // int per pixel.
        image.setRGB(0, 0, pi.m_nWidth, pi.m_nHeight, pi.m_iImage, 0, pi.m_nWidth);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
