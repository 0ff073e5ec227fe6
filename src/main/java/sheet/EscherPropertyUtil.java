/*
 * Converts a shape's fill pattern, line dash and line width properties to and from small integer
 * codes; each setter writes the property ids its getter reads, so most written codes read back
 * unchanged.
 */
package sheet;

import app.binary.ChartData;
import app.drawing.ControlSource;
import app.drawing.DrawingTag;
import app.drawing.Picture;
import app.drawing.ShapeImpl;

public class EscherPropertyUtil extends ChartData implements DrawingTag, ControlSource
{
  /**
   * Maps a pattern image index to a pattern code; it holds each code from 2 to 49 exactly once, so
   * getPatternImageIndex can search it in reverse.
   */
  public static final short   m_patterns[]     = { 19, 2, 13, 12, 36, 43, 44, 15, 18, 21,
                                                   14, 11, 37, 45, 27, 26, 17, 3, 7, 30,
                                                   33, 29, 40, 9, 4, 22, 8, 31, 32, 28,
                                                   46, 25, 16, 23, 34, 6, 42, 47, 10, 39,
                                                   20, 24, 35, 5, 41, 48, 49, 38};

  public static short getGRObjectPattern(ShapeImpl shape)
  {
    // A 384 value of 1 marks a bitmap fill: the image at (390 value minus one) is resolved by its
    // GUID to a pattern index, then to a code through the table.
    switch(shape.getInt((short) 384))
    {
    case 1: //Pattern bitmap
      return m_patterns[shape.m_dg.m_dgg.m_cache.getPatternIndex(
                                shape.m_dg.m_dgg.m_imageTable.getImage(
                                        shape.getInt((short) 390)-1).getPrimaryGUID())];

    default:
      // Any other fill gives 1 when flag 443 is set, else 0.
      return shape.getBool((short) 443)  ? (short) 1 :  (short) 0;
    }
  }
  public static short getGRObjectPenStyle(ShapeImpl shape)
  {
    final boolean   noLine  =  !shape.getBool((short) 508);

    // A cleared 508 flag reports 255 before any dash mapping.
    if (noLine)
      return 255;


    // Dash values 2, 6, 7, 8, 9 and 10 give styles 3, 4, 6, 5, 7 and 8; any other value gives 1.
    switch(shape.getInt((short) 462))
    {
    case 2:
      return 3;
    case 6:
      return 4;
    case 7:
      return 6;
    case 8:
      return 5;
    case 9:
      return 7;
    case 10:
      return 8;

    default:
      return 1;
    }
  }

  public static int     getGRObjectPenWeight(ShapeImpl
          shape)
  {
    // Truncating division, e.g. 1270 gives 2 and 1000 gives 1.
    return (shape.getInt((short) 459) / 635);
  }

  public static int  getPatternImageIndex(short pattern)
  {
    for(int loop_1 = 0; loop_1 < m_patterns.length; loop_1++)
    {
      if(pattern == m_patterns[loop_1])
        return loop_1;
    }
    return 0;
  }

  public static void setDrawingPattern(ShapeImpl shape, short pattern)
  {
    switch (pattern)
    {
    case 0:
      shape.putInt((short) 384, 0);
      shape.putBool((short) 443, false);
      break;

      case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
      case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19:
      case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28:
      case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
      case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45: case 46:
      case 47: case 48: case 49:
      // Stores the new image index plus one, matching the minus one getGRObjectPattern applies.
      shape.putBlipID((short) 390, shape.m_dg.m_dgg.m_imageTable.makeNewIndex( new Picture(shape.m_dg.m_dgg.m_cache.getPattern(getPatternImageIndex(pattern))) )+1);
      shape.putInt((short) 384, 1);
      break;

    // Code 1 and codes outside 0 to 49 set flag 443, which getGRObjectPattern reads back as 1.
    default:
      shape.putInt((short) 384, 0);
      shape.putBool((short) 443, true);
      break;
    }
 }
  public static void setDrawingPenStyle(ShapeImpl shape, int penStyle)
  {
    if(penStyle == 255)
      shape.putBool( (short) 508, false);
    else
    {
      int lineDashing;

      // Styles 3 to 8 invert getGRObjectPenStyle; 2 and 9 share the values of 3 and 8, and other
      // styles store 0.
      switch(penStyle)
      {
      case 2: case 3:
        lineDashing = 2;
        break;
      case 4:
        lineDashing = 6;
        break;
      case 5:
        lineDashing = 8;
        break;
      case 6:
        lineDashing = 7;
        break;
      case 7:
        lineDashing = 9;
        break;
      case 8: case 9:
        lineDashing = 10;
        break;
      default:
        lineDashing = 0;
        break;
      }

      shape.putInt( (short) 462, lineDashing );
    }
  }

  public static void setDrawingPenWeight(ShapeImpl shape,int penWeight)
  {
    shape.putInt( (short) 459, penWeight * 635 );
  }
}
