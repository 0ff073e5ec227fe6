package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableIndexedObject;
import app.binary.CollationKey;
import app.binary.FormatGroup;

/**
 * Provides abstract access to the parser supported by the application
 */

public abstract class FormulaParser extends CopyableIndexedObject {
    // parse a token
    public abstract FormulaFixup parseToken(int keycode, int controlKeycode, FormatGroup group);

    // parse a token starting from the given token
    public abstract FormulaFixup parseToken(int index, int startLevel, FormulaFixup start, FormatGroup group);

    // find a token
    public abstract FormulaFixup findToken(CollationKey ck);

    // find a token starting from the given token
    public abstract FormulaFixup findToken(FormulaFixup index, CollationKey ck);

    // find parent of a token
    public abstract FormulaFixup findParent(int pos, int precedence, FormulaFixup start);

    /**
     * No state is copied here beyond CopyableIndexedObject; fields added by subclasses are not
     * copied by this method.
     */
    public void sharedCopy(CopySource src, CopyInfo copyInfo) {
        super.sharedCopy(src, copyInfo);
    }
}
