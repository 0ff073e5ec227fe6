/*
 * Exercises pivot tables end to end through the WorkbookFacade model. Each test starts a model
 * without automatic recalculation, enters a small source table from column A, builds a table
 * placed at column G through the selection-and-definition path, and then moves fields into the
 * row, column, page and data areas. The assertions read the formatted text or numbers that the
 * layout writes into the sheet, so the expected grids are the source rows summed by hand. Many
 * tests also write the book to an in-memory stream and read it into a fresh model to check that
 * caches, tables, groupings, calculated items and settings come back. Others cover inserted rows
 * and columns, copied sheets and books, and refusals that must leave the table and the book's lock
 * as they were.
 */
package pivot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import sheet.Book;
import sheet.CellArea;
import sheet.CellRange2;
import sheet.SpreadsheetModel;
import sheet.WorkbookFacade;
import sheet.Worksheet;

import app.binary.CharBuffer;
import app.binary.LockGroup;
import app.binary.ReferenceException;

import compound.StorageFactory;
import resource.SeekableBuffer;
import resource.SeekableStream;

/**
 * Pivot tables built over a source range through the model that WorkBook starts: the layout of
 * the summaries into the cells, its refresh, the table written to an .xls file and read back, the
 * areas a field may go to, and the names of the item criteria of its rules.
 */
class PivotTableTest
{
    /**
     * Every test's model comes from here. Automatic recalculation is off, so the tests that read
     * GETPIVOTDATA results call recalc first. Pivot layouts are asserted right after the calls
     * that change them.
     */
    private static WorkbookFacade start() throws Exception
    {
        WorkbookFacade model = (WorkbookFacade)SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setAutoRecalc(false);
        return model;
    }

    /**
     * A table at column G of the row given over the rows given, the first row the headers; a
     * number is a number, null a blank cell. It is made as a caller makes it: select the data, get the definition,
     * set the place, apply.
     */
    private static PivotTable build(WorkbookFacade model, Object[][] rows, int row) throws Exception
    {
        // The column count comes from each row's own length, so a row may be shorter than the
        // headers. A String is entered as text; any other non-null value must be a Number and is
        // entered as its double. A null leaves the cell untouched, so it stays blank in a new
        // model.
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (rows[r][c] instanceof String)
                    model.setText(0, r, c, (String)rows[r][c]);
                else if (rows[r][c] != null)
                    model.setNumber(0, r, c, ((Number)rows[r][c]).doubleValue());
        // The selection runs from the header row through the last row and spans as many columns as
        // the header row has; for ORDERS that is A1:C7. The definition is fetched only after this,
        // in the order the javadoc gives for a caller.
        model.setSelection(0, 0, rows.length - 1, rows[0].length - 1);
        PivotRange pivots = model.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        // Column 6 is G, so byRegion(model, 2) places the table at G3. The page-field tests use
        // that to leave rows 0 and 1 free for the page field's name and item.
        def.setLocation(model.getBook().getSheet(0), row, 6);
        // The returned table has one field per header but no field in any area yet. Callers then
        // add fields one area at a time, and the assertions that follow those addField calls, with
        // no refresh in between, find the layout already written.
        return pivots.applyPivotRangeDef(def);
    }

    /** Checks the text of the cells from the row and column given, a row of texts a row; null skips a cell. */
    private static void assertCells(WorkbookFacade model, int row, int col, String[]... texts) throws Exception
    {
        // Rows and columns are zero-based offsets from the given corner. A null entry skips that
        // cell, while "" asserts the cell is empty; several tests use that to check that nothing
        // is left below a table that shrank. The message names the zero-based row and column.
        for (int r = 0; r < texts.length; r++)
            for (int c = 0; c < texts[r].length; c++)
                if (texts[r][c] != null)
                    assertEquals(texts[r][c], model.getFormattedText(0, row + r, col + c), "row " + (row + r) + ", column " + (col + c));
    }

    /**
     * Six records over three regions and two products: East has Pen 10 and 4 and Ink 30, West has
     * Pen 20 and Ink 7, and North has only Ink 5. The layouts list regions and products in this
     * first-seen order.
     */
    private static final Object[][] ORDERS = {
        { "Region", "Product", "Amount" }, { "East", "Pen", 10 }, { "West", "Pen", 20 }, { "East", "Ink", 30 },
        { "North", "Ink", 5 }, { "West", "Ink", 7 }, { "East", "Pen", 4 } };

    /** Region on rows, Product on columns and the sum of Amount, at G1. */
    private static PivotTable byRegionAndProduct(WorkbookFacade model) throws Exception
    {
        PivotTable table = build(model, ORDERS, 0);
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.column).addField(table.getField("Product"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        return table;
    }

    // Below the captions a region a row and a product a column, then the totals; null is a label
    // of the (blank) catalog.
    private static final String[][] BY_REGION_AND_PRODUCT = {
        { "Region", "Pen", "Ink", null }, { "East", "14", "30", "44" }, { "West", "20", "7", "27" },
        { "North", "", "5", "5" }, { null, "34", "42", "76" } };

    /**
     * Worked from ORDERS: East sums Pen 10+4=14 and Ink 30, 44 in all. West has Pen 20 and Ink 7
     * for 27. North has only Ink 5, which leaves its Pen cell empty. The total row adds Pen
     * 14+20=34 and Ink 30+7+5=42, 76 in all.
     */
    @Test
    void tableOverARangeLaysOutItsSummariesFromItsPlace() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegionAndProduct(model);
        // With Product on columns, the caption row carries the column field's name in H1. The grid
        // from G2 then takes five rows (header, three regions, total) and four columns (labels,
        // Pen, Ink, total).
        assertCells(model, 0, 6, new String[] { null, "Product" });
        assertCells(model, 1, 6, BY_REGION_AND_PRODUCT);
        // G1:J6 spans the caption row through the total row, across columns G to J. fromAPI
        // reaches the implementation object behind the API table, which has getBounds.
        assertEquals("G1:J6", PivotTable2.fromAPI(table).getBounds().toString());

        // A name the header row lacks is refused with the type eInvalidFieldName. The lambda holds
        // both getField and addField, so the refusal is caught whichever of the two raises it.
        PivotNameException refused = assertThrows(PivotNameException.class,
            () -> table.getArea(PivotTable.EArea.row).addField(table.getField("Quantity")));
        assertEquals(PivotNameException.eInvalidFieldName, refused.getType());
    }

