package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

/**
 * Pivot item for a logical value. FALSE sorts before TRUE, and both after numbers and text.
 */
public class BooleanValue extends PivotItem3
{
  private final boolean value;

  BooleanValue(boolean value)
  {
    this.value = value;
  }

  public CopyableContainer sharedNewInstance(CopyInfo info)
  {
    return new BooleanValue(value);
  }

  public boolean getBooleanValue()
  {
    return value;
  }

  protected CharBuffer getValueAsCharBuffer(LockGroup group)
  {
    return new CharBuffer((value ? group.m_stTrue : group.m_stFalse).toString());
  }

  protected Object getKey()
  {
    return Boolean.valueOf(value);
  }

  protected int getSortingPriority()
  {
    return 4;
  }

  protected void getValueInValue(CellValue out)
  {
    out.setValue(value);
  }

  protected int compare(LockGroup group, PivotItem3 other, boolean ascending, boolean ignoreCase)
  {
    // other must be a BooleanValue; any other type fails the cast.
    return Boolean.compare(value, ((BooleanValue)other).value);
  }
}
