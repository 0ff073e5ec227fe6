package pivot;

public class PivotSubtotalException extends ElementBase
{
}
