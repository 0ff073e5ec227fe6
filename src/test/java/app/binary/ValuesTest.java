/*
 * Tests cell values and their conversions: CalendarInfo turns serial numbers into dates and back,
 * and CellValue builds RK numbers and error codes, orders mixed values, and reads typed text as a
 * number with the built-in format it implies. One test runs a model with the JVM default locale
 * set to Germany and restores it in finally. The last test reads CachedValue's private entry field
 * by reflection to show which values share a cache entry. The tests use the US group declared
 * here.
 */
package app.binary;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import sheet.SpreadsheetModel;

/**
 * Serial dates, the values of cells and their binary forms, and cached values.
 */
class ValuesTest {
    static final LockGroup US = new LockGroup(1415342, 1415342);

    static CellValue number(double d) {
        CellValue v = new CellValue();
        v.setValue(d);
        return v;
    }

    @Test
    void serialDatesBothWays() {
        // serial, year, month, day, weekday (1 Sunday); 60 is the 29th of February 1900 of the file format
        int[][] dates = {{0, 1900, 1, 0, 7}, {1, 1900, 1, 1, 1}, {59, 1900, 2, 28, 3}, {60, 1900, 2, 29, 4},
                         {61, 1900, 3, 1, 5}, {36526, 2000, 1, 1, 7}, {2958465, 9999, 12, 31, 6}};
        // numberToDate fills year, month, day and weekday, and setDate with dateToNumber goes
        // back. Serial 60 is 29 February 1900 in the file format, so 61 is the 1st of March and 0
        // is day 0 of January.
        CalendarInfo c = new CalendarInfo();
        for (int[] d : dates) {
            assertTrue(c.numberToDate(d[0], 0));
            assertArrayEquals(new int[] {d[1], d[2], d[3], d[4]}, new int[] {c.m_nYear, c.m_nMonth, c.m_nDay, c.m_nWeekday});
            c.setDate(d[2], d[3], d[1]);
            c.dateToNumber();
            assertEquals(d[0], c.m_nNumber);
        }
        // Serials past 31 December 9999 or below 0 are refused; the fraction .75 of a day is hour
        // 18.
        assertFalse(c.numberToDate(2958466, 0));
        assertFalse(c.numberToDate(-1, 0));
        assertTrue(c.numberToDateTime(36526.75, 0));
        assertEquals(18, c.m_nHour);
        c.setDate(13, 1, 2000);     // month 13 carries into the next year
        c.dateToNumber();
        assertEquals(36892, c.m_nNumber);
    }

    @Test
    void rkFormRoundTripsNumbersOnly() {
        // Each value fits one of the forms: whole numbers or, after the divide-by-100 flag,
        // numbers with two decimals such as 0.01, 123456.78 and 0.1; 536870912 is 2^29, and as a
        // double its lower 32 bits are zero.
        for (double d : new double[] {1, -5, 1.5, 0.01, 1.23, 123456.78, 536870912, -536870912, 0.1}) {
            int[] rk = {0};
            assertTrue(number(d).getRK(rk), "" + d);
            // as the reader decodes it: bit 1 an integer, else the upper half of a double; bit 0 divides by 100
            int r = rk[0];
            double back = (r & 2) != 0 ? r >> 2 : Double.longBitsToDouble((long)(r & ~3) << 32);
            assertEquals(d, (r & 1) != 0 ? back / 100 : back);
        }
        // 3.14159 and 1e300 have no RK form, and only numbers get one, not text or logicals.
        assertFalse(number(3.14159).getRK(new int[1]));
        assertFalse(number(1e300).getRK(new int[1]));
        CellValue text = new CellValue();
        text.setText("text");
        assertFalse(text.getRK(new int[1]));
        CellValue logical = new CellValue();
        logical.setValue(true);
        assertFalse(logical.getRK(new int[1]));
    }

