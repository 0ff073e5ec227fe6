/*
 * An empty marker interface with no members to implement.
 */
package app.paint;

public abstract interface Marker
{
}
