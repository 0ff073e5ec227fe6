package pivot;

public class PivotRangeDefImpl implements PivotRangeDef
{
}
