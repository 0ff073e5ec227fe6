package bitmap.decode;

import app.binary.ByteStream;

/**
 * Decodes uncompressed and RLE compressed BMP / DIB images.
 */
public class BmpDecoder extends ImageDecoder {
    public static final long serialVersionUID = 1L;

    /**
     * The stream to read bytes from.
     */
    private ByteStream stream;

    /**
     * Decodes the BMP or DIB starting at the given offset. Returns null
     * if the header is not supported.
     */
    public PixelImage decode(byte[] bytes, int offset) {
	PixelImage image = null;
	// Wrapping the whole array at position 0 keeps stream positions absolute, so the palette check
	// below can subtract getPos() from bytes.length.
	stream = new ByteStream(bytes, 0);
	stream.seek(offset);

	// Seek past the bmp bitmapfileheader, if it exists
	if ((stream.read(1) != 66) || (stream.read(1) != 77)) {
	    // Could not figure out signature, try header anyway
	    stream.seek(offset);
	} else {
	    // The file header is 14 bytes long
	    stream.seek(offset + 14);
	}
	
	// Read the headersize to determing if this is normal or os/2 bmp
	int biSize = stream.read(4);
	// Only the 40-byte Windows header and the 12-byte OS/2 header are accepted. Any other size
	// returns null.
	if ((biSize != 40) && (biSize != 12)) {
	    // Could not figure out size of header
	    return null;
	}

	int biWidth;
	int biHeight;
	int biPlanes;
	int biBitCount;
	int biCompression = 0;
	int biSizeImage = 0;
	int biXPelsPerMeter = 0;
	int biYPelsPerMeter = 0;
	int biClrUsed = 0;
	int biClrImportant = 0;

	if (biSize == 40) {
	    // read windows style
	    biWidth = stream.read(4);
	    biHeight = stream.read(4);
	    biPlanes = stream.read(2);
	    biBitCount = stream.read(2);
	    biCompression = stream.read(4);
	    biSizeImage = stream.read(4);
	    biXPelsPerMeter = stream.read(4);
	    biYPelsPerMeter = stream.read(4);
	    biClrUsed = stream.read(4);
	    biClrImportant = stream.read(4);
	} else {
	    // read os/2 style
	    biWidth = stream.read(2);
	    biHeight = stream.read(2);
	    biPlanes = stream.read(2);
	    biBitCount = stream.read(2);
	    // biSize 12 so no more fields
	}

	// Do a sanity check for all these values
	if ((biWidth <= 0) || (biHeight <= 0) ||
	    (biPlanes != 1) ||
	    ((biBitCount != 0) && (biBitCount != 1) &&
	     (biBitCount != 4) && (biBitCount != 8) &&
	     (biBitCount != 16) && (biBitCount != 24) &&
	     (biBitCount != 32)) ||
	    ((biCompression < 0) || (biCompression > 3)) ||
	    (biSizeImage < 0) ||
	    (biXPelsPerMeter < 0) ||
	    (biYPelsPerMeter < 0) ||
	    (biClrUsed < 0) ||
	    (biClrImportant < 0)) {
	    return null;
	}

	// A value of 3 passes the range check above but is refused here, so only 0, 1 and 2 go on to
	// decoding.
	if ((biCompression < 0) || (biCompression > 2)) {
	    // Custom compression not allowed
	    return null;
	}

	// The palette has to fit in the remaining data
	int paletteEntrySize = (biSize == 12) ? 3 : 4;
	// Dividing instead of multiplying avoids int overflow. For example, 100 bytes left with 4-byte
	// entries allows at most 25 colors. The check runs before the defaults below fill in
	// biClrUsed.
	if (biClrUsed > (bytes.length - stream.getPos()) / paletteEntrySize) {
	    return null;
	}
	
	try {
	    // Fill in default palette size
	    if (biClrUsed == 0) {
		// Only 1, 4 and 8 bits get a default palette. Other depths keep 0 entries, and the color
		// arrays stay null.
		switch (biBitCount) {
		case 1: {
		    biClrUsed = 2;
		}; break;
		case 4: {
		    biClrUsed = 16;
		}; break;
		case 8: {
		    biClrUsed = 256;
		}; break;
		default: {
		}; break;
		}
	    }
	    
	    // Create a palette from this if it exists
	    byte[] reds = null;
	    byte[] greens = null;
	    byte[] blues = null;
	    if (biClrUsed > 0) {
		reds = new byte[biClrUsed];
		greens = new byte[biClrUsed];
		blues = new byte[biClrUsed];
	
		// Palette entries are stored blue, green, red. The 4-byte Windows entries carry one extra
		// byte, which is skipped.
		for (int i = 0; i < biClrUsed; i++) {
		    blues[i] = (byte) stream.read(1);
		    greens[i] = (byte) stream.read(1);
		    reds[i] = (byte) stream.read(1);
		    // Skip for normal bitmap only
		    if (biSize != 12) {
			stream.read(1);
		    }
		}
	    }
	    
	    // Uncompressed data decodes only at 1, 4, 8 and 24 bits. A depth of 0, 16 or 32 leaves
	    // image null.
	    if (biCompression == 0) {
		switch (biBitCount) {
		case 1: {
		    image = decode1Bpp(biWidth, biHeight, reds, greens, blues);
		}; break;
		case 4: {
		    image = decode4Bpp(biWidth, biHeight, reds, greens, blues);
		}; break;
		case 8: {
		    image = decode8Bpp(biWidth, biHeight, reds, greens, blues);
		}; break;
		case 24: {
		    image = decode24Bpp(biWidth, biHeight).shrink();
		}; break;
		default: {
		}; break;
		}
	    } else if (biCompression == 2) {
		image = decodeRle4(biWidth, biHeight, reds, greens, blues);
	    } else if (biCompression == 1) {
		image = decodeRle8(biWidth, biHeight, reds, greens, blues);
	    }
	} catch (Exception e) {
	    // Ignore, just means wrong format
	}

	// Dropping the stream keeps the decoder from holding the byte array between calls.
	stream = null;
	return image;
    }

