/*
 * Tests number formats end to end: FormatFlag parses a pattern under a LockGroup's locale, formats
 * a CellValue into a FormattedNumberBuffer and writes the pattern back with unparse. The static
 * helpers parse and show run those steps in that order, and CopyTest borrows parse. Other tests go
 * through a SpreadsheetModel, setting a custom format on cell A1 or evaluating TEXT in the cell at
 * (0, 1), so they also check the text a workbook shows. Further cases cover bad patterns, locale
 * separators, FormatGroup.clipDouble and RangeStyle.
 */
package app.binary;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

import sheet.CellFormat;
import sheet.SpreadsheetModel;

/**
 * The value formats: a cell's displayed text goes through FormatFlag.
 */
class FormatFlagTest {
    static final LockGroup US = new LockGroup(1415342, 1415342);

    /**
     * Parses the pattern into a new format and fails the test, naming the pattern, if parse
     * returns false; the null argument is the slot that parse fills with the error position on
     * failure.
     */
    static FormatFlag parse(LockGroup group, String pattern) {
        FormatFlag f = new FormatFlag(0, false);
        assertTrue(f.parse(group, new CharBuffer(pattern), null, group.getBasicLocaleInfo()), pattern);
        return f;
    }

    /**
     * Formats the value with the pattern parsed under US and returns the text left in a fresh
     * buffer.
     */
    static String show(String pattern, CellValue value) {
        FormattedNumberBuffer out = new FormattedNumberBuffer();
        parse(US, pattern).format(US, value, out);
        return out.toString();
    }

    static String show(String pattern, double number) {
        CellValue v = new CellValue();
        v.setValue(number);
        return show(pattern, v);
    }

    @Test
    void builtInPatternsParseAndWriteBack() {
        // Each built-in US pattern must unparse to exactly the text it was parsed from; null slots
        // in the list are skipped.
        String[] patterns = new ExtendedLocaleInfo(Locale.US).m_valueFormats;
        for (String p : patterns) {
            if (p == null)
                continue;
            CharBuffer back = new CharBuffer();
            parse(US, p).unparse(US, US.getBasicLocaleInfo(), back);
            assertEquals(p, back.toString());
        }
        // General, Number, Currency, Date, Time, Percent, Fraction, Scientific, Text
        int[] index = {0, 4, 7, 14, 20, 9, 12, 11, 49};
        // The built-in at each listed index must report a type equal to its position in the list,
        // 0 for General up to 8 for Text.
        for (int type = 0; type < index.length; type++)
            assertEquals(type, parse(US, patterns[index[type]]).getType(), patterns[index[type]]);
    }

    @Test
    void displaysNumbers() {
        // Each case is pattern, number, expected text. "0.00" shows 1.01 for 1.005 although that
        // double lies just below 1.005; "#,##0," divides by 1000 and rounds, 1234567 to 1,235; "#
        // ??/??" takes the closest fraction with a denominator of up to two digits, 3.14159 as 3
        // 14/99; a whole number leaves out the fraction ("5 "); "##0.0E+0" keeps the exponent a
        // multiple of 3; General shows 12345678901 in full but 123456789012 in scientific form.
        String[][] cases = {
            {"0.00", "1.005", "1.01"}, {"#,##0.00", "999.999", "1,000.00"}, {"#,##0", "1234567", "1,234,567"},
            {"#,##0,", "1234567", "1,235"}, {"000", "7", "007"}, {"0.###", "2.5", "2.5"}, {"0.00;(0.00)", "-2.5", "(2.50)"},
            {"0%", "0.256", "26%"}, {"# ?/?", "1.25", "1 1/4"}, {"# ??/??", "3.14159", "3 14/99"}, {"# ?/8", "0.3", " 2/8"},
            {"# ?/?", "5", "5 "}, {"0.00E+00", "0.00012345", "1.23E-04"}, {"##0.0E+0", "12345", "12.3E+3"},
            {"0.0E+00", "9.96", "1.0E+01"}, {"General", "0.3333333333333333", "0.333333333"}, {"General", "1e20", "1E+20"},
            {"General", "123456789012", "1.23457E+11"}, {"General", "12345678901", "12345678901"},
            {"General", "0.30000000000000004", "0.3"},
        };
        for (String[] c : cases)
            assertEquals(c[2], show(c[0], Double.parseDouble(c[1])), c[0] + " " + c[1]);
    }

