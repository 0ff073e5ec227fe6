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
 * Pivot tables built over a source range through the model that WorkBook starts: the table
 * written to an .xls file and read back, the areas a field may go to, and the names of the
 * item criteria of its rules.
 */
class PivotTableTest
{
    private static WorkbookFacade start() throws Exception
    {
        WorkbookFacade model = (WorkbookFacade)SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setAutoRecalc(false);
        return model;
    }

    /** A table at G1 over the rows given, the first row the headers; a number is a number. */
    private static PivotTable build(WorkbookFacade model, Object[][] rows) throws Exception
    {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (rows[r][c] instanceof String)
                    model.setText(0, r, c, (String)rows[r][c]);
                else
                    model.setNumber(0, r, c, ((Number)rows[r][c]).doubleValue());
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        CellRange2 source = new CellRange2(0, 0, rows.length - 1, rows[0].length - 1);
        return model.getPivotRangeModel().applyPivotRangeDef(new PivotRangeDefImpl(sheet, new CellPosition(0, 6), sheet, source));
    }

    private static final Object[][] SALES = {
        { "Region", "Amount" }, { "East", 10 }, { "West", 20 }, { "East", 30 } };

    @Test
    void pivotTableRoundTripsThroughAFile() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = build(model, SALES);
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

    @Test
    void fieldGoesOnlyToTheAreasItIsAllowedIn() throws Exception
    {
        PivotTable table = build(start(), SALES);
        PivotFieldImpl region = PivotTable2.fromAPI(table).getField(0);
        region.setDragToColumn(false);
        PivotField4 field = table.getField("Region");
        assertTrue(field.canAddToArea(table.getArea(PivotTable.EArea.row)));
        assertFalse(field.canAddToArea(table.getArea(PivotTable.EArea.column)));
        assertTrue(field.canAddToArea(table.getArea(PivotTable.EArea.page)));
        assertTrue(field.canAddToArea(table.getArea(PivotTable.EArea.data)));
        assertThrows(PivotErrors2.class, () -> table.getArea(PivotTable.EArea.column).addField(field));
        assertEquals(0, table.getArea(PivotTable.EArea.column).getFieldCount());

        // a data field summarizes its source in the data area and goes nowhere else
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        PivotField4 sum = table.getArea(PivotTable.EArea.data).getField(0);
        assertTrue(sum.canAddToArea(table.getArea(PivotTable.EArea.data)));
        assertFalse(sum.canAddToArea(table.getArea(PivotTable.EArea.row)));
        assertFalse(sum.canAddToArea(table.getArea(PivotTable.EArea.column)));
        assertFalse(sum.canAddToArea(table.getArea(PivotTable.EArea.page)));
    }

    @Test
    void itemCriteriaNamesQuoteAndQualifyTheirItems() throws Exception
    {
        PivotTable table = build(start(), new Object[][] {
            { "Sales Region", "Zone" }, { "East", "East" }, { "West", "2nd" }, { "North Wind", "East" } });
        PivotTable2 pt = PivotTable2.fromAPI(table);
        pt.validate();
        PivotFieldImpl region = pt.getField(0), zone = pt.getField(1);
        DataItem rule = DataItem.createDataItemsRule(pt, false, false, false);

        // East is an item of both fields, so the field's name goes in front, quoted as it needs
        ItemCriteria regions = new ItemCriteria(rule, region, false);
        for (String name : new String[] { "East", "West", "North Wind" })
            regions.addItem(region.getItem(region.indexOfName(new CharBuffer(name))));
        assertEquals("'Sales Region'[East] West 'North Wind'", regions.getName(pt).toString());

        ItemCriteria zones = new ItemCriteria(rule, zone, false);
        zones.addItem(zone.getItem(zone.indexOfName(new CharBuffer("2nd"))));
        assertEquals("'2nd'", zones.getName(pt).toString());
    }
}
