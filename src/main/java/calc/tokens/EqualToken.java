/*
 * Token with code 11. It advances the evaluator to the next token, then delegates the comparison
 * to the evaluator's eq().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class EqualToken extends FormulaToken
{
  public EqualToken(int attributes)
  {
    super((short) 11, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new EqualToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.eq();
  }

}
