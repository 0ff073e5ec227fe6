package pivot;

public interface AnchorSet
{
}
