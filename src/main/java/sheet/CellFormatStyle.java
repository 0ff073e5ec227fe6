/*
 * Holds one cell-formatting description as separate "defined" flags plus values for value format,
 * font, alignment, borders, fill pattern, protection and a pivot-range-button marker, each set and
 * read through setter/getter pairs. getCellFormat consumes it: under the book's lock it builds a
 * CellFormat and applies an attribute only when its group flag and its own flag are both set,
 * turning palette indexes into RGB through the book's Palette. newInstance and copy form the
 * duplication path: newInstance picks the worksheet the duplicate belongs to, then copy transfers
 * state from the source, and equals compares exactly the fields copy transfers. Each setter/getter
 * pair shares one field, and that pairing, not the field's name, decides what the field holds.
 */
package sheet;

import app.paint.CharacterFormat;
import app.paint.Palette;
import app.paint.CellBorder;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FormatFlag;

/**
 * Instances serve as CopyableContainer results of newInstance and are taken back as CopySource in
 * copy and equals.
 */
public class CellFormatStyle extends ChartData
{
    /**
     * Fixed at construction and excluded from Java serialization by transient; getBook reaches the
     * book through it.
     */
    private final transient Worksheet sheet;

    /**
     * Per-edge border styles and palette color indexes read by getCellFormat; the object itself is
     * never replaced, so copy fills it in place.
     */
    private final CellBorder copy = new CellBorder();

    /**
     * When true, getCellFormat marks the built format as a pivot range button.
     */
    private boolean pivotRangeButton;

    /**
     * Alignment "defined" flags; getCellFormat applies an alignment value only when alignFlag and
     * that attribute's own flag are both true.
     */
    private boolean alignFlag;
    private boolean hAlignFlag;
    private boolean vAlignFlag;
    private boolean wrapFlag;
    private boolean rotateFlag;
    private boolean justifyFlag;
    private boolean indentFlag;
    private boolean shrinkToFitFlag;
    /**
     * Narrowed to short in getCellFormat, so values beyond the short range wrap, e.g. 70000
     * becomes 70000 - 65536 = 4464.
     */
    private int hAlignment;
    private int vAlignment;
    private boolean wrap;
    /**
     * Also narrowed to short when applied; clearOrientation writes the no-orientation value here.
     */
    private int rotation;
    private int indent;
    private boolean shrinkToFit;

    /**
     * Gates whether getCellFormat passes valueFormat on to the built format.
     */
    private boolean valueFormatFlag;
    private boolean customValueFormatFlag;
    private FormatFlag valueFormat;

    /**
     * Font group flag; none of the font attributes below reach the built format unless this is
     * true.
     */
    private boolean fontFlag;
    /**
     * Italic and bold are applied only when this flag and their own defined flag are both true.
     */
    private boolean fontStyleFlag;
    private boolean fontItalicFlag;
    /**
     * setIsFontItalic writes this and also raises fontItalicFlag, so callers need not set the flag
     * separately.
     */
    private boolean fontItalicValue;
    private boolean fontBoldFlag;
    /**
     * setIsFontBold likewise raises fontBoldFlag alongside the value.
     */
    private boolean fontBoldValue;
    private boolean fontStrikeoutFlag;
    /**
     * setIsFontStrikeout writes only this value; fontStrikeoutFlag must be set on its own for
     * getCellFormat to apply it.
     */
    private boolean fontStrikeoutValue;

