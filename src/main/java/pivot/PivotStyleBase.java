package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ShortConstant;
import app.paint.CellBorder;
import app.paint.TextAlignment;
import app.paint.TextAlignment.EOrientation;

/**
 * Abstract base for pivot styles. It keeps the pivot range taken from the provider at
 * construction, three layout options that never change afterwards, and a set of formats that are
 * built on first use and then shared. The copy hooks are final and throw, so no subclass can be
 * copied through the container copy mechanism.
 */
public abstract class PivotStyleBase extends PivotFieldList
{

    /**
     *  Returns a plain format with the specified font size, font color, background color, horizontal alignment, and text orientation.
     *  <code>EFontSize.none</code> and <code>EHorzAlign.none</code> leave the font size and the horizontal alignment undefined.
     */
    protected final PivotAreaFormat createPlainFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign, EOrientation orientation)
    {
        // Plain means that bold and italic are both false. createFormat then leaves the font style
        // undefined; it does not write an explicit non-bold, non-italic style.
        return createFormat(fontSize,false,false,fontColor,backgroundColor,horzAlign,orientation);
    }

    /**
     *  Returns a plain format with the specified font size, font color, background color, and horizontal alignment, and no
     *  text orientation.
     */
    protected final PivotAreaFormat createPlainFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign)
    {
        return createPlainFormat(fontSize,fontColor,backgroundColor,horzAlign, TextAlignment.eOrientationNone);
    }

    /**
     *  Returns a plain format with the specified font size and horizontal alignment. The font color and the background color
     *  are automatic. No text orientation is set.
     */
    protected final PivotAreaFormat createPlainFormat(EFontSize fontSize, EHorzAlign horzAlign)
    {
        return createPlainFormat(fontSize,EFontColor.automatic,EBackgroundColor.automatic,horzAlign);
    }

    /**
     *  Returns a plain format with the specified font size. The font color and the background color are automatic. Neither
     *  the horizontal alignment nor the text orientation is set.
     */
    protected final PivotAreaFormat createPlainFormat(EFontSize fontSize)
    {
        return createPlainFormat(fontSize,EHorzAlign.none);
    }

    /**
     *  Returns a plain format with automatic font size, font color, and background color. Neither the horizontal alignment
     *  nor the text orientation is set.
     */
    protected final PivotAreaFormat createPlainFormat()
    {
        // EFontSize.none is null, so the result defines no font size, font style, font color, fill
        // or alignment. Only the pivot range is set on it.
        return createPlainFormat(EFontSize.none);
    }

    /**
     *  Returns a bold format with the specified font size, font color, background color, horizontal alignment, and text orientation.
     *  <code>EFontSize.none</code> and <code>EHorzAlign.none</code> leave the font size and the horizontal alignment undefined.
     */
    protected final PivotAreaFormat createBoldFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign, EOrientation orientation)
    {
        // Bold only. The italic flag is never written, so italic stays undefined rather than being
        // set to false.
        return createFormat(fontSize,true,false,fontColor,backgroundColor,horzAlign,orientation);
    }

    /**
     *  Returns a bold format with the specified font size, font color, background color, and horizontal alignment, and no
     *  text orientation.
     */
    protected final PivotAreaFormat createBoldFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign)
    {
        return createBoldFormat(fontSize,fontColor,backgroundColor,horzAlign, TextAlignment.eOrientationNone);
    }

    /**
     *  Returns a bold format with the specified font size, horizontal alignment, and text orientation. The font color and the
     *  background color are automatic.
     */
    protected final PivotAreaFormat createBoldFormat(EFontSize fontSize, EHorzAlign horzAlign, EOrientation orientation)
    {
        return createBoldFormat(fontSize,EFontColor.automatic,EBackgroundColor.automatic,horzAlign,orientation);
    }

    /**
     *  Returns a bold format with the specified font size and horizontal alignment. The font color and the background color
     *  are automatic. No text orientation is set.
     */
    protected final PivotAreaFormat createBoldFormat(EFontSize fontSize, EHorzAlign horzAlign)
    {
        return createBoldFormat(fontSize,horzAlign, TextAlignment.eOrientationNone);
    }

    /**
     *  Returns a bold format with the specified font size. The font color and the background color are automatic. Neither
     *  the horizontal alignment nor the text orientation is set.
     */
    protected final PivotAreaFormat createBoldFormat(EFontSize fontSize)
    {
        return createBoldFormat(fontSize,EHorzAlign.none);
    }

    /**
     *  Returns a bold format with automatic font size, font color, and background color. Neither the horizontal alignment
     *  nor the text orientation is set.
     */
    protected final PivotAreaFormat createBoldFormat()
    {
        return createBoldFormat(EFontSize.none);
    }

    /**
     *  Returns an italic format with the specified font size, font color, background color, horizontal alignment, and text
     *  orientation. <code>EFontSize.none</code> and <code>EHorzAlign.none</code> leave the font size and the horizontal
     *  alignment undefined.
     */
    protected final PivotAreaFormat createItalicFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign, EOrientation orientation)
    {
        // Italic only. The bold flag is never written.
        return createFormat(fontSize,false,true,fontColor,backgroundColor,horzAlign,orientation);
    }

    /**
     *  Returns an italic format with the specified font size, font color, background color, and horizontal alignment, and
     *  no text orientation.
     */
    protected final PivotAreaFormat createItalicFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign)
    {
        return createItalicFormat(fontSize,fontColor,backgroundColor,horzAlign,TextAlignment.eOrientationNone);
    }

    /**
     *  Returns an italic format with the specified font size and horizontal alignment. The font color and the background color
     *  are automatic. No text orientation is set.
     */
    protected final PivotAreaFormat createItalicFormat(EFontSize fontSize, EHorzAlign horzAlign)
    {
        return createItalicFormat(fontSize,EFontColor.automatic,EBackgroundColor.automatic,horzAlign);
    }

    /**
     *  Returns an italic format with the specified font size. The font color and the background color are automatic. Neither
     *  the horizontal alignment nor the text orientation is set.
     */
    protected final PivotAreaFormat createItalicFormat(EFontSize fontSize)
    {
        return createItalicFormat(fontSize,EHorzAlign.none);
    }

    /**
     *  Returns an italic format with automatic font size, font color, and background color. Neither the horizontal alignment
     *  nor the text orientation is set.
     */
    protected final PivotAreaFormat createItalicFormat()
    {
        return createItalicFormat(EFontSize.none);
    }

    /**
     *  Returns a format with both bold and italic font style, the specified font size, font color, background color, horizontal
     *  alignment, and text orientation. <code>EFontSize.none</code> and <code>EHorzAlign.none</code> leave the font size and
     *  the horizontal alignment undefined.
     */
    protected final PivotAreaFormat createBoldItalicFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign, EOrientation orientation)
    {
        // Both flags are set, under a single font-style-defined flag.
        return createFormat(fontSize,true,true,fontColor,backgroundColor,horzAlign,orientation);
    }

    /**
     *  Returns a format with both bold and italic font style, the specified font size, font color, background color, and
     *  horizontal alignment, and no text orientation.
     */
    protected final PivotAreaFormat createBoldItalicFormat(EFontSize fontSize, EFontColor fontColor, EBackgroundColor backgroundColor,
            EHorzAlign horzAlign)
    {
        return createBoldItalicFormat(fontSize,fontColor,backgroundColor,horzAlign, TextAlignment.eOrientationNone);
    }

    /**
     *  Returns a format with both bold and italic font style and the specified font size and horizontal alignment. The font
     *  color and the background color are automatic. No text orientation is set.
     */
    protected final PivotAreaFormat createBoldItalicFormat(EFontSize fontSize, EHorzAlign horzAlign)
    {
        return createBoldItalicFormat(fontSize,EFontColor.automatic,EBackgroundColor.automatic,horzAlign);
    }

    /**
     *  Returns a format with both bold and italic font style, with the specified font size. The font color and the background
     *  color are automatic. Neither the horizontal alignment nor the text orientation is set.
     */
    protected final PivotAreaFormat createBoldItalicFormat(EFontSize fontSize)
    {
        return createBoldItalicFormat(fontSize,EHorzAlign.none);
    }

    /**
     *  Returns a format with both bold and italic font style and automatic font size, font color, and background color.
     *  Neither the horizontal alignment nor the text orientation is set.
     */
    protected final PivotAreaFormat createBoldItalicFormat()
    {
        return createBoldItalicFormat(EFontSize.none);
    }

    /**
     *  Returns whether indentation is enabled.
     */
    public boolean isIndented()
    {
        // Fixed at construction; there is no setter.
        return indented;
    }

    /**
     *  Returns whether subtotals should be displayed at the top.
     */
    public boolean wantTopSubtotals()
    {
        return topSubtotals;
    }

    /**
     *  Returns the blank line coloring mode.
     */
    public EBlankLines getBlankLines()
    {
        // Fixed at construction. The single-argument constructor makes it firstRow.
        return blankLines;
    }

    /**
     *  Configures the top border of a format.
     */
    protected static void setTopBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        // Both the general border flag and the flag for this side are raised. A second call for
        // the same side overwrites its style and color.
        format.setIsBorderDefined(true);
        format.setIsTopBorderDefined(true);
        CellBorder border=format.getBorder();
        // These are fields of the object returned by getBorder, assigned directly. The inside
        // borders go through setters on the format instead.
        border.m_nTopStyle=borderStyle.getStyleValue();
        border.m_nTopColor=borderColor.getColorByte();
    }

    /**
     *  Configures the left border of a format.
     */
    protected static void setLeftBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        format.setIsBorderDefined(true);
        format.setIsLeftBorderDefined(true);
        CellBorder border=format.getBorder();
        border.m_nLeftStyle=borderStyle.getStyleValue();
        border.m_nLeftColor=borderColor.getColorByte();
    }

    /**
     *  Configures the bottom border of a format.
     */
    protected static void setBottomBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        format.setIsBorderDefined(true);
        format.setIsBottomBorderDefined(true);
        CellBorder border=format.getBorder();
        border.m_nBottomStyle=borderStyle.getStyleValue();
        border.m_nBottomColor=borderColor.getColorByte();
    }

    /**
     *  Configures the right border of a format.
     */
    protected static void setRightBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        format.setIsBorderDefined(true);
        format.setIsRightBorderDefined(true);
        CellBorder border=format.getBorder();
        border.m_nRightStyle=borderStyle.getStyleValue();
        border.m_nRightColor=borderColor.getColorByte();
    }

    /**
     *  Configures the horizontal inside border of a format.
     */
    protected static void setInsideHorizontalBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        // Inside borders are stored through format setters, not through CellBorder fields as the
        // outer sides are.
        format.setIsBorderDefined(true);
        format.setHorizontalInsideBorderDefined(true);
        format.setHorizontalInsideStyle(borderStyle.getStyleValue());
        format.setHorizontalInsideColor(borderColor.getColorByte());
    }

    /**
     *  Configures the vertical inside border of a format.
     */
    protected static void setInsideVerticalBorder(PivotAreaFormat format, EBorderStyle borderStyle, EBorderColor borderColor)
    {
        format.setIsBorderDefined(true);
        format.setIsVerticalInsideBorderDefined(true);
        format.setVerticalInsideStyle(borderStyle.getStyleValue());
        format.setVerticalInsideColor(borderColor.getColorByte());
    }

    /**
     *  Used to meet the needs of the standard create methods
     */
    private PivotAreaFormat createFormat(EFontSize fontSize, boolean bold, boolean italic, EFontColor fontColor,
            EBackgroundColor backgroundColor, EHorzAlign horzAlign, EOrientation orientation)
    {
        // Every call builds a new format bound to the current pivot range. Only the getters below
        // cache their result.
        PivotAreaFormat pivotAreaFormat=new PivotAreaFormat(getPivotRange());

        // EFontSize.none is null, so this is the "size not set" test, and passing null directly
        // has the same effect. For example, EFontSize.normal writes 10.0 points.
        if (fontSize!=null)
        {
            pivotAreaFormat.setIsFontDefined(true);
            pivotAreaFormat.setIsFontSizeDefined(true);
            pivotAreaFormat.setFontSizePoints(fontSize.getValue());
        }

        // When neither flag is set, the font style is left undefined. A false bold or italic value
        // is never written.
        if (bold||italic)
        {
            pivotAreaFormat.setIsFontDefined(true);
            pivotAreaFormat.setIsFontStyleDefined(true);
            if (bold)
                pivotAreaFormat.setIsFontBold(true);
            if (italic)
                pivotAreaFormat.setIsFontItalic(true);
        }

        // This is a reference comparison. EFontColor.automatic has value 0, while the background
        // and border automatic constants have value 1, so the values cannot be swapped between
        // these constant classes.
        if (fontColor!=EFontColor.automatic)
        {
            pivotAreaFormat.setIsFontColorDefined(true);
            pivotAreaFormat.setFontColor(fontColor.getValue());
        }

        if (backgroundColor!=EBackgroundColor.automatic)
        {
            // The background color is written as fill pattern 1, with the color placed in the
            // pattern foreground slot. No separate background-color slot is set.
            pivotAreaFormat.setIsFillPatternDefined(true);
            pivotAreaFormat.setFillPattern((byte)1);
            pivotAreaFormat.setIsPatternFGDefined(true);
            pivotAreaFormat.setFGColor(backgroundColor.getColorByte());
        }

        // EHorzAlign.none is null, so this is a null test. EHorzAlign.normal (value 0) is a real
        // alignment and is written like any other.
        if (horzAlign!=EHorzAlign.none)
        {
            pivotAreaFormat.setIsAlignDefined(true);
            pivotAreaFormat.setIsHAlignDefined(true);
            pivotAreaFormat.setHAlignment(horzAlign.getValue());
        }

        // This is a reference comparison against eOrientationNone. Either alignment or rotation on
        // its own marks the alignment as defined.
        if (orientation!=TextAlignment.eOrientationNone)
        {
            pivotAreaFormat.setIsAlignDefined(true);
            pivotAreaFormat.setIsRotateDefined(true);
            pivotAreaFormat.setRotation(orientation.getValue());
        }

        return pivotAreaFormat;
    }

    /**
     *  Returns a new format with the pivot range button flag set as given.
     */
    protected final PivotAreaFormat createPivotRangeButton(boolean isPivotRangeButton)
    {
        // Only the button flag is written. No font, fill or alignment is defined.
        PivotAreaFormat pivotAreaFormat=new PivotAreaFormat(getPivotRange());
        pivotAreaFormat.setIsPivotRangeButton(isPivotRangeButton);
        return pivotAreaFormat;
    }

    /**
     *  Returns the cached plain format.
     */
    protected PivotAreaFormat getDefaultFormat()
    {
        // Built on first call, then the same instance is returned every time. Changing it affects
        // every later caller. There is no synchronization, so concurrent first calls may each
        // build their own instance.
        if (defaultFormat==null)
            defaultFormat=createPlainFormat(EFontSize.none);

        return defaultFormat;
    }

    /**
     *  Returns the cached plain, centered format.
     */
    protected PivotAreaFormat getCenteredFormat()
    {
        // Same lazy sharing rule as getDefaultFormat.
        if (centeredFormat==null)
        {
            centeredFormat=createPlainFormat(EFontSize.none,EHorzAlign.center);
        }

        return centeredFormat;
    }

    /**
     *  Returns the cached plain, left-aligned format.
     */
    protected PivotAreaFormat getLeftFormat()
    {
        if (leftFormat==null)
        {
            leftFormat=createPlainFormat(EFontSize.none,EHorzAlign.left);
        }

        return leftFormat;
    }

    /**
     *  Returns the cached plain, right-aligned format.
     */
    protected PivotAreaFormat getRightFormat()
    {
        if (rightFormat==null)
        {
            // null here is the same as EFontSize.none.
            rightFormat=createPlainFormat(null,EHorzAlign.right);
        }

        return rightFormat;
    }

    /**
     *  Returns the cached bold format.
     */
    protected PivotAreaFormat getBoldFormat()
    {
        // Same lazy sharing rule as getDefaultFormat.
        if (boldFormat==null)
        {
            boldFormat=createBoldFormat(EFontSize.none);
        }

        return boldFormat;
    }

    /**
     *  Returns the cached bold, centered format.
     */
    protected PivotAreaFormat getBoldCenteredFormat()
    {
        if (boldCenteredFormat==null)
        {
            boldCenteredFormat=createBoldFormat(EFontSize.none,EHorzAlign.center);
        }

        return boldCenteredFormat;
    }

    /**
     *  Returns the cached bold, left-aligned format.
     */
    protected PivotAreaFormat getBoldLeftFormat()
    {
        if (boldLeftFormat==null)
        {
            boldLeftFormat=createBoldFormat(EFontSize.none,EHorzAlign.left);
        }

        return boldLeftFormat;
    }

    /**
     *  Returns the cached bold, right-aligned format.
     */
    protected PivotAreaFormat getBoldRightFormat()
    {
        if (boldRightFormat==null)
        {
            boldRightFormat=createBoldFormat(EFontSize.none, EHorzAlign.right);
        }

        return boldRightFormat;
    }

    /**
     *  Copying pure virtual class not allowed
     */
    @Override
    protected final CopyableContainer sharedNewInstance(CopyInfo copyInfo)
    {
        // final, so subclasses cannot restore copying. Any attempt to copy through this hook
        // throws.
        throw new UnsupportedOperationException();
    }

    /**
     *  Copying pure virtual class not allowed
     */
    @Override
    protected final void sharedCopy(CopySource source, CopyInfo copyInfo)
    {
        // final and throws, for the same reason as sharedNewInstance.
        throw new UnsupportedOperationException();
    }

    public final PivotTable2 getPivotRange()
    {
        return pivotRange;
    }

    protected PivotStyleBase(PivotRangeProvider provider, boolean wantIndentEnabled, boolean wantTopSubtotals, EBlankLines blankLineControl)
    {
        // Read once. A later change in the provider's range is not seen by this style or by
        // formats created from it.
        pivotRange=provider.getPivotRange();
        indented=wantIndentEnabled;
        topSubtotals=wantTopSubtotals;
        blankLines=blankLineControl;
    }

    protected PivotStyleBase(PivotRangeProvider provider, EBlankLines blankLineControl)
    {
        // Indentation and top subtotals are both off.
        this(provider,false,false,blankLineControl);
    }

    protected PivotStyleBase(PivotRangeProvider provider)
    {
        // The default blank-line mode is firstRow, with indentation and top subtotals off.
        this(provider,EBlankLines.firstRow);
    }

    private final PivotTable2 pivotRange;
    private final boolean indented;
    private final boolean topSubtotals;
    private final EBlankLines blankLines;
    /**
     * These caches stay null until their getter is first called, and they are never reset.
     */
    private PivotAreaFormat defaultFormat;
    private PivotAreaFormat centeredFormat;
    private PivotAreaFormat leftFormat;
    private PivotAreaFormat rightFormat;
    private PivotAreaFormat boldFormat;
    private PivotAreaFormat boldCenteredFormat;
    private PivotAreaFormat boldLeftFormat;
    private PivotAreaFormat boldRightFormat;


