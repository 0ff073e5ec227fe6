/*
 * Joins BaseConstants and ShapeKind into one interface with no members of its own.
 */
package app.drawing;

import app.binary.BaseConstants;

public interface ShapeOptions extends BaseConstants,ShapeKind {

}
