package pivot;

public interface PivotPreferencesAPI
{
}