    /**
     * Reads decodes a 1-bit per pixel image.
     */
    private PixelImage decode1Bpp(int width, int height, byte[] reds,
				  byte[] greens, byte[] blues) {
	int start = stream.getPos();

	PixelImage image = new PixelImage(width, height, 1, reds, greens, blues, null);
	byte[] pixels = image.m_bImage;

	// Rows are padded to 32-bit words. A width of 33 gives 2 words, so 8 bytes per row.
	int longs = (width + 31) / 32;
	
	for (int y = 0; y < height; y++) {
	    // BMP rows are stored bottom-up, so file row y fills image row height - y - 1.
	    int position = (height - y - 1) * width;
	    stream.seek(start + (longs * y * 4));
	    int bitPosition = 7;
	    int current = 0;
	    
	    for (int x = 0; x < width; x++) {
		// Bits are taken most significant first. A new byte is read every 8 pixels and at the
		// start of each row.
		if (bitPosition == 7) {
		    current = stream.read(1);
		}
		pixels[position++] = (byte) ((current >> bitPosition) & 1);
		// The post-decrement counts 7 down to 0, then wraps back to 7.
		bitPosition = bitPosition-- == 0 ? 7 : bitPosition;
	    }
	}
	
	return image;
    }

    /**
     * Reads decodes a 4-bit per pixel image.
     */
    private PixelImage decode4Bpp(int width, int height, byte[] reds,
				  byte[] greens, byte[] blues) {
	int start = stream.getPos();

	PixelImage image = new PixelImage(width, height, 4, reds, greens, blues, null);
	byte[] pixels = image.m_bImage;

	// A width of 5 needs 20 bits, which is 1 word, so 4 bytes per row.
	int longs = ((width * 4) + 31) / 32;
	
	for (int y = 0; y < height; y++) {
	    int position = (height - y - 1) * width;
	    stream.seek(start + (longs * y * 4));
	    byte bitPosition = 4;
	    int current = 0;
	    
	    for (int x = 0; x < width; x++) {
		// The high nibble is the left pixel.
		if (bitPosition == 4) {
		    current = stream.read(1);
		}
		pixels[position++] = (byte) ((current >> bitPosition) & 0xf);
		bitPosition = (byte) (bitPosition != 0 ? 0 : 4);
	    }
	}
	
	return image;
    }

    /**
     * Reads decodes a 8-bit per pixel image.
     */
    private PixelImage decode8Bpp(int width, int height, byte[] reds,
				  byte[] greens, byte[] blues) {
	PixelImage image = new PixelImage(width, height, 8, reds, greens, blues, null);
	byte[] pixels = image.m_bImage;

	int position = width * height;
	// A width of 5 gives 2 words, so 8 bytes per row, and 3 padding bytes are skipped after each
	// row.
	int longs = (width + 3) / 4;
	
	// This reads sequentially from the current position and fills rows from the bottom of the
	// array upward.
	for (int y = 0; y < height; y++) {
	    position -= width;
	    stream.read(pixels, position, width);
	    stream.skip((longs * 4) - width);
	}
	
	return image;
    }

