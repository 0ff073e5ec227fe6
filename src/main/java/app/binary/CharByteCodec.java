/*
 * Converts between single bytes and Unicode chars through unicodeTable, which a subclass fills
 * with 256 entries, and through a reverse table derived from it. buildReverseTable must run after
 * unicodeTable is filled and before continueFromUnicode; while every page is null, each nonzero
 * char encodes as defaultChar.
 */
package app.binary;

public abstract class CharByteCodec extends CodecBase
{
  protected char[] unicodeTable;
  // Two-level reverse lookup: the high 6 bits of a char pick a 1024-entry page
  private byte[][] reverseTable = new byte[64][];
  
  protected void buildReverseTable()
  {
    for (int c = 0; c < 256; c++) {
      if (this.unicodeTable[c] != 0)
      {
        // The char is split into a page and a slot: 0x20AC gives page 0x20AC >> 10 = 8 and slot
        // 0x20AC & 0x3FF = 0xAC. Pages are allocated only when a char lands in them.
        final int nLevel1 = this.unicodeTable[c] >> 10;
        final int nLevel2 = this.unicodeTable[c] & 0x3FF;
        if (this.reverseTable[nLevel1] == null) {
          this.reverseTable[nLevel1] = new byte[1024];
        }
        this.reverseTable[nLevel1][nLevel2] = ((byte) c);
      }
    }
  }
  
  public int continueFromUnicode(final byte[] dest, final CharBuffer src, final int nOffSrc, final int nBytes, final byte defaultChar)
  {
    byte b = 0;
    char c = 0;
    // A null destination writes nothing and just reports the byte count the call would produce.
    if (dest == null) {
      return nBytes;
    }
    if (dest.length < nBytes) {
      return -1;
    }
    for (int i = 0; i < nBytes; i++)
    {
      c = src.charAt(nOffSrc + i);
      // Shifting by '\n' is a shift by 10, the same page split that buildReverseTable uses.
      final int nLevel1 = c >> '\n';
      // A zero slot means no byte maps to that char, so it becomes defaultChar. Char 0 is exempt
      // so that it is not replaced.
      if (((this.reverseTable[nLevel1] == null) || ((b = this.reverseTable[nLevel1][(c & 0x3FF)]) == 0)) && (c != 0)) {
        dest[i] = defaultChar;
      } else {
        dest[i] = b;
      }
    }
    return nBytes;
  }
  
  public CharBuffer continueToUnicode(CharBuffer buf, final byte[] src, final int nOffSrc, final int nBytes, final char defaultUChar)
  {
    if (buf == null) {
      buf = new CharBuffer(nBytes);
    }
    buf.makeSize(nBytes);
    for (int i = 0; i < nBytes; i++)
    {
      // Masking turns the signed byte into a table index from 0 to 255.
      final int idx = src[nOffSrc + i] & 0xFF;
      final char c = this.unicodeTable[idx];
      // A zero entry marks an unmapped byte, which becomes defaultUChar, but byte 0 keeps whatever
      // its table entry holds.
      if ((c == 0) && (idx != 0)) {
        buf.m_chars[i] = defaultUChar;
      } else {
        buf.m_chars[i] = c;
      }
    }
    return buf;
  }
}
