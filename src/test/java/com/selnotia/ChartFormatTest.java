/*
 * Tests chart formats read from and set back on a ChartShape: each get...Format call returns a
 * copy, a change takes effect only through the matching set call, and setters refuse out-of-range
 * values. Some tests write the workbook, open its Workbook stream with StorageFactory, and walk
 * the records with record and word to check raw bytes; others read the file back and write it
 * again. The last test checks that a failed lookup releases the chart's lock.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import compound.StorageFactory;
import resource.SeekableBuffer;
import resource.SeekableStream;

class ChartFormatTest {

    static ChartShape lineChart() throws Exception {
        // The linked range A1:C4 yields two series here: indexes 0 and 1 exist and 2 is refused.
        ChartShape chart = ChartShapeTest.book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        chart.setChartType(ChartShape.eLine);
        return chart;
    }

    static byte[] write(WorkBook wb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    static WorkBook read(byte[] file) throws Exception {
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(file));
        return back;
    }

    /** The file's Workbook stream, where its BIFF8 records stand. */
    static byte[] stream(byte[] file) throws Exception {
        SeekableStream s = StorageFactory.openStorage(new SeekableBuffer(file), 16).openStream("Workbook", 16);
        // The whole stream is read into one array so that record can scan it by offset.
        byte[] b = new byte[(int) s.length()];
        s.read(b, 0, b.length);
        return b;
    }

    /** Where the body of the first record of the type after the given place starts. */
    static int record(byte[] b, int type, int after) {
        int at = 0;
        // Each record is a type word, a length word and that many body bytes, so stepping 4 plus
        // the length lands on the next header. A record before after is skipped even when its type
        // matches. If nothing matches, the scan runs past the array and throws.
        while (at < after || word(b, at) != type)
            at += 4 + word(b, at + 2);
        return at + 4;
    }

    static int word(byte[] b, int at) {
        // Reads an unsigned little-endian 16-bit value: the bytes 0x0A, 0x10 give 0x100A.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    @Test
    void titleFont() throws Exception {
        ChartShape chart = lineChart();
        chart.setTitle("Sales");
        ChartFormat f = chart.getTitleFormat();
        f.setFontName("Arial");
        f.setFontSize(280);
        f.setFontBold(true);
        f.setFontItalic(true);
        f.setFontUnderline(true);
        f.setFontColor(0xFF0000);
        chart.setTitleFormat(f);

        ChartFormat g = chart.getTitleFormat();
        assertEquals("Arial", g.getFontName());
        assertEquals(280, g.getFontSize());
        assertTrue(g.getFontBold() && g.getFontItalic() && g.getFontUnderline());
        assertEquals(0xFF0000, g.getFontColor());
        // a format is a copy: changing it without setting it back changes nothing
        g.setFontBold(false);
        assertTrue(chart.getTitleFormat().getFontBold());
    }

    @Test
    void plotFillAndLine() throws Exception {
        ChartShape chart = lineChart();
        ChartFormat f = chart.getPlotFormat();
        f.setSolid();
        f.setForeColor(0x00FF00);
        f.setCustom();
        f.setLineColor(0x0000FF);
        f.setStyle(ChartFormat.eLineDash);
        f.setWeight(ChartFormat.eWide);
        chart.setPlotFormat(f);

        ChartFormat g = chart.getPlotFormat();
        assertTrue(g.isSolid());
        assertEquals(0x00FF00, g.getForeColor());
        assertEquals(0x0000FF, g.getLineColor());
        assertEquals(ChartFormat.eLineDash, g.getStyle());
        assertEquals(ChartFormat.eWide, g.getWeight());
        assertFalse(g.isAuto() || g.isNone());

        ChartFormat legend = chart.getLegendFormat();
        legend.setFillShadow(true);
        chart.setLegendFormat(legend);
        assertTrue(chart.getLegendFormat().isFillShadow());
    }

    @Test
    void seriesMarkerAndDataLabels() throws Exception {
        ChartShape chart = lineChart();
        // A new line series starts with an automatic marker, and setting a style turns that off.
        assertTrue(chart.getSeriesFormat(0).isMarkerAuto());

        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerCircle);
        f.setMarkerSize(300);
        f.setDataLabelType(ChartFormat.eDataLabelValue);
        f.setDataLabelPosition(ChartFormat.eDataLabelPositionAbove);
        // setDataLabelTypes takes a bit mask, here series name plus Y value; the position and the
        // separator read back as set.
        f.setDataLabelTypes(ChartFormat.eDataLabelSeriesNameMask | ChartFormat.eDataLabelYValueMask);
        f.setDataLabelSeparator("; ");
        chart.setSeriesFormat(0, f);

        ChartFormat g = chart.getSeriesFormat(0);
        assertFalse(g.isMarkerAuto());
        assertEquals(ChartFormat.eMarkerCircle, g.getMarkerStyle());
        assertEquals(300, g.getMarkerSize());
        assertEquals(ChartFormat.eDataLabelPositionAbove, g.getDataLabelPosition());
        assertEquals(ChartFormat.eDataLabelSeriesNameMask | ChartFormat.eDataLabelYValueMask, g.getDataLabelTypes());
        assertEquals("; ", g.getDataLabelSeparator());

        // the other series keeps its automatic marker and no labels
        ChartFormat other = chart.getSeriesFormat(1);
        assertTrue(other.isMarkerAuto());
        assertEquals(0, other.getDataLabelTypes());
        assertThrows(Exception.class, () -> chart.getSeriesFormat(2));
    }

    @Test
    void whiteMarkerColoursStayWhite() throws Exception {
        ChartShape chart = lineChart();
        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerSquare);
        f.setMarkerBackground(0xFFFFFF);
        f.setMarkerForeground(0xFFFFFF);
        // Pure white is kept as 0xFFFFFF on the format, and again after the round trip through
        // setSeriesFormat.
        assertEquals(0xFFFFFF, f.getMarkerBackground());
        chart.setSeriesFormat(0, f);
        assertEquals(0xFFFFFF, chart.getSeriesFormat(0).getMarkerBackground());
        assertEquals(0xFFFFFF, chart.getSeriesFormat(0).getMarkerForeground());
    }

    @Test
    void settersRejectValuesOutOfRange() throws Exception {
        ChartShape chart = lineChart();
        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerSquare);
        // marker sizes run from 2 to 72 points (40 to 1440 twips)
        f.setMarkerSize(40);
        f.setMarkerSize(1440);
        assertThrows(Exception.class, () -> f.setMarkerSize(39));
        assertThrows(Exception.class, () -> f.setMarkerSize(1441));
        // Style 12 and the mask 0x20 are refused at once, before the format is set back.
        assertThrows(Exception.class, () -> f.setMarkerStyle((short) 12));
        assertThrows(Exception.class, () -> f.setDataLabelTypes(0x20));
        // percentages only on charts without axes
        assertThrows(Exception.class, () -> f.setDataLabelTypes(ChartFormat.eDataLabelPercentageMask));
        chart.setSeriesFormat(0, f);
        assertEquals(1440, chart.getSeriesFormat(0).getMarkerSize());

        // After the switch to a pie chart, the same series accepts the percentage mask.
        chart.setChartType(ChartShape.ePie);
        ChartFormat pie = chart.getSeriesFormat(0);
        pie.setDataLabelTypes(ChartFormat.eDataLabelPercentageMask);
        chart.setSeriesFormat(0, pie);
        assertEquals(ChartFormat.eDataLabelPercentageMask, chart.getSeriesFormat(0).getDataLabelTypes());
    }

    @Test
    void plotAreaKeepsItsOwnFill() throws Exception {
        WorkBook wb = ChartShapeTest.book();
        ChartShape chart = wb.addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        ChartFormat p = chart.getPlotFormat();
        p.setSolid();
        p.setForeColor(0xFFFF00);
        p.setBackColor(0x0000FF);
        chart.setPlotFormat(p);
        byte[] file = write(wb), b = stream(file);
        // the plot area's frame: its AREAFORMAT holds the fore and back colours as RGB
        int area = record(b, 0x100A, record(b, 0x1035, 0));
        // Fore 0xFFFF00 is stored as the bytes FF FF 00 followed by a zero, and back 0x0000FF as
        // 00 00 FF.
        assertArrayEquals(new byte[] { -1, -1, 0, 0, 0, 0, -1 }, java.util.Arrays.copyOfRange(b, area, area + 7));

        ChartShape back = read(file).getChart(0);
        ChartFormat s = back.getSeriesFormat(0);
        s.setSolid();
        s.setForeColor(0xFF0000);
        back.setSeriesFormat(0, s);
        // A solid red fill on series 0 of the read chart leaves the plot area's yellow and blue in
        // place.
        assertEquals(0xFFFF00, back.getPlotFormat().getForeColor());
        assertEquals(0x0000FF, back.getPlotFormat().getBackColor());
    }

    @Test
    void gradientFillIsWrittenOpaque() throws Exception {
        WorkBook wb = ChartShapeTest.book();
        ChartShape chart = wb.addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        ChartFormat f = chart.getSeriesFormat(1);
        f.setGradient();
        f.setForeColor(0x800000);
        f.setBackColor(0x000080);
        chart.setSeriesFormat(1, f);
        byte[] file = write(wb);
        // read back, set again and written again, it stays opaque
        WorkBook back = read(file);
        back.getChart(0).setSeriesFormat(1, back.getChart(0).getSeriesFormat(1));
        for (byte[] written : new byte[][] { file, write(back) }) {
            byte[] b = stream(written);
            // The body's first word counts, in its top 12 bits, the 6-byte entries after an 8-byte
            // head, and end lies just past them; a first word of 0x0043, for example, means 4
            // entries ending 32 bytes after the body start.
            int at = record(b, 0x1066, 0), end = at + 8 + 6 * (word(b, at) >> 4);
            for (int i = at + 8; i < end; i += 6)
                if (word(b, i) == 0x182 || word(b, i) == 0x184)
                    assertEquals(0x10000, word(b, i + 2) | word(b, i + 4) << 16);
        }
    }

    @Test
    void failedLookupLeavesTheChartFree() throws Exception {
        ChartShape chart = lineChart();
        assertThrows(Exception.class, () -> chart.getSeriesFormat(2));
        // another thread waits for the chart's lock, for ever if the failed call kept it
        Thread other = new Thread(() -> {
            try {
                chart.getSeriesFormat(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.setDaemon(true);
        other.start();
        // The join waits at most ten seconds; a thread still alive after that means the lock was
        // still held.
        other.join(10000);
        assertFalse(other.isAlive());
    }
}
