/*
 * Exercises WorkBook's cell, range, page-break and sheet-copy calls, with each test on its own new
 * WorkBook. Calls with an extra leading index address that sheet directly, while the shorter forms
 * act on the sheet chosen by setSheet, and the tests mix both. Page breaks are read back through
 * the SpreadsheetModel that model() pulls out of the WorkBook by reflection. The sheet-copy test
 * writes the book to bytes, reads it into a second WorkBook and runs identical checks on both.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import app.binary.LocalizedException;

import sheet.SpreadsheetModel;

class WorkBookSheetTest {

    /**
     * Reads the WorkBook's field named workbook by reflection and casts it to SpreadsheetModel.
     * Renaming that field makes getDeclaredField throw NoSuchFieldException, and every caller then
     * fails; setAccessible lets the read go through whatever the field's access modifier is.
     */
    static SpreadsheetModel model(WorkBook wb) throws Exception {
        Field f = WorkBook.class.getDeclaredField("workbook");
        f.setAccessible(true);
        return (SpreadsheetModel) f.get(wb);
    }

    @Test
    void cellsTextAndNumbers() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumSheets(2);
        wb.setText(0, 0, "abc");
        wb.setNumber(0, 1, 2.5);
        wb.setText(1, 3, 4, "on two");
        wb.setNumber(1, 3, 5, -7);
        assertEquals("abc", wb.getText(0, 0));
        assertEquals(2.5, wb.getNumber(0, 1));
        assertEquals("2.5", wb.getText(0, 1));
        assertEquals("on two", wb.getText(1, 3, 4));
        assertEquals(-7, wb.getNumber(1, 3, 5));
        assertEquals("", wb.getText(0, 3, 4));
        wb.setSheet(1);
        assertEquals("on two", wb.getText(3, 4));
        assertEquals(-7, wb.getNumber(3, 5));
        wb.setText(2, 2, "42");
        // Text that parses as a number reads back as that number: "42" gives 42.
        assertEquals(42, wb.getNumber(2, 2));
        assertEquals("abc", wb.getText(0, 0, 0));
        // 32768 characters, one past 32767, are refused. The current sheet is now 1, whose A1 was
        // never written, so the empty text that follows shows that the refused call stored
        // nothing.
        assertThrows(LocalizedException.class, () -> wb.setText(0, 0, "x".repeat(32768)));
        assertEquals("", wb.getText(0, 0));
        wb.setText(0, 0, "y".repeat(32767));
        assertEquals(32767, wb.getText(0, 0).length());
    }

    @Test
    void copyAndClearRanges() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 1);
        wb.setNumber(1, 0, 2);
        wb.setFormula(0, 1, "A1*10");
        wb.setText(1, 1, "t");
        // The 1x2 destination takes only the top row of the 2x2 source. A1's value lands in D6,
        // and B1's A1*10, moved 5 rows and 3 columns, becomes D6*10. Source row 2 has no room, so
        // D7 stays empty.
        wb.copyRange(0, 0, 1, 1, 5, 3, 5, 4);
        assertEquals(1, wb.getNumber(5, 3));
        assertEquals("D6*10", wb.getFormula(5, 4));
        assertEquals("", wb.getText(6, 3));
        // a 2x2 source tiles a 4x4 destination
        wb.copyRange(0, 0, 1, 1, 10, 0, 13, 3);
        // D13 is at offset (2, 3) in the destination, which repeats source B1 when rows and
        // columns are taken modulo 2. Its A1*10, shifted 12 rows and 2 columns, becomes C13*10.
        assertEquals("C13*10", wb.getFormula(12, 3));
        assertEquals("t", wb.getText(13, 3));
        assertEquals(2, wb.getNumber(13, 2));
        // an overlapping destination out of step with the source is refused: nothing is copied
        assertThrows(LocalizedException.class, () -> wb.copyRange(0, 0, 1, 1, 1, 1, 3, 3));
        assertEquals("t", wb.getText(1, 1));
        assertEquals("", wb.getText(3, 3));
        // whole rows may overlap, and are copied once
        wb.setRowHeight(20, 300);
        wb.setRowHeight(21, 400);
        wb.setRowHeight(22, 500);
        // A right edge of column 32767 makes these whole rows. Heights 300, 400 and 500 each land
        // one row lower. Copied row by row from the top, row 22 would instead get row 21's newly
        // copied 300, so the expected values match reading every source before writing.
        wb.copyRange(20, 0, 22, 32767, 21, 0, 23, 32767);
        assertEquals(300, wb.getRowHeight(21));
        assertEquals(400, wb.getRowHeight(22));
        assertEquals(500, wb.getRowHeight(23));
        wb.clearRange(10, 0, 11, 3);
        assertEquals("", wb.getText(10, 0));
        assertEquals("", wb.getFormula(11, 1));
        assertEquals(2, wb.getNumber(13, 0));
    }

    @Test
    void editCopyRightAndDown() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 3);
        wb.setFormula(1, 0, "A1+1");
        wb.setSelection(0, 0, 1, 2);
        wb.editCopyRight();
        assertEquals(3, wb.getNumber(0, 2));
        assertEquals("B1+1", wb.getFormula(1, 1));
        assertEquals("C1+1", wb.getFormula(1, 2));
        wb.setFormula(5, 1, "B1*2");
        wb.setSelection(5, 1, 7, 1);
        wb.editCopyDown();
        assertEquals("B2*2", wb.getFormula(6, 1));
        assertEquals("B3*2", wb.getFormula(7, 1));
        // B7 is B2*2, B2 is B1+1, and B1 holds the 3 copied from A1, so B7 = (3 + 1) * 2 = 8.
        wb.recalc();
        assertEquals(8, wb.getNumber(6, 1));
    }

    @Test
    void pageBreaks() throws Exception {
        WorkBook wb = new WorkBook();
        SpreadsheetModel m = model(wb);
        wb.addRowPageBreak(20);
        wb.addRowPageBreak(5);
        wb.addColPageBreak(3);
        // Breaks were added 20 then 5, yet the search from row 0 finds 5 and the search from row 6
        // finds 20, so lookups go by row rather than by the order of adding.
        assertEquals(5, m.getNextRowPageBreak(0));
        assertEquals(20, m.getNextRowPageBreak(6));
        assertEquals(3, m.getNextColPageBreak(0));
        wb.removeRowPageBreak(5);
        wb.removeColPageBreak(3);
        assertEquals(20, m.getNextRowPageBreak(0));
        // With its only break removed, the column search reports -1.
        assertEquals(-1, m.getNextColPageBreak(0));
    }

    @Test
    void aSheetCopiedBeforeTheOthersLeavesTheirReferencesAndTakesItsOwn() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumSheets(3);
        wb.setSheetName(0, "Data");
        wb.setSheetName(1, "Other");
        wb.setSheetName(2, "Third");
        wb.setNumber(1, 0, 0, 10);
        wb.setNumber(0, 1, 0, 5);
        wb.setNumber(0, 1, 1, 3);
        wb.setFormula(0, 0, 0, "Other!A1*2");
        wb.setFormula(0, 2, 0, "Data!B2*3");
        wb.setFormula(2, 0, 1, "Data!A2+Other!A1");
        wb.setDefinedName("OtherCell", "Other!$A$1");
        wb.setSheet(0);
        // With sheet 0 current, the copy goes in front, so the sheets become copy, Data, Other,
        // Third, and the originals are read at indexes 1 to 3 below.
        wb.copySheet(0);
        // the copy's own B2
        wb.setNumber(0, 1, 1, 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        for (WorkBook b : new WorkBook[] { wb, back }) {
            b.recalc();
            assertEquals("Other!A1*2", b.getFormula(1, 0, 0));
            assertEquals(20, b.getNumber(1, 0, 0));
            assertEquals("Data!B2*3", b.getFormula(1, 2, 0));
            // Data!B2*3 still reads the original Data's B2 of 3, giving 9, and Third's
            // Data!A2+Other!A1 gives 5 + 10 = 15.
            assertEquals(9, b.getNumber(1, 2, 0));
            assertEquals("Data!A2+Other!A1", b.getFormula(3, 0, 1));
            assertEquals(15, b.getNumber(3, 0, 1));
            assertEquals("Other!$A$1", b.getDefinedName("OtherCell"));
            // The copy's own reference names the copy's sheet, whatever name it got, and reads its
            // B2 of 7: 7 * 3 = 21.
            assertEquals(b.getSheetName(0) + "!B2*3", b.getFormula(0, 2, 0));
            assertEquals(21, b.getNumber(0, 2, 0));
        }
    }
}
