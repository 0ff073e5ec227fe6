/*
 * Keeps a style and a color for each of seven border slots, indexed by the border property's
 * value. Every setter marks the border as defined and changed in the inherited property tracking.
 * Colors are stored either as palette indexes or as RGB values tagged with an opaque alpha byte,
 * and the getters convert them through the palette. Numeric style codes 0 to 13 map to style
 * constants, and any other code throws ErrorDefinitions.
 */
package sheet;

import app.paint.Palette;

import app.paint.StyleBase;

import app.binary.ErrorDefinitions;

import app.binary.PropertyHolder;

import java.util.Arrays;

public class BorderFormat
  extends StyleBase
  implements BorderProperties
{
  /**
   * Slots stay null until init fills them with eBorderNone.
   */
  private final BorderProperties.EStyle[] styles = new BorderProperties.EStyle[7];
  /**
   * Colors start at 0, and init leaves them unchanged.
   */
  private final int[] colors = new int[7];
  
  public BorderFormat(WorkbookHolder holder)
  {
    super(holder);
  }
  
  public void init()
  {
    super.init();
    Arrays.fill(this.styles, eBorderNone);
  }
  
  public void clearAll()
  {
    // Each border gets no style and color index 0, which also marks it as defined and changed.
    setStyleAndColorIndex(eBorderBottom, eBorderNone, 0);
    setStyleAndColorIndex(eBorderDiagDown, eBorderNone, 0);
    setStyleAndColorIndex(eBorderDiagUp, eBorderNone, 0);
    setStyleAndColorIndex(eBorderInsideHoriz, eBorderNone, 0);
    setStyleAndColorIndex(eBorderInsideVert, eBorderNone, 0);
    setStyleAndColorIndex(eBorderLeft, eBorderNone, 0);
    setStyleAndColorIndex(eBorderRight, eBorderNone, 0);
    setStyleAndColorIndex(eBorderTop, eBorderNone, 0);
  }
  
  public void clear(BorderProperties.EProperty border)
  {
    setStyleAndColorIndex(border, eBorderNone, 0);
  }
  
  public int getColor(BorderProperties.EProperty border)
  {
    // Converts the stored value to RGB through the inherited getRGB, whether it holds an index or
    // an RGB value.
    return getRGB(this.colors[border.getValue()]);
  }
  
  public int getColorIndex(BorderProperties.EProperty border)
  {
    return getPalette().asPaletteIndex(this.colors[border.getValue()]);
  }
  
  public BorderProperties.EStyle getStyle(BorderProperties.EProperty border)
  {
    return this.styles[border.getValue()];
  }
  
  public boolean isColorIndex(BorderProperties.EProperty border)
  {
    return Palette.isPaletteColor(this.colors[border.getValue()]);
  }
  
  public void setStyleAndColor(BorderProperties.EProperty border, BorderProperties.EStyle style, int color)
  {
    setStyle(border, style);
    setColor(border, color);
  }
  
  public void setStyleAndColorIndex(BorderProperties.EProperty border, BorderProperties.EStyle style, int colorIndex)
  {
    setStyle(border, style);
    setColorIndex(border, colorIndex);
  }
  
  public boolean isSameStyle(BorderProperties.EProperty border, short styleCode)
  {
    try
    {
      // An unknown code makes styleForCode throw, and that is reported as not the same style.
      return getStyle(border) == styleForCode(styleCode);
    }
    catch (ErrorDefinitions e) {}
    return false;
  }
  
  public void setColor(BorderProperties.EProperty border, int color)
  {
    // An opaque alpha marks an RGB value rather than a palette index
    this.colors[border.getValue()] = (0xFF000000 | color);
    // Both flags are set on every call, even when the new value equals the old one.
    setDefineProp(border, true);
    setChangeProp(border, true);
  }
  
  public void setColorIndex(BorderProperties.EProperty border, int colorIndex)
  {
    this.colors[border.getValue()] = colorIndex;
    setDefineProp(border, true);
    setChangeProp(border, true);
  }
  
  public void setStyle(BorderProperties.EProperty border, short styleCode)
    throws ErrorDefinitions
  {
    setStyle(border, styleForCode(styleCode));
  }
  
  public void setStyle(BorderProperties.EProperty border, BorderProperties.EStyle style)
  {
    this.styles[border.getValue()] = style;
    setDefineProp(border, true);
    setChangeProp(border, true);
  }
  
  public void setStyleAndColorIndex(BorderProperties.EProperty border, short styleCode, int colorIndex)
    throws ErrorDefinitions
  {
    setStyleAndColorIndex(border, styleForCode(styleCode), colorIndex);
  }
  
  public String toString()
  {
    return super.toString();
  }
  
  public void validateProperty(PropertyHolder.EProperty property)
    throws ErrorDefinitions
  {
    // Any property that is not a border property throws.
    if (!(property instanceof BorderProperties.EProperty)) {
      throw new ErrorDefinitions();
    }
  }
  
  public void values2Indexes()
  {
    // Rewrites every stored color, RGB or index, as a palette index through asPaletteIndex with a
    // second argument of 0.
    for (int i = 0; i < this.colors.length; i++) {
      this.colors[i] = getPalette().asPaletteIndex(this.colors[i], 0);
    }
  }
  
  protected BorderProperties.EStyle styleForCode(short code)
    throws ErrorDefinitions
  {
    // Codes follow the order of the cases, so 6 gives eBorderDouble and 14 throws.
    switch (code)
    {
    case 0: 
      return eBorderNone;
    case 1: 
      return eBorderThin;
    case 2: 
      return eBorderMedium;
    case 3: 
      return eBorderDashed;
    case 4: 
      return eBorderDotted;
    case 5: 
      return eBorderThick;
    case 6: 
      return eBorderDouble;
    case 7: 
      return eBorderHair;
    case 8: 
      return eBorderMediumDashed;
    case 9: 
      return eBorderDashDot;
    case 10: 
      return eBorderMediumDashDot;
    case 11: 
      return eBorderDashDotDot;
    case 12: 
      return eBorderMediumDashDotDot;
    case 13: 
      return eBorderSlantedDashDot;
    }
    throw new ErrorDefinitions();
  }
}
