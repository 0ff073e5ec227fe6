/*
 * Holds an image in one of three layouts and converts between them. RGB keeps packed 0xAARRGGBB
 * ints in m_iImage. INDEXED keeps palette indices in m_bImage with parallel red, green, blue and
 * optional alpha arrays. RASTER keeps gray levels in m_bImage, or, with alpha, in m_iImage with
 * alpha in bits 16–23 and gray in the low byte. shrink scans the pixels and picks the most compact
 * layout, building a sorted color table with insertSortedColor and binarySearch, while bloat
 * expands any layout back to RGB.
 */
package bitmap.decode;

/**
 * Intermediate image holder.
 */
public class PixelImage {
    public static final int RGB = 0;
    public static final int INDEXED = 1;
    public static final int RASTER = 2;

    public int[] m_iImage;
    public byte[] m_bImage;
    public byte[] m_red, m_green, m_blue, m_alpha;
    /**
     * A palette index in INDEXED images and a gray level in RASTER ones; in RGB images it is a
     * packed color that shrink matches exactly against the color table.
     */
    public int m_nTransparent;
    public int m_nWidth, m_nHeight;
    public boolean m_bHasTransparent;
    public boolean m_bHasAlpha;
    /**
     * One of RGB, INDEXED or RASTER; it selects which pixel array and palette fields are
     * meaningful.
     */
    public int m_nColorType;
    /**
     * Left unset, and so 0, for RGB images.
     */
    public int m_nBitsPerPixel;

    public PixelImage(int width, int height, boolean bHasAlphaChannel) {
        this(width, height, bHasAlphaChannel, new int[height * width]);
    }

    public PixelImage(int width, int height, boolean bHasAlphaChannel,
                      int[] iImage) {
        m_nColorType = RGB;
        m_nWidth = width;
        m_nHeight = height;
        m_bHasAlpha = bHasAlphaChannel;
        m_iImage = iImage;
    }

    /**
     * RASTER image: it uses int storage when alpha is wanted and byte storage otherwise.
     */
    public PixelImage(int width, int height, int bits, boolean bAlpha) {
        m_nColorType = RASTER;
        m_nWidth = width;
        m_nHeight = height;
        m_nBitsPerPixel = bits;
        m_bHasAlpha = bAlpha;
        if (m_bHasAlpha)
            m_iImage = new int[height * width];
        else
            m_bImage = new byte[height * width];
        // Builds a gray ramp of 2^bits levels whose step, 0xff/(n-1), is computed by integer
        // division first. With 4 bits the step is 17, giving levels 0, 17, …, 255; with 1 bit the
        // levels are 0 and 255. With 0 bits the divisor is zero and the constructor throws.
        int i, n = 1 << m_nBitsPerPixel;
        m_red = new byte[n];
        m_green = new byte[n];
        m_blue = new byte[n];
        for (i = 0; i < n; i++) {
            m_blue[i] = m_green[i] = m_red[i] = (byte) (0xff / (n - 1) * i);
        }
    }

    public PixelImage(int width, int height, int bits, byte[] red,
                      byte[] green, byte[] blue, byte[] alpha) {
        this(width, height, bits, red, green, blue, alpha, new byte[width *
                                                                    height]);
    }

    /**
     * RASTER image whose gray level t is transparent.
     */
    public PixelImage(int width, int height, int bits, int t) {
        this(width, height, bits, false);
        m_bHasTransparent = true;
        m_nTransparent = t;
    }

    public PixelImage(int width, int height, int bits, byte[] red,
                      byte[] green, byte[] blue, int t, byte[] bImage) {
        this(width, height, bits, red, green, blue, null, bImage);
        m_bHasTransparent = true;
        m_nTransparent = t;
    }

