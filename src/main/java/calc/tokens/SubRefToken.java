/*
 * Subtracts one referenced cell's number from the evaluator's current value, all in one token.
 * When written, hashed or unparsed, it appears as the reference followed by code 4, the code
 * SubtractToken is built with.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.OperatorToken;
import formula.CalcContext2;

public class SubRefToken extends RefToken
{
  public SubRefToken(int a)
  {
    super(a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    SubRefToken token = new SubRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getNumAndRefNum(m_iRow, m_bRowRelative,
                                        m_iCol, m_bColRelative);
    // A null lookup leaves calc.m_val as it is. Otherwise a current 10 minus a cell holding 3
    // leaves 7.
    if (cv != null)
      calc.m_val.m_nNumber -= cv.m_nNumber;
  }

  public void write(FormulaWriterBase fb)
  {
    super.write(fb);
    fb.putToken(4);
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    f.addHash(4);
  }

  public void unparse(CalcContext2 cp)
  {
    super.unparse(cp);
    OperatorToken.unparse((short) 4, cp);
  }

}
