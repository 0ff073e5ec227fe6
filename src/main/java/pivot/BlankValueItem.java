/*
 * A pivot item with no key whose cell value is empty. It compares equal to every other item, sorts
 * with priority 6, and returns a CharBuffer that is created on first request and reused after
 * that.
 */
package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

public class BlankValueItem
  extends PivotItem3
{

  BlankValueItem()
  {
  }

  public CopyableContainer sharedNewInstance(CopyInfo info)
  {
    // The item has no copied state, so a fresh instance serves as the copy.
    return new BlankValueItem();
  }

  protected CharBuffer getValueAsCharBuffer(LockGroup group)
  {
    if(valueBuffer == null)
      valueBuffer = new CharBuffer();

    return valueBuffer;
  }

  protected Object getKey()
  {
    return null;
  }

  protected int getSortingPriority()
  {
    return 6;
  }

  protected void getValueInValue(CellValue out)
  {
    out.setEmpty();
  }

  protected int compare(LockGroup group, PivotItem3 other, boolean ascending, boolean ignoreCase)
  {
    return 0;
  }

  private CharBuffer valueBuffer;
}
