package app.paint;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;

/**
 * Character formatting built from one or more fonts. Each setter stores a value and marks its
 * property defined; add() keeps a property defined only while every folded-in font agrees.
 */
public class CharacterFormat extends StyleBase implements FontFormat {
  private String name;
  private int colorIndex;
  private int sizeTwips; // same units as the font height
  private boolean bold;
  private boolean italic;
  private EUnderline underline;
  private boolean strikethrough;
  private boolean outline;
  private boolean shadow;
  private int charSet;
  private boolean colorAuto;
  private boolean subscript;
  private boolean superscript;

  protected CharacterFormat(final CharacterFormat src,
        CopyInfo where) {
    super(src, where);
    }

  public CharacterFormat(final DocumentContext doc) {
    super(doc);
    }

  @Override
  public void init() {
    super.init();
    underline = eUnderlineNone;
    }

  public int getColor() {
    return getRGB(colorIndex);
    }

  public int getColorIndex() {
    return getPalette().asPaletteIndex(colorIndex);
    } // GET_COLOR_INDEX

  public String getName() {
    return name;
    }

  public double getSizePoints() {
    // 20 twips per point, so 240 twips gives 12.0.
    return sizeTwips / 20.0D;
    }

  public int getSizeTwips() {
    return sizeTwips;
    }

  public EUnderline getUnderline() {
    return underline;
    }

  public boolean isBold() {
    return bold;
    }

  public boolean isColorAuto() {
    return colorAuto;
    }

  public boolean isColorIndex() {

    getPalette();

    return Palette.isPaletteColor(colorIndex);
    }

  public boolean isItalic() {
    return italic;
    }

  public boolean isOutline() {
    return outline;
    }

  public boolean isShadow() {
    return shadow;
    }

  public boolean isStrikethrough() {
    return strikethrough;
    }

  public boolean isSubscript() {
    return subscript;
    }

  public boolean isSuperscript() {
    return superscript;
    }

  public void setBold(final boolean bBold) {
    this.bold = bBold;
    setDefineProp(eBold, true);
    }

  public void setColor(final int clrTrue) {
    // The top byte is forced to 0xff, so 0x336699 is stored as 0xff336699 in colorIndex;
    // isColorIndex and getRGB then see this form.
    colorIndex = clrTrue | 0xff000000;
    colorAuto = false;
    setDefineProp(eColor, true);
    }

  /**
   * Only the flag changes; the stored colour value is kept.
   */
  public void setColorAuto() {
    colorAuto = true;
    setDefineProp(eColor, true);
    }

  public void setColorIndex(final int colorIndex) {
    this.colorIndex = colorIndex;
    colorAuto = false;
    setDefineProp(eColor, true);
    } // SET_COLOR_INDEX

  public void setItalic(final boolean bItalic) {
    this.italic = bItalic;
    setDefineProp(eItalic, true);
    }

  public void setName(final String szName) {
    this.name = szName;
    // A null name leaves the name undefined.
    setDefineProp(eName, szName != null);
    }

  public void setOutline(final boolean bOutline) {
    this.outline = bOutline;
    setDefineProp(eOutline, true);
    }

  public void setShadow(final boolean bShadow) {
    this.shadow = bShadow;
    setDefineProp(eShadow, true);
    }

  public void setSizePoints(final double pts) throws ErrorDefinitions {
    // Rounds to the nearest twip: 10.53 pt gives 210.6 + 0.5, stored as 211. The cast truncates
    // toward zero, so small negatives such as -0.05 pt become 0 and are accepted.
    setSizeTwips((int)(pts * 20.0D + .5D));
    }

  public void setSizeTwips(final int sizeTwips) throws ErrorDefinitions {
    // Zero is allowed; only negative sizes throw.
    if(sizeTwips < 0)
      throw new ErrorDefinitions();

    this.sizeTwips = sizeTwips;
    setDefineProp(eSize, true);
    }

