package app.binary;

/**
 * Marker of the objects that copy and lock code hands around by type only; it declares nothing.
 */
public interface PointPainter
{
}
