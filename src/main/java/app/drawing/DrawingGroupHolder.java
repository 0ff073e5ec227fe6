/*
 * Gives a document context access to its drawing group.
 */
package app.drawing;

import app.paint.DocumentContext;

public interface DrawingGroupHolder extends DocumentContext
{
	public DrawingGroup getDrawingGroup ();
}
