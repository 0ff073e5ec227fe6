/*
 * Checks how a chart takes its series, categories and names from a linked range, and how titles,
 * chart types, added or removed series, chart sheets and .xls round trips behave. Every test
 * builds a book with book() and adds a chart to it, except the two that drive the lower sheet and
 * chart models directly. seriesCount finds how many series a chart has by asking for them one
 * index at a time. The chart's answers are compared with the exact absolute formulas the book
 * writes.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChartShapeTest {

    /**
     * JUnit gives each test a fresh temporary directory here; only the chart-counting test uses
     * it, for the PNG file that addPicture reads.
     */
    @TempDir
    Path dir;

    /** Names in B1:C1, categories in A2:A4, values in B2:C4; A1 is empty. */
    static WorkBook book() throws Exception {
        // Rows and columns are zero-based, so setText(0, 1) writes B1.
        WorkBook wb = new WorkBook();
        wb.setText(0, 1, "North");
        wb.setText(0, 2, "South");
        // For r from 1 to 3, A(r+1) gets "Qr", column B gets 10r and column C gets 20r, so B2:B4
        // holds 10, 20, 30 and C2:C4 holds 20, 40, 60.
        for (int r = 1; r <= 3; r++) {
            wb.setText(r, 0, "Q" + r);
            wb.setNumber(r, 1, r * 10);
            wb.setNumber(r, 2, r * 20);
        }
        return wb;
    }

    /**
     * The first index whose getter throws is the count. With two series, indices 0 and 1 return
     * and 2 throws, giving 2. A series without values returns null rather than throwing, so it is
     * still counted.
     */
    static int seriesCount(ChartShape chart) {
        int n = 0;
        try {
            for (;; n++)
                chart.getSeriesYValueFormula(n);
        } catch (Exception e) {
            return n;
        }
    }

    @Test
    void seriesFromRangeInColumns() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        // With false the series run down the columns. A1 is empty, so row 1 gives the names and
        // column A the categories, and B and C each become one series.
        chart.setLinkRange("Sheet1!$A$1:$C$4", false);

        assertFalse(chart.isSeriesInRows());
        assertEquals(2, seriesCount(chart));
        assertEquals("Sheet1!$B$1", chart.getSeriesName(0));
        // Series 1 is column C, whose values sit below its name in C1.
        assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
        assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
        // the series tile the range again
        assertEquals("Sheet1!$A$1:$C$4", chart.getLinkRange());
    }

    @Test
    void seriesFromRangeInRows() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        // The unqualified range comes back as absolute references on Sheet1. In rows, each of rows
        // 2 to 4 is a series, named in column A, with row 1 as the categories.
        chart.setLinkRange("A1:C4", true);

        assertTrue(chart.isSeriesInRows());
        assertEquals(3, seriesCount(chart));
        // Series 1 is the second data row, row 3.
        assertEquals("Sheet1!$A$3", chart.getSeriesName(1));
        assertEquals("Sheet1!$B$4:$C$4", chart.getSeriesYValueFormula(2));
        assertEquals("Sheet1!$B$1:$C$1", chart.getCategoryFormula());
    }

    @Test
    void plainNumbersAreNoCategories() throws Exception {
        // With text in A1, the first column is taken as categories only if its last cell is text
        // or a date; plain numbers make it a series of its own.
        WorkBook wb = book();
        // A1 now holds text and A2:A4 hold the numbers 2001 to 2003.
        wb.setText(0, 0, "Year");
        for (int r = 1; r <= 3; r++)
            wb.setNumber(r, 0, 2000 + r);
        ChartShape chart = wb.addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);

        // Column A counts as a series, so A, B and C give three series and there is no category
        // formula.
        assertEquals(3, seriesCount(chart));
        assertEquals("Sheet1!$A$1", chart.getSeriesName(0));
        assertEquals("Sheet1!$A$2:$A$4", chart.getSeriesYValueFormula(0));
        assertNull(chart.getCategoryFormula());
    }

    @Test
    void titlesSeriesNamesAndType() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);

        // text that reads as no range stays text; a range links the title to its cell
        chart.setTitle("Sales");
        assertEquals("Sales", chart.getTitle());
        // The text parses as a reference, so getTitle returns the formula rather than the "North"
        // held in B1.
        chart.setTitle("Sheet1!$B$1");
        assertEquals("Sheet1!$B$1", chart.getTitle());

        // Series 1 was named by the formula Sheet1!$C$1 until now.
        chart.setSeriesName(1, "East");
        assertEquals("East", chart.getSeriesName(1));
        // a literal name breaks the pattern of the range, which is then not given
        assertNull(chart.getLinkRange());

        chart.setAxisTitle(ChartShape.eXAxis, 0, "Quarter");
        chart.setAxisTitle(ChartShape.eYAxis, 0, "Units");
        assertEquals("Quarter", chart.getAxisTitle(ChartShape.eXAxis, 0));
        assertEquals("Units", chart.getAxisTitle(ChartShape.eYAxis, 0));

        // A newly added chart starts as a column chart.
        assertEquals(ChartShape.eColumn, chart.getChartType());
        // Each type from eLine up to 13 must read back as set. Setting 14 throws and leaves the
        // last type set, 13, in place.
        for (short type = ChartShape.eLine; type <= 13; type++) {
            chart.setChartType(type);
            assertEquals(type, chart.getChartType());
        }
        assertThrows(Exception.class, () -> chart.setChartType((short) 14));
        assertEquals(13, chart.getChartType());
    }

    @Test
    void threeDimensionalIsAnswered() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        // with no 3-D renderer here the request leaves the chart flat, and the caller learns it
        chart.set3Dimensional(true);
        // The request was true, yet the chart reads back as flat.
        assertFalse(chart.is3Dimensional());
    }

    @Test
    void addAndRemoveSeries() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        // The added series has no values, so its formula is null.
        chart.addSeries();
        assertEquals(3, seriesCount(chart));
        assertNull(chart.getSeriesYValueFormula(2));
        chart.setSeriesName(2, "Added");

        // Removing series 0 shifts the others down: the one named by C1 becomes 0 and "Added"
        // becomes 1.
        chart.removeSeries(0);
        assertEquals(2, seriesCount(chart));
        assertEquals("Sheet1!$C$1", chart.getSeriesName(0));
        assertEquals("Added", chart.getSeriesName(1));
        // Only indices 0 and 1 remain, and a negative index is refused as well.
        assertThrows(Exception.class, () -> chart.removeSeries(2));
        assertThrows(Exception.class, () -> chart.getSeriesName(-1));

        // at most 255 series
        while (seriesCount(chart) < 255)
            chart.addSeries();
        // The 256th series is refused and the count stays at 255.
        assertThrows(Exception.class, chart::addSeries);
        assertEquals(255, seriesCount(chart));
    }

    @Test
    void getAndRemoveChartCountChartsOnly() throws Exception {
        File png = dir.resolve("p.png").toFile();
        // A 2 by 2 PNG is written to disk because addPicture takes a file path.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        WorkBook wb = new WorkBook();
        wb.addChart(1, 1, 3, 3).setTitle("A");
        wb.addPicture(1, 5, 2, 2, png.getPath());
        wb.addChart(5, 1, 3, 3).setTitle("B");

        // The picture added between the two charts takes no chart index, so chart B is index 1.
        assertEquals("A", wb.getChart(0).getTitle());
        assertEquals("B", wb.getChart(1).getTitle());
        assertThrows(Exception.class, () -> wb.getChart(2));
        assertThrows(Exception.class, () -> wb.getChart(-1));

        // Removing chart 0 moves B to index 0, leaves index 1 empty and keeps the picture.
        wb.removeChart(0);
        assertEquals("B", wb.getChart(0).getTitle());
        assertThrows(Exception.class, () -> wb.removeChart(1));
        assertNotNull(wb.getPictureData(0));
    }

    @Test
    void chartSheetPlotsAnotherSheet() throws Exception {
        WorkBook wb = book();
        wb.setNumSheets(2);
        // The chart sheet becomes the current sheet, as the check on getSheet shows.
        ChartShape chart = wb.addChartSheet(1);
        // The sheet name is given because the data lives on a sheet other than the chart's.
        chart.setLinkRange("Sheet1!$A$1:$C$4", false);

        assertEquals(1, wb.getSheet());
        assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
        chart.setTitle("On its own sheet");
        // getChart looks only on the current sheet; here that is the chart sheet, so index 0 is
        // this chart.
        assertEquals("On its own sheet", wb.getChart(0).getTitle());
        wb.setSheet(0);
        // Sheet 0 holds no chart, so index 0 throws there.
        assertThrows(Exception.class, () -> wb.getChart(0));
    }

    @Test
    void chartOfAChartSheetStays() throws Exception {
        WorkBook wb = book();
        wb.setNumSheets(2);
        wb.addChartSheet(1).setTitle("Kept");

        // The chart that fills a chart sheet cannot be removed, and it keeps its title.
        assertThrows(Exception.class, () -> wb.removeChart(0));
        assertEquals("Kept", wb.getChart(0).getTitle());
    }

    @Test
    void seriesInRowsReadBackFromXls() throws Exception {
        WorkBook wb = book();
        // D1 and A5 widen the block to A1:D5; the cells D2:D4 and B5:D5 stay empty.
        wb.setText(0, 3, "West");
        wb.setText(4, 0, "Q4");
        wb.addChart(1, 5, 6, 10).setLinkRange("A1:D5", true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The book is written to memory and read into a new WorkBook, so the chart is rebuilt from
        // the bytes alone.
        wb.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        ChartShape read = back.getChart(0);

        assertTrue(read.isSeriesInRows());
        // In rows, series 0 is row 2 across B to D.
        assertEquals("Sheet1!$B$2:$D$2", read.getSeriesYValueFormula(0));
    }

    @Test
    void namesTitlesAndFormatsRoundTripThroughXls() throws Exception {
        WorkBook wb = book();
        ChartShape chart = wb.addChart(1, 5, 6, 15);
        chart.setLinkRange("A1:C4", false);
        chart.setChartType(ChartShape.eLine);
        chart.setSeriesName(1, "East");
        chart.setAxisTitle(ChartShape.eYAxis, 0, "Units");
        // Each format is edited and then passed back through its setter before writing.
        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerCircle);
        f.setMarkerSize(300);
        chart.setSeriesFormat(0, f);
        ChartFormat t = chart.getTitleFormat();
        t.setFontBold(true);
        chart.setTitleFormat(t);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        ChartShape read = back.getChart(0);

        assertEquals(ChartShape.eLine, read.getChartType());
        assertEquals("Sheet1!$B$1", read.getSeriesName(0));
        assertEquals("East", read.getSeriesName(1));
        assertEquals("Units", read.getAxisTitle(ChartShape.eYAxis, 0));
        assertEquals(ChartFormat.eMarkerCircle, read.getSeriesFormat(0).getMarkerStyle());
        assertEquals(300, read.getSeriesFormat(0).getMarkerSize());
        // Series 1's format was never set, so its marker still reads as automatic.
        assertTrue(read.getSeriesFormat(1).isMarkerAuto());
        assertTrue(read.getTitleFormat().getFontBold());
    }

    @Test
    void logAxisSplitIntoDecades() throws Exception {
        // The model is created through its factory and initialized with initWorkbook before any
        // cell is set.
        sheet.SpreadsheetModel model = sheet.SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 10000);
        // The added object is cast to ChartControl to reach the formula source that holds the
        // chart model.
        sheet.ChartFormulaSource source = ((sheet.ChartControl) model.addObject((short) 4, 1, 5, 6, 10)).getFcChart();
        source.setLinkRange("A1:A2", false);
        chart.Chart2 chartModel = source.getChartModel();
        chartModel.setAxisScaleLogarithmic(ChartShape.eYAxis, 0, true);
        chartModel.setAxisScaleAutomatic(ChartShape.eYAxis, 0, false);
        // 1 to 10000 in two divisions: two decades each
        chartModel.setAxisScaleMajorDivisions(ChartShape.eYAxis, 0, 2);
        // 1 to 10000 spans four decades; split into two divisions, each holds two, so the major
        // unit is 10 squared, 100.
        assertEquals(100, chartModel.getAxisScaleMajorUnit(ChartShape.eYAxis, 0));
    }

    @Test
    void splitValueSetWhileAutoSplitIsKept() throws Exception {
        sheet.SpreadsheetModel model = sheet.SpreadsheetModel.Factory.create();
        model.initWorkbook();
        for (int r = 0; r < 3; r++)
            model.setNumber(r, 0, r * 10 + 10);
        sheet.ChartFormulaSource source = ((sheet.ChartControl) model.addObject((short) 4, 1, 5, 6, 10)).getFcChart();
        source.setLinkRange("A1:A3", false);
        chart.GroupSettings group = ((sheet.ChartImpl.API) source).getFcChartImpl().getChart().getPlotAPI()
                .getPrimaryPlotGroupImpl().getAPI();
        group.setBopPopSplitType((short) 1);
        group.setBopPopSplitPosition(1, true);
        // the values' mean is 20; the value set is kept and auto split turned off
        group.setBopPopSplitValue(15);
        // The value 15 is kept as set and not replaced by the mean of 20.
        assertEquals(15, group.getBopPopSplitValue());
        assertFalse(group.isBopPopAutoSplit());
    }

    @Test
    void aChartWithAllItsSeriesRemovedHasNoCategories() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        // Series 1 is removed first so that index 0 stays valid; in the other order the second
        // call would find no index 1.
        chart.removeSeries(1);
        chart.removeSeries(0);
        assertNull(chart.getCategoryFormula());
    }

    @Test
    void wholeColumnsWithoutCellsGiveNoSeries() throws Exception {
        ChartShape chart = book().addChart(1, 5, 6, 10);
        chart.setLinkRange("Sheet1!$H:$I", false);
        assertEquals(0, seriesCount(chart));
    }

    @Test
    void aFailedSeriesCallLeavesTheBookToOtherThreads() throws Exception {
        WorkBook wb = book();
        ChartShape chart = wb.addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        // The call fails because the chart has only two series.
        assertThrows(Exception.class, () -> chart.getSeriesName(7));
        // The other thread needs the book. If the failed call had left the book held, that thread
        // would block and still be alive after the 5-second join. It is a daemon so that a blocked
        // thread cannot keep the JVM running.
        Thread other = new Thread(wb::getNumSheets);
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }
}
