package sheet;

/**
 * A formula shared between multiple cells.
 */
public interface SharedFormula extends Refreshable {

  /**
   * Mark this formula as used.
   */
  void setUsed();

  /**
   * Check if this formula is a copy of the argument.
   * @param other the other object to check against the receiver.
   * @return true if the objects are copies, else false.
   */
  boolean isCopyOfSame(SharedFormula other);

  /**
   * Get the formula of the receiver.
   * @param book the book the formula belongs to.
   * @return the formula of the receiver.
   */
  Formula getFormula(Book book);

}
