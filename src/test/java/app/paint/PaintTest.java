/*
 * Tests paint helpers: Palette's colour lookup, FontRunList splitting text into font runs, and
 * Region's add, subtract and xor, which are kept as disjoint rectangles. It also tests the
 * half-open ObjectBounds and Bounds rectangles, and TextLayout's text widths measured without a
 * display. The fonts share the one LockGroup, US.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.binary.CharBuffer;
import app.binary.LockGroup;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import sheet.BiffBookReader;

/**
 * Palettes, font runs, regions, rectangles and text measuring.
 */
class PaintTest {
    static final LockGroup US = new LockGroup(1415342, 1415342);

    @Test
    void paletteFindsTheNearestEntry() {
        Palette p = new Palette();
        // Red sits at index 2 and also at 10. A preferred index wins only when it holds the exact
        // colour, so 0xFE0101, which is as near to 10 as to 2, still gives 2.
        assertEquals(2, p.getNearestPaletteIndex(0xFF0000, -1));
        assertEquals(10, p.getNearestPaletteIndex(0xFF0000, 10));     // the preferred index holds red too
        assertEquals(2, p.getNearestPaletteIndex(0xFF0000, 12));      // index 12 is blue
        assertEquals(2, p.getNearestPaletteIndex(0xFE0101, 10));      // no exact match: the nearest
        p.setRGB(20, 1, 2, 3);
        assertFalse(p.isStandardPalette());
        // A value with 0xFF in its top byte is taken as an RGB colour and turned into an index,
        // while 5 stays index 5.
        assertEquals(20, p.asPaletteIndex(0xFF010203));
        assertEquals(5, p.asPaletteIndex(5));
        assertEquals(0x123456, p.getRGB(0xFF123456));
    }

    @Test
    void automaticColoursAreIndexesZeroAndOne() throws Exception {
        // a file's system colours 64 (window text) and 65 (window background)
        assertEquals(0, BiffBookReader.fixClr(64, 1));
        // The file's colours 64 and 65 map to indexes 0 and 1, and a new workbook's pattern
        // colours read as black and white.
        assertEquals(1, BiffBookReader.fixClr(65, 0));
        WorkBook wb = new WorkBook();
        RangeStyle style = wb.getRangeStyle(0, 0, 0, 0);
        assertEquals(0x000000, style.getPatternFG());
        assertEquals(0xFFFFFF, style.getPatternBG());
    }

    @Test
    void setFontSplitsRuns() {
        Font f0 = new Font(US, "Arial", 200, false, false), f1 = new Font(US, "Arial", 200, true, false),
             f2 = new Font(US, "Times", 240, false, false);
        FontRunList l = new FontRunList();
        l.setFont(f0);
        l.setFont(f1, 3, 4, 10);
        // Runs are (font, start) pairs; f1 over positions 3 to 6 splits f0 into runs at 0 and 7.
        assertRuns(l, f0, 0, f1, 3, f0, 7);
        l.setFont(f2, 0, 5, 10);            // over a run start: the font at the end goes on after
        assertRuns(l, f2, 0, f1, 5, f0, 7);
        l.setFont(f1, 5, 2, 10);            // ends where a run starts
        assertRuns(l, f2, 0, f1, 5, f0, 7);
        l.setFont(f2, 6, 4, 10);            // to the end of the text
        assertRuns(l, f2, 0, f1, 5, f2, 6);
        assertEquals(1, l.findFontForPos(5));
        // Position 5 falls in run 1, which covers only 5, and position 9 falls in run 2, which
        // covers 6 to 9.
        assertEquals(2, l.findFontForPos(9));
        l.setFont(f0, 0, 10, 10);
        assertRuns(l, f0, 0);
    }

    static void assertRuns(FontRunList l, Object... fontsAndPositions) {
        assertEquals(fontsAndPositions.length / 2, l.getNumFonts());
        for (int i = 0; i < l.getNumFonts(); i++) {
            assertSame(fontsAndPositions[2 * i], l.getFont(i));
            assertEquals(fontsAndPositions[2 * i + 1], l.getFontPos(i));
        }
    }