    /**
     * West is hidden before the source changes. The North record then becomes South and East's Ink
     * 30 becomes 50, so the refresh must rebuild the items from the cells while West, which still
     * has records, keeps its hidden flag.
     */
    @Test
    void refreshFollowsTheSourceAndKeepsTheFlagsOfItemsThatStand() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegionAndProduct(model);
        table.getField("Region").getItem("West").setVisibility(false);
        // Sheet row 4 is the North, Ink, 5 record, and cell (3, 2) holds East's Ink amount of 30.
        model.setText(0, 4, 0, "South");
        model.setNumber(0, 3, 2, 50);
        table.refresh();
        assertFalse(table.getField("Region").getItem("West").isVisible());
        // No record names North after the edit, so the refresh drops that item and getItem returns
        // null.
        assertNull(table.getField("Region").getItem("North"));
        // After the refresh East shows Pen 14, Ink 50 and 64, and South shows Ink 5. Without the
        // hidden West, the totals are Pen 14, Ink 50+5=55 and 69. The table now has one region
        // line fewer, so the old total row must be blank.
        assertCells(model, 2, 6, new String[] { "East", "14", "50", "64" }, new String[] { "South", "", "5", "5" },
            new String[] { null, "14", "55", "69" }, new String[] { "", "", "", "" });
    }

    @Test
    void laidOutTableAndItsCellsSurviveTheFile() throws Exception
    {
        // The book is written into this byte buffer and read from its bytes into a second model
        // started the same way, so only the file carries the table over.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkbookFacade model = start();
        byRegionAndProduct(model);
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        // The model read back shows the same grid at G2, so the laid-out cells are written along
        // with the table.
        assertCells(back, 1, 6, BY_REGION_AND_PRODUCT);
        // Index 0 is the sheet's first table, here its only one.
        PivotTable2 table = ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0);
        assertEquals("G1:J6", table.getBounds().toString());
        // Four row lines and three column lines match the grid: three regions plus the total row,
        // and two products plus the total column.
        assertEquals(4, table.getRowArea().getCount());
        assertEquals(3, table.getColumnArea().getCount());

        // the table read back lays itself out anew on a refresh
        back.setNumber(0, 6, 2, 40);
        // Sheet row 6 held East's second Pen amount, 4. With 40 there, East's Pen becomes 10+40=50
        // and its total 50+30=80, so the table read back refreshes from its source range.
        table.getAPI().refresh();
        assertCells(back, 2, 6, new String[] { "East", "50", "30", "80" });
    }

    /**
     * Each case switches the Sum of Amount to another function. It then reads East's total at J3
     * (2, 9) and North's at J5 (4, 9), right after setSummaryFieldSettings and with no refresh.
     */
    @Test
    void dataFieldSummarizesItsValuesWithItsFunction() throws Exception
    {
        WorkbookFacade model = start();
        PivotField4 amount = byRegionAndProduct(model).getArea(PivotTable.EArea.data).getField(0);
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        // the function, East's total over 10, 30 and 4, and North's over 5 (null: #DIV/0!)
        Object[][] cases = {
            { DataFunctionSet.EFunctionType.eSum, 44.0, 5.0 }, { DataFunctionSet.EFunctionType.eCount, 3.0, 1.0 },
            { DataFunctionSet.EFunctionType.eAverage, 44 / 3.0, 5.0 }, { DataFunctionSet.EFunctionType.eMax, 30.0, 5.0 },
            { DataFunctionSet.EFunctionType.eMin, 4.0, 5.0 }, { DataFunctionSet.EFunctionType.eProduct, 1200.0, 5.0 },
            { DataFunctionSet.EFunctionType.eCountNums, 3.0, 1.0 }, { DataFunctionSet.EFunctionType.eStdDev, 13.613718571108091, null },
            { DataFunctionSet.EFunctionType.eStdDevp, 11.115554667022044, 0.0 }, { DataFunctionSet.EFunctionType.eVar, 185.33333333333334, null },
            { DataFunctionSet.EFunctionType.eVarp, 123.55555555555556, 0.0 } };
        // For East's 10, 30 and 4 the mean is 44/3 and the product 1200. The squared deviations
        // add up to 370.667: divided by n-1=2 that gives the sample variance 185.333, divided by
        // n=3 the population variance 123.556, and the standard deviations are their roots. North
        // has the single value 5, so the sample forms divide by zero, while the population forms
        // give 0.
        for (Object[] c : cases)
        {
            // The settings are fetched anew on each pass, changed and handed back; the change
            // reaches the cells through setSummaryFieldSettings.
            DataFieldSettings settings = amount.getSummaryFieldSettings();
            settings.setFunction((DataFunctionSet.EFunctionType)c[0]);
            amount.setSummaryFieldSettings(settings);
            assertEquals((Double)c[1], sheet.getCell(2, 9).getNumber(), 1e-9);
            // getError returns the cell's error code, and 2 is what the case comment above marks
            // as #DIV/0!.
            if (c[2] == null)
                assertEquals(2, sheet.getCell(4, 9).getError());
            else
                assertEquals((Double)c[2], sheet.getCell(4, 9).getNumber(), 1e-9);
        }
    }

    /**
     * A custom format "0.00" turns East's 44 at H3 into "44.00" and reads back unchanged from the
     * settings.
     */
    @Test
    void dataFieldTakesTheNumberFormatOfItsSettings() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegion(model, 0);
        PivotField4 amount = table.getArea(PivotTable.EArea.data).getField(0);
        DataFieldSettings settings = amount.getSummaryFieldSettings();
        settings.getNumberFormat().setCustomFormat("0.00");
        amount.setSummaryFieldSettings(settings);
        assertCells(model, 2, 6, new String[] { "East", "44.00" });
        assertEquals("0.00", amount.getSummaryFieldSettings().getNumberFormat().getCustomFormat());
        // the index the file keeps names the same format
        Summary summary = PivotTable2.fromAPI(table).getDataArea().getSummary(0);
        // assertSame needs the same object, not an equal one: the summary's format index has to
        // resolve through the book's value formats to the very format object the summary holds.
        assertSame(summary.getValueFormat(), ((Book)model.getBook()).getValueFormat(summary.getValueFormatIndex()));
    }

    /**
     * Two row fields nest Product inside Region. The outer field gets a subtotal line for each
     * region, and its label appears only on the region's first line.
     */
    @Test
    void outerRowFieldGetsSubtotalsAndAPageFieldFiltersTheRecords() throws Exception
    {
        WorkbookFacade model = start();
        // Built at row 2, so rows 0 and 1 stay free for the page field added later, and the first
        // region line lands at row 4.
        PivotTable table = build(model, ORDERS, 2);
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.row).addField(table.getField("Product"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        // Expected nesting: East's Pen 14 and Ink 30, then its subtotal 44. West follows with 20,
        // 7 and 27, then North with only Ink 5 and its subtotal 5, then the grand total 76.
        assertCells(model, 4, 6, new String[] { "East", "Pen", "14" }, new String[] { "", "Ink", "30" },
            new String[] { null, "", "44" }, new String[] { "West", "Pen", "20" }, new String[] { "", "Ink", "7" },
            new String[] { null, "", "27" }, new String[] { "North", "Ink", "5" }, new String[] { null, "", "5" },
            new String[] { null, "", "76" });

        // Adding Product to the page area takes it off the rows, as the single label column below
        // shows. setPage("Ink") then keeps only the Ink records.
        PivotField4 product = table.getField("Product");
        table.getArea(PivotTable.EArea.page).addField(product);
        product.setPage("Ink");
        // The page field's name and its chosen item sit in G1 and H1, two rows above the table's
        // place.
        assertCells(model, 0, 6, new String[] { "Product", "Ink" });
        // Only Ink counts now: East 30, West 7, North 5, total 42. The row after the total is
        // cleared because the table shrank by the subtotal lines.
        assertCells(model, 4, 6, new String[] { "East", "30" }, new String[] { "West", "7" },
            new String[] { "North", "5" }, new String[] { null, "42" }, new String[] { "", "" });
    }

    /** Region on rows and the sum of Amount, at column G of the row given. */
    private static PivotTable byRegion(WorkbookFacade model, int row) throws Exception
    {
        // With no column field the grid is two columns wide: labels in G and the sum in H. Built
        // at row 0, it takes rows 0 to 5 with East on row 2, as the insert test confirms.
        PivotTable table = build(model, ORDERS, row);
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        return table;
    }

    /**
     * Compares the zero-based row1, col1, row2, col2 of the table's bounds, so G1:H6 is 0, 6, 5,
     * 7.
     */
    private static void assertBounds(PivotTable table, int... bounds)
    {
        CellArea area = table.getBounds();
        assertArrayEquals(bounds, new int[] { area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2() });
    }

    @Test
    void tableAndItsSourceFollowTheCellsInsertedBeforeThem() throws Exception
    {
        // a row above both: the table, its source and the file follow
        WorkbookFacade model = start();
        // Before the insert the table spans 0, 6, 5, 7 and its source is A1:C7. Afterwards the
        // asserts find both one row lower, with bounds 1, 6, 6, 7.
        PivotTable table = byRegion(model, 0);
        model.insertRange(0, 0, 0, 0, (short)3);
        assertBounds(table, 1, 6, 6, 7);
        // The refresh reads the moved source: the totals stay 44, 27, 5 and 76. The lines shift
        // down by one, so Region is on row 2, East on row 3, and row 0 is empty.
        table.refresh();
        assertCells(model, 0, 6, new String[] { "", "" }, new String[] { null, "" }, new String[] { "Region", "" },
            new String[] { "East", "44" }, new String[] { null, "27" }, new String[] { null, "5" }, new String[] { null, "76" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        // The written file keeps the moved place, G2:H7.
        PivotTable2 read = ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0);
        assertEquals("G2:H7", read.getBounds().toString());
        // Sheet row 7 now holds East's second Pen amount, first 4. Setting it to 40 gives East
        // 10+30+40=80 on row 3 after the refresh of the table read back, so the source read back
        // is the moved one.
        back.setNumber(0, 7, 2, 40);
        read.getAPI().refresh();
        assertCells(back, 3, 6, new String[] { "East", "80" });

        // a row below both leaves it; cells inserted into the source's columns move its records
        // down; a column before both moves both, and the table leaves no cells behind
        model = start();
        table = byRegion(model, 0);
        // Row 10 lies below both the table, which ends on row 5, and the source, which ends on row
        // 6, so the bounds stay as they were.
        model.insertRange(10, 0, 10, 0, (short)3);
        assertBounds(table, 0, 6, 5, 7);
        // This insert covers only A1:C1. It pushes the source's records down a row within their
        // own columns, and the table in G and H stays on its rows.
        model.insertRange(0, 0, 0, 2, (short)2);
        // Row 7, column C now holds East's second Pen amount, first 4. With 1000 there, the
        // refresh gives East 10+30+1000=1040 and a grand total of 1040+27+5=1072, so the source
        // followed the shifted records.
        model.setNumber(0, 7, 2, 1000);
        table.refresh();
        assertCells(model, 2, 6, new String[] { "East", "1040" }, new String[] { null, "27" }, new String[] { null, "5" },
            new String[] { null, "1072" });
        // This insert at A1 moves the table one column right, to bounds 0, 7, 5, 8. After the
        // refresh, column G must be empty on every row the table used.
        model.insertRange(0, 0, 0, 0, (short)4);
        assertBounds(table, 0, 7, 5, 8);
        table.refresh();
        for (int r = 0; r <= 5; r++)
            assertEquals("", model.getFormattedText(0, r, 6));
        assertCells(model, 2, 7, new String[] { "East", "1040" });
    }

    @Test
    void sheetCopiedWithItsTableHasATableOfItsOwn() throws Exception
    {
        WorkbookFacade model = start();
        byRegion(model, 0);
        // copySheet(1) puts a copy of the first sheet at index 1 under a different name. The table
        // read from that sheet reports the new sheet as its own.
        model.copySheet(1);
        assertNotEquals(model.getSheetName(0), model.getSheetName(1));
        PivotTable2 copy = ((Worksheet)model.getBook().getSheet(1)).getPivotRangeImpl(0);
        assertSame(model.getBook().getSheet(1), copy.getSheet());
        // East's first Pen amount on sheet 0 becomes 100, and only the copy is refreshed: it shows
        // 100+30+4=134, so the copy's source reads the first sheet's cells. The original table
        // keeps its laid-out 44.
        model.setNumber(0, 1, 2, 100);
        copy.getAPI().refresh();
        assertEquals("134", model.getFormattedText(1, 2, 7));
        assertEquals("44", model.getFormattedText(0, 2, 7));

        // a book copied whole has the tables with caches and sources of its own, and both go
        // through the file
        WorkbookFacade other = start();
        // copyAll gives the other model its own book. Setting 1000 there makes its table
        // 1000+30+4=1034 after refresh. The first model still shows 44 until its own refresh
        // yields 134 from the earlier 100.
        other.copyAll(model);
        other.setNumber(0, 1, 2, 1000);
        ((Worksheet)other.getBook().getSheet(0)).getPivotRangeImpl(0).getAPI().refresh();
        assertEquals("1034", other.getFormattedText(0, 2, 7));
        assertEquals("44", model.getFormattedText(0, 2, 7));
        ((Worksheet)model.getBook().getSheet(0)).getPivotRangeImpl(0).getAPI().refresh();
        assertEquals("134", model.getFormattedText(0, 2, 7));
        // Both books are written and read back, and each of the two sheets in either book still
        // holds one table.
        for (WorkbookFacade written : new WorkbookFacade[] { model, other })
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.write(out, (short)11);
            WorkbookFacade back = start();
            back.read(new ByteArrayInputStream(out.toByteArray()));
            for (int i = 0; i < 2; i++)
                assertEquals(1, ((Worksheet)back.getBook().getSheet(i)).getPivotRangeCount());
        }
    }

    /**
     * Three records and two regions: East twice, with 10 and 30, and West once, with 20.
     */
    private static final Object[][] SALES = {
        { "Region", "Amount" }, { "East", 10 }, { "West", 20 }, { "East", 30 } };

    @Test
    void pivotTableRoundTripsThroughAFile() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = build(model, SALES, 0);
        // Two fields, one per header column, exist before any field is placed.
        assertEquals(2, table.getFieldCount());
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        // These settings are made on the implementation object before writing so that each can be
        // checked after the read: row grand total off, column grand total on, font applied,
        // drill-down enabled, empty rows shown, and the null string "none".
        PivotTable2 built = PivotTable2.fromAPI(table);
        built.setName(new CharBuffer("Sales"));
        built.setWantRowGrandTotal(false);
        built.setWantColumnGrandTotal(true);
        built.setApplyFont(true);
        built.setDrillDownEnabled(true);
        built.setShowEmptyRows(true);
        built.setNullString(new CharBuffer("none"));
        // validate runs before the item flags are touched. Item 1 of field 0 is the second Region
        // item, and its hidden flag must survive the file.
        built.validate();
        built.getField(0).getItem(1).setHiddenFlag(true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));

        // the cache: one field a source column, its items, a record a source row
        Book book = (Book)back.getBook();
        // The book read back has one pivot cache for the single source. Its fields follow the
        // source columns, and getRowIndex counts its three records.
        assertTrue(book.hasPivotGroup());
        assertEquals(1, book.getPivotGroupImpl().getCacheCount());
        DataCache cache = book.getPivotGroupImpl().getCacheImpl(0);
        assertEquals(2, cache.getCellCount());
        assertEquals(3, cache.getRowIndex());
        PivotItem region = cache.getCell(0), amount = cache.getCell(1);
        assertEquals("Region", region.getName().toString());
        assertEquals("Amount", amount.getName().toString());
        assertEquals(2, region.getItemCount());
        // Records keep the source order, so record 1 is West and record 2 is the second East,
        // while Region has only two distinct items. Amount has three distinct items, and record 2
        // carries 30.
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
        // Flags that were never set read back false: no border applied and no empty columns shown.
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
        // Only the second Region item comes back with the hidden flag that was set before the
        // write.
        assertFalse(pt.getField(0).getItem(0).isHiddenFlag());
        assertTrue(pt.getField(0).getItem(1).isHiddenFlag());
        assertEquals(1, api.getArea(PivotTable.EArea.data).getFieldCount());
        // The single summary in the data area sums the Amount field.
        assertEquals("Amount", pt.getDataArea().getSummary(0).getSum().getName().toString());
    }

    @Test
    void fieldGoesOnlyToTheAreasItIsAllowedIn() throws Exception
    {
        PivotTable table = build(start(), SALES, 0);
        PivotFieldImpl region = PivotTable2.fromAPI(table).getField(0);
        // setDragToColumn(false) on the implementation field shows through the API: only the
        // column area becomes unavailable to Region, and addField there throws without adding it.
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
        // Once Amount is in the data area, field 0 of that area is its summary. That summary may
        // stand in the data area and in no other area.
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
            { "Sales Region", "Zone" }, { "East", "East" }, { "West", "2nd" }, { "North Wind", "East" } }, 0);
        PivotTable2 pt = PivotTable2.fromAPI(table);
        pt.validate();
        PivotFieldImpl region = pt.getField(0), zone = pt.getField(1);
        DataItem rule = DataItem.createDataItemsRule(pt, false, false, false);

        // East is an item of both fields, so the field's name goes in front, quoted as it needs
        ItemCriteria regions = new ItemCriteria(rule, region, false);
        // Items are looked up by name through indexOfName and added in the order East, West, North
        // Wind, which is the order of the expected name.
        for (String name : new String[] { "East", "West", "North Wind" })
            regions.addItem(region.getItem(region.indexOfName(new CharBuffer(name))));
        // Only East, which is also a Zone item, is prefixed with its field's name in brackets. The
        // names with a space, Sales Region and North Wind, are in single quotes, and West stays
        // bare.
        assertEquals("'Sales Region'[East] West 'North Wind'", regions.getName(pt).toString());

        ItemCriteria zones = new ItemCriteria(rule, zone, false);
        zones.addItem(zone.getItem(zone.indexOfName(new CharBuffer("2nd"))));
        // 2nd is an item of Zone only, so it gets no field prefix, yet it comes out in quotes
        // although it has no space.
        assertEquals("'2nd'", zones.getName(pt).toString());
    }

    // Sales by region, product and day, A1:D11; Day is a date.
    private static final String[] SALES_BY_DAY = {
        "Region,Product,Amount,Day", "East,Pen,12,2024-01-05", "West,Pen,25,2024-01-20", "East,Ink,31,2024-02-03",
        "North,Ink,8,2024-02-14", "West,Ink,17,2024-02-28", "East,Pen,4,2024-03-10", "North,Pen,22,2024-03-15",
        "West,Pen,9,2025-01-08", "East,Ink,40,2025-02-11", "North,Ink,15,2025-03-02" };

    /** Region on rows, Product on columns and the sum of Amount at G1, over SALES_BY_DAY entered as a user types it. */
    private static PivotTable salesByDay(WorkbookFacade model) throws Exception
    {
        // Each line is split on commas and typed in through setEntry, which reads the text as a
        // user's entry. The Amount column becomes numbers and the Day column dates, as
        // dateColumnGivesDateItems shows.
        for (int r = 0; r < SALES_BY_DAY.length; r++)
        {
            String[] cells = SALES_BY_DAY[r].split(",");
            for (int c = 0; c < cells.length; c++)
                model.setEntry(r, c, cells[c]);
        }
        // A1:D11 covers the header and ten records, and the table's fields follow the four
        // headers.
        model.setSelection(0, 0, 10, 3);
        PivotRange pivots = model.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        def.setLocation(model.getBook().getSheet(0), 0, 6);
        PivotTable table = pivots.applyPivotRangeDef(def);
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.column).addField(table.getField("Product"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        return table;
    }

    /**
     * Worked from SALES_BY_DAY: East has Pen 12+4=16 and Ink 31+40=71, total 87. West has Pen
     * 25+9=34 and Ink 17, total 51. North has Pen 22 and Ink 8+15=23, total 45. The columns total
     * Pen 72 and Ink 111, 183 in all.
     */
    @Test
    void calculatedItemSummarizesTheItemsItNamesUntilDeleted() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = salesByDay(model);
        PivotField4 region = table.getField("Region");
        region.checkCanAddCalculatedItem();
        // East+West adds the two regions cell by cell: Pen 16+34=50, Ink 71+17=88, 138 in all. It
        // becomes a fourth row line after North and counts once on the field and once among the
        // table's formulas.
        region.addCalculatedItem("EastWest", "East+West");
        assertEquals(1, region.getCalculatedItemCount());
        assertEquals(1, table.getFormulaCount());
        assertCells(model, 2, 6, new String[] { "East", "16", "71", "87" }, new String[] { "West", "34", "17", "51" },
            new String[] { "North", "22", "23", "45" }, new String[] { "EastWest", "50", "88", "138" });

        region.deleteCalculatedItem("EastWest");
        assertEquals(0, region.getCalculatedItemCount());
        // After the deletion the total row returns to row 5 with 72, 111 and 183. Row 6, where the
        // total stood while EastWest was shown, is blank again.
        assertCells(model, 5, 6, new String[] { null, "72", "111", "183" }, new String[] { "", "", "", "" });
    }

    @Test
    void calculatedItemAndItsFormulaReadBackFromTheFile() throws Exception
    {
        WorkbookFacade model = start();
        // Only the calculated item is added before the write. After the read, refresh recomputes
        // EastWest from its formula at row 5 and gets the same 50, 88 and 138.
        salesByDay(model).getField("Region").addCalculatedItem("EastWest", "East+West");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        PivotTable table = ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0).getAPI();
        assertEquals(1, table.getField("Region").getCalculatedItemCount());
        // laid out anew from the formula read back
        table.refresh();
        assertCells(back, 5, 6, new String[] { "EastWest", "50", "88", "138" });
    }

    @Test
    void numbersGroupIntoRangesAndDatesIntoMonthsUntilUngrouped() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = salesByDay(model);
        // Region and the Sum of Amount are hidden so that the rows can take Amount itself while a
        // new Sum of Amount summarizes it. Product stays on columns, so the sums are read from the
        // total column J.
        table.getField("Region").hide();
        table.getArea(PivotTable.EArea.data).getField(0).hide();
        table.getArea(PivotTable.EArea.row).addField(table.getField("Amount"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        PivotField4 amount = table.getField("Amount");
        // The definition asks for ranges from 0 to 49 in steps of 10, giving the five labels 0-9
        // to 40-49. Their sums are 8+4+9=21, 12+17+15=44, 25+22=47, 31 and 40, 183 together.
        RangeSpinner ranges = amount.createFieldGroupDef();
        ranges.setInitialValue(0);
        ranges.setFinalValue(49);
        ranges.setIncrement(10);
        amount.applyFieldGroupDef(ranges);
        assertCells(model, 2, 6, new String[] { "0-9", null, null, "21" }, new String[] { "10-19", null, null, "44" },
            new String[] { "20-29", null, null, "47" }, new String[] { "30-39", null, null, "31" },
            new String[] { "40-49", null, null, "40" }, new String[] { null, null, null, "183" });
        // Ungrouping restores the ten distinct amounts as items.
        amount.ungroup();
        assertEquals(10, amount.getItemCount());

        amount.hide();
        PivotField4 day = table.getField("Day");
        table.getArea(PivotTable.EArea.row).addField(day);
        // For a date field the definition comes back as a date type with months enabled, and it is
        // applied unchanged. Months merge across years: Jan has 12+25+9=46, Feb 31+8+17+40=96 and
        // Mar 4+22+15=41.
        RangeSpinner months = day.createFieldGroupDef();
        assertEquals(RangeSpinner.EType.eDate, months.getType());
        assertTrue(months.isDateTypeEnabled(RangeSpinner.EDateType.eMonths));
        day.applyFieldGroupDef(months);
        String[][] byMonth = { { "Jan", null, null, "46" }, { "Feb", null, null, "96" }, { "Mar", null, null, "41" } };
        assertCells(model, 2, 6, byMonth);
        // the groups are written as the file numbers them and read back
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The month grouping must come through the file, since the read-back grid matches.
        // Ungrouping the original field then brings back its ten distinct days.
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertCells(back, 2, 6, byMonth);
        day.ungroup();
        assertEquals(10, day.getItemCount());
    }

    @Test
    void dateColumnGivesDateItems() throws Exception
    {
        // setEntry turned "2024-01-05" into a date, and the first Day item is named in
        // month/day/year form.
        assertEquals("1/5/2024", salesByDay(start()).getField("Day").getItem(0).getName());
    }

    @Test
    void itemHiddenThroughTheFieldSettingsLeavesTheTotal() throws Exception
    {
        WorkbookFacade model = start();
        PivotField4 region = salesByDay(model).getField("Region");
        // The settings list the items in source order, so North is at index 2. Hiding it and
        // applying the settings removes its line, and the total row moves up to row 4 with East
        // and West only: Pen 16+34=50, Ink 71+17=88, 138 in all.
        PivotFieldItems settings = region.getDataFieldSettings();
        assertEquals("North", settings.getItems()[2]);
        settings.setVisibility(2, false);
        region.setDataFieldSettings(settings);
        assertCells(model, 4, 6, new String[] { null, "50", "88", "138" });
    }

    @Test
    void itemMovesToThePositionGiven() throws Exception
    {
        WorkbookFacade model = start();
        // Position 0 moves North ahead of East and West, which keep their order.
        salesByDay(model).getField("Region").getItem("North").setPosition(0);
        assertCells(model, 2, 6, new String[] { "North" }, new String[] { "East" }, new String[] { "West" });
    }

    @Test
    void pageFieldListsItsItemsAndOtherFieldsHaveNoPage() throws Exception
    {
        PivotTable table = salesByDay(start());
        PivotField4 product = table.getField("Product");
        table.getArea(PivotTable.EArea.page).addField(product);
        product.setPage("Pen");
        assertEquals("Pen", product.getPageItems()[0].getName());
        // Region is on rows, not in the page area, so setPage on it is refused with the type
        // eFieldNotInPageArea.
        PivotErrors refused = assertThrows(PivotErrors.class, () -> table.getField("Region").setPage("East"));
        assertEquals(PivotErrors.eFieldNotInPageArea, refused.getType());
    }

    @Test
    void getPivotDataGivesTheBodyCellOfTheItemsNamed() throws Exception
    {
        WorkbookFacade model = start();
        salesByDay(model);
        // The first two formulas ask for East's total 87 and East's Ink 71. The third names only a
        // table cell, H4, and no item, and gets the grand total 183. The fourth is the short form
        // with the item in its text, 87 again. The fifth names a region the table lacks.
        String[] formulas = { "GETPIVOTDATA(\"Amount\",$G$1,\"Region\",\"East\")", "GETPIVOTDATA(\"Amount\",$G$1,\"Region\",\"East\",\"Product\",\"Ink\")",
            "GETPIVOTDATA(\"Amount\",$H$4)", "GETPIVOTDATA($G$1,\"East\")", "GETPIVOTDATA(\"Amount\",$G$1,\"Region\",\"South\")" };
        // The formulas go to rows 20 to 24 of column A, below the table. They need the explicit
        // recalc because start turns automatic recalculation off.
        for (int i = 0; i < formulas.length; i++)
            model.setFormula(0, 20 + i, 0, formulas[i]);
        model.recalc();
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        double[] values = { 87, 71, 183, 87 };
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], sheet.getCell(20 + i, 0).getNumber(), formulas[i]);
        // The South lookup leaves an error in its cell, code 4, instead of a number.
        assertEquals(4, sheet.getCell(24, 0).getError());
    }

    @Test
    void calculatedFieldSummarizesItsFormulaUntilDeleted() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = salesByDay(model);
        // The Sum of Amount is hidden, so the calculated field is the only data field. Its values
        // double the region totals: 2×87=174, 2×51=102, 2×45=90 and 2×183=366.
        table.getArea(PivotTable.EArea.data).getField(0).hide();
        table.addCalculatedField("Double", "Amount*2");
        table.getArea(PivotTable.EArea.data).addField(table.getField("Double"));
        assertCells(model, 2, 6, new String[] { "East", null, null, "174" }, new String[] { "West", null, null, "102" },
            new String[] { "North", null, null, "90" }, new String[] { null, null, null, "366" });
        assertEquals(4, table.getFieldCount());
        assertEquals("Amount*2", table.getField("Double").getFormula());
        // listFormulas returns a sheet that lists the calculated field, with the name in A1 and
        // the formula, with a leading equals sign, in B1.
        int list = ((Worksheet)table.listFormulas()).getSheetNumber();
        assertEquals("Double", model.getText(list, 0, 0));
        assertEquals("=Amount*2", model.getText(list, 0, 1));

        // Deleting the calculated field also removes its data field, so after the refresh the East
        // line carries no values.
        table.deleteCalculatedField("Double");
        assertEquals(0, table.getArea(PivotTable.EArea.data).getFieldCount());
        table.refresh();
        assertCells(model, 2, 6, new String[] { "East", "", "", "" });
    }

    @Test
    void percentOfTotalGivesEachValueAsAShareOfTheTotal() throws Exception
    {
        WorkbookFacade model = start();
        PivotField4 amount = salesByDay(model).getArea(PivotTable.EArea.data).getField(0);
        DataFieldSettings settings = amount.getSummaryFieldSettings();
        settings.setCalculation(DataFieldSettings.ECalculationType.ePercentOfTotal);
        amount.setSummaryFieldSettings(settings);
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        // Percent of total divides each cell by the grand total 183: East's total gives 87/183,
        // the Pen column total at H6 gives 72/183, and the grand total itself gives 1.
        assertEquals(87 / 183.0, sheet.getCell(2, 9).getNumber(), 1e-9);
        assertEquals(72 / 183.0, sheet.getCell(5, 7).getNumber(), 1e-9);
        assertEquals(1, sheet.getCell(5, 9).getNumber(), 1e-9);
    }

    @Test
    void dataFieldShowsItsValuesAsItsCalculationAndTheFileKeepsIt() throws Exception
    {
        WorkbookFacade model = start();
        PivotField4 amount = salesByDay(model).getArea(PivotTable.EArea.data).getField(0);
        // the calculation, its base field and item, then cells as row, column, value; East, West,
        // North and the total are rows 2 to 5, Pen, Ink and the total columns 7 to 9
        Object[][] cases = {
            { 5, null, null, new double[] { 2, 7, 16 / 87.0, 3, 8, 17 / 51.0, 5, 7, 72 / 183.0, 2, 9, 1 } },
            { 6, null, null, new double[] { 2, 7, 16 / 72.0, 4, 8, 23 / 111.0, 2, 9, 87 / 183.0 } },
            { 8, null, null, new double[] { 2, 7, 16 * 183 / (87 * 72.0), 3, 8, 17 * 183 / (51 * 111.0) } },
            { 4, "Region", null, new double[] { 2, 7, 16, 3, 7, 50, 4, 7, 72, 2, 8, 71, 3, 8, 88, 4, 8, 111 } },
            { 1, "Product", "Pen", new double[] { 2, 8, 55, 3, 8, -17, 4, 8, 1 } },
            { 2, "Region", "East", new double[] { 3, 7, 34 / 16.0, 4, 8, 23 / 71.0, 2, 7, 1 } },
            { 3, "Region", "East", new double[] { 3, 7, 18 / 16.0, 4, 8, -48 / 71.0 } },
            { 5, null, null, new double[] { 2, 7, 16 / 87.0 } } };
        // Worked from the SALES_BY_DAY sums. Calculation 5 divides by the row total (East's Pen
        // 16/87), and 6 by the column total (16/72). Calculation 8 gives cell × grand total / (row
        // total × column total), so 16×183/(87×72). Calculation 4 over Region runs a total down
        // the regions: Pen 16, then 16+34=50, then 50+22=72.
        for (Object[] c : cases)
        {
            DataFieldSettings settings = amount.getSummaryFieldSettings();
            // The case's first entry indexes s_calculations, and the base field and item are set
            // only when the case gives them. Against Pen, calculation 1 gives Ink minus Pen:
            // 71−16=55, 17−34=−17, 23−22=1. Against East, 2 gives the ratio (West's 34/16, East's
            // own 1), and 3 the relative change: (34−16)/16 and (23−71)/71. The last case sets 5
            // again, and the table is written with it.
            settings.setCalculation(DataFieldSettings.s_calculations[(Integer)c[0]]);
            if (c[1] != null)
                settings.setCurrentBaseField((String)c[1]);
            if (c[2] != null)
                settings.setCurrentBaseItem((String)c[2]);
            amount.setSummaryFieldSettings(settings);
            double[] cells = (double[])c[3];
            for (int i = 0; i < cells.length; i += 3)
                assertEquals(cells[i + 2], ((Worksheet)model.getBook().getSheet(0)).getCell((int)cells[i], (int)cells[i + 1]).getNumber(), 1e-9, "calculation " + c[0]);
        }
        // The base item is checked against the base field's items. Region has no South, so setting
        // it throws PivotSubtotalException.
        DataFieldSettings settings = amount.getSummaryFieldSettings();
        settings.setCurrentBaseField("Region");
        assertThrows(PivotSubtotalException.class, () -> settings.setCurrentBaseItem("South"));

        // the table read back shows % of row, and so does its refresh
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        // The table read back and refreshed keeps calculation 5: West's Ink 17 over West's total
        // 51, at I4.
        back.read(new ByteArrayInputStream(out.toByteArray()));
        ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0).getAPI().refresh();
        assertEquals(17 / 51.0, ((Worksheet)back.getBook().getSheet(0)).getCell(3, 8).getNumber(), 1e-9);
    }

    @Test
    void autoFormatReadsBackAndTheBoundsAreTheTablesCells() throws Exception
    {
        PivotTable table = salesByDay(start());
        // The chosen auto-format reads back as the same constant, and the bounds are still the
        // grid's own cells, rows 0 to 5 and columns G to J.
        table.setAutoFormat(PivotTable.EAutoFormat.eReport2);
        assertSame(PivotTable.EAutoFormat.eReport2, table.getAutoFormat());
        CellArea bounds = table.getBounds();
        assertArrayEquals(new int[] { 0, 6, 5, 9 }, new int[] { bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2() });
    }

    /**
     * Units has two blanks, North's Coffee 45 and South's Tea 7, and counting Units skips both.
     */
    private static final Object[][] UNITS = {
        { "Region", "Product", "Amount", "Units" }, { "North", "Tea", 30, 3 }, { "South", "Tea", 12, 1 },
        { "North", "Coffee", 45, null }, { "East", "Coffee", 20, 2 }, { "South", "Coffee", 18, 2 }, { "North", "Tea", 10, 1 },
        { "East", "Tea", 25, 5 }, { "South", "Tea", 7, null }, { "East", "Coffee", 33, 3 }, { "North", "Coffee", 5, 1 } };

    /** Region on rows, the sum of Amount and the count of Units, at G1. */
    private static PivotTable twoDataFields(WorkbookFacade model) throws Exception
    {
        // Worked per region, in source order: North has Amount 30+45+10+5=90 and three Units
        // entries. South has 12+18+7=37 with two, and East 20+25+33=78 with three. The totals are
        // 205 and 8.
        PivotTable table = build(model, UNITS, 0);
        table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Amount"));
        table.getArea(PivotTable.EArea.data).addField(table.getField("Units"));
        // The second data field is index 1 of the data area, and its function is switched to a
        // count.
        PivotField4 units = table.getArea(PivotTable.EArea.data).getField(1);
        DataFieldSettings settings = units.getSummaryFieldSettings();
        settings.setFunction(DataFunctionSet.EFunctionType.eCount);
        units.setSummaryFieldSettings(settings);
        return table;
    }

    @Test
    void secondDataFieldPutsTheValuesFieldLastInTheRowsUntilOneIsLeft() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = twoDataFields(model);
        // With two data fields the Units summary is still found by name, giving North's count of
        // 3.
        model.setFormula(0, 20, 0, "GETPIVOTDATA(\"Units\",$G$1,\"Region\",\"North\")");
        model.recalc();
        assertEquals(3, ((Worksheet)model.getBook().getSheet(0)).getCell(20, 0).getNumber());
        // The second data field puts the values field in the row area as a second row field. Each
        // region then takes two lines, its sum and then its count, in column I, followed by the
        // totals 205 and 8.
        assertEquals(2, table.getArea(PivotTable.EArea.row).getFieldCount());
        assertCells(model, 2, 6, new String[] { "North", null, "90" }, new String[] { "", null, "3" }, new String[] { "South", null, "37" },
            new String[] { "", null, "2" }, new String[] { "East", null, "78" }, new String[] { "", null, "3" },
            new String[] { null, null, "205" }, new String[] { null, null, "8" });

        // Hiding the count leaves one data field. The values field leaves the rows, the layout
        // falls back to one line per region in column H, and the row after the total is cleared.
        table.getArea(PivotTable.EArea.data).getField(1).hide();
        assertEquals(1, table.getArea(PivotTable.EArea.row).getFieldCount());
        assertCells(model, 2, 6, new String[] { "North", "90" }, new String[] { "South", "37" }, new String[] { "East", "78" },
            new String[] { null, "205" }, new String[] { "", "" });
    }

    @Test
    void fieldWhoseOnlyInnerFieldIsTheValuesFieldHasNoSubtotals() throws Exception
    {
        // Region and the values field on rows, Product on columns
        WorkbookFacade model = start();
        PivotTable table = twoDataFields(model);
        // Product on columns gives North Tea 30+10=40 and Coffee 45+5=50, with counts 2 and 1.
        // South has 19 and 18 with 1 and 1, and East 25 and 53 with 1 and 2. The totals are Tea 84
        // and Coffee 121, counts 4 and 4. No Region subtotal lines appear, and the row after the
        // totals is blank.
        table.getArea(PivotTable.EArea.column).addField(table.getField("Product"));
        assertCells(model, 2, 8, new String[] { "40", "50", "90" }, new String[] { "2", "1", "3" }, new String[] { "19", "18", "37" },
            new String[] { "1", "1", "2" }, new String[] { "25", "53", "78" }, new String[] { "1", "2", "3" },
            new String[] { "84", "121", "205" }, new String[] { "4", "4", "8" }, new String[] { "", "", "" });

        // Product and the values field on columns
        model = start();
        table = twoDataFields(model);
        table.getArea(PivotTable.EArea.column).addField(table.getField("Product"));
        // Moving the values field to the column area places it inside Product. Each product gets a
        // sum column and a count column, the totals a pair at the end, and each region one line
        // starting at row 3.
        table.getArea(PivotTable.EArea.column).addField(table.getDataField());
        assertCells(model, 3, 7, new String[] { "40", "2", "50", "1", "90", "3", "" }, new String[] { "19", "1", "18", "1", "37", "2", "" },
            new String[] { "25", "1", "53", "2", "78", "3", "" }, new String[] { "84", "4", "121", "4", "205", "8", "" });
    }

    /**
     * Reads an unsigned little-endian 16-bit word, low byte first. Masking each byte with 0xFF
     * keeps a negative byte from spreading sign bits, so the bytes B0 00 give 0xB0.
     */
    private static int word(byte[] b, int at)
    {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    @Test
    void fileSaysWhereTheValuesFieldStands() throws Exception
    {
        // Pass 0 leaves the values field on rows, and pass 1 moves it to the columns after
        // Product. The file and the model read back must agree in both.
        for (int columns = 0; columns < 2; columns++)
        {
            WorkbookFacade model = start();
            PivotTable table = twoDataFields(model);
            table.getArea(PivotTable.EArea.column).addField(table.getField("Product"));
            if (columns == 1)
                table.getArea(PivotTable.EArea.column).addField(table.getDataField());
            model.setFormula(0, 20, 0, "GETPIVOTDATA(\"Units\",$G$1,\"Region\",\"North\")");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            model.write(out, (short)11);

            // SXVIEW gives the values field's axis (1 rows, 2 columns) and its place there
            SeekableStream in = StorageFactory.openStorage(new SeekableBuffer(out.toByteArray()), 16).openStream("Workbook", 16);
            // The whole Workbook stream of the compound file is read into memory. Its length is
            // cast to int, which holds for books this small.
            byte[] stream = new byte[(int)in.length()];
            in.read(stream, 0, stream.length);
            in.release();
            // Each record is a 2-byte type and a 2-byte length, then its body, so the next record
            // starts 4 + length bytes on. The walk stops at the first record of type 0xB0; if none
            // existed, the reads would pass the array's end and throw.
            int view = 0;
            while (word(stream, view) != 0xB0)
                view += 4 + word(stream, view + 2);
            // Adding 4 skips the record header, so body offsets 18 and 20 are read. The axis is 1
            // on pass 0 and 2 on pass 1, and the place is 1 on both passes.
            assertEquals(1 + columns, word(stream, view + 4 + 18));
            assertEquals(1, word(stream, view + 4 + 20));

            WorkbookFacade back = start();
            back.read(new ByteArrayInputStream(out.toByteArray()));
            PivotTable2 read = ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0);
            // Read back, the row area holds two fields on pass 0 (Region and the values field) and
            // one on pass 1, and the column area the reverse.
            assertEquals(2 - columns, read.getRowArea().getFieldCount2());
            assertEquals(1 + columns, read.getColumnArea().getFieldCount2());
            // Every cell in G1:N12 must read the same text in both models.
            for (int r = 0; r < 12; r++)
                for (int c = 6; c < 14; c++)
                    assertEquals(model.getFormattedText(0, r, c), back.getFormattedText(0, r, c));
            // After a recalc, the GETPIVOTDATA formula in the book read back still finds North's
            // count of 3.
            back.recalc();
            assertEquals(3, ((Worksheet)back.getBook().getSheet(0)).getCell(20, 0).getNumber());
        }
    }

    @Test
    void valuesFieldIsNamedByTheCatalogAndThenByTheFile() throws Exception
    {
        WorkbookFacade model = start();
        PivotField4 values = twoDataFields(model).getDataField();
        // The values field starts with an empty name. The name set here is written and comes back
        // on the read table's values field.
        assertEquals("", values.getName());
        values.setName("Values");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Values", ((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0).getAPI().getDataField().getName());
    }

    @Test
    void valuesFieldIsRefusedInThePageArea() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = twoDataFields(model);
        AnchorSet page = table.getArea(PivotTable.EArea.page);
        // The page area refuses the values field twice: canAddToArea says no, and addField throws
        // and leaves the page empty. Writing the book afterwards must still succeed.
        assertFalse(table.getDataField().canAddToArea(page));
        assertThrows(PivotErrors2.class, () -> page.addField(table.getDataField()));
        assertEquals(0, page.getFieldCount());
        model.write(new ByteArrayOutputStream(), (short)11);
    }

    /** The data field that the cell info of the cell names, and the first item it names. */
    private static String cellInfo(PivotTable table, int row, int col)
    {
        // The builder name source is set to one zero-based cell and then reports the summary's
        // name and the first item's text for that cell.
        PivotCellInfoSource info = PivotTable2.fromAPI(table).getBuilderNameSource();
        info.init(row, col);
        return info.getSummaryName() + " " + info.getItemValue(0).m_text;
    }

    @Test
    void cellInfoNamesTheDataFieldOfItsCell() throws Exception
    {
        PivotTable table = twoDataFields(start());
        table.getArea(PivotTable.EArea.data).getField(0).setName("Sum of Amount");
        table.getArea(PivotTable.EArea.data).getField(1).setName("Count of Units");
        // North's count, with the values field on rows and then on columns
        assertEquals("Count of Units North", cellInfo(table, 3, 8));
        table.getArea(PivotTable.EArea.column).addField(table.getDataField());
        assertEquals("Count of Units North", cellInfo(table, 2, 8));
        // one data field: its source field
        table.getArea(PivotTable.EArea.data).getField(1).hide();
        // With one data field left, the cell info gives the source field's name, Amount, not the
        // custom name.
        assertEquals("Amount North", cellInfo(table, 2, 7));
    }

    /** The row and column of the drop-down of the table's first page field. */
    private static int[] dropDown(PivotTable2 table)
    {
        // The page field's drop-down shape is anchored to a cell range, and its zero-based
        // top-left cell is returned.
        CellRange2 anchor = (CellRange2)table.getPageArea().getFieldAt(0).getShape().getClientAnchorReadOnly();
        return new int[] { anchor.getRow1(), anchor.getCol1() };
    }

    @Test
    void pageFieldMovesWithItsTable() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegion(model, 2);
        table.getArea(PivotTable.EArea.page).addField(table.getField("Product"));
        // With the table placed at row 2, its page field's drop-down sits at H1, row 0 column 7.
        assertArrayEquals(new int[] { 0, 7 }, dropDown(PivotTable2.fromAPI(table)));
        // After a row is inserted at the top, the drop-down moves to H2. G2, the page field's
        // cell, now belongs to the table, and G1 belongs to none.
        model.insertRange(0, 0, 0, 0, (short)3);
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        assertArrayEquals(new int[] { 1, 7 }, dropDown(PivotTable2.fromAPI(table)));
        assertSame(PivotTable2.fromAPI(table), sheet.getPivotRange(new CellRange2(1, 6, 1, 6)));
        assertNull(sheet.getPivotRange(new CellRange2(0, 6, 0, 6)));
        // Typing an item name into the page cell H2 through setEntry makes that item the page.
        model.setEntry(1, 7, "Ink");
        assertEquals("Ink", table.getField("Product").getPage().getName());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        // The file keeps the moved drop-down position.
        assertArrayEquals(new int[] { 1, 7 }, dropDown(((Worksheet)back.getBook().getSheet(0)).getPivotRangeImpl(0)));
    }

    @Test
    void pageItemTypedIntoItsCellLaysTheTableOut() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegion(model, 2);
        table.getArea(PivotTable.EArea.page).addField(table.getField("Product"));
        // no such item: refused, and the table stays
        assertThrows(PivotErrors.class, () -> model.setText(0, 0, 7, "Paper"));
        assertCells(model, 4, 6, new String[] { "East", "44" });
        // Typing Ink instead sets the page, and the layout shrinks to the Ink values 30, 7, 5 and
        // 42.
        model.setText(0, 0, 7, "Ink");
        assertCells(model, 0, 6, new String[] { "Product", "Ink" });
        assertCells(model, 4, 6, new String[] { "East", "30" }, new String[] { "West", "7" }, new String[] { "North", "5" },
            new String[] { null, "42" });
    }

    @Test
    void pageFieldCellsMoveWithTheTableOverARowInsertedBetween() throws Exception
    {
        WorkbookFacade model = start();
        PivotTable table = byRegion(model, 2);
        table.getArea(PivotTable.EArea.page).addField(table.getField("Product"));
        table.getField("Product").setPage("Ink");
        // The inserted row falls between the page row and the table's place. The page cells and
        // the drop-down still move down with the table and leave row 0 blank, and they stay in
        // place after a refresh and through the file.
        model.insertRange(1, 0, 1, 0, (short)3);
        String[][] moved = { { "", "" }, { "Product", "Ink" } };
        assertCells(model, 0, 6, moved);
        assertArrayEquals(new int[] { 1, 7 }, dropDown(PivotTable2.fromAPI(table)));
        table.refresh();
        assertCells(model, 0, 6, moved);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short)11);
        WorkbookFacade back = start();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertCells(back, 0, 6, moved);
    }

    @Test
    void rowOrColumnThroughATablesBodyIsRefused() throws Exception
    {
        WorkbookFacade model = start();
        // The table at row 9 spans rows 9 to 14 and columns G and H, so sheet row 12 lies in its
        // body and column H is its value column.
        PivotTable table = byRegion(model, 9);
        // a row inserted and one deleted at row 13, and a column inserted at H
        for (int i = 0; i < 3; i++)
        {
            // The loop variable is copied into an effectively final local because the lambda
            // cannot capture i, which changes on each pass.
            int change = i;
            PivotErrors refused = assertThrows(PivotErrors.class, () -> {
                if (change == 0)
                    model.insertRange(12, 0, 12, 0, (short)3);
                else if (change == 1)
                    model.deleteRange(12, 0, 12, 0, (short)3);
                else
                    model.insertRange(0, 7, 0, 7, (short)4);
            });
            // Each refusal has the type eCannotChangeThisPart and leaves the bounds and cells as
            // they were, so the next attempt starts from the same table.
            assertEquals(PivotErrors.eCannotChangeThisPart, refused.getType());
            assertBounds(table, 9, 6, 14, 7);
            assertCells(model, 10, 6, new String[] { "Region", "" }, new String[] { "East", "44" }, new String[] { "West", "27" },
                new String[] { "North", "5" }, new String[] { null, "76" }, new String[] { "", "" });
        }
    }

    @Test
    void getPivotDataFindsATableOnAnotherSheet() throws Exception
    {
        WorkbookFacade model = start();
        salesByDay(model);
        // The formulas on the second sheet reach the table through the sheet-qualified reference
        // Sheet1!$G$1, in both the long and the short form, and both give East's 87.
        model.setNumSheets(2);
        model.setFormula(1, 0, 0, "GETPIVOTDATA(\"Amount\",Sheet1!$G$1,\"Region\",\"East\")");
        model.setFormula(1, 1, 0, "GETPIVOTDATA(Sheet1!$G$1,\"East\")");
        model.recalc();
        Worksheet other = (Worksheet)model.getBook().getSheet(1);
        assertEquals(87, other.getCell(0, 0).getNumber());
        assertEquals(87, other.getCell(1, 0).getNumber());
    }

    @Test
    void refusedCallLeavesTheBookUnlocked() throws Exception
    {
        // a name another field or item has, and a field the row area doesn't have
        WorkbookFacade model = start();
        PivotTable table = byRegion(model, 0);
        // The book's lock group is taken once and checked after each refused call; no refusal may
        // leave the lock held.
        LockGroup lock = model.getBook().getGroup();
        // Renaming Region to Amount, the other field's name, and the item East to West, the other
        // item's name, are both refused with PivotResources. Asking the row area for field 5 when
        // it holds only Region throws ReferenceException.
        assertThrows(PivotResources.class, () -> table.getField("Region").setName("Amount"));
        assertFalse(lock.hasLock());
        assertThrows(PivotResources.class, () -> table.getField("Region").getItem("East").setName("West"));
        assertFalse(lock.hasLock());
        assertThrows(ReferenceException.class, () -> table.getArea(PivotTable.EArea.row).getField(5));
        assertFalse(lock.hasLock());

        // a table over the headers alone has no records to lay out
        WorkbookFacade headers = start();
        // With only the header row given, the cache has no records. The hide call is refused with
        // PivotRangeException, and this book's lock is also released.
        PivotTable empty = build(headers, new Object[][] { { "Region", "Amount" } }, 0);
        assertThrows(PivotRangeException.class, () -> empty.getField("Region").hide());
        assertFalse(headers.getBook().getGroup().hasLock());
    }

    @Test
    void fieldLabelIsActiveOnlyWithTheActiveCellInATable() throws Exception
    {
        WorkbookFacade model = start();
        byRegion(model, 0);
        // Right after the table is built, the model reports its field label active. Once the
        // selection moves to A1, outside the table, it no longer does.
        assertTrue(model.getPivotRangeModel().isFieldLabelActive());
        model.setSelection(0, 0, 0, 0);
        assertFalse(model.getPivotRangeModel().isFieldLabelActive());
    }
}
