package sheet;

import app.paint.Palette;

import app.paint.StyleBase;

import app.binary.ErrorDefinitions;

import app.binary.PropertyHolder;

import java.util.Arrays;

/**
 * Keeps a style and a color per border side. Both are indexed by the property's getValue().
 */
public class BorderFormat
  extends StyleBase
  implements BorderProperties
{
  private final BorderProperties.EStyle[] styles = new BorderProperties.EStyle[7];
  private final int[] colors = new int[7];
  
  public BorderFormat(WorkbookHolder paramWorkbookHolder)
  {
    super(paramWorkbookHolder);
  }
  
  public void init()
  {
    super.init();
    // Every style starts as none, and every color slot starts at 0.
    Arrays.fill(this.styles, eBorderNone);
  }
  
  public void clearAll()
  {
    setStyleAndColorIndex(eBorderBottom, eBorderNone, 0);
    setStyleAndColorIndex(eBorderDiagDown, eBorderNone, 0);
    setStyleAndColorIndex(eBorderDiagUp, eBorderNone, 0);
    setStyleAndColorIndex(eBorderInsideHoriz, eBorderNone, 0);
    setStyleAndColorIndex(eBorderInsideVert, eBorderNone, 0);
    setStyleAndColorIndex(eBorderLeft, eBorderNone, 0);
    setStyleAndColorIndex(eBorderRight, eBorderNone, 0);
    setStyleAndColorIndex(eBorderTop, eBorderNone, 0);
  }
  
  public void clear(BorderProperties.EProperty paramEProperty)
  {
    setStyleAndColorIndex(paramEProperty, eBorderNone, 0);
  }
  
  public int getColor(BorderProperties.EProperty paramEProperty)
  {
    return getRGB(this.colors[paramEProperty.getValue()]);
  }
  
  /**
   * Each color slot holds either a palette index or an RGB value with an opaque alpha.
   */
  public int getColorIndex(BorderProperties.EProperty paramEProperty)
  {
    return getPalette().asPaletteIndex(this.colors[paramEProperty.getValue()]);
  }
  
  public BorderProperties.EStyle getStyle(BorderProperties.EProperty paramEProperty)
  {
    return this.styles[paramEProperty.getValue()];
  }
  
  public boolean isColorIndex(BorderProperties.EProperty paramEProperty)
  {
    return Palette.isPaletteColor(this.colors[paramEProperty.getValue()]);
  }
  
  public void setStyleAndColor(BorderProperties.EProperty paramEProperty, BorderProperties.EStyle paramEStyle, int paramInt)
  {
    setStyle(paramEProperty, paramEStyle);
    setColor(paramEProperty, paramInt);
  }
  
  public void setStyleAndColorIndex(BorderProperties.EProperty paramEProperty, BorderProperties.EStyle paramEStyle, int paramInt)
  {
    setStyle(paramEProperty, paramEStyle);
    setColorIndex(paramEProperty, paramInt);
  }
  
  public boolean isSameStyle(BorderProperties.EProperty paramEProperty, short paramShort)
  {
    try
    {
      // A style code with no mapping compares as different instead of throwing.
      return getStyle(paramEProperty) == styleForCode(paramShort);
    }
    catch (ErrorDefinitions localErrorDefinitions) {}
    return false;
  }
  
  public void setColor(BorderProperties.EProperty paramEProperty, int paramInt)
  {
    // An opaque alpha marks an RGB value rather than a palette index
    this.colors[paramEProperty.getValue()] = (0xFF000000 | paramInt);
    setDefineProp(paramEProperty, true);
    setChangeProp(paramEProperty, true);
  }
  
  public void setColorIndex(BorderProperties.EProperty paramEProperty, int paramInt)
  {
    this.colors[paramEProperty.getValue()] = paramInt;
    setDefineProp(paramEProperty, true);
    setChangeProp(paramEProperty, true);
  }
  
  public void setStyle(BorderProperties.EProperty paramEProperty, short paramShort)
    throws ErrorDefinitions
  {
    setStyle(paramEProperty, styleForCode(paramShort));
  }
  
  public void setStyle(BorderProperties.EProperty paramEProperty, BorderProperties.EStyle paramEStyle)
  {
    this.styles[paramEProperty.getValue()] = paramEStyle;
    setDefineProp(paramEProperty, true);
    setChangeProp(paramEProperty, true);
  }
  
  public void setStyleAndColorIndex(BorderProperties.EProperty paramEProperty, short paramShort, int paramInt)
    throws ErrorDefinitions
  {
    setStyleAndColorIndex(paramEProperty, styleForCode(paramShort), paramInt);
  }
  
  public String toString()
  {
    return super.toString();
  }
  
  public void validateProperty(PropertyHolder.EProperty paramEProperty)
    throws ErrorDefinitions
  {
    // Only border properties are accepted.
    if (!(paramEProperty instanceof BorderProperties.EProperty)) {
      throw new ErrorDefinitions();
    }
  }
  
  public void values2Indexes()
  {
    for (int i = 0; i < this.colors.length; i++) {
      // Stored RGB colors are replaced by palette indexes, with 0 as the default.
      this.colors[i] = getPalette().asPaletteIndex(this.colors[i], 0);
    }
  }
  
  /**
   * Maps style codes 0 to 13 to styles. Any other code throws.
   */
  protected BorderProperties.EStyle styleForCode(short paramShort)
    throws ErrorDefinitions
  {
    switch (paramShort)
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
