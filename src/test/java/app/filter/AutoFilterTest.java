/*
 * Tests autofilters built through SpreadsheetModel by checking which rows each filter hides. Other
 * tests check how criteria read back after a file round trip, and how the filter range and its
 * drop-down objects follow inserted, deleted and moved cells. newList and parisList build the
 * data, and hidden renders row visibility as a string. placed lists the range and the drop-down
 * anchors, and filters lists each column's criterion. readBack writes a model and reads it into a
 * fresh one.
 */
package app.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import app.binary.LocalizedException;

import sheet.CellRange;
import sheet.CellRange2;
import sheet.ObjectAnchor;
import sheet.ShapeObject;
import sheet.SpreadsheetModel;

/**
 * An autofilter on a Name/Qty/City list in A1:C7 (and on a Name/Kind/City/Qty list in A1:D8), made
 * through the model as WorkBook makes it.
 */
class AutoFilterTest
{
    private static SpreadsheetModel newList() throws Exception
    {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        m.setText(0, 0, "Name");
        m.setText(0, 1, "Qty");
        m.setText(0, 2, "City");
        int[] qty = { 5, 30, 12, 30, 8, 25 };
        String[] city = { "Paris", "Rome", "Paris", "Oslo", "Rome", "Paris" };
        for (int r = 0; r < 6; r++)
        {
            // Row 0 is the header and rows 1 to 6 hold n0 to n5, so the name in row r is n(r-1)
            // and each string from hidden is seven characters long.
            m.setText(r + 1, 0, "n" + r);
            m.setNumber(r + 1, 1, qty[r]);
            m.setText(r + 1, 2, city[r]);
        }
        return m;
    }

