/*
 * Token with code 15 that delegates to the evaluator's iSect() after advancing. Its
 * package-private constructor limits creation to calc.tokens.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class IntersectToken extends FormulaToken
{
  IntersectToken(int attributes)
  {
    super((short) 15, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new IntersectToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.iSect();
  }

}
