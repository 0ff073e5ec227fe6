/*
 * Tests how worksheet hyperlinks merge and replace one another when added, how relative links are
 * qualified by the workbook's hyperlink base, how link ranges follow inserted and deleted rows and
 * columns, and how links survive a write and read of the file. The last three tests check the
 * selectors, collectors and iterators of IterationUtils. Each test builds a new model through
 * SpreadsheetModel.Factory, so no state passes between tests. Worksheet.addHyperlink takes first
 * row, first column, last row, last column; the model's addHyperlink puts the sheet index before
 * them.
 */
package R;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import resource.Counter;
import resource.IterationUtils;
import resource.IterationUtils.Selector;
import sheet.Book;
import sheet.SheetErrors;
import sheet.SpreadsheetModel;
import sheet.Worksheet;

class HyperlinkTest {

    static Worksheet sheet() {
        return ((Book) SpreadsheetModel.Factory.create().getBook()).getSheetImpl(0);
    }

    @Test
    void equalLinksOnTouchingRangesMergeAndAnOverlappingLinkReplaces() throws Exception {
        // (0,0,1,0) is A1:A2 and (0,1,1,1) is B1:B2; being equal and side by side, they merge into
        // A1:B2.
        Worksheet ws = sheet();
        ws.addHyperlink(0, 0, 1, 0, "http://a", 1, "t", true, true);
        ws.addHyperlink(0, 1, 1, 1, "http://a", 1, "t", true, true);
        assertEquals(1, ws.getHyperlinkCount());
        assertEquals("A1:B2", ws.getHyperlink(0).getRange());
        // another tip makes another link: it stays apart, though it touches
        ws.addHyperlink(0, 2, 0, 2, "http://a", 1, "other", true, true);
        assertEquals(2, ws.getHyperlinkCount());
        // a link put over part of another removes it whole
        ws.addHyperlink(1, 1, 1, 1, "http://b", 1, null, true, false);
        assertEquals(2, ws.getHyperlinkCount());
        assertEquals("C1", ws.getHyperlink(0).getRange());
        assertEquals("B2", ws.getHyperlink(1).getRange());
        assertEquals("http://b", ws.getHyperlinkText(1, 1));
        assertEquals("http://b", ws.getHyperlinkToolTipText(1, 1));
        // a file link needs a file part before '#'
        assertThrows(SheetErrors.class, () -> ws.addHyperlink(5, 0, 5, 0, "#Sheet1!A1", 4, null));
    }

    @Test
    void relativeLinksAreQualifiedWithTheHyperlinkBase() throws Exception {
        Worksheet ws = sheet();
        // Types 2 and 4 stay as given until a base is set; after that, 2 reports 1 and 4 reports
        // 3, as asserted below.
        ws.addHyperlink(0, 0, 0, 0, "a.html", 2, null);
        ws.addHyperlink(1, 0, 1, 0, "f.xls", 4, null);
        ws.addHyperlink(2, 0, 2, 0, "http://x/a.html", 1, null);
        assertEquals("a.html", ws.getHyperlinkText(0, 0));
        assertEquals(2, ws.getHyperlinkType(0, 0));
        ws.getBook().setHyperlinkBase("http://base");
        // An http base is joined to the link with a slash, while a link that is already absolute
        // keeps its text.
        assertEquals("http://base/a.html", ws.getHyperlinkText(0, 0));
        assertEquals("http://base/a.html", ws.getHyperlinkToolTipText(0, 0));
        assertEquals(1, ws.getHyperlinkType(0, 0));
        assertEquals("http://x/a.html", ws.getHyperlinkText(2, 0));
        assertEquals(1, ws.getHyperlinkType(2, 0));
        ws.getBook().setHyperlinkBase("C:\\dir\\");
        // This base already ends in a backslash, so the file name is appended to it directly.
        assertEquals("C:\\dir\\f.xls", ws.getHyperlinkText(1, 0));
        assertEquals(3, ws.getHyperlinkType(1, 0));
    }

