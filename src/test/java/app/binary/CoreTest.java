/*
 * Tests core helpers one by one: CharBuffer editing and wildcard search, locale ids with their
 * code pages and text converters, pattern matching through ObjectUtil.strMatch, identity
 * comparison of SparseArray, %n substitution in ResourceBase.formatString, sheet-name quoting in
 * the collation table, sorting a SparseArray of cell values, and how ListenerList reports a
 * listener's exception. The shared LockGroup US supplies the collation table and the string
 * parsers; the tests only read from it.
 */
package app.binary;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EventListener;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

/**
 * The core helpers: text buffers, locale ids and code pages, resource masks, sheet name quoting,
 * sorting and listener lists.
 */
class CoreTest {
    static final LockGroup US = new LockGroup(1415342, 1415342);

    /**
     * Runs one in-place edit on a fresh CharBuffer and returns its text, so each case below starts
     * from the same string.
     */
    static String edit(String s, java.util.function.Consumer<CharBuffer> op) {
        CharBuffer cb = new CharBuffer(s);
        op.accept(cb);
        return cb.toString();
    }

    @Test
    void charBufferCutsAndReplaces() {
        // mid clamps a length that runs past the end, and a start past the end gives empty text;
        // right with more characters than exist keeps the whole string.
        assertEquals("World", edit("Hello World", cb -> cb.mid(6, 100)));
        assertEquals("", edit("Hello World", cb -> cb.mid(20, 3)));
        assertEquals("Hello", edit("Hello World", cb -> cb.left(5)));
        assertEquals("World", edit("Hello World", cb -> cb.right(5)));
        assertEquals("Hello World", edit("Hello World", cb -> cb.right(50)));
        // replace(start, count, text) swaps the 5 characters of "World" at offset 6 for a longer
        // text, so the buffer grows; it also shrinks, as "Hello" becomes "Hi".
        assertEquals("Hello Java folks", edit("Hello World", cb -> cb.replace(6, 5, new CharBuffer("Java folks"))));
        assertEquals("Hi World", edit("Hello World", cb -> cb.replace(0, 5, new CharBuffer("Hi"))));
    }

    @Test
    void findWildcardMatchesLikeCriteria() {
        CollationTable t = WeightTable.getWeightTable(US);
        CharBuffer s = new CharBuffer("xxabcbcyy");
        int[] len = {0};
        // findWildcard returns where the match starts and writes its length to len[0]: "a*c" in
        // "xxabcbcyy" starts at 2 and spans "abcbc", 5 characters, because the star runs to the
        // last c.
        assertEquals(2, s.findWildcard(t, 0, new CharBuffer("a*c"), 0, false, true, len));
        assertEquals(5, len[0]);    // '*' takes as much as it can
        // '?' matches one character, so "b?b" finds "bcb" at 3; starting at offset 4 passes that
        // b, so "b*" matches at 5 and the star takes the rest, 4 characters.
        assertEquals(3, s.findWildcard(t, 0, new CharBuffer("b?b"), 0, false, true, len));
        assertEquals(5, s.findWildcard(t, 4, new CharBuffer("b*"), 0, false, true, len));
        assertEquals(4, len[0]);
        // The first boolean argument turns on case-insensitive matching: "ABC" is found at 2 with
        // it and not at all without it.
        assertEquals(2, s.findWildcard(t, 0, new CharBuffer("ABC"), 0, true, true, len));
        assertEquals(-1, s.findWildcard(t, 0, new CharBuffer("ABC"), 0, false, true, len));
        // A tilde makes the next wildcard literal: in "what? a*b", "t~?" matches "t?" at 3 and
        // "a~*b" matches "a*b" at 6.
        CharBuffer q = new CharBuffer("what? a*b");
        assertEquals(3, q.findWildcard(t, 0, new CharBuffer("t~?"), 0, false, true, len));
        assertEquals(6, q.findWildcard(t, 0, new CharBuffer("a~*b"), 0, false, true, len));
        // With the second boolean false, "*" is found at 7, where the text holds a literal star,
        // so the wildcards are not applied.
        assertEquals(7, q.findWildcard(t, 0, new CharBuffer("*"), 0, false, false, len));
    }