/** Constants for PivotStyleBase. */
public static class EBackgroundColor extends ShortConstant
{
    /**
     * Narrows the short value to a byte. Every defined value lies between 1 and 66 and fits
     * unchanged; for example, gray 65 becomes (byte)65.
     */
    protected byte getColorByte()
    {
        return (byte)getValue();
    }

    /** ^local=Automatic^ */
    public static final EBackgroundColor automatic = new EBackgroundColor((byte)1);
    /** ^local=Black^*/
    public static final EBackgroundColor black     = new EBackgroundColor((byte)4);
    /** ^local=White^*/
    public static final EBackgroundColor white     = new EBackgroundColor((byte)5);
    /** ^local=Red^*/
    public static final EBackgroundColor red       = new EBackgroundColor((byte)6);
    /** ^local=Green^*/
    public static final EBackgroundColor green     = new EBackgroundColor((byte)7);
    /** ^local=Gray^*/
    public static final EBackgroundColor gray      = new EBackgroundColor((byte)65);
    /** ^local=Light gray^*/
    public static final EBackgroundColor lightGray = new EBackgroundColor((byte)66);
    /** ^local=Dark red^*/
    public static final EBackgroundColor darkRed   = new EBackgroundColor((byte)16);
    /** ^local=Dark blue^*/
    public static final EBackgroundColor darkBlue  = new EBackgroundColor((byte)18);
    /** ^local=Dark yellow^*/
    public static final EBackgroundColor darkYellow= new EBackgroundColor((byte)19);
    /** ^local=Ivory^*/
    public static final EBackgroundColor ivory     = new EBackgroundColor((byte)26);
    /** ^local=Ice blue^*/
    public static final EBackgroundColor iceBlue   = new EBackgroundColor((byte)31);
    /** ^local=Gold^*/
    public static final EBackgroundColor gold      = new EBackgroundColor((byte)51);
    /** ^local=Blue gray^*/
    public static final EBackgroundColor blueGray  = new EBackgroundColor((byte)54);
    /** ^local=Gray 40%^*/
    public static final EBackgroundColor gray40    = new EBackgroundColor((byte)55);
    /** ^local=Dark teal^*/
    public static final EBackgroundColor darkTeal  = new EBackgroundColor((byte)56);
    /** ^local=Dark green^*/
    public static final EBackgroundColor darkGreen = new EBackgroundColor((byte)58);
    /** ^local=Olive green^*/
    public static final EBackgroundColor oliveGreen= new EBackgroundColor((byte)59);
    /** ^local=Brown^*/
    public static final EBackgroundColor brown     = new EBackgroundColor((byte)60);
    /** ^local=Indigo^*/
    public static final EBackgroundColor indigo    = new EBackgroundColor((byte)62);
    /** ^local=Dark gray^*/
    public static final EBackgroundColor darkGray  = new EBackgroundColor((byte)63);

