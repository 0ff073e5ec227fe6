/*
 * Stores one cell's border and paints its sides onto a DrawContext. It keeps a style byte and a
 * color byte for each of the four sides and for the diagonal, plus two diagonal direction flags.
 * draw decides which sides to paint and passes each one to drawHorizontal or drawVertical. Both of
 * those first call drawSetup, which picks a fill pattern from the style and sets it with the color
 * on the context; they then size rectangles in device pixels from the context's pixels-per-point
 * values and paint them with patCopy. copy, set and equals each cover all twelve fields.
 */
package app.paint;

public class CellBorder {
    public byte m_nLeftStyle;
    public byte m_nTopStyle;
    public byte m_nRightStyle;
    public byte m_nBottomStyle;
    public byte m_nLeftColor;
    public byte m_nTopColor;
    public byte m_nRightColor;
    public byte m_nBottomColor;
    public byte m_nDiagonalColor;
    public byte m_nDiagonalStyle;
    public boolean m_bDiagonalUp;
    public boolean m_bDiagonalDown;
    /**
     * Style value 0 means no line, and draw skips any side whose style equals eNone.
     */
    public static short eNone = 0;
    public static short eSolid = 1;

    public CellBorder()
    {

    }

    /**
     * Copies every field from border, including the diagonal ones; a null border throws
     * NullPointerException.
     */
    public void copy(CellBorder border)
    {
        m_nLeftStyle = border.m_nLeftStyle;
        m_nTopStyle = border.m_nTopStyle;
        m_nRightStyle = border.m_nRightStyle;
        m_nBottomStyle = border.m_nBottomStyle;
        m_nLeftColor = border.m_nLeftColor;
        m_nTopColor = border.m_nTopColor;
        m_nRightColor = border.m_nRightColor;
        m_nBottomColor = border.m_nBottomColor;
        m_nDiagonalColor = border.m_nDiagonalColor;
        m_nDiagonalStyle = border.m_nDiagonalStyle;
        m_bDiagonalUp = border.m_bDiagonalUp;
        m_bDiagonalDown = border.m_bDiagonalDown;
    }


    /**
     * Top and bottom are painted whenever their style is not eNone, but the left side only when
     * bFirstInGroup and the right side only when bLastInGroup. The diagonal fields are not painted
     * here. x1 and y1 are moved back one pixel before use while x2 and y2 stay as given, so the
     * top and left lines start one pixel before the passed corner.
     */
    public void draw(DrawContext drawContext, int x1, int y1, int x2, int y2, boolean bFirstInGroup, boolean bLastInGroup)
    {
        x1--;
        y1--;
        if (m_nTopStyle != eNone)
            drawHorizontal(drawContext, true, y1, x1, x2, m_nTopStyle, m_nTopColor);
        if (bFirstInGroup && m_nLeftStyle != eNone)
            drawVertical(drawContext, true, x1, y1, y2, m_nLeftStyle,
                    m_nLeftColor);
        if (bLastInGroup && m_nRightStyle != eNone)
            drawVertical(drawContext, false, x2, y1, y2, m_nRightStyle,
                    m_nRightColor);
        if (m_nBottomStyle != eNone)
            drawHorizontal(drawContext, false, y2, x1, x2, m_nBottomStyle,
                    m_nBottomColor);
    }
        /**
         * The line runs from x1 to x2 plus one line width, and it is centred on y using half the
         * difference between a point and a half point. Example with 4 pixels per point, 2 per half
         * point, x1 9, x2 50 and y 20: x = 50-9+4 = 45, x0 = 9-4+1+1 = 7, and y0 = 20-4+1+1 = 18.
         */
        public void drawHorizontal(DrawContext drawContext, boolean bTop, int y, int x1, int x2, int nStyle, int nColor)
    {
        drawSetup(drawContext, nStyle, nColor, false);
        int nLineWidth = drawContext.getPixelsPerPointX();
        int nLineHeight = drawContext.getPixelsPerPointY();
        int x = x2 - x1 + nLineWidth;
        int x0 = x1 - nLineWidth + 1
                + (nLineWidth - drawContext.getPixelsPerHalfPointX()) / 2;
        int y0 = y - nLineHeight + 1
                + (nLineHeight - drawContext.getPixelsPerHalfPointY()) / 2;
        switch (nStyle) {
        // Styles 2, 8, 10 and 12 paint a band two line heights tall, starting one line height
        // above y0. When the left side also uses style 2, the band reaches one more line width to
        // the left.
        case 2:
        case 8:
        case 10:
        case 12:
            int n = 0;
            if (m_nLeftStyle == 2)
                n = nLineWidth;
            drawContext.patCopy(x0 - n, y0 - nLineHeight, x + n,
                    nLineHeight * 2);
            break;

        // Style 5 paints a band three line heights tall, lengthened by one line width at each end
        // whose adjoining vertical side is wide.
        case 5:
            int dx0 = 0;
            if (isWide(m_nLeftStyle))
                dx0 = nLineWidth;
            int dx1 = 0;
            if (isWide(m_nRightStyle))
                dx1 = nLineWidth;
            drawContext.patCopy(x0 - dx0, y0 - nLineHeight, x + dx0 + dx1,
                    nLineHeight * 3);
            break;

        // Style 6 paints two one-line bands, dy above and below y0. The band at y0 - dy is
        // lengthened at wide neighbouring ends, and the band at y0 + dy is shortened by the same
        // amounts. The row at y0 between them is then filled by fillWithColor with value 1.
        case 6:
            dx0 = 0;
            if (isWide(m_nLeftStyle))
                dx0 = drawContext.getPixelsPerPointX();
            dx1 = 0;
            if (isWide(m_nRightStyle))
                dx1 = drawContext.getPixelsPerPointX();
            int dy = bTop ? nLineHeight : -nLineHeight;
            drawContext.patCopy(x0 - dx0, y0 - dy, x + dx0 + dx1, nLineHeight);
            drawContext.patCopy(x0 + dx0, y0 + dy, x - dx0 - dx1, nLineHeight);
            drawContext.fillWithColor(x0, y0, x, nLineHeight, 1);
            break;

        // Single-line styles paint one rectangle that spans the full length and is one line height
        // tall.
        case 4:
        case 9:
        case 11:
        case 13:
        case 3:
        case 1:
            drawContext.patCopy(x0, y0, x, nLineHeight);
            break;

        // Style 7 paints a line one pixel high that ends at x2 rather than at the extended length
        // x.
        case 7:
            drawContext.patCopy(x0, y0, x2 - x0, 1);
            break;

        }
        
    }
    
