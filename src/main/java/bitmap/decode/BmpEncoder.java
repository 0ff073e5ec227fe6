/*
 * Encodes a PixelImage as a bitmap with a 12-byte core header, a palette of 3-byte blue, green,
 * red entries for non-RGB images, and rows stored bottom-up and padded to 4-byte boundaries.
 * encode sizes one buffer and writes the palette and pixels after the header through the shared
 * write cursor. It then rewinds the cursor to 0 and fills in the header last. No file header
 * precedes this data. The buffer and cursor are instance state, so concurrent encode calls on one
 * encoder would interfere.
 */
package bitmap.decode;

/**
 * MS Windows bitmap format encoder.
 *
 */
public class BmpEncoder extends ImageConverter {
    /**
     * Output under construction; it is cleared before encode returns so the encoder keeps no
     * reference to the returned array.
     */
    private transient byte[] buffer;
    /**
     * Write cursor shared by writeLittleEndian and the pixel writers; it starts at 12 to leave
     * room for the header.
     */
    private transient int offset;
    int extraOffset;
    int imageSize;
    // row length in 32-bit words
    int rowStride;

    /**
     * Writes the low `bytes` bytes of data, least significant first, and advances offset; for an
     * int pixel 0xRRGGBB and 3 bytes this yields blue, green, red.
     */
    private void writeLittleEndian(int data, int bytes) {
        for (int i = 0; i < bytes; ++i)
            buffer[offset++] = (byte) (data >> (i * 8));
    }

    @Override
    public byte[] encode(PixelImage pi) {
        offset = 12;
        extraOffset = 0;
        pi.shrink();
        // A bitmap has no 2-bit form, so such pixels are written as 4-bit nibbles.
        if (pi.m_nColorType != PixelImage.RGB && pi.m_nBitsPerPixel == 2)
            pi = new PixelImage(pi.m_nWidth, pi.m_nHeight, 4, pi.m_red, pi.m_green, pi.m_blue, (byte[]) null, pi.m_bImage);

        // create buffer
        if (pi.m_nColorType == PixelImage.RGB) {
            // Row bytes are rounded up to whole words: width 5 gives 15 bytes, (15+3)/4 = 4 words,
            // so 16 bytes with one zero pad byte.
            rowStride = (pi.m_nWidth * 3 + 3) / 4;
            imageSize = rowStride * pi.m_nHeight * 4;
            buffer = new byte[offset + imageSize];
            writeRgbPixels(pi);
        } else {
            // Row bits are rounded up to a multiple of 32: width 5 at 1 bit gives (5+31)/32 = 1
            // word.
            rowStride = (pi.m_nWidth * pi.m_nBitsPerPixel + 31) / 32;
            imageSize = rowStride * pi.m_nHeight * 4;
            // Reserves four bytes per palette slot, while the palette loop below fills three bytes
            // per slot.
            buffer = new byte[offset + imageSize +
                              (4 << pi.m_nBitsPerPixel)];
            // write palette
            int i = 0;
            for (; i < pi.m_red.length; i++) {
                writeLittleEndian(pi.m_blue[i], 1);
                writeLittleEndian(pi.m_green[i], 1);
                writeLittleEndian(pi.m_red[i], 1);
            }
            // Pads the palette with black entries up to 2^bpp, so pixel data starts at 12 +
            // 3·2^bpp.
            for (; i < (1 << pi.m_nBitsPerPixel); i++) {
                writeLittleEndian(0, 3);
            }
            // Each pixel writer starts at the current offset, just past the palette; any depth
            // other than 1, 4 or 8 bits writes no pixels and leaves them zero.
            switch (pi.m_nBitsPerPixel) {
            case 1:
                packOneBit(pi);
                break;
            case 2:
            case 4:
                packNibbles(pi);
                break;
            case 8:
                copyBytePixels(pi);
                break;
            }
        }

        // write header
        offset = 0;
        // The header goes in last because offset served as the pixel start above. Width and height
        // keep only their low 16 bits, and the plane count is 1.
        writeLittleEndian(12, 4);
        writeLittleEndian(pi.m_nWidth, 2);
        writeLittleEndian(pi.m_nHeight, 2);
        writeLittleEndian(1, 2);
        writeLittleEndian(
                (pi.m_nColorType == PixelImage.RGB) ? 24 : pi.m_nBitsPerPixel, 2);
        byte[] ret = buffer;
        buffer = null;
        return ret;
    }

    private void packOneBit(PixelImage pi) {
        int k;
        for (int i = 0; i < pi.m_nHeight; i++) {
            // Rows are emitted bottom-up: output row 0 takes the last source row.
            k = (pi.m_nHeight - i - 1) * pi.m_nWidth;
            int s = offset + rowStride * i * 4;
            // n is the bit position, most significant first, and a byte is flushed after 8 pixels.
            // With width 10, one full byte is written, then two pixels leave n at 5 and go into
            // the trailing byte.
            int n = 7;
            int m = 0;
            for (int j = 0; j < pi.m_nWidth; j++) {
                m |= (pi.m_bImage[k++] << n);
                if (n-- == 0) {
                    buffer[s++] = (byte) m;
                    n = 7;
                    m = 0;
                }
            }
            if (n < 7)
                buffer[s] = (byte) m;
        }
    }

    private void packNibbles(PixelImage pi) {
        int k;
        for (int i = 0; i < pi.m_nHeight; i++) {
            k = (pi.m_nHeight - i - 1) * pi.m_nWidth;
            int s = offset + rowStride * i * 4;
            // The first pixel of each pair goes to the high nibble; with odd width the last pixel
            // leaves n at 0 and a pending byte that the final check stores.
            int n = 4;
            int m = 0;
            for (int j = 0; j < pi.m_nWidth; j++) {
                m |= (pi.m_bImage[k++] << n);
                if (n == 0) {
                    buffer[s++] = (byte) m;
                    n = 4;
                    m = 0;
                } else {
                    n -= 4;
                }
            }
            if (n < 4)
                buffer[s] = (byte) m;
        }
    }

    private void copyBytePixels(PixelImage pi) {
        int g = offset;
        // k walks the source rows back from the last one to give bottom-up order; offset is
        // advanced per row and restored afterward.
        int k = pi.m_nWidth * pi.m_nHeight;
        for (int i = 0; i < pi.m_nHeight; i++) {
            k -= pi.m_nWidth;
            System.arraycopy(pi.m_bImage, k, buffer, offset, pi.m_nWidth);
            offset += rowStride * 4;
        }
        offset = g;
    }

    private void writeRgbPixels(PixelImage pi) {
        int j, k, g = offset;
        for (int i = 0; i < pi.m_nHeight; i++) {
            k = (pi.m_nHeight - i - 1) * pi.m_nWidth;
            // Each row restarts at its padded position, so pad bytes stay zero; the top (alpha)
            // byte of each int is not written.
            offset = g + rowStride * i * 4;
            for (j = 0; j < pi.m_nWidth; j++)
                writeLittleEndian(pi.m_iImage[k++], 1 +
                                                    1 +
                                                    1);
        }
    }
}