    @Test
    void localeIdsAndCodePages() {
        // Each two-letter code becomes two five-bit letter numbers (a is 1, r is 18, u is 21, so
        // 18 << 5 | 21 = 597), and one pair is shifted 11 bits above the other; for ru-RU both
        // pairs are 597.
        int ru = ('r' - 'a' + 1 << 5 | 'u' - 'a' + 1) << 11 | ('r' - 'a' + 1 << 5 | 'u' - 'a' + 1);    // ru-RU
        assertEquals(new java.util.Locale("ru", "RU"), LocaleUtil.toLocale(ru));
        assertEquals(java.util.Locale.US, LocaleUtil.toLocale(1415342));
        // ru-RU maps to code page 1251 and country code 7; setting the 0x20000000 bit, the file
        // language, moves the code page to 1252.
        assertEquals(1251, LocaleUtil.getCodePage(ru));
        assertEquals(7, LocaleUtil.getCountryCode(ru));
        assertTrue(LocaleUtil.isKindOfRegionalLocale(ru));
        assertEquals(1252, LocaleUtil.getCodePage(0x20000000 | ru));    // the file language
        assertEquals(1252, LocaleUtil.getCodePage(1415342));
        assertEquals(1, LocaleUtil.getCountryCode(1415342));
        assertTrue(LocaleUtil.isAvailableUILocale(1415342));

        CharBuffer text = new CharBuffer("caf\u00e9 \u20ac\u4e00");
        // Code page 1252 writes one byte per character: é becomes 0xE9 and the euro 0x80, while
        // the CJK character has no byte and reads back as '?'; fromUnicode returns the 7 bytes
        // written.
        CodecBase cp1252 = LocaleUtil.getTextConverter(1252);
        byte[] b = new byte[text.m_nLength];
        assertEquals(7, cp1252.fromUnicode(b, text, 0, text.m_nLength));
        assertEquals((byte)0xE9, b[3]);
        assertEquals((byte)0x80, b[5]);
        assertEquals("caf\u00e9 \u20ac?", cp1252.toUnicode(null, b, 0, 7).toString());

        // A null buffer makes fromUnicode return the size needed. Code page 1200 writes an FF FE
        // mark and two bytes per character, 2 + 7 × 2 = 16; decoding 14 bytes from offset 2
        // restores the text, and a 3-byte buffer is too small, giving -1.
        CodecBase utf16 = LocaleUtil.getTextConverter(1200);
        byte[] w = new byte[utf16.fromUnicode(null, text, 0, text.m_nLength)];
        assertEquals(16, utf16.fromUnicode(w, text, 0, text.m_nLength));
        assertEquals((byte)0xFF, w[0]);
        assertEquals((byte)0xFE, w[1]);
        assertEquals(text.toString(), utf16.toUnicode(null, w, 2, 14).toString());
        assertEquals(-1, utf16.fromUnicode(new byte[3], text, 0, text.m_nLength));
    }

    @Test
    void strMatchLetsAStarMatchNothing() {
        // strMatch ignores case here and lets '*' match no characters, so "a*b" matches "AB";
        // after a failed match the text parser is back at position 0.
        FormatGroup pattern = US.getStringParser("a*b"), text = US.getStringParser("AB");
        assertTrue(ObjectUtil.strMatch(pattern, text));
        pattern.init("a*c");
        text.init("abd");
        assertFalse(ObjectUtil.strMatch(pattern, text));
        assertEquals(0, text.m_nNext);
    }

    @Test
    void anArrayComparesByIdentity() {
        // A SparseArray equals only itself: two empty arrays of the same class are unequal and
        // compare non-zero.
        SparseArray a = new SparseArray(CellValue.class), b = new SparseArray(CellValue.class);
        assertTrue(a.equals(a, null));
        assertFalse(a.equals((CopySource)b));
        assertNotEquals(0, a.compare(b));
    }

    @Test
    void formatStringAndSheetNameQuotes() {
        // formatString puts the n-th argument in place of %n; a %n with no argument, like %3, and
        // a % not followed by a digit stay as written.
        assertEquals("Sheet3", ResourceBase.formatString("Sheet%1", "3"));
        assertEquals("b of a %3", ResourceBase.formatString("%2 of %1 %3", "a", "b"));
        assertEquals("100%", ResourceBase.formatString("100%", "x"));

        // needsQuotes is true for names that read as cell references (A1, XFD1048576), hold a
        // space, start with a digit or are empty; letters, underscores, dots and non-ASCII letters
        // pass unquoted.
        CollationTable t = WeightTable.getWeightTable(US);
        for (String plain : new String[] {"Sheet1", "_x", "AB", "abc.d", "\u00d6l"})
            assertFalse(t.needsQuotes(plain), plain);
        for (String quoted : new String[] {"A1", "a1", "XFD1048576", "Sales 2", "1abc", ""})
            assertTrue(t.needsQuotes(quoted), quoted);
    }

    @Test
    void sparseArraySortsNullsLast() {
        SparseArray a = new SparseArray(CellValue.class);
        double[] numbers = {3, 1, 2};
        for (double n : numbers) {
            CellValue v = new CellValue();
            v.setValue(n);
            a.add(v);
        }
        a.insert(null, 1);
        CellValue text = new CellValue();
        text.setText("a");
        a.insert(text, 0);
        // The array now holds text, 3, null, 1, 2; sort puts the numbers in ascending order, then
        // the text, then the null slot last.
        a.sort();
        assertEquals(1, ((CellValue)a.getObject(0)).m_nNumber);
        assertEquals(2, ((CellValue)a.getObject(1)).m_nNumber);
        assertEquals(3, ((CellValue)a.getObject(2)).m_nNumber);
        assertSame(text, a.getObject(3));
        assertNull(a.getObject(4));
    }

    @Test
    void listenerListHandsOnAListenersException() {
        LocalizedException thrown = new LocalizedException(LocalizedException.eGeneric);
        int[] calls = {0};
        // The override throws on the first notification only, so the count shows whether the
        // second listener is reached.
        ListenerList list = new ListenerList() {
            protected void notifyListener(EventListener l, EventObject e) throws LocalizedException {
                if (++calls[0] == 1)
                    throw thrown;
            }
        };
        list.addListener(new EventListener() {});
        list.addListener(new EventListener() {});
        // notifyAll stops at the first exception: it wraps it in a ListenerEventException whose
        // cause is that exception and whose type is copied from it, and the second listener is
        // never called.
        ListenerEventException e = assertThrows(ListenerEventException.class, () -> list.notifyAll(new EventObject(this)));
        assertSame(thrown, e.getCause());
        assertSame(LocalizedException.eGeneric, e.getType());
        assertEquals(1, calls[0]);
    }
}
