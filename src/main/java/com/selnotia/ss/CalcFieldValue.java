package com.selnotia.ss;

import app.binary.CellValue;
import app.binary.CharBuffer;

/**
 * The value a parsed formula token is bound to.
 */
public interface CalcFieldValue
{
    /** The value the token takes when its formula is evaluated. */
    CellValue getValue();

    /** Appends the name the token is written with. */
    void unparse(CharBuffer text);

    /** The place of the name among its formula's names, by which a file refers to it. */
    int getIndex();
}
