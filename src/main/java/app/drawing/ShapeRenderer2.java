/*
 * Abstract drawing context whose subclasses draw and fill shapes and draw images. A LineFormat pen
 * or FillFormat brush is copied into a LineFormat or FillFormat owned by this context, and pen or
 * brush is then set to that owned object rather than to the caller's; other kinds go to
 * DrawContext unchanged.
 */
package app.drawing;

import app.paint.ColorValue;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.Brush;
import app.paint.ObjectBounds;

public
abstract class ShapeRenderer2 extends DrawContext {

    LineFormat lineStyle = new LineFormat();
    FillFormat fillStyle = new FillFormat();



    public abstract void drawShape(ShapeOptionsTemplate shape, ObjectBounds bounds);
    public abstract void fillShape(ShapeOptionsTemplate shape, ObjectBounds bounds);
    public abstract void drawImage(ImageAdapter image, ObjectBounds bounds);

    public void setPen(ColorValue pen) {
        if (pen instanceof LineFormat)
            setPen((LineFormat)pen);
        else
            super.setPen(pen);
    }

    public void setPen(LineFormat pen) {
        this.lineStyle.copy(pen);

        this.pen = lineStyle;
    }

    public void setFill(Brush brush) {
        if (brush instanceof FillFormat)
            setFill((FillFormat)brush);
        else
            super.setFill(brush);
    }

    public void setFill(FillFormat brush) {
        this.fillStyle.copy(brush);

        this.brush = fillStyle;
    }

    /**
     * The font's height in pixels at percent scale and res pixels per inch; 1440 twips make an inch.
     */
    protected int getFontHeight(Font font, int percent, int res) {
        // The long cast stops the product from overflowing int; for example, height 240, 100
        // percent and 96 res give 2304000/144000 = 16.
        return (int)((long)font.getHeight() * percent * res / 144000);
    }


}