    @Test
    void excelErrorCodes() {
        // Codes 1 to 7 map to these bytes and back; an unknown code 9 gives 0x0F, an unknown byte
        // 99 gives 3, and isNA is true for 0x2A.
        byte[] excel = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};
        for (short e = 1; e <= 7; e++) {
            assertEquals(excel[e - 1], CellValue.cvtToExcelError(e));
            assertEquals(e, CellValue.cvtFromExcelError(excel[e - 1]));
        }
        assertEquals(0x0F, CellValue.cvtToExcelError((short)9));
        assertEquals(3, CellValue.cvtFromExcelError((short)99));
        CellValue v = new CellValue();
        v.setExcelError(0x2A);
        assertTrue(v.isNA());
        assertEquals(0x2A, v.getExcelError());
    }

    @Test
    void compareOrdersNumbersTextLogicalsErrorsEmpties() {
        CellValue text = new CellValue(), logical = new CellValue(), error = new CellValue(), empty = new CellValue();
        text.setText("a");
        logical.setValue(false);
        error.setError((short)1);
        // The array is in ascending order, so for every pair the sign of compare must match the
        // sign of the index difference.
        CellValue[] order = {number(1e9), text, logical, error, empty};
        for (int i = 0; i < order.length; i++)
            for (int j = 0; j < order.length; j++)
                assertEquals(Integer.signum(i - j), Integer.signum(order[i].compare(order[j])), i + " " + j);
        CellValue apple = new CellValue(), banana = new CellValue();
        apple.setText("apple");
        banana.setText("Banana");
        // The plain compare goes by char code, so lower-case "apple" sorts after "Banana"; the
        // collating compare with the group puts it first.
        assertTrue(apple.compare(banana) > 0);       // by char code
        assertTrue(apple.compare(US, banana, true, true) < 0);
        assertTrue(number(2).compare(number(10)) < 0);
    }

    @Test
    void textReadsAsANumberWithTheFormatItImplies() {
        // text, number, index of the built-in format it implies (-1 none)
        Object[][] cases = {
            {" 7 ", 7.0, -1}, {"(5)", -5.0, -1}, {"12%", 0.12, 9}, {"1.5%", 0.015, 10}, {"$1,234.50", 1234.5, 7},
            {"-$5", -5.0, 5}, {"1,234", 1234.0, 3}, {"1,234.5", 1234.5, 4}, {"1.5E3", 1500.0, 11},
            {"1/2/2000", 36527.0, 14}, {"2000-1-2", 36527.0, 14}, {"2-Jan-00", 36527.0, 15}, {"Jan-00", 36526.0, 17},
            {"10:30", 0.4375, 20}, {"10:30:15", 0.4376736111111111, 21}, {"10:30 pm", 0.9375, 18},
            {"1/2/2000 10:30", 36527.4375, 22},
        };
        for (Object[] c : cases) {
            CellValue v = new CellValue();
            // The slot starts at -2 so the test sees stringToNumber overwrite it, with -1 when no
            // format is implied.
            short[] format = {-2};
            assertTrue(v.stringToNumber(US, (String)c[0], format), (String)c[0]);
            assertEquals((double)c[1], v.getNumber(), 1e-12, (String)c[0]);
            assertEquals((int)c[2], format[0], (String)c[0]);
        }
        // Rejected text leaves the value empty: a bad digit group, a sign inside parentheses,
        // month 13, 30 February, hour 25, 13 with PM and four date parts.
        for (String no : new String[] {"x", "1,23", "(-5)", "13/13/2000", "2/30/2000", "25:00", "13:00 PM", "1-2-3-4"}) {
            CellValue v = new CellValue();
            assertFalse(v.stringToNumber(US, no, null), no);
            assertTrue(v.isEmpty());
        }
        // Here the country letters g, b sit above the language letters e, n; that locale reads the
        // day first, so 1/2/2000 is 1 February, 36526 + 31 = 36557.
        int britain = ('g' - 'a' + 1 << 5 | 'b' - 'a' + 1) << 11 | ('e' - 'a' + 1 << 5 | 'n' - 'a' + 1);
        CellValue v = new CellValue();
        assertTrue(v.stringToNumber(new LockGroup(1415342, britain), "1/2/2000", null));
        assertEquals(36557, v.getNumber());     // the 1st of February
    }

    @Test
    void aDateTypedInAGermanBookSplitsAtItsPoints() throws Exception {
        // The default locale is JVM-wide state, so it is put back in finally even if an assertion
        // fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            SpreadsheetModel model = SpreadsheetModel.Factory.create();
            model.initWorkbook();
            model.setEntry(0, 0, "15.03.2024");
            model.setFormula(0, 1, "DATEVALUE(\"15.03.2024\")");
            model.recalc();
            // The typed text reads as 15 March 2024, serial 45366, the same as DATEVALUE gives,
            // and the cell displays it as m/d/yyyy.
            assertEquals(45366, model.getNumber(0, 0));
            assertEquals("3/15/2024", model.getFormattedText(0, 0));
            assertEquals(45366, model.getNumber(0, 1));
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * A and B differ only in class, which shows that the class is part of the cache key.
     */
    static class A extends CachedValue {
        A(Object user, Object value) { super(US, user, value); }
    }

    static class B extends CachedValue {
        B(Object user, Object value) { super(US, user, value); }
    }

    /**
     * Reads the private entry field by reflection; setAccessible is needed because the field is
     * not visible here.
     */
    static Object entry(CachedValue v) throws Exception {
        Field f = CachedValue.class.getDeclaredField("entry");
        f.setAccessible(true);
        return f.get(v);
    }

    @Test
    void cachedValuesKeyByUserAndClass() throws Exception {
        Object user = new Object();
        // Two A values for the same user share an entry even with different values, while a B or
        // another user gets a different one.
        Object a = entry(new A(user, "1"));
        assertSame(a, entry(new A(user, "2")));
        assertNotSame(a, entry(new B(user, "1")));
        assertNotSame(a, entry(new A(new Object(), "1")));
    }
}
