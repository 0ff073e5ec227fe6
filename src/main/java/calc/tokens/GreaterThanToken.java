/*
 * Token with code 13. It moves the evaluator on to the next token before delegating the
 * greater-than comparison to gt().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class GreaterThanToken extends FormulaToken
{
  public GreaterThanToken(int attributes)
  {
    super((short) 13, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new GreaterThanToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.gt();
  }

}
