package com.selnotia;

import sheet.CellFormat;

import app.binary.LocalizedException;

/**
 * Wraps one CellFormat taken from a workbook. WorkBook.setRangeStyle hands this object's
 * CellFormat back to the sheet, so the usual flow is to get a style, change it and set it again.
 */
public class RangeStyle {
    /**
     * Border style codes for the get and set methods of every border edge. They are shorts to
     * match the CellFormat signatures.
     */
    public static final short eBorderNone = 0;// no border
    public static final short eBorderThin = 1;// thin border
    public static final short eBorderMedium = 2;// medium border
    public static final short eBorderDashed = 3;// dashed border
    public static final short eBorderDotted = 4;// dotted border
    public static final short eBorderThick = 5;// thick border
    public static final short eBorderDouble = 6;// double border
    public static final short eBorderHair = 7;// hair border
    public static final short eBorderMediumDash = 8;// medium dashed border
    public static final short eBorderDashDot = 9;// dash & dot border
    public static final short eBorderMediumDashDot = 10;// medium dash & dot border
    public static final short eBorderDashDotDot = 11;// dash dot & dot border
    public static final short eBorderMediumDashDotDot = 12;// medium dash dot & dot border
    public static final short eBorderSlantedDashDot = 13;// slanted dash dot border

    /**
     * Codes for setHorizontalAlignment. Here 0 means General, not Left.
     */
    public static final short eHorizontalAlignmentGeneral = 0;// General alignment
    public static final short eHorizontalAlignmentLeft = 1;// Left alignment
    public static final short eHorizontalAlignmentCenter = 2;// Centered
    public static final short eHorizontalAlignmentRight = 3;// Right
    public static final short eHorizontalAlignmentFill = 4;// Filled to width of the cell
    public static final short eHorizontalAlignmentJustify = 5;// Justified the cell
    public static final short eHorizontalAlignmentCenterAcrossCells = 6;// Centered across cells

    /**
     * Vertical codes are numbered separately from the horizontal ones: 0 is Top here, while 0 is
     * General for horizontal alignment.
     */
    public static final short eVerticalAlignmentTop = 0;// Top alignment
    public static final short eVerticalAlignmentCenter = 1;// Centered vertically
    public static final short eVerticalAlignmentBottom = 2;// Bottom alignment
    public static final short eVerticalAlignmentJustify = 3;// Justified vertically

    /**
     * Set once by the constructor and never reassigned. Every method dereferences it, so a null
     * passed in fails with a NullPointerException on first use.
     */
    private CellFormat cellFormat = null;


    /**
     * Package-private, so outside code gets instances from WorkBook.getRangeStyle.
     */
    RangeStyle(CellFormat cellFormat) {
        this.cellFormat = cellFormat;
    }


    /**
     * Lets WorkBook.setRangeStyle pass the wrapped format back to the model.
     */
    CellFormat getCellFormat() {
        return cellFormat;
    }


    /**
     * Gets the NumberFormat for a cell.
     *
     * @return the Format
     */
    public String getCustomFormat() {
        return cellFormat.number().getCustomFormat();
    }


    /**
     * Sets the NumberFormat applied to a cell or a range of cells.
     *
     * @param format String that represent new NumberFormat for a cell
     * @throws Exception
     */
    public void setCustomFormat(String format) throws Exception {
        // The declared Exception is passed on, so a format the model rejects reaches the caller.
        cellFormat.number().setCustomFormat(format);
    }

    /**
     * Gets whether a cell is in a merged range.
     *
     * @return True if the cell or range of cell is merged, False otherwise.
     */
    public boolean getMergeCells() {
        return cellFormat.isMergeCells();
    }


    /**
     * Sets whether a cell or range cell is merged to a single cell.
     *
     * @param mergeCells
     */
    public void setMergeCells(boolean mergeCells) {
        cellFormat.setMergeCells(mergeCells);
    }


    /**
     * Returns the name of the font used for the cell or range of cell.
     *
     * @return font name
     */
    public String getFontName() {
        return cellFormat.getFontName();
    }


    /**
     * Sets the name of the font used for the cell or range of cells.
     *
     * @param fontName
     */
    public void setFontName(String fontName) {
        cellFormat.setFontName(fontName);
    }


    /**
     * Gets the size of the font in points.
     *
     * @return size of the font in points
     */
    public int getFontSize() {
        return cellFormat.getFontSize();
    }

