/*
 * Adjusts proposed bounds in place and returns true when the caller should adopt them.
 */
package app.listener;

import app.paint.Bounds;

public interface 		TextAreaSizer
{
	public 	boolean				sizeTextArea(Bounds rcBounds);
}
