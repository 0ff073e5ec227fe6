package pivot;

public class IterationSpec
{
}
