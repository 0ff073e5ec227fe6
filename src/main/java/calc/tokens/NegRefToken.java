/*
 * Negates the number of one referenced cell, all in one token. When written, hashed or unparsed,
 * it appears as the reference followed by code 19, the code UnaryMinusToken is built with.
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

public class NegRefToken extends RefToken
{
  public NegRefToken(int a)
  {
    super(a);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    NegRefToken token = new NegRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getRefNumAndInc(m_iRow, m_bRowRelative,
                                        m_iCol, m_bColRelative);
    // The cell's number, with its sign flipped, replaces the number in calc.m_val, so a cell
    // holding 4 gives -4. If the lookup returns null, calc.m_val is left untouched.
    if (cv != null)
      calc.m_val.m_nNumber = -cv.m_nNumber;
  }

  public void write(FormulaWriterBase fb)
  {
    super.write(fb);
    fb.putToken(19);
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    f.addHash(19);
  }

  public void unparse(CalcContext2 cp)
  {
    super.unparse(cp);
    OperatorToken.unparse((short) 19, cp);
  }

}
