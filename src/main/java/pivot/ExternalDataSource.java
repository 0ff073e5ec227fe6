package pivot;

public class ExternalDataSource
{
}
