package pivot;

/**
 * A walk over the parts of a pivot table that a sheet range covers.
 */
public interface PivotIterable
{
}