    /**
     * Chooses a fill pattern number for a style and sets it, together with the color, on the
     * context. b is true for vertical sides and selects a different pattern for styles 13, 4, 8
     * and 3. Styles that are not listed, such as 1, 9 and 11, keep pattern 1. Style 7 uses pattern
     * 2 when getLogPixelsX() is 120 or less, and pattern 1 above that.
     */
    public void drawSetup(DrawContext drawContext, int nStyle, int nColor, boolean b)
    {

        int nPattern = 1;
        switch (nStyle) {
        case 13:
            nPattern = b ? 34 : 35;
            break;

        case 4:
            nPattern = b ? 31 : 30;
            break;

        case 8:
        case 3:
            nPattern = b ? 5 : 6;
            break;

        case 12:
        case 10:
        case 2:
            nPattern = 1;
            break;

        case 7:
            if (drawContext.getLogPixelsX() <= 120)
                nPattern = 2;
            else
                nPattern = 1;
            break;

        case 5:
            nPattern = 1;
            break;

        case 6:
            nPattern = 1;
            break;
        }
        drawContext.setFill((byte) nPattern, nColor, 1);
    }
    
    /**
     * Mirrors drawHorizontal for a side at x. Here the length is y2 - y1 + 1 with no extra line
     * height. Example with 4 pixels per point, 2 per half point, x 30, y1 9 and y2 40: y = 32, x0
     * = 30-4+1+1 = 28, and y0 = 9-4+1+1 = 7.
     */
    public void drawVertical(DrawContext drawContext, boolean bLeft, int x, int y1, int y2, int nStyle, int nColor)
    {
        
        drawSetup(drawContext, nStyle, nColor, true);
        int nLineWidth = drawContext.getPixelsPerPointX();
        int nLineHeight = drawContext.getPixelsPerPointY();
        int y = y2 - y1 + 1;
        int x0 = x - nLineWidth + 1
                + (nLineWidth - drawContext.getPixelsPerHalfPointX()) / 2;
        int y0 = y1 - nLineHeight + 1
                + (nLineHeight - drawContext.getPixelsPerHalfPointY()) / 2;
        switch (nStyle) {

        // Styles 2, 8, 10 and 12 paint a strip two line widths wide, starting one width left of x0
        // and lengthened by one line height.
        case 8:
        case 10:
        case 12:
        case 2:
            drawContext.patCopy(x0 - nLineWidth, y0 - nLineHeight,
                    nLineWidth * 2, y + nLineHeight);
            break;

        case 4:
        case 9:
        case 11:
        case 13:
        case 3:
        case 1:
            drawContext.patCopy(x0, y0, nLineWidth, y);
            break;

        // Style 5 paints a strip three line widths wide. The strip is extended by one line height
        // at the top or bottom when that horizontal side is wide; dx0 holds the top extension
        // here.
        case 5:
            int dx0 = 0;
            if (isWide(m_nTopStyle))
                dx0 = nLineHeight;
            int dy1 = 0;
            if (isWide(m_nBottomStyle))
                dy1 = nLineHeight;
            drawContext.patCopy(x0 - nLineWidth, y0 - dx0, nLineWidth * 3, y
                    + dx0 + dy1);
            break;

        // Style 6 paints two one-width strips, dy1 to either side of x0. The strip at x0 - dy1 is
        // lengthened at wide ends and the one at x0 + dy1 is shortened by the same amounts. The
        // column at x0 between them is then filled with value 1.
        case 6:
            dx0 = 0;
            if (isWide(m_nTopStyle))
                dx0 = nLineHeight;
            int dx1 = 0;
            if (isWide(m_nBottomStyle))
                dx1 = nLineHeight;
            dy1 = bLeft ? nLineWidth : -nLineWidth;
            drawContext.patCopy(x0 - dy1, y0 - dx0, nLineWidth, y + dx0 + dx1);
            drawContext.patCopy(x0 + dy1, y0 + dx0, nLineWidth, y - dx0 - dx1);
            drawContext.fillWithColor(x0, y0, nLineWidth, y, 1);
            break;

        // Style 7 paints a strip one pixel wide that runs from y0 to y2.
        case 7:
            drawContext.patCopy(x0, y0, 1, y2 - y0);
            break;

        }
    }

