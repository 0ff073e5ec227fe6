/*
 * Static helpers for shape code: copy mappings between sheets, range checks used by setters,
 * conversion of small codes to shape-kind constants, and color translation between a tagged 32-bit
 * form and palette indexes or RGB. The color methods read the bits above the low 24 as a tag. Two
 * tag values mean a palette index and two mean the caller's default; any other value is a plain
 * color whose red and blue bytes flipRGB swaps.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.binary.ErrorDefinitions;
import app.binary.PointPainter;
import app.paint.Palette;
import app.binary.Marker;

/**
 * A collection of static methods for functions used by multiple objects.
 *
 */
public class ShapeUtils extends CopyUtil implements DrawingTag, PointPainter, Marker {
    //------------------------------------------------------------------------
    // public member funcs
    //------------------------------------------------------------------------

    /**
     * Given <code>src</code> and <code>dst</code>, initalize
     * and return a <code>CopyInfo</code>.
     */
    public static CopyInfo getCopyInfo(ShapeSheet src, ShapeSheet dst) {
        CopyInfo cpi = new CopyInfo();
        initCopyInfo(cpi, src, dst);
        return cpi;
    }

    /**
     * Initalize <code>cpi</code> to indicate
     * that <code>src</code> will be copyied to <code>dst</code>.
     */
    public static void initCopyInfo(CopyInfo cpi, ShapeSheet src, ShapeSheet dst) {
        // Map source to destination
        src.setDstCopy(dst, cpi);

        // Map source DGG to destination DGG
        src.m_dgg.setDstCopy(dst.m_dgg, cpi);
    }

    public static boolean checkShapeHeight(double dZ) {
        // Accepts 0 through 169056 inclusive; the width check uses the same bounds.
        return dZ >= 0 && dZ <= 169056.0;
    }

    public static boolean checkShapeWidth(double dZ) {
        return dZ >= 0 && dZ <= 169056.0;
    }

    public static boolean checkRotation(int nDegree) {
        // Accepts -3600 through 3600 inclusive.
        return nDegree >= -3600 && nDegree <= 3600;
    }

    public static boolean checkShapeScaleHeight(int n) {
        // Accepts 0 through 10675 inclusive, the same range as the width scale check.
        return n >= 0 && n <= 10675;
    }

    public static boolean checkShapeScaleWidth(int n) {
        return n >= 0 && n <= 10675;
    }

    public static boolean checkTextMargin(double dZ) {
        // 22 × 72 gives an upper bound of 1584.
        return dZ >= 0 && dZ <= 22 * 72; // 22in * 72 per inch
    }

    //------------------------------------------------------------------------
    // drawing kind utility functions
    //------------------------------------------------------------------------

    public static final DrawingModeType getEShape(short nKind) throws ErrorDefinitions {
        // -1 maps to null, meaning no kind, and any unlisted code throws; getEAutoShape follows
        // the same pattern.
        return switch (nKind) {
            case -1 -> null;
            case 1 -> ShapeType2.eAutoShape;
            case 2 -> ShapeType2.eFormControl;
            case 3 -> ShapeType2.ePicture;
            case 4 -> ShapeType2.eGroup;
            default -> throw new ErrorDefinitions();
        };
    }

    // --------------------------------------------------------------------------
    // Auto Shape Subtype (for AutoShapes) conversion
    // --------------------------------------------------------------------------

    public static final ShapeType getEAutoShape(short nShape) throws ErrorDefinitions {
        return switch (nShape) {
            case -1 -> null;
            case 0 -> ShapeTypes.eShapeRectangle;
            case 1 -> ShapeTypes.eShapeOval;
            case 2 -> ShapeTypes.eShapeLine;
            case 3 -> ShapeTypes.eShapeTextBox;
            default -> throw new ErrorDefinitions();
        };
    }

