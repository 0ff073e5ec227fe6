package R;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sheet.Book;
import sheet.SheetErrors;
import sheet.SpreadsheetModel;
import sheet.Worksheet;

class HyperlinkTest {

    static Worksheet sheet() {
        return ((Book) SpreadsheetModel.Factory.create().getBook()).getSheetImpl(0);
    }

    @Test
    void equalLinksOnTouchingRangesMergeAndAnOverlappingLinkReplaces() throws Exception {
        Worksheet ws = sheet();
        ws.addHyperlink(0, 0, 1, 0, "http://a", 1, "t", true, true);
        ws.addHyperlink(0, 1, 1, 1, "http://a", 1, "t", true, true);
        assertEquals(1, ws.getHyperlinkCount());
        assertEquals("A1:B2", ws.getHyperlink(0).getRange());
        // another tip makes another link: it stays apart, though it touches
        ws.addHyperlink(0, 2, 0, 2, "http://a", 1, "other", true, true);
        assertEquals(2, ws.getHyperlinkCount());
        // a link put over part of another removes it whole
        ws.addHyperlink(1, 1, 1, 1, "http://b", 1, null, true, false);
        assertEquals(2, ws.getHyperlinkCount());
        assertEquals("C1", ws.getHyperlink(0).getRange());
        assertEquals("B2", ws.getHyperlink(1).getRange());
        assertEquals("http://b", ws.getHyperlinkText(1, 1));
        assertEquals("http://b", ws.getHyperlinkToolTipText(1, 1));
        // a file link needs a file part before '#'
        assertThrows(SheetErrors.class, () -> ws.addHyperlink(5, 0, 5, 0, "#Sheet1!A1", 4, null));
    }

    @Test
    void relativeLinksAreQualifiedWithTheHyperlinkBase() throws Exception {
        Worksheet ws = sheet();
        ws.addHyperlink(0, 0, 0, 0, "a.html", 2, null);
        ws.addHyperlink(1, 0, 1, 0, "f.xls", 4, null);
        ws.addHyperlink(2, 0, 2, 0, "http://x/a.html", 1, null);
        assertEquals("a.html", ws.getHyperlinkText(0, 0));
        assertEquals(2, ws.getHyperlinkType(0, 0));
        ws.getBook().setHyperlinkBase("http://base");
        assertEquals("http://base/a.html", ws.getHyperlinkText(0, 0));
        assertEquals("http://base/a.html", ws.getHyperlinkToolTipText(0, 0));
        assertEquals(1, ws.getHyperlinkType(0, 0));
        assertEquals("http://x/a.html", ws.getHyperlinkText(2, 0));
        assertEquals(1, ws.getHyperlinkType(2, 0));
        ws.getBook().setHyperlinkBase("C:\\dir\\");
        assertEquals("C:\\dir\\f.xls", ws.getHyperlinkText(1, 0));
        assertEquals(3, ws.getHyperlinkType(1, 0));
    }
}
