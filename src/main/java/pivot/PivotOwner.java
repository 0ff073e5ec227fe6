package pivot;

public interface PivotOwner
{
}
