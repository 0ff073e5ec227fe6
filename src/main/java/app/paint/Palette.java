package app.paint;

/**
 * The workbook colours, as 0xRRGGBB values. Indexes 0 and 1 are the automatic (system) text and
 * background colours, 2 to 7 the fixed colours, 8 to 63 the palette a workbook file can change
 * (its PALETTE record), and 64 the colour of hyperlinks.
 *
 * A colour value elsewhere is either a palette index or a true colour with its top byte set.
 */
public class Palette {
    private static final int[] s_defaultRGBs = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
        0x0000FF
    };

    private final int[] m_rgbs = new int[s_defaultRGBs.length];

    public Palette() {
        setDefaultRGBs();
    }

    public static int RGB(int red, int green, int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int getRValue(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    public static int getGValue(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    public static int getBValue(int rgb) {
        return rgb & 0xFF;
    }

    /**
     * True for a palette index, false for a true colour (top byte set).
     */
    public static boolean isPaletteColor(int color) {
        return (color & 0xFF000000) == 0;
    }

    /**
     * The automatic colours, which a file stores as the system colours 64 and 65.
     */
    public static boolean isExcelSystemColor(int color) {
        return color == 0 || color == 1;
    }

    /**
     * The indexes that a workbook file stores as they are.
     */
    public static boolean isExcelPaletteColor(int color) {
        return color >= 8 && color <= 63;
    }

    public void setDefaultRGBs() {
        System.arraycopy(s_defaultRGBs, 0, m_rgbs, 0, m_rgbs.length);
    }

    /**
     * True while the changeable entries 8 to 63 hold their default colours.
     */
    public boolean isStandardPalette() {
        for (int i = 8; i <= 63; i++)
            if (m_rgbs[i] != s_defaultRGBs[i])
                return false;
        return true;
    }

    public void setRGB(int index, int red, int green, int blue) {
        m_rgbs[index] = RGB(red, green, blue);
    }

    /**
     * The RGB value of a palette index, or of a true colour. An index past the palette (the
     * device's own colours, such as 65 for printed grid lines) gives black.
     */
    public int getRGB(int color) {
        return !isPaletteColor(color) ? color & 0xFFFFFF : color < m_rgbs.length ? m_rgbs[color] : 0;
    }

    /**
     * The palette index of a colour value: an index stays as it is and a true colour becomes the
     * index of the nearest palette entry.
     */
    public int asPaletteIndex(int color) {
        return asPaletteIndex(color, -1);
    }

    public int asPaletteIndex(int color, int preferred) {
        return isPaletteColor(color) ? color : getNearestPaletteIndex(color & 0xFFFFFF, preferred);
    }

    /**
     * The index among 0 to 63 whose colour lies nearest to rgb. The preferred index wins when it
     * holds rgb exactly; -1 prefers none.
     */
    public int getNearestPaletteIndex(int rgb, int preferred) {
        if (preferred >= 0 && preferred <= 63 && m_rgbs[preferred] == rgb)
            return preferred;
        int nearest = 0;
        long nearestDistance = Long.MAX_VALUE;
        for (int i = 0; i <= 63; i++) {
            int c = m_rgbs[i];
            long dr = getRValue(c) - getRValue(rgb);
            long dg = getGValue(c) - getGValue(rgb);
            long db = getBValue(c) - getBValue(rgb);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
