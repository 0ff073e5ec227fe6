/*
 * Sorts the dates of a field into period labels of one unit and maps each date to its label.
 * resetEntries2 first settles the bounds, taking them from the base items when the defaults are
 * on. It then rebuilds the derived items in a fixed order: a "<" label for the initial date, the
 * period labels, and a ">" label for the final date. getItemForValue relies on that order to turn
 * a date into an item index. finishRead and findDerivedItem both go through getItemForValue, and
 * the field stays marked as needing to be ungrouped from construction until ungroup clears it.
 */
package pivot;

import app.binary.CalendarInfo;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Groups date items into periods of one range type, from the initial to the final date. Types 1
 * to 7 are seconds, minutes, hours, days, months, quarters and years. A "<" label sits at index 0
 * and a ">" label at the last index, as in NumericGrouping.
 */
public class IndexedRangeState extends SeriesRange
{
    /**
     * English abbreviations whatever the default locale; only indices 0 to 11, January to
     * December, are read.
     */
    private static final String[] monthNames = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();

    /**
     * The bounds are date serial numbers as CalendarInfo computes them, not packed values; the
     * AsLong getters give the packed form.
     */
    private double initialValue;
    private double finalValue;
    /**
     * Selects the switch case in both resetEntries2 and getItemForValue, which must agree on the
     * number and order of labels for each type.
     */
    private int rangeType;

    IndexedRangeState(PivotItem field, PivotItem source, int numDerived, int numBase)
    {
        super(field, source, numDerived, numBase);
        // Set for every instance here and cleared only by ungroup.
        field.setMustUngroup(true);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        // The copy's base count is the field's group row index, the same value finishRead uses as
        // its record count.
        return new IndexedRangeState((PivotItem)getSharedCopy().getDstCopy(info), (PivotItem)getDataRange().getDstCopy(info),
            getNumDerivedItems(), getSharedCopy().getGroup3().getRowIndex());
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        IndexedRangeState src = (IndexedRangeState)source;
        initialValue = src.initialValue;
        finalValue = src.finalValue;
        rangeType = src.rangeType;
        super.sharedCopy(source, info);
    }

    public final double getInitialValue() { return initialValue; }
    public void setInitialValue(double v) { initialValue = v; }
    public final double getFinalValue() { return finalValue; }
    public void setFinalValue(double v) { finalValue = v; }

    protected void setInitialValue(int year, int month, int day, int hour, int minute, int second)
    {
        initialValue = toNumber(year, month, day, hour, minute, second);
    }

    protected void setFinalValue(int year, int month, int day, int hour, int minute, int second)
    {
        finalValue = toNumber(year, month, day, hour, minute, second);
    }

    /**
     * Uses the bit layout of DateTimeValue keys: year from bit 48, month from bit 32, day from bit
     * 24, then a byte each for hour, minute and second.
     */
    protected long getInitialValueAsLong() { return toPacked(initialValue); }
    protected long getFinalValueAsLong() { return toPacked(finalValue); }

    protected int getRangeType() { return rangeType; }
    protected void setRangeType(int type) { rangeType = type; }

    private static double toNumber(int year, int month, int day, int hour, int minute, int second)
    {
        CalendarInfo date = new CalendarInfo();
        date.setDate(month, day, year);
        date.m_nHour = hour;
        date.m_nMinute = minute;
        date.m_nSecond = second;
        date.dateTimeToNumber();
        return date.m_nNumber;
    }

    private static CalendarInfo toDate(double number)
    {
        CalendarInfo date = new CalendarInfo();
        date.numberToDateTime(number, 0);
        return date;
    }

    private static long toPacked(double number)
    {
        CalendarInfo d = toDate(number);
        return (long)d.m_nYear << 48 | (long)d.m_nMonth << 32 | (long)d.m_nDay << 24
            | (long)d.m_nHour << 16 | (long)d.m_nMinute << 8 | d.m_nSecond;
    }