    /**
     * Package-private, so only this package can add colors. createFormat compares by identity, so
     * a second instance with value 1 would not count as automatic.
     */
    EBackgroundColor(byte v)
    {
        super((short)v);
    }

}

/** Constants for PivotStyleBase. */
public static class EBorderColor extends ShortConstant
{
    protected byte getColorByte()
    {
        return (byte)getValue();
    }

    /** ^local=Automatic^ */
    public static final EBorderColor automatic = new EBorderColor((byte)1);
    /** ^local=Black^ */
    public static final EBorderColor black     = new EBorderColor((byte)4);
    /** ^local=White^ */
    public static final EBorderColor white     = new EBorderColor((byte)5);
    /** ^local=Red^ */
    public static final EBorderColor red       = new EBorderColor((byte)6);
    /** ^local=Green^ */
    public static final EBorderColor green     = new EBorderColor((byte)7);
    /** ^local=Gray^ */
    public static final EBorderColor gray      = new EBorderColor((byte)65);
    /** ^local=Light gray^ */
    public static final EBorderColor lightGray = new EBorderColor((byte)66);
    /** ^local=Dark red^ */
    public static final EBorderColor darkRed   = new EBorderColor((byte)16);
    /** ^local=Dark blue^ */
    public static final EBorderColor darkBlue  = new EBorderColor((byte)18);
    /** ^local=Dark yellow^ */
    public static final EBorderColor darkYellow= new EBorderColor((byte)19);
    /** ^local=Ivory^ */
    public static final EBorderColor ivory     = new EBorderColor((byte)26);
    /** ^local=Ice blue^ */
    public static final EBorderColor iceBlue   = new EBorderColor((byte)31);
    /** ^local=Gold^ */
    public static final EBorderColor gold      = new EBorderColor((byte)51);
    /** ^local=Blue gray^ */
    public static final EBorderColor blueGray  = new EBorderColor((byte)54);
    /** ^local=Gray 40%^ */
    public static final EBorderColor gray40    = new EBorderColor((byte)55);
    /** ^local=Dark teal^ */
    public static final EBorderColor darkTeal  = new EBorderColor((byte)56);
    /** ^local=Dark green^ */
    public static final EBorderColor darkGreen = new EBorderColor((byte)58);
    /** ^local=Olive green^ */
    public static final EBorderColor oliveGreen= new EBorderColor((byte)59);
    /** ^local=Brown^ */
    public static final EBorderColor brown     = new EBorderColor((byte)60);
    /** ^local=Indigo^ */
    public static final EBorderColor indigo    = new EBorderColor((byte)62);
    /** ^local=Dark gray^ */
    public static final EBorderColor darkGray  = new EBorderColor((byte)63);

