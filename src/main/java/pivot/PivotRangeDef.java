package pivot;

public interface PivotRangeDef
{
}
