/*
 * Token with code 22 whose evaluation sets the evaluator's next value slot to empty.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CalcContext2;

public class EmptyToken extends FormulaToken
{
  public EmptyToken(int attributes)
  {
    super((short) 22, attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new EmptyToken(getAttributes());
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    calc.getPreIncVal().setEmpty();
  }

  public void unparse(CalcContext2 cp)
  {
    // Takes the next buffer slot without writing to it or clearing it.
    ++cp.m_iBuf;
  }

}
