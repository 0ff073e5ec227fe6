package app.binary;

/**
 * Reads a text char by char for the parsers: m_nNext is the next char to read and m_nLength the
 * end of the text in m_chars, and m_weights holds the parse weight of each char. A LockGroup
 * lends these out (getStringParser) and takes them back (release). A text from a String is
 * copied into the parser's own array (shared); one from a char array or a CharBuffer is read
 * where it stands.
 */
public class FormatGroup {
    public char[] m_chars;
    public short[] m_weights;
    public int m_nNext;
    public int m_nLength;
    /** Where the text starts in m_chars. */
    private int m_nStart;
    public final CollationTable m_wt;
    /** True while the text is in the parser's own array. */
    public boolean shared;
    /** The next parser of the group's pool. */
    public FormatGroup m_next;
    /** The number read by the last clipInt or clipIntWithoutSign. */
    public int m_nInt;
    /** The number read by the last clipDouble. */
    public double m_nDouble;

    public FormatGroup(LockGroup group) {
        m_wt = WeightTable.getWeightTable(group);
    }

    public void init(String s) {
        int n = s.length();
        if (!shared || m_chars == null || m_chars.length < n)
            m_chars = new char[n];
        s.getChars(0, n, m_chars, 0);
        shared = true;
        setText(0, n);
    }

    public void init(char[] chars, int offset, int count) {
        m_chars = chars;
        shared = false;
        setText(offset, count);
    }

    public void init(CharBuffer text) {
        init(text.m_chars, 0, text.m_nLength);
    }

    /** Reads the text of source from where source stands. */
    public void copy(FormatGroup source) {
        init(source.m_chars, source.m_nStart, source.m_nLength - source.m_nStart);
        m_nNext = source.m_nNext;
    }

    private void setText(int offset, int count) {
        m_nStart = offset;
        m_nNext = offset;
        m_nLength = offset + count;
        if (m_weights == null || m_weights.length < m_nLength)
            m_weights = new short[m_nLength];
        for (int i = offset; i < m_nLength; i++)
            m_weights[i] = m_wt.getParseWeight(m_chars[i]);
    }

    /** Drops the text. */
    public void clear() {
        if (!shared)
            m_chars = null;
        m_nStart = m_nNext = m_nLength = 0;
    }

    /** Goes back to the start of the text. */
    public void restart() {
        m_nNext = m_nStart;
    }

    public boolean atEnd() {
        return m_nNext >= m_nLength;
    }

    public int getNrCharsLeft() {
        return Math.max(0, m_nLength - m_nNext);
    }

    public void advance() {
        m_nNext++;
    }

    public void backup() {
        m_nNext--;
    }

    /** The next char, or 0 past the end; it moves on in both cases. */
    public char getNextChar() {
        char c = getNextCharWithoutAdvance();
        m_nNext++;
        return c;
    }

    public char getNextCharWithoutAdvance() {
        return getCharFromOffset(0);
    }

    /** The char offset places after the next one, or 0 past the end. */
    public char getCharFromOffset(int offset) {
        int i = m_nNext + offset;
        return i < m_nLength ? m_chars[i] : 0;
    }

    /** The weight of the next char, or 0 past the end; it moves on in both cases. */
    public short getNextWeight() {
        short w = getNextWeightWithoutAdvance();
        m_nNext++;
        return w;
    }

    public short getNextWeightWithoutAdvance() {
        return m_nNext < m_nLength ? m_weights[m_nNext] : 0;
    }

    /** Reads the next char if it has the given weight. */
    public boolean clipChar(short weight) {
        if (m_nNext < m_nLength && m_weights[m_nNext] == weight) {
            m_nNext++;
            return true;
        }
        return false;
    }

    /** Reads the next chars if their weights are those of token. */
    public boolean clipToken(short[] token) {
        if (getNrCharsLeft() < token.length)
            return false;
        for (int i = 0; i < token.length; i++) {
            if (m_weights[m_nNext + i] != token[i])
                return false;
        }
        m_nNext += token.length;
        return true;
    }

    /** The index of the first char from the next one that has the given weight, or -1. */
    public int findChar(short weight) {
        for (int i = m_nNext; i < m_nLength; i++) {
            if (m_weights[i] == weight)
                return i;
        }
        return -1;
    }

    /** The text from the next char to the end. */
    public String getString() {
        return new String(m_chars, m_nNext, getNrCharsLeft());
    }

    /** The count chars from index start of m_chars. */
    public String getString(int start, int count) {
        return new String(m_chars, start, count);
    }

    /** The whole text. */
    public String toString() {
        return new String(m_chars, m_nStart, m_nLength - m_nStart);
    }

    private int digit(int i) {
        short w = i < m_nLength ? m_weights[i] : 0;
        return m_wt.isDigit(w) ? w - '0' : -1;
    }

    /** Reads an integer with an optional sign into m_nInt. */
    public boolean clipInt() {
        int start = m_nNext;
        boolean negative = clipChar((short)'-');
        if (!negative)
            clipChar((short)'+');
        if (clipIntWithoutSign(0, Integer.MAX_VALUE)) {
            if (negative)
                m_nInt = -m_nInt;
            return true;
        }
        m_nNext = start;
        return false;
    }

    /** Reads the digits of a number from min to max into m_nInt. */
    public boolean clipIntWithoutSign(int min, int max) {
        long n = 0;
        int i = m_nNext;
        for (int d; (d = digit(i)) >= 0 && n <= max; i++)
            n = n * 10 + d;
        if (i == m_nNext || n < min || n > max)
            return false;
        m_nNext = i;
        m_nInt = (int)n;
        return true;
    }

    /**
     * Reads a number into m_nDouble: blanks, a sign, digits that thousands separators may group
     * by three, a decimal separator with more digits, an exponent, and blanks.
     */
    public boolean clipDouble(CharValue thousands, CharValue decimal) {
        int start = m_nNext;
        StringBuilder sb = new StringBuilder();
        while (clipChar((short)' '))
            ;
        if (clipChar((short)'-'))
            sb.append('-');
        else
            clipChar((short)'+');
        int digits = 0;
        for (;;) {
            int d = digit(m_nNext);
            if (d >= 0) {
                sb.append((char)('0' + d));
                digits++;
                m_nNext++;
            } else if (digits > 0 && digit(m_nNext + 1) >= 0 && digit(m_nNext + 2) >= 0 && digit(m_nNext + 3) >= 0
                    && digit(m_nNext + 4) < 0 && clipChar(thousands.m_nWeight)) {
                continue;
            } else {
                break;
            }
        }
        if (clipChar(decimal.m_nWeight)) {
            sb.append('.');
            for (int d; (d = digit(m_nNext)) >= 0; m_nNext++, digits++)
                sb.append((char)('0' + d));
        }
        if (digits > 0 && (getNextWeightWithoutAdvance() == 'E')) {
            int mark = m_nNext++;
            String sign = clipChar((short)'-') ? "-" : "";
            if (sign.isEmpty())
                clipChar((short)'+');
            if (clipIntWithoutSign(0, 9999))
                sb.append('E').append(sign).append(m_nInt);
            else
                m_nNext = mark;
        }
        while (clipChar((short)' '))
            ;
        if (digits == 0) {
            m_nNext = start;
            return false;
        }
        m_nDouble = Double.parseDouble(sb.toString());
        return true;
    }
}