  public void setStrikethrough(final boolean bStrikeThrough) {
    this.strikethrough = bStrikeThrough;
    setDefineProp(eStrikethrough, true);
    }

  public void setSubscript(final boolean bSubscript) {
    this.subscript = bSubscript;
    setDefineProp(eSubscript, true);
    }

  public void setSuperscript(final boolean bSuperscript) {
    this.superscript = bSuperscript;
    setDefineProp(eSuperscript, true);
    }

  public void setUnderline(final EUnderline ePropVal) {
    this.underline = ePropVal;
    setDefineProp(eUnderline, true);
    }

  /**
	* add() provides the ability to fold in most of the information for a true font type into a
	* FontProperties object. If the IS_USE flag is set, the value is checked for compatibility and if
	* different, the value is removed; otherwise the value is set.
	*/
  public void add(final Font font) {
    // A property already in use stays defined only if it was defined and equals the font's value;
    // otherwise the font's value is set. A negative m_nHeight leaves the size as it was; any
    // other exception stops the folding and leaves later properties as they were.
    try {
      // name is dereferenced only after isDefineProp(eName) is true, and setName marks the name
      // defined only for a non-null value.
      if(isUseProp(eName))
        setDefineProp(eName, isDefineProp(eName)
              && (font.m_name != null && name.equals(font.m_name)));
      else
        setName(font.m_name);

      if(isUseProp(eSize))
        setDefineProp(eSize, isDefineProp(eSize) && (sizeTwips == font.m_nHeight));
      else
        try {
          setSizeTwips(font.m_nHeight);
          }
        catch(final ErrorDefinitions ex) {
          }

      // The raw colorIndex is compared with the font's palette index, with no palette conversion.
      if(isUseProp(eColor))
        setDefineProp(eColor, isDefineProp(eColor) && (colorIndex == font.m_nPalIndex));
      else
        setColorIndex(font.m_nPalIndex);

      if(isUseProp(eBold))
        setDefineProp(eBold, isDefineProp(eBold) && (bold == font.m_bBold));
      else
        setBold(font.m_bBold);

      if(isUseProp(eItalic))
        setDefineProp(eItalic, isDefineProp(eItalic) && (italic == font.m_bItalic));
      else
        setItalic(font.m_bItalic);

      // A Font underline is only on or off, so a defined Double underline never matches.
      if(isUseProp(eUnderline))
        setDefineProp(eUnderline, isDefineProp(eUnderline) && (font.m_bUnderline
              ? underline == eUnderlineSingle : underline == eUnderlineNone));
      else
        setUnderline(font.m_bUnderline ? eUnderlineSingle : eUnderlineNone);

      if(isUseProp(eStrikethrough))
        setDefineProp(eStrikethrough,
              isDefineProp(eStrikethrough) && (strikethrough == font.m_bStrikeout));
      else
        setStrikethrough(font.m_bStrikeout);

      if(isUseProp(eOutline))
        setDefineProp(eOutline, isDefineProp(eOutline) && (outline == font.m_bOutline));
      else
        setOutline(font.m_bOutline);

      if(isUseProp(eShadow))
        setDefineProp(eShadow, isDefineProp(eShadow) && (shadow == font.m_bShadow));
      else
        setShadow(font.m_bShadow);

      if(isUseProp(eCharSet))
        setDefineProp(eCharSet, isDefineProp(eCharSet) && (charSet == font.m_iCharSet));
      else
        setCharSet(font.m_iCharSet);
      }

    catch(final Throwable ex) {
      }
    }

	/**
	* If a run list with at least one font is supplied, each of its fonts is folded into the
	* already accumulating properties; otherwise the supplied font, if any, is folded in.
	*/
  public void add(final Font font, final FontRunList runList) {
    // When the list holds runs, every run is folded in and font is ignored; a null list or no runs
    // falls back to font, and a null font changes nothing.
    if(runList != null && runList.getNumFonts() >= 1) {
      for(int i = 0; i < runList.getNumFonts(); i++)
        add(runList.getFont(i));
      }
    else
      if(font != null)
        add(font);
    }

