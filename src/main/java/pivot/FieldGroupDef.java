package pivot;

/**
 * The grouping settings of a field as a dialog edits them; PivotFieldImpl makes them as a
 * FieldGroupDefImpl.
 */
public abstract class FieldGroupDef implements RangeSpinner
{
}
