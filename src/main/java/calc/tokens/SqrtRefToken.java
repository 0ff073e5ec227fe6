/*
 * Takes the square root of one referenced cell's number, all in one token. When written, hashed or
 * unparsed, it appears as the reference followed by the call data for function entry 20.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CellValue;

import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.CalcContext2;
import formula.AddinFunction;

// SQRT (add-in function 20) applied to a single cell reference
public class SqrtRefToken extends RefToken
{
  public SqrtRefToken(int attributes)
  {
    super(attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    SqrtRefToken token = new SqrtRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getRefNumAndInc(m_iRow, m_bRowRelative,
                                        m_iCol, m_bColRelative);
    if (cv != null)
    {
      final double n = cv.m_nNumber;
      // A cell holding 9 yields 3. A negative value such as -4 stores error code 6 instead, and so
      // does NaN, because the comparison is false for it. A null lookup changes nothing.
      if (n >= 0)
        calc.m_val.m_nNumber = Math.sqrt(n);
      else
        calc.m_val.setError((short) 6);
    }
  }

  public void write(FormulaWriterBase fb)
  {
    super.write(fb);
    // Uses the same code 33 and entry-word pattern as NormSDistRefToken, here with entry 20.
    fb.putOperandToken(33);
    fb.putWord(20);
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    f.addHash(33);
    f.addHash(20);
  }

  public void unparse(CalcContext2 cp)
  {
    super.unparse(cp);
    cp.m_iBuf = AddinFunction.m_funcs[20].unparse(cp, 1,
        cp.m_iBuf);
  }

}
