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
        assertFalse(m.canEditPaste());
        m.setSelection(0, 0, 1, 1);
        m.editCopy();
        assertTrue(m.canEditPaste());
        m.setSelection(5, 3, 5, 3);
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
        m.editCut();
        m.setSelection(0, 7, 0, 7);
        m.editPaste();
        assertEquals("", m.getText(0, 2));
        assertEquals("", m.getText(1, 2));
        assertEquals(3, m.getNumber(0, 7));
        assertEquals(5, m.getNumber(1, 7));
        assertEquals("H1*2", m.getFormula(9, 0));
    }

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
        m.editPaste();
        int copy = m.getSelectedObject(0).getID();
        assertEquals(List.of(shape.getID(), copy), shapeIds(m));

        m.setSelection(shape);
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

    static ChartControl chart(SpreadsheetModel m, int sheet, int index) throws Exception {
        m.setSheet(sheet);
        ShapeObject so = m.getFirstObject();
        while (index-- > 0)
            so = so.getNextObject();
        return (ChartControl) so;
    }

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
        chart.getFcChart().setLinkRange("Sheet1!$A$1:$B$4", false);
        m.setSelection(chart);
        m.editCopy();
        m.editPaste();
        assertEquals(2, shapeIds(m).size());
        assertEquals("Sheet1!$B$1:$B$4", chart(m, 0, 1).getFcChart().getSeriesYValueFormula(1));
        m.setSelection(chart);
        m.editCut();
        m.setSheet(1);
        m.editPaste();
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, readBack(m)}) {
            assertEquals("Sheet1!$A$1:$A$4", chart(book, 1, 0).getFcChart().getSeriesYValueFormula(0));
            assertEquals(1, shapeIds(book).size());
            book.setSheet(0);
            assertEquals(1, shapeIds(book).size());
        }

        m.setChartLocation((ChartImpl) chart(m, 1, 0).getShapeImpl(), 0, true, "Sales chart");
        SpreadsheetModel back = readBack(m);
        assertEquals("Sales chart", back.getSheetName(1));
        assertEquals("Sheet1!$B$1:$B$4", chart(back, 1, 0).getFcChart().getSeriesYValueFormula(1));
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
        int[][] visits = {{2, 1}, {5, 3}, {0, 0}, {2, 1}};
        for (int[] cell : visits) {
            assertNotNull(m.findNext("apple", 0));
            assertEquals(cell[0], m.getActiveRow());
            assertEquals(cell[1], m.getActiveCol());
        }
        assertNull(m.findNext("plum", 0));
        assertEquals(2, m.getActiveRow());
    }

    @Test
    void autoFillFromAList() throws Exception {
        SpreadsheetModel m = model();
        m.setAutoFillItems(m.getAutoFillItemsCount(), "Mon,Tue,Wed,Thu,Fri");
        m.setText(0, 1, "Mon");
        m.setText(1, 1, "Tue");
        m.checkSheet(0).autoFill(0, 1, 1, 1, 4, 1, 0);
        assertEquals("Wed", m.getText(2, 1));
        assertEquals("Thu", m.getText(3, 1));
        assertEquals("Fri", m.getText(4, 1));
        assertEquals("", m.getText(5, 1));
        m.setText(0, 3, "plum");
        assertThrows(LocalizedException.class, () -> m.checkSheet(0).autoFill(0, 3, 0, 3, 2, 3, 0));
        assertEquals("", m.getText(1, 3));
    }

    @Test
    void conditionalFormatRuleMadeByACaller() throws Exception {
        SpreadsheetModel m = model();
        double[] values = {2, 4, 7, 9, 1};
        for (int row = 0; row < values.length; row++)
            m.setNumber(row, 1, values[row]);
        ConditionalFormat rule = new ConditionalFormat(m.checkSheet(0));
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
        assertEquals(1, ((Worksheet) m.checkSheet(0)).getConditionalFormatInfoCount());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        for (SpreadsheetModel book : new SpreadsheetModel[] {m, back}) {
            assertTrue(book.getAppliedCellFormat(0, 3, 1).isFontBold());
            assertFalse(book.getAppliedCellFormat(0, 0, 1).isFontBold());
            assertFalse(book.getCellFormat(3, 1, 3, 1).isFontBold());
        }
    }
}
