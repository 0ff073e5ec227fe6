/*
 * Function token built with code 33 and an AddinFunction. clone reuses the same m_func object, and
 * evaluation advances the evaluator before calling its sqrt().
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FuncToken;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.AddinFunction;

public class SqrtToken extends FuncToken
{
  public SqrtToken(AddinFunction func, int a)
  {
    super(func, (short) 33, a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new SqrtToken(m_func, getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.sqrt();
  }
}