    @Test
    void displaysDatesAndTimes() {
        // Serial 0 shows as day 0 of January 1900 and 60 as 29 February 1900; 2958466 and negative
        // values show hashes. Seconds round to the nearest, so 0.99999999 wraps to 0:00:00;
        // bracketed [h] and [mm] count past a day or hour, 1.5 days to 36 hours and half a day to
        // 720 minutes; 0.00001 day is 0.864 s, shown as 00:00.9.
        String[][] cases = {
            {"d-mmm-yy", "36526", "1-Jan-00"}, {"mmmm d, yyyy", "45000", "March 15, 2023"},
            {"dddd", "1", "Sunday"}, {"d/m/yyyy", "0", "0/1/1900"}, {"yyyy-mm-dd hh:mm", "60.5", "1900-02-29 12:00"},
            {"d/m/yyyy", "61", "1/3/1900"}, {"m/d/yyyy", "2958465", "12/31/9999"}, {"m/d/yyyy", "2958466", "########"},
            {"h:mm", "-1", "########"}, {"h:mm AM/PM", "0.75", "6:00 PM"}, {"h:mm:ss", "0.5000116", "12:00:01"},
            {"h:mm:ss", "0.99999999", "0:00:00"}, {"[h]:mm", "1.5", "36:00"}, {"[mm]:ss", "0.5", "720:00"},
            {"mm:ss.0", "0.00001", "00:00.9"},
        };
        for (String[] c : cases)
            assertEquals(c[2], show(c[0], Double.parseDouble(c[1])), c[0] + " " + c[1]);
    }

    /**
     * Creates a model with an initialised workbook for the tests that go through cells.
     */
    static SpreadsheetModel model() throws Exception {
        SpreadsheetModel model = SpreadsheetModel.Factory.create();
        model.initWorkbook();
        return model;
    }

    /**
     * Evaluates TEXT(number, "pattern") in the cell at (0, 1) and returns its text after a recalc,
     * so a pattern is checked through the formula function as well as through a cell format.
     */
    static String text(SpreadsheetModel model, String number, String pattern) throws Exception {
        model.setFormula(0, 1, "TEXT(" + number + ",\"" + pattern + "\")");
        model.recalc();
        return model.getText(0, 1);
    }

    @Test
    void aPointInADateOrTimeShows() throws Exception {
        SpreadsheetModel model = model();
        // A point in these patterns is output as written in the US locale: serial 45366 with
        // "dd.mm.yyyy" gives 15.03.2024 and 0.5 with "hh.mm" gives 12.00, both through the cell
        // format and through TEXT.
        String[][] cases = {{"dd.mm.yyyy", "45366", "15.03.2024"}, {"hh.mm", "0.5", "12.00"}};
        for (String[] c : cases) {
            model.setNumber(0, 0, Double.parseDouble(c[1]));
            CellFormat f = model.getCellFormat(0, 0, 0, 0);
            f.number().setCustomFormat(c[0]);
            model.setCellFormat(f, 0, 0, 0, 0);
            assertEquals(c[2], model.getFormattedText(0, 0), c[0]);
            assertEquals(c[2], text(model, c[1], c[0]), c[0]);
        }
    }

    /** What cell A1 shows with the number in the pattern. */
    static String shown(SpreadsheetModel model, String pattern, double number) throws Exception {
        model.setNumber(0, 0, number);
        CellFormat f = model.getCellFormat(0, 0, 0, 0);
        f.number().setCustomFormat(pattern);
        model.setCellFormat(f, 0, 0, 0, 0);
        return model.getFormattedText(0, 0);
    }

    @Test
    void aNegativeNumberRoundedToZeroKeepsItsSign() throws Exception {
        SpreadsheetModel model = model();
        // A negative value that rounds to zero keeps its minus sign: -0.4 with "0" shows -0, and
        // -0.004 with "0%" is -0.4% and shows -0%.
        assertEquals("-0", shown(model, "0", -0.4));
        assertEquals("-0.00", shown(model, "0.00", -0.004));
        assertEquals("-0%", shown(model, "0%", -0.004));
        assertEquals("-1", shown(model, "0", -0.6));
    }