    /**
     * A further range over the same source takes its bounds and step from the source's range.
     */
    protected void prepareRange()
    {
        // When the data range's second destination copy is itself a date range, this range takes
        // its default flags, bounds and step, overwriting any set here.
        PivotField5 source = getDataRange().getDstCopy2();
        if (source instanceof IndexedRangeState)
        {
            IndexedRangeState range = (IndexedRangeState)source;
            setUseDefaultInitialValue(range.useDefaultInitialValue());
            setUseDefaultFinalValue(range.useDefaultFinalValue());
            initialValue = range.initialValue;
            finalValue = range.finalValue;
            setIncrement(range.getIncrement());
        }
    }

    private static void appendDate(CharBuffer cb, double number)
    {
        CalendarInfo d = toDate(number);
        // Month, day and year are joined by slashes, without zero padding.
        cb.append(d.m_nMonth);
        cb.append('/');
        cb.append(d.m_nDay);
        cb.append('/');
        cb.append(d.m_nYear);
    }

    private static void appendTwoDigits(CharBuffer cb, int value)
    {
        // Pads one-digit values so the minute and second labels run from :00 to :59.
        if (value < 10)
            cb.append('0');
        cb.append(value);
    }

    private void addLabel(CharBuffer cb)
    {
        getSharedCopy().addStringItemAt(cb, -1, false);
        // The one buffer is reused for every label, so it is cleared after each add to start the
        // next label empty.
        cb.clear();
    }

    /**
     * Builds the period labels. Dates out of range keep the "<" and ">" labels.
     */
    protected void resetEntries2(boolean all) throws PivotErrors
    {
        PivotItem field = getSharedCopy();
        // With either default on, the lowest and highest dates among the base items are found;
        // null and non-date items are skipped.
        if (useDefaultInitialValue() || useDefaultFinalValue())
        {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int i = 0, n = getNumBaseItems(); i < n; ++i)
            {
                PivotItem3 item = getBaseItem(i);
                if (item != null && item.isDate())
                {
                    double v = item.getDefaultValue();
                    if (v < min) min = v;
                    if (v > max) max = v;
                }
            }
            if (useDefaultInitialValue()) initialValue = min;
            if (useDefaultFinalValue()) finalValue = max;
        }
        // With both defaults on and no date among the base items, initialValue is Double.MAX_VALUE
        // and finalValue is -Double.MAX_VALUE, so this branch is taken.
        if (initialValue > finalValue)
        {
            // Ungrouping comes before the throw, so the caller gets the error with the field no
            // longer grouped.
            ungroup();
            throw new PivotErrors(PivotErrors.eEndingLessThanStart);
        }

