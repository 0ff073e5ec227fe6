/*
 * Marker interface with no members, implemented by ObjectAnchor.
 */
package sheet;

public interface Placeable
{
}