    // the hidden rows of the list, 'H' for a hidden row
    private static String hidden(SpreadsheetModel m) throws Exception
    {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r <= m.getLastRow(); r++)
            s.append(m.isRowHidden(r) ? 'H' : '.');
        return s.toString();
    }

    @Test
    void aFilterHidesTheRowsItLeavesOut() throws Exception
    {
        SpreadsheetModel m = newList();
        AutoFilter filter = m.getRange(0, 0, 6, 2).autoFilter();
        DataTransferable qty = filter.getFilter(1);
        DataTransferable city = filter.getFilter(2);
        assertFalse(m.isFiltering());
        assertFalse(city.isOn());
        assertEquals("City", city.getName());
        assertEquals(3, city.getNumUniqueValues());

        // City = Paris keeps rows 1, 3 and 6 and hides rows 2, 4 and 5 (Rome, Oslo, Rome).
        city.apply("Paris");
        assertEquals("..H.HH.", hidden(m));
        assertTrue(city.isOn());
        assertTrue(m.isFiltering());
        // Filters combine: of the Paris rows, only row 6 has a quantity over 15.
        qty.apply(">15");
        assertEquals(".HHHHH.", hidden(m));
        // With only Qty > 15 left, rows 2, 4 and 6 (30, 30, 25) show again.
        city.showAll();
        assertEquals(".H.H.H.", hidden(m));
        // the list of a column holds the values that the other columns let through
        assertEquals(3, city.getNumUniqueValues());

        // The top two items are the two 30s in rows 2 and 4; apply(false, 2, false) then keeps the
        // bottom two, 5 and 8 in rows 1 and 5.
        qty.apply(true, 2, false);
        assertEquals(".H.H.HH", hidden(m));
        qty.apply(false, 2, false);
        assertEquals("..HHH.H", hidden(m));
        city.apply("=Rome", EOperator.eOr, "=Oslo");
        // A new criterion on Qty replaces its bottom-two filter: of the Rome and Oslo rows, row 5
        // with 8 fails > 8, which leaves rows 2 and 4.
        qty.apply(">8", EOperator.eAnd, "<=30");
        assertEquals(".H.H.HH", hidden(m));

        m.showAllData();
        assertEquals(".......", hidden(m));
        assertFalse(m.isFiltering());
        assertFalse(qty.isOn());
    }

    @Test
    void aFilterSurvivesAFileAndChangesAfterReading() throws Exception
    {
        SpreadsheetModel m = newList();
        AutoFilter filter = m.getRange(0, 0, 6, 2).autoFilter();
        // Rome keeps rows 2 and 5, and the bottom three quantities (5, 8, 12) keep rows 1, 3 and
        // 5, which leaves only row 5; the name filter is cleared again and adds nothing.
        filter.getFilter(2).apply("Rome");
        filter.getFilter(1).apply(false, 3, false);
        filter.getFilter(0).apply("n1");
        filter.getFilter(0).showAll();
        assertEquals(".HHHH.H", hidden(m));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);

        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(".HHHH.H", hidden(back));
        assertTrue(back.isFiltering());
        AutoFilter read = back.getAutoFilter();
        // The criterion given as "Rome" reads back with "=" in front.
        assertEquals("=Rome", read.getFilter(2).getCriteria1());
        assertEquals(EOperator.eBottom10Items, read.getFilter(1).getOperator());
        assertFalse(read.getFilter(0).isOn());

        // The read filter can still change: of the Rome rows, only row 2 with 30 has Qty > 20.
        read.getFilter(1).apply(">20");
        assertEquals(".H.HHHH", hidden(back));
        back.showAllData();
        assertEquals(".......", hidden(back));
        assertFalse(back.isFiltering());
    }

    // the range of the filter and the cells of its drop-downs
    private static String placed(SpreadsheetModel m)
    {
        CellRange range = m.getAutoFilter().getRange();
        // The filter range is written in A1 style, then each drawing object in the chain adds the
        // cell of its anchor's top left corner.
        StringBuilder s = new StringBuilder(new CellRange2(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()).toString());
        for (ShapeObject so = m.getFirstObject(); so != null; so = so.getNextObject())
        {
            ObjectAnchor at = (ObjectAnchor)so.getShapeImpl().getClientAnchorReadOnly();
            s.append(' ').append(new CellRange2(at.getRow1(), at.getCol1()));
        }
        return s.toString();
    }

    @Test
    void theFilterMovesWithItsList() throws Exception
    {
        // Judged by the expected strings, the A1:B4 list moves one column right in the first two
        // cases, two columns right in the third, and one row down in the fourth; each result must
        // also survive a write and read.
        String[] expected = { "B1:C4 B1 C1", "B1:C4 B1 C1", "C1:D4 C1 D1", "A2:B5 A2 B2" };
        for (int i = 0; i < expected.length; i++)
        {
            SpreadsheetModel m = SpreadsheetModel.Factory.create();
            m.initWorkbook();
            m.setText(0, 0, "K");
            m.setText(0, 1, "V");
            for (int r = 1; r <= 3; r++)
            {
                m.setText(r, 0, "x" + r);
                m.setNumber(r, 1, r);
            }
            m.getRange(0, 0, 3, 1).autoFilter();
            if (i == 0)
                m.insertRange(0, 0, 0, 0, (short)4);
            else if (i == 1)
                m.insertRange(0, 0, 3, 0, (short)1);
            else if (i == 2)
                m.moveRange(0, 0, 3, 1, 0, 2);
            else
                m.insertRange(0, 0, 0, 0, (short)3);
            assertEquals(expected[i], placed(m));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.write(out, (short) 11);
            SpreadsheetModel back = SpreadsheetModel.Factory.create();
            back.initWorkbook();
            back.read(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(expected[i], placed(back));
        }
    }

    // Name, Kind, City, Qty in A1:D8, filtered on City = Paris
    private static SpreadsheetModel parisList() throws Exception
    {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        String[] head = { "Name", "Kind", "City", "Qty" };
        String[] city = { "Paris", "Rome", "Paris", "Oslo", "Rome", "Paris", "Oslo" };
        int[] qty = { 5, 30, 12, 30, 8, 25, 3 };
        for (int c = 0; c < 4; c++)
            m.setText(0, c, head[c]);
        for (int r = 1; r <= 7; r++)
        {
            m.setText(r, 0, "n" + r);
            m.setText(r, 1, r % 2 == 0 ? "y" : "x");
            m.setText(r, 2, city[r - 1]);
            m.setNumber(r, 3, qty[r - 1]);
        }
        // City = Paris leaves rows 1, 3 and 6 visible, so hidden reads "..H.HH.H".
        m.getRange(0, 0, 7, 3).autoFilter().getFilter(2).apply("Paris");
        return m;
    }

    // each filter's name, and its criterion when it is on
    private static String filters(SpreadsheetModel m) throws Exception
    {
        AutoFilter filter = m.getAutoFilter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < filter.getNumFilters(); i++)
        {
            DataTransferable f = filter.getFilter(i);
            // A column with an empty name still gets its own entry, which is why an inserted
            // column shows as two spaces between bars.
            s.append(i > 0 ? " | " : "").append(f.getName()).append(f.isOn() ? " " + f.getCriteria1() : "");
        }
        return s.toString();
    }

    private static SpreadsheetModel readBack(SpreadsheetModel m) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        return back;
    }

    @Test
    void aDeletedColumnTakesItsFilterAlong() throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            SpreadsheetModel m = parisList();
            // Column 32769 is refused with LocalizedException, and the refusal leaves the range
            // and the drop-downs as they were.
            assertThrows(LocalizedException.class, () -> m.deleteRange(0, 32769, 0, 32769, (short)4));
            assertEquals("A1:D8 A1 B1 C1 D1", placed(m));
            if (i == 0)
                m.deleteRange(0, 1, 0, 1, (short)4);
            else
                m.deleteRange(0, 1, 7, 1, (short)1);
            // The array is built before the loop body runs, so the read-back copy is taken before
            // the Qty filter changes on m.
            for (SpreadsheetModel s : new SpreadsheetModel[] { m, readBack(m) })
            {
                assertEquals("A1:C8 A1 B1 C1", placed(s));
                assertEquals("Name | City =Paris | Qty", filters(s));
                assertEquals("..H.HH.H", hidden(s));
                assertTrue(s.isFiltering());
                // After the Kind column goes, index 2 is Qty; the Paris rows with Qty > 10 are
                // rows 3 and 6, so row 1 hides too.
                s.getAutoFilter().getFilter(2).apply(">10");
                assertEquals(".HH.HH.H", hidden(s));
            }
        }
    }

    @Test
    void anInsertedColumnLeavesTheFiltersOn() throws Exception
    {
        SpreadsheetModel m = parisList();
        m.insertRange(0, 1, 0, 1, (short)4);
        for (SpreadsheetModel s : new SpreadsheetModel[] { m, readBack(m) })
        {
            assertEquals("A1:E8 A1 B1 C1 D1 E1", placed(s));
            // The new column B gets a filter with an empty name and no criterion, and the other
            // filters keep their criteria one index further right.
            assertEquals("Name |  | Kind | City =Paris | Qty", filters(s));
            assertTrue(s.isFiltering());
            s.getAutoFilter().getFilter(4).apply(">10");
            assertEquals(".HH.HH.H", hidden(s));
        }
    }

    @Test
    void aTopTenFilterWithoutACountTakesTen() throws Exception
    {
        SpreadsheetModel m = newList();
        DataTransferable qty = m.getRange(0, 0, 6, 2).autoFilter().getFilter(1);
        // An empty count with eTop10Items is taken as 10, which is more than the six data rows, so
        // no row hides.
        qty.apply("", EOperator.eTop10Items, null);
        assertTrue(qty.isOn());
        assertEquals(EOperator.eTop10Items, qty.getOperator());
        assertEquals(10, qty.getTop10Criteria());
        assertEquals(".......", hidden(m));
    }

    @Test
    void anOperatorWithoutAValueSurvivesAFile() throws Exception
    {
        SpreadsheetModel m = newList();
        m.getRange(0, 0, 6, 2).autoFilter().getFilter(2).apply(">", EOperator.eOr, "=Rome");
        // Only the Rome rows 2 and 5 stay visible, so ">" with no value lets no row through here,
        // yet it is kept as written.
        assertEquals(".H.HH.H", hidden(m));
        DataTransferable city = readBack(m).getAutoFilter().getFilter(2);
        assertEquals(">", city.getCriteria1());
        assertEquals("=Rome", city.getCriteria2());
    }

    @Test
    void aRefusedCallLeavesTheSheetUnlocked() throws Exception
    {
        SpreadsheetModel m = newList();
        AutoFilter filter = m.getRange(0, 0, 6, 2).autoFilter();
        // The list has three columns, so index 3 is refused; a top count of 501 is refused too.
        assertThrows(LocalizedException.class, () -> filter.getFilter(3));
        assertThrows(LocalizedException.class, () -> filter.getFilter(1).apply(true, 501, false));
        // A second thread takes and releases the model's lock; if a refused call had kept the
        // lock, that thread would block and still be alive after the five-second join.
        Thread other = new Thread(() -> { m.getLock(); m.releaseLock(); });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }
}
