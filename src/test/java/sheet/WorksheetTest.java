/*
 * Checks the sheet rules under the model's calls: how entries parse, what each clear kind removes,
 * how tabbed text fills cells, how rows and formulas follow inserts, moves and deletes, and how
 * sorts, remaps and cut, copy and paste behave. Each test works on a new model whose first sheet
 * is ws, built as WorkBook builds it. Sheet copies are checked for their own drawing objects,
 * merges, links, local names, print area and filter, and roundTrip writes and reads in format 11
 * to see that the state survives a file. drawn and hidden turn a sheet's state into short strings,
 * which also check that a rollback restores it and that refused calls leave the lock group free.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import app.binary.LocalizedException;

/**
 * The rules under the sheet's jobs, on a model made as WorkBook makes it.
 */
class WorksheetTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * model and sheet.
     */
    private final WorkbookFacade model = newModel();
    private final Worksheet ws = (Worksheet) model.getBook().getSheet(0);

    /**
     * Checked exceptions are wrapped so the helper can run in a field initializer.
     */
    private static WorkbookFacade newModel() {
        try {
            SpreadsheetModel m = SpreadsheetModel.Factory.create();
            m.initWorkbook();
            m.setAutoRecalc(false);
            return (WorkbookFacade) m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(int row, int col) throws Exception {
        return model.getText(row, col);
    }

    @Test
    void entriesParseByTheirPrefix() throws Exception {
        // A plain number parses as a number, a leading apostrophe makes text kept without it, and
        // "=" makes a formula stored without the "=".
        model.setEntry(0, 0, "12");
        model.setEntry(0, 1, "'12");
        model.setEntry(0, 2, "=A1*2");
        model.setEntry(0, 3, "abc");
        assertTrue(ws.getCell(0, 0).isNumber());
        assertTrue(ws.getCell(0, 1).isText());
        assertEquals("12", text(0, 1));
        assertEquals("A1*2", model.getFormula(0, 2));
        // each entry keeps its own text once the next one is entered
        assertEquals("abc", text(0, 3));
        assertEquals("12", text(0, 1));
    }

    @Test
    void clearKindsChooseFormatsOrContents() throws Exception {
        // Kinds 0 and 8 are refused; kind 1 leaves the number, kind 2 clears the content, after
        // which A1 has no cell object at all.
        assertThrows(LocalizedException.class, () -> model.clearRange(0, 0, 0, 0, (short) 0));
        assertThrows(LocalizedException.class, () -> model.clearRange(0, 0, 0, 0, (short) 8));
        model.setNumber(0, 0, 5);
        model.clearRange(0, 0, 0, 0, (short) 1);
        assertEquals(5, model.getNumber(0, 0));
        model.clearRange(0, 0, 0, 0, (short) 2);
        assertEquals("", text(0, 0));
        assertNull(ws.getCell(0, 0));
    }

    @Test
    void tabbedTextFillsLinesByFields() throws Exception {
        // Tabs split fields and CRLF or LF split lines: "a\t7\t\tx" fills columns 1 to 4 with no
        // cell for the empty field, and the empty line leaves row 3 without a row, so the range is
        // rows 1 to 4, columns up to 4.
        CellRange r = model.setTabbedText(1, 1, false, "a\t7\t\tx\r\n-2.5\n\nlast");
        assertEquals(1, r.getRow1());
        assertEquals(4, r.getRow2());
        assertEquals(4, r.getCol2());
        assertEquals("a", text(1, 1));
        assertEquals(7, model.getNumber(1, 2));
        assertTrue(ws.getCell(1, 2).isNumber());
        assertNull(ws.getCell(1, 3));
        assertEquals("x", text(1, 4));
        assertEquals(-2.5, model.getNumber(2, 1));
        assertNull(ws.getRow(3));
        assertEquals("last", text(4, 1));
    }

    @Test
    void emptiedRowsShrink() throws Exception {
        // Row 4 holds two cells; clearing F4 leaves one, and clearing A4 as well removes the row
        // itself.
        model.setNumber(3, 0, 1);
        model.setNumber(3, 5, 2);
        model.clearRange(3, 5, 3, 5, (short) 7);
        assertEquals(1, ws.getRow(3).getSize());
        model.clearRange(3, 0, 3, 0, (short) 7);
        assertNull(ws.getRow(3));
    }

    @Test
    void fineRangeFromPositions() {
        // After the second call, with a negative first value, row 1 still reads 2, the value from
        // the first call.
        FineRange fr = new FineRange();
        fr.set(4.25, 7.75, 1.5, 2.5);
        assertEquals(2, fr.getRow1());
        assertEquals(128, fr.m_nR1);
        assertEquals(7, fr.getRow2());
        assertEquals(192, fr.m_nR2);
        assertEquals(1, fr.getCol1());
        assertEquals(512, fr.m_nC1);
        assertEquals(4, fr.getCol2());
        assertEquals(256, fr.m_nC2);
        fr.set(-1.0, 0.0, 1.0, 1.0);
        assertEquals(2, fr.getRow1());
    }

    @Test
    void sortChecksKeysKeepsOrderAndPutsBlanksLast() throws Exception {
        // Rows are (3, a), (blank, b), (1, c), (3, d); key 3 lies past the two columns and key 0
        // is refused. Going by the results, key 1 sorts column A up with ties kept in order and
        // the blank last (c a d b), and key -1 sorts it down, the blank still last (a d c b).
        model.setTabbedText(0, 0, false, "3\ta\n\tb\n1\tc\n3\td");
        assertThrows(LocalizedException.class, () -> model.sort(0, 0, 3, 1, true, new int[] {3}));
        assertThrows(LocalizedException.class, () -> model.sort(0, 0, 3, 1, true, new int[] {0}));
        model.sort(0, 0, 3, 1, true, new int[] {1});
        assertEquals("c a d b", text(0, 1) + " " + text(1, 1) + " " + text(2, 1) + " " + text(3, 1));
        model.sort(0, 0, 3, 1, true, new int[] {-1});
        assertEquals("a d c b", text(0, 1) + " " + text(1, 1) + " " + text(2, 1) + " " + text(3, 1));
    }

    @Test
    void insertAndMoveShiftCells() throws Exception {
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        // Kind 3 shifts whole rows down: inserting rows 2 and 3 moves A2 to A4.
        model.insertRange(1, 0, 2, 0, (short) 3);
        assertEquals(2, model.getNumber(3, 0));
        assertEquals("", text(1, 0));
        // Kind 4 shifts whole columns right, so A4 moves too, to B4.
        model.insertRange(0, 0, 0, 0, (short) 4);
        assertEquals(1, model.getNumber(0, 1));
        assertEquals(2, model.getNumber(3, 1));
        // The last two arguments shift B1 by 5 rows and 2 columns, to D6, and leave B1 empty.
        model.moveRange(0, 1, 0, 1, 5, 2);
        assertEquals(1, model.getNumber(5, 3));
        assertEquals("", text(0, 1));
        // Deleting rows 1 and 2 whole pulls every column up by two: B4 to B2 and D6 to D4.
        model.deleteRange(0, 0, 1, 0, (short) 3);
        assertEquals(2, model.getNumber(1, 1));
        assertEquals(1, model.getNumber(3, 3));
    }

    @Test
    void formulasFollowTheCellsThatMove() throws Exception {
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        model.setFormula(2, 0, "A1+A2");
        model.setFormula(0, 4, "SUM(A1:A3)");
        // One row inserted at row 2 moves A2 to A3 and A3 to A4; the references follow and SUM's
        // range grows to A1:A4.
        model.insertRange(1, 0, 1, 0, (short) 3);
        assertEquals("A1+A3", model.getFormula(3, 0));
        assertEquals("SUM(A1:A4)", model.getFormula(0, 4));
        // A3 moves two columns to C3, and the formula in A4 follows it; after recalc A4 is 1 + 2 =
        // 3 and E1 sums A1 and A4 to 4, as A3 is now empty.
        model.moveRange(2, 0, 2, 0, 0, 2);
        assertEquals("A1+C3", model.getFormula(3, 0));
        model.recalc();
        assertEquals(3, model.getNumber(3, 0));
        assertEquals(4, model.getNumber(0, 4));
        // Deleting row 1 turns the reference to A1 into #REF! and moves C3 up to C2.
        model.deleteRange(0, 0, 0, 0, (short) 3);
        assertEquals("#REF!+C2", model.getFormula(2, 0));
    }

    @Test
    void remapTakesOnlyAPermutationThatMoves() throws Exception {
        // These calls are checked through AssertionError, so the checks in remap only fire with
        // Java assertions enabled; a wrong length, the identity and a duplicate entry are each
        // refused.
        model.setNumSheets(3);
        Book book = (Book) model.getBook();
        Worksheet.Array sheets = new Worksheet.Array();
        for (int i = 0; i < 3; i++)
            sheets.add(book.getSheetImpl(i));
        assertThrows(AssertionError.class, () -> sheets.remap(new int[] {1, 0}));
        assertThrows(AssertionError.class, () -> sheets.remap(new int[] {0, 1, 2}));
        assertThrows(AssertionError.class, () -> sheets.remap(new int[] {1, 1, 0}));
        // Going by the results, sheet 0 ends at index 2, sheet 1 at 0 and sheet 2 at 1.
        sheets.remap(new int[] {2 | 0x80000000, 0, 1});
        assertSame(book.getSheetImpl(1), sheets.get(0));
        assertSame(book.getSheetImpl(2), sheets.get(1));
        assertSame(book.getSheetImpl(0), sheets.get(2));
    }

    @Test
    void aCopyPastesAgainACutOnce() throws Exception {
        // A copy pastes as often as asked, but a cut pastes once and clears its source; the next
        // paste throws and writes nothing.
        model.setNumber(0, 0, 4);
        ws.editCopy(0, 0, 0, 0);
        ws.editPaste(2, 0, 2, 0, false);
        ws.editPaste(3, 0, 3, 0, false);
        assertEquals(4, model.getNumber(3, 0));
        ws.editCut(3, 0, 3, 0);
        ws.editPaste(5, 2, 5, 2, false);
        assertEquals(4, model.getNumber(5, 2));
        assertEquals("", text(3, 0));
        assertThrows(Exception.class, () -> ws.editPaste(6, 0, 6, 0, false));
        assertEquals("", text(6, 0));
    }

    /**
     * Writes in format 11 and reads the bytes into a new model, so later checks see the state a
     * file keeps.
     */
    private static WorkbookFacade roundTrip(WorkbookFacade m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        WorkbookFacade back = newModel();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        return back;
    }

    // the count of the sheet's drawing, the kinds of its objects, each in that drawing ('?' if not),
    // the first rows of their anchors, the merge at G1 and the first link
    private static String drawn(WorkbookFacade m, int sheet) throws Exception {
        // Each object's kind is listed, or '?' when its shape belongs to another sheet's drawing;
        // each anchor's first row is appended with no separator, so four anchors in row 5 give
        // 5555.
        m.setSheet(sheet);
        Worksheet s = m.bookImpl().getSheetImpl(sheet);
        StringBuilder b = new StringBuilder(s.getDrawingImpl().getShapeCount() + ": ");
        for (ShapeObject so = m.getFirstObject(); so != null; so = so.getNextObject())
            b.append(so.getShapeImpl().m_dg == s.getDrawingImpl() ? "" + so.getType() : "?").append(' ');
        for (app.paint.SpatialIndex.Iterator it = s.m_anchors.getIterator(CellAnchor.eShape); it.next();)
            b.append(((CellAnchor) it.get()).getRow1());
        // getMergedCell gives "null" where G1 is not merged.
        return b + " " + s.getMergedCell(0, 6) + " " + m.getHyperlinks(sheet)[0].getRange();
    }

    @Test
    void aCopiedSheetHasObjectsMergesAndLinksOfItsOwn() throws Exception {
        model.addObject((short) 1, 1, 5, 2, 7);
        model.addObject((short) 5, 3, 5, 4, 7).getShapeImpl().setText("Data's");
        model.addPicture(5, 5, 6, 7, new byte[0]);
        model.addObject((short) 4, 7, 5, 9, 8);
        CellFormat merge = model.getCellFormat(0, 6, 1, 7);
        merge.setMergeCells(true);
        model.setCellFormat(merge, 0, 6, 1, 7);
        model.addHyperlink(0, 2, 4, 2, 4, "http://example.com", 1, null);
        model.copySheet(1);
        // The copy has four objects in its own drawing, its own merge at G1:H2 and a link at E3.
        assertEquals("4: 1 5 7 4 5555 G1:H2 E3", drawn(model, 1));

        model.setSheet(0);
        // Two rows inserted on the first sheet move its anchors to row 7 and its link to E5, while
        // the copy keeps rows 5 and E3.
        model.insertRange(0, 0, 1, 0, (short) 3);
        model.setSheet(1);
        ShapeObject rect = model.getFirstObject();
        rect.getNextObject().getShapeImpl().setText("copy's");
        // The copy loses its rectangle and its text box gets new text, but the first sheet keeps
        // four objects and its text, checked next.
        model.removeObject(rect);
        assertEquals("3: 5 7 4 555 G1:H2 E3", drawn(model, 1));
        assertEquals("4: 1 5 7 4 7777 null E5", drawn(model, 0));
        assertEquals("Data's", model.getFirstObject().getNextObject().getShapeImpl().getText());

        WorkbookFacade back = roundTrip(model);
        assertEquals("4: 1 5 7 4 7777 null E5", drawn(back, 0));
        assertEquals("3: 5 7 4 555 G1:H2 E3", drawn(back, 1));
    }

    // the hidden rows of 1 to 7, 'H' for a hidden row
    private static String hidden(WorkbookFacade m) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < 7; r++)
            s.append(m.isRowHidden(r) ? 'H' : '.');
        return s.toString();
    }

    /**
     * Checks that a copy of a read sheet gets its own names, print area and filter.
     */
    @Test
    void aCopiedSheetHasLocalNamesPrintAreaAndFilterOfItsOwn() throws Exception {
        // the book copied from comes from a file: a name Rate of Data's alone, a print area and a filter
        model.setSheetName(0, "Data");
        model.setNumSheets(2);
        model.setNumber(1, 0, 2);
        model.setDefinedName("Rate", "Data!$A$2");
        // Setting m_sheet makes Rate a name of Data alone, so a copy must take its own Rate.
        model.bookImpl().findDefinedName("Rate").m_sheet = ws;
        model.setFormula(0, 1, "Rate*10");
        model.setTabbedText(2, 2, false, "City\nParis\nRome\nParis\nOslo");
        model.setPrintArea("Data!$A$1:$C$7");
        model.getRange(2, 2, 6, 2).autoFilter();
        // The copy is made from a read book, as the comment above says.
        WorkbookFacade m = roundTrip(model);
        m.setSheet(0);
        m.copySheet(2);
        m.setSheet(2);
        // In the copy Rate refers to the copy's A2: 50 * 10 = 500, while the first sheet keeps 2 *
        // 10 = 20.
        m.setNumber(1, 0, 50);
        m.recalc();
        assertEquals(500, m.getNumber(0, 1));
        assertEquals("$A$1:$C$7", m.getPrintArea());
        // Cities sit in C3:C7, City first; keeping Rome hides rows 4, 6 and 7, giving "...H.HH",
        // and the first sheet hides none.
        m.getAutoFilter().getFilter(0).apply("Rome");
        assertEquals("...H.HH", hidden(m));
        m.setSheet(0);
        assertEquals(20, m.getNumber(0, 1));
        assertEquals(".......", hidden(m));

        WorkbookFacade back = roundTrip(m);
        back.setSheet(2);
        back.recalc();
        assertEquals(500, back.getNumber(0, 1));
        assertEquals("$A$1:$C$7", back.getPrintArea());
        // After a round trip the copy still filters alone: keeping Paris hides the Rome and Oslo
        // rows, "....H.H".
        back.getAutoFilter().getFilter(0).apply("Paris");
        assertEquals("....H.H", hidden(back));
    }

    @Test
    void aRollbackGivesBackMergesObjectsAndLinkPlaces() throws Exception {
        // Five edits, each on a new model: a merge, an added oval, the rectangle removed, two rows
        // inserted, and a cut of A5 pasted at A12.
        for (int edit = 0; edit < 5; edit++) {
            WorkbookFacade m = newModel();
            Worksheet s = m.bookImpl().getSheetImpl(0);
            m.setText(4, 0, "five");
            m.addHyperlink(0, 4, 0, 4, 0, "http://example.com", 1, null);
            m.addObject((short) 1, 1, 8, 3, 10);
            m.transactStart();
            if (edit == 0) {
                CellFormat merge = m.getCellFormat(0, 6, 1, 7);
                merge.setMergeCells(true);
                m.setCellFormat(merge, 0, 6, 1, 7);
            } else if (edit == 1)
                m.addObject((short) 2, 5, 5, 6, 6);
            else if (edit == 2)
                m.removeObject(m.getFirstObject());
            else if (edit == 3)
                m.insertRange(0, 0, 1, 0, (short) 3);
            else {
                s.editCut(4, 0, 4, 0);
                s.editPaste(11, 0, 11, 0, false);
            }
            // Each edit must change the summary, so the rollback has something to undo.
            assertNotEquals("1: 1 8 null A5", drawn(m, 0));
            m.transactRollback();
            assertEquals("1: 1 8 null A5", drawn(m, 0), "edit " + edit);
            assertEquals("five", m.getText(4, 0));
            // The restored state must also come back from a file.
            assertEquals("1: 1 8 null A5", drawn(roundTrip(m), 0), "edit " + edit);
        }
    }

    @Test
    void aRefusedCallLeavesTheLockFree() throws Exception {
        app.binary.LockGroup lock = model.bookImpl().getGroup();
        // Freezing panes first makes setActivePane one of the refused calls.
        model.freezePanes(0, 0, 2, 1, false);
        // a clear of no kind, an object type the sheet does not make, a formula that is no range,
        // a pane while frozen, the range's only sheet and a print with no print area
        org.junit.jupiter.api.function.Executable[] refused = {
            () -> model.clearRange(0, 0, 0, 0, (short) 0),
            () -> model.addObject((short) 3, 1, 1, 2, 2),
            () -> model.formulaToRangeRef("1+1"),
            () -> model.setActivePane(0),
            () -> model.getRange(0, 0, 0, 0).removeSheet(0),
            () -> model.filePrint(false)};
        // The lock is checked after each call, so one that keeps it is caught at that call.
        for (org.junit.jupiter.api.function.Executable call : refused) {
            assertThrows(Exception.class, call);
            assertFalse(lock.hasLock());
        }
    }

    @Test
    void aRangeOverSheetsTakesItsLastCellInTheFirstCellsOrder() throws Exception {
        // Going by the checks, the last two arguments are the last cell's row and column, and the
        // range covers three sheets.
        model.setNumSheets(3);
        CellArea area = model.getRange(0, 1, 2, 2, 4, 5);
        assertEquals(3, area.getSheetCount());
        assertEquals(4, area.getRow2());
        assertEquals(5, area.getCol2());
    }
}
