package app.paint;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.FormatSet;
import app.binary.LocalizedException;
import app.binary.NumberFormat;
import app.binary.PropertyHolder;
import app.binary.PropertyState;

/**
 * The CellFormat class defines a structural set of formatting properties,
 * including font, alignment and pattern properties. These are protected
 * members. Access to these members can be gotten through
 * the getFontFormat, getAlignFormat, and getFillFormat methods.
 */
public abstract class CellFormat extends FormatSet {

    /**
     * Only stored and returned; nothing in this class reads it to change behaviour.
     */
    private boolean undefinedAlwaysAllowed;

    //**** Constructors ****
    protected CellFormat() {
        super();
    }

    protected CellFormat(CellFormat aCellFormat, CopyInfo aCopyInfo) {
        super(aCellFormat, aCopyInfo);
    }

    /**
     * Retrieves the color value for the font properties.
     * @return int the color
     */
    public int getFontColor() {
        return getFontFormat().getColor();
    }

    /**
     * Retrieves the color index for the font.
     * @return int the color index.
     */
    public int getFontColorIndex() {
        return getFontFormat().getColorIndex();
    }

    /**
     * Retrieves the name of the font. Its value can be any valid font name.
     * @return String the font name.
     */
    public String getFontName() {
        return getFontFormat().getName();
    }

    /**
     * Retrieves the size of the font in twips.
     * @return int the size in twips
     */
    public int getFontSize() {
        return getFontFormat().getSizeTwips();
    }

    /**
     * Retrieves the size of the font in points.
     * @return double the font size in points
     */
    public double getFontSizeInPoints() {
        return getFontFormat().getSizePoints();
    }

    /**
     * Retrieves the horizontal alignment for the cell contents.
     * @return short the alignment.
     */
    public short getHorizontalAlignment() {
        return getAlignFormat().getHorizontalAlignment().getValue();
    }

    /**
     * Always returns 0.
     * @return int 0.
     */
    public int getLineColor() {
        return 0;
    }

    /**
     * Always returns 0.
     * @return int 0.
     */
    public int getLineColorIndex() {
        return 0;
    }

    /**
     * Always returns 255.
     * @return short 255.
     */
    public short getLineStyle() {
        return 255;
    }

    /**
     * Always returns 0.
     * @return int 0.
     */
    public int getLineWeight() {
        return 0;
    }

    /**
     * Retrieves the orientation for the cell contents.
     * @return short the orientation.
     */
    public short getOrientation() {     // angle
        // A custom orientation reports the rotation angle; any other orientation reports its enum
        // value.
        TextAlignment.EOrientation theOrient = getAlignFormat().getOrientation();
        return (theOrient == TextAlignment.eOrientationCustom) ?
            getAlignFormat().getRotation() : theOrient.getValue();
    }

    /**
     * Retrieves the pattern for the interior of the cell.
     * @return short the pattern.
     */
    public short getPattern() {
        // Pattern codes: an invisible fill gives 0 and a solid fill gives 1. Any other fill gives
        // its pattern value, or 0 when it has no pattern.
        if (!getFillFormat().isVisible()) {
            return 0;
        } else {
            if (getFillFormat().getType() == FillPatterns.eFillSolid) {
                return 1;
            } else {
                FillPatterns.EPattern thePattern = getFillFormat().getPattern();
                return (thePattern == null) ? 0 :
                    thePattern.getValue();
            }
        }
    }

    /**
     * Retrieves the pattern background color.
     * @return int the pattern background color.
     */
    public int getPatternBG() {
        return getFillFormat().getBackColor();
    }

    /**
     * Retrieves the pattern background color index.
     * @return int the pattern background color index.
     */
    public int getPatternBGIndex() {
        return getFillFormat().getBackColorIndex();
    }

    /**
     * Retrieves the pattern foreground color.
     * @return int the pattern foreground color.
     */
    public int getPatternFG() {
        return getFillFormat().getForeColor();
    }

    /**
     * Retrieves the pattern foreground color index.
     * @return int the pattern foreground color index.
     */
    public int getPatternFGIndex() {
        return getFillFormat().getForeColorIndex();
    }

    /**
     * Always returns an empty string.
     * @return String an empty string.
     */
    public String getPatternURL() {
        return "";
    }

    /**
     * Retrieves the reading order for text in the cell.
     * @return short the reading order.
     */
    public short getReadingOrder() {
        return getAlignFormat().getReadingOrder().getValue();
    }

