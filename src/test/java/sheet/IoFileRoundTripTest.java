/*
 * Checks that workbooks written as .xls read back unchanged and that their Workbook stream holds
 * the BIFF8 records another reader expects. Tests write through SpreadsheetModel or WorkBook, take
 * the Workbook stream out of the compound file with stream(), find record bodies by type with
 * records() and read little-endian words with word(). Several tests then change bytes of that
 * stream, as another program would write them, wrap it back into a compound file with file() or
 * formula(), and read it to check the engine accepts that form. The last two tests reach outside
 * the file: an HTTP post to a local server and a picture file on disk.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import com.sun.net.httpserver.HttpServer;

import compound.StorageFactory;
import resource.SeekableBuffer;
import resource.SeekableStream;
import resource.StorageFile;

/**
 * What the engine writes to an .xls file reads back the same, and holds the BIFF8 records that
 * another reader expects.
 */
class IoFileRoundTripTest
{
    /**
     * A fresh model with automatic recalculation off, so formula values change only when recalc()
     * is called.
     */
    private static SpreadsheetModel model() throws Exception
    {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        return m;
    }

    /**
     * Writes with the same format code every test here passes and returns the whole compound file,
     * not just its Workbook stream.
     */
    private static byte[] write(SpreadsheetModel m) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        return out.toByteArray();
    }

    /**
     * WorkBook writes without a format argument; the result is again the whole compound file.
     */
    private static byte[] write(WorkBook book) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }

    /**
     * Reads into a fresh model, so nothing set before the write can show through in what is
     * checked.
     */
    private static SpreadsheetModel read(byte[] file) throws Exception
    {
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(file));
        return back;
    }

    private static WorkBook readBook(byte[] file) throws Exception
    {
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(file));
        return back;
    }

    /**
     * The file's Workbook stream, where its BIFF8 records stand.
     */
    private static byte[] stream(byte[] file) throws Exception
    {
        // Opens the bytes as a compound file and copies its Workbook stream whole into one array,
        // which bounds the stream to an int length.
        StorageFile storage = StorageFactory.openStorage(new SeekableBuffer(file), 16);
        SeekableStream s = storage.openStream("Workbook", 16);
        byte[] stream = new byte[(int) s.length()];
        s.read(stream, 0, stream.length);
        s.release();
        return stream;
    }

    /**
     * A file that holds the stream as its Workbook stream.
     */
    private static byte[] file(byte[] stream) throws Exception
    {
        // Builds a new compound file in memory that holds only a Workbook stream, so any other
        // stream of a file it came from is not carried over.
        SeekableBuffer out = new SeekableBuffer();
        StorageFile storage = StorageFactory.createStorage(out, 18);
        SeekableStream s = storage.createStream("Workbook", 18);
        s.write(stream, 0, stream.length);
        s.release();
        storage.release();
        return out.toByteArray();
    }

    /**
     * Where the bodies of the records of the type start in the stream, in their order.
     */
    private static List<Integer> records(byte[] stream, int type)
    {
        List<Integer> found = new ArrayList<>();
        // Each record is a 2-byte type, a 2-byte body length and the body, so the walk steps 4
        // plus the length and stops once fewer than 4 bytes remain; a record at 0 with length 8
        // has its body at 4, and the next record starts at 12.
        for (int at = 0; at + 4 <= stream.length; at += 4 + word(stream, at + 2))
            if (word(stream, at) == type)
                found.add(at + 4);
        return found;
    }

    private static int word(byte[] b, int at)
    {
        // Unsigned little-endian 16-bit value: bytes 0x0A 0x00 give 10, and 0xFF 0xFF give 65535
        // rather than -1.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    @Test
    void pageBreaksKeepTheirDirection() throws Exception
    {
        SpreadsheetModel m = model();
        m.addRowPageBreak(10);
        m.addRowPageBreak(40);
        m.addColPageBreak(9);
        // Both the file and its stream are kept: the stream for the byte checks, the file for
        // reading back.
        byte[] file = write(m), stream = stream(file);
        // HORIZONTALPAGEBREAKS (0x1B) hold the row breaks, VERTICALPAGEBREAKS (0x1A) the column breaks
        int rows = records(stream, 0x1B).get(0), cols = records(stream, 0x1A).get(0);
        // Each body starts with its count of breaks; entries follow 6 bytes apart, so the first
        // row is at +2 and the second at +8.
        assertEquals(2, word(stream, rows));
        assertEquals(10, word(stream, rows + 2));
        assertEquals(40, word(stream, rows + 8));
        assertEquals(1, word(stream, cols));
        assertEquals(9, word(stream, cols + 2));

        // Read back, the breaks are found by searching forward: from 11 the next row break is 40,
        // and past the last one the answer is -1.
        SpreadsheetModel back = read(file);
        assertEquals(10, back.getNextRowPageBreak(0));
        assertEquals(40, back.getNextRowPageBreak(11));
        assertEquals(-1, back.getNextRowPageBreak(41));
        assertEquals(9, back.getNextColPageBreak(0));
        assertEquals(-1, back.getNextColPageBreak(10));
    }

    @Test
    void aMergeReadFromAFileMarksOnlyItsOwnCells() throws Exception
    {
        // F6 (row 5, column 5) is made bold first so it has a format of its own; the same style,
        // now with merging set, then goes on B2:C3.
        WorkBook book = new WorkBook();
        RangeStyle style = book.getRangeStyle(5, 5, 5, 5);
        style.setFontBold(true);
        book.setRangeStyle(style, 5, 5, 5, 5);
        style.setMergeCells(true);
        book.setRangeStyle(style, 1, 1, 2, 2);
        byte[] stream = stream(write(book));
        // The one merge record found holds a count of one range, B2:C3.
        List<Integer> merges = records(stream, 0xE5);
        assertEquals(1, merges.size());
        assertEquals(1, word(stream, merges.get(0)));
        // as another program writes it: the blank cells of the merge (MULBLANK) share the format of F6
        int f6 = records(stream, 0x201).stream().filter(at -> word(stream, at) == 5).findFirst().get();
        // Overwrites each format index of every 0xBE record with F6's: that body is row, first
        // column, one index per cell, then last column, so the indices run from +4 to two bytes
        // before the end, while F6's own body is row, column, format, which puts its index at +4.
        for (int at : records(stream, 0xBE))
            for (int xf = at + 4; xf < at + word(stream, at - 2) - 2; xf += 2)
            {
                stream[xf] = stream[f6 + 4];
                stream[xf + 1] = stream[f6 + 5];
            }

        // Although F6 now shares its format with the merge's blank cells, only B2:C3 reads back as
        // merged, F6 stays bold and not merged, and it still takes a number.
        WorkBook back = readBook(file(stream));
        assertTrue(back.getRangeStyle(1, 1, 2, 2).getMergeCells());
        assertTrue(back.getRangeStyle(5, 5, 5, 5).getFontBold());
        assertFalse(back.getRangeStyle(5, 5, 5, 5).getMergeCells());
        back.setNumber(5, 5, 3);
        assertEquals(3, back.getNumber(5, 5));
    }

    @Test
    void aNewBooksFifthFontIsWritten() throws Exception
    {
        WorkBook book = new WorkBook();
        String[] names = { "Courier New", "Times New Roman", "Verdana", "Tahoma" };
        for (int i = 0; i < names.length; i++)
        {
            RangeStyle style = book.getRangeStyle(i, 0, i, 0);
            style.setFontName(names[i]);
            book.setRangeStyle(style, i, 0, i, 0);
        }
        byte[] file = write(book), stream = stream(file);
        List<String> fonts = new ArrayList<>();
        // Each font body keeps the name's length byte at +14 and its characters from +16, read
        // here as one byte each.
        for (int at : records(stream, 0x31))
            fonts.add(new String(stream, at + 16, stream[at + 14], StandardCharsets.ISO_8859_1));
        // The default Arial comes first, so the four names set make five fonts, and all five must
        // be in the file in that order.
        assertEquals(List.of("Arial", "Courier New", "Times New Roman", "Verdana", "Tahoma"), fonts);

        WorkBook back = readBook(file);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], back.getRangeStyle(i, 0, i, 0).getFontName());
    }

    @Test
    void printTitlesAreWholeRowsAndColumnsOfTheirSheet() throws Exception
    {
        SpreadsheetModel m = model();
        m.setPrintTitles("$1:$2,$A:$B");
        byte[] file = write(m), stream = stream(file);
        // the built-in name 7 of sheet 1: 3-D areas (0x3B) over all columns, then over all rows
        int name = records(stream, 0x18).get(0);
        // In the NAME body the built-in code is at +15, the one-based sheet at +8 and the formula
        // from +16; each 3-D area token is one byte, a 2-byte extern-sheet index and 8 bytes of
        // area, so the second token starts 11 bytes later at +27.
        assertEquals(7, stream[name + 15]);
        assertEquals(1, word(stream, name + 8));
        assertEquals(0x3B, stream[name + 16]);
        // Rows 0-1 over columns 0-255 stand for $1:$2; below, rows 0-65535 over columns 0-1 stand
        // for $A:$B.
        assertArrayEquals(new int[] { 0, 1, 0, 255 }, area(stream, name + 19));
        assertEquals(0x3B, stream[name + 27]);
        assertArrayEquals(new int[] { 0, 65535, 0, 1 }, area(stream, name + 30));

        // The two areas read back as the same text, rows first and columns second.
        assertEquals("$1:$2,$A:$B", read(file).getPrintTitles());
    }

    @Test
    void builtInNamesHaveTheExternSheetOfTheirSheet() throws Exception
    {
        SpreadsheetModel m = model();
        m.setPrintArea("$A$1:$F$40");
        m.setPrintTitles("$1:$2");
        byte[] file = write(m), stream = stream(file);
        // the book's own SUPBOOK (0x1AE) of its one sheet, EXTERNSHEET (0x17) with one entry for that sheet
        int supBook = records(stream, 0x1AE).get(0), externSheet = records(stream, 0x17).get(0);
        // The SUPBOOK body starts with its sheet count, 1, then 0x0401; the EXTERNSHEET body read
        // through area() is a count of 1, then an entry of SUPBOOK 0 with first and last sheet 0.
        assertEquals(1, word(stream, supBook));
        assertEquals(0x0401, word(stream, supBook + 2));
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, area(stream, externSheet));
        // each name's 3-D area refers to that entry
        for (int name : records(stream, 0x18))
        {
            assertEquals(0x3B, stream[name + 16]);
            // Both the print area and the print titles use extern-sheet index 0, the one entry
            // checked above.
            assertEquals(0, word(stream, name + 17));
        }

        SpreadsheetModel back = read(file);
        // Both names read back as the same text, each for the sheet they were set on.
        assertEquals("$A$1:$F$40", back.getPrintArea());
        assertEquals("$1:$2", back.getPrintTitles());
    }

    /**
     * Reads four words from at: first and last row, then first and last column, each column word
     * cut to its low byte so higher bits do not count; an EXTERNSHEET entry read this way gives
     * count, SUPBOOK, first and last sheet.
     */
    private static int[] area(byte[] b, int at)
    {
        return new int[] { word(b, at), word(b, at + 2), word(b, at + 4) & 0xFF, word(b, at + 6) & 0xFF };
    }

    @Test
    void aFormulaOverABlankCellGivesZeroAndWritesIt() throws Exception
    {
        SpreadsheetModel m = model();
        String[] formulas = { "Z99", "IF(TRUE,,1)", "INDEX(Z1:Z5,2)", "ISBLANK(B1)", "ISNUMBER(B1)", "COUNTA(B1)", "B1&\"x\"" };
        for (int i = 0; i < formulas.length; i++)
            m.setFormula(0, i, 1, formulas[i]);
        m.recalc();
        // Column B holds the formulas in rows 1-7: Z99, the empty IF argument and INDEX over
        // blanks give 0, ISBLANK(B1) gives 0 because B1 holds a formula, ISNUMBER and COUNTA of B1
        // give 1, and B1&"x" joins the 0 into "0x".
        double[] values = { 0, 0, 0, 0, 1, 1 };
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], m.getNumber(0, i, 1), formulas[i]);
        assertEquals("0x", m.getText(0, 6, 1));
        // the FORMULA record (0x06) of B1 holds the number 0, not a text result with no STRING record
        byte[] file = write(m), stream = stream(file);
        // The first FORMULA record is B1; its body is row, column, format, then the 8-byte result
        // at +6, and all-zero bytes there are the double 0.0.
        int b1 = records(stream, 0x06).get(0);
        for (int at = b1 + 6; at < b1 + 14; at++)
            assertEquals(0, stream[at]);
        SpreadsheetModel back = read(file);
        assertEquals(0, back.getNumber(0, 0, 1));
        assertEquals(-1, back.getType(0, 0, 1));
    }

    @Test
    void chooseReadsWithoutAJumpTableAndHandsOnItsReference() throws Exception
    {
        // A1:A3 hold 5, 6 and 7, so B1's CHOOSE picks A2:A3, whose sum is 13.
        SpreadsheetModel m = model();
        for (int r = 0; r < 3; r++)
            m.setNumber(0, r, 0, 5 + r);
        m.setFormula(0, 0, 1, "SUM(CHOOSE(2,A1:A2,A2:A3))");
        m.setFormula(0, 1, 1, "CHOOSE(2,10,20,30)");
        m.setFormula(0, 2, 1, "CHOOSE(2,A1,A2,A3)");
        m.setFormula(0, 3, 1, "CHOOSE(4,10,20,30)");
        m.recalc();
        assertEquals(13, m.getNumber(0, 0, 1));
        // as another program writes them: the arguments and the call, with no jump table
        byte[][] tokens = {
            { 0x1E, 2, 0, 0x1E, 10, 0, 0x1E, 20, 0, 0x1E, 30, 0, 0x42, 4, 100, 0 },
            { 0x1E, 2, 0, 0x24, 0, 0, 0, (byte) 0xC0, 0x24, 1, 0, 0, (byte) 0xC0, 0x24, 2, 0, 0, (byte) 0xC0, 0x42, 4, 100, 0 },
            { 0x1E, 4, 0, 0x1E, 10, 0, 0x1E, 20, 0, 0x1E, 30, 0, 0x42, 4, 100, 0 } };
        byte[] stream = stream(write(m));
        // The first FORMULA record is B1, so get(i + 1) replaces the tokens of B2, B3 and B4 in
        // turn; formula() returns a new array, so each search runs on the stream already changed.
        for (int i = 0; i < tokens.length; i++)
            stream = formula(stream, records(stream, 0x06).get(i + 1), tokens[i]);
        SpreadsheetModel back = read(file(stream));
        // B5 takes the error type of B4, whose index 4 has no fourth choice among three values.
        back.setFormula(0, 4, 1, "ERROR.TYPE(B4)");
        back.recalc();
        // B2 picks 20 and B3 picks A2 (6); after A2 becomes 60, B3 gives 60 too, so the choice
        // keeps the reference and not just the value it had.
        assertEquals(20, back.getNumber(0, 1, 1));
        assertEquals(6, back.getNumber(0, 2, 1));
        assertEquals(3, back.getNumber(0, 4, 1));
        back.setNumber(0, 1, 0, 60);
        back.recalc();
        assertEquals(60, back.getNumber(0, 2, 1));
        // written back as they were read
        byte[] again = stream(write(back));
        for (int i = 0; i < tokens.length; i++)
        {
            int at = records(again, 0x06).get(i + 1);
            // The tokens start at +22, after 20 fixed bytes and the 2-byte token length, and run
            // to the end of the body.
            assertArrayEquals(tokens[i], Arrays.copyOfRange(again, at + 22, at + word(again, at - 2)));
        }
    }

    /**
     * The stream with the tokens of the FORMULA record whose body starts at at replaced.
     */
    private static byte[] formula(byte[] stream, int at, byte[] tokens)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies up to the length word, writes the new body length as a low byte and a zero, keeps
        // the first 20 body bytes, then writes the token length and the tokens; single bytes for
        // the lengths hold only while the body stays under 256 bytes, so for at most 233 token
        // bytes, and anything in the old body after its tokens is dropped.
        out.write(stream, 0, at - 2);
        out.write(22 + tokens.length);
        out.write(0);
        out.write(stream, at, 20);
        out.write(tokens.length);
        out.write(0);
        out.write(tokens, 0, tokens.length);
        // The end comes from the old length word, still in stream, so copying resumes just after
        // the replaced record.
        int end = at + word(stream, at - 2);
        out.write(stream, end, stream.length - end);
        return out.toByteArray();
    }

    @Test
    void aColourOnlyConditionalFormatLeavesTheWeightAlone() throws Exception
    {
        // B1:B3 hold 10 and are bold, and the rule over that selection defines only a font colour.
        SpreadsheetModel m = model();
        for (int row = 0; row < 3; row++)
            m.setNumber(row, 1, 10);
        CellFormat bold = m.getCellFormat();
        bold.setFontBold(true);
        m.setCellFormat(bold, 0, 1, 2, 1);
        ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
        rule.setOperator((short) 5);
        rule.m_formula1.setFormula("5", 0, 1);
        rule.setIsFontDefined(true);
        rule.setIsFontColorDefined(true);
        rule.setFontColor(10);
        m.setSelection(0, 1, 2, 1);
        m.setConditionalFormats(new ConditionalFormat[] { rule });
        // The weight field is checked in the written bytes before the file is read back.
        byte[] file = write(m), stream = stream(file);
        // the CFRULE's (0x1B1) font block starts at 12; its weight-modified field, at 100, is 1: not modified
        assertEquals(1, word(stream, records(stream, 0x1B1).get(0) + 112));
        SpreadsheetModel back = read(file);
        // Read back, the cell is still bold and shows the same colour as before writing, and that
        // colour differs from the cell's own, so the rule is applied.
        assertTrue(back.getAppliedCellFormat(0, 0, 1).isFontBold());
        assertEquals(m.getAppliedCellFormat(0, 0, 1).getFontColor(), back.getAppliedCellFormat(0, 0, 1).getFontColor());
        assertNotEquals(back.getCellFormat(0, 1, 0, 1).getFontColor(), back.getAppliedCellFormat(0, 0, 1).getFontColor());
    }

    @Test
    void conditionalFormatFormulasAreForTheFirstCellOfTheirRanges() throws Exception
    {
        // G3:G7 hold their row numbers 2 to 6 and H3:H7 hold 4; one rule goes on H3:H7 and another
        // on I3:I7, each formula given for the range's first cell, row 2.
        SpreadsheetModel m = model();
        for (int row = 2; row <= 6; row++)
        {
            m.setNumber(row, 6, row);
            m.setNumber(row, 7, 4);
        }
        for (int col = 7; col <= 8; col++)
        {
            ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
            rule.setType((short) (col == 7 ? 1 : 2));
            rule.setOperator((short) 5);
            rule.m_formula1.setFormula(col == 7 ? "G3" : "$G3>4", 2, col);
            rule.setIsFontDefined(true);
            rule.setIsFontStyleDefined(true);
            rule.setIsFontBold(true);
            m.setSelection(2, col, 6, col);
            m.setConditionalFormats(new ConditionalFormat[] { rule });
        }
        byte[] file = write(m), stream = stream(file);
        // as another writer writes them: each CFRULE's (0x1B1) formula starts with a tRef (not a
        // tRefN) to G3 (row 2, column 6, the row relative; the column too in H3:H7's rule, the first)
        List<Integer> rules = records(stream, 0x1B1);
        for (int i = 0; i < 2; i++)
        {
            // The two formula lengths sit at +2 and +4 and the body ends with the two formulas, so
            // the first one starts that many bytes before the end; its token type is in the low
            // five bits, then come a row word and a column word.
            int at = rules.get(i), rgce = at + word(stream, at - 2) - word(stream, at + 2) - word(stream, at + 4);
            assertEquals(0x04, stream[rgce] & 0x1F);
            assertEquals(2, word(stream, rgce + 1));
            assertEquals(i == 0 ? 0xC006 : 0x8006, word(stream, rgce + 3));
        }
        SpreadsheetModel back = read(file);
        StringBuilder bold = new StringBuilder();
        for (int col = 7; col <= 8; col++)
            for (int row = 2; row <= 6; row++)
                bold.append(back.getAppliedCellFormat(0, row, col).isFontBold() ? 'B' : '.');
        // Each cell applies the formula moved from row 2 to its own row, which makes H3:H4 and
        // I6:I7 bold; the string lists column H, then I, rows 2 to 6.
        assertEquals("BB......BB", bold.toString());
    }

    @Test
    void sheetProtectionFlagsRoundTrip() throws Exception
    {
        SpreadsheetModel m = model();
        // Flags 1024 are rejected with InvalidArgException and leave protection off; 17412 is
        // taken and comes back unchanged.
        assertThrows(InvalidArgException.class, () -> m.setSheetProtection(0, true, null, 1024));
        assertFalse(m.isEnableProtection(0));
        m.setSheetProtection(0, true, null, 17412);
        SpreadsheetModel back = read(write(m));
        assertTrue(back.isEnableProtection(0));
        assertEquals(17412, back.getSheetProtectionFlags(0));
    }

    @Test
    void aBlobReadsBack() throws Exception
    {
        SpreadsheetModel m = model();
        m.setText(0, 0, 0, "blob");
        SpreadsheetModel back = model();
        // The blob from writeToBlob is read straight into another model, with no stream in
        // between.
        back.readFromBlob(m.writeToBlob());
        assertEquals("blob", back.getText(0, 0, 0));
    }

    @Test
    void writeURLPostsToTheNamedPort() throws Exception
    {
        // Port 0 lets the system choose a free port, which getAddress() then gives for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = new ArrayList<>();
        // The handler records the request path with its query and the trimmed body, then answers
        // 200 with no body (length -1).
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen.add(exchange.getRequestURI() + " " + new String(body, StandardCharsets.ISO_8859_1).trim());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            SpreadsheetModel m = model();
            m.setText(0, 0, 0, "posted");
            // The URL names host, port and path; the post must reach that port, and the path must
            // travel in the file parameter.
            m.writeURL("http://127.0.0.1:" + server.getAddress().getPort() + "/books/a.txt", 0, 0, 0, 0, 0, 0, (short) 3);
        }
        finally
        {
            // Stopped in finally, so the server is shut down even when writeURL throws.
            server.stop(0);
        }
        // Exactly one request arrived: the path moved into the file query of the servlet, and the
        // body is A1's text.
        assertEquals(List.of("/servlet/sx_writeurl?file=/books/a.txt posted"), seen);
    }

    @Test
    void aLinkedPictureIsReadFromTheBooksOwnFolderOnly(@TempDir Path dir) throws Exception
    {
        // The book is saved in its own folder with in.png beside it, while out.png lies one level
        // up.
        Path folder = Files.createDirectory(dir.resolve("book"));
        Files.write(folder.resolve("in.png"), "inside".getBytes());
        Files.write(dir.resolve("out.png"), "outside".getBytes());
        byte[] stream = stream(write(new WorkBook()));
        // The same base stream is used for both paths, so each file holds just one linked picture,
        // and the second write replaces linked.xls.
        for (String path : new String[] { "in.png", dir.resolve("out.png").toString() })
        {
            // before the sheet's EOF: an old picture object, then the record that names its file
            byte[] obj = new byte[4 + 64], data = new byte[12 + path.length()];
            // Each record is a type word and a length word before its body: the object's length is
            // 64, matching its body, and the data record's is 8 plus the path length, matching its
            // 12 + length - 4 body bytes.
            obj[0] = 93;
            obj[2] = 64;
            obj[8] = 8;
            data[0] = 127;
            data[2] = (byte) (8 + path.length());
            data[4] = (byte) 129;
            data[8] = (byte) path.length();
            System.arraycopy(path.getBytes(), 0, data, 12, path.length());
            ByteArrayOutputStream linked = new ByteArrayOutputStream();
            // The last 4 bytes, the header of the final record, are held back and written after
            // the inserted records.
            linked.write(stream, 0, stream.length - 4);
            linked.write(obj);
            linked.write(data);
            linked.write(stream, stream.length - 4, 4);
            Path xls = Files.write(folder.resolve("linked.xls"), file(linked.toByteArray()));
            WorkBook back = new WorkBook();
            back.read(xls.toString());
            // Read by file path, the relative in.png gives its bytes, while the absolute path
            // outside the folder gives null.
            assertArrayEquals(path.equals("in.png") ? "inside".getBytes() : null, back.getPictureData(0), path);
        }
    }
}
