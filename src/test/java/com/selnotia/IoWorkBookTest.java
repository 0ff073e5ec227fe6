/*
 * Each test fills a WorkBook through its setters and writes it to a file path or to memory. It
 * then reads the output into a new WorkBook and compares what comes back with what was set.
 * viaStream carries the in-memory path, and the tests that use a file resolve its name in the
 * temporary directory.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The io part's jobs through WorkBook: write an .xls file (type 11) and read it back.
 */
class IoWorkBookTest
{
    @TempDir
    Path dir;

    /**
     * Uses only write(OutputStream) and read(InputStream), with no file on disk.
     */
    private static WorkBook viaStream(WorkBook book) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        return back;
    }

    @Test
    void cellsAndSheetsRoundTripThroughAFile() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setNumSheets(2);
        book.setSheetName(0, "Data");
        book.setSheetName(1, "Sum");
        // The four-argument setters take the sheet index first, then row and column.
        book.setNumber(0, 0, 0, 2.5);
        book.setText(0, 0, 1, "after a number");
        book.setText(0, 1, 0, "text");
        book.setNumber(0, 1, 1, 40);
        // Sum!A1 becomes Data!A1*2 + Data!B2, which is 2.5*2 + 40 = 45.
        book.setFormula(1, 0, 0, "Data!A1*2+Data!B2");
        // The book recalculates only on request, so recalc runs before the write.
        book.recalc();
        String file = dir.resolve("cells.xls").toString();
        book.write(file);

        WorkBook back = new WorkBook();
        back.read(file);
        assertEquals(2, back.getNumSheets());
        assertEquals("Data", back.getSheetName(0));
        assertEquals("Sum", back.getSheetName(1));
        assertEquals(2.5, back.getNumber(0, 0, 0));
        assertEquals("after a number", back.getText(0, 0, 1));
        assertEquals("text", back.getText(0, 1, 0));
        assertEquals(40, back.getNumber(0, 1, 1));
        // The formula text comes back as written, sheet names included.
        assertEquals("Data!A1*2+Data!B2", back.getFormula(1, 0, 0));
        assertEquals(45, back.getNumber(1, 0, 0));
    }

    @Test
    void layoutNamesAndStyleRoundTripThroughAStream() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setRowHeight(2, 600);
        book.setColWidth(1, 3000);
        book.setRowHidden(4, true);
        book.setColHidden(3, true);
        book.setDefinedName("Rate", "Sheet1!$A$1:$A$3");
        // Rows 1 to 2 and columns 1 to 2, which is B2:C3.
        RangeStyle style = book.getRangeStyle(1, 1, 2, 2);
        style.setFontName("Courier New");
        style.setFontSize(240);
        style.setFontBold(true);
        style.setCustomFormat("0.000");
        style.setTopBorder(RangeStyle.eBorderDouble);
        style.setPattern((short) 1);
        style.setPatternFG(0xFF0000);
        style.setMergeCells(true);
        book.setRangeStyle(style, 1, 1, 2, 2);

        WorkBook back = viaStream(book);
        assertEquals(600, back.getRowHeight(2));
        assertEquals(3000, back.getColWidth(1));
        assertTrue(back.isRowHidden(4));
        // Only row 4 was hidden, so the row next to it must not be.
        assertFalse(back.isRowHidden(3));
        assertTrue(back.isColHidden(3));
        assertEquals("Sheet1!$A$1:$A$3", back.getDefinedName("Rate"));
        // A single cell of the styled range must carry every property that was set.
        RangeStyle s = back.getRangeStyle(1, 1, 1, 1);
        assertEquals("Courier New", s.getFontName());
        assertEquals(240, s.getFontSize());
        assertTrue(s.getFontBold());
        assertEquals("0.000", s.getCustomFormat());
        assertEquals(RangeStyle.eBorderDouble, s.getTopBorder());
        assertEquals(1, s.getPattern());
        assertEquals(0xFF0000, s.getPatternFG());
        // The merge flag reads true over the merged block and false on A1, which lies outside it.
        assertTrue(back.getRangeStyle(1, 1, 2, 2).getMergeCells());
        assertFalse(back.getRangeStyle(0, 0, 0, 0).getMergeCells());
    }

    @Test
    void aChartRoundTrips() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        for (int r = 1; r <= 3; r++)
        {
            book.setText(r, 0, "Q" + r);
            book.setNumber(r, 1, r * 10);
            book.setNumber(r, 2, r * 20);
        }
        // The data is laid out like ChartShapeTest's book(), with names in B1:C1, categories in
        // A2:A4 and values in B2:C4.
        ChartShape chart = book.addChart(1, 5, 6, 15);
        chart.setLinkRange("Sheet1!$A$1:$C$4", false);
        chart.setChartType(ChartShape.eBar);
        chart.setTitle("Sales");

        ChartShape back = viaStream(book).getChart(0);
        assertEquals(ChartShape.eBar, back.getChartType());
        assertEquals("Sales", back.getTitle());
        assertEquals("Sheet1!$B$1", back.getSeriesName(0));
        assertEquals("Sheet1!$C$1", back.getSeriesName(1));
        assertEquals("Sheet1!$C$2:$C$4", back.getSeriesYValueFormula(1));
        assertEquals("Sheet1!$A$2:$A$4", back.getCategoryFormula());
        // The link range is rebuilt from the series that were read back.
        assertEquals("Sheet1!$A$1:$C$4", back.getLinkRange());
    }
}
