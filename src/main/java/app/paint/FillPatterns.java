package app.paint;

import app.binary.EnumConstant;
import app.binary.PropertyHolder;

/**
 * The properties of a fill: whether it shows, its type, its pattern and its two colours. The
 * patterns here are those of cell fills, codes 2 to 18; code 0 is no fill and 1 a solid fill.
 */
public interface FillPatterns extends PropertyHolder {
  public final static EProperty eVisible = new EProperty(), eFillType = new EProperty(),
      eForeColor = new EProperty(), eBackColor = new EProperty(), eAuto = new EProperty();

  public final static EType eFillSolid = new EType(), eFillPatterned = new EType();

  public final static EPattern ePattern50Percent = new EPattern((short)2),
      ePattern70Percent = new EPattern((short)3), ePattern25Percent = new EPattern((short)4),
      ePatternDarkHorizontal = new EPattern((short)5), ePatternDarkVertical = new EPattern((short)6),
      ePatternDarkDownwardDiagonal = new EPattern((short)7),
      ePatternDarkUpwardDiagonal = new EPattern((short)8),
      ePatternSmallCheckerBoard = new EPattern((short)9), ePatternTrellis = new EPattern((short)10),
      ePatternLightHorizontal = new EPattern((short)11),
      ePatternLightVertical = new EPattern((short)12),
      ePatternLightDownwardDiagonal = new EPattern((short)13),
      ePatternLightUpwardDiagonal = new EPattern((short)14), ePatternSmallGrid = new EPattern((short)15),
      ePattern30Percent = new EPattern((short)16), ePattern20Percent = new EPattern((short)17),
      ePattern10Percent = new EPattern((short)18);

  /**
   * True for the codes of patterned fills, 2 to 49 (above 18 the drawing patterns).
   */
  public static boolean isPattern(int code) {
    return code >= 2 && code <= 49;
    }

  final static class EProperty extends PropertyHolder.EProperty {
    private static int nextIndex = 0;

    @Override
    public int getNextPosition() {
      return nextIndex++;
      }
    }

  /**
   * The kind of fill; only the instance tells one from another.
   */
  static class EType extends EnumConstant {
    }

  /**
   * A fill pattern with its code.
   */
  static class EPattern extends EnumConstant {
    public EPattern(short code) {
      super(code);
      }
    }
  }
