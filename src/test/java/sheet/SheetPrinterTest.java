/*
 * Prints models through filePrint and checks the PostScript that StandInPrinter keeps in its
 * static jobs list, one entry per print. printedPages takes the newest job, splits it at each
 * "%%Page: " marker and turns each hex string on a page back into text, ending each with '|', so
 * tests can look for cells, headings and header text page by page. The tests cover page breaks
 * with print titles, paper size in landscape, headings before and after a write and read, a sheet
 * holding drawing objects, and a font change in the header. Each printing test counts the jobs
 * before printing, since the list may already hold jobs from earlier tests.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.binary.FilePrintException;
import app.binary.LocalizedException;
import printer.StandInPrinter;

/**
 * filePrint on a model made as WorkBook makes it, printed on the stand-in printer, which keeps the
 * PostScript of each job.
 */
class SheetPrinterTest {

    // the texts drawn on each page of the last job: PostScript shows them as hex strings
    private static List<String> printedPages() {
        // The newest job is the one just printed; ISO-8859-1 maps each byte to the char of the
        // same value, so no byte is merged or lost.
        String ps = StandInPrinter.jobs.get(StandInPrinter.jobs.size() - 1).toString(StandardCharsets.ISO_8859_1);
        List<String> pages = new ArrayList<>();
        // Part 0 is whatever comes before the first page marker, so the loop starts at 1 and each
        // later part is one page's body.
        String[] parts = ps.split("%%Page: ");
        for (int i = 1; i < parts.length; i++) {
            StringBuilder texts = new StringBuilder();
            // Only lowercase hex digits between angle brackets match, so a string written in
            // uppercase hex would not be found.
            Matcher hex = Pattern.compile("<([0-9a-f]+)>").matcher(parts[i]);
            while (hex.find()) {
                // Each pair of digits is one byte read as one char, so a group of 2n digits gives
                // n chars.
                for (int k = 0; k < hex.group(1).length(); k += 2)
                    texts.append((char) Integer.parseInt(hex.group(1).substring(k, k + 2), 16));
                // The '|' after each string marks where it ends, so a check such as "Page 1 of 4|"
                // matches the tail of one whole string and not the start of a longer one.
                texts.append('|');
            }
            // A page with no hex strings still adds an empty entry, so list index p stays page p +
            // 1.
            pages.add(texts.toString());
        }
        return pages;
    }

    @Test
    void printsThePrintAreaInPagesWithTheTitlesOnEach() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        // A new model has no cells, so filePrint refuses; the thrown exception's cause carries the
        // eNothingToPrint type.
        LocalizedException nothing = assertThrows(LocalizedException.class, () -> m.filePrint(false));
        assertEquals(FilePrintException.eNothingToPrint, ((LocalizedException) nothing.getCause()).getType());

        // Columns A to L get 1440 twips, an inch each, and every row 360 twips, a quarter inch,
        // which gives the page arithmetic below.
        m.setColWidthUnits((short) 1);
        m.setColWidthTwips(0, 11, 1440, false);
        for (int r = 0; r < 60; r++) {
            m.setRowHeight(r, 360);
            for (int c = 0; c < 12; c++)
                m.setText(r, c, "R" + r + "C" + c);
        }
        // M1 lies outside the print area and must show on no page.
        m.setText(0, 12, "outside");
        m.setPrintArea("A1:L60");
        // Column A and row 1 are the titles repeated on the pages after the first across and down.
        m.setPrintTitles("$A:$A,$1:$1");
        m.setPrintPaperSize((short) 1);
        m.setPrintLandscape(true);
        m.setPrintLeftMargin(1);
        m.setPrintRightMargin(1);
        m.setPrintTopMargin(1);
        m.setPrintBottomMargin(1);
        m.setPrintScale(80);
        m.setPrintGridLines(true);
        // &C centres the header; &P and &N give the page number and page count, checked below as
        // "Page p of 4".
        m.setPrintHeader("&CPage &P of &N");
        int jobs = StandInPrinter.jobs.size();
        m.filePrint(false);
        assertEquals(jobs + 1, StandInPrinter.jobs.size());

