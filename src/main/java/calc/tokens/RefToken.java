/*
 * Single-cell reference token with code 68. It pushes the cell's value through pushRefV with row,
 * column and both relativity flags.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaToken;

public class RefToken extends formula.RefToken
{
  public RefToken(int a)
  {
    super((short) 68, a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    RefToken token = new RefToken(getAttributes());
    // set copies the position and both flags, so the clone refers to the same cell.
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    calc.m_calcToken = m_next;
    calc.pushRefV(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
  }

}
