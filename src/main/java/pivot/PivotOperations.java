package pivot;

import app.binary.EnumBase;

/**
 * The public face of a range of cells of a pivot table, and the moves of a field within its area.
 */
public interface PivotOperations
{
    /** Where a field moves to within its area. */
    public static final class EMoveType extends EnumBase
    {
        public static final EMoveType eToBeginning = new EMoveType();
        public static final EMoveType eToPrevious = new EMoveType();
        public static final EMoveType eToNext = new EMoveType();
        public static final EMoveType eToEnd = new EMoveType();
    }
}
