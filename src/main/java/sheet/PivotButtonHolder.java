package sheet;

import app.paint.ControlProperties;

/**
 * Access to the pivot range button property.
 */
public interface PivotButtonHolder extends ControlProperties {
  /** A property indicating whether a pivot range button is shown. */
  public static final EProperty ePivotRangeButton = new EProperty();

  /**
   * Get the state of the pivot range button flag.
   * @return true if the pivot range button flag is set, false otherwise.
   */
  public boolean isPivotRangeButton();

  /**
   * Set the state of the pivot range button flag.
   * @param value the new value for the pivot range button flag.
   */
  public void setPivotRangeButton(boolean value);
}
