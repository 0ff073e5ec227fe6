/*
 * Token with code 4. It advances the evaluator to the next token, then delegates the subtraction
 * to sub().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class SubtractToken extends FormulaToken
{
  public SubtractToken(int attributes)
  {
    super((short) 4, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new SubtractToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.sub();
  }

}