    /**
     * Holds the font-underline-defined flag, written by setIsFontUnderlineDefined and read by
     * isFontUnderlineDefined.
     */
    private boolean isAlignDefined;
    /**
     * Holds the font-size-defined flag (setIsFontSizeDefined / isFontSizeDefined).
     */
    private boolean isBorderDefined;
    /**
     * Holds the font size in twips (setFontSizeTwips / getFontSizeTwips).
     */
    private int isBottomBorderDefined;
    /**
     * Holds the font underline value; getCellFormat treats any nonzero value as underline on.
     */
    private short isCopyBetweenSheets;
    /**
     * Holds the font-color-defined flag (setIsFontColorDefined / isFontColorDefined).
     */
    private boolean isFillPatternDefined;
    /**
     * Holds the font color as a palette index (setFontColor / getFontColor).
     */
    private int isFontBold;
    /**
     * Holds the border group flag (setIsBorderDefined / isBorderDefined); no edge is applied
     * unless it is true.
     */
    private boolean isFontBoldDefined;
    /**
     * Holds the top-border-defined flag.
     */
    private boolean isFontColorDefined;
    /**
     * Holds the left-border-defined flag.
     */
    private boolean isFontDefined;
    /**
     * Holds the bottom-border-defined flag.
     */
    private boolean isFontItalic;
    /**
     * Holds the right-border-defined flag.
     */
    private boolean isFontItalicDefined;
    /**
     * Holds the pattern-defined flag (setIsPatternDefined / isPatternDefined).
     */
    private boolean isFontSizeDefined;
    /**
     * Holds the fill-pattern-defined flag that gates setPattern in getCellFormat.
     */
    private boolean isFontStrikeout;
    /**
     * Holds the pattern-foreground-defined flag.
     */
    private boolean isFontStrikeoutDefined;
    /**
     * Holds the pattern-background-defined flag.
     */
    private boolean isFontStyleDefined;
    /**
     * Holds the fill pattern; as a byte its range is -128 to 127, and the sign carries through the
     * short cast in getCellFormat.
     */
    private byte isFontUnderlineDefined;
    /**
     * Holds the pattern foreground palette index as a signed byte, so an index passed in as
     * (byte)200 is read back as -56.
     */
    private byte isHAlignDefined;
    /**
     * Holds the pattern background palette index, with the same signed byte range.
     */
    private byte isHidden;
    /**
     * Holds the protection group flag (setIsProtectDefined / isProtectDefined).
     */
    private boolean isHiddenDefined;
    /**
     * Holds the locked-defined flag.
     */
    private boolean isLeftBorderDefined;
    /**
     * Holds the hidden-defined flag.
     */
    private boolean isLocked;
    /**
     * Holds the locked value.
     */
    private boolean isLockedDefined;
    /**
     * Holds the hidden value.
     */
    private boolean isPatternBGDefined;


    public CellFormatStyle(Worksheet worksheet)
    {
        sheet = worksheet;
    }


    /**
     * Requires copyInfo to be a CopyOptions; any other CopyInfo fails the cast with
     * ClassCastException.
     */
    public CopyableContainer newInstance(CopyInfo copyInfo)
    {
        CopyOptions copyops;

        copyops = (CopyOptions)copyInfo;
        // A copy between sheets binds the new instance to the destination sheet, so its getBook
        // and palette come from there; otherwise it stays on this sheet.
        return(new CellFormatStyle((copyops.isCopyBetweenSheets() ? copyops.getDstSheet() : sheet)));
    }


