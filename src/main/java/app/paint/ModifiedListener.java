/*
 * Callback that receives a ModifiedEvent naming the changed palette row and column.
 */
package app.paint;

public interface ModifiedListener
  {
  /** ModifiedEvent receiver. */
  public void modified(final ModifiedEvent oEvent);
  }
