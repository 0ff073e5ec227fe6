/*
 * Empty marker interface; implementing it adds no methods at all.
 */
package app.drawing;

public interface DrawingMarker
{
}
