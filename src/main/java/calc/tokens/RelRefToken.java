/*
 * Reference token that pushes its cell through pushRefVRel with row and column only. clone still
 * copies the relativity flags through set.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaToken;

public class RelRefToken extends RefToken
{
  public RelRefToken(int a)
  {
    super(a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    RelRefToken token = new RelRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    calc.m_calcToken = m_next;
    calc.pushRefVRel(m_iRow, m_iCol);
  }

}
