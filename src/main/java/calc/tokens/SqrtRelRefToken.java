/*
 * Variant of SqrtRefToken that reads the cell through getRefNumAndIncRel, using only row and
 * column. Writing, hashing and unparsing are inherited.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaToken;
import formula.FormulaEvaluator;

// SQRT applied to a relative cell reference
public class SqrtRelRefToken extends SqrtRefToken
{
  public SqrtRelRefToken(int attributes)
  {
    super(attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    SqrtRelRefToken token = new SqrtRelRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getRefNumAndIncRel(m_iRow, m_iCol);
    if (cv != null)
    {
      final double n = cv.m_nNumber;
      // Same rule as the parent: non-negative numbers get a root, and anything else, including
      // NaN, stores error 6. A null lookup does nothing.
      if (n >= 0.0)
        calc.m_val.m_nNumber = Math.sqrt(n);
      else
        calc.m_val.setError((short) 6);
    }
  }

}
