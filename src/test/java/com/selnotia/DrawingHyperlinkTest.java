/*
 * Checks hyperlinks over cell ranges, from adding and reading them by index to editing them
 * through the returned HyperLink and removing them. It also checks a sheet copy and an .xls round
 * trip for each link type. The links and types arrays are parallel, so entry i of one goes with
 * entry i of the other. Removing a link moves the later ones down one index.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawingHyperlinkTest {

    @Test
    void addGetRemoveEachLinkType() throws Exception {
        WorkBook wb = new WorkBook();
        String[] links = { "Sheet1!C3", "http://example.com/a", "docs/b.html", "C:\\x\\c.xls", "d.xls", "\\\\srv\\share\\e.xls" };
        int[] types = { HyperLink.kRange, HyperLink.kURLAbs, HyperLink.kURLRel, HyperLink.kFileAbs, HyperLink.kFileRel, HyperLink.kNet };
        for (int i = 0; i < types.length; i++)
            wb.addHyperlink(i, 0, i, 1, links[i], types[i], "tip" + i);
        for (int i = 0; i < types.length; i++) {
            HyperLink h = wb.getHyperlink(i);
            assertEquals(types[i], h.getType());
            assertEquals(links[i], h.getLinkString());
            assertEquals("tip" + i, h.getToolTipString());
            assertEquals("A" + (i + 1) + ":B" + (i + 1), h.getRange());
        }
        HyperLink h = wb.getHyperlink(1);
        h.setType(HyperLink.kURLRel);
        h.setLinkString("rel.html");
        h.setToolTip("new tip");
        h.setRange(1, 0, 3, 3);
        // The link is fetched again, so the checks below read the book's copy, not the local
        // object.
        h = wb.getHyperlink(1);
        assertEquals(HyperLink.kURLRel, h.getType());
        assertEquals("rel.html", h.getLinkString());
        assertEquals("new tip", h.getToolTipString());
        // setRange(1, 0, 3, 3) covers rows 2 to 4 and columns A to D.
        assertEquals("A2:D4", h.getRange());

        wb.removeHyperlink(wb.getHyperlink(0));
        // Removing index 0 moves the edited link to index 0.
        assertEquals("rel.html", wb.getHyperlink(0).getLinkString());
        for (int i = 5; i > 0; i--)
            wb.removeHyperlink(wb.getHyperlink(0));
        Exception e = assertThrows(Exception.class, () -> wb.getHyperlink(0));
        assertEquals("no link object", e.getMessage());
    }

    @Test
    void aSheetCopyKeepsItsLinksOnTheCopiedSheet() throws Exception {
        WorkBook wb = new WorkBook();
        wb.addHyperlink(1, 1, 2, 2, "http://example.com", HyperLink.kURLAbs, "tip");
        // The copy becomes sheet 1 and carries its own link.
        wb.copySheet(1);
        wb.setSheet(1);
        HyperLink copy = wb.getHyperlink(0);
        assertEquals("http://example.com", copy.getLinkString());
        assertEquals("tip", copy.getToolTipString());
        assertEquals("B2:C3", copy.getRange());
        wb.removeHyperlink(copy);
        // Removing the copy's link empties sheet 1, while the original on sheet 0 stays.
        assertThrows(Exception.class, () -> wb.getHyperlink(0));
        wb.setSheet(0);
        assertEquals("B2:C3", wb.getHyperlink(0).getRange());
    }

    @Test
    void linksRoundTripThroughAnXlsFile(@TempDir Path dir) throws Exception {
        WorkBook wb = new WorkBook();
        String[] links = { "Sheet1!C3", "http://example.com/a", "docs/b.html", "C:\\x\\c.xls#Sheet2!A1", "..\\d.xls", "\\\\srv\\share\\e.xls" };
        int[] types = { HyperLink.kRange, HyperLink.kURLAbs, HyperLink.kURLRel, HyperLink.kFileAbs, HyperLink.kFileRel, HyperLink.kNet };
        for (int i = 0; i < types.length; i++)
            wb.addHyperlink(i, 0, i, 1, links[i], types[i], i % 2 == 0 ? "tip" + i : null);
        // A seventh link names a cell in another workbook.
        wb.addHyperlink(6, 0, 6, 0, "[Book2.xls]Sheet1!A1", HyperLink.kRange, null);
        String xls = dir.resolve("links.xls").toString();
        wb.write(xls);
        WorkBook back = new WorkBook();
        back.read(xls);
        for (int i = 0; i < types.length; i++) {
            HyperLink h = back.getHyperlink(i);
            // The link string is the failure message, so a failing assertion names its link type.
            assertEquals(types[i], h.getType(), links[i]);
            // file and UNC paths come back with the platform's separator
            assertEquals(i < 3 ? links[i] : links[i].replace('\\', File.separatorChar), h.getLinkString());
            assertEquals(i % 2 == 0 ? "tip" + i : null, h.getToolTipString());
            assertEquals("A" + (i + 1) + ":B" + (i + 1), h.getRange());
        }
        // a range of another workbook is written as a link to its file with a place in it
        assertEquals(HyperLink.kFileRel, back.getHyperlink(6).getType());
        // The brackets go and the place follows "#".
        assertEquals("Book2.xls#Sheet1!A1", back.getHyperlink(6).getLinkString());
    }
}
