/*
 * Token with code 10. It moves the evaluator on to the next token before delegating the
 * less-or-equal comparison to le().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class LessEqualToken extends FormulaToken
{
  public LessEqualToken(int attributes)
  {
    super((short) 10, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new LessEqualToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.le();
  }

}
