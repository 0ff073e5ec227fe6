package pivot;

public interface PivotDefinition
{
}
