package app.binary;

/**
 * Reads a text char by char, converting the width of the chars: mode 1 gives the half-width
 * forms of full-width chars, mode 2 the full-width forms of half-width chars. getNextChar gives
 * 0 at the end of the text.
 */
public class FormatHandlerBase {
    private CharBuffer m_text;
    private final short m_mode;
    private int m_nNext;

    public FormatHandlerBase(CharBuffer text, short mode) {
        m_text = text;
        m_mode = mode;
    }

    public char getNextChar() {
        if (m_text == null || m_nNext >= m_text.m_nLength)
            return 0;
        char c = m_text.m_chars[m_nNext++];
        if (m_mode == 1) {
            if (c >= '\uFF01' && c <= '\uFF5E')
                return (char)(c - 0xFEE0);
            return c == '\u3000' ? ' ' : c;
        }
        if (c >= '!' && c <= '~')
            return (char)(c + 0xFEE0);
        return c == ' ' ? '\u3000' : c;
    }

    /** Drops the text. */
    public void clear() {
        m_text = null;
        m_nNext = 0;
    }
}
