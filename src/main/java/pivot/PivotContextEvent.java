package pivot;

public class PivotContextEvent
{
}
