/*
 * Token with code 18 whose evaluation only advances the evaluator to the next token. No value is
 * touched.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class NoOpToken extends FormulaToken
{
  public NoOpToken(int attributes)
  {
    super((short) 18, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new NoOpToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
  }

}
