package pivot;

public class PivotDefinitionException extends ElementBase
{
}
