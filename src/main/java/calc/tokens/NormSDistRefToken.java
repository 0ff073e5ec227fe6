/*
 * Replaces the evaluator's value with Distributions.normsdist of one referenced cell's number.
 * When written, hashed or unparsed, it appears as the reference followed by the call data for
 * entry 294 of AddinFunction.m_funcs. Its write flags and delete flags also come from that entry.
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
import formula.Distributions;

// NORMSDIST (add-in function 294) applied to a single cell reference
public class NormSDistRefToken extends RefToken
{
  public NormSDistRefToken(int attributes)
  {
    super(attributes);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    NormSDistRefToken token = new NormSDistRefToken(getAttributes());
    token.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    return token;
  }

  public void evaluate(FormulaEvaluator calc) throws
      InterruptedException
  {
    CellValue cv = calc.getRefNumAndInc(m_iRow, m_bRowRelative,
                                        m_iCol, m_bColRelative);
    // If the lookup returns null, calc.m_val is left unchanged.
    if (cv != null)
      calc.m_val.m_nNumber = Distributions.normsdist(cv.m_nNumber);
  }

  public void write(FormulaWriterBase fb)
  {
    super.write(fb);
    // Code 33 is the one RandToken, SignToken and SqrtToken pass to FuncToken. The word 294 that
    // follows matches the m_funcs index used by the flag and unparse methods.
    fb.putOperandToken(33);
    fb.putWord(294);
  }

  public int getWriteFlags()
  {
    return AddinFunction.m_funcs[294].getWriteFlags();
  }

  public int getWriteDeleteFlags()
  {
    return AddinFunction.m_funcs[294].getWriteDeleteFlags();
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    // Adds the same codes, in the same order, that write emits after the reference.
    f.addHash(33);
    f.addHash(294);
  }

  public void unparse(CalcContext2 cp)
  {
    super.unparse(cp);
    // The function's unparse returns the buffer index that becomes the new cp.m_iBuf.
    cp.m_iBuf = AddinFunction.m_funcs[294].unparse(cp, 1,
        cp.m_iBuf);
  }

}
