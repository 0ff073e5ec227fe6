package pivot;

public interface PivotField3
{
}
