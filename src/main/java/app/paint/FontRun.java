/*
 * Pairs a Font with the text position where that font begins to apply.
 */
package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.CopyUtil;

public class FontRun extends ChartData {

  public Font m_font; // text formatting spec. (definition)
  public int m_iPos; // position within text where this format applies
public FontRun() {}


protected FontRun(final FontRun src, CopyInfo where) {
	super(src, where);
	}

@Override
public CopyableContainer newInstance(CopyInfo where) {
	return new FontRun(this, where);
	}

@Override
public void copy(CopySource orig, CopyInfo where) {
	final FontRun withObj = (FontRun)orig;
	
  // A null CopyInfo shares the source's Font reference; otherwise CopyUtil supplies the
  // destination copy of that Font.
  m_font  = where == null ?  withObj.m_font: 
		(Font) CopyUtil.getDstCopy( withObj.m_font, where);
	
	m_iPos = withObj.m_iPos;
	}

  /**
   * Overloads rather than overrides Object.equals; runs match when the fonts are the same object
   * or Font.equals holds, and the positions are equal.
   */
  public boolean equals(final FontRun prun) {
    return this == prun
          || ((m_font == prun.m_font || m_font.equals(prun.m_font)) && m_iPos == prun.m_iPos);
    }

  public String toString() {
	 return super.toString();
  }
}
