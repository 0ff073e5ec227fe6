/*
 * Variant of SubRefToken that looks the cell up through getNumAndRefNumRel, using only row and
 * column. It keeps the inherited write, hash and unparse forms.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class SubRelRefToken extends SubRefToken
{
  public SubRelRefToken(int attributes)
  {
    super(attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    SubRelRefToken token = new SubRelRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getNumAndRefNumRel(m_iRow, m_iCol);
    // A null result from the lookup skips the subtraction.
    if (cv != null)
      calc.m_val.m_nNumber -= cv.m_nNumber;
  }

}