    /**
     * Reads decodes a 24-bit per pixel image.
     */
    private PixelImage decode24Bpp(int width, int height) {
	int start = stream.getPos();

	PixelImage image = new PixelImage(width, height, false);
	int[] pixels = image.m_iImage;

	// A width of 3 needs 72 bits, which is 3 words, so 12 bytes per row, 9 of them pixels.
	int longs = ((width * 24) + 31) / 32;
	
	for (int y = 0; y < height; y++) {
	    int position = (height - y - 1) * width;
	    stream.seek(start + (longs * y * 4));
	    
	    for (int x = 0; x < width; x++) {
		// Bytes are stored blue, green, red. This packs them as 0xRRGGBB with blue in the low
		// byte.
		pixels[position++] =
		    stream.read(1) |
		    (stream.read(1) << 8) |
		    (stream.read(1) << 16);
	    }
	}
	
	return image;
    }

    private PixelImage decodeRle8(int width, int height, byte[] reds,
				  byte[] greens, byte[] blues) {
	PixelImage image = new PixelImage(width, height, 8, reds, greens, blues, null);
	byte[] pixels = image.m_bImage;

	int y = 0;
	// Decoding starts at the last image row, because the first encoded row is the bottom one.
	int position = pixels.length - width;
	
	loop: while (true) {
	    // A is a run length. When A is 0, B is an escape code: 0 ends the line, 1 ends the bitmap,
	    // 2 is a delta, and 3 or more starts an absolute run.
	    int A = stream.read(1);
	    int B = stream.read(1);

	    if (A != 0) {
		// Repeating pixel
		byte color = (byte) B;
		int advance = A;
		while (advance-- > 0) {
		    pixels[position++] = color;
		}
	    } else {
		switch (B) {
		case 0: {
		    // End of line
		    y++;
		    position = pixels.length - width - (y * width);
		}; break;
		case 1: {
		    // End of bitmap
		    break loop;
		}
		case 2: {
		    // Delta coordinates
		    int dx = stream.read(1);
		    int dy = stream.read(1);

		    // temp is the current column. The delta moves dy rows up the image and dx columns
		    // right while keeping that column.
		    int temp = position -
			(pixels.length - width - (y * width));
		    y += dy;
		    position = pixels.length - width - (y * width) +
			temp + dx;
		}; break;
		default: {
		    // Encoded mode
		    int pad = B & 1;
		    
		    while (B-- > 0) {
			pixels[position++] = (byte) stream.read(1);
		    }

		    stream.skip(pad);
		}; break;
		}
	    }
	}
	
	return image;
    }
    
    private PixelImage decodeRle4(int width, int height, byte[] reds,
				  byte[] greens, byte[] blues) {
	PixelImage image = new PixelImage(width, height, 4, reds, greens, blues, null);
	byte[] pixels = image.m_bImage;

	int y = 0;
	int position = pixels.length - width;
	
	loop: while (true) {
	    int A = stream.read(1);
	    int B = stream.read(1);
	    
	    if (A != 0) {
		// Repeating pixel
		byte color1 = (byte) ((B & 0xf0) >> 4);
		byte color2 = (byte) (B & 0xf);
		boolean upper = true;
		int advance = A;

		while (advance-- > 0) {
		    pixels[position++] = upper ? color1 : color2;
		    upper = !upper;
		}
	    } else {
		switch (B) {
		case 0: {
		    // End of line
		    y++;
		    position = pixels.length - width - (y * width);
		}; break;
		case 1: {
		    // End of bitmap
		    break loop;
		}
		case 2: {
		    // Delta coordinates
		    int dx = stream.read(1);
		    int dy = stream.read(1);

		    int temp = position -
			(pixels.length - width - (y * width));
		    y += dy;
		    position = pixels.length - width - (y * width) +
			temp + dx;
		}; break;
		default: {
		    // Encoded mode; the run bytes are padded to a 16-bit boundary
		    int pad = (B / 2 + B % 2) % 2;
		    boolean upper = true;
		    byte current = 0;

		    while (B-- > 0) {
			if (upper) {
			    current = (byte) stream.read(1);
			    pixels[position++] = (byte) ((current & 0xf0) >> 4);
			    current = (byte) (current & 0xf);
			} else {
			    pixels[position++] = current;
			}
			
			upper = !upper;
		    }

		    stream.skip(pad);
		}; break;
		}
	    }
	}
	
	return image;
    }
}
