/*
 * Declares one lookup, on top of LookupBase, that turns a pivot field into an int index.
 */
package pivot;

import app.binary.LookupBase;

public interface FieldIndexLookup extends LookupBase
{

    int findFieldIndex(PivotFieldBase pivotfieldbase);
}
