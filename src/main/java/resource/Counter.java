package resource;

/**
 * A count that a selector or collector raises by one for each element it takes.
 */
public class Counter
{
  private int count;

  public void increment()
  {
    count++;
  }

} // Counter
