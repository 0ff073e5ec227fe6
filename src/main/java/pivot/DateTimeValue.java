package pivot;

import app.binary.CalendarInfo;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

/**
 * Pivot item holding a date and time. Its key is the packed value: the year in the top 16 bits,
 * then 16 bits of month and a byte each of day, hour, minute and second, as the cache record
 * stores them.
 */
public class DateTimeValue extends PivotItem3
{
    private final long packed;

    DateTimeValue(int month, int day, int year, int hour, int minute, int second)
    {
        packed = pack(month, day, year, hour, minute, second);
    }

    private DateTimeValue(long packed)
    {
        this.packed = packed;
    }

    private static long pack(int month, int day, int year, int hour, int minute, int second)
    {
        return (long)(year & 0xFFFF) << 48 | (long)(month & 0xFFFF) << 32 | (long)(day & 255) << 24
            | (hour & 255) << 16 | (minute & 255) << 8 | second & 255;
    }

    static Object packDateTime(int month, int day, int year, int hour, int minute, int second)
    {
        return new Long(pack(month, day, year, hour, minute, second));
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new DateTimeValue(packed);
    }

    protected long getPackedValue()
    {
        return packed;
    }

    protected boolean isNumeric()
    {
        return true;
    }

    protected boolean isDate()
    {
        return true;
    }

    /**
     * The date as a serial number.
     */
    protected double getDefaultValue()
    {
        CalendarInfo date = new CalendarInfo();
        date.setDate((int)(packed >> 32 & 0xFFFF), (int)(packed >> 24 & 255), (int)(packed >> 48 & 0xFFFF));
        date.m_nHour = (int)(packed >> 16 & 255);
        date.m_nMinute = (int)(packed >> 8 & 255);
        date.m_nSecond = (int)(packed & 255);
        date.dateTimeToNumber();
        return date.m_nNumber;
    }

    protected CharBuffer getValueAsCharBuffer(LockGroup group)
    {
        CharBuffer text = new CharBuffer();
        appendNumber(group, text, getDefaultValue());
        return text;
    }

    protected Object getKey()
    {
        return new Long(packed);
    }

    protected void getValueInValue(CellValue value)
    {
        value.setValue(getDefaultValue());
    }

    protected int getSortingPriority()
    {
        return 2;
    }

    protected int compare(LockGroup group, PivotItem3 other, boolean ascending, boolean ignoreCase)
    {
        // other must be a DateTimeValue; any other type fails the cast.
        return Long.compare(packed, ((DateTimeValue)other).packed);
    }
}