    /**
     * Expects to run on an instance from newInstance; the source must be a CellFormatStyle or the
     * cast throws.
     */
    public void copy(CopySource copyContainer, CopyInfo copyInfo)
    {
        CellFormatStyle   srcFormat = (CellFormatStyle)copyContainer;

        // Font flags and values come first, then the fields behind font size, underline, color and
        // the border/fill flags.
        fontFlag = srcFormat.fontFlag;
        fontStyleFlag = srcFormat.fontStyleFlag;
        fontItalicFlag = srcFormat.fontItalicFlag;
        fontItalicValue = srcFormat.fontItalicValue;
        fontBoldFlag = srcFormat.fontBoldFlag;
        fontBoldValue = srcFormat.fontBoldValue;
        fontStrikeoutFlag = srcFormat.fontStrikeoutFlag;
        fontStrikeoutValue = srcFormat.fontStrikeoutValue;

        isAlignDefined = srcFormat.isAlignDefined;
        isCopyBetweenSheets = srcFormat.isCopyBetweenSheets;
        isBorderDefined = srcFormat.isBorderDefined;
        isBottomBorderDefined = srcFormat.isBottomBorderDefined;

        isFillPatternDefined = srcFormat.isFillPatternDefined;
        isFontBold = srcFormat.isFontBold;
        isFontBoldDefined = srcFormat.isFontBoldDefined;
        isFontColorDefined = srcFormat.isFontColorDefined;
        isFontDefined = srcFormat.isFontDefined;
        isFontItalic = srcFormat.isFontItalic;
        isFontItalicDefined = srcFormat.isFontItalicDefined;

        // Border contents go into this instance's own border object rather than sharing the
        // source's.
        copy.copy(srcFormat.copy);

        isFontSizeDefined = srcFormat.isFontSizeDefined;
        isFontStrikeout = srcFormat.isFontStrikeout;
        isFontStrikeoutDefined = srcFormat.isFontStrikeoutDefined;
        isFontStyleDefined = srcFormat.isFontStyleDefined;
        isFontUnderlineDefined = srcFormat.isFontUnderlineDefined;
        isHAlignDefined = srcFormat.isHAlignDefined;
        isHidden = srcFormat.isHidden;
    }


    /**
     * Takes a CopySource, so it overloads rather than overrides Object.equals; it compares the
     * same fields copy transfers, including the border contents.
     */
    public boolean equals(CopySource obj)
    {
        CellFormatStyle   comp;

        // Null and other CopySource types fall here and compare unequal.
        if(!(obj instanceof CellFormatStyle))
            return(false);

        comp = (CellFormatStyle)obj;
        return(fontFlag == comp.fontFlag &&
               fontStyleFlag == comp.fontStyleFlag &&
               fontItalicFlag == comp.fontItalicFlag &&
               fontItalicValue  == comp.fontItalicValue &&
               fontBoldFlag == comp.fontBoldFlag &&
               fontBoldValue == comp.fontBoldValue &&
               fontStrikeoutFlag == comp.fontStrikeoutFlag &&
               fontStrikeoutValue == comp.fontStrikeoutValue &&

               isAlignDefined == comp.isAlignDefined &&
               isCopyBetweenSheets == comp.isCopyBetweenSheets &&
               isBorderDefined == comp.isBorderDefined &&
               isBottomBorderDefined == comp.isBottomBorderDefined &&

               isFillPatternDefined == comp.isFillPatternDefined &&
               isFontBold == comp.isFontBold &&
               isFontBoldDefined == comp.isFontBoldDefined &&
               isFontColorDefined == comp.isFontColorDefined &&
               isFontDefined == comp.isFontDefined &&
               isFontItalic == comp.isFontItalic &&
               isFontItalicDefined == comp.isFontItalicDefined &&

               copy.equals(comp.copy) &&

               isFontSizeDefined == comp.isFontSizeDefined &&
               isFontStrikeout == comp.isFontStrikeout &&
               isFontStrikeoutDefined == comp.isFontStrikeoutDefined &&
               isFontStyleDefined == comp.isFontStyleDefined &&
               isFontUnderlineDefined == comp.isFontUnderlineDefined &&
               isHAlignDefined == comp.isHAlignDefined &&
               isHidden == comp.isHidden);
    }


    public CellBorder getBorder()
    {
        return(copy);
    }


    public Worksheet getSheet()
    {
        return(sheet);
    }


    /**
     * Reads the book from the worksheet given at construction, so a null worksheet fails here with
     * NullPointerException.
     */
    public Book getBook()
    {
        return(getSheet().m_book);
    }


    public boolean isPivotRangeButton()
    {
        return(pivotRangeButton);
    }


    public void setIsPivotRangeButton(boolean bPivotRangeButton)
    {
        pivotRangeButton = bPivotRangeButton;
    }


    public void setIsAlignDefined(boolean bAlign)
    {
        alignFlag = bAlign;
    }


    public boolean isAlignDefined()
    {
        return(alignFlag);
    }