        // Letter turned is 11 by 8.5 inches, 9 by 6.5 inside the margins. At 80% a column of an
        // inch takes 0.8 and a row of a quarter inch 0.2: 11 columns and 32 rows a page. Columns
        // A:K, then title column A with L; rows 1:32, then title row 1 with 33:60; down, then over.
        List<String> pages = printedPages();
        assertEquals(4, pages.size());
        for (int p = 0; p < 4; p++) {
            Set<String> expected = new TreeSet<>();
            // A cell belongs on page p when its row is title row 0 or in that page's band (rows 0
            // to 31 for even p, 32 to 59 for odd p) and its column is title column 0 or in its
            // band (0 to 10 for p 0 and 1, 11 for p 2 and 3); for example R40C11 goes to p = 3,
            // the fourth page.
            for (int r = 0; r < 60; r++)
                for (int c = 0; c < 12; c++)
                    if ((r == 0 || (r < 32) == (p % 2 == 0)) && (c == 0 || (c < 11) == (p < 2)))
                        expected.add("R" + r + "C" + c);
            Set<String> printed = new TreeSet<>();
            // Cell texts are picked out by pattern, so header strings on the same page are not
            // counted.
            Matcher cell = Pattern.compile("R\\d+C\\d+").matcher(pages.get(p));
            while (cell.find())
                printed.add(cell.group());
            assertEquals(expected, printed, "page " + (p + 1));
            assertTrue(pages.get(p).contains("Page " + (p + 1) + " of 4|"), pages.get(p));
            assertFalse(pages.get(p).contains("outside"));
        }
    }

    /**
     * Same setup as the first test: create, initWorkbook, then automatic recalculation off.
     */
    private static SpreadsheetModel model() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        return m;
    }

    @Test
    void paperSizeSetInLandscapeIsTheSizeAsPrinted() throws Exception {
        SpreadsheetModel m = model();
        m.setPrintPaperSize((short) 1);
        m.setPrintLandscape(true);
        // The job is built from the sheet view; in landscape its width is the long side of Letter.
        SheetPrinter job = new SheetPrinter(m.getSSView(), false, null);
        // Letter turned is 792 by 612 points
        assertEquals(792, job.getPaperWidth(), 0.05);
        // Sizes set on the job read back as set, not swapped by the landscape flag.
        job.setPaperHeight(600);
        job.setPaperWidth(800);
        assertEquals(600, job.getPaperHeight(), 0.05);
        assertEquals(800, job.getPaperWidth(), 0.05);
    }

    @Test
    void printsTheHeadingsOfANewAndOfAReadBook() throws Exception {
        SpreadsheetModel m = model();
        for (int r = 0; r < 60; r++) {
            m.setText(r, 0, "Row " + (r + 1));
            for (int c = 1; c < 12; c++)
                m.setNumber(r, c, r * 12 + c);
        }
        // Only A1:F40 is printed, with rows 1 and 2 repeated as titles.
        m.setPrintArea("$A$1:$F$40");
        m.setPrintTitles("$1:$2");
        m.setPrintRowHeading(true);
        m.setPrintColHeading(true);
        // &L, &C and &R give the header's left, centre and right parts; the output of &A is not
        // checked.
        m.setPrintHeader("&LQuarterly&CPage &P of &N&R&A");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The model is written in format 11 and read into a new one, and both must print the same
        // headings.
        m.write(file, (short) 11);
        SpreadsheetModel read = model();
        read.read(new ByteArrayInputStream(file.toByteArray()));
        for (SpreadsheetModel printed : new SpreadsheetModel[] { m, read }) {
            int jobs = StandInPrinter.jobs.size();
            printed.filePrint(false);
            assertEquals(jobs + 1, StandInPrinter.jobs.size());
            String pages = String.join("", printedPages());
            // "|Row 1|" between separators matches only a whole string, so "Row 10" or "Row 11"
            // cannot satisfy it.
            assertTrue(pages.contains("Quarterly|") && pages.contains("|Row 1|") && pages.contains("|Row 40|"), pages);
            // The column headings A to F must be drawn one after another, followed by row headings
            // from 1.
            assertTrue(pages.contains("|A|B|C|D|E|F|1|2|3|"), pages);
            // Row 41 lies below the print area, so no page may show it.
            assertFalse(pages.contains("Row 41"));
        }
    }

    @Test
    void printsASheetHoldingAChart() throws Exception {
        SpreadsheetModel m = model();
        for (int r = 0; r < 5; r++) {
            m.setText(r, 0, "item " + r);
            m.setNumber(r, 1, r * 3 + 1);
        }
        // Kind 4 is a chart and kind 1 a rectangle, as in ShapeObjectTest; with them on the sheet
        // the print must still be one page holding every cell text.
        m.addObject((short) 4, 3, 1, 6, 8);
        m.addObject((short) 1, 3, 10, 6, 12);
        int jobs = StandInPrinter.jobs.size();
        m.filePrint(false);
        assertEquals(jobs + 1, StandInPrinter.jobs.size());
        List<String> pages = printedPages();
        assertEquals(1, pages.size());
        for (int r = 0; r < 5; r++)
            assertTrue(pages.get(0).contains("item " + r + "|"), pages.get(0));
    }

    @Test
    void aBoldCodeBoldsTheHeaderTextAfterItOnEveryPage() throws Exception {
        SpreadsheetModel m = model();
        // 120 rows in one column fill more than one page, which the check on pages.length asserts.
        for (int r = 0; r < 120; r++)
            m.setText(r, 0, "R" + r);
        m.setPrintArea("A1:A120");
        // &B turns bold on for the header text after it.
        m.setPrintHeader("Plain&BBold");
        m.filePrint(false);
        // PostScript draws a text as "<font> F <hex>": "Bold" is drawn in another font than "Plain"
        String[] pages = StandInPrinter.jobs.get(StandInPrinter.jobs.size() - 1).toString(StandardCharsets.ISO_8859_1).split("%%Page: ");
        assertTrue(pages.length > 2);
        for (int p = 1; p < pages.length; p++) {
            // Each pattern captures the font number set just before one of the header's two
            // strings; the assertion compares those numbers, so a page where both share a font
            // fails.
            Matcher plain = Pattern.compile("(\\d+) F\\s+<506c61696e>").matcher(pages[p]);
            Matcher bold = Pattern.compile("(\\d+) F\\s+<426f6c64>").matcher(pages[p]);
            assertTrue(plain.find() && bold.find(), pages[p]);
            assertNotEquals(plain.group(1), bold.group(1), "page " + p);
        }
    }
}
