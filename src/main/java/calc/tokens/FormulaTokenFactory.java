package calc.tokens;

import app.binary.CopyInfo;
import app.binary.CopySource;

import formula.FormulaBuilder;
import formula.TokenBuilder;

public class FormulaTokenFactory extends FormulaBuilder
{
  protected void initParse(CopyInfo cp, CopySource cs)
  {
    super.initParse(cp, cs);
  }

  /**
   * Shared by every instance and left null until the first constructor call fills it in.
   */
  static Class refTokenClass = null;
  static Class refTokenVClass = null;
  static Class refTokenVRelClass = null;
  static Class tokenNumClass = null;

  public FormulaTokenFactory()
  {
    try
    {
      // the token classes are resolved once and shared by all instances
      if (refTokenClass == null)
      {
        refTokenClass = formula.RefToken.class;
      }
      if (refTokenVClass == null)
      {
        refTokenVClass = RefToken.class;
      }
      if (refTokenVRelClass == null)
      {
        refTokenVRelClass = RelRefToken.class;
      }
      if (tokenNumClass == null)
      {
        tokenNumClass = NumberToken.class;
      }
    }
    catch (Exception err)
    {
      // Any failure while filling the shared fields surfaces as NoClassDefFoundError, which is an
      // Error, so callers of the constructor need no checked handling.
      throw new NoClassDefFoundError(err.getLocalizedMessage());
    }
  }

  public TokenBuilder _getFormulaBuilder()
  {
    // builders are pooled in a linked list; take the head, creating one if empty
    if (r == null)
      r = new TokenBuilder(this);
    TokenBuilder tb = r;
    r = tb.m_next;
    // Unlink the taken builder so the caller cannot reach the rest of the pool through it.
    tb.m_next = null;
    return tb;
  }

}
