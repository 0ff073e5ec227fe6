package app.paint;

import app.binary.ChartData;

/**
 * Abstract 2-D transform: angles are in radians and scales are doubles, while translations and
 * rotation centres are whole long units.
 */
public abstract class Transform extends ChartData {

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void concatenate(Transform RHS);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void preConcatenate(Transform LHS);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void rotate(double rads);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void rotate(double radians, long x, long y);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void setToIdentity();

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void setToRotation(double rads);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void setToRotation(double rads, long x, long y);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void setToScale(double sx, double sy);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void setToTranslation(long dx, long dy);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void translate(long dx, long dy);

  /**
  * Copies from another transform
  */
  public abstract void copy(Transform src);

  public abstract Transform createInverse();

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void scale(double sx, double sy);

  /**
  * Defined in the base class, implemented in the derived class
  */
  public abstract void transform(LongPoint src);

  public abstract void transform(final double[] srcPts, final int srcOff, final double[] dstPts,
	  final int dstOff, final int numPts);

  /**
   * As with the LongPoint overload, the result goes into src itself.
   */
  public abstract void transform(Point2 src);

}