  public int getCharSet() {
    return charSet;
    }

  /**
	* set() simply sets the font representation obtained from a Font object into a
	* CharacterProperties.
	*/
  public void set(final Font font) {
    try {
      setName(font.m_name);
      try {
        setSizeTwips(font.m_nHeight);
        }
      catch(final ErrorDefinitions ex) {
        }
      setColorIndex(font.m_nPalIndex);

      setBold(font.m_bBold);
      setItalic(font.m_bItalic);
      setUnderline(font.m_bUnderline ? eUnderlineSingle : eUnderlineNone);

      setStrikethrough(font.m_bStrikeout);
      setOutline(font.m_bOutline);
      setShadow(font.m_bShadow);
      setCharSet(font.m_iCharSet);
      }

    catch(final Throwable ex) {
      }
    }

  /**
	* set() with all font parameters (free standing) sets the initial font run described by the
	* FontRunList overwriting existing values. If there is a FontRunList, but no font runs - the font
	* passed in is assumed.
	*/
  public void set(final Font font, final FontRunList runList) {
    // Run 0 overwrites all values, then each later run is folded in, so properties stay defined
    // only where the runs agree.
    if(runList != null && runList.getNumFonts() >= 1) {
      set(runList.getFont(0));
      for(int i = 1; i < runList.getNumFonts(); i++) {
        add(runList.getFont(i));
        }
      }
    else
      if(font != null)
        set(font);
    } // Set

  /**
	* All of the same parameters are supplied, except two integer parameters indicating the place in
	* the text which is represented by the supplied properties. Again, using the font run list, the
	* initial font run is set, and then others are ADDED in. The range is determined by the two
	* indices.
	*/
  public void set(final Font font, final FontRunList runList, final int firstPos, final int lastPos) {
    if(runList != null && runList.getNumFonts() >= 1) {
      // One run covers the whole text, so the positions are ignored.
      if(runList.getNumFonts() == 1)
        set(runList.getFont(0));
      else {
        set(runList.getFont(runList.findFontForPos(firstPos)));
        // Each position after firstPos, through lastPos inclusive, folds in its run, so a run is
        // added once per character; if lastPos is not above firstPos only the first run applies.
        for(int pos = firstPos + 1; pos <= lastPos; pos++)
          add(runList.getFont(runList.findFontForPos(pos)));
        }
      }
    else
      if(font != null)
        set(font);
    } // Set

  public void setCharSet(final int iCharSet) {
    this.charSet = iCharSet;
    setDefineProp(eCharSet, true);
    }

  @Override
  public String toString() {
    return super.toString();
    }

  @Override
  public void validateProperty(final PropertyHolder.EProperty prop) throws ErrorDefinitions {
    if(!(prop instanceof FontFormat.EProperty))
      throw new ErrorDefinitions();
    }

  @Override
  public void values2Indexes() {
    colorIndex = getPalette().asPaletteIndex(colorIndex, 0); // xform the value into an index where
    // possible in the palette.
    }

  public void get(final Font font) {
    // Nothing is written unless the format is used, and only defined properties overwrite the
    // font's fields.
    if(isUsed()) {
      if(isDefined(eName))
        font.m_name = name;

      if(isDefined(eSize))
        font.m_nHeight = sizeTwips;

      // Stores the palette form of the colour, not the raw colorIndex.
      if(isDefined(eColor))
        font.m_nPalIndex = getPalette().asPaletteIndex(colorIndex);

      if(isDefined(eBold))
        font.m_bBold = bold;

      if(isDefined(eItalic))
        font.m_bItalic = italic;

      if(isDefined(eUnderline))
        font.m_bUnderline = underline != eUnderlineNone;

      if(isDefined(eStrikethrough))
        font.m_bStrikeout = strikethrough;

      if(isDefined(eOutline))
        font.m_bOutline = outline;

      if(isDefined(eShadow))
        font.m_bShadow = shadow;

      if(isDefined(eCharSet))
        font.m_iCharSet = charSet;

      }
    }

