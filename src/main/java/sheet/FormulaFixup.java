/*
 * Copyable formula-element contract that writes its text into a CharBuffer and exposes its
 * unparsed token, its fixup and its bound value.
 */
package sheet;

import app.binary.CollationKey;
import app.binary.CopyableContainer;

import com.selnotia.ss.CalcFieldValue;

public interface FormulaFixup extends CopyableContainer
{
    public abstract void unparse(app.binary.CharBuffer charbuffer);

    public abstract CollationKey getUnparsedToken();

    public abstract FormulaFixup getFixup();

    public abstract CalcFieldValue getBoundValue();
}