    /**
     * Sets the size of the font in points.
     *
     * @param size
     */
    public void setFontSize(int size) {
        // A LocalizedException is rethrown unchecked, so the caller learns that the size was
        // refused.
        try {
            cellFormat.setFontSize(size);
        } catch (LocalizedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Gets whether the cells font is italic
     *
     * @return true if italic
     */
    public boolean getFontItalic() {
        return cellFormat.isFontItalic();
    }


    /**
     * Sets whether the cells font is italic
     *
     * @param value
     */
    public void setFontItalic(boolean value) {
        cellFormat.setFontItalic(value);
    }


    /**
     * Gets whether the cells font is underlined.
     */
    public boolean getFontUnderline() {
        return cellFormat.isFontUnderline();
    }


    /**
     * Sets whether the cells font is underline-faced.
     */
    public void setFontUnderline(boolean value) {
        cellFormat.setFontUnderline(value);
    }


    /**
     * Gets whether the cells font is bold
     */
    public boolean getFontBold() {
        return cellFormat.isFontBold();
    }


    /**
     * Sets whether the cells font is bold
     */
    public void setFontBold(boolean value) {
        cellFormat.setFontBold(value);
    }


    /**
     * Gets the color of the cells font.
     */
    public int getFontColor() {
        return cellFormat.getFontColor();
    }


    /**
     * Sets the color of the cell's font.
     */
    public void setFontColor(int value) {
        cellFormat.setFontColor(value);
    }


    /**
     * Returns whether words are wrapped in the cell.
     *
     * @return true if words are wrapped. False otherwise.
     */
    public boolean isWordWrap() {
        return cellFormat.isWordWrap();
    }


    /**
     * Sets whether to wrap words in the cell.
     *
     * @param value
     */
    public void setWordWrap(boolean value) {
        cellFormat.setWordWrap(value);
    }


    /**
     * Gets the type of pattern used for the cell's background.
     */
    public short getPattern() {
        return cellFormat.getPattern();
    }


    /**
     * Sets the pattern used for the cell's background.
     */
    public void setPattern(short value) {
        cellFormat.setPattern(value);
    }


    /**
     * Gets the background color of the cell.
     *
     * @return the background color of the cell
     */
    public int getPatternBG() {
        return cellFormat.getPatternBG();
    }


    /// <summary>
    ///  Set the color of the background of the cell.
    /// </summary>
    public void setPatternBG(int value) {
        cellFormat.setPatternBG(value);
    }


    /// <summary>
    ///  Gets the foreground color of the cell.
    /// </summary>
    public int getPatternFG() {
        return cellFormat.getPatternFG();
    }


    /// <summary>
    ///  Set the color of the foreground of the cell.
    /// </summary>
    public void setPatternFG(int value) {
        cellFormat.setPatternFG(value);
    }


    /**
     * Gets the horizontal alignment of the cell.
     *
     * @return the horizontal alignment of the cell.
     */
    public short getHorizontalAlignment() {
        return cellFormat.getHorizontalAlignment();
    }


    /**
     * Sets the horizontal alignment of the cell.
     *
     * @param horizontalAlignment
     */
    public void setHorizontalAlignment(short horizontalAlignment) {
        try {
            cellFormat.setHorizontalAlignment(horizontalAlignment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the vertical alignment of the cell.
    /// </summary>
    public short getVerticalAlignment() {
        return cellFormat.getVerticalAlignment();
    }


    /// <summary>
    ///  Sets the vertical alignment of the cell
    /// </summary>
    public void setVerticalAlignment(short verticalAlignment) {
        // Exceptions are rethrown unchecked, as in setHorizontalAlignment.
        try {
            cellFormat.setVerticalAlignment(verticalAlignment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the border type of the top of the cell.
    /// </summary>
    public short getTopBorder() {
        return cellFormat.getTopBorder();
    }


    /// <summary>
    ///  Sets the border type of the top of the cell.
    /// </summary>
    public void setTopBorder(short topBorder) {
        // An unsupported code is reported to the caller as an unchecked exception.
        try {
            cellFormat.setTopBorder(topBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the topBoder color of the cell.
    /// </summary>
    public int getTopBorderColor() {
        return cellFormat.getTopBorderColor();
    }


    /// <summary>
    ///  Sets the color of the topBorder of the cell.
    /// </summary>
    public void setTopBorderColor(int value) {
        // Only LocalizedException is caught here; other exceptions still propagate.
        try {
            cellFormat.setTopBorderColor(value);
        } catch (LocalizedException e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the border type of the bottom of the cell.
    /// </summary>
    public short getBottomBorder() {
        return cellFormat.getBottomBorder();
    }


    /// <summary>
    ///  Sets the border type of the bottom of the cell.
    /// </summary>
    public void setBottomBorder(short bottomBorder) {
        try {
            cellFormat.setBottomBorder(bottomBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the bottomBoder color of the cell.
    /// </summary>
    public int getBottomBorderColor() {
        return cellFormat.getBottomBorderColor();
    }


    /// <summary>
    ///  Sets the color of the bottomBorder of the cell.
    /// </summary>
    public void setBottomBorderColor(int value) {
        try {
            // Unlike the top border colour, every exception is wrapped here.
            cellFormat.setBottomBorderColor(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the border type of the left of the cell.
    /// </summary>
    public short getLeftBorder() {
        return cellFormat.getLeftBorder();
    }


    /// <summary>
    ///  Sets the border type of the left of the cell.
    /// </summary>
    public void setLeftBorder(short leftBorder) {
        try {
            cellFormat.setLeftBorder(leftBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the leftBoder color of the cell.
    /// </summary>
    public int getLeftBorderColor() {
        return cellFormat.getLeftBorderColor();
    }


    /// <summary>
    ///  Sets the color of the leftBorder of the cell.
    /// </summary>
    public void setLeftBorderColor(int value) {
        // No try block here, so any runtime exception from the model reaches the caller.
        cellFormat.setLeftBorderColor(value);
    }


    /// <summary>
    ///  Gets the border type of the right of the cell.
    /// </summary>
    public short getRightBorder() {
        return cellFormat.getRightBorder();
    }


    /// <summary>
    ///  Sets the border type of the right of the cell.
    /// </summary>
    public void setRightBorder(short rightBorder) {
        try {
            cellFormat.setRightBorder(rightBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the rightBoder color of the cell.
    /// </summary>
    public int getRightBorderColor() {
        return cellFormat.getRightBorderColor();
    }


    /// <summary>
    ///  Sets the color of the rightBorder of the cell.
    /// </summary>
    public void setRightBorderColor(int value) {
        try {
            cellFormat.setRightBorderColor(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the border type of the horizontal inside of the cell.
    /// </summary>
    public short getHorizontalInsideBorder() {
        return cellFormat.getHorizontalInsideBorder();
    }


    /// <summary>
    ///  Sets the border type of the horizontal inside of the cell.
    /// </summary>
    public void setHorizontalInsideBorder(short horizontalInsideBorder) {
        try {
            cellFormat.setHorizontalInsideBorder(horizontalInsideBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the horizontalInsideBoder color of the cell.
    /// </summary>
    public int getHorizontalInsideBorderColor() {
        return cellFormat.getHorizontalInsideBorderColor();
    }


    /// <summary>
    ///  Sets the color of the horizontalInsideBorder of the cell.
    /// </summary>
    public void setHorizontalInsideBorderColor(int value) {
        // Not wrapped, same as setLeftBorderColor: runtime exceptions propagate.
        cellFormat.setHorizontalInsideBorderColor(value);
    }


    /// <summary>
    ///  Gets the border type of the Vertical inside of the cell.
    /// </summary>
    public short getVerticalInsideBorder() {
        return cellFormat.getVerticalInsideBorder();
    }


    /// <summary>
    ///  Sets the border type of the Vertical inside of the cell.
    /// </summary>
    public void setVerticalInsideBorder(short verticalInsideBorder) {
        try {
            cellFormat.setVerticalInsideBorder(verticalInsideBorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /// <summary>
    ///  Gets the verticalInsideBoder color of the cell.
    /// </summary>
    public int getVerticalInsideBorderColor() {
        return cellFormat.getVerticalInsideBorderColor();
    }


    /// <summary>
    ///  Sets the color of the verticalInsideBorder of the cell.
    /// </summary>
    public void setVerticalInsideBorderColor(int value) {
        try {
            // Every exception reaches the caller, wrapped as an unchecked exception.
            cellFormat.setVerticalInsideBorderColor(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