    @Test
    void scientificRoundsItsMantissaAsTheFixedFormatsRound() throws Exception {
        SpreadsheetModel model = model();
        // The mantissa rounds in decimal, as "0.00" rounds 1.005 to 1.01: 100.5 is 1.005E+02 and
        // shows 1.01E+02.
        assertEquals("1.01E+02", shown(model, "0.00E+00", 100.5));
        assertEquals("1.01E+05", shown(model, "0.00E+00", 100500));
        assertEquals("1.01E+00", shown(model, "0.00E+00", 1.005));
        assertEquals("1.01", shown(model, "0.00", 1.005));
    }

    @Test
    void generalShowsAVerySmallNumberInScientificForm() throws Exception {
        SpreadsheetModel model = model();
        // 1/86400, one second as a fraction of a day, is about 0.0000115741; General shows it in
        // scientific form with six significant digits, while 0.0001 still shows in fixed form.
        model.setNumber(0, 0, 1.0 / 86400);
        assertEquals("1.15741E-05", model.getFormattedText(0, 0));
        assertEquals("1.23457E-08", shown(model, "General", 1.2345678E-8));
        assertEquals("0.5", shown(model, "General", 0.5));
        assertEquals("0.0001", shown(model, "General", 0.0001));
        assertEquals("123456789", shown(model, "General", 123456789));
    }

    @Test
    void aWholeNumberInAFractionKeepsTheLiteralsAndParentheses() throws Exception {
        SpreadsheetModel model = model();
        // For a whole number the fraction part is left out but the literal space before it and the
        // quoted text stay: 5 shows "about 5  kg", and -2 in the negative section shows "(2 )".
        assertEquals("about 5  kg", shown(model, "\"about \"# ?/?\" kg\"", 5));
        assertEquals("(2 )", shown(model, "# ?/?;(# ?/?)", -2));
        assertEquals("1 1/4", shown(model, "# ?/?", 1.25));
    }

    @Test
    void fractionsWithAFixedDenominator() throws Exception {
        SpreadsheetModel model = model();
        // With a fixed denominator the numerator is rounded to it: 1.8 with ?/3 is 1 2/3 (0.8 × 3
        // = 2.4, rounded to 2); without # the whole part goes into the numerator, so 1.25 with ?/4
        // is 5/4.
        String[][] cases = {{"# ?/2", "1.5", "1 1/2"}, {"# ?/3", "1.8", "1 2/3"}, {"?/4", "1.25", "5/4"}, {"?/2", "0.5", "1/2"}};
        for (String[] c : cases)
            assertEquals(c[2], text(model, c[1], c[0]), c[0] + " " + c[1]);
    }

    @Test
    void sectionsConditionsTextAndColours() {
        // The third section serves zero and the fourth, holding @, serves text; bracketed
        // conditions pick a section by value and other values fall to the last section; text with
        // no text section shows unchanged.
        assertEquals("zero", show("0;-0;\"zero\";\"t:\"@", 0));
        String cond = "[>=100]\"big\";[<0]\"neg\";0.0";
        assertEquals("big", show(cond, 150));
        assertEquals("5.0", show(cond, 5));
        CellValue text = new CellValue();
        text.setText("abc");
        assertEquals("<abc>", show("0;-0;0;\"<\"@\">\"", text));
        assertEquals("abc", show("0.00", text));

        FormattedNumberBuffer out = new FormattedNumberBuffer();
        CellValue v = new CellValue();
        v.setValue(-1234.5);
        // A colour in brackets sets the buffer's colour index: [Red] gives 10, and in the second
        // pattern the negative value takes [Color10], giving 17.
        parse(US, "#,##0.00;[Red]-#,##0.00").format(US, v, out);
        assertEquals("-1,234.50", out.toString());
        assertTrue(out.m_bIsColorIndex);
        assertEquals(10, out.m_iColor);
        parse(US, "[Blue]0;[Color10]-0").format(US, v, out);
        assertEquals(17, out.m_iColor);
    }