        // Labels are added in index order: "<" at 0, the periods from 1, and ">" last, which
        // getItemForValue counts on.
        clearDerivedItems();
        CharBuffer cb = new CharBuffer();
        cb.append('<');
        appendDate(cb, initialValue);
        addLabel(cb);
        switch (rangeType)
        {
        // Seconds and minutes both get the same 60 labels; the text does not say which unit it is.
        case 1:
        case 2:
            for (int i = 0; i < 60; i++)
            {
                cb.append(':');
                appendTwoDigits(cb, i);
                addLabel(cb);
            }
            break;
        // Hour labels run from 0 to 23 without padding.
        case 3:
            for (int i = 0; i < 24; i++)
            {
                cb.append(i);
                addLabel(cb);
            }
            break;
        case 4:
            // For a step of 1 or less the day labels cover a whole year, 1-Jan to 31-Dec, 366 in
            // all, whatever the bounds.
            if (getIncrement() <= 1)
            {
                // The days of a leap year, so that 29 February has its label
                for (int month = 1; month <= 12; month++)
                    for (int day = 1; day <= CalendarInfo.getDaysInMonth(month, 2000); day++)
                    {
                        cb.append(day);
                        cb.append('-');
                        cb.append(monthNames[month - 1]);
                        addLabel(cb);
                    }
            }
            else
            {
                // Periods start at the whole day of the initial date and each spans step days.
                // With initial 100.5, final 120 and step 7, the starts 100, 107 and 114 give three
                // labels, the last ending at day 120.
                double start = Math.floor(initialValue);
                for (double day = start; day <= finalValue; day += getIncrement())
                {
                    appendDate(cb, day);
                    cb.append(" - ");
                    appendDate(cb, day + getIncrement() - 1);
                    addLabel(cb);
                }
            }
            break;
        case 5:
            for (int i = 0; i < 12; i++)
            {
                cb.append(monthNames[i]);
                addLabel(cb);
            }
            break;
        case 6:
            for (int i = 1; i <= 4; i++)
            {
                cb.append("Qtr");
                cb.append(i);
                addLabel(cb);
            }
            break;
        default:
            // One label per calendar year, from the initial date's year to the final date's year
            // inclusive; type 7 and any value outside 1 to 6 end up here.
            for (int year = toDate(initialValue).m_nYear, last = toDate(finalValue).m_nYear; year <= last; year++)
            {
                cb.append(year);
                addLabel(cb);
            }
            break;
        }
        cb.append('>');
        appendDate(cb, finalValue);
        addLabel(cb);
        field.incrementDerivedRecord();
        field.finishCalc();
    }

    protected void resetEntries(boolean all)
    {
    }

    protected void finishRead()
    {
        // The record count comes from the field's group row index, and each base record is mapped
        // to its period label by its date value.
        final int n = getSharedCopy().getGroup3().getRowIndex();
        setNumDerivedRecords(n);
        for (int i = 0; i < n; ++i)
            setDerivedRecord(i, getItemForValue(getBaseRecord(i).getDefaultValue()));
    }

    protected PivotItem3 findDerivedItem(CellValue value, LockGroup group)
    {
        // Values that are not numbers have no period and give null.
        if (!value.isNumber()) return null;
        return getItemForValue(value.m_nNumber);
    }

    /**
     * The label of the period the date falls in; index 0 is "<" and the last index ">".
     */
    protected PivotItem3 getItemForValue(double value)
    {
        // Index of the ">" label; the labels must already have been built by resetEntries2.
        int last = getNumDerivedItems() - 1;
        if (value < initialValue)
            return getDerivedItem(0);
        if (value > finalValue)
            return getDerivedItem(last);
        CalendarInfo d = toDate(value);
        int index;
        switch (rangeType)
        {
        case 1: index = d.m_nSecond; break;
        case 2: index = d.m_nMinute; break;
        case 3: index = d.m_nHour; break;
        case 4:
            // With a step above 1, the index counts whole days from the initial day in steps. For
            // initial 100.5, step 7 and value 115, (115 - 100) / 7 gives 2, the third period.
            if (getIncrement() <= 1)
            {
                // The day of year is counted as in a leap year, so 1 March always gives 0 + 31 +
                // 29 = 60, matching the 1-Mar label at 61 after the shift below.
                index = d.m_nDay - 1;
                for (int month = 1; month < d.m_nMonth; month++)
                    index += CalendarInfo.getDaysInMonth(month, 2000);
            }
            else
                index = (int)((Math.floor(value) - Math.floor(initialValue)) / getIncrement());
            break;
        case 5: index = d.m_nMonth - 1; break;
        // Months 1 to 3 give quarter 0; month 11 gives 10 / 3 = 3, the label Qtr4.
        case 6: index = (d.m_nMonth - 1) / 3; break;
        // Years count from the initial date's year, matching the first year label.
        default: index = d.m_nYear - toDate(initialValue).m_nYear; break;
        }
        // Adding 1 skips the "<" label, and the cap at last - 1 keeps an in-range date off ">".
        // For months there are 14 items, last is 13, and December gives 11 + 1 = 12.
        return getDerivedItem(Math.min(index + 1, last - 1));
    }

    /**
     * The derived record is incremented on this item for a direct grouping and on the source
     * otherwise.
     */
    protected void ungroup()
    {
        (isDataRangeNull() ? getSharedCopy() : getDataRange()).incrementDerivedRecord();
        // Clears the flag the constructor set, then the shared copy's second destination copy.
        getSharedCopy().setMustUngroup(false);
        getSharedCopy().setDstCopy2((PivotField5)null);
    }
}
