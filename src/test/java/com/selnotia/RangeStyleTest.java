/*
 * Each WorkBook test gets a RangeStyle for a range or for the selection, changes properties on it
 * and applies it with setRangeStyle. It then reads single cells or whole ranges back. One test
 * drives the sheet model's CellStyle2 and CellFormat directly, with automatic recalculation off.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sheet.CellFormat;
import sheet.CellStyle2;
import sheet.SpreadsheetModel;

/**
 * RangeStyle through WorkBook: what is set on a range reads back from it, and only the defined
 * properties change the cells.
 */
class RangeStyleTest
{
    @Test
    void defaultStyle() throws Exception
    {
        // A1 of a new book shows the defaults.
        RangeStyle rs = new WorkBook().getRangeStyle(0, 0, 0, 0);
        assertEquals("General", rs.getCustomFormat());
        assertEquals("Arial", rs.getFontName());
        // font sizes are in twips, as CellFormat keeps them
        assertEquals(200, rs.getFontSize());
        assertFalse(rs.getFontBold());
        assertEquals(RangeStyle.eHorizontalAlignmentGeneral, rs.getHorizontalAlignment());
        assertEquals(RangeStyle.eVerticalAlignmentBottom, rs.getVerticalAlignment());
        assertEquals(RangeStyle.eBorderNone, rs.getTopBorder());
        assertEquals(0, rs.getPattern());
        assertFalse(rs.getMergeCells());
    }

    @Test
    void styleOfRangeReadsBack() throws Exception
    {
        WorkBook book = new WorkBook();
        // Rows 1 to 2 and columns 1 to 2, which is B2:C3.
        RangeStyle rs = book.getRangeStyle(1, 1, 2, 2);
        rs.setCustomFormat("0.00");
        rs.setFontName("Courier New");
        rs.setFontSize(280);
        rs.setFontBold(true);
        rs.setFontItalic(true);
        rs.setFontUnderline(true);
        rs.setFontColor(0xFF0000);
        rs.setWordWrap(true);
        rs.setHorizontalAlignment(RangeStyle.eHorizontalAlignmentCenter);
        rs.setVerticalAlignment(RangeStyle.eVerticalAlignmentTop);
        rs.setTopBorder(RangeStyle.eBorderThick);
        rs.setTopBorderColor(0x0000FF);
        rs.setBottomBorder(RangeStyle.eBorderDouble);
        rs.setLeftBorder(RangeStyle.eBorderDashed);
        rs.setRightBorder(RangeStyle.eBorderDotted);
        rs.setHorizontalInsideBorder(RangeStyle.eBorderThin);
        rs.setVerticalInsideBorder(RangeStyle.eBorderHair);
        rs.setPattern((short)1);
        rs.setPatternFG(0x00FF00);
        book.setRangeStyle(rs, 1, 1, 2, 2);

        // Every cell got the same values, so reading across the whole range gives them all back.
        RangeStyle all = book.getRangeStyle(1, 1, 2, 2);
        assertEquals("0.00", all.getCustomFormat());
        assertEquals("Courier New", all.getFontName());
        assertEquals(280, all.getFontSize());
        assertTrue(all.getFontBold() && all.getFontItalic() && all.getFontUnderline());
        assertEquals(0xFF0000, all.getFontColor());
        assertTrue(all.isWordWrap());
        assertEquals(RangeStyle.eHorizontalAlignmentCenter, all.getHorizontalAlignment());
        assertEquals(RangeStyle.eVerticalAlignmentTop, all.getVerticalAlignment());
        assertEquals(RangeStyle.eBorderThick, all.getTopBorder());
        assertEquals(0x0000FF, all.getTopBorderColor());
        assertEquals(RangeStyle.eBorderDouble, all.getBottomBorder());
        assertEquals(RangeStyle.eBorderDashed, all.getLeftBorder());
        assertEquals(RangeStyle.eBorderDotted, all.getRightBorder());
        assertEquals(1, all.getPattern());
        assertEquals(0x00FF00, all.getPatternFG());

        // the inside borders fall between the cells: the bottom of B2 and the right of B2
        RangeStyle b2 = book.getRangeStyle(1, 1, 1, 1);
        assertEquals(RangeStyle.eBorderThin, b2.getBottomBorder());
        assertEquals(RangeStyle.eBorderHair, b2.getRightBorder());
        // B2's top edge is the range's outer top.
        assertEquals(RangeStyle.eBorderThick, b2.getTopBorder());
        // a cell outside keeps the default
        RangeStyle d4 = book.getRangeStyle(3, 3, 3, 3);
        assertEquals("General", d4.getCustomFormat());
        assertFalse(d4.getFontBold());
    }

