package pivot;

/**
 * The layout of a pivot table as a whole, to be applied to a table.
 */
public interface PivotDefinition
{
}
