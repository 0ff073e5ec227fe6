/*
 * Adds the constant held in the inherited m_dNumber to the evaluator's current value, all in one
 * token. When written, hashed or unparsed, it appears as the number followed by operator code 3.
 */
package calc.tokens;

import sheet.CopyOptions;

import formula.OperatorToken;
import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.CalcContext2;
import formula.ResultValue;

public class AddConstantToken extends NumberToken
{
  public AddConstantToken(int a)
  {
    super(a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    AddConstantToken token = new AddConstantToken(getAttributes());
    token.m_dNumber = m_dNumber;
    return token;
  }

  public void evaluate(FormulaEvaluator calc)
  {
    calc.m_calcToken = m_next;
    ResultValue v = calc.getCurVal();
    // A value that is not already numeric goes through checkNumber. If that fails, nothing is
    // added and the current value stays as it was.
    if (v.isNumber() || (v.checkNumber(calc)))
    {
      v.m_nNumber += m_dNumber;
    }
  }

  public void write(FormulaWriterBase fb)
  {
    super.write(fb);
    fb.putToken(3);
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    f.addHash(3);
  }

  public void unparse(CalcContext2 cp)
  {
    super.unparse(cp);
    OperatorToken.unparse((short) 3, cp);
  }

}
