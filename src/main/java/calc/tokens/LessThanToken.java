/*
 * Token with code 9. It moves the evaluator on to the next token before delegating the less-than
 * comparison to lt().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;

public class LessThanToken extends FormulaToken
{
  public LessThanToken(int attributes)
  {
    super((short) 9, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new LessThanToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.lt();
  }

}
