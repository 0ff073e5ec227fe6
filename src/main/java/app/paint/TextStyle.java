package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * How a text is laid out: its font runs, alignment, orientation, reading order and wrapping.
 * Horizontal alignment is 1 left, 2 centre, 3 right or 5 justify; vertical alignment is 0 top,
 * 1 centre, 2 bottom or 3 justify. The orientation type is 0 horizontal, 1 stacked, 2 and 3 turned
 * a right angle either way, or 4 rotated by the orientation value in degrees.
 */
public class TextStyle extends ChartData {
    private FontRunList m_runs;
    private int m_horizontalAlignment;
    private int m_verticalAlignment;
    private int m_orientationType;
    private int m_orientationValue;
    private boolean m_orientationAuto;
    private int m_readingOrder;
    private boolean m_wordWrap;
    private boolean m_characterWrap;
    private boolean m_ellipses;
    private boolean m_topLineAdjustment;
    private boolean m_textWidthKludge;

    public TextStyle() {
    }

    /**
     * Maps the horizontal alignment of a file's text records (1 left, 2 centre, 3 right,
     * 4 justify) to the one a style holds.
     */
    public static int fixHorzAlignment(int alignment) {
        return alignment == 4 ? 5 : alignment;
    }

    public static int unfixHorzAlignment(int alignment) {
        return alignment == 5 ? 4 : alignment == 0 ? 1 : alignment;
    }

    /**
     * Maps the vertical alignment of a file's text records (1 top, 2 centre, 3 bottom, 4 justify)
     * to the one a style holds.
     */
    public static int fixVertAlignment(int alignment) {
        return alignment - 1;
    }

    public static int unfixVertAlignment(int alignment) {
        return alignment + 1;
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new TextStyle();
    }

    public void copy(CopySource src, CopyInfo info) {
        TextStyle style = (TextStyle)src;
        m_runs = style.m_runs != null ? (FontRunList)style.m_runs.clone(info) : null;
        m_horizontalAlignment = style.m_horizontalAlignment;
        m_verticalAlignment = style.m_verticalAlignment;
        m_orientationType = style.m_orientationType;
        m_orientationValue = style.m_orientationValue;
        m_orientationAuto = style.m_orientationAuto;
        m_readingOrder = style.m_readingOrder;
        m_wordWrap = style.m_wordWrap;
        m_characterWrap = style.m_characterWrap;
        m_ellipses = style.m_ellipses;
        m_topLineAdjustment = style.m_topLineAdjustment;
        m_textWidthKludge = style.m_textWidthKludge;
    }

    /**
     * Returns 0 when both styles lay text out alike, 1 otherwise; runs match when they are the
     * same list.
     */
    public int compare(CopySource src) {
        TextStyle style = (TextStyle)src;
        return m_runs == style.m_runs && m_horizontalAlignment == style.m_horizontalAlignment
            && m_verticalAlignment == style.m_verticalAlignment
            && m_orientationType == style.m_orientationType
            && m_orientationValue == style.m_orientationValue
            && m_orientationAuto == style.m_orientationAuto && m_readingOrder == style.m_readingOrder
            && m_wordWrap == style.m_wordWrap && m_characterWrap == style.m_characterWrap
            && m_ellipses == style.m_ellipses && m_topLineAdjustment == style.m_topLineAdjustment
            && m_textWidthKludge == style.m_textWidthKludge ? 0 : 1;
    }

    public FontRunList getRuns() {
        return m_runs;
    }

    public void setRuns(FontRunList runs) {
        m_runs = runs;
    }

    public int getNumFonts() {
        return m_runs != null ? m_runs.getNumFonts() : 0;
    }

    public Font getFont(int run) {
        return m_runs.getFont(run);
    }

    public int getFontPos(int run) {
        return m_runs.getFontPos(run);
    }

    /**
     * Makes font the one font of the text.
     */
    public void setFont(Font font) {
        if (m_runs == null)
            m_runs = new FontRunList();
        m_runs.setFont(font);
    }

    public int getHorizontalAlignment() {
        return m_horizontalAlignment;
    }

    public void setHorizontalAlignment(int alignment) {
        m_horizontalAlignment = alignment;
    }

    public int getVerticalAlignment() {
        return m_verticalAlignment;
    }

    public void setVerticalAlignment(int alignment) {
        m_verticalAlignment = alignment;
    }

    public int getOrientationType() {
        return m_orientationType;
    }

    public void setOrientationType(int type) {
        m_orientationType = type;
    }

    public int getOrientationValue() {
        return m_orientationValue;
    }

    public void setOrientationValue(int value) {
        m_orientationValue = value;
    }

    public boolean isOrientationAuto() {
        return m_orientationAuto;
    }

    public void setOrientationAuto(boolean auto) {
        m_orientationAuto = auto;
    }

    public boolean isOrientationRightAngle() {
        return m_orientationType == 2 || m_orientationType == 3;
    }

    public int getReadingOrder() {
        return m_readingOrder;
    }

    public void setReadingOrder(int order) {
        m_readingOrder = order;
    }

    public boolean isWordWrap() {
        return m_wordWrap;
    }

    public void setWordWrap(boolean wrap) {
        m_wordWrap = wrap;
    }

    public boolean isCharacterWrap() {
        return m_characterWrap;
    }

    public void setCharacterWrap(boolean wrap) {
        m_characterWrap = wrap;
    }

    public boolean isEllipses() {
        return m_ellipses;
    }

    public void setEllipses(boolean ellipses) {
        m_ellipses = ellipses;
    }

    /**
     * The space between lines in twips; no style sets any.
     */
    public int getInterLineSpacing() {
        return 0;
    }

    public boolean isTopLineAdjustment() {
        return m_topLineAdjustment;
    }

    public void setTopLineAdjustment(boolean adjust) {
        m_topLineAdjustment = adjust;
    }

    public boolean isTextWidthKludge() {
        return m_textWidthKludge;
    }

    public void setTextWidthKludge(boolean kludge) {
        m_textWidthKludge = kludge;
    }
}
