package sheet;

public class ViewStringRecord extends BookEdit
{
  public ViewStringRecord(BookView2 values, String compoundName)
  {
    super(values, compoundName);
  }

  /**
   *  Returns one of two type codes depending on the flag.
   */
  protected short copyTypeFor(boolean extended)
  {    
    return extended ? (short) 16386 : (short) -32766;
  }
}
