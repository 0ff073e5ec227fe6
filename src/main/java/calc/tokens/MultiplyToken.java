/*
 * Token with code 5. It advances the evaluator to the next token, then delegates the
 * multiplication to mul().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class MultiplyToken extends FormulaToken
{
  public MultiplyToken(int attributes)
  {
    super((short) 5, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new MultiplyToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.mul();
  }

}
