/*
 * Tests image handling in the drawing layer. ImageFormat.getFormat names a format from a
 * ByteBuffer's leading bytes, and that format's InfoReader sizes the image in pixels and EMUs.
 * Picture stores raw bytes in a chosen format, and ImageList reuses an index for equal pictures.
 * The image helper encodes every test image in memory with ImageIO.
 */
package app.drawing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import app.drawing.ImageFormats.Blip;
import app.drawing.ImageFormats.ImageFormat;
import app.drawing.ImageFormats.InfoReader;

class DrawingImageTest {

    /**
     * ImageIO.write returns false when no writer handles the format name, and the assertion turns
     * that into a failure.
     */
    static byte[] image(String format, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    @Test
    void formatsAreToldBySignatureAndSizedInPixelsAndEmus() throws Exception {
        String[] names = { "png", "jpg", "gif", "bmp" };
        ImageFormat[] formats = { Blip.eFormatPNG, Blip.eFormatJPG, Blip.eFormatGIF, Blip.eFormatDIB };
        for (int i = 0; i < names.length; i++) {
            byte[] data = image(names[i], 5, 3, 0xFF0000);
            // read from the buffer's position, which is left as it was
            ByteBuffer b = ByteBuffer.allocate(data.length + 2);
            // Two zero bytes come before the image and the position skips them, so getFormat must
            // read from the position, not from index 0.
            b.put(new byte[2]).put(data).position(2);
            assertSame(formats[i], ImageFormat.getFormat(b), names[i]);
            assertEquals(2, b.position());
            InfoReader r = formats[i].getInfoReader(b);
            assertEquals(5, r.getWidth(), names[i]);
            assertEquals(3, r.getHeight(), names[i]);
            // Each pixel counts as 9525 EMUs, so 5 pixels give 47625.
            assertEquals(5 * 9525, r.getEmuWidth(), names[i]);
            assertEquals(3 * 9525, r.getEmuHeight(), names[i]);
        }
        // a DIB without its file header starts with the size of its info header
        byte[] bmp = image("bmp", 5, 3, 0);
        assertSame(Blip.eFormatDIB, ImageFormat.getFormat(ByteBuffer.wrap(bmp, 14, bmp.length - 14).slice()));

        // Only the int 1 at offset 0 and the value at offset 40 are set, little-endian; the other
        // bytes stay zero.
        ByteBuffer emf = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 1).putInt(40, 0x464D4520);
        assertSame(Picture.eFormatEMF, ImageFormat.getFormat(emf));
        ByteBuffer wmf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x9AC6CDD7);
        assertSame(Picture.eFormatWMF, ImageFormat.getFormat(wmf));
        assertSame(Picture.eFormatWMF, ImageFormat.getFormat(ByteBuffer.wrap(new byte[] { 1, 0, 9, 0, 0 })));
        assertNull(ImageFormat.getFormat(ByteBuffer.wrap("text".getBytes())));
        // A PNG signature cut after three bytes names no format, and getFormat returns null rather
        // than failing.
        assertNull(ImageFormat.getFormat(ByteBuffer.wrap(new byte[] { (byte) 0x89, 'P', 'N' })));
    }

    @Test
    void pictureConvertsGifAndDropsTheBmpHeader() throws Exception {
        Picture gif = new Picture(image("gif", 4, 2, 0xFF), false);
        assertSame(Blip.eFormatPNG, gif.getFormat());
        assertEquals(4, gif.width);
        byte[] bmp = image("bmp", 4, 2, 0xFF);
        Picture dib = new Picture(bmp, false);
        assertSame(Blip.eFormatDIB, dib.getFormat());
        // The DIB keeps all of the BMP except its 14-byte file header; with the flag true, the
        // same bytes become PNG instead.
        assertEquals(bmp.length - 14, dib.getImageArray().length);
        assertSame(Blip.eFormatPNG, new Picture(bmp, true).getFormat());
        assertSame(Picture.eFormatUnknown, new Picture("text".getBytes(), false).getFormat());
    }

    @Test
    void aPictureStreamIsReadToItsEnd() throws Exception {
        // the stream counts only its first part as available
        byte[] png = image("png", 4, 2, 0xFF);
        // SequenceInputStream reports as available only what is left of its current part, so a
        // reader that stopped when available() reached zero would return just 10 bytes.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(png, 0, 10),
            new ByteArrayInputStream(png, 10, png.length - 10));
        assertArrayEquals(png, ShapeSheet.readStreamBytes(in));
    }

    @Test
    void imageListSharesAnEqualPicture() throws Exception {
        byte[] red = image("png", 2, 2, 0xFF0000);
        ImageList list = new ImageList();
        assertEquals(0, list.makeNewIndex(new Picture(red, false)));
        // The clone holds equal bytes in another array and still gets index 0, so pictures are
        // matched by content.
        assertEquals(0, list.makeNewIndex(new Picture(red.clone(), false)));
        assertEquals(1, list.makeNewIndex(new Picture(image("png", 2, 2, 0xFF), false)));
        assertEquals(2, list.getSize());
    }

    @Test
    void aStringPropertyIsWrittenComplexButNotAsABlip() throws Exception {
        PropertyBag bag = new PropertyBag().putString((short) 896, "Picture 1");
        ByteBuffer out = new EscherShapeWriter(null).writeGelFrame(bag, null);
        // The property id read at byte 8 of the written frame carries bit 0x8000 beside 896.
        assertEquals((short) (0x8000 | 896), out.getShort(8));
    }
}
