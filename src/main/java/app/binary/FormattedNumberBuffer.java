/*
 * Holds a formatted number's characters together with positions that later passes need: markers
 * that become spaces, the fill-character position, and the span of a general-format number. Any
 * insertion or removal must be followed by adjustIndexes so those positions stay aligned with the
 * text, as insertFillChar and shrinkGeneralFormattedString do. shrinkGeneralFormattedString
 * re-renders the general number with fewer digits, and getBufferWithSpaces produces a copy with
 * spaces inserted at the markers.
 */
package app.binary;

public class FormattedNumberBuffer extends CharBuffer
{
  public CharBuffer m_buf;
  public DoubleFormatter m_doubleToDigits;
  public CharMetrics[] m_spaceChars;
  public int m_nFillPos;
  public int m_nSpaceChars;
  public boolean m_bIsGeneral;
  public double m_nGeneralValue;
  public int m_nGeneralPrecision;
  public int m_nGeneralStart;
  public int m_nGeneralEnd;
  public int m_iColor;
  public char m_cFillChar;
  public boolean m_bIsColorIndex;
  public boolean m_bAllYearsYYYY;
  
  /**
   * Both copy hooks throw UnsupportedOperationException, so this buffer cannot take part in
   * container copying.
   */
  public CopyableContainer newInstance(final CopyInfo copyInfo)
  {
    throw new UnsupportedOperationException();
  }
  
  public void copy(final CopySource src, final CopyInfo copyInfo)
  {
    throw new UnsupportedOperationException();
  }
  
  public void addSpaceChar(final char ch, final int idx)
  {
    final int nSize = this.m_spaceChars != null ? this.m_spaceChars.length : 0;
    if (this.m_nSpaceChars == nSize)
    {
      // Capacity grows 0, 1, 3, 7 and so on, and each new slot is pre-filled with a CharMetrics so
      // later calls and calls after resetFormat only overwrite fields.
      final int nNewSize = 2 * nSize + 1;
      final CharMetrics[] spaceChars = new CharMetrics[nNewSize];
      if (nSize > 0) {
        System.arraycopy(this.m_spaceChars, 0, spaceChars, 0, nSize);
      }
      for (int i = nSize; i < nNewSize; i++) {
        spaceChars[i]= new CharMetrics();
      }
      this.m_spaceChars = spaceChars;
    }
    this.m_spaceChars[this.m_nSpaceChars].m_nPos = idx;
    this.m_spaceChars[(this.m_nSpaceChars++)].m_cChar = ch;
  }
  
  public void addSpaceChar(final CharValue ct, final int idx)
  {
    final int nSize = this.m_spaceChars != null ? this.m_spaceChars.length : 0;
    if (this.m_nSpaceChars == nSize)
    {
      final int nNewSize = 2 * nSize + 1;
      final CharMetrics[] spaceChars = new CharMetrics[nNewSize];
      if (nSize > 0) {
        System.arraycopy(this.m_spaceChars, 0, spaceChars, 0, nSize);
      }
      for (int i = nSize; i < nNewSize; i++) {
        spaceChars[i]= new CharMetrics();
      }
      this.m_spaceChars = spaceChars;
    }
    this.m_spaceChars[this.m_nSpaceChars].m_nPos = idx;
    this.m_spaceChars[(this.m_nSpaceChars++)].m_cChar = ct.m_ch;
  }
  
  public void adjustIndexes(final int nAddPos, final int nAdd)
  {
    for (int i = 0; i < this.m_nSpaceChars; i++) {
      // Positions at or after the edit point move; with a marker at 5, inserting 3 characters at 5
      // moves it to 8.
      if (this.m_spaceChars[i].m_nPos >= nAddPos) {
        this.m_spaceChars[i].m_nPos += nAdd;
      }
    }
    if (this.m_nGeneralStart >= nAddPos) {
      this.m_nGeneralStart += nAdd;
    }
    if (this.m_nGeneralEnd >= nAddPos) {
      this.m_nGeneralEnd += nAdd;
    }
    if (this.m_nFillPos >= nAddPos) {
      this.m_nFillPos += nAdd;
    }
  }
  
  public void insertFillChar(final int nFillLen)
  {
    insert(this.m_cFillChar, this.m_nFillPos, nFillLen);
    // The fill position itself also moves by nFillLen, because the test in adjustIndexes is
    // greater-or-equal.
    adjustIndexes(this.m_nFillPos, nFillLen);
  }
  
  public void resetFormat()
  {
    this.m_cFillChar = '\0';
    this.m_bIsGeneral = false;
    this.m_bIsColorIndex = false;
    // Only the count is reset; the marker objects are kept for reuse, and the general span fields
    // keep their old values.
    this.m_nSpaceChars = 0;
    clear();
  }
  
  public void setAllYearsYYYY()
  {
    this.m_bAllYearsYYYY = true;
  }
  
  public boolean shrinkGeneralFormattedString()
  {
    final int nOldLength = this.m_nLength;
    // Each pass drops one digit of precision and renders m_nGeneralValue into m_buf with the
    // default locale's decimal separator. The first render that is shorter than the current span
    // replaces it; a 10-char span with an 8-char render gives nRemove 2. If precision reaches 0
    // first, the text is left as it was and the method returns false.
    while (this.m_nGeneralPrecision > 0)
    {
      this.m_nGeneralPrecision -= 1;
      if (this.m_doubleToDigits == null)
      {
        this.m_buf = new CharBuffer();
        this.m_doubleToDigits = new DoubleFormatter();
      }
      this.m_buf.clear();
      this.m_doubleToDigits.doubleToDigits(this.m_nGeneralValue, this.m_nGeneralPrecision, -1, true, 0);
      this.m_doubleToDigits.append(this.m_buf, LocaleUtil.getBasicLocaleInfo(null, LocaleUtil.getDefault()).m_ctDecimalSeparator);
      final int nRemove = this.m_nGeneralEnd - this.m_nGeneralStart - this.m_buf.m_nLength;
      if (nRemove > 0)
      {
        replace(this.m_buf.m_chars, 0, this.m_buf.m_nLength, this.m_nGeneralStart, this.m_nGeneralEnd - this.m_nGeneralStart);
        // Everything from the old end onward, the end included, moves back by nRemove, so the span
        // now fits the shorter text.
        adjustIndexes(this.m_nGeneralEnd, -nRemove);
        return true;
      }
    }
    return false;
  }
  
  public CharBuffer getBufferWithSpaces()
  {
    final CharBuffer result = new CharBuffer(this);
    if (this.m_spaceChars != null) {
      // Inserting from the last marker back to the first means each insertion shifts only text
      // after it, so earlier marker positions stay valid without adjusting them. Markers whose
      // char is 0 are skipped.
      for (int i = this.m_nSpaceChars; i-- > 0;) {
        if (this.m_spaceChars[i].m_cChar != 0) {
          result.insert(' ', this.m_spaceChars[i].m_nPos);
        }
      }
    }
    return result;
  }
}
