/*
 * Lets a print page source also supply its drawing client painter.
 */
package app.drawing;

import view.PrintPageSource;

public interface ClientPainterHolder extends PrintPageSource
{
    DrawingClient getClientPainter();
}
