/*
 * Pairs a character buffer with a view, an index and a type code; the index starts at -1.
 */
package sheet;

import app.binary.ChartData;

import app.binary.CharBuffer;

public class ViewBuffer
  extends ChartData
{
  public CharBuffer m_buffer = new CharBuffer();
  public BookView2 m_view;
  public int m_nIndex;
  public short m_eType;
  
  public ViewBuffer(BookView2 view)
  {
    this.m_view = view;
    this.m_nIndex = -1;
  }
}
