/*
 * Token with code 14. It advances the evaluator to the next token, then delegates the not-equal
 * comparison to ne().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class NotEqualToken extends FormulaToken
{
  public NotEqualToken(int attributes)
  {
    super((short) 14, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new NotEqualToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.ne();
  }

}
