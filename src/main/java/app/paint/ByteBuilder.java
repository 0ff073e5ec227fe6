package app.paint;

import app.binary.CharBuffer;

/**
 * A text buffer that carries the font runs of its text; m_textRuns is null for text in one font.
 */
public class ByteBuilder extends CharBuffer {
    public FontRunList m_textRuns;

    public ByteBuilder() {
    }

    public ByteBuilder(int capacity) {
        super(capacity);
    }

    /**
     * A copy of the chars of text, with runs as its font runs.
     */
    public ByteBuilder(CharBuffer text, FontRunList runs) {
        super(text);
        m_textRuns = runs;
    }

    /**
     * The font runs of text, or null when it has none.
     */
    public static FontRunList getTextRuns(CharBuffer text) {
        return text instanceof ByteBuilder ? ((ByteBuilder)text).m_textRuns : null;
    }

    public FontRunList getTextRuns() {
        return m_textRuns;
    }

    public void setTextRuns(FontRunList runs) {
        m_textRuns = runs;
    }

    /**
     * Makes room for count more chars.
     */
    public void growSize(int count) {
        fastGrowSize(count);
    }

    public void init(char c) {
        clear();
        append(c);
    }
}
