/*
 * Drives editing through SpreadsheetModel: clipboard copy, cut and paste of cells, shapes and
 * charts; find; list-based autofill; sorting with errors; conditional formats; deleting, moving
 * and inserting ranges; and edits the model refuses. Many tests write the book in format 11 and
 * read it into a fresh model, then run the same checks on both, so a rule must hold in the stored
 * file as well as in memory. The helpers build fresh models, walk a sheet's object list, reread a
 * book or apply one bold conditional rule and report which rows turn bold.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.binary.LocalizedException;

class EditingTest {

    static SpreadsheetModel model() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        return m;
    }

    @Test
    void copyCutPaste() throws Exception {
        SpreadsheetModel m = model();
        m.setNumber(0, 0, 4);
        m.setFormula(0, 1, "A1*2");
        m.setText(1, 0, "x");
        m.setNumber(1, 1, 7);
        CellFormat bold = m.getCellFormat();
        bold.setFontBold(true);
        m.setCellFormat(bold, 0, 0, 0, 0);
        // Paste is only offered once something has been copied or cut.
        assertFalse(m.canEditPaste());
        m.setSelection(0, 0, 1, 1);
        m.editCopy();
        assertTrue(m.canEditPaste());
        m.setSelection(5, 3, 5, 3);
        // Pasting A1:B2 at D6 moves everything by 5 rows and 3 columns. A1's 4 lands in D6, B1's
        // relative formula A1*2 becomes D6*2 in E6, and A1's bold goes with the value.
        m.editPaste();
        assertEquals(4, m.getNumber(5, 3));
        assertEquals("D6*2", m.getFormula(5, 4));
        assertEquals("x", m.getText(6, 3));
        assertEquals(7, m.getNumber(6, 4));
        assertTrue(m.getCellFormat(5, 3, 5, 3).isFontBold());

        m.setNumber(0, 2, 3);
        m.setNumber(1, 2, 5);
        m.setFormula(9, 0, "C1*2");
        m.setSelection(0, 2, 1, 2);
        // Cutting C1:C2 to H1 empties the source. The formula in A10 that read C1 is rewritten to
        // H1, unlike a copy, which leaves references to the source alone.
        m.editCut();
        m.setSelection(0, 7, 0, 7);
        m.editPaste();
        assertEquals("", m.getText(0, 2));
        assertEquals("", m.getText(1, 2));
        assertEquals(3, m.getNumber(0, 7));
        assertEquals(5, m.getNumber(1, 7));
        assertEquals("H1*2", m.getFormula(9, 0));
    }

    /**
     * Lists the IDs of the current sheet's drawing objects in their linked order.
     */
    static List<Integer> shapeIds(SpreadsheetModel m) {
        List<Integer> ids = new ArrayList<>();
        for (ShapeObject so = m.getFirstObject(); so != null; so = so.getNextObject())
            ids.add(so.getID());
        return ids;
    }

    @Test
    void copyCutPasteOfADrawingObject() throws Exception {
        SpreadsheetModel m = model();
        ShapeObject shape = m.addObject((short) 1, 1, 1, 3, 3);
        assertFalse(m.canEditPaste());
        m.setSelection(shape);
        m.editCopy();
        assertTrue(m.canEditPaste());
        // A paste selects the new object, so the first selected object is the copy. It is appended
        // after the original in the object list.
        m.editPaste();
        int copy = m.getSelectedObject(0).getID();
        assertEquals(List.of(shape.getID(), copy), shapeIds(m));

        m.setSelection(shape);
        // Cutting removes the shape at once. Pasting it afterwards makes a shape with a fresh ID
        // rather than bringing back the cut one.
        m.editCut();
        assertEquals(List.of(copy), shapeIds(m));
        m.editPaste();
        int pasted = m.getSelectedObject(0).getID();
        assertEquals(List.of(copy, pasted), shapeIds(m));
        assertNotEquals(shape.getID(), pasted);

        // cells selected after a shape are what is copied
        m.setText(0, 0, "x");
        m.setSelection(0, 0, 0, 0);
        m.editCopy();
        m.setSelection(0, 5, 0, 5);
        m.editPaste();
        assertEquals("x", m.getText(0, 5));
        assertEquals(List.of(copy, pasted), shapeIds(m));
    }

    /**
     * Makes the given sheet active as a side effect, then steps index links along its object list.
     * index must be below the sheet's object count, since the walk does not stop at null.
     */
    static ChartControl chart(SpreadsheetModel m, int sheet, int index) throws Exception {
        m.setSheet(sheet);
        ShapeObject so = m.getFirstObject();
        while (index-- > 0)
            so = so.getNextObject();
        return (ChartControl) so;
    }

    /**
     * Writes the book in format 11 and reads the bytes into a new model, so checks can run on the
     * stored form.
     */
    static SpreadsheetModel readBack(SpreadsheetModel m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        return back;
    }

    @Test
    void copyCutAndRelocateAChart() throws Exception {
        SpreadsheetModel m = model();
        m.insertSheets(1, 1);
        m.setSheet(0);
        for (int r = 0; r < 4; r++) {
            m.setNumber(r, 0, r);
            m.setNumber(r, 1, r * 2);
        }
        ChartControl chart = (ChartControl) m.addObject((short) 4, 1, 5, 6, 10);
        // The chart reads A1:B4 of the first sheet. With the false flag, the expected formulas
        // show column A as series 0 and column B as series 1.
        chart.getFcChart().setLinkRange("Sheet1!$A$1:$B$4", false);
        m.setSelection(chart);
        m.editCopy();
        m.editPaste();
        assertEquals(2, shapeIds(m).size());
        // The pasted copy, the second object on sheet 0, keeps the absolute series references of
        // the original.
        assertEquals("Sheet1!$B$1:$B$4", chart(m, 0, 1).getFcChart().getSeriesYValueFormula(1));
        m.setSelection(chart);
        m.editCut();
        m.setSheet(1);
        m.editPaste();
        // After the cut chart is pasted on the second sheet, each sheet holds one chart. The moved
        // chart still reads Sheet1, in memory and after a reread.
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, readBack(m)}) {
            assertEquals("Sheet1!$A$1:$A$4", chart(book, 1, 0).getFcChart().getSeriesYValueFormula(0));
            assertEquals(1, shapeIds(book).size());
            book.setSheet(0);
            assertEquals(1, shapeIds(book).size());
        }

        // Moving the chart with true and a name gives the second sheet in the reread book that
        // name, and the chart there keeps its series.
        m.setChartLocation((ChartImpl) chart(m, 1, 0).getShapeImpl(), 0, true, "Sales chart");
        SpreadsheetModel back = readBack(m);
        assertEquals("Sales chart", back.getSheetName(1));
        assertEquals("Sheet1!$B$1:$B$4", chart(back, 1, 0).getFcChart().getSeriesYValueFormula(1));
        // Moving it back with false and no name leaves the book with two sheets again.
        m.setChartLocation((ChartImpl) chart(m, 1, 0).getShapeImpl(), 0, false, null);
        back = readBack(m);
        assertEquals(2, back.getNumSheets());
        assertEquals(2, shapeIds(back).size());
    }

    @Test
    void findMovesTheActiveCell() throws Exception {
        SpreadsheetModel m = model();
        m.setText(0, 0, "apple");
        m.setText(2, 1, "apple pie");
        m.setText(5, 3, "an apple");
        m.setText(4, 2, "pear");
        m.setSelection(0, 0, 0, 0);
        // Each find moves the active cell to the next match after it, past "pear": B3 then D6. It
        // then wraps round to A1 and carries on to B3.
        int[][] visits = {{2, 1}, {5, 3}, {0, 0}, {2, 1}};
        for (int[] cell : visits) {
            assertNotNull(m.findNext("apple", 0));
            assertEquals(cell[0], m.getActiveRow());
            assertEquals(cell[1], m.getActiveCol());
        }
        // A failed find returns null and leaves the active cell where the last match put it.
        assertNull(m.findNext("plum", 0));
        assertEquals(2, m.getActiveRow());
    }

    @Test
    void autoFillFromAList() throws Exception {
        SpreadsheetModel m = model();
        // Passing the current list count as the index appends a new autofill list.
        m.setAutoFillItems(m.getAutoFillItemsCount(), "Mon,Tue,Wed,Thu,Fri");
        m.setText(0, 1, "Mon");
        m.setText(1, 1, "Tue");
        // The source is B1:B2 (Mon, Tue) and the fill runs through row 4. The next three list
        // entries follow, and row 5 stays empty because it lies outside the target.
        m.checkSheet(0).autoFill(0, 1, 1, 1, 4, 1, 0);
        assertEquals("Wed", m.getText(2, 1));
        assertEquals("Thu", m.getText(3, 1));
        assertEquals("Fri", m.getText(4, 1));
        assertEquals("", m.getText(5, 1));
        m.setText(0, 3, "plum");
        // "plum" is in no list and the fill has nothing to continue, so it throws and writes
        // nothing into D2.
        assertThrows(LocalizedException.class, () -> m.checkSheet(0).autoFill(0, 3, 0, 3, 2, 3, 0));
        assertEquals("", m.getText(1, 3));
    }

    static SpreadsheetModel daysAndMonths() throws Exception {
        SpreadsheetModel m = model();
        m.setAutoFillItems(m.getAutoFillItemsCount(), "Mon,Tue,Wed,Thu,Fri,Sat,Sun");
        m.setAutoFillItems(m.getAutoFillItemsCount(), "Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec");
        return m;
    }

    @Test
    void autoFillOfEachLineOfTheSource() throws Exception {
        SpreadsheetModel m = daysAndMonths();
        m.setText(0, 10, "Mon");
        m.setText(0, 11, "Jan");
        // Filling K1:L1 down to row 3 continues each column from its own list: Mon goes on as
        // days, Jan as months.
        m.checkSheet(0).autoFill(0, 10, 0, 11, 2, 11, 0);
        assertEquals("Tue Wed Feb Mar", m.getText(1, 10) + " " + m.getText(2, 10) + " " + m.getText(1, 11) + " " + m.getText(2, 11));
        m.setText(5, 0, "Mon");
        m.setText(6, 0, "Jan");
        // Filling A6:A7 right to column C continues each row from its own list.
        m.checkSheet(0).autoFill(5, 0, 6, 0, 6, 2, 0);
        assertEquals("Tue Wed Feb Mar", m.getText(5, 1) + " " + m.getText(5, 2) + " " + m.getText(6, 1) + " " + m.getText(6, 2));
    }

    @Test
    void autoFillUpOrOntoTheSourceWritesNothing() throws Exception {
        SpreadsheetModel m = daysAndMonths();
        m.setText(5, 2, "Wed");
        // A target above the source (C6 up to C4) is refused with an exception.
        assertThrows(LocalizedException.class, () -> m.checkSheet(0).autoFill(5, 2, 5, 2, 3, 2, 0));
        // A target equal to the source writes nothing around it.
        m.checkSheet(0).autoFill(5, 2, 5, 2, 5, 2, 0);
        assertEquals("", m.getText(5, 3));
        assertEquals("", m.getText(4, 2));
        // The sheet stays editable after the refused fill.
        m.setText(3, 3, "x");
        assertEquals("x", m.getText(3, 3));
    }

    @Test
    void sortedErrorsAreEqual() throws Exception {
        SpreadsheetModel m = model();
        m.setFormula(22, 0, "NA()");
        m.setNumber(23, 0, 7);
        m.setFormula(24, 0, "1/0");
        m.setText(25, 0, "x");
        m.setFormula(26, 0, "\"a\"+1");
        m.setFormula(27, 0, "FALSE");
        // Column B holds the second sort key and column C a letter tag, so the final order of tags
        // shows where each column-A value went.
        int[] b = {1, 0, 3, 0, 2, 0};
        for (int i = 0; i < 6; i++) {
            m.setNumber(22 + i, 1, b[i]);
            m.setText(22 + i, 2, String.valueOf((char) ('p' + i)));
        }
        m.recalc();
        // The asserted order puts 7, "x" and FALSE first (q, s, u). The three errors tie on column
        // A, so column B orders them: p (1), t (2), r (3).
        m.sort(22, 0, 27, 2, true, new int[] {1, 2});
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < 6; i++)
            tags.append(m.getText(22 + i, 2));
        // numbers, text, logicals, then the errors by B
        assertEquals("qsuptr", tags.toString());
    }

    @Test
    void conditionalFormatRuleMadeByACaller() throws Exception {
        SpreadsheetModel m = model();
        double[] values = {2, 4, 7, 9, 1};
        for (int row = 0; row < values.length; row++)
            m.setNumber(row, 1, values[row]);
        ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
        // The same rule is tested in memory and after a reread. Rows with values 7 and 9 should
        // turn bold, while the stored cell formats stay untouched.
        rule.setType((short) 1);
        rule.setOperator((short) 5);
        rule.m_formula1.setFormula("5", 0, 1);
        rule.setIsFontDefined(true);
        rule.setIsFontStyleDefined(true);
        rule.setIsFontBold(true);
        m.setSelection(0, 1, 4, 1);
        m.setConditionalFormats(new ConditionalFormat[] {rule});
        // a second set, on D1:D2, is emptied again and goes
        ConditionalFormat other = new ConditionalFormat(m.checkSheet(0));
        other.m_formula1.setFormula("D1>0", 0, 3);
        other.setType((short) 2);
        other.setIsFontDefined(true);
        m.setSelection(0, 3, 1, 3);
        m.setConditionalFormats(new ConditionalFormat[] {other});
        m.setConditionalFormats(new ConditionalFormat[0]);
        // Setting an empty array on D1:D2 removes the second rule set entirely, so only the B1:B5
        // set remains.
        assertEquals(1, ((Worksheet) m.checkSheet(0)).getConditionalFormatInfoCount());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, back}) {
            // Row 3 holds 9 and turns bold; row 0 holds 2 and does not. The stored format of row 3
            // is never made bold.
            assertTrue(book.getAppliedCellFormat(0, 3, 1).isFontBold());
            assertFalse(book.getAppliedCellFormat(0, 0, 1).isFontBold());
            assertFalse(book.getCellFormat(3, 1, 3, 1).isFontBold());
        }
    }

    // sets one bold rule, operator op, on rows r1 to r2 of column col and gives those rows' bold
    static String boldRule(SpreadsheetModel m, int op, String f1, String f2, int r1, int r2, int col) throws Exception {
        ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
        rule.setOperator((short) op);
        rule.m_formula1.setFormula(f1, r1, col);
        if (f2 != null)
            rule.m_formula2.setFormula(f2, r1, col);
        rule.setIsFontDefined(true);
        rule.setIsFontStyleDefined(true);
        rule.setIsFontBold(true);
        m.setSelection(r1, col, r2, col);
        m.setConditionalFormats(new ConditionalFormat[] {rule});
        // Returns one character per row, 'B' when the applied format is bold, so "BB..." means the
        // first two rows matched.
        StringBuilder bold = new StringBuilder();
        for (int row = r1; row <= r2; row++)
            bold.append(m.getAppliedCellFormat(0, row, col).isFontBold() ? 'B' : '.');
        return bold.toString();
    }

    @Test
    void conditionalFormatComparesTextWithoutCase() throws Exception {
        SpreadsheetModel m = model();
        String[] texts = {"apple", "APPLE", "Banana", "cherry", "zebra"};
        for (int row = 0; row < texts.length; row++)
            m.setText(row, 0, texts[row]);
        // Text comparisons ignore case: "apple" and "APPLE" both equal "apple", and "Banana" and
        // "cherry" fall between "b" and "d".
        assertEquals("BB...", boldRule(m, 3, "\"apple\"", null, 0, 4, 0));
        assertEquals("..BBB", boldRule(m, 4, "\"apple\"", null, 0, 4, 0));
        assertEquals("..BB.", boldRule(m, 1, "\"b\"", "\"d\"", 0, 4, 0));
        assertEquals("BBB..", boldRule(m, 6, "\"C\"", null, 0, 4, 0));
        // A numeric formula "5" still marks every text cell.
        assertEquals("BBBBB", boldRule(m, 5, "5", null, 0, 4, 0));
    }

    @Test
    void conditionalFormatTakesABlankAsZeroAndAnErrorAsNoMatch() throws Exception {
        SpreadsheetModel m = model();
        CellFormat italic = m.getCellFormat();
        italic.setFontItalic(true);
        // D1 gets a format but no value, so the rules below run against a formatted blank cell.
        m.setCellFormat(italic, 0, 3, 0, 3);
        // The blank is compared as 0: it matches the rules against 5 and 0 in the first two lines
        // but not the one against 5 in the third, and it also matches against text "a".
        assertEquals("B", boldRule(m, 6, "5", null, 0, 0, 3));
        assertEquals("B", boldRule(m, 3, "0", null, 0, 0, 3));
        assertEquals(".", boldRule(m, 5, "5", null, 0, 0, 3));
        assertEquals("B", boldRule(m, 6, "\"a\"", null, 0, 0, 3));
        m.setNumber(0, 4, 0);
        // A reference to an empty cell is also read as 0, so E1 = 0 matches it.
        assertEquals("B", boldRule(m, 3, "$H$1", null, 0, 0, 4));
        m.setFormula(0, 5, "1/0");
        m.setFormula(1, 5, "TRUE");
        m.setNumber(2, 5, 9);
        m.setFormula(3, 5, "NA()");
        m.recalc();
        // F1's #DIV/0! and F4's #N/A match nothing. TRUE in F2 and 9 in F3 both match.
        assertEquals(".BB.", boldRule(m, 5, "5", null, 0, 3, 5));
    }

    @Test
    void clearFormatsOnPartOfAConditionalFormatCutsItsArea() throws Exception {
        SpreadsheetModel m = model();
        for (int row = 0; row < 6; row++)
            m.setNumber(row, 1, 10);
        assertEquals("BBBBBB", boldRule(m, 5, "5", null, 0, 5, 1));
        m.setSelection(4, 1, 5, 1);
        // Clearing formats on B5:B6 removes those cells from the rule's area, which shrinks to
        // B1:B4 and stays so after a reread.
        m.editClear((short) 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, back}) {
            assertEquals("B1:B4", ((Worksheet) book.checkSheet(0)).getConditionalFormatInfo(0).toString());
            assertFalse(book.getAppliedCellFormat(0, 4, 1).isFontBold());
        }
    }

    @Test
    void aDeleteOrMoveEmptiesWhatNothingMovesInto() throws Exception {
        SpreadsheetModel m = model();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                m.setNumber(r, c, r * 10 + c);
        m.setFormula(5, 0, "SUM(A1:C3)");
        // The grid holds r×10+c, summing to 99. A rolled-back column delete must bring back C3 =
        // 22 and the full sum.
        m.transactStart();
        m.deleteRange(0, 2, 0, 2, (short) 4);
        m.transactRollback();
        m.recalc();
        assertEquals(22, m.getNumber(2, 2));
        assertEquals(99, m.getNumber(5, 0));
        // column C and row 3, the last used, then the empty D1:E2 onto A1:B2, bold
        m.deleteRange(0, 2, 0, 2, (short) 4);
        m.recalc();
        // With column C gone, 2 + 12 + 22 = 36 leaves the sum at 99 − 36 = 63.
        assertEquals(63, m.getNumber(5, 0));
        m.deleteRange(2, 0, 2, 0, (short) 3);
        CellFormat bold = m.getCellFormat();
        bold.setFontBold(true);
        m.setCellFormat(bold, 0, 0, 1, 1);
        // D1:E2 is empty and moves three columns left onto A1:B2. The target then loses its values
        // and bold, and references into it become #REF!.
        m.moveRange(0, 3, 1, 4, 0, -3);
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, readBack(m)}) {
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    assertEquals("", book.getText(r, c));
            assertFalse(book.getCellFormat(0, 0, 1, 1).isFontBold());
            // Deleting row 3 moved the sum from A6 to A5, and its range was overwritten by the
            // move, so it reads SUM(#REF!).
            assertEquals("SUM(#REF!)", book.getFormula(4, 0));
        }
    }

    @Test
    void anAreaOverEveryCellIsWrittenWithItsRows() throws Exception {
        SpreadsheetModel m = model();
        // A selection over every row and column is shown as the row form 1:1073741824, and setting
        // that text back gives the same selection.
        m.setSelection(0, 0, 1073741823, 32767);
        m.setSelection(m.getSelection());
        assertEquals("1:1073741824", m.getSelection());
        m.setFormula(4, 4, "SUM(1:1073741824)+SUM(A:C)+SUM(1:5)");
        // The formula text of E5 is set into F5 as it stands and must print back unchanged, with
        // its whole-sheet, column and row references.
        m.setFormula(4, 5, m.getFormula(4, 4));
        assertEquals("SUM(1:1073741824)+SUM(A:C)+SUM(1:5)", m.getFormula(4, 5));
    }

    @Test
    void aRefusedDeleteClearOrCopyReachesTheCaller() throws Exception {
        SpreadsheetModel m = model();
        for (int row = 0; row < 7; row++)
            m.setText(row, 0, "a" + (row + 1));
        CellFormat merge = m.getCellFormat(2, 2, 3, 3);
        merge.setMergeCells(true);
        m.setCellFormat(merge, 2, 2, 3, 3);
        // row 3 cuts the merge C3:D4
        assertThrows(ErrorTypes.class, () -> m.deleteRange(2, 0, 2, 0, (short) 3));
        m.setSelection(2, 0, 2, 0);
        assertThrows(ErrorTypes.class, () -> m.editDelete((short) 3));
        // Nothing shifted: A3 and A7 keep their text and the merge is still there.
        assertEquals("a3", m.getText(2, 0));
        assertEquals("a7", m.getText(6, 0));
        assertNotNull(((Worksheet) m.checkSheet(0)).getMergedCell(3, 3));

        // With protection on, clearing and copying down over A1:A4 are refused, and the first two
        // cells keep their text.
        m.setEnableProtection(true);
        m.setSelection(0, 0, 3, 0);
        assertThrows(ProtectionErrors.class, () -> m.editClear((short) 3));
        assertThrows(ProtectionErrors.class, () -> m.editCopyDown());
        assertEquals("a1", m.getText(0, 0));
        assertEquals("a2", m.getText(1, 0));
    }

    // B1:B5 and C1:C5 hold 1, 5, 9, 2, 7; B1:B5 is bold where its value is over 4, C1:C5 italic
    // where B1>4 holds
    static SpreadsheetModel withConditionalFormats() throws Exception {
        SpreadsheetModel m = model();
        double[] values = {1, 5, 9, 2, 7};
        for (int row = 0; row < values.length; row++) {
            m.setNumber(row, 1, values[row]);
            m.setNumber(row, 2, values[row]);
        }
        for (int col = 1; col <= 2; col++) {
            ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
            rule.setType((short) col);
            rule.setOperator((short) 5);
            rule.m_formula1.setFormula(col == 1 ? "4" : "B1>4", 0, col);
            rule.setIsFontDefined(true);
            rule.setIsFontStyleDefined(true);
            rule.setIsFontBold(col == 1);
            rule.setIsFontItalic(col == 2);
            m.setSelection(0, col, 4, col);
            m.setConditionalFormats(new ConditionalFormat[] {rule});
        }
        return m;
    }

    @Test
    void conditionalFormatsFollowTheirCells() throws Exception {
        // the areas after each change, the bold column and its rows 1 to 7; the last two insert
        // a row on a copy of the sheet, put first, and after an insert rolled back
        Object[][] cases = {{"B2:B6 C2:C6", 1, "..BB.B."}, {"C1:C5 D1:D5", 2, ".BB.B.."},
            {"B1:B4 C1:C4", 1, ".B.B..."}, {"E1:E5 F1:F5", 4, ".BB.B.."},
            {"B2:B6 C2:C6", 1, "..BB.B."}, {"B2:B6 C2:C6", 1, "..BB.B."}};
        for (int i = 0; i < cases.length; i++) {
            SpreadsheetModel m = withConditionalFormats();
            // In case 4, the sheet at index 0 after the copy is the one edited and checked. In
            // case 5, an insert is started and rolled back before the real insert.
            if (i == 4) {
                m.copySheet(0);
                m.setSheet(0);
            } else if (i == 5) {
                m.transactStart();
                m.insertRange(0, 0, 0, 0, (short) 3);
                m.transactRollback();
            }
            // Case 0 and cases 4 and 5 insert at the top, shifting the areas down one row. Case 1
            // shifts them right one column. Case 2 deletes row 2, so B1:B4 holds 1, 9, 2, 7. Case
            // 3 moves B1:C5 three columns right to E1:F5.
            if (i == 0 || i >= 4)
                m.insertRange(0, 0, 0, 0, (short) 3);
            else if (i == 1)
                m.insertRange(0, 0, 0, 0, (short) 4);
            else if (i == 2)
                m.deleteRange(1, 0, 1, 0, (short) 3);
            else
                m.moveRange(0, 1, 4, 2, 0, 3);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.write(out, (short) 11);
            SpreadsheetModel back = model();
            back.read(new ByteArrayInputStream(out.toByteArray()));
            // Areas and bold rows are checked on the edited book and on its reread copy, so the
            // areas are also written as they moved.
            for (SpreadsheetModel book : new SpreadsheetModel[] {m, back}) {
                Worksheet ws = (Worksheet) book.checkSheet(0);
                assertEquals(cases[i][0], ws.getConditionalFormatInfo(0) + " " + ws.getConditionalFormatInfo(1));
                StringBuilder bold = new StringBuilder();
                for (int row = 0; row < 7; row++)
                    bold.append(book.getAppliedCellFormat(0, row, (Integer) cases[i][1]).isFontBold() ? 'B' : '.');
                assertEquals(cases[i][2], bold.toString());
            }
        }
    }
}