    /**
     * INDEXED image sharing the given arrays; alpha is present exactly when the alpha array is
     * non-null.
     */
    public PixelImage(int width, int height, int bits, byte[] red,
                      byte[] green, byte[] blue, byte[] alpha, byte[] bImage) {
        m_nColorType = INDEXED;
        m_nWidth = width;
        m_nHeight = height;
        m_nBitsPerPixel = bits;
        m_red = red;
        m_green = green;
        m_blue = blue;
        m_alpha = alpha;
        m_bHasAlpha = (m_alpha != null);
        m_bImage = bImage;
    }

    public PixelImage(int width, int height, int bits, byte[] red,
                      byte[] green, byte[] blue, int t) {
        this(width, height, bits, red, green, blue, t, new byte[width *
                                                                height]);
    }

    /**
     * Replaces the palette arrays with arrays of the new length, copying the first min(size, old
     * length) entries. Growing leaves the added entries zero, and shrinking drops the tail. A new
     * alpha array is made only when m_bHasAlpha is set.
     */
    public void setPaletteSize(int size) {
        byte[] red = new byte[size];
        byte[] green = new byte[size];
        byte[] blue = new byte[size];
        byte[] alpha = (m_bHasAlpha) ? new byte[size] : null;
        if (size > m_red.length)
            size = m_red.length;
        System.arraycopy(m_red, 0, red, 0, size);
        System.arraycopy(m_green, 0, green, 0, size);
        System.arraycopy(m_blue, 0, blue, 0, size);
        if (m_bHasAlpha)
            System.arraycopy(m_alpha, 0, alpha, 0, size);
        m_red = red;
        m_green = green;
        m_blue = blue;
        m_alpha = alpha;
    }

