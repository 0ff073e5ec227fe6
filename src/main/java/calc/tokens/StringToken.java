/*
 * Text constant token with code 23. Evaluation puts its characters into the evaluator's next slot
 * as text. Unparsing renders them as a quoted literal.
 */
package calc.tokens;

import sheet.CopyOptions;

import app.binary.CharBuffer;

import formula.FormulaWriterBase;
import formula.FormulaToken;
import formula.FormulaEvaluator;
import formula.CompiledFormula;
import formula.CalcContext2;

public class StringToken extends FormulaToken
{
  /**
   * Must be set before evaluate, equals, write, hashCode or unparse runs. The one-argument
   * constructor leaves it unset.
   */
  public char[] m_chars;

  public StringToken(int a)
  {
    super((short) 23, a);
  }

  public StringToken(char[] chars, int pos, int len, int attributes)
  {
    super((short) 23, attributes);
    m_chars = new char[len];
    // The character-range constructor copies len characters starting at pos, so later changes to
    // the caller's array do not reach the token.
    System.arraycopy(chars, pos, m_chars, 0, len);
  }

  public FormulaToken clone(CopyOptions coParam)
  {
    StringToken token = new StringToken(getAttributes());
    // The clone shares this array rather than copying it, so neither token should change its
    // characters in place.
    token.m_chars = m_chars;
    return token;
  }

  public boolean equals(FormulaToken aBase)
  {
    if (super.equals(aBase) == false)
      return false;

    final StringToken aAnotherToken = (StringToken) aBase;
    // A length check first lets arrays of different sizes fail without a character loop.
    if (m_chars.length != aAnotherToken.m_chars.length)
      return false;

    for (int i = m_chars.length; --i >= 0; )
    {
      if (m_chars[i] != aAnotherToken.m_chars[i])
        return false;
    }
    return true;
  }

  public void evaluate(FormulaEvaluator eval)
  {
    eval.m_calcToken = m_next;
    eval.getPreIncVal().makeEmptyText(m_chars.length).append(m_chars, 0, m_chars.length);
  }

  public void write(FormulaWriterBase fb)
  {
    fb.putToken(getToken());
    fb.putString(m_chars, false);
  }

  public void hashCode(CompiledFormula f)
  {
    super.hashCode(f);
    int len = m_chars.length;
    while (--len >= 0)
    {
      int c = m_chars[len];
      f.addHash(c);
    }
  }

  public void unparse(CalcContext2 cp)
  {
    char c;
    CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
    buf.append('\"');
    // Example: the characters He said "hi" unparse as "He said ""hi""", with each inner quote
    // written twice.
    for (int i = 0; i < m_chars.length; ++i)
    {
      c = m_chars[i];
      // embedded quotes are doubled
      if (c == '\"')
      {
        buf.append('\"');
      }
      buf.append(c);
    }
    buf.append('\"');
  }

}
