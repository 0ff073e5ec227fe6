/*
 * Receives right-click positions as x and y coordinates.
 */
package view;

public interface RightClickListener
{
    void rightClick(final int x, final int y);
}
