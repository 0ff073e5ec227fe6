package pivot;

public interface PivotRangeProvider
{
}
