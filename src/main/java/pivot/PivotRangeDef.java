package pivot;

/**
 * The definition of where a pivot table goes, as the book view hands it out to be applied.
 */
public interface PivotRangeDef
{
}