    public void setIsHAlignDefined(boolean bHAlign)
    {
        hAlignFlag = bHAlign;
    }


    public boolean isHAlignDefined()
    {
        return(hAlignFlag);
    }


    public void setIsVAlignDefined(boolean bVAlign)
    {
        vAlignFlag = bVAlign;
    }


    public boolean isVAlignDefined()
    {
        return(vAlignFlag);
    }


    public void setIsWrapDefined(boolean bHAlign)
    {
        wrapFlag = bHAlign;
    }


    public boolean isWrapDefined()
    {
        return(wrapFlag);
    }


    public void setIsRotateDefined(boolean bRotate)
    {
        rotateFlag = bRotate;
    }


    public boolean isRotateDefined()
    {
        return(rotateFlag);
    }


    public void setIsJustifyDefined(boolean bJustify)
    {
        justifyFlag = bJustify;
    }


    public boolean isJustifyDefined()
    {
        return(justifyFlag);
    }


    public void setIsIndentDefined(boolean bIndent)
    {
        indentFlag = bIndent;
    }


    public boolean isIndentDefined()
    {
        return(indentFlag);
    }


    public void setIsShrinkToFitDefined(boolean bShrinkToFitDefined)
    {
        shrinkToFitFlag = bShrinkToFitDefined;
    }


    public boolean isShrinkToFitDefined()
    {
        return(shrinkToFitFlag);
    }


    public void setHAlignment(int nHAlignment)
    {
        hAlignment = nHAlignment;
    }


    public int getHAlignment()
    {
        return(hAlignment);
    }


    public void setVAlignment(int nVAlignment)
    {
        vAlignment = nVAlignment;
    }


    public int getVAlignment()
    {
        return(vAlignment);
    }


    public void setIsWrap(boolean bWrap)
    {
        wrap = bWrap;
    }


    public boolean isWrap()
    {
        return(wrap);
    }


    public void setRotation(int nRotation)
    {
        rotation = nRotation;
    }


    public int getRotation()
    {
        return(rotation);
    }


    public void setIndent(int nIndent)
    {
        indent = nIndent;
    }


    public int getIndent()
    {
        return(indent);
    }


    public void setIsShrinkToFit(boolean bShrinkToFit)
    {
        shrinkToFit = bShrinkToFit;
    }


    public boolean isShrinkToFit()
    {
        return(shrinkToFit);
    }


    public void setIsValueFormatDefined(boolean bValueFormatDefined)
    {
        valueFormatFlag = bValueFormatDefined;
    }


    public boolean isValueFormatDefined()
    {
        return(valueFormatFlag);
    }


    public void setIsCustomValueFormat(boolean bCustomValueFormat)
    {
        customValueFormatFlag = bCustomValueFormat;
    }


    public boolean isCustomValueFormat()
    {
        return(customValueFormatFlag);
    }


    public void setValueFormat(FormatFlag format)
    {
        valueFormat = format;
    }


    public FormatFlag getValueFormat()
    {
        return(valueFormat);
    }


    public void setIsFontDefined(boolean bFontDefined)
    {
        fontFlag = bFontDefined;
    }


    public boolean isFontDefined()
    {
        return(fontFlag);
    }


    public void setIsFontStyleDefined(boolean bFontStyleDefined)
    {
        fontStyleFlag = bFontStyleDefined;
    }


    public boolean isFontStyleDefined()
    {
        return(fontStyleFlag);
    }


    public void setIsFontItalicDefined(boolean bItalicDefined)
    {
        fontItalicFlag = bItalicDefined;
    }


    public boolean isFontItalicDefined()
    {
        return(fontItalicFlag);
    }


    /**
     * Setting the value also marks italic as defined, e.g. setIsFontItalic(false) still leads
     * getCellFormat to apply non-italic when the font and font-style flags are set.
     */
    public void setIsFontItalic(boolean bItalic)
    {
        fontItalicValue = bItalic;
        setIsFontItalicDefined(true);
    }


