package app.drawing;

import app.binary.BaseElement;
import app.paint.RichText;

/**
 * Legend.
 */
public interface Legend extends BaseElement, ShapeKind {
    /**
     * Marks all the fonts used by this legend.
     */
    public void setFontsAsUsed();

    public RichText getMFText();

    public String getText();

    public void setText(String s);

    public void setReadingOrder(PropertyBag shapePropertyBag);
}
