package app.binary;

/**
 * A growable buffer of chars. m_chars holds the text in its first m_nLength slots. (Some files
 * name it TextBuffer or Text.)
 */
public class CharBuffer extends ChartData {
    public char[] m_chars;
    public int m_nLength;

    private static final char[] EMPTY = new char[0];

    public CharBuffer() {
        m_chars = EMPTY;
    }

    public CharBuffer(int capacity) {
        m_chars = new char[capacity];
    }

    public CharBuffer(char c) {
        m_chars = EMPTY;
        append(c);
    }

    public CharBuffer(char[] chars, int offset, int count) {
        m_chars = EMPTY;
        append(chars, offset, count);
    }

    public CharBuffer(String s) {
        m_chars = EMPTY;
        append(s);
    }

    public CharBuffer(CharBuffer src) {
        m_chars = EMPTY;
        append(src);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new CharBuffer();
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((CharBuffer)src);
    }

    public void copy(CharBuffer src) {
        m_nLength = 0;
        append(src);
    }

    public void clear() {
        m_nLength = 0;
    }

    public void shrink() {
        if (m_chars.length > m_nLength) {
            char[] chars = new char[m_nLength];
            System.arraycopy(m_chars, 0, chars, 0, m_nLength);
            m_chars = chars;
        }
    }

    public boolean isEmpty() {
        return m_nLength == 0;
    }

    public final int getLength() {
        return m_nLength;
    }

    public final int length() {
        return m_nLength;
    }

    public final char[] getChars() {
        return m_chars;
    }

    public final char charAt(int index) {
        return m_chars[index];
    }

    /** The last char, or 0 when the buffer is empty. */
    public char getLastChar() {
        return m_nLength > 0 ? m_chars[m_nLength - 1] : 0;
    }

    public void deleteLastChar() {
        if (m_nLength > 0)
            m_nLength--;
    }

    /** Makes room for size chars in all; the length stays. */
    private void ensureCapacity(int size) {
        if (size > m_chars.length) {
            // Grows by half again, so appending one char at a time stays cheap.
            char[] chars = new char[Math.max(size, m_chars.length + (m_chars.length >> 1) + 16)];
            System.arraycopy(m_chars, 0, chars, 0, m_nLength);
            m_chars = chars;
        }
    }

    /** Makes room for count more chars. */
    public void fastGrowSize(int count) {
        ensureCapacity(m_nLength + count);
    }

    /** Sets the length to size, growing the array as needed; new slots are left as they are. */
    public void makeSize(int size) {
        ensureCapacity(size);
        m_nLength = size;
    }

    public void init(String s) {
        m_nLength = 0;
        append(s);
    }

    public void init(CharBuffer src) {
        m_nLength = 0;
        append(src);
    }

    public void init(char[] chars, int offset, int count) {
        m_nLength = 0;
        append(chars, offset, count);
    }

    public void append(char c) {
        ensureCapacity(m_nLength + 1);
        m_chars[m_nLength++] = c;
    }

    public void append(CharValue c) {
        append(c.m_ch);
    }

    public void append(String s) {
        if (s != null)
            append(s, 0, s.length());
    }

    public void append(String s, int offset, int count) {
        ensureCapacity(m_nLength + count);
        s.getChars(offset, offset + count, m_chars, m_nLength);
        m_nLength += count;
    }

    public void append(CharBuffer src) {
        if (src != null)
            append(src.m_chars, 0, src.m_nLength);
    }

    public void append(char[] chars, int offset, int count) {
        ensureCapacity(m_nLength + count);
        System.arraycopy(chars, offset, m_chars, m_nLength, count);
        m_nLength += count;
    }

    /** Appends a copy of count chars of this buffer from start. */
    public void appendFromSelf(int start, int count) {
        ensureCapacity(m_nLength + count);
        System.arraycopy(m_chars, start, m_chars, m_nLength, count);
        m_nLength += count;
    }

    /** Removes the carriage returns and line feeds. */
    public void removeCRLFs() {
        int n = 0;
        for (int i = 0; i < m_nLength; i++) {
            if (m_chars[i] != '\r' && m_chars[i] != '\n')
                m_chars[n++] = m_chars[i];
        }
        m_nLength = n;
    }

