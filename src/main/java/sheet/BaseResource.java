package sheet;

/**
 * A pivot data cache as a resource of the book: the sink its source refreshes it through.
 */
public interface BaseResource extends ValueSink
{
}
