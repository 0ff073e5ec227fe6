/*
 * Numeric constant token with code 31. Evaluation stores the number in the evaluator's next slot.
 * Writing picks a short or long encoding, and unparsing prints the number either in plain form or
 * base32-encoded.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;
import app.binary.CharBuffer;

import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.CalcContext2;

public class NumberToken extends FormulaToken
{
  /**
   * The constant's value. AddConstantToken adds it during evaluation.
   */
  public double m_dNumber;

  public NumberToken(int attributes)
  {
    super((short) 31, attributes);
  }

  public NumberToken(double n, int attributes)
  {
    super((short) 31, attributes);
    m_dNumber = n;
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new NumberToken(m_dNumber, getAttributes());
  }

  public boolean equals(FormulaToken aBase)
  {
    if (super.equals(aBase) == false)
      return false;
    final NumberToken aAnotherToken = (NumberToken) aBase;
    return (m_dNumber == aAnotherToken.m_dNumber);
  }

  public void evaluate(FormulaEvaluator eval)
  {
    eval.m_calcToken = m_next;
    CellValue val = eval.getPreIncVal();
    val.m_eType = 1;
    val.m_nNumber = m_dNumber;
  }

  public void write(FormulaWriterBase fb)
  {
    // numbers that fit in an unsigned 16-bit word are written in the short form
    int n = (int) m_dNumber & 0xffff;
    // Worked cases: 5.0 gives n = 5, which is equal, so it uses code 30 and a word. 5.5 gives 5,
    // 70000 gives 4464 and -1 gives 65535; none of these is equal, so each uses code 31 and a full
    // double.
    if (n == m_dNumber)
    {
      fb.putToken(30);
      fb.putWord(n);
    }
    else
    {
      fb.putToken(31);
      fb.putDouble(m_dNumber);
    }
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    // Truncating to int makes 2.3 and 2.7 hash alike, while equals still tells them apart.
    f.addHash( (int) m_dNumber);
  }

  public void unparse(CalcContext2 cp)
  {
    if ( (cp.m_flags & 0x40000) != 0)
    {
      // "##" followed by the base32-encoded number
      CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
      buf.append('#');
      buf.append('#');
      buf.appendBase32Encoded(m_dNumber);
    }
    else
    {
      // The engine group formats the number into the next buffer, using the decimal separator
      // taken from cp.m_bli.
      cp.m_calcEngine.m_group.append(m_dNumber, cp.m_bufs[++cp.m_iBuf],
                                     cp.m_bli.m_ctDecimalSeparator);
    }
  }

}