    public void append(int value) {
        append(Integer.toString(value));
    }

    public void append(long value) {
        append(Long.toString(value));
    }

    /** Appends value in hex, upper case, padded with zeros to at least digits places. */
    public void appendHex(int value, int digits) {
        String s = Integer.toHexString(value).toUpperCase();
        repeatChar('0', digits - s.length());
        append(s);
    }

    /** Appends the bits of value as an unsigned number in base 32. */
    public void appendBase32Encoded(double value) {
        append(Long.toUnsignedString(Double.doubleToRawLongBits(value), 32));
    }

    /** Appends count copies of c. */
    public void repeatChar(char c, int count) {
        repeatChar(c, m_nLength, count);
    }

    /** Inserts count copies of c at pos. */
    public void repeatChar(char c, int pos, int count) {
        if (count <= 0)
            return;
        openGap(pos, count);
        java.util.Arrays.fill(m_chars, pos, pos + count, c);
    }

    /** Moves the chars from pos up by count, leaving a gap of count chars at pos. */
    private void openGap(int pos, int count) {
        ensureCapacity(m_nLength + count);
        System.arraycopy(m_chars, pos, m_chars, pos + count, m_nLength - pos);
        m_nLength += count;
    }

    public void insert(char c, int pos) {
        repeatChar(c, pos, 1);
    }

    public void insert(char c, int pos, int count) {
        repeatChar(c, pos, count);
    }

    public void insert(String s, int pos) {
        openGap(pos, s.length());
        s.getChars(0, s.length(), m_chars, pos);
    }

    /** Removes count chars at pos. */
    public void delete(int pos, int count) {
        System.arraycopy(m_chars, pos + count, m_chars, pos, m_nLength - pos - count);
        m_nLength -= count;
    }

    /** Replaces dstCount chars at dstPos with srcCount chars of src from srcOffset. */
    public void replace(char[] src, int srcOffset, int srcCount, int dstPos, int dstCount) {
        if (srcCount > dstCount)
            openGap(dstPos + dstCount, srcCount - dstCount);
        else if (srcCount < dstCount)
            delete(dstPos + srcCount, dstCount - srcCount);
        System.arraycopy(src, srcOffset, m_chars, dstPos, srcCount);
    }

    /** Replaces count chars at pos with the text of src. */
    public void replace(int pos, int count, CharBuffer src) {
        replace(src.m_chars, 0, src.m_nLength, pos, count);
    }

    /** Moves count chars of src from srcPos into this buffer at dstPos; they leave src. */
    public void cut(CharBuffer src, int srcPos, int dstPos, int count) {
        openGap(dstPos, count);
        System.arraycopy(src.m_chars, srcPos, m_chars, dstPos, count);
        src.delete(srcPos, count);
    }

    /** Keeps the count chars from start, as many of them as there are. */
    public void mid(int start, int count) {
        start = Math.min(start, m_nLength);
        count = Math.max(0, Math.min(count, m_nLength - start));
        System.arraycopy(m_chars, start, m_chars, 0, count);
        m_nLength = count;
    }

    /** Keeps the first count chars. */
    public void left(int count) {
        mid(0, count);
    }

    /** Keeps the last count chars. */
    public void right(int count) {
        mid(Math.max(0, m_nLength - count), count);
    }

    public CharBuffer substring(int start) {
        CharBuffer result = new CharBuffer(m_nLength - start);
        result.append(m_chars, start, m_nLength - start);
        return result;
    }

    /** The index of the first c at or after start, or -1. */
    public int findChar(int start, char c) {
        for (int i = start; i < m_nLength; i++) {
            if (m_chars[i] == c)
                return i;
        }
        return -1;
    }

    /** The index of the first carriage return or line feed at or after start, or -1. */
    public int findCRLF(int start) {
        for (int i = start; i < m_nLength; i++) {
            if (m_chars[i] == '\r' || m_chars[i] == '\n')
                return i;
        }
        return -1;
    }

    /** The index of the first occurrence of text at or after start, or -1. */
    public int find(int start, CharBuffer text) {
        for (int i = start; i + text.m_nLength <= m_nLength; i++) {
            int j = 0;
            while (j < text.m_nLength && m_chars[i + j] == text.m_chars[j])
                j++;
            if (j == text.m_nLength)
                return i;
        }
        return -1;
    }