    static long area(Region r) {
        long area = 0;
        // Every pair of rectangles is checked for overlap before the widths times heights are
        // summed in a long, so the sum is the covered area.
        for (int i = 0; i < r.getNrRects(); i++) {
            for (int j = 0; j < i; j++)
                assertFalse(r.getRect(i).intersects(r.getRect(j).left, r.getRect(j).top, r.getRect(j).right, r.getRect(j).bottom));
            area += (long)r.getRect(i).getWidth() * r.getRect(i).getHeight();
        }
        return area;
    }

    @Test
    void regionsAddSubtractAndXor() {
        Region r = new Region();
        r.setRectRgn(0, 0, 10, 10);
        r.subtract(3, 3, 6, 6);
        assertEquals(91, area(r));
        r.add(2, 2, 12, 4);
        // The 10 by 2 strip adds 4 cells beyond x = 10 and 3 cells from the hole's top row, so 91
        // + 7 = 98.
        assertEquals(98, area(r));
        r.subtract(12, 0, 20, 10);          // touching only
        assertEquals(98, area(r));
        r.subtract(10, 0, 20, 10);
        // Removing everything from x = 10 takes back the 4 cells beyond the square, which gives
        // 94.
        assertEquals(94, area(r));
        r.add(5, 5, 5, 9);                  // empty
        assertEquals(94, area(r));
        Region a = new Region(), b = new Region();
        a.setRectRgn(0, 0, 10, 10);
        b.setRectRgn(5, 0, 15, 10);
        a.xor(b);
        // The overlap from 5 to 10 drops out, leaving 0 to 5 and 10 to 15 at 50 cells each.
        assertEquals(100, area(a));
        assertEquals(0, a.getRect(0).left);
        assertEquals(5, a.getRect(0).right);
    }

    @Test
    void rectanglesAreHalfOpen() {
        ObjectBounds o = new ObjectBounds(0, 0, 10, 10);
        assertTrue(o.contains(9, 9));
        assertFalse(o.contains(10, 5));
        assertFalse(o.intersects(10, 0, 20, 10));
        assertTrue(o.contains(new ObjectBounds(0, 0, 10, 10)));
        assertTrue(o.intersect(5, 5, 20, 20));
        assertEquals(new ObjectBounds(5, 5, 10, 10).compare(o), 0);
        // intersect shrinks o in place, first to 5,5,10,10, and then, against a rectangle that
        // only touches it, to zero width while returning false.
        assertFalse(o.intersect(10, 0, 20, 10));
        assertEquals(0, o.getWidth());
        ObjectBounds u = new ObjectBounds(0, 0, 2, 2);
        u.union(new ObjectBounds(5, 6, 7, 8));
        assertEquals(0, new ObjectBounds(0, 0, 7, 8).compare(u));

        Bounds b = new Bounds(0, 0, 10, 10);
        assertTrue(b.contains(9, 9));
        assertFalse(b.contains(10, 0));
        // Bounds takes a width and height, so its union with 20,20,5,5 reaches 25,25.
        b.add(new Bounds(20, 20, 5, 5));
        assertEquals(0, new Bounds(0, 0, 25, 25).compare(b));
        b.add(new Bounds());                // an empty rectangle takes no part
        assertEquals(0, new Bounds(0, 0, 25, 25).compare(b));
        Bounds e = new Bounds(100, 100, 0, 0);
        e.add(new Bounds(1, 2, 3, 4));
        // An empty receiver is replaced by the rectangle added, not widened to include 100,100.
        assertEquals(0, new Bounds(1, 2, 3, 4).compare(e));
    }

    @Test
    void textLayoutMeasuresHeadless() {
        Font plain = new Font(US, "Arial", 200, false, false), bold = new Font(US, "Arial", 200, true, false);
        TextLayout t = new TextLayout(null, US);
        t.setFont(plain, US, 100);
        int zero = t.width('0');
        assertTrue(zero > 4 && zero < 12, "" + zero);
        assertEquals(10 * zero, t.width(new CharBuffer("0000000000"), 0, 10), 10);
        assertEquals(zero, t.width(new CharBuffer("ab0c"), 2, 1));
        assertTrue(t.getTextHeight() > zero);
        int w = t.width(new CharBuffer("WWWW"), 0, 4);
        t.setFont(plain, US, 200);
        // With 200 in place of 100, the width of 0 doubles, within 1.
        assertEquals(2 * zero, t.width('0'), 1);
        t.setFont(bold, US, 100);
        assertTrue(t.width(new CharBuffer("WWWW"), 0, 4) > w);
    }
}
