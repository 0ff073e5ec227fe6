/*
 * Exercises WorkBook's view-side calls: row heights and hiding, column widths, outline levels,
 * zoom, frozen panes, selections given as coordinates, text or names, and undo notification. Each
 * test starts from a new WorkBook. model() reaches the WorkbookFacade behind it by reflection, so
 * the tests can read state such as the selection text, the active cell, fixed rows and the sheet
 * view. One test writes the book out, checks a flag in the raw bytes, and reads the bytes into a
 * second WorkBook to confirm the view settings survive.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import sheet.SheetView2;
import sheet.WorkbookFacade;
import view.UndoListeners;
import view.UndoableChange;
import view.UndoableEditListener;

class WorkBookViewTest {

    /**
     * Uses the same reflection read of the workbook field as the sheet tests, here cast to
     * WorkbookFacade, which exposes the view, selection and controller state.
     */
    static WorkbookFacade model(WorkBook wb) throws Exception {
        Field f = WorkBook.class.getDeclaredField("workbook");
        f.setAccessible(true);
        return (WorkbookFacade) f.get(wb);
    }

    @Test
    void rows() throws Exception {
        WorkBook wb = new WorkBook();
        assertEquals(255, wb.getRowHeight(2));
        wb.setRowHeight(2, 600);
        assertEquals(600, wb.getRowHeight(2));
        assertEquals(255, wb.getRowHeight(3));
        wb.setRowHidden(3, true);
        assertTrue(wb.isRowHidden(3));
        // A hidden row reports height 0, and unhiding brings back the default 255 rather than
        // leaving it at 0.
        assertEquals(0, wb.getRowHeight(3));
        wb.setRowHidden(3, false);
        assertEquals(255, wb.getRowHeight(3));
        wb.setRowOutlineLevel(5, 7, 2, false);
        // the last flag adds the level to the one there, held to 0..7
        wb.setRowOutlineLevel(6, 8, 6, true);
        assertEquals(2, wb.getRowOutlineLevel(5));
        // Rows 6 and 7 held 2, and 2 + 6 = 8 is held to 7; row 8 held 0 and becomes 6.
        assertEquals(7, wb.getRowOutlineLevel(7));
        assertEquals(6, wb.getRowOutlineLevel(8));
        assertEquals(0, wb.getRowOutlineLevel(9));
        // Setting level 8 outright, outside 0..7, throws instead of being held to the range.
        assertThrows(Exception.class, () -> wb.setRowOutlineLevel(1, 1, 8, false));
    }

    @Test
    void rowHeightFollowsText() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setText(4, 0, "a\nb\nc");
        assertTrue(wb.getRowHeight(4) > 2 * 255, "three lines: " + wb.getRowHeight(4));
        assertEquals(255, wb.getRowHeight(3));
        // a height set by hand stays
        wb.setRowHeight(6, 300);
        wb.setText(6, 0, "a\nb\nc");
        assertEquals(300, wb.getRowHeight(6));
    }

    @Test
    void columns() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setColWidth(1, 3000);
        assertEquals(3000, wb.getColWidth(1));
        // 2342 is the width that a column never set reports.
        assertEquals(2342, wb.getColWidth(2));
        wb.setColHidden(2, true);
        assertTrue(wb.isColHidden(2));
        assertFalse(wb.isColHidden(1));
        wb.setColOutlineLevel(4, 6, 3, false);
        wb.setColOutlineLevel(5, 5, -2, true);
        assertEquals(3, wb.getColOutlineLevel(4));
        assertEquals(1, wb.getColOutlineLevel(5));
        assertEquals(0, wb.getColOutlineLevel(7));
    }

    @Test
    void scaleAndPanes() throws Exception {
        WorkBook wb = new WorkBook();
        assertEquals(100, wb.getViewScale());
        wb.setViewScale(150);
        assertEquals(150, wb.getViewScale());
        // The scale of 5 is refused, and the earlier 150 stays.
        assertThrows(Exception.class, () -> wb.setViewScale(5));
        assertEquals(150, wb.getViewScale());

        WorkbookFacade m = model(wb);
        // scrolled to B4, with its first two rows and first column frozen
        wb.freezePanes(3, 1, 2, 1, false);
        SheetView2 v = m.sheetViewInfo();
        assertTrue(v.isFrozenPanes());
        // The frozen row and column are the top-left visible cell plus the frozen counts: 3 + 2 =
        // 5 and 1 + 1 = 2. The scroll position is kept separately as the top row and left column
        // of the panes.
        assertEquals(5, v.getFrozenRow());
        assertEquals(2, v.getFrozenCol());
        assertEquals(3, v.getTopRowInUpperPane());
        assertEquals(1, v.getLeftColInLeftPane());
        wb.unfreezePanes();
        assertFalse(m.sheetViewInfo().isFrozenPanes());
        assertFalse(m.sheetViewInfo().isSplit());
    }

    @Test
    void viewAndOutlineReadBack() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setViewScale(150);
        wb.setSelection(1, 2, 4, 5);
        wb.setRowOutlineLevel(5, 7, 2, false);
        // freezing publishes the view that the file takes
        wb.freezePanes(3, 1, 2, 1, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // the sheet's WSBOOL record (0x81) has summary rows below and columns right, as a new sheet
        byte[] b = out.toByteArray();
        int at = 0;
        // Scans for the four bytes 0x81, 0, 2, 0 that open the record with its two-byte length,
        // then checks the top two bits of the first payload byte. If no such record exists, the
        // scan runs off the array and the test fails with an index exception.
        while (!(b[at] == (byte) 0x81 && b[at + 1] == 0 && b[at + 2] == 2 && b[at + 3] == 0)) {
            at++;
        }
        assertEquals(0xC0, b[at + 4] & 0xC0);

        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        WorkbookFacade m = model(back);
        assertEquals(150, back.getViewScale());
        // setSelection(1, 2, 4, 5) runs from row 1, column 2 to row 4, column 5, which is C2:F5.
        assertEquals("C2:F5", m.getSelection());
        assertTrue(m.sheetViewInfo().isFrozenPanes());
        assertEquals(5, m.sheetViewInfo().getFrozenRow());
        assertEquals(2, back.getRowOutlineLevel(6));
        // Matches the summary-below flag that was checked in the written bytes.
        assertFalse(m.isRowSummaryBeforeDetail());
    }

    @Test
    void selectionAndNames() throws Exception {
        WorkBook wb = new WorkBook();
        // Zero-based row 2 and column 1 become B3, and the flag adds the dollar signs. Column 26
        // is the one after Z, so it becomes AA.
        assertEquals("$B$3", wb.formatRCNr(2, 1, true));
        assertEquals("AA10", wb.formatRCNr(9, 26, false));

        WorkbookFacade m = model(wb);
        wb.setSelection(1, 2, 4, 5);
        assertEquals("C2:F5", m.getSelection());
        assertEquals(1, m.getActiveRow());
        assertEquals(2, m.getActiveCol());
        wb.setText(1, 2, "x");
        wb.editCopyDown();
        assertEquals("x", wb.getText(4, 2));

        wb.setSelection("B1:B3");
        assertEquals("B1:B3", m.getSelection());
        assertEquals(0, m.getActiveRow());
        assertEquals(1, m.getActiveCol());
        // the text of two areas, as getSelection gives it, selects both
        wb.setSelection("A1:A2,C3");
        assertEquals("A1:A2,C3", m.getSelection());
        assertEquals(2, m.getSelectionCount());
        // a reference or a name on another sheet shows that sheet
        wb.setNumSheets(2);
        // Sheet2 is the name that setNumSheets gave the second sheet. The selection shown
        // afterwards drops the sheet prefix.
        wb.setSelection("Sheet2!B2:C3");
        assertEquals(1, m.getSheet());
        assertEquals("B2:C3", m.getSelection());
        wb.setDefinedName("Data", "Sheet1!$A$1:$A$4");
        wb.setSelection("Data");
        assertEquals(0, m.getSheet());
        // Selecting a name moves to that name's sheet and shows the area without its dollar signs.
        assertEquals("A1:A4", m.getSelection());
    }

    @Test
    void unfrozenPanesLeaveNoFixedRowsOrColumns() throws Exception {
        WorkBook wb = new WorkBook();
        WorkbookFacade m = model(wb);
        wb.freezePanes(0, 0, 2, 1, false);
        assertEquals(2, m.getFixedRows());
        wb.unfreezePanes();
        // After unfreezing, both the fixed rows and the fixed columns return to 0 rather than
        // keeping the 2 rows and 1 column that were frozen.
        assertEquals(0, m.getFixedRows());
        assertEquals(0, m.getFixedCols());
    }

    @Test
    void undoListenersHearEdits() throws Exception {
        WorkBook wb = new WorkBook();
        List<UndoableChange> edits = new ArrayList<>();
        // Returning true from wantsUndoableEdit asks to be told of edits. Each change is added to
        // edits so that the calls below can be counted.
        UndoableEditListener listener = new UndoableEditListener() {
            public void clearUndoableEdits() {}
            public void undoableEditHappened(UndoableChange change) { edits.add(change); }
            public boolean wantsUndoableEdit() { return true; }
        };
        WorkbookFacade m = model(wb);
        UndoListeners undo = m.getSSController().getUndoAdapter();
        undo.addUndoableEditListener(listener);
        wb.setText(0, 0, "x");
        wb.setSelection(0, 0, 0, 0);
        m.editCopy();
        wb.setSelection(2, 0, 2, 0);
        m.editPaste();
        assertEquals("x", wb.getText(2, 0));
        // The set text, the two selections, the copy and the paste together leave exactly one
        // recorded change.
        assertEquals(1, edits.size());
        undo.removeUndoableEditListener(listener);
        m.editPaste();
        assertEquals(1, edits.size());
    }
}
