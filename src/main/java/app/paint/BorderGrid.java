package app.paint;

/**
 * The edges of a grid of cells as they are painted: a style and a palette colour for each edge.
 * m_borderStylesX[row][col] is the vertical edge left of cell (col, row) and
 * m_borderStylesY[row][col] the horizontal edge above it. A default grid line is held as the
 * negative of its style, so that a cell can clear it; 0 is no edge.
 */
public class BorderGrid {
    public byte[][] m_borderStylesX;
    public byte[][] m_borderColorsX;
    public byte[][] m_borderStylesY;
    public byte[][] m_borderColorsY;
    private int[] m_xPos = new int[0];
    private int[] m_yPos = new int[0];

    /**
     * Makes room for the edges of cols by rows cells; the arrays only grow.
     */
    public void allocBorders(int cols, int rows) {
        if (m_borderStylesX == null || m_borderStylesX.length < rows || m_borderStylesX[0].length < cols) {
            m_borderStylesX = new byte[rows][cols];
            m_borderColorsX = new byte[rows][cols];
            m_borderStylesY = new byte[rows][cols];
            m_borderColorsY = new byte[rows][cols];
            m_xPos = new int[cols];
            m_yPos = new int[rows];
        }
    }

    /**
     * Starts the vertical edge col of rows firstRow to lastRow as a default line of style and
     * color at the device position x.
     */
    public void initY(int col, int firstRow, int lastRow, int x, short style, byte color) {
        m_xPos[col] = x;
        for (int row = firstRow; row <= lastRow; row++) {
            m_borderStylesX[row][col] = (byte)-style;
            m_borderColorsX[row][col] = color;
        }
    }

    /**
     * Starts the horizontal edge row of cols firstCol to lastCol as a default line of style and
     * color at the device position y.
     */
    public void initX(int row, int firstCol, int lastCol, int y, short style, byte color) {
        m_yPos[row] = y;
        for (int col = firstCol; col <= lastCol; col++) {
            m_borderStylesY[row][col] = (byte)-style;
            m_borderColorsY[row][col] = color;
        }
    }

    public void setX(int col, int row, byte style, byte color) {
        m_borderStylesX[row][col] = style;
        m_borderColorsX[row][col] = color;
    }

    public void setY(int col, int row, byte style, byte color) {
        m_borderStylesY[row][col] = style;
        m_borderColorsY[row][col] = color;
    }

    public void clearDefaultX(int col, int row) {
        if (m_borderStylesX[row][col] < 0)
            m_borderStylesX[row][col] = 0;
    }

    public void clearDefaultY(int col, int row) {
        if (m_borderStylesY[row][col] < 0)
            m_borderStylesY[row][col] = 0;
    }

    /**
     * Sets the edges of cell (col, row) that border gives a style.
     */
    public void set(int col, int row, CellBorder border) {
        if (border.m_nLeftStyle != 0)
            setX(col, row, border.m_nLeftStyle, border.m_nLeftColor);
        if (border.m_nRightStyle != 0)
            setX(col + 1, row, border.m_nRightStyle, border.m_nRightColor);
        if (border.m_nTopStyle != 0)
            setY(col, row, border.m_nTopStyle, border.m_nTopColor);
        if (border.m_nBottomStyle != 0)
            setY(col, row + 1, border.m_nBottomStyle, border.m_nBottomColor);
    }

    /**
     * Draws the edges of the cells from (firstCol, firstRow) up to, not including, (lastCol,
     * lastRow), each as a solid line in its colour; medium and thick styles (2 and 5) are drawn
     * wider.
     */
    public void paint(DrawContext gc, Palette palette, int firstCol, int firstRow, int lastCol, int lastRow) {
        for (int row = firstRow; row < lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int style = Math.abs(m_borderStylesX[row][col]);
                if (style != 0) {
                    setPen(gc, palette, style, m_borderColorsX[row][col]);
                    gc.line(m_xPos[col], m_yPos[row] + 1, m_xPos[col], m_yPos[row + 1]);
                }
            }
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col < lastCol; col++) {
                int style = Math.abs(m_borderStylesY[row][col]);
                if (style != 0) {
                    setPen(gc, palette, style, m_borderColorsY[row][col]);
                    gc.line(m_xPos[col] + 1, m_yPos[row], m_xPos[col + 1], m_yPos[row]);
                }
            }
        }
    }

    private static void setPen(DrawContext gc, Palette palette, int style, byte color) {
        int width = style == 5 ? 3 : style == 2 ? 2 : 1;
        gc.setPen(1, width, palette.getRGB(color) | 0xFF000000);
    }
}