    /**
     * Retrieves the vertical alignment for the cell contents.
     * @return short the vertical alignment
     */
    public short getVerticalAlignment() {
        return getAlignFormat().getVerticalAlignment().getValue();
    }

    /**
     * Retrieves the state of the bold attribute for the font property.
     * @return boolean true if bold is on.
     */
    public boolean isFontBold() {
        return getFontFormat().isBold();
    }

    /**
     * Retrieves the state of the italic attribute for the font property.
     * @return boolean true if italics is on.
     */
    public boolean isFontItalic() {
        return getFontFormat().isItalic();
    }

    /**
     * Retrieves the state of the outline attribute for the font property.
     * @return boolean true if the outline is on.
     */
    public boolean isFontOutline() {
        return getFontFormat().isOutline();
    }

    /**
     * Retrieves the state of the shadow attribute for the font property.
     * @return boolean true if the shadow is on.
     */
    public boolean isFontShadow() {
        return getFontFormat().isShadow();
    }

    /**
     * Retrieves the state of the strikeout attribute for the font property.
     * @return boolean true if the strikethrough is on.
     */
    public boolean isFontStrikeout() {
        return getFontFormat().isStrikethrough();
    }

    /**
     * Retrieves the state of the underline attribute for the font property.
     * @return boolean true if the underline is on.
     */
    public boolean isFontUnderline() {
        // Any underline other than none counts as underlined. Writing the result back through
        // setFontUnderline turns every underline kind into single.
        return getFontFormat().getUnderline() != FontFormat.eUnderlineNone;
    }

    /**
     * Always returns false.
     * @return boolean false
     */
    public boolean isLineAuto() {
        return false;
    }

    /**
     * Always returns false.
     * @return boolean false.
     */
    public boolean isPatternAuto() {
        return false;
    }

    /**
     * Retrieves whether or not the contents of a cell will word wrap.
     * @return boolean true if word wrap is on.
     */
    public boolean isWordWrap() {
        return getAlignFormat().isWordWrap();
    }

    /**
     * Use this to set the weight of this font to be bold or normal.
     * @param aNewVal the desired font weight
     */
    public void setFontBold(boolean aNewVal) {
        getFontFormat().setBold(aNewVal);
    }

    /**
     * Use this to set the color for this item.
     * @param aNewVal the font color
     */
    public void setFontColor(int aNewVal) {
        getFontFormat().setColor(aNewVal);
    }

    /**
     * Use this to set the color index item
     * @param aNewVal the color
     */
    public void setFontColorIndex(int aNewVal) {
        getFontFormat().setColorIndex(aNewVal);
    }

    /**
     * Use this to set whether the font for this control will display in italics or not.
     * @param aNewVal the italic setting
     */
    public void setFontItalic(boolean aNewVal) {
        getFontFormat().setItalic(aNewVal);
    }

    /**
     * Use this to set the name of this item.
     * @param aNewVal the name of the font
     */
    public void setFontName(String aNewVal) {
        getFontFormat().setName(aNewVal);
    }

    /**
     * Use this to set whether the font for this item has an outline or not.
     * @param aNewVal the outline setting
     */
    public void setFontOutline(boolean aNewVal) {
        getFontFormat().setOutline(aNewVal);
    }

    /**
     * Use this to set whether the font for this control will have a shadow or not.
     * @param aNewVal the shadow setting
     */
    public void setFontShadow(boolean aNewVal) {
        getFontFormat().setShadow(aNewVal);
    }

