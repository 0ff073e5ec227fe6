/*
 * Abstract chart data that gives a color as an int plus a null flag, both supplied by subclasses.
 */
package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;

public abstract class ColorValue extends ChartData {
    public ColorValue() {
    }

    protected ColorValue(ColorValue aFrom, CopyInfo aCopyInfo)
    {
        super(aFrom, aCopyInfo);
    }

    public CopyableContainer newInstance(CopyInfo aCopyInfo) {
        // Copies cannot be created through this base class.
        throw new UnsupportedOperationException();
    }

    abstract public int getColor();
    abstract public boolean isNull();
}
