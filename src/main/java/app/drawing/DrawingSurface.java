package app.drawing;

/**
 * A surface that drawings are shown on.
 */
public interface DrawingSurface
{
}
