package app.paint;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.LockGroup;
import view.AbstractComponent;

/**
 * A font as the workbook's font table holds it (the FONT record): face name, height in twips,
 * style flags, character set and a palette colour index. An optional size basis makes a chart
 * font scale with its chart.
 */
public class Font extends CopyableIndexedObject {
    public String m_name;
    public int m_nHeight;
    public boolean m_bBold;
    public boolean m_bItalic;
    public boolean m_bUnderline;
    public boolean m_bStrikeout;
    public boolean m_bOutline;
    public boolean m_bShadow;
    public int m_iCharSet;
    public int m_nPalIndex;
    private SizeBasis m_fontBasis;

    /**
     * The group names the owner of the font; the font keeps no reference to it.
     */
    public Font(LockGroup group) {
    }

    public Font(LockGroup group, String name, int height, boolean bold, boolean italic) {
        setFont(height, name, bold, italic);
    }

    /**
     * A sans-serif font of the given height in twips for the user interface of a view.
     */
    public static Font getLocalSansSerif(AbstractComponent owner, int height, boolean bold, boolean italic) {
        return getLocalSansSerif(owner.getGroup(), height, bold, italic);
    }

    public static Font getLocalSansSerif(LockGroup group, int height, boolean bold, boolean italic) {
        return new Font(group, "SansSerif", height, bold, italic);
    }

    /**
     * The height in twips that a user interface font of the given height takes in the group.
     */
    public static int adjustHeight(int height, LockGroup group) {
        return height;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info) {
        return new Font((LockGroup)null);
    }

    protected void sharedCopy(CopySource src, CopyInfo info) {
        copy((Font)src);
    }

    public void copy(Font src) {
        m_name = src.m_name;
        m_nHeight = src.m_nHeight;
        m_bBold = src.m_bBold;
        m_bItalic = src.m_bItalic;
        m_bUnderline = src.m_bUnderline;
        m_bStrikeout = src.m_bStrikeout;
        m_bOutline = src.m_bOutline;
        m_bShadow = src.m_bShadow;
        m_iCharSet = src.m_iCharSet;
        m_nPalIndex = src.m_nPalIndex;
        if (src.m_fontBasis == null)
            m_fontBasis = null;
        else
            createFontBasis().copy(src.m_fontBasis);
    }

    /**
     * Returns 0 when the fonts match in every attribute and size basis, 1 otherwise.
     */
    public int compare(CopySource src, CopyInfo info) {
        Font font = (Font)src;
        return (m_name == null ? font.m_name == null : m_name.equals(font.m_name))
            && m_nHeight == font.m_nHeight && m_bBold == font.m_bBold && m_bItalic == font.m_bItalic
            && m_bUnderline == font.m_bUnderline && m_bStrikeout == font.m_bStrikeout
            && m_bOutline == font.m_bOutline && m_bShadow == font.m_bShadow
            && m_iCharSet == font.m_iCharSet && m_nPalIndex == font.m_nPalIndex
            && (m_fontBasis == null ? font.m_fontBasis == null
                : font.m_fontBasis != null && m_fontBasis.compare(font.m_fontBasis) == 0) ? 0 : 1;
    }

    public void setFont(int height, String name, boolean bold, boolean italic) {
        m_nHeight = height;
        m_name = name;
        m_bBold = bold;
        m_bItalic = italic;
    }

    public void setFont(int height, boolean bold, boolean italic, boolean underline, boolean strikeout,
            boolean outline, boolean shadow, int palIndex, String name, int charSet) {
        setFont(height, name, bold, italic);
        m_bUnderline = underline;
        m_bStrikeout = strikeout;
        m_bOutline = outline;
        m_bShadow = shadow;
        m_nPalIndex = palIndex;
        m_iCharSet = charSet;
    }

    public void setFontName(String name) {
        m_name = name;
    }

    public void setSize(short height) {
        m_nHeight = height;
    }

    public String getName() {
        return m_name;
    }

    public int getHeight() {
        return m_nHeight;
    }

    /**
     * The height in whole points at the given scale percentage; 20 twips make a point.
     */
    public int getSizeInPoints(int percent) {
        return m_nHeight * percent / 2000;
    }

    public boolean getBold() {
        return m_bBold;
    }

    public boolean getItalic() {
        return m_bItalic;
    }

    public boolean getUnderline() {
        return m_bUnderline;
    }

    public int getColor() {
        return m_nPalIndex;
    }

    /**
     * Marks the font as used, so that it is written with the workbook's font table.
     */
    public void setUsed() {
        setUsedIndexFlag();
    }

    public boolean isFontBasis() {
        return m_fontBasis != null;
    }

    public SizeBasis getFontBasis() {
        return m_fontBasis;
    }

    /**
     * Gives the font a size basis, started from its own height, unless it has one already.
     */
    public SizeBasis createFontBasis() {
        if (m_fontBasis == null) {
            m_fontBasis = new SizeBasis(this);
            m_fontBasis.init();
        }
        return m_fontBasis;
    }

    public void initFontBasis() {
        m_fontBasis.init();
    }

    public void clearFontBasis() {
        m_fontBasis = null;
    }
}
