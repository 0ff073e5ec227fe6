package app.paint;

import app.binary.CharBuffer;
import app.binary.LockGroup;

import java.text.BreakIterator;

/**
 * What text layout needs to know about the chars of a text: where lines may break and which
 * chars are spaces, given as one set of flags per char. Breaks follow the JDK's line rules for
 * every locale, and no text is flagged for reordering or shaping.
 */
public class TextLayoutInfo {
    /**
     * The char is a space, where justification adds room.
     */
    static final int SPACE = 0x100000;

    /**
     * No line may break after the char.
     */
    static final int NO_BREAK_AFTER = 0x20000;

    /**
     * The char goes on the measuring run of the char before it.
     */
    static final int SAME_RUN = 0x200000;

    private static final TextLayoutInfo s_info = new TextLayoutInfo();

    private TextLayoutInfo() {
    }

    public static TextLayoutInfo getTextLayoutInfo(int uiLocale) {
        return s_info;
    }

    public static TextLayoutInfo getTextLayoutInfo(LockGroup group) {
        return getTextLayoutInfo(group.getUILocale());
    }

    /**
     * The flags of each char of text, in attributes when it is long enough, else in a new array.
     */
    public int[] getTextLayoutInfo(int[] attributes, CharBuffer text) {
        int length = text.m_nLength;
        if (attributes == null || attributes.length < length)
            attributes = new int[length];
        BreakIterator breaks = BreakIterator.getLineInstance();
        breaks.setText(text.toString());
        for (int i = 0; i < length; i++) {
            int flags = SAME_RUN;
            if (Character.isSpaceChar(text.m_chars[i]))
                flags |= SPACE;
            if (i + 1 < length && !breaks.isBoundary(i + 1))
                flags |= NO_BREAK_AFTER;
            attributes[i] = flags;
        }
        return attributes;
    }

    /**
     * Reorders or shapes the chars of a laid out text; no text is flagged for it.
     */
    public void transformText(TextLayout layout, int[] attributes) {
    }

    /**
     * The reading order a text takes from its first strong char: 2 right to left, else 1.
     */
    public int resolveContextReadingOrder(char[] chars, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            switch (Character.getDirectionality(chars[i])) {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                return 1;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                return 2;
            default:
                break;
            }
        }
        return 1;
    }

    public int resolveContextReadingOrder(CharBuffer text) {
        return resolveContextReadingOrder(text.m_chars, 0, text.m_nLength);
    }
}