    /**
     * Package-private. The border setters use only the byte value, never identity.
     */
    EBorderColor(byte v)
    {
        super((short)v);
    }
}

/** Constants for PivotStyleBase. */
public static class EBorderStyle extends ShortConstant
{
    /**
     * Private, but the outer class's border setters can still call it because this class is nested
     * in the same top-level class.
     */
    private byte getStyleValue()
    {
        return (byte)getValue();
    }

    /** ^local=No line^ */
    public static final EBorderStyle none           = new EBorderStyle((byte)0);
    /** ^local=Thin line^ */
    public static final EBorderStyle thin           = new EBorderStyle((byte)1);
    /** ^local=Medium line^ */
    public static final EBorderStyle medium         = new EBorderStyle((byte)2);
    /** ^local=Dashed line^ */
    public static final EBorderStyle dashed         = new EBorderStyle((byte)3);
    /** ^local=Dotted line^ */
    public static final EBorderStyle dotted         = new EBorderStyle((byte)4);
    /** ^local=Thick line^ */
    public static final EBorderStyle thick          = new EBorderStyle((byte)5);
    /** ^local=Double line^ */
    public static final EBorderStyle doubleThick    = new EBorderStyle((byte)6);
    /** ^local=Hairline^ */
    public static final EBorderStyle hair           = new EBorderStyle((byte)7);
    /** ^local=Medium dashed line^ */
    public static final EBorderStyle mediumDashed   = new EBorderStyle((byte)8);
    /** ^local=Thin dash-dotted line^ */
    public static final EBorderStyle dashDot        = new EBorderStyle((byte)9);
    /** ^local=Medium dash-dotted line^ */
    public static final EBorderStyle mediumDashDot  = new EBorderStyle((byte)10);
    /** ^local=Thin dash-double-dotted line^ */
    public static final EBorderStyle dashDotDot     = new EBorderStyle((byte)11);
    /** ^local=Medium dash-double-dotted line^ */
    public static final EBorderStyle mediumDashDotDot=new EBorderStyle((byte)12);
    /** ^local=Slanted dash-dotted line^ */
    public static final EBorderStyle slantedDashDot = new EBorderStyle((byte)13);

