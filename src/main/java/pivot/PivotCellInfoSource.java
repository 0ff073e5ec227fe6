package pivot;

public interface PivotCellInfoSource
{
}