    /**
     * Use this to set the size of this item.
     * @param aNewVal the font size
     */
    public void setFontSize(int aNewVal) throws LocalizedException {
        // Any exception from the font format, checked or unchecked, is rethrown wrapped in a
        // LocalizedException, so callers handle only one type.
        try {
            getFontFormat().setSizeTwips(aNewVal);
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Use this to set the font size for this item.
     * @param aNewVal the desired font size
     */
    public void setFontSizeInPoints(double aNewVal) throws LocalizedException {
        try {
            getFontFormat().setSizePoints(aNewVal);
        } catch (Exception theErr) {     // just thrw up.
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Use this to set whether or not the contents of a cell will be struck out.
     * @param aNewVal strikethrough setting
     */
    public void setFontStrikeout(boolean aNewVal) {
        getFontFormat().setStrikethrough(aNewVal);
    }

    /**
     * Use this to set the underline value.
     * @param aNewVal the underline setting
     */
    public void setFontUnderline(boolean aNewVal) {
        // true maps to a single underline and false to none; other underline kinds cannot be set
        // this way.
        getFontFormat().setUnderline((aNewVal) ? FontFormat.eUnderlineSingle :
                                                 FontFormat.eUnderlineNone);
    }

    /**
     * Use this to set the character set of the font.
     * @param aNewVal the character set
     */
    public void setFontCharSet(int aNewVal) {
        getFontFormat().setCharSet(aNewVal);
    }

    /**
     * Use this to set the horizontal alignment of text.
     * @param aNewVal the horizontal alignment
     */
    public void setHorizontalAlignment(short aNewVal) throws LocalizedException {
        try {
            getAlignFormat().setHorizontalAlignment(aNewVal);
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Does nothing.
     * @param aNewVal.
     */
    public void setLineAuto(boolean aNewVal) {}// do nothing

    /**
     * Does nothing.
     * @param aNewVal.
     */
    public void setLineColor(int aNewVal) {}    // do nothing

    /**
     * Does nothing.
     * @param aNewVal.
     */
    public void setLineColorIndex(int aNewVal) {}// do nothing

    /**
     * Always throws a LocalizedException.
     * @param aNewVal.
     */
    public void setLineStyle(short aNewVal) throws LocalizedException {
        // Line style and weight cannot be set on a cell format; the call fails with this code
        // whatever the value.
        throw new LocalizedException((short) 2);
    }

    /**
     * Always throws a LocalizedException.
     * @param aNewVal.
     */
    public void setLineWeight(int aNewVal) throws LocalizedException {
        throw new LocalizedException((short) 2);
    }

    /**
     * Use this to set the orientation of the text.
     * @param aNewVal the orientation
     */
    public void setOrientation(short aNewVal) throws LocalizedException {   // angle
        try {
            getAlignFormat().setOrientation(aNewVal);
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Use this to set the type of pattern to use for filling a cell's interior.
     * @param aNewVal a pattern
     */
    public void setPattern(short aNewVal) {
        // An ErrorDefinitions from the fill format is dropped, so a rejected value gives the
        // caller no signal. Unlike the other pattern setter, this one declares no exception.
        try {
            getFillFormat().setPattern(aNewVal);
        } catch (ErrorDefinitions theErr) {
            ///do nothing
        }
    }

    /**
     * Does nothing.
     * @param aNewVal.
     */
    public void setPatternAuto(boolean aNewVal) {} // do nothing

    /**
     * Use this to set the background color used for filling a cell's interior.
     * @param aNewVal a color
     */
    public void setPatternBG(int aNewVal) {
        getFillFormat().setBackColorNoSetVisible(aNewVal);
    }

    /**
     * Use this to set the background color index used for filling the cell's
     * interior of a cell.
     * @param aNewVal a color index
     */
    public void setPatternBGIndex(int aNewVal) {
        getFillFormat().setBackColorIndexNoSetVisible(aNewVal);
    }

    /**
     * Use this to set the forecolor for filling a cell's interior.
     * @param aNewVal a color
     */
    public void setPatternFG(int aNewVal) {
        getFillFormat().setForeColorNoSetVisible(aNewVal);
    }

    /**
     * Used to set the forecolor index value for filling the cell's interior.
     * @param aNewVal a color value
     */
    public void setPatternFGIndex(int aNewVal) {
        getFillFormat().setForeColorIndexNoSetVisible(aNewVal);
    }

    /**
     * Does nothing.
     */
    public void setPatternURL(String aNewVal) {}        // do nothing

    /**
     * Use this to set the reading order for text in a cell.
     * @param aNewVal the reading order
     */
    public void setReadingOrder(short aNewVal) throws LocalizedException {
        try {
            getAlignFormat().setReadingOrder(aNewVal);
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Use this to set the vertical alignment for the cell.
     * @param aNewVal the alignment
     */
    public void setVerticalAlignment(short aNewVal) throws LocalizedException {
        try {
            getAlignFormat().setVerticalAlignment(aNewVal);
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Use this to control whether the text for a cell will word wrap or not.
     * @param aNewVal the word wrap setting
     */
    public void setWordWrap(boolean aNewVal) {
        getAlignFormat().setWordWrap(aNewVal);
    }

    public int getFontCharSet() {
        return getFontFormat().getCharSet();
    }

    //**** Methods ****

    // abstract methods

    /**
     * Getter method for the alignment format.
     */
    abstract protected CellAlignment getAlignFormat();

    /**
     * Getter method for the fill format.
     */
    abstract protected FillFormat getFillFormat();

    /**
     * Getter method for the font format.
     */
    abstract protected CharacterFormat getFontFormat();

    // any methods

    public void init() {
        // Clears the used flags first and then the defined flags, on all four aspects including
        // the number format.
        setAllUsed(false);
        setAllDefined(false);
    }

    /**
     * Answers true if something is used in this
     * format or one of its aspects.
     */
    public boolean isAnythingUsed() {
        // Stops at the first aspect that reports true; getNumberFormat comes from the superclass.
        return getFillFormat().isUsed() ||
               getAlignFormat().isUsed() ||
               getFontFormat().isUsed() ||
               getNumberFormat().isUsed();
    }

    /**
     * Answers true if something is defined in this
     * format or one of its aspects.
     */
    public boolean isAnythingDefined() {
        return getFillFormat().isDefined() ||
               getAlignFormat().isDefined() ||
               getFontFormat().isDefined() ||
               getNumberFormat().isDefined();
    }

    /**
     * Setter method for defined status on
     * all formats within this style
     */
    public void setAllDefined(boolean aDefined) {
        getFillFormat().setAllDefined(aDefined);
        getAlignFormat().setAllDefined(aDefined);
        getFontFormat().setAllDefined(aDefined);
        getNumberFormat().setAllDefined(aDefined);
    }

    /**
     * Setter method for used status on
     * all formats within this style
     * @param aUsed to apply (or not)
     */
    public void setAllUsed(boolean aUsed) {
        getFillFormat().setAllUsed(aUsed);
        getAlignFormat().setAllUsed(aUsed);
        getFontFormat().setAllUsed(aUsed);
        getNumberFormat().setAllUsed(aUsed);
    }

    /**
     * Setter method for alignment properties
     * @param aHorzAlign The defined horizontal alignment (left, center, etc.)
     * @param aVertAlign The defined vertical alignment (top, middle, etc.)
     * @param aOrientation The defined orientation of text
     * @param isWrapped Whether the text wraps against the cell boundary.
     * @param aReadingOrder The reading order (left to right or right to left)
     */
    public void setAlignment(short aHorzAlign, short aVertAlign,
                             short aOrientation, boolean isWrapped, short aReadingOrder)
    throws LocalizedException {
        getAlignFormat().set(aHorzAlign, aVertAlign,
                             aOrientation, isWrapped, aReadingOrder);
    }

    /**
     * Adds alignment properties
     * @param aHorzAlign The defined horizontal alignment (left, center, etc.)
     * @param aVertAlign The defined vertical alignment (top, middle, etc.)
     * @param aOrientation The defined orientation of text
     * @param isWrapped Whether the text wraps against the cell boundary.
     * @param aReadingOrder The reading order (left to right or right to left)
     */
    public void addAlignment(short aHorzAlign, short aVertAlign,
                             short aOrientation, boolean isWrapped, short aReadingOrder)
    throws LocalizedException {
        getAlignFormat().add(aHorzAlign, aVertAlign,
                             aOrientation, isWrapped, aReadingOrder);
    }

    /**
     * Convenience method to test use of alignment
     * @return boolean true if used, false if not used.
     */
    public boolean isAlignmentUsed() {
        return getAlignFormat().isUsed();
    }

    /**
     * Convenience method to test defined of alignment
     * @return boolean true if defined, false if not defined.
     */
    public boolean isAlignmentDefined() {
        return getAlignFormat().isDefined();
    }

    /**
     * Convenience method to test use of font
     * @return boolean true if used, false if not used.
     */
    public boolean isFontUsed() {
        return getFontFormat().isUsed();
    }

    /**
     * Convenience method to test defined of font
     * @return boolean true if defined, false if not defined.
     */
    public boolean isFontDefined() {
        return getFontFormat().isDefined();
    }

    /**
     * setFont sets a complete font.
     */
    public void setFont(Font aFont) {
        getFontFormat().set(aFont);
    }

    /**
     * setFont sets a complete font with its font runs.
     */
    public void setFont(Font aFont, FontRunList aFontRunList) {
        getFontFormat().set(aFont, aFontRunList);
    }

    /**
     * setFont sets a complete font with its font runs in the range aFrom to aTo.
     */
    public void setFont(Font aFont, FontRunList aFontRunList, int aFrom, int aTo) {
        getFontFormat().set(aFont, aFontRunList, aFrom, aTo);
    }

    /**
     * Convenience method to add font
     */
    public void addFont(Font aFont) {
        getFontFormat().add(aFont);
    }

    /**
     * Convenience method to add font
     */
    public void addFont(Font aFont, FontRunList aFontRunList) {
        getFontFormat().add(aFont, aFontRunList);
    }

    /**
     * getFont copies the font settings into aFont.
     */
    public void getFont(Font aFont) {
        getFontFormat().get(aFont);
    }

    /**
     * values2Indexes converts color values to color indexes
     * in the fill and font formats.
     */
    public void values2Indexes() {
        // Only the fill and font aspects are converted; alignment and number format are not
        // touched.
        getFillFormat().values2Indexes();
        getFontFormat().values2Indexes();
    }

    // Fill properties area

    /**
     * Convenience method to test use of Brush
     * @return boolean true if used, false if not used.
     */
    public boolean isBrushUsed() {
        return getFillFormat().isUsed();
    }

    /**
     * Convenience method to test defined of Brush
     * @return boolean true if defined, false if not defined.
     */
    public boolean isBrushDefined() {
        return getFillFormat().isDefined();
    }

    /**
     * Setter for Fill Pattern
     * @param aPattern the pattern
     * @param aForeColor the foreground color
     * @param aBackColor the background color
     */
    public void setPattern(short aPattern, int aForeColor, int aBackColor)
    throws ErrorDefinitions {
        getFillFormat().setPattern(aPattern, aForeColor, aBackColor);
    }

    /**
     * Adds an aspect to a pattern.
     * @param aPattern the pattern
     * @param aForeColor the foreground color
     * @param aBackColor the background color
     */
    public void addPattern(short aPattern, int aForeColor, int aBackColor)
    throws ErrorDefinitions {
        getFillFormat().addPattern(aPattern, aForeColor, aBackColor);
    }

    /**
     * Allows user to set use state for a particular property.
     * Always returns true.<br>
     */
    protected boolean setUseProp(short a, boolean aBool) throws ErrorDefinitions {
        // Java evaluates the argument propertyOf(a) before checking the receiver for null. An
        // unknown id therefore throws ErrorDefinitions from propertyOf instead of a
        // NullPointerException from the null format. This holds only while propertyOf and formatOf
        // accept exactly the same ids.
        formatOf(a).setUseProp(propertyOf(a), aBool);
        return true;
    }

    /**
     * Allows user to set use state for a particular property.
     */
    public void setUsed(short a, boolean aBool) throws ErrorDefinitions {
        // Same evaluation order as setUseProp: an unknown id throws ErrorDefinitions.
        formatOf(a).setUsed(propertyOf(a), aBool);
    }

    /**
     * Asks the format holding the property whether the property is used.<br>
     * Returns false for an unknown property id.<br>
     */
    public boolean isUseProp(short a) {
        try
        {
            // For an unknown id, propertyOf throws before the null format is used; the catch turns
            // that into false.
            return formatOf(a).isUseProp(propertyOf(a));
        }
        catch (ErrorDefinitions theErr) { /* do nothing */ }
        return false;
    }

    /**
     * Asks the format holding the property whether the property is used.<br>
     */
    public boolean isUsed(short a) throws LocalizedException {
        try {
            // Unlike isUseProp, an unknown id is not swallowed here. Its ErrorDefinitions, like
            // any other exception, comes back wrapped in a LocalizedException.
            return formatOf(a).isUsed(propertyOf(a));
        } catch (Exception theErr) {
            throw new LocalizedException(theErr);
       }
    }

    /**
     * Allows user to set DEFINED for a particular property.
     * Always returns true.<br>
     */
    public boolean setDefineProp(short a, boolean aBool) throws ErrorDefinitions {
        // Same evaluation order as setUseProp: an unknown id throws ErrorDefinitions, and the
        // method never returns false.
        formatOf(a).setDefineProp(propertyOf(a), aBool);
        return true;
    }

    /**
     * Allows user to set DEFINED for a particular property.
     */
    public void setDefined(short a, boolean aBool) throws ErrorDefinitions {
        formatOf(a).setDefined(propertyOf(a), aBool);
    }

    /**
     * Marks the property as undefined, or as defined when aBool is false.
     */
    public void setUndefined(short a, boolean aBool) throws LocalizedException {
        // Be careful with the negation of <code>aBool</code>
        setDefined(a, !aBool);
    }

    /**
     * Asks the format holding the property whether the property is DEFINEd.<br>
     * Returns <b>false</b> for an unknown property id.
     */
    public boolean isDefineProp(short a) {
        try
        {
            return formatOf(a).isDefineProp(propertyOf(a));
        }
        catch (ErrorDefinitions theErr) { /* do nothing */ }
        return false;
    }

    /**
     * Asks the format holding the property whether the property is DEFINEd.<br>
     * Returns <b>false</b> for an unknown property id.
     */
    public boolean isDefined(short a) {
        try
        {
            // For an unknown id, propertyOf throws before the null format is used, which yields
            // false.
            return formatOf(a).isDefined(propertyOf(a));
        }
        catch (ErrorDefinitions theErr) { /* do nothing */ }
        return false;
    }

    public void setUndefinedAlwaysAllowed(boolean aWhat) {
        undefinedAlwaysAllowed = aWhat;
    }

    /**
     * Answers true if the property is not DEFINEd.
     */
    public boolean isUndefined(short a) throws LocalizedException {
        // isDefined already maps unknown ids to false, so an unknown id reports undefined here
        // instead of throwing.
        return !isDefined(a);
    }

    public boolean isUndefinedAlwaysAllowed() {
        return undefinedAlwaysAllowed;
    }

    /**
     * Marks all formats as used.
     */
    public void useAllFormats() {
        setAllUsed(true);
    }

    /**
     * Map propertyID to EProperty.
     * Throws ErrorDefinitions for an unknown property id.
     */
    protected PropertyHolder.EProperty propertyOf(short a) throws ErrorDefinitions {
        PropertyHolder.EProperty result = null;
        // Ids 0 to 17, 19 and 39 are mapped; 18, 20 to 38 and any other id throw. Each id must
        // belong to the same aspect that formatOf picks for it.
        switch (a) {
            case 16:    result = NumberFormat.eFormat; break;
            case 17:    result = NumberFormat.eType; break;
            case 0:     result = FontFormat.eName; break;
            case 1:     result = FontFormat.eSize; break;
            case 2:     result = FontFormat.eBold; break;
            case 3:     result = FontFormat.eItalic; break;
            case 4:     result = FontFormat.eUnderline; break;
            case 5:     result = FontFormat.eStrikethrough; break;
            case 6:     result = FontFormat.eColor; break;
            case 8:     result = FontFormat.eShadow; break;
            case 7:     result = FontFormat.eOutline; break;
            case 9:     result = TextAlignment.eHorizontalAlignment; break;
            case 10:    result = TextAlignment.eVerticalAlignment; break;
            case 11:    result = TextAlignment.eWordWrap; break;
            case 12:    result = TextAlignment.eOrientation; break;
            case 39:    result = TextAlignment.eReadingOrder; break;
            case 13:    result = FillPatterns.eFillType; break;
            case 14:    result = FillPatterns.eForeColor; break;
            case 15:    result = FillPatterns.eBackColor; break;
            case 19:    result = FontFormat.eCharSet; break;
            default: throw new ErrorDefinitions();
        }
        return result;
    }

    /**
     * Map propertyID to format.
     * Returns null for an unknown property id.
     */
    protected PropertyState formatOf(short a) {
        // Returns null for every id that propertyOf rejects. Callers rely on propertyOf throwing
        // first, so this null is never dereferenced.
        switch (a) {
            case 16:
            case 17:    return getNumberFormat();

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 7:
            case 19:    return getFontFormat();

            case 9:
            case 10:
            case 11:
            case 12:
            case 39:    return getAlignFormat();

            case 13:
            case 14:
            case 15:    return getFillFormat();
        }
        return null;
    }

    //**** Methods ****

    public String toString() {
        return super.toString();
    }

    protected void sharedCopy(CopySource aFrom, CopyInfo aCopyInfo) {
        super.sharedCopy(aFrom, aCopyInfo);
    }

    public int compare(CopySource aTo, CopyInfo aCopyInfo) {
        // The order decides the result: superclass state first, then font, fill and alignment, and
        // the first non-zero result wins. The number format is not compared in this method.
        int result = super.compare(aTo, aCopyInfo);
        if (result != 0)
            return result;
        // Reached only when the superclass reports equal; aTo must then be a CellFormat, or the
        // cast throws ClassCastException.
        CellFormat to = (CellFormat)aTo;
        result = getFontFormat().compare(to.getFontFormat(), aCopyInfo);
        if (result != 0)
            return result;
        result = getFillFormat().compare(to.getFillFormat(), aCopyInfo);
        if (result != 0)
            return result;
        result = getAlignFormat().compare(to.getAlignFormat(), aCopyInfo);
        return result;
    }
}
