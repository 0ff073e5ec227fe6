package pivot;

/**
 * Anything that belongs to one pivot table.
 */
public interface PivotRangeProvider
{
    PivotTable2 getPivotRange();
}
