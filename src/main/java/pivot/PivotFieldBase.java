/*
 * Declares deletion state, name and indexed item access for pivot fields.
 */
package pivot;

import app.binary.CharBuffer;
import app.binary.CopyTarget;

interface PivotFieldBase extends CopyTarget
{

    boolean isDeleted();

    CharBuffer getName();

    PivotItem2 getAbstractItem(int idx);

}
