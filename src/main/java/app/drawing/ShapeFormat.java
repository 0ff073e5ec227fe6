/*
 * Declares read access to a shape's formatting: its fill, textbox margins, line, size placement,
 * picture crop, palette and lock group.
 */
package app.drawing;

import app.binary.LockGroup;
import app.paint.Palette;

public interface ShapeFormat
{

    public abstract FillFormatSpec fill();

    public abstract MarginProperties textbox();

    public abstract LineFormat2 line();

    public abstract ShapeSizeProperties placement();

    public abstract PictureCrop picture();

    public abstract Palette getPalette();

    public abstract LockGroup getGroup();
}
