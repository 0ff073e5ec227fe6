package pivot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import sheet.Book;
import sheet.CellPosition;
import sheet.CellRange2;
import sheet.SpreadsheetModel;
import sheet.WorkbookFacade;
import sheet.Worksheet;

import app.binary.CharBuffer;

/**
 * A pivot table built over a source range through the model that WorkBook starts, written to an
 * .xls file and read back: its cache, fields, items and view flags.
 */
class PivotRoundTripTest
{
    private static WorkbookFacade start() throws Exception
    {
        WorkbookFacade model = (WorkbookFacade)SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setAutoRecalc(false);
        return model;
    }

    @Test
    void pivotTableRoundTripsThroughAFile() throws Exception
    {
        WorkbookFacade model = start();
        model.setText(0, 0, 0, "Region");
        model.setText(0, 0, 1, "Amount");
        String[] regions = { "East", "West", "East" };
        for (int i = 0; i < regions.length; i++)
        {
            model.setText(0, i + 1, 0, regions[i]);
            model.setNumber(0, i + 1, 1, 10 * (i + 1));
        }
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        PivotRangeDefImpl def = new PivotRangeDefImpl(sheet, new CellPosition(0, 4), sheet, new CellRange2(0, 0, 3, 1));
        PivotTable table = model.getPivotRangeModel().applyPivotRangeDef(def);
        assertEquals(2, table.getFieldCount());
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        PivotTable2 built = PivotTable2.fromAPI(table);
        built.setName(new CharBuffer("Sales"));
        built.setWantRowGrandTotal(false);
        built.setWantColumnGrandTotal(true);
        built.setApplyFont(true);
        built.setDrillDownEnabled(true);
        built.setShowEmptyRows(true);
        built.setNullString(new CharBuffer("none"));
        built.validate();
        built.getField(0).getItem(1).setHiddenFlag(true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));

        // the cache: one field a source column, its items, a record a source row
        Book book = (Book)back.getBook();
        assertTrue(book.hasPivotGroup());
        assertEquals(1, book.getPivotGroupImpl().getCacheCount());
        DataCache cache = book.getPivotGroupImpl().getCacheImpl(0);
        assertEquals(2, cache.getCellCount());
        assertEquals(3, cache.getRowIndex());
        PivotItem region = cache.getCell(0), amount = cache.getCell(1);
        assertEquals("Region", region.getName().toString());
        assertEquals("Amount", amount.getName().toString());
        assertEquals(2, region.getItemCount());
        assertEquals("West", ((StringItem)region.getBaseRecordAt(1)).getText().toString());
        assertEquals("East", ((StringItem)region.getBaseRecordAt(2)).getText().toString());
        assertEquals(3, amount.getItemCount());
        assertEquals(30, amount.getBaseRecordAt(2).getDefaultValue());

        // the table: fields, areas, items and flags
        Worksheet read = (Worksheet)book.getSheet(0);
        assertEquals(1, read.getPivotRangeCount());
        PivotTable2 pt = read.getPivotRangeImpl(0);
        assertEquals("Sales", pt.getName().toString());
        assertFalse(pt.isWantRowGrandTotal());
        assertTrue(pt.isWantColumnGrandTotal());
        assertTrue(pt.isApplyFont());
        assertFalse(pt.isApplyBorder());
        assertTrue(pt.isDrillDownEnabled());
        assertTrue(pt.isShowEmptyRows());
        assertFalse(pt.isShowEmptyColumns());
        assertEquals("none", pt.getNullText().toString());
        PivotTable api = pt.getAPI();
        assertEquals(2, api.getFieldCount());
        PivotField4 rows = api.getField("Region");
        assertEquals(PivotTable.EArea.row, rows.getOrientation());
        assertEquals(2, rows.getItemCount());
        assertNotNull(rows.getItem("East"));
        assertFalse(pt.getField(0).getItem(0).isHiddenFlag());
        assertTrue(pt.getField(0).getItem(1).isHiddenFlag());
        assertEquals(1, api.getArea(PivotTable.EArea.data).getFieldCount());
        assertEquals("Amount", pt.getDataArea().getSummary(0).getSum().getName().toString());
    }
}
