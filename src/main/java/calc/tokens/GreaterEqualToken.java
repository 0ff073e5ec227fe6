/*
 * Token with code 12. It moves the evaluator on to the next token before delegating the
 * greater-or-equal comparison to ge().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class GreaterEqualToken extends FormulaToken
{
  public GreaterEqualToken(int attributes)
  {
    super((short) 12, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new GreaterEqualToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.ge();
  }

}