    public static final int flipRGB(int n) {
        // Swaps the lowest and third bytes and keeps the other two, so 0x00123456 becomes
        // 0x00563412; applying it twice restores the input.
        return ((n & 0xFF) << 16) | (n & ~0xFF00FF) | ((n & 0xFF0000) >>> 16);
    }

    public static final int getPaletteIndex(Palette pal, int n, int nDefault) {
        // Tags 0x1000000 and 0x4000000 return nDefault; palette tags return the low 24 bits, with
        // 0x40 and 0x41 shifted down to 0 and 1.
        switch (n & ~0xFFFFFF) {
            case 0x1000000:
                return nDefault;
            case 0x4000000:
                return nDefault;
            case 0x8000000:
            case 0x10000000:
                n &= 0xFFFFFF;
                if (n > 0x3F && n <= 0x41)
                    n -= 0x3F + 1;
                return n;
            default:
                break;
        }
        // A plain color is flipped and matched to the nearest palette entry.
        n &= 0xFFFFFF;

        // flip to match RGB(r, g, b) format
        n = flipRGB(n);
        return pal.getNearestPaletteIndex(n, nDefault);
    }

    // --------------------------------------------------------------------------
    // isAutomaticColor
    // --------------------------------------------------------------------------
    public static final boolean isAutomaticColor(Palette pal, int nColor) { return hasPaletteIndex(nColor) ? isAutomaticPaletteIndex(getPaletteIndex(pal, nColor, 5)) : false; }

    // --------------------------------------------------------------------------
    // isAutomaticPaletteIndex
    // --------------------------------------------------------------------------
    public static final boolean isAutomaticPaletteIndex(int nColor) { return nColor >= 0 && nColor <= 1; }

    // --------------------------------------------------------------------------
    // hasPaletteIndex
    // --------------------------------------------------------------------------
    public static final boolean hasPaletteIndex(int nColor) { return ((nColor & ~0xFFFFFF) == 0x10000000 || (nColor & ~0xFFFFFF) == 0x8000000); }

    public static int getRGB(ClipboardSource source, int nColor, int nDefault) {
        return getRGB(source.getPalette(), nColor, nDefault);
    }

    public static int getRGB(Palette pal, int nColor, int nDefault) {
        // Palette values above 0x3F drop 0x40 before the lookup, so 0x8000041 reads palette entry
        // 1; plain values are masked to 24 bits and flipped.
        switch (nColor & ~0xFFFFFF) {
            case 0x1000000:
                return nDefault;
            case 0x4000000:
                return nDefault;
            case 0x8000000:
            case 0x10000000:
                nColor &= 0xFFFFFF;
                if (nColor > 0x3F)
                    nColor -= 0x3F + 1;
                return pal.getRGB(nColor);
            default:
                break;
        }
        return flipRGB(nColor & 0xFFFFFF);
    }

    public static int getMsoColor(Palette pal, int nColor) {
        // System colors get 0x40 added and then the 0x8000000 tag (addition binds before the OR),
        // reversing the shift in getRGB; palette colors only get the tag; all other colors become
        // flipped 24-bit RGB.
        if (Palette.isExcelSystemColor(nColor))
            nColor = nColor + 0x3F + 1 | 0x8000000;
        else if (Palette.isExcelPaletteColor(nColor))
            nColor |= 0x8000000;
        else if (Palette.isPaletteColor(nColor))
            nColor = flipRGB(pal.getRGB(nColor)) & 0xFFFFFF;
        else
            nColor = flipRGB(nColor) & 0xFFFFFF;
        return nColor;
    }

    /**
     * Prepares the destination copy of each element of src in dst, so that a later copy of the
     * array fills them in place.
     */
    public static void preallocateForCopy(Object[] src, Object[] dst, CopyInfo info) {
        // Counts down from the shorter length, so trailing elements of the longer array are
        // untouched and empty arrays do nothing.
        for (int i = Math.min(src.length, dst.length); --i >= 0; ) {
            dst[i] = CopyUtil.newInstance(src[i], info);
            CopyUtil.setDstCopy(src[i], dst[i], info);
        }
    }
}