    EBorderStyle(byte v)
    {
        super((short)v);
    }

}

/** Constants for PivotStyleBase. */
public static class EBlankLines
{
    /** ^local=None^ */
    public static final EBlankLines none     = new EBlankLines();
    /** ^local=First row^ */
    public static final EBlankLines firstRow = new EBlankLines();
    /** ^local=All^ */
    public static final EBlankLines all      = new EBlankLines();
}

/** Constants for PivotStyleBase. */
public static class EFontSize
{
    /**
     * Private, yet createFormat reads it; Java allows this for a nested class.
     */
    private double getValue()
    {
        return value;
    }

    final double value;

    /**
     * null, not an instance. Calling a method on it throws NullPointerException, which is why
     * createFormat tests for null before reading the size.
     */
    public static final EFontSize none         = null;
    /** ^local=Small, 9 point^ */
    public static final EFontSize small        = new EFontSize(9);
    /** ^local=Regular, 10 point^ */
    public static final EFontSize normal       = new EFontSize(10);
    /** ^local=Big, 11 point^ */
    public static final EFontSize big          = new EFontSize(11);
    /** ^local=Huge, 12 point^ */
    public static final EFontSize huge         = new EFontSize(12);
    /** ^local=Gigantic, 16 point^ */
    public static final EFontSize gigantic     = new EFontSize(16);

