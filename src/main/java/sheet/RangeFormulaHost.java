/*
 * Declares the operations of a range host: checking and updating the range, invalidating,
 * unhooking, clearing and a legality check.
 */
package sheet;

import app.binary.CopyTarget;

public interface RangeFormulaHost extends CopyTarget {

    short checkSSRange();

    void updateSSRange();

    void invalidate();

    void unhook();

    void clear();

    AutoFilterRange getSSRangeAPI();

    void checkLegal();

} // end of RangeFormulaHost interface
