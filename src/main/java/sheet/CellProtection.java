package sheet;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;

/**
 * Access protection properties.
 */
public interface CellProtection extends PropertyHolder {
  /** A property indicating whether the element is hidden. */
  public static final EProperty eHidden = new EProperty();

  /** A property indicating whether the element is locked. */
  public static final EProperty eLocked = new EProperty();

  /** A property indicating whether the text is locked. */
  public static final EProperty eLockText = new EProperty();

  /**
   * Get the current state of the Hidden property.
   * @return true if the Hidden property is set.
   */
  public boolean isHidden();

  /**
   * Get the current state of the Locked property.
   * @return true if the Locked property is set, false otherwise.
   */
  public boolean isLocked();

  /**
   * Get the current state of the Lock Text property.
   * @return true if the Lock Text property is set.
   */
  public boolean isLockText();

  /**
   * Change the Hidden property.
   * @param value true to set the Hidden property, false to unset it.
   * @throws ErrorDefinitions if the change is not allowed.
   * @throws LocalizedException if an error occurs.
   */
  public void setHidden(boolean value) throws ErrorDefinitions, LocalizedException;

  /**
   * Change the Locked property.
   * @param value true to set the Locked property, false to unset it.
   */
  public void setLocked(boolean value);

  /**
   * Change the Lock Text property.
   * @param value true to set the Lock Text property, false to unset it.
   * @throws ErrorDefinitions if the change is not allowed.
   * @throws LocalizedException if an error occurs.
   */
  public void setLockText(boolean value) throws ErrorDefinitions, LocalizedException;

  /**
   * The flag for the different properties.
   */
  public static final class EProperty extends PropertyHolder.EProperty {
    /**
     * Counter handing out property positions.
     */
    private static int counter = 0;

    /**
     * @return the next position in the sequence.
     */
    public int getNextPosition() {
      // Post-increment: the first call returns 0, the next 1, then 2. The counter is static and
      // shared by every EProperty instance, so each call hands out a new position, even on the
      // same instance. Positions follow call order, not the order of declaration.
      return counter++;
    }
  }

}
