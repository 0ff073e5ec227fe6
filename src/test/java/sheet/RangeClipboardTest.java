/*
 * Checks copying, cutting and pasting ranges: text on the clipboard, whole columns, merges,
 * drawing objects, formats, references and array formulas, within a sheet, across sheets and
 * between books. Helpers turn state into strings or lists that one assert can compare: merges()
 * gives the merged ranges, shapeTypes() the object types in drawing order and arrayFormula() an
 * array's range with its formula. Several tests repeat their checks on readBack(m) from
 * EditingTest as well as on the live model.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;
import static sheet.EditingTest.model;
import static sheet.EditingTest.readBack;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class RangeClipboardTest {

    @Test
    void textRoundTrip() throws Exception {
        WorkbookFacade m = (WorkbookFacade) SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setText(0, 0, "a b");
        m.setNumber(0, 1, 1.5);
        m.setFormula(1, 0, "B1*2");
        m.setNumber(1, 1, -2);
        // The selection A1:C2 takes in the empty column C, so each row of the text ends with a tab
        // before its line break, and A2's formula shows as its value 3.
        m.setSelection(0, 0, 1, 2);
        RangeClipboard clip = new RangeClipboard();
        clip.copy(m.getSSView());
        // the shown text, a tab between cells, a line break after each row, empty cells kept
        assertEquals("a b\t1.5\t\n3\t-2\t\n", clip.getText());

        m.setSelection(8, 2, 8, 2);
        // Pasting at C9 splits the text on tabs and line breaks, so the block lands on C9:E10;
        // A2's formula arrives as the number 3, and the row after the last line break stays empty.
        RangeClipboard.paste(m.getSSView(), clip.getText());
        assertEquals("a b", m.getText(8, 2));
        assertEquals(1.5, m.getNumber(8, 3));
        assertEquals(3, m.getNumber(9, 2));
        assertEquals(-2, m.getNumber(9, 3));
        assertEquals("", m.getText(10, 2));
    }

    @Test
    void aWholeColumnCopiedAndCut() throws Exception {
        // A1:C3 hold r * 10 + c + 1, so column B holds 2, 12 and 22; all of column B is bold and
        // E1 refers to B2.
        SpreadsheetModel m = model();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                m.setNumber(r, c, r * 10 + c + 1);
        CellFormat bold = m.getCellFormat();
        bold.setFontBold(true);
        m.setCellFormat(bold, 0, 1, 1073741823, 1);
        m.setFormula(0, 4, "B2*2");
        // The first pass copies and the second cuts the same column, each pasted onto D1, so D
        // must hold B's values and its bold either way.
        for (int cut = 0; cut < 2; cut++) {
            m.setSelection("B:B");
            if (cut == 0)
                m.editCopy();
            else
                m.editCut();
            m.setSelection(0, 3, 0, 3);
            m.editPaste();
            for (int r = 0; r < 3; r++)
                assertEquals(r * 10 + 2, m.getNumber(r, 3));
            assertTrue(m.getCellFormat(0, 3, 2, 3).isFontBold());
        }
        // After the cut, B2 is empty and E1 follows its cell to D2, giving 12 * 2 = 24.
        m.recalc();
        assertEquals("", m.getText(1, 1));
        assertEquals("D2*2", m.getFormula(0, 4));
        assertEquals(24, m.getNumber(0, 4));
    }

    /**
     * Sets the merge flag on the range's own format, then applies that format back to the same
     * range.
     */
    static void merge(SpreadsheetModel m, int row1, int col1, int row2, int col2) throws Exception {
        CellFormat format = m.getCellFormat(row1, col1, row2, col2);
        format.setMergeCells(true);
        m.setCellFormat(format, row1, col1, row2, col2);
    }

    /** The merged ranges of a sheet as row1,col1:row2,col2, in order. */
    static String merges(SpreadsheetModel m, int sheet) throws Exception {
        // A TreeSet sorts the strings as text, so "10,0:11,1" comes before "2,2:3,3"; the expected
        // lists below follow that order.
        TreeSet<String> ranges = new TreeSet<>();
        for (app.paint.SpatialIndex.Iterator it = ((Worksheet) m.checkSheet(sheet)).getMergedCellsIterator(); it.next();) {
            CellRange2 r = (CellRange2) it.get();
            ranges.add(r.getRow1() + "," + r.getCol1() + ":" + r.getRow2() + "," + r.getCol2());
        }
        return ranges.toString();
    }

    /** The object types of a sheet in their drawing order, back to front. */
    static List<Short> shapeTypes(SpreadsheetModel m, int sheet) throws Exception {
        // Switches the model's current sheet as a side effect, which later calls on that model
        // keep.
        m.setSheet(sheet);
        List<Short> types = new ArrayList<>();
        for (ShapeObject so = m.getFirstObject(); so != null; so = so.getNextObject())
            types.add(so.getType());
        return types;
    }

    @Test
    void everyMergeAndShapeOfTheRangeIsCopied() throws Exception {
        SpreadsheetModel m = model();
        // A1:B2 and C3:D4 are merged, then A1:D4 is copied to F1:I4, adding the same merges five
        // columns right.
        merge(m, 0, 0, 1, 1);
        merge(m, 2, 2, 3, 3);
        m.copyRange(0, 0, 3, 3, m, 0, 5, 3, 8);
        assertEquals("[0,0:1,1, 0,5:1,6, 2,2:3,3, 2,7:3,8]", merges(m, 0));
        m.setSelection(0, 5, 3, 8);
        m.editCopy();
        m.setSelection(10, 0, 10, 0);
        m.editPaste();
        // Pasting F1:I4 at A11 adds its two merges ten rows down, and the result is checked after
        // readBack.
        assertEquals("[0,0:1,1, 0,5:1,6, 10,0:11,1, 12,2:13,3, 2,2:3,3, 2,7:3,8]", merges(readBack(m), 0));
        // empty cells copied over the merges clear them all
        m.copyRange(30, 0, 33, 3, m, 0, 0, 3, 3);
        assertEquals("[0,5:1,6, 10,0:11,1, 12,2:13,3, 2,7:3,8]", merges(m, 0));

        SpreadsheetModel s = model();
        // Three sheets; two objects and a merge go on the first, which is copied whole to the
        // second.
        s.insertSheets(1, 2);
        s.setSheet(0);
        s.addObject((short) 1, 1, 1, 3, 3);
        s.addObject((short) 2, 3, 3, 5, 5);
        merge(s, 0, 4, 1, 5);
        s.copyRange(0, 0, 0, 5, 5, s, 1, 0, 0, 5, 5, (short) 7);
        assertEquals(List.of((short) 1, (short) 2), shapeTypes(readBack(s), 1));
        // a cut onto another sheet leaves none behind
        s.setSheet(0);
        s.setSelection(0, 0, 5, 5);
        s.editCut();
        s.setSheet(2);
        s.editPaste();
        assertEquals(List.of(), shapeTypes(s, 0));
        assertEquals("[]", merges(s, 0));
        assertEquals(List.of((short) 1, (short) 2), shapeTypes(s, 2));
        assertEquals("[0,4:1,5]", merges(s, 2));
    }

    @Test
    void shapesArePastedInTheirDrawingOrder() throws Exception {
        SpreadsheetModel m = model();
        m.insertSheets(1, 1);
        m.setSheet(0);
        // a rectangle, an oval and a text box, back to front
        m.addObject((short) 1, 1, 1, 4, 4);
        m.addObject((short) 2, 2, 2, 5, 5);
        m.addObject((short) 5, 3, 3, 6, 6);
        m.copyRange(0, 0, 5, 5, m, 10, 0, 15, 5);
        m.copyRange(0, 0, 0, 5, 5, m, 1, 0, 0, 5, 5, (short) 7);
        // The copy within the sheet comes after the originals, giving the order twice, while the
        // other sheet has it once.
        List<Short> order = List.of((short) 1, (short) 2, (short) 5);
        // The same checks run on the live model and after readBack.
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, readBack(m)}) {
            List<Short> twice = new ArrayList<>(order);
            twice.addAll(order);
            assertEquals(twice, shapeTypes(book, 0));
            assertEquals(order, shapeTypes(book, 1));
        }
    }

    @Test
    void shapesMovedBeforeArePastedInTheirDrawingOrder() throws Exception {
        SpreadsheetModel m = model();
        m.addObject((short) 1, 1, 1, 4, 4);
        m.addObject((short) 2, 2, 2, 5, 5);
        m.addObject((short) 5, 3, 3, 6, 6);
        // The objects are moved to rows 10-15 before being copied to rows 20-25, and the copies
        // follow the moved objects in the same order.
        m.moveRange(0, 0, 5, 5, 10, 0);
        m.copyRange(10, 0, 15, 5, m, 20, 0, 25, 5);
        List<Short> order = List.of((short) 1, (short) 2, (short) 5, (short) 1, (short) 2, (short) 5);
        assertEquals(order, shapeTypes(m, 0));
        assertEquals(order, shapeTypes(readBack(m), 0));
    }

    @Test
    void formatsOfAnotherBook() throws Exception {
        SpreadsheetModel m = model();
        m.setText(0, 0, "Month");
        for (int r = 1; r <= 4; r++)
            m.setNumber(r, 1, r + 0.5);
        CellFormat format = m.getCellFormat(1, 1, 4, 1);
        format.number().setCustomFormat("0.00");
        m.setCellFormat(format, 1, 1, 4, 1);
        m.addHyperlink(0, 0, 4, 0, 4, "http://example.com", 1, "tip");
        merge(m, 0, 6, 1, 7);
        SpreadsheetModel o = model();
        // Copied into the separate model o, the custom number format still shows 1.5 as "1.50",
        // and the merge G1:H2 arrives in place.
        m.copyRange(0, 0, 0, 4, 7, o, 0, 0, 0, 4, 7, (short) 7);
        SpreadsheetModel back = readBack(o);
        assertEquals("Month", back.getText(0, 0));
        assertEquals("1.50", back.getFormattedText(1, 1));
        assertEquals("[0,6:1,7]", merges(back, 0));
    }

    /** Data!A1 is Other!A1*2 (10) and Data!B1 A2*2 (8). */
    static SpreadsheetModel dataAndOther() throws Exception {
        SpreadsheetModel m = model();
        m.insertSheets(1, 1);
        m.setSheetName(0, "Data");
        m.setSheetName(1, "Other");
        // Other gets A1 = 5 first, then Data is made current for the formulas.
        m.setSheet(1);
        m.setNumber(0, 0, 5);
        m.setSheet(0);
        m.setFormula(0, 0, "Other!A1*2");
        m.setNumber(1, 0, 4);
        m.setFormula(0, 1, "A2*2");
        return m;
    }

    @Test
    void referencesToOtherSheetsOfTheBookCopiedFrom() throws Exception {
        // Both books join group copy40 under names, so the copied reference to Other is written
        // with [Src] and still finds 10, while A2*2 stays relative and A2 comes along in the
        // copied range, giving 8.
        SpreadsheetModel src = dataAndOther(), dst = model();
        src.setGroup("copy40");
        src.setWorkbookName("Src");
        dst.setGroup("copy40");
        dst.setWorkbookName("Dst");
        src.copyRange(0, 0, 0, 1, 1, dst, 0, 0, 0, 1, 1, (short) 7);
        dst.recalc();
        assertEquals("[Src]Other!A1*2", dst.getFormula(0, 0));
        assertEquals(10, dst.getNumber(0, 0));
        assertEquals("A2*2", dst.getFormula(0, 1));
        assertEquals(8, dst.getNumber(0, 1));

        // a book with no name can't be named
        dataAndOther().copyRange(0, 0, 0, 1, 1, dst, 0, 5, 0, 6, 1, (short) 7);
        // The sheet part becomes #REF! while the cell part shifts with the copy: A1 five rows down
        // is A6.
        assertEquals("#REF!A6*2", dst.getFormula(5, 0));
    }

    /**
     * Joins the array's range as row1,col1:row2,col2 with the cell's formula, so one string covers
     * both.
     */
    static String arrayFormula(SpreadsheetModel m, int row, int col) throws Exception {
        CellRange r = m.checkSheet(0).getArrayFormulaRange(row, col);
        return r.getRow1() + "," + r.getCol1() + ":" + r.getRow2() + "," + r.getCol2() + " " + m.getFormula(row, col);
    }

    @Test
    void arrayFormulasAreCopiedWithRangesOfTheirOwn() throws Exception {
        SpreadsheetModel m = model();
        for (int r = 0; r < 3; r++)
            m.setNumber(r, 0, r + 1);
        // C1:C3 holds one array formula over A1:A3, which hold 1, 2 and 3.
        m.checkSheet(0).setArrayFormula(0, 2, 2, 2, "A1:A3*10");
        m.setSelection(0, 2, 2, 2);
        m.editCopy();
        m.setSelection(5, 5, 5, 5);
        // Pasted at F6 the array becomes F6:F8 with D6:D8*10; the same clipboard is then pasted on
        // the second sheet, where it must also form an array.
        m.editPaste();
        m.insertSheets(1, 1);
        m.setSheet(1);
        m.setSelection(5, 5, 5, 5);
        m.editPaste();
        assertTrue(m.checkSheet(1).isArrayFormula(7, 5));
        m.setSheet(0);
        // side by side on the same rows: the array's first cell is copied first
        m.copyRange(0, 0, 2, 2, m, 0, 3, 2, 5);
        // Copying A1:C3 to D1:F3 shifts all three columns right: D1:D3 gets 1, 2 and 3, F1:F3 a
        // new array D1:D3*10 giving 10, 20 and 30, and C1:C3 keeps its own.
        m.recalc();
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, readBack(m)}) {
            assertEquals("0,2:2,2 A1:A3*10", arrayFormula(book, 2, 2));
            assertEquals("5,5:7,5 D6:D8*10", arrayFormula(book, 7, 5));
            for (int r = 0; r < 3; r++) {
                assertEquals("0,5:2,5 D1:D3*10", arrayFormula(book, r, 5));
                assertEquals(10 * (r + 1), book.getNumber(r, 5));
                assertEquals(10 * (r + 1), book.getNumber(r, 2));
            }
        }
    }

    @Test
    void referencesCopiedOffTheSheetAreRefErrors() throws Exception {
        SpreadsheetModel m = model();
        m.insertSheets(1, 1);
        m.setSheet(0);
        m.setNumber(0, 0, 5);
        m.setFormula(3, 1, "A1+1");
        // B4 refers to A1 three rows up and one column left; copied to B2 that would be row -2,
        // and to A4 column -1, so both become #REF!.
        m.copyRange(3, 1, 3, 1, m, 1, 1, 1, 1);
        m.copyRange(3, 1, 3, 1, m, 3, 0, 3, 0);
        assertEquals("#REF!+1", m.getFormula(1, 1));
        assertEquals("#REF!+1", m.getFormula(3, 0));
        // a sort moves the row of C5 up two rows
        m.setNumber(2, 2, 3);
        m.setNumber(3, 2, 2);
        m.setNumber(4, 2, 1);
        m.setFormula(4, 3, "Sheet2!A1+C6");
        m.sort(2, 2, 4, 3, true, new int[] {1});
        // D5's formula lands in D3: C6 shifts with it to C4, while the part that refers to the
        // other sheet turns into #REF!.
        assertEquals("#REF!+C4", m.getFormula(2, 3));
    }
}
