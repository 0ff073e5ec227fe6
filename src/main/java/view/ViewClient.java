package view;

/**
 * Marks what a view's overlay paints into (see app.drawing.DrawingClient).
 */
public interface ViewClient
{
}
