/*
 * Declares a shape's size, scale, rotation and aspect-lock accessors, with one EProperty key per
 * property. Heights and widths are doubles, while scales and rotation are ints. The setters for
 * size, scale and rotation may throw ErrorDefinitions or LocalizedException. getNextPosition takes
 * numbers from one counter shared by every EProperty, so positions follow call order across all
 * keys, not per key.
 */
package app.drawing;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;

public interface ShapeSizeProperties extends PropertyHolder{
    final public EProperty eHeight = new EProperty();

    final public EProperty eWidth = new EProperty();

    final public EProperty eScaleHeight = new EProperty();

    final public EProperty eScaleWidth = new EProperty();

    final public EProperty eOriginalHeight = new EProperty();

    final public EProperty eOriginalWidth = new EProperty();

    final public EProperty eLockAspectRatio = new EProperty();

    final public EProperty eScaleRelativeToOriginalSize = new EProperty();

    final public EProperty eRotation = new EProperty();

    public double getHeight();

    public void setHeight(double height)
            throws ErrorDefinitions, LocalizedException;

    public double getOriginalHeight();

    public double getOriginalWidth();

    public int getRotation();

    public int getScaleHeight();

    public int getScaleWidth();

    public double getWidth();

    public boolean isLockAspectRatio();

    public boolean isScaleRelativeToOriginalSize();

    public void setLockAspectRatio(boolean lock);

    public void setScaleRelativeToOriginalSize(boolean scaleRelative);

    public void setRotation(int rotation)
            throws ErrorDefinitions, LocalizedException;

    public void setScaleHeight(int scale)
            throws ErrorDefinitions, LocalizedException;

    public void setScaleWidth(int scale)
            throws ErrorDefinitions, LocalizedException;

    public void setWidth(double width)
            throws ErrorDefinitions, LocalizedException;

    final public static class EProperty extends PropertyHolder.EProperty {
        /**
         * Static, so every key draws from this single count.
         */
        private static int positionCounter = 0;

        /**
         * Post-increment returns the old value: the first call anywhere gives 0, the next 1,
         * whichever keys call.
         */
        public int getNextPosition() {
            return positionCounter++;
        }
    }
}
