/*
 * Checks the defaults of a new book, then sheet insert, move, copy and delete with a formula that
 * names other sheets. It also checks the rules for sheet names, defined names read by name or by
 * 1-based index, and palette entries. Several calls act on the current sheet, so the order of
 * setSheet calls decides which sheet each step changes.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.binary.LocalizedException;

/**
 * The book part's jobs through WorkBook: the start, sheets, defined names, the palette.
 */
class WorkBookBookTest
{
    @Test
    void startGivesOneSheetAndManualRecalc() throws Exception
    {
        WorkBook book = new WorkBook();
        assertEquals(1, book.getNumSheets());
        assertEquals(0, book.getSheet());
        book.setNumber(0, 0, 2);
        // B1 = A1*3.
        book.setFormula(0, 1, "A1*3");
        book.recalc();
        assertEquals(6, book.getNumber(0, 1));
        book.setNumber(0, 0, 5);
        // A1 changed, but B1 keeps 6 until recalc runs, then becomes 5*3 = 15.
        assertEquals(6, book.getNumber(0, 1));
        book.recalc();
        assertEquals(15, book.getNumber(0, 1));
    }

    @Test
    void sheetsInsertMoveCopyDelete() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setNumSheets(3);
        assertEquals(3, book.getNumSheets());
        book.setSheetName(0, "A");
        book.setSheetName(1, "B");
        book.setSheetName(2, "C");
        book.setNumber(0, 0, 0, 1);
        book.setNumber(2, 0, 0, 3);
        // B!A1 adds A!A1 (1) and C!A1 (3).
        book.setFormula(1, 0, 0, "A!A1+C!A1");

        // Two sheets are inserted at index 1, which becomes the current sheet. B moves to 3 and C
        // to 4.
        book.insertSheets(1, 2);
        assertEquals(5, book.getNumSheets());
        assertEquals(1, book.getSheet());
        assertEquals("B", book.getSheetName(3));

        book.setSheet(4);
        assertEquals(4, book.getSheet());
        assertEquals(3, book.getNumber(0, 0));
        // The current sheet, C, moves to the front, giving C, A, new, new, B.
        book.moveSheet(0);
        assertEquals("C", book.getSheetName(0));
        assertEquals("A", book.getSheetName(1));
        // a move onto its own place does nothing
        book.moveSheet(0);
        assertEquals("C", book.getSheetName(0));
        book.recalc();
        assertEquals("A!A1+C!A1", book.getFormula(4, 0, 0));
        // B is now at index 4; its formula text is unchanged and computes 1 + 3 = 4.
        assertEquals(4, book.getNumber(4, 0, 0));

        book.setSheet(1);
        // The current sheet, A at index 1, is copied to index 2 under a different name.
        book.copySheet(2);
        assertEquals(6, book.getNumSheets());
        assertEquals(1, book.getNumber(2, 0, 0));
        assertNotEquals(book.getSheetName(1), book.getSheetName(2));
        // the copy is not selected with its source: an edit of the source leaves it alone
        book.setNumber(0, 0, 9);
        book.setRowHeight(1, 900);
        assertEquals(1, book.getNumber(2, 0, 0));
        book.setSheet(2);
        assertNotEquals(900, book.getRowHeight(1));

        // Three sheets are deleted from index 2, leaving C, A and B.
        book.deleteSheets(2, 3);
        assertEquals(3, book.getNumSheets());
        assertEquals("C", book.getSheetName(0));
        assertEquals("A", book.getSheetName(1));
        assertEquals("B", book.getSheetName(2));
        // Shrinking to one sheet keeps the first, C.
        book.setNumSheets(1);
        assertEquals("C", book.getSheetName(0));
        // The last sheet cannot be deleted.
        assertThrows(Exception.class, () -> book.deleteSheets(0, 1));
        assertEquals(1, book.getNumSheets());
    }

    @Test
    void sheetNameRules() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setNumSheets(2);
        // 31 characters is accepted.
        book.setSheetName(0, "x".repeat(31));
        for (String bad : new String[] { "", "x".repeat(32), "a:b", "a\\b", "a/b", "a?b", "a*b", "a[b", "a]b", "'ab", "ab'" })
            assertThrows(Exception.class, () -> book.setSheetName(1, bad), bad);
        // Sheet 0 already has this name.
        assertThrows(Exception.class, () -> book.setSheetName(1, "x".repeat(31)));
        // An apostrophe inside the name is allowed.
        book.setSheetName(1, "it's");
        assertEquals("it's", book.getSheetName(1));
    }

    @Test
    void definedNames() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setSheetName(0, "Data");
        book.setNumber(0, 0, 4);
        book.setNumber(1, 0, 6);
        book.setDefinedName("Amounts", "Data!$A$1:$A$2");
        book.setDefinedName("Rate", "0.5");
        assertEquals(2, book.getDefinedNameCount());
        assertEquals("Data!$A$1:$A$2", book.getDefinedName("Amounts"));
        // getDefinedName(int) counts from 1, so index 3 is past the two names.
        assertEquals("Amounts", book.getDefinedName(1));
        assertEquals("Rate", book.getDefinedName(2));
        assertThrows(Exception.class, () -> book.getDefinedName(3));
        for (String bad : new String[] {"1abc", "my name", ""})
            assertThrows(LocalizedException.class, () -> book.setDefinedName(bad, "1"), bad);
        book.setFormula(2, 0, "SUM(Amounts)*Rate");
        book.recalc();
        // SUM(4, 6) * 0.5 = 5.
        assertEquals(5, book.getNumber(2, 0));
        book.setDefinedName("Rate", "2");
        // Redefining Rate replaces it instead of adding a third name; 10 * 2 = 20.
        assertEquals(2, book.getDefinedNameCount());
        book.recalc();
        assertEquals(20, book.getNumber(2, 0));
    }

    @Test
    void paletteEntries() throws Exception
    {
        WorkBook book = new WorkBook();
        // Entries come back as 0xRRGGBB integers.
        assertEquals(0x000000, book.getPaletteEntry(0));
        assertEquals(0xFF0000, book.getPaletteEntry(2));
        assertEquals(0x800000, book.getPaletteEntry(8));
        assertEquals(0x333333, book.getPaletteEntry(55));
    }
}
