package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

/**
 * Pivot item holding an error value. Made from an Excel error code, the code is kept in its
 * internal form, which is also the item's key.
 */
public class IntegerItem extends PivotItem3
{
    private final int value;

    IntegerItem(int number, boolean fromExcelError)
    {
        this.value = fromExcelError ? CellValue.cvtFromExcelError((short)number) : number;
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new IntegerItem(value, false);
    }

    protected int getValue()
    {
        return value;
    }

    protected int getErrorCode()
    {
        return value;
    }

    protected CharBuffer getValueAsCharBuffer(LockGroup group)
    {
        return new CharBuffer(CellValue.getValueErrorToken((short)value, group, group.getUILocale()).toString());
    }

    protected Object getKey()
    {
        return new Integer(value);
    }

    protected void getValueInValue(CellValue out)
    {
        out.setError((short)value);
    }

    protected int getSortingPriority()
    {
        return 5;
    }

    protected int compare(LockGroup group, PivotItem3 other, boolean ascending, boolean ignoreCase)
    {
        // other must be an IntegerItem; any other type fails the cast.
        return Integer.compare(value, ((IntegerItem)other).value);
    }
}
