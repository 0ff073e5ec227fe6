package app.binary;

/**
 * Converts text between chars and the bytes of a code page. The "continue" forms convert a
 * piece of a text; fromUnicode converts the start of a text and writes what the code page puts
 * before a text, such as a byte order mark. With a null dest the conversions from chars return
 * the number of bytes they need, and -1 when dest is too small.
 */
public abstract class CodecBase {

    public abstract int continueFromUnicode(byte[] dest, CharBuffer src, int offset, int count, byte defaultChar);

    public abstract CharBuffer continueToUnicode(CharBuffer dest, byte[] src, int offset, int count, char defaultChar);

    public int fromUnicode(byte[] dest, CharBuffer src, int offset, int count) {
        return continueFromUnicode(dest, src, offset, count);
    }

    /** Chars that the code page lacks become '?'. */
    public int continueFromUnicode(byte[] dest, CharBuffer src, int offset, int count) {
        return continueFromUnicode(dest, src, offset, count, (byte)'?');
    }

    /** Bytes that the code page does not map become '?'. */
    public CharBuffer toUnicode(CharBuffer dest, byte[] src, int offset, int count) {
        return continueToUnicode(dest, src, offset, count, '?');
    }
}