    /**
     * Only styles 5 and 6 count as wide. The draw methods extend lines on neighbouring sides by
     * one line thickness at ends that meet a wide side.
     */
    public static boolean isWide(int nStyle)
    {
        return nStyle == 5 || nStyle == 6;
    }
    
    
    /**
     * Compares all twelve fields. Because the parameter type is CellBorder, this overloads
     * Object.equals rather than overriding it, so it is chosen only when the argument's static
     * type is CellBorder.
     */
    public boolean equals(CellBorder border)
    {
        return m_nTopStyle == border.m_nTopStyle
                && m_nTopColor == border.m_nTopColor
                && m_nLeftStyle == border.m_nLeftStyle
                && m_nLeftColor == border.m_nLeftColor
                && m_nBottomStyle == border.m_nBottomStyle
                && m_nBottomColor == border.m_nBottomColor
                && m_nRightStyle == border.m_nRightStyle
                && m_nRightColor == border.m_nRightColor
                && m_nDiagonalStyle == border.m_nDiagonalStyle
                && m_nDiagonalColor == border.m_nDiagonalColor
                && m_bDiagonalUp == border.m_bDiagonalUp
                && m_bDiagonalDown == border.m_bDiagonalDown;
    }
    
    /**
     * Each int is narrowed to a byte, so values outside -128 to 127 wrap; for example, 200 is
     * stored as -56.
     */
    public void set(int nLeftStyle, int nTopStyle, int nRightStyle, int nBottomStyle, int nDiagonalStyle,
                    int nLeftColor, int nTopColor, int nRightColor, int nBottomColor, int nDiagonalColor,
                    boolean bDiagonalUp, boolean bDiagonalDown)
    {
        m_nLeftStyle = (byte)nLeftStyle;
        m_nTopStyle = (byte)nTopStyle;
        m_nRightStyle = (byte)nRightStyle;
        m_nBottomStyle = (byte)nBottomStyle;
        m_nDiagonalStyle = (byte)nDiagonalStyle;
        m_nLeftColor = (byte)nLeftColor;
        m_nTopColor = (byte)nTopColor;
        m_nRightColor = (byte)nRightColor;
        m_nBottomColor = (byte)nBottomColor;
        m_nDiagonalColor = (byte)nDiagonalColor;
        m_bDiagonalUp = bDiagonalUp;
        m_bDiagonalDown = bDiagonalDown;
    }
}