    @Test
    void onlyDefinedPropertiesChange() throws Exception
    {
        WorkBook book = new WorkBook();
        // A1 is made bold; B1 is made italic and given the format "0%".
        RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
        bold.setFontBold(true);
        book.setRangeStyle(bold, 0, 0, 0, 0);
        RangeStyle italic = book.getRangeStyle(0, 1, 0, 1);
        italic.setFontItalic(true);
        italic.setCustomFormat("0%");
        book.setRangeStyle(italic, 0, 1, 0, 1);
        // over both cells, what they share stays defined; the rest reads as not set
        RangeStyle both = book.getRangeStyle(0, 0, 0, 1);
        // Neither cell changed the font name, so the default Arial is shared.
        assertEquals("Arial", both.getFontName());
        assertFalse(both.getFontBold() && both.getFontItalic());
        RangeStyle a1 = book.getRangeStyle(0, 0, 0, 0);
        assertTrue(a1.getFontBold());
        assertFalse(a1.getFontItalic());
        // B1's format did not spread to A1.
        assertEquals("General", a1.getCustomFormat());
    }

    @Test
    void selectionFormatLaysItsPartsOverTheCells() throws Exception
    {
        SpreadsheetModel model = SpreadsheetModel.Factory.create();
        model.initWorkbook();
        // Automatic recalculation is off in this test.
        model.setAutoRecalc(false);
        model.setNumber(1, 1, 11.5);
        model.setNumber(2, 2, 22.5);
        // The selection is B2:C3, which holds the two numbers.
        model.setSelection(1, 1, 2, 2);
        CellStyle2 f = model.getSelectionFormat();
        f.font().setBold(true);
        f.font().setSizeTwips(280);
        f.number().setCustomFormat("0.000");
        model.setSelectionFormat(f);
        // 11.5 with three decimals shows as "11.500".
        assertEquals("11.500", model.getFormattedText(1, 1));
        assertEquals("22.500", model.getFormattedText(2, 2));
        CellFormat b2 = model.getCellFormat(1, 1, 1, 1);
        assertEquals("0.000", b2.number().getCustomFormat());
        assertTrue(b2.isFontBold());
        assertEquals(280, b2.getFontSize());
        // read over B2 and D2, which differ, the number format is not set and stays as each has it
        model.setNumber(1, 3, 5);
        // The format is read over B2:D2 and written straight back onto it.
        model.setCellFormat(model.getCellFormat(1, 1, 1, 3), 1, 1, 1, 3);
        // B2 keeps "0.000", and D2 shows 5 in its General format.
        assertEquals("11.500", model.getFormattedText(1, 1));
        assertEquals("5", model.getFormattedText(1, 3));
    }

    @Test
    void selectionForm() throws Exception
    {
        WorkBook book = new WorkBook();
        // The selection is A3:B4.
        book.setSelection(2, 0, 3, 1);
        // The calls without a range work on the current selection.
        RangeStyle rs = book.getRangeStyle();
        rs.setHorizontalAlignment(RangeStyle.eHorizontalAlignmentRight);
        book.setRangeStyle(rs);
        assertEquals(RangeStyle.eHorizontalAlignmentRight, book.getRangeStyle(3, 1, 3, 1).getHorizontalAlignment());
        // B5 lies just outside the selection.
        assertEquals(RangeStyle.eHorizontalAlignmentGeneral, book.getRangeStyle(4, 1, 4, 1).getHorizontalAlignment());
        book.setSelection(3, 1, 3, 1);
        assertEquals(RangeStyle.eHorizontalAlignmentRight, book.getRangeStyle().getHorizontalAlignment());
    }

    @Test
    void refusedValueReachesTheCaller() throws Exception
    {
        RangeStyle rs = new WorkBook().getRangeStyle(0, 0, 0, 0);
        // The setters refuse these values and throw at once.
        assertThrows(RuntimeException.class, () -> rs.setTopBorder((short)14));
        assertThrows(RuntimeException.class, () -> rs.setVerticalAlignment((short)9));
        // The refused border value left the old one in place.
        assertEquals(RangeStyle.eBorderNone, rs.getTopBorder());
    }
}
