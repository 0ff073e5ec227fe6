package app.paint;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.EmptyMarker;
import app.binary.ErrorDefinitions;

/**
 * Line style, weight, colour and an auto flag; setting any of the first three explicitly clears
 * auto.
 */
public class LineFormat extends ColorValue implements EmptyMarker {
  private int style; // LineStyle
  private int weight; // line width
  private int color; // color
  private boolean auto;

  protected LineFormat(final LineFormat src, CopyInfo where) {
    super(src, where);
    }

  /**
   * Starts automatic, which also fixes style 1, colour 0 and weight 0.
   */
  public LineFormat() {
    setAuto(true);
    }

  /**
  * Throws ErrorDefinitions if style isn't within the valid range of the LineStyle enumeration.
  *
  *  @param style style to check
  */
  public static void checkStyle(final int style) throws ErrorDefinitions {
    // Valid styles are 0 through 9, plus 0xff, which isNull reads as no line.
    if(!((style >= 0 && style <= 9) || style == 0xff))
      throw new ErrorDefinitions();
    }

  /**
  * Compares two line formats for equality.
  *
  */
  public int compare(final CopySource orig, final CopyInfo where) {
    // Returns 0 when equal and 1 otherwise; where is unused and any object that is not a
    // LineFormat gives 1.
    if(orig == this)
      return 0;

    if(!(orig instanceof LineFormat))
      return 1;

    final LineFormat ps = (LineFormat)orig;
    return color == ps.color && style == ps.style && weight == ps.weight && auto == ps.auto ? 0 : 1;
    }

  /**
  * Copies another LineFormat
  */
  public void copy(final LineFormat ps) {
    color = ps.color;
    style = ps.style;
    weight = ps.weight;
    auto = ps.auto;
    }

  /**
   * Throws ClassCastException if orig is not a LineFormat.
   */
  public void copy(CopySource orig, CopyInfo where) {
    copy((LineFormat)orig);
    }

  // ----------------------- PUBLIC METHODS --------------------

  /**
  * Returns true if this line format represents an "automatic" or default line format whose values
  * are determined by (series, chart, etc.), or false if it represents a literal line format.
  *
  */
  public boolean isAuto() {
    return auto;
    }

  /**
  * Returns true if this line format represents no line.
  *
  */
  public boolean isNull() {
    return style == 0xff;
    }

  /**
  * Returns true if this line format is solid.
  *
  */
  public boolean isSolid() {
    return style == 1;
    }

  /**
  * Sets this line format
  */
  public boolean set(final int style, final int color, final int width, final boolean auto) {
    // Fields are written, and true returned, only when at least one of the four values differs.
    final boolean bModified = this.style != style || this.color != color || weight != width
        || this.auto != auto;
    if(bModified)
    {
      this.style = style;
      this.color = color;
      weight = width;
      this.auto = auto;
      }

    return bModified;
    }

  /**
  * Sets whether this dash style is "automatic" or default dash style whose values are determined by
  * (series, chart, etc.) or if it has explicit values.
  */
  public void setAuto(final boolean auto) {
    this.auto = auto;
  // Turning auto on resets to style 1, colour 0 and weight 0; turning it off keeps the current
  // values.
  if( auto)
      set(1, 0, 0, auto);
    }

  /**
  * sets the color.
  */
  public void setColor(final int color) {
    this.color = color;
    auto = false;
    }

  /**
  * sets the style.
  */
  public void setStyle(final int style) {
    this.style = style;
    auto = false;
    }

  public void setWeight(final int width) {
    weight = width;
    auto = false;
    }

  @Override
  public CopyableContainer newInstance(CopyInfo where) {
    return new LineFormat(this, where);
    }

  public int getColor() {
    return color;
    } // GET_COLOR

  public int getStyle() {
    return style;
    } // GET_SLINESTYLE

  public int getWeight() {
    return weight;
    } // GET_WEIGHT

  public String toString() {
    return super.toString();
    }
  }
