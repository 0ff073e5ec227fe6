package sheet;

/**
 * The FormulaHolder interface is available for classes that hold the formula of a worksheet cell.
 */
public interface FormulaHolder
{
   /**
    * Returns whether a change count should be saved for the cell.
    *
    * @return Whether a change count should be saved for the cell
    */
   boolean hasChangeCount();

   /**
    * Sets the change count for the cell.
    *
    * @param changeCount The change count for the cell
    */
   void setLastChangeCount( int changeCount );

   /**
    * Returns the worksheet that holds the cell.
    *
    * @return The worksheet object
    */
   Worksheet getSheet();

   /**
    * Returns the formula associated with the cell.
    *
    * @return The formula associated with a cell
    */
   Formula getFormula();

   /**
    * Replace the stored formula with another. Returns the original formula.
    *
    * @param formula New formula impl
    * @return The original one (before replace)
    */
   Formula swapFormula( Formula formula );
}
