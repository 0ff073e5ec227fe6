/*
 * Carries an error code. Evaluation stores that code as an error value in the evaluator's next
 * slot. Writing emits the token code followed by one byte converted from the code.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CharBuffer;
import app.binary.CellValue;

import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.CalcContext2;
import formula.ResultValue;

public class ErrorToken extends FormulaToken
{
  public short m_eErr;

  public ErrorToken(short err, int attributes)
  {
    super((short) 28, attributes);
    m_eErr = err;
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    return new ErrorToken(m_eErr, getAttributes());
  }

  public boolean equals(FormulaToken aBase)
  {
    if (super.equals(aBase) == false)
      return false;
    // Reached only after super.equals has accepted aBase. The cast assumes that token is an
    // ErrorToken.
    final ErrorToken aAnotherToken = (ErrorToken) aBase;
    return (m_eErr == aAnotherToken.m_eErr);
  }

  public void evaluate(FormulaEvaluator eval)
  {
    eval.m_calcToken = m_next;
    eval.getPreIncVal().setError(m_eErr);
  }

  public void write(FormulaWriterBase fb)
  {
    fb.putToken(getToken());
    fb.putByte(ResultValue.cvtToExcelError(m_eErr));
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    f.addHash(m_eErr);
  }

  public void unparse(CalcContext2 cp)
  {
    // cp.m_val is shared scratch state, and its earlier content is overwritten here. The error is
    // then formatted into the next buffer, which is cleared first, using the engine group and
    // cp.m_bli.
    CellValue v = cp.m_val;
    v.setError(m_eErr);
    CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
    buf.clear();
    v.appendValue(buf, cp.m_calcEngine.m_group, cp.m_bli);
  }

}
