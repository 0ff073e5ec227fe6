package app.paint;

/**
 * Returns 0 when all four sizes match and 1 otherwise; the font is not compared and no ordering is
 * implied.
 */
public class SizeBasis {

  public short m_sWidth;
  public short m_sHeight;
  public short m_sFontHeight;
  public short m_sScale;
  public Font m_font;

  SizeBasis(Font font) {
     m_font = font;
  }

  /**
  * Compares with another size-basis
  */
  public int compare(SizeBasis cmp) {
    return m_sWidth == cmp.m_sWidth && m_sHeight == cmp.m_sHeight
        && m_sFontHeight == cmp.m_sFontHeight && m_sScale == cmp.m_sScale ? 0 : 1;
  }

  /**
  * Copies another size-basis into this object.
  */
  public void copy(SizeBasis from) {
    m_sWidth = from.m_sWidth;
    m_sHeight = from.m_sHeight;
    m_sFontHeight = from.m_sFontHeight;
    m_sScale = from.m_sScale;
  }

  /**
  * Resets the size basis
  */
  public void init() {
    m_sWidth = m_sHeight = 0;
    m_sFontHeight = (short)m_font.m_nHeight;
    m_sScale = 0;
  }

  /**
  * Returns true if the size basis is established
  */
  public boolean isSizeBasisEstablished() {
    // Only width and height count, so a basis fresh from init is not established even though it
    // has a font height.
    return m_sWidth != 0 || m_sHeight != 0;
  }

}
