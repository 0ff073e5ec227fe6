package app.drawing;

import app.binary.CopyableContainer;
import app.paint.RichText;

/**
 * The client textbox of a shape: the text that the host keeps for it.
 */
public interface ShapeTextHolder extends CopyableContainer
{
    String getText();

    void setText(String text);

    void setFontsAsUsed();

    /**
     * Takes the reading order from the shape's properties.
     */
    void setReadingOrder(ShapeImpl shape);

    RichText getMFText();
}
