/*
 * Marker type with no members; Picture gets one lazily from a ShapeAdapterFactory.
 */
package app.drawing;

public interface ImageAdapter {}