    public boolean isFontItalic()
    {
        return(fontItalicValue);
    }


    public void setIsFontBoldDefined(boolean bBoldDefined)
    {
        fontBoldFlag = bBoldDefined;
    }


    public boolean isFontBoldDefined()
    {
        return(fontBoldFlag);
    }


    /**
     * Like setIsFontItalic, also marks bold as defined.
     */
    public void setIsFontBold(boolean bBold)
    {
        fontBoldValue = bBold;
        setIsFontBoldDefined(true);
    }


    public boolean isFontBold()
    {
        return(fontBoldValue);
    }


    public void setIsFontStrikeoutDefined(boolean bFontStrikeoutDefined)
    {
        fontStrikeoutFlag = bFontStrikeoutDefined;
    }


    public boolean isFontStrikeoutDefined()
    {
        return(fontStrikeoutFlag);
    }


    public void setIsFontStrikeout(boolean bFontStrikeout)
    {
        fontStrikeoutValue = bFontStrikeout;
    }


    public boolean isFontStrikeout()
    {
        return(fontStrikeoutValue);
    }


    public void setIsFontUnderlineDefined(boolean bFontUnderlineDefined)
    {
        isAlignDefined = bFontUnderlineDefined;
    }


    public boolean isFontUnderlineDefined()
    {
        return(isAlignDefined);
    }


    public void setIsFontSizeDefined(boolean bFontSizeDefined)
    {
        isBorderDefined = bFontSizeDefined;
    }


    public boolean isFontSizeDefined()
    {
        return(isBorderDefined);
    }


    public void setFontSizeTwips(int nFontSizeTwips)
    {
        isBottomBorderDefined = nFontSizeTwips;
    }


    public int getFontSizeTwips()
    {
        return(isBottomBorderDefined);
    }


    /**
     * Converts points to twips at 20 per point and rounds half up by adding 0.5 before truncation,
     * e.g. 10.53 gives 210.6 + 0.5 = 211.1, stored as 211.
     */
    public void setFontSizePoints(double dFontPoints)
    {
        setFontSizeTwips((int) ((dFontPoints * 20) + 0.5));
    }


    public void setFontUnderline(short underline)
    {
        isCopyBetweenSheets = underline;
    }


    public short getFontUnderline()
    {
        return(isCopyBetweenSheets);
    }


    public void setIsFontColorDefined(boolean bFontColorDefined)
    {
        isFillPatternDefined = bFontColorDefined;
    }


    public boolean isFontColorDefined()
    {
        return(isFillPatternDefined);
    }


    public void setFontColor(int nFontColor)
    {
        isFontBold = nFontColor;
    }


    public int getFontColor()
    {
        return(isFontBold);
    }


    public void setIsBorderDefined(boolean bIsBorderDefined)
    {
        isFontBoldDefined = bIsBorderDefined;
    }


    public boolean isBorderDefined()
    {
        return(isFontBoldDefined);
    }


    public void setIsTopBorderDefined(boolean bIsTopBorderDefined)
    {
        isFontColorDefined = bIsTopBorderDefined;
    }


    public boolean isTopBorderDefined()
    {
        return(isFontColorDefined);
    }


    public void setIsLeftBorderDefined(boolean bIsLeftBorderDefined)
    {
        isFontDefined = bIsLeftBorderDefined;
    }


    public boolean isLeftBorderDefined()
    {
        return(isFontDefined);
    }


    public void setIsBottomBorderDefined(boolean bIsBottomBorderDefined)
    {
        isFontItalic = bIsBottomBorderDefined;
    }


    public boolean isBottomBorderDefined()
    {
        return(isFontItalic);
    }


    public void setIsRightBorderDefined(boolean bIsRightBorderDefined)
    {
        isFontItalicDefined = bIsRightBorderDefined;
    }


    public boolean isRightBorderDefined()
    {
        return(isFontItalicDefined);
    }


