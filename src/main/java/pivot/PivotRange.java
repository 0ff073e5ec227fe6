package pivot;

public interface PivotRange
{
}
