package app.filter;

/**
 * The filter that works in place: the list rows that do not meet the criteria are hidden.
 * Repeatable marks a filter that is to run again when the list changes.
 */
public class AnchorSet extends FilterOperation
{
    boolean repeatable;

    public AnchorSet()
    {
        super(false);
    }

    public void setRepeatable(boolean repeatable)
    {
        this.repeatable = repeatable;
    }
}