    /**
     * Stored in points as a double, so 9 becomes 9.0.
     */
    EFontSize(double v)
    {
        this.value=v;
    }
}

/** Constants for PivotStyleBase. */
public static class EFontColor extends ShortConstant
{
    /** ^local=Automatic^ */
    public static final EFontColor automatic = new EFontColor((byte)0);
    /** ^local=Black^ */
    public static final EFontColor black     = new EFontColor((byte)4);
    /** ^local=Blue^ */
    public static final EFontColor blue      = new EFontColor((byte)64);
    /** ^local=White^ */
    public static final EFontColor white     = new EFontColor((byte)5);
    /** ^local=Red^ */
    public static final EFontColor red       = new EFontColor((byte)6);
    /** ^local=Green^ */
    public static final EFontColor green     = new EFontColor((byte)7);
    /** ^local=Gray^ */
    public static final EFontColor gray      = new EFontColor((byte)65);
    /** ^local=Light gray^ */
    public static final EFontColor lightGray = new EFontColor((byte)66);
    /** ^local=Dark red^ */
    public static final EFontColor darkRed   = new EFontColor((byte)16);
    /** ^local=Dark blue^ */
    public static final EFontColor darkBlue  = new EFontColor((byte)18);
    /** ^local=Dark yellow^ */
    public static final EFontColor darkYellow= new EFontColor((byte)19);
    /** ^local=Ivory^ */
    public static final EFontColor ivory     = new EFontColor((byte)26);
    /** ^local=Ice blue^ */
    public static final EFontColor iceBlue   = new EFontColor((byte)31);
    /** ^local=Gold^ */
    public static final EFontColor gold      = new EFontColor((byte)51);
    /** ^local=Blue gray^ */
    public static final EFontColor blueGray  = new EFontColor((byte)54);
    /** ^local=Gray 40%^ */
    public static final EFontColor gray40    = new EFontColor((byte)55);
    /** ^local=Dark teal^ */
    public static final EFontColor darkTeal  = new EFontColor((byte)56);
    /** ^local=Dark green^ */
    public static final EFontColor darkGreen = new EFontColor((byte)58);
    /** ^local=Olive green^ */
    public static final EFontColor oliveGreen= new EFontColor((byte)59);
    /** ^local=Brown^ */
    public static final EFontColor brown     = new EFontColor((byte)60);
    /** ^local=Indigo^  */
    public static final EFontColor indigo    = new EFontColor((byte)62);
    /** ^local=Dark gray^ */
    public static final EFontColor darkGray  = new EFontColor((byte)63);

    /**
     * automatic is value 0 here but 1 in the background and border color classes. createFormat
     * tests it by identity.
     */
    EFontColor(byte v)
    {
        super((short)v);
    }
}

/** Constants for PivotStyleBase. */
public static class EHorzAlign extends ShortConstant
{
    /**
     * Also null, so createFormat's comparison with none is a null test.
     */
    public static final EHorzAlign none     = null;
    /** ^local=Normal horizontal text alignment.^ */
    public static final EHorzAlign normal   = new EHorzAlign(0);
    /** ^local=Left horizontal text alignment.^ */
    public static final EHorzAlign left     = new EHorzAlign(1);
    /** ^local=Centered horizontal text alignment.^ */
    public static final EHorzAlign center   = new EHorzAlign(2);
    /** ^local=Right horizontal text alignment.^ */
    public static final EHorzAlign right    = new EHorzAlign(3);

    EHorzAlign(int v)
    {
        super((short)v);
    }
}
}
