package pivot;

public interface PivotOperations
{
}
