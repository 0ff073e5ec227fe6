package pivot;

/**
 * The grouping settings of a field as a dialog edits them. No field of this library builds one
 * yet: PivotField answers createFieldGroupDef2 and getFieldGroupDef2 with
 * UnsupportedFeatureException.
 */
public abstract class FieldGroupDef implements RangeSpinner
{
}
