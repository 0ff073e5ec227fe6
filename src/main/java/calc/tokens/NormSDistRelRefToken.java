/*
 * Variant of NormSDistRefToken that reads the cell through getRefNumAndIncRel, using only row and
 * column. Writing, hashing, flags and unparsing are inherited.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.Distributions;

// NORMSDIST applied to a relative cell reference
public class NormSDistRelRefToken extends NormSDistRefToken
{
  public NormSDistRelRefToken(int attributes)
  {
    super(attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    NormSDistRelRefToken token = new NormSDistRelRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getRefNumAndIncRel(m_iRow, m_iCol);
    // A null lookup leaves calc.m_val as it was instead of applying normsdist.
    if (cv != null)
      calc.m_val.m_nNumber = Distributions.normsdist(cv.m_nNumber);
  }

}