    /**
     * Links on sheet 0: B2, B4:C5, C7 and D7, the start of every row in the expected list below.
     */
    static SpreadsheetModel linked() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.addHyperlink(0, 1, 1, 1, 1, "http://b2", 1, null);
        m.addHyperlink(0, 3, 1, 4, 2, "http://b4", 1, null);
        m.addHyperlink(0, 6, 2, 6, 2, "http://c7", 1, null);
        m.addHyperlink(0, 6, 3, 6, 3, "http://d7", 1, null);
        return m;
    }

    // the ranges of the links, in the model and in its file read back
    static void assertRanges(String expected, SpreadsheetModel m) throws Exception {
        // The ranges are checked twice, on the edited model and on a new model read from its
        // written bytes, so a range must also survive the file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, back}) {
            Worksheet ws = (Worksheet) book.checkSheet(0);
            StringBuilder ranges = new StringBuilder();
            for (int i = 0; i < ws.getHyperlinkCount(); i++)
                ranges.append(i > 0 ? " " : "").append(ws.getHyperlink(i).getRange());
            assertEquals(expected, ranges.toString());
        }
    }

    @Test
    void linksFollowInsertedAndDeletedRowsAndColumns() throws Exception {
        // column D inserted, row 7 inserted, row 5 inserted, row 2, row 4 and column B deleted
        String[] expected = {"B2 B4:C5 C7 E7", "B2 B4:C5 C8 D8", "B2 B4:C6 C8 D8", "B3:C4 C6 D6",
            "B2 B4:C4 C6 D6", "B4:B5 B7 C7"};
        // Each row holds the row, the column and the kind of shift: 3 moves rows and 4 moves
        // columns. Inserting row 5 (index 4) inside B4:C5 stretches it to B4:C6 and pushes C7 down
        // to C8.
        int[][] edits = {{0, 3, 4}, {6, 0, 3}, {4, 0, 3}, {1, 0, 3}, {3, 0, 3}, {0, 1, 4}};
        for (int i = 0; i < edits.length; i++) {
            SpreadsheetModel m = linked();
            int[] e = edits[i];
            if (i < 3)
                m.insertRange(e[0], e[1], e[0], e[1], (short) e[2]);
            else
                m.deleteRange(e[0], e[1], e[0], e[1], (short) e[2]);
            assertRanges(expected[i], m);
        }
    }

    @Test
    void aFileLinkOfParentStepsOnlyReadsBack() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        // The link is only parent steps, with no file name after them.
        m.addHyperlink(0, 0, 0, 0, 0, "..\\", 4, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        Worksheet ws = (Worksheet) back.checkSheet(0);
        // The separator read back is the platform's, so on Windows the text is the same as the one
        // written.
        assertEquals(".." + java.io.File.separator, ws.getHyperlinkText(0, 0));
    }

    // IterationUtils, with which the hyperlink lookups filter
    @Test
    void selectorsAndIteratorsUseWhatTheyAreMadeWith() {
        // 1 passes through the second branch of Or. 2 is even but not in the list, 3 fails both
        // branches, and 4 is even and in the list, which gives 1 and 4.
        Selector s = new Selector.Or(new Selector.And(new Selector.Count(o -> (Integer) o % 2 == 0, new Counter()),
            new IterationUtils.ListSelector(List.of(3, 4))), o -> (Integer) o == 1);
        List<Object> got = new ArrayList<>();
        IterationUtils.select(new IterationUtils.ArrayIterator(new Object[] {1, 2, 3, 4}), s).forEachRemaining(got::add);
        assertEquals(List.of(1, 4), got);
    }

    @Test
    void collectorsUseWhatTheyAreMadeWith() {
        IterationUtils.Collector c = new IterationUtils.Collector.Count(
            new IterationUtils.CaseSensitiveCollector(o -> "a".equals(o)), new Counter());
        // The match is case sensitive, so "A" collects nothing and gives null.
        assertEquals("a", c.collect("a"));
        assertNull(c.collect("A"));
    }

    @Test
    void wrappingIteratorsWalkWhatTheyAreMadeWith() {
        List<Object> got = new ArrayList<>();
        new IterationUtils.ReverseIterator(List.of(1, 2)).forEachRemaining(got::add);
        new IterationUtils.SortedIterator(new IterationUtils.ReadOnlyIterator(List.of(3).iterator())).forEachRemaining(got::add);
        // 4 maps to null and is dropped, so only "x" from 5 follows the reversed 2, 1 and the
        // sorted 3.
        new IterationUtils.CollectIterator(List.of(4, 5).iterator(), o -> (Integer) o > 4 ? "x" : null).forEachRemaining(got::add);
        assertEquals(List.of(2, 1, 3, "x"), got);
    }
}