    public void setIsPatternDefined(boolean bIsPatternDefined)
    {
        isFontSizeDefined = bIsPatternDefined;
    }


    public boolean isPatternDefined()
    {
        return(isFontSizeDefined);
    }


    public void setIsFillPatternDefined(boolean bIsFillPatternDefined)
    {
        isFontStrikeout = bIsFillPatternDefined;
    }


    public boolean isFillPatternDefined()
    {
        return(isFontStrikeout);
    }


    public void setIsPatternFGDefined(boolean bIsPatternFGDefined)
    {
        isFontStrikeoutDefined = bIsPatternFGDefined;
    }


    public boolean isPatternFGDefined()
    {
        return(isFontStrikeoutDefined);
    }


    public void setIsPatternBGDefined(boolean bIsPatternBGDefined)
    {
        isFontStyleDefined = bIsPatternBGDefined;
    }


    public boolean isPatternBGDefined()
    {
        return(isFontStyleDefined);
    }


    public void setFillPattern(byte fillPattern)
    {
        isFontUnderlineDefined = fillPattern;
    }


    public byte getFillPattern()
    {
        return(isFontUnderlineDefined);
    }


    public void setFGColor(byte bFGColor)
    {
        isHAlignDefined = bFGColor;
    }


    public byte getFGColor()
    {
        return(isHAlignDefined);
    }


    public void setBGColor(byte bBGColor)
    {
        isHidden = bBGColor;
    }


    public byte getBGColor()
    {
        return(isHidden);
    }


    public void setIsProtectDefined(boolean bIsProtectDefined)
    {
        isHiddenDefined = bIsProtectDefined;
    }


    public boolean isProtectDefined()
    {
        return(isHiddenDefined);
    }


    public void setIsLocked(boolean bIsLocked)
    {
        isLockedDefined = bIsLocked;
    }


    public boolean isLocked()
    {
        return(isLockedDefined);
    }


    public void setIsHidden(boolean bIsHidden)
    {
        isPatternBGDefined = bIsHidden;
    }


    public boolean isHidden()
    {
        return(isPatternBGDefined);
    }


    public void setIsLockedDefined(boolean bIsLockedDefined)
    {
        isLeftBorderDefined = bIsLockedDefined;
    }


    public boolean isLockedDefined()
    {
        return(isLeftBorderDefined);
    }


    public void setIsHiddenDefined(boolean bIsHiddenDefined)
    {
        isLocked = bIsHiddenDefined;
    }


    public boolean isHiddenDefined()
    {
        return(isLocked);
    }