    @Test
    void badPatternsFailAndSeparatorsFollowTheLocale() {
        // Each bad pattern must make parse return false, write the error position to err[0] (9,
        // the end of the text, for five sections, 0 for the others) and leave the format at type
        // 9.
        String[] bad = {"0;0;0;0;0", "\"abc", "[Purple]0", "[Color57]0", "[>]0"};
        int[] pos = {9, 0, 0, 0, 0};
        for (int i = 0; i < bad.length; i++) {
            FormatFlag f = new FormatFlag(0, false);
            int[] err = {-1};
            assertFalse(f.parse(US, new CharBuffer(bad[i]), err, US.getBasicLocaleInfo()), bad[i]);
            assertEquals(pos[i], err[0], bad[i]);
            assertEquals(9, f.getType());
        }
        // de-DE writes "#.##0,00" for "#,##0.00"
        int germany = ('d' - 'a' + 1 << 5 | 'e' - 'a' + 1) << 11 | ('d' - 'a' + 1 << 5 | 'e' - 'a' + 1);
        // The pattern is parsed in de-DE and unparsed in US, so the grouping point and decimal
        // comma swap while the quoted "a.b" is untouched.
        LockGroup de = new LockGroup(1415342, germany);
        FormatFlag f = parse(de, "#.##0,00 \"a.b\"");
        CharBuffer back = new CharBuffer();
        f.unparse(US, US.getBasicLocaleInfo(), back);
        assertEquals("#,##0.00 \"a.b\"", back.toString());
    }

    @Test
    void clipDoubleReadsGroupedNumbers() {
        // clipDouble reads a number with the locale's separators into m_nDouble and leaves the
        // rest unread: a digit group of other than three stops the read, so "1,23" gives 1 with 3
        // characters left, and an exponent with no digits is not taken, so "1e" leaves 1.
        CalcContext ctx = US.getBasicLocaleInfo();
        Object[][] cases = {
            {"1,234.5", 1234.5, 0}, {" -1.5e3 ", -1500.0, 0}, {"12,345,678", 12345678.0, 0}, {".5", 0.5, 0},
            {"+7", 7.0, 0}, {"1,23", 1.0, 3}, {"1,2345", 1.0, 5}, {"1.5E-2x", 0.015, 1}, {"1e", 1.0, 1},
        };
        for (Object[] c : cases) {
            FormatGroup p = new FormatGroup(US);
            p.init((String)c[0]);
            assertTrue(p.clipDouble(ctx.m_ctThousandsSeparator, ctx.m_ctDecimalSeparator), (String)c[0]);
            assertEquals((double)c[1], p.m_nDouble, (String)c[0]);
            assertEquals((int)c[2], p.getNrCharsLeft(), (String)c[0]);
        }
        // Text that starts no number fails and leaves the position at 0.
        for (String s : new String[] {"-", "abc", ""}) {
            FormatGroup p = new FormatGroup(US);
            p.init(s);
            assertFalse(p.clipDouble(ctx.m_ctThousandsSeparator, ctx.m_ctDecimalSeparator), s);
            assertEquals(0, p.m_nNext);
        }
    }

    @Test
    void rangeStyleRefusesABadFormat() throws Exception {
        // setCustomFormat throws for an unknown colour name, so the style written back keeps
        // General.
        WorkBook wb = new WorkBook();
        RangeStyle rs = wb.getRangeStyle(0, 0, 0, 0);
        assertThrows(Exception.class, () -> rs.setCustomFormat("[Purple]0"));
        wb.setRangeStyle(rs, 0, 0, 0, 0);
        assertEquals("General", wb.getRangeStyle(0, 0, 0, 0).getCustomFormat());
    }

    @Test
    void aLocalPatternKeepsItsEscapesAndGroupsFractionsInTheLocale() {
        int germany = ('d' - 'a' + 1 << 5 | 'e' - 'a' + 1) << 11 | ('d' - 'a' + 1 << 5 | 'e' - 'a' + 1);
        LockGroup de = new LockGroup(1415342, germany);
        CharBuffer back = new CharBuffer();
        // A backslash keeps its point literal, so the German "0,00\." writes back as "0.00\." with
        // only the decimal comma changed; formatting in de-DE groups 1234 with a point before the
        // fraction 1/2.
        parse(de, "0,00\\.").unparse(US, US.getBasicLocaleInfo(), back);
        assertEquals("0.00\\.", back.toString());
        FormattedNumberBuffer out = new FormattedNumberBuffer();
        CellValue v = new CellValue();
        v.setValue(1234.5);
        parse(de, "#.##0 ?/?").format(de, v, out);
        assertEquals("1.234 1/2", out.toString());
    }
}
