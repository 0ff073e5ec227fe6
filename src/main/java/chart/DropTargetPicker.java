/*
 * Picks a drop target from the given mouse handlers and returns a boolean result.
 */
package chart;

import view.MouseHandler;

public interface DropTargetPicker {
   boolean pickDropTarget(MouseHandler[] handlers);
}
