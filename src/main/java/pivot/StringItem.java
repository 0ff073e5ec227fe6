package pivot;

import app.binary.Calculator;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Pivot item holding a text. Its key is the text itself; a calculated item is a text item flagged
 * calculated.
 */
public class StringItem extends PivotItem3
{
    private final CharBuffer text;
    private boolean calculated;

    StringItem(CharBuffer text)
    {
        this.text = new CharBuffer(text);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new StringItem(text);
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        calculated = ((StringItem)source).calculated;
        super.sharedCopy(source, info);
    }

    protected CharBuffer getBuffer()
    {
        return text;
    }

    protected CharBuffer getText()
    {
        return text;
    }

    public boolean isCalculated()
    {
        return calculated;
    }

    protected void setCalculated(boolean calculated)
    {
        this.calculated = calculated;
    }

    protected CharBuffer getValueAsCharBuffer(LockGroup group)
    {
        return text;
    }

    protected Object getKey()
    {
        return text;
    }

    protected void getValueInValue(CellValue value)
    {
        value.setValue(new CharBuffer(text));
    }

    protected int getSortingPriority()
    {
        return 3;
    }

    protected int compare(LockGroup group, PivotItem3 other, boolean ascending, boolean ignoreCase)
    {
        // other must be a StringItem; any other type fails the cast.
        return text.compare(group, ((StringItem)other).text, ignoreCase);
    }

    /**
     * The text index of a cache field: text keys are equal when the field's string comparator
     * finds them equal, ignoring case.
     */
    static class Hashtable extends TreeMap
    {
        Hashtable(final Calculator comparator, int capacity)
        {
            super(new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    CharBuffer x = (CharBuffer)a, y = (CharBuffer)b;
                    return comparator.compare(x.m_chars, x.m_nLength, y.m_chars, y.m_nLength, true);
                }
            });
        }
    }
}