    /**
     * The index of the first match of pattern, read from patternStart, at or after start, or -1.
     * With wildcards, '?' matches any char, '*' any run of chars (as long as it can) and '~'
     * takes the next char as it is. Without ignoreCase chars must be equal, else their weights
     * in table. matchLength, when given, gets the length of the match.
     */
    public int findWildcard(CollationTable table, int start, CharBuffer pattern, int patternStart,
            boolean ignoreCase, boolean wildcards, int[] matchLength) {
        for (int i = start; i <= m_nLength; i++) {
            int end = matchAt(table, i, pattern, patternStart, ignoreCase, wildcards);
            if (end >= 0) {
                if (matchLength != null)
                    matchLength[0] = end - i;
                return i;
            }
        }
        return -1;
    }

    /** True when the whole text matches the pattern, wildcards as findWildcard takes them, without regard to case. */
    public boolean matchesWildcard(CollationTable table, CharBuffer pattern) {
        int[] length = new int[1];
        return findWildcard(table, 0, pattern, 0, true, true, length) == 0 && length[0] == m_nLength;
    }

    /** Where a match of the pattern from pi that starts at pos ends, or -1. */
    private int matchAt(CollationTable table, int pos, CharBuffer pattern, int pi, boolean ignoreCase, boolean wildcards) {
        if (pi == pattern.m_nLength)
            return pos;
        char p = pattern.m_chars[pi];
        if (wildcards && p == '*') {
            for (int end = m_nLength; end >= pos; end--) {
                int result = matchAt(table, end, pattern, pi + 1, ignoreCase, wildcards);
                if (result >= 0)
                    return result;
            }
            return -1;
        }
        if (pos == m_nLength)
            return -1;
        if (wildcards && p == '~' && pi + 1 < pattern.m_nLength)
            p = pattern.m_chars[++pi];
        else if (wildcards && p == '?')
            return matchAt(table, pos + 1, pattern, pi + 1, ignoreCase, wildcards);
        char c = m_chars[pos];
        boolean same = ignoreCase ? table.getParseWeight(c) == table.getParseWeight(p) : c == p;
        return same ? matchAt(table, pos + 1, pattern, pi + 1, ignoreCase, wildcards) : -1;
    }

    /** True when a char needs more than one byte, so the text can't be stored compressed. */
    public boolean usesHiByte() {
        for (int i = 0; i < m_nLength; i++) {
            if (m_chars[i] > 0xFF)
                return true;
        }
        return false;
    }

    /** Appends a sheet or name part of a 3-D reference; inside quotes a quote is doubled. */
    public void concat3dPart(WeightTable table, String part, boolean quoted) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (quoted && c == '\'')
                append(c);
            append(c);
        }
    }

    public void concat3dPart(WeightTable table, CharBuffer part, boolean quoted) {
        concat3dPart(table, part.toString(), quoted);
    }

    public boolean equals(CopySource src) {
        CharBuffer other = (CharBuffer)src;
        if (other == null || other.m_nLength != m_nLength)
            return false;
        for (int i = 0; i < m_nLength; i++) {
            if (m_chars[i] != other.m_chars[i])
                return false;
        }
        return true;
    }

    public boolean equals(Object obj) {
        return obj instanceof CharBuffer && equals((CopySource)obj);
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < m_nLength; i++)
            h = 31 * h + m_chars[i];
        return h;
    }

    public boolean equalsIgnoreCase(CharBuffer other) {
        return other != null && toString().equalsIgnoreCase(other.toString());
    }

    public int compare(CopySource src) {
        return toString().compareTo(src.toString());
    }

    /**
     * Compares the texts by the string comparator of the group. Returns below 0, 0 or above 0 as
     * this text sorts before, with or after other.
     */
    public int compare(LockGroup group, CharBuffer other) {
        return compare(group, other, false);
    }

    public int compare(LockGroup group, CharBuffer other, boolean ignoreCase) {
        return group.getStringComparator().compare(m_chars, m_nLength, other.m_chars, other.m_nLength, ignoreCase);
    }

    public String toString() {
        return new String(m_chars, 0, m_nLength);
    }
}
