/*
 * Declares the text alignment properties an implementer exposes: horizontal and vertical
 * alignment, orientation with a custom rotation angle, reading order and word wrap. Each property
 * has a key from the nested EProperty class, and the values are typed ShortEnum constants.
 * Implementers supply paired getters and setters. Of the setters, only setRotation is declared to
 * throw.
 */
package app.paint;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;
import app.binary.ShortEnum;

public interface TextAlignment extends PropertyHolder
  {

  /**
  * The valid property types
  */
public static final EProperty eHorizontalAlignment = new EProperty(), eOrientation =
      new EProperty(), eReadingOrder = new EProperty(), eWordWrap = new EProperty(),
      eVerticalAlignment = new EProperty();

/**
 * The horizontal codes are 1, 2, 3 and 5; no constant here uses 0 or 4.
 */
public static final EHorizontal eHorizontalLeft = new EHorizontal((short)1),
      eHorizontalCenter = new EHorizontal((short)2), eHorizontalRight = new EHorizontal((short)3),
      eHorizontalJustify = new EHorizontal((short)5);
/**
  *  Vertical alignment values
  */
  public static final EVertical eVerticalTop = new EVertical((short)0),
	  eVerticalCenter = new EVertical((short)1), eVerticalBottom = new EVertical((short)2),
	  eVerticalJustify = new EVertical((short)3);

  /**
   * 90 and -90 read as degree angles; the top-to-bottom and custom codes take 91 and 0x5d so they
   * cannot collide with either.
   */
  public static final EOrientation eOrientationNone = new EOrientation((short)0),
      eOrientationTopToBottom = new EOrientation((short)91), eOrientationCounterClockwise =
          new EOrientation((short)90), eOrientationClockwise = new EOrientation((short)-90),
      eOrientationCustom = new EOrientation((short)0x5d);

  /**
   * Reading order 0 leaves the direction to the context instead of fixing left-to-right or
   * right-to-left.
   */
  public static final EReadingOrder eReadingOrderContext = new EReadingOrder((short)0),
      eReadingOrderLeftToRight = new EReadingOrder((short)1), eReadingOrderRightToLeft =
          new EReadingOrder((short)2);

  /**
   * The valid horizontal alignment constants
   */
  public final static class EHorizontal extends ShortEnum {
    public EHorizontal(short value) {
      super(value);
      }
    }

   /**
    * The valid vertical alignment constants
    */
   public final static class EVertical extends ShortEnum {
     public EVertical(short value) {
       super(value);
       }
     }

  /**
  * eOrientationNone = 0,
  * eOrientationCounterClockwise =  90,
  * eOrientationClockwise = -90,
  * eOrientationTopToBottom = 91,
  * eOrientationCustom = 93 // custom rotation angle (see setRotation)
  */
  public final static class EOrientation extends ShortEnum {
    public EOrientation(short value) {
      super(value);
      }
    }

  public final static class EReadingOrder extends ShortEnum {
    public EReadingOrder(short value) {
      super(value);
      }
    }

  /**
   * Numbers keys with its own static counter, separate from FontFormat.EProperty's, so the
   * alignment keys count from 0 on their own; each getNextPosition call uses up the next number.
   */
  final static class EProperty extends PropertyHolder.EProperty {
    private static int nextIndex = 0;

    public int getNextPosition() {
      return nextIndex++;
      }
    }

  EHorizontal getHorizontalAlignment();

  EOrientation getOrientation();

  EReadingOrder getReadingOrder();

  short getRotation();

  EVertical getVerticalAlignment();

  boolean isWordWrap();

  void setHorizontalAlignment(EHorizontal ePropVal);

  void setOrientation(EOrientation ePropVal);

  void setReadingOrder(EReadingOrder ePropVal);

  void setRotation(short nDeg) throws ErrorDefinitions, LocalizedException;  // degrees rotation
  // for custom
  // orientation

  void setVerticalAlignment(EVertical ePropVal);

  void setWordWrap(boolean bWordWrap);
}
