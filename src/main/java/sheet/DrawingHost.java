/*
 * Combines DrawingTag and Marker without adding members.
 */
package sheet;

import app.drawing.DrawingTag;

public interface DrawingHost extends DrawingTag, Marker {
}