    /**
     * Builds a new CellFormat from the defined attributes, holding the book's lock while it does
     * so; attributes whose flags are false are left as the new format has them.
     */
    public CellFormat getCellFormat()
    {
        CellFormat           format;
        Book              book;
        Palette           palette;
        AlignmentFormat      align;
        CharacterFormat      sheetFontFormat;
        CellBorder        cellBorder;
        CellProtection       protection;
        CellFormat           ret_val;

        book = getBook();
        // The lock is taken before constructing the format and released once filling it in has
        // finished.
        book.getLock();
        format = new CellFormat(book);
        try
        {
            // Set before any attribute is copied into the new format.
            format.setUndefinedAlwaysAllowed(true);

            //  Copy attributes
            palette = book.getPalette();

            if(isValueFormatDefined())
                format.setValueFormat(getValueFormat());

            // Nested gates: with font and italic defined but font style not defined, italic is
            // skipped while size, strikeout, underline and color can still apply.
            if(isFontDefined())
            {
                sheetFontFormat = format.getFontFormat();

                if(isFontSizeDefined())
                    sheetFontFormat.setSizeTwips(getFontSizeTwips());

                if(isFontStyleDefined())
                {
                    if(isFontItalicDefined())
                        sheetFontFormat.setItalic(isFontItalic());

                    if(isFontBoldDefined())
                        sheetFontFormat.setBold(isFontBold());
                }

                // Strikeout and underline are set on the format itself, while size, style and
                // color go to its font format.
                if(isFontStrikeoutDefined())
                    format.setFontStrikeout(isFontStrikeout());

                // Underline is reduced to on/off: any nonzero stored underline value turns it on,
                // zero turns it off.
                if(isFontUnderlineDefined())
                    format.setFontUnderline(getFontUnderline() != 0);

                if(isFontColorDefined())
                    sheetFontFormat.setColor(palette.getRGB(getFontColor()));
            }

            // Each alignment value is narrowed to short on the way into the alignment format;
            // justify, indent and shrink-to-fit flags are not consulted here.
            if(isAlignDefined())
            {
                align = (AlignmentFormat) format.align();
                if(isHAlignDefined())
                    align.setHorizontalAlignment((short) getHAlignment());

                if(isVAlignDefined())
                    align.setVerticalAlignment((short) getVAlignment());

                if(isWrapDefined())
                    align.setWordWrap(isWrap());

                if(isRotateDefined())
                    align.setRotation((short) getRotation());
            }

            // Each edge needs both the border group flag and its own edge flag; style and palette
            // color of that edge are then applied together.
            if(isBorderDefined())
            {
                cellBorder = getBorder();

                if(isTopBorderDefined())
                {
                    format.getBorderFormat().setStyle(BorderProperties.eBorderTop, (short)cellBorder.m_nTopStyle);
                    format.getBorderFormat().setColor(BorderProperties.eBorderTop, palette.getRGB(cellBorder.m_nTopColor));
                }

                if(isLeftBorderDefined())
                {
                    format.getBorderFormat().setStyle(BorderProperties.eBorderLeft, (short)cellBorder.m_nLeftStyle);
                    format.getBorderFormat().setColor(BorderProperties.eBorderLeft, palette.getRGB(cellBorder.m_nLeftColor));
                }

                if(isBottomBorderDefined())
                {
                    format.getBorderFormat().setStyle(BorderProperties.eBorderBottom, (short)cellBorder.m_nBottomStyle);
                    format.getBorderFormat().setColor(BorderProperties.eBorderBottom, palette.getRGB(cellBorder.m_nBottomColor));
                }

                if(isRightBorderDefined())
                {
                    format.getBorderFormat().setStyle(BorderProperties.eBorderRight, (short)cellBorder.m_nRightStyle);
                    format.getBorderFormat().setColor(BorderProperties.eBorderRight, palette.getRGB(cellBorder.m_nRightColor));
                }
            }

            // The fill pattern and its two colors are gated independently, without a group flag.
            if(isFillPatternDefined())
                format.setPattern((short) getFillPattern());

            if(isPatternFGDefined())
                format.setPatternFG(palette.getRGB(getFGColor()));

            if(isPatternBGDefined())
                format.setPatternBG(palette.getRGB(getBGColor()));

            // Locked and hidden are applied only inside the protection group, each under its own
            // defined flag.
            if(isProtectDefined())
            {
                protection = format.protection();

                if(isLockedDefined())
                    protection.setLocked(isLocked());

                if(isHiddenDefined())
                    protection.setHidden(isHidden());
            }

            // Only a true marker is passed on; false leaves the built format untouched.
            if(isPivotRangeButton())
                format.setPivotRangeButton(true);
        }
        catch(Throwable throwable)
        {
        }

        // Any Throwable raised while filling in the format is dropped by the catch above, so the
        // caller gets the format with whatever attributes were applied before the failure, and the
        // lock is still released.
        ret_val = format;
        book.releaseLock();

        return(ret_val);
    }


    /**
     * Marks alignment and rotation as defined and sets rotation to the no-orientation value, so
     * getCellFormat applies that rotation explicitly rather than leaving it unset.
     */
    public void clearOrientation()
    {
        setIsAlignDefined(true);
        setIsRotateDefined(true);
        setRotation(AlignmentProperties.eOrientationNone.getValue());
    }


    public String toString()
    {
        return(super.toString());
    }
}
