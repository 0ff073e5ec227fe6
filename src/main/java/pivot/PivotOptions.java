package pivot;

public interface PivotOptions
{
}
