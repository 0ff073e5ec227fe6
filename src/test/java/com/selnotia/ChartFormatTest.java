package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChartFormatTest {

    static ChartShape lineChart() throws Exception {
        ChartShape chart = ChartShapeTest.book().addChart(1, 5, 6, 10);
        chart.setLinkRange("A1:C4", false);
        chart.setChartType(ChartShape.eLine);
        return chart;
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
        assertTrue(chart.getSeriesFormat(0).isMarkerAuto());

        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerCircle);
        f.setMarkerSize(300);
        f.setDataLabelType(ChartFormat.eDataLabelValue);
        f.setDataLabelPosition(ChartFormat.eDataLabelPositionAbove);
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
    void settersRejectValuesOutOfRange() throws Exception {
        ChartShape chart = lineChart();
        ChartFormat f = chart.getSeriesFormat(0);
        f.setMarkerStyle(ChartFormat.eMarkerSquare);
        // marker sizes run from 2 to 72 points (40 to 1440 twips)
        f.setMarkerSize(40);
        f.setMarkerSize(1440);
        assertThrows(Exception.class, () -> f.setMarkerSize(39));
        assertThrows(Exception.class, () -> f.setMarkerSize(1441));
        assertThrows(Exception.class, () -> f.setMarkerStyle((short) 12));
        assertThrows(Exception.class, () -> f.setDataLabelTypes(0x20));
        // percentages only on charts without axes
        assertThrows(Exception.class, () -> f.setDataLabelTypes(ChartFormat.eDataLabelPercentageMask));
        chart.setSeriesFormat(0, f);
        assertEquals(1440, chart.getSeriesFormat(0).getMarkerSize());

        chart.setChartType(ChartShape.ePie);
        ChartFormat pie = chart.getSeriesFormat(0);
        pie.setDataLabelTypes(ChartFormat.eDataLabelPercentageMask);
        chart.setSeriesFormat(0, pie);
        assertEquals(ChartFormat.eDataLabelPercentageMask, chart.getSeriesFormat(0).getDataLabelTypes());
    }
}
