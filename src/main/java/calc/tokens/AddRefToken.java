/*
 * Adds the number of one referenced cell to the evaluator's current value, all in one token. When
 * written, hashed or unparsed, it appears as the reference followed by operator code 3.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaEvaluator;
import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.OperatorToken;
import formula.CompiledFormula;
import formula.CalcContext2;

public class AddRefToken extends RefToken
{
  public AddRefToken(int a)
  {
    super(a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    AddRefToken token = new AddRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getNumAndRefNum(m_iRow, m_bRowRelative,
                                        m_iCol, m_bColRelative);
    // If getNumAndRefNum returns null, the addition is skipped and calc.m_val is unchanged.
    // Otherwise a current 5 and a cell holding 2 give 7.
    if (cv != null)
      calc.m_val.m_nNumber += cv.m_nNumber;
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
