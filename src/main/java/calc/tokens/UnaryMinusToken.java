/*
 * Token with code 19. It advances the evaluator to the next token, then delegates the unary minus
 * to uMinus().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class UnaryMinusToken extends FormulaToken
{
  public UnaryMinusToken(int attributes)
  {
    super((short) 19, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new UnaryMinusToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.uMinus();
  }

}
