package pivot;

/**
 * The items of a pivot field and their visibility.
 */
public interface PivotFieldItems extends DataFunctionSet
{
   /**
    * Returns the number of items of a pivot field.
    */
   public int getItemCount();

   /**
    * ^local=Returns the item names of a pivot field.^
    */
   public String[] getItems();

   /**
    * ^local=Checks if a pivot field item is visible.^
    */
   public boolean isVisible(int value);

   /**
    * ^local=Sets the visibility of a pivot field item.^
    * @param visibility     The new visibility setting.
    */
   public void setVisibility(int value, boolean visibility);
}
