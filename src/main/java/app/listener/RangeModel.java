package app.listener;

/**
 * A bounded range (value, extent, minimum and maximum) that a scrollbar shows.
 */
public interface RangeModel
{
}
