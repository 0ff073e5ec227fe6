/*
 * Property contract for the four crop edges of a picture, each with a double getter and a setter
 * that may throw ErrorDefinitions. Each edge also has an EProperty key for the property-holder
 * mechanism.
 */
package app.drawing;

import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;

/**
 * Interface for setting image cropping area
 */
public interface PictureCrop
  extends PropertyHolder
{
  static final class EProperty extends PropertyHolder.EProperty
  {
    /**
     * Shared by every EProperty instance, so positions are handed out across all of them rather
     * than per property.
     */
    private static int positionCounter = 0;

    /**
     * Returns the current counter value, then increments it. Successive calls give 0, 1, 2 and so
     * on.
     */
    public int getNextPosition()
    {
      return positionCounter++;
    }
  }

  public static final EProperty eCropBottom = new EProperty();

  public static final EProperty eCropLeft = new EProperty();

  public static final EProperty eCropRight = new EProperty();

  public static final EProperty eCropTop = new EProperty();

  public abstract double getCropBottom();

  public abstract double getCropLeft();

  public abstract double getCropRight();

  public abstract double getCropTop();

  public abstract void setCropBottom(double d)
    throws ErrorDefinitions;

  public abstract void setCropLeft(double d)
    throws ErrorDefinitions;

  public abstract void setCropRight(double d)
    throws ErrorDefinitions;

  public abstract void setCropTop(double d)
    throws ErrorDefinitions;
}
