package pivot;

public class FieldGroupDef
{
}