    /**
     * Searches the first size entries of an ascending array; unlike Arrays.binarySearch, it
     * returns -1 rather than an insertion point when the key is absent.
     */
    private int binarySearch(int[] ia, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int midVal = ia[mid];
            if (midVal == key)
                return mid;
            else if (key < midVal)
                high = mid - 1;
            else
                low = mid + 1;
        }
        return -1;
    }

    /**
     * Last color handled by insertSortedColor, so a run of equal pixels skips the search; every
     * call with an empty table resets it.
     */
    private int m_last_color = -1;

    /**
     * Adds color to the ascending table of nColors entries if it is absent, and returns the new
     * count; the array must have room for one more entry. Colors are ordered as signed ints, so
     * colors with the top alpha bit set sort first.
     */
    private int insertSortedColor(int[] sorted, int nColors, int color) {
        if (nColors == 0) {
            sorted[0] = color;
            m_last_color = color;
            return 1;
        }
        if (m_last_color == color)
            return nColors;
        int low = 0;
        int high = nColors - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int midVal = sorted[mid];
            if (midVal == color) {
                m_last_color = color;
                return nColors;
            } else if (color < midVal)
                high = mid - 1;
            else
                low = mid + 1;
        }
        m_last_color = color;
        // When the loop ends, low is high + 1, so this picks low, the first entry greater than
        // color, and the entries from there up shift one place right. Inserting 5 into {2, 7, 9}
        // ends with low 1 and gives {2, 5, 7, 9}.
        int insertionPoint = (high >= low) ? high : low;
        int j = nColors;
        while (j > insertionPoint) {
            sorted[j] = sorted[j - 1];
            j--;
        }
        sorted[insertionPoint] = color;
        return nColors + 1;
    }


    /**
     * Returns a more compact equivalent, or this when no change applies; the result may share
     * pixel and palette arrays with this image.
     */
    public PixelImage shrink() {
        PixelImage pi = this;
        switch (m_nColorType) {
        case RGB: {
            // 257 slots let the table hold one color past the palette limit, which marks the image
            // as having too many colors.
            int[] colors = new int[257];
            int nColors = 0, k;
            // True at the start only for images with an alpha channel, and it stays true only
            // while every pixel seen has alpha 0xff.
            boolean bNoTransparency = m_bHasAlpha;
            boolean bGray = true;
            // Pixels are scanned from the end. Once a 257th distinct color appears, insertion
            // stops, and the method returns at once unless the image has alpha and every pixel so
            // far is opaque.
            for (k = m_iImage.length; k-- > 0;) {
                int color = m_iImage[k];
                if (nColors <= 256) {
                    nColors = insertSortedColor(colors, nColors, color);
                    if (nColors > 256 && !bNoTransparency)
                        return pi;
                }
                // A pixel counts as gray when its blue, green and red bytes are equal.
                bGray &= ((color & 0x0ff) == ((color >>> 8) & 0x0ff) &&
                            (color & 0x0ff) == ((color >>> 16) & 0x0ff));
                bNoTransparency &= ((color & 0xff000000) == 0xff000000);
            }
            // With more than 256 colors, only a gray image, or an image with an alpha channel that
            // is opaque everywhere, goes on; any other image is returned as it is.
            if (nColors > 256 && !bNoTransparency && !bGray)
                return pi;
            // Alpha is kept only when the image has an alpha channel and some pixel is not fully
            // opaque.
            boolean bAlpha = m_bHasAlpha && !bNoTransparency;
            // prepare image
            if (bGray) // gray image -> 8 bpp raster
            {
                // A transparent color that is itself gray becomes the raster's transparent level.
                if (m_bHasTransparent
                      &&
                      (m_nTransparent & 0x0ff) ==
                      ((m_nTransparent >>> 8) & 0x0ff) &&
                      (m_nTransparent & 0x0ff) ==
                      ((m_nTransparent >>> 16) & 0x0ff))
                    pi = new PixelImage(m_nWidth, m_nHeight, 8,
                                        m_nTransparent & 0x0ff);
                else {
                    pi = new PixelImage(m_nWidth, m_nHeight, 8, bAlpha);
                }
                if (bAlpha) {
                    for (k = m_iImage.length; k-- > 0;) {
                        int pix = m_iImage[k];
                        // Moves alpha from bits 24–31 down to bits 16–23, next to the gray level
                        // in the low byte; bloat reverses this layout.
                        pi.m_iImage[k] = ((pix & 0xff000000) >>> 8) |
                          (pix & 0x0ff);
                    }
                } else {
                    // The low (blue) byte serves as the gray level, since all three channels
                    // match.
                    for (k = m_iImage.length; k-- > 0;)
                        pi.m_bImage[k] = (byte) m_iImage[k];
                }
            } else if (nColors <= 256) // palette image
            {
                // Up to 2 colors use 1 bit, 3 to 16 colors use 4 bits, and 17 to 256 use 8 bits;
                // with 5 colors bpp is 4 while the palette keeps exactly 5 entries.
                byte bpp = (nColors > 2) ?
                             ((nColors > 16) ? (byte) 8 : (byte) 4) :
                             (byte) 1;
                byte[] red = new byte[nColors];
                byte[] green = new byte[nColors];
                byte[] blue = new byte[nColors];
                byte[] alpha = (bAlpha) ? new byte[nColors] : null;
                for (k = nColors; k-- > 0;) {
                    red[k] = (byte) (colors[k] >> 16);
                    green[k] = (byte) (colors[k] >> 8);
                    blue[k] = (byte) colors[k];
                    if (bAlpha)
                        alpha[k] = (byte) (colors[k] >> 24);
                }
                // The transparent color must match a table entry exactly, alpha bits included.
                // Otherwise the image gets an alpha palette instead, or no alpha when bAlpha is
                // false.
                int transIndex = (m_bHasTransparent) ?
                                   binarySearch(colors, nColors,
                                                m_nTransparent) :
                                   -1;
                if (m_bHasTransparent && transIndex >= 0)
                    pi = new PixelImage(m_nWidth, m_nHeight, bpp, red, green,
                                        blue, transIndex);
                else
                    pi = new PixelImage(m_nWidth, m_nHeight, bpp, red, green,
                                        blue, alpha);
                // Every pixel's color went into the table, so each search finds an index below
                // 256; indices above 127 are stored as negative bytes and read back with & 255.
                for (k = m_iImage.length; k-- > 0;)
                    pi.m_bImage[k] = (byte) binarySearch(colors, nColors, m_iImage[k]);
            } else // true color image
            {
                // Reached only with more than 256 colors, a non-gray image, and an alpha channel
                // that is opaque everywhere; the alpha flag is dropped and the pixel array is
                // shared.
                pi = new PixelImage(m_nWidth, m_nHeight, false);
                pi.m_iImage = m_iImage;
            }
            break;
        }
        case INDEXED:
            if (m_bHasAlpha) {
                // mark used colors
                int n = m_red.length;
                boolean[] usedColors = new boolean[n];
                int usedColorCount = 0;
                // Marks the palette indices that occur, stopping once all n are marked.
                for (int k = m_bImage.length; k-- > 0 && usedColorCount < n;) {
                    int color = m_bImage[k] & 255;
                    if (!usedColors[color]) {
                        usedColors[color] = true;
                        usedColorCount++;
                    }
                }
                // find opaque colors
                boolean bAllOpaque = m_bHasAlpha;
                // The alpha of an unused entry does not matter; the loop stops at the first used
                // entry that is not fully opaque.
                for (int k = n; k-- > 0 && bAllOpaque;) {
                    bAllOpaque &= ((m_alpha[k] & 255) == 255 ||
                                    !usedColors[k]); // skip unused colors
                }
                // Drops the alpha array while sharing the palette and index arrays.
                if (bAllOpaque) {
                    pi = new PixelImage(m_nWidth, m_nHeight, m_nBitsPerPixel,
                                        m_red, m_green, m_blue, (byte[]) null);
                    pi.m_bImage = m_bImage;
                }
            }
            break;
        case RASTER:
            if (m_bHasAlpha) {
                boolean bAllOpaque = true;
                // Stops at the first int pixel whose top byte is not 0xff. If there is none, the
                // image becomes a byte raster of the same depth that keeps only each pixel's low
                // byte.
                for (int k = m_iImage.length; k-- > 0 && bAllOpaque;) {
                    bAllOpaque = ((m_iImage[k] & 0xff000000) == 0xff000000);
                }
                if (bAllOpaque) {
                    pi = new PixelImage(m_nWidth, m_nHeight, m_nBitsPerPixel,
                                        false);
                    for (int k = m_iImage.length; k-- > 0;)
                        pi.m_bImage[k] = (byte) m_iImage[k];
                }
            }
            break;
        }
        return pi;
    }

    /**
     * Expands the image to RGB ints, and returns an RGB image unchanged; transparency fields are
     * not carried into the result.
     */
    public PixelImage bloat() {
        if (m_nColorType == RGB)
            return this;
        PixelImage pi = new PixelImage(m_nWidth, m_nHeight, m_bHasAlpha);
        if (m_nColorType == INDEXED) {
            for (int k = m_bImage.length; k-- > 0;) {
                int pix = m_bImage[k] & 0x0ff;
                // Palette channels go to bits 16, 8 and 0; without alpha the top byte stays 0.
                pi.m_iImage[k] = ((m_red[pix] & 0x0ff) << 16) |
                  ((m_green[pix] & 0x0ff) << 8) |
                  (m_blue[pix] & 0x0ff);
                if (m_bHasAlpha)
                    pi.m_iImage[k] |= (m_alpha[pix] & 0x0ff) << 24;
            }
        } else if (m_bHasAlpha) {
            for (int k = m_iImage.length; k-- > 0;) {
                int pix = m_iImage[k];
                // Alpha moves back from bits 16–23 to bits 24–31, and the gray level is copied
                // into all three channels.
                pi.m_iImage[k] = ((pix & 0xff0000) << 8);
                int gray = pix & 0x0ff;
                pi.m_iImage[k] |= gray |
                  (gray << 8) |
                  (gray << 16);
            }
        } else {
            for (int k = m_bImage.length; k-- > 0;) {
                int pix = m_bImage[k] & 0x0ff;
                // Gray 0x80 becomes 0x808080, with a top byte of 0.
                pi.m_iImage[k] = pix |
                  (pix << 8) |
                  (pix << 16);
            }
        }
        return pi;
    }
}
