/*
 * Abstract template for shape options, with abstract hit-testing and four-argument set methods. It
 * holds a static array of default property bags.
 */
package app.drawing;

import buffer.BufferUtil;

public abstract class ShapeOptionsTemplate
{
  /**
   * One default bag: an int under key 324 and, under key 325, a 40-byte buffer filled by exactly
   * ten 4-byte ints.
   */
  static PropertyBag defaultBlocks[] = {
    new PropertyBag()
      .putInt((short)324, 1)
      .putByteBufferDirect((short)325,
        BufferUtil.allocate(40)
        .putInt(0)
        .putInt(0)
        .putInt(0)
        .putInt(21600)
        .putInt(21600)
        .putInt(21600)
        .putInt(21600)
        .putInt(0)
        .putInt(0)
        .putInt(0))
  };

  public abstract boolean hit(int i, int j, boolean flag);

  public abstract void set(int i, int j, int k, int l);
}
