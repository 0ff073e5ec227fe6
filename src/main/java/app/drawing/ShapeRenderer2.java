package app.drawing;

import app.paint.ColorValue;
import app.paint.DrawContext;
import app.paint.FillValue;
import app.paint.ObjectBounds;

public
abstract class ShapeRenderer2 extends DrawContext {

    private LineFormat pen2 = new LineFormat();
    private FillFormat copy = new FillFormat();



    public abstract void drawShape(ShapeOptionsTemplate shape, ObjectBounds bounds);
    public abstract void fillShape(ShapeOptionsTemplate shape, ObjectBounds bounds);
    public abstract void drawImage(ImageAdapter image, ObjectBounds bounds);

    public void setPen(ColorValue pen) {
        // The runtime check sends a LineFormat to the copying overload even when its static type
        // is ColorValue.
        if (pen instanceof LineFormat)
            setPen((LineFormat)pen);
        else
            super.setPen(pen);
    }

    public void setPen(LineFormat pen) {
        // The pen is copied into one object that every call reuses, so the caller's object is not
        // kept. A later call overwrites the pen set before it.
        this.pen2.copy(pen);

        this.pen = pen2;
    }

    public void setFill(FillValue brush) {
        if (brush instanceof FillFormat)
            setFill((FillFormat)brush);
        else
            super.setFill(brush);
    }

    public void setFill(FillFormat brush) {
        this.copy.copy(brush);

        this.brush = copy;
    }


}