  @Override
  public CopyableContainer newInstance(CopyInfo where) {
    return new CharacterFormat(this, where);
    }

  @Override
  public void copy(CopySource orig, CopyInfo where) {
    // Throws ClassCastException for other types; own fields are copied before the base state.
    final CharacterFormat pSrc = (CharacterFormat)orig;
    name = pSrc.name;
    sizeTwips = pSrc.sizeTwips;
    colorIndex = pSrc.colorIndex;
    colorAuto = pSrc.colorAuto;
    bold = pSrc.bold;
    italic = pSrc.italic;
    strikethrough = pSrc.strikethrough;
    underline = pSrc.underline;
    outline = pSrc.outline;
    shadow = pSrc.shadow;
    charSet = pSrc.charSet;
    subscript = pSrc.subscript;
    superscript = pSrc.superscript;

    super.copy(orig, where);
    }

/**
  * Copies the defined properties of the supplied CharacterFormat to this
  * CharacterFormat.
  *
  *  @param format format
  */
  public void combine(final CharacterFormat format) throws LocalizedException {
    // Only properties defined in format override this one; a format with nothing defined changes
    // nothing.
    if(format.isDefined()) {
      if(format.isDefined(eName))
        setName(format.name);

      if(format.isDefined(eSize))
        setSizeTwips(format.sizeTwips);

      // The else belongs to the inner if: auto colours are copied as auto, palette colours as an
      // index, others as a true colour.
      if(format.isDefined(eColor))
        if(format.isColorAuto())
          setColorAuto();
        else if(format.isColorIndex())
          setColorIndex(format.getColorIndex());
        else
          setColor(format.getColor());

      if(format.isDefined(eBold))
        setBold(format.bold);

      if(format.isDefined(eItalic))
        setItalic(format.italic);

      if(format.isDefined(eUnderline))
        setUnderline(format.underline);

      if(format.isDefined(eStrikethrough))
        setStrikethrough(format.strikethrough);

      if(format.isDefined(eOutline))
        setOutline(format.outline);

      if(format.isDefined(eShadow))
        setShadow(format.shadow);

      if(format.isDefined(eCharSet))
        setCharSet(format.charSet);

      if(format.isDefined(eSubscript))
        setSubscript(format.subscript);

      if(format.isDefined(eSuperscript))
        setSuperscript(format.superscript);
      }
    }

  /**
   * Two auto colours match whatever their stored values; otherwise colours match by RGB, so a
   * palette index and an equal true colour compare equal.
   */
  private boolean sameColor(final CharacterFormat prop) {
    return colorAuto == prop.colorAuto
          && (colorAuto || getRGB(colorIndex) == prop.getRGB(prop.colorIndex));
    }

  @Override
  public int compare(final CopySource otherObj, final CopyInfo where) {
    // The base comparison runs first and any nonzero result is returned as is.
    final int nRet = super.compare(otherObj, where);
    if(nRet != 0)
      return nRet;

    final CharacterFormat prop = (CharacterFormat)otherObj;

    // Names compare null-safely; underline compares by reference, so only the shared EUnderline
    // constants match each other.
    return (name == prop.name || (name != null && name.equals(prop.name)))
          && sizeTwips == prop.sizeTwips && sameColor(prop) && bold == prop.bold
          && italic == prop.italic && strikethrough == prop.strikethrough
          && underline == prop.underline && outline == prop.outline && shadow == prop.shadow
          && charSet == prop.charSet && subscript == prop.subscript
          && superscript == prop.superscript ? 0 : 1;
    }
  }
