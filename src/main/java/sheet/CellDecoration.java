/*
 * Decoration with a width, a height and a hit test at a point.
 */
package sheet;

import app.binary.CopyableContainer;

public interface CellDecoration extends CopyableContainer
{
	int getWidth();
	int getHeight();

	boolean hit(int x, int y);
}
