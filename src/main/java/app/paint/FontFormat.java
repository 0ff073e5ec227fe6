package app.paint;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;
import app.binary.ShortEnum;

/**
 * Font settings for text; each setter's property is identified by one of the EProperty constants
 * below.
 */
public interface FontFormat extends PropertyHolder {
  /**
  * The valid property types
  */
  public final static EProperty eBold = new EProperty(), eColor = new EProperty(), eItalic =
      new EProperty();

  public final static EProperty eName = new EProperty(), eOutline = new EProperty(), eShadow =
      new EProperty();

  public final static EProperty eCharSet = new EProperty(), eSize = new EProperty(),
      eStrikethrough = new EProperty();

  public final static EProperty eUnderline = new EProperty(), eSubscript = new EProperty(),
      eSuperscript = new EProperty();
  /**
   * The underline styles
   */
  public final static EUnderline eUnderlineNone = new EUnderline((short)0), eUnderlineSingle =
      new EUnderline((short)1), eUnderlineDouble = new EUnderline((short)2);

/**
	* get() returns the Color (true color value) for this font always.  If the underlying color is
	* obtained from the palette matrix that color will be returned. getColorIndex will return the
	* palette value for the color.
	*/
  int getColor();

  int getColorIndex();

  String getName();

  /**
   * Points and twips describe the same size at 20 twips per point, e.g. 12 pt is 240 twips.
   */
  double getSizePoints();

  int getSizeTwips();

  EUnderline getUnderline();

  boolean isBold();

  boolean isColorAuto();

  /**
  * Returns true if the color index is a palette color, else false.
  *
  *  @return true for a palette color, else false
  */
  boolean isColorIndex();

  boolean isItalic();

  boolean isOutline();

  boolean isShadow();

  boolean isStrikethrough();

  boolean isSubscript();

  boolean isSuperscript();

  void setBold(boolean bBold);

  /**
  * setColor() overrides the color index with the true color value specified.
  *
  *  @param trueClrVal
  */
  void setColor(int trueClrVal);

  void setColorAuto();

  /**
  * Sets the font's color as a palette index.
  *
  *  @param colorIndex
  */
  void setColorIndex(int colorIndex);

  void setItalic(boolean bItalic);

  void setName(String szName);

  void setOutline(boolean bOutline);

  void setShadow(boolean bShadow);

  void setSizePoints(double points) throws ErrorDefinitions, LocalizedException;

  /**
  * set size in twips.
  */
  void setSizeTwips(int sizeTwips) throws ErrorDefinitions, LocalizedException;

  void setStrikethrough(boolean bStrikeThrough);

  void setSubscript(boolean bSubscript);

  void setSuperscript(boolean bSuperscript);

  void setUnderline(EUnderline ePropVal);

  /**
   * Hands out 0, 1, 2 and so on from a counter used only by this class, independent of
   * TextAlignment.EProperty.
   */
  final static class EProperty extends PropertyHolder.EProperty {
    private static int nextIndex = 0;

    @Override
    public int getNextPosition() {
      return nextIndex++;
      }
    }

  final static class EUnderline extends ShortEnum {
    public EUnderline(short value) {
      super(value);
      }
    }

  }
