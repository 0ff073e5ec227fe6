package pivot;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sheet.Book;
import sheet.SpreadsheetModel;

import app.binary.CharBuffer;

/**
 * Rules of the pivot cache fields: dates and their key, string items, and the numeric and date
 * groupings' labels and the records they map.
 */
class PivotCacheTest
{
    /**
     * A cache of one column, loaded as a source range loads it, each row one value: a String a
     * text, an Integer a number and a Double the serial number of a date.
     */
    private static DataCache load(Object... values) throws Exception
    {
        SpreadsheetModel model = SpreadsheetModel.Factory.create();
        model.initWorkbook();
        DataCache cache = new DataCache((Book)model.getBook());
        cache.start(new CharBuffer[] { new CharBuffer("F") }, null);
        for (Object v : values)
        {
            cache.startRow();
            if (v instanceof String)
                cache.putText(0, new CharBuffer((String)v));
            else if (v instanceof Double)
                cache.putDateTime(0, (Double)v);
            else
                cache.putDouble(0, (Integer)v);
        }
        return cache;
    }

    private static String label(PivotItem3 item)
    {
        return ((StringItem)item).getText().toString();
    }

    @Test
    void dateItemKeepsItsSerialAndTheRecordsKey() throws Exception
    {
        // 2024-03-15 12:00:30
        double serial = 45366 + (12 * 3600 + 30) / 86400.0;
        PivotItem field = load(serial).getCell(0);
        DateTimeValue item = (DateTimeValue)field.getItem(0);
        assertEquals(serial, item.getDefaultValue(), 1e-9);
        // the packed key as the date record stores it: year, month, then a byte each of day,
        // hour, minute and second
        assertEquals(2024L << 48 | 3L << 32 | 15L << 24 | 12L << 16 | 30, item.getPackedValue());
        // the record's fields, as the reader hands them on, find the same item
        field.addCompositeItem(3, 15, 2024, 12, 0, 30, true);
        assertEquals(1, field.getItemCount());
        field.addCompositeItem(3, 16, 2024, 12, 0, 30, true);
        assertEquals(2, field.getItemCount());
    }

    @Test
    void stringItemsStayDistinctWhenTheBufferIsReused() throws Exception
    {
        PivotItem field = load().getCell(0);
        CharBuffer text = new CharBuffer("East");
        field.addStringKeyedItem(text, true);
        text.clear();
        text.append("West");
        field.addStringKeyedItem(text, true);
        text.clear();
        text.append("East");
        field.addStringKeyedItem(text, true);
        assertEquals(2, field.getItemCount());
        assertEquals("East", label(field.getItem(0)));
        assertEquals("West", label(field.getItem(1)));
    }

    @Test
    void numericGroupingLabelsAndRecords() throws Exception
    {
        DataCache cache = load(5, 12, 25, 30, 40);
        cache.done(true);
        PivotItem field = cache.getCell(0);
        field.setDefaultRange(false, false, 10, 30, 10);
        NumericGrouping grouping = (NumericGrouping)field.getDstCopy2();
        String[] labels = { "<10", "10-19", "20-30", ">30" };
        assertEquals(labels.length, grouping.getNumDerivedItems());
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], label(grouping.getDerivedItem(i)));
        // each record maps to the range its value falls in; the final value closes the last range
        String[] records = { "<10", "10-19", "20-30", "20-30", ">30" };
        for (int i = 0; i < records.length; i++)
            assertEquals(records[i], label(grouping.getDerivedRecord(i)));
    }

    @Test
    void numericGroupingRejectsAnEndBelowTheStart() throws Exception
    {
        DataCache cache = load(5, 12);
        cache.done(true);
        PivotItem field = cache.getCell(0);
        assertThrows(PivotErrors.class, () -> field.setDefaultRange(false, false, 30, 10, 10));
        assertFalse(field.hasDstCopy2());
    }

    @Test
    void dateRangeLabelsAndRecords() throws Exception
    {
        // 2023-12-31, 2024-02-10, 2024-08-20, 2025-01-05
        PivotItem field = load(45291.0, 45332.0, 45524.0, 45662.0).getCell(0);
        IndexedRangeState range = new IndexedRangeState(field, null, 0, 4);
        field.setDstCopy2(range);
        range.setRangeType(6);
        range.setUseDefaultInitialValue(false);
        range.setUseDefaultFinalValue(false);
        range.setInitialValue(45292);   // 2024-01-01
        range.setFinalValue(45657);     // 2024-12-31
        range.resetEntries2(true);
        String[] labels = { "<1/1/2024", "Qtr1", "Qtr2", "Qtr3", "Qtr4", ">12/31/2024" };
        assertEquals(labels.length, range.getNumDerivedItems());
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], label(range.getDerivedItem(i)));
        String[] records = { "<1/1/2024", "Qtr1", "Qtr3", ">12/31/2024" };
        for (int i = 0; i < records.length; i++)
            assertEquals(records[i], label(range.getDerivedRecord(i)));
    }

    @Test
    void numericGroupingRefusesMoreRangesThanAnIntCounts() throws Exception
    {
        // 0 to 2,000,000,000 by 0.5 is 4e9 ranges
        DataCache cache = load(0, 2000000000);
        cache.done(true);
        PivotItem field = cache.getCell(0);
        PivotErrors refused = assertThrows(PivotErrors.class, () -> field.setDefaultRange(false, false, 0, 2e9, 0.5));
        assertEquals(PivotErrors.eTooManyItems, refused.getType());
    }
}
