package pivot;

public interface PivotIterable
{
}
