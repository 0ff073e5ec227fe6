package pivot;

/**
 * The settings of a field as a dialog edits them. No field of this library builds one yet:
 * PivotField answers getFieldSettings2 with UnsupportedFeatureException.
 */
public abstract class PivotField3 implements PivotField2
{
}
