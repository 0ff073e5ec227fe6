package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;

/**
 * What a draw context fills areas with.
 */
public abstract class Brush extends ChartData {
    public Brush() {
    }

    protected Brush(Brush src, CopyInfo info) {
        super(src, info);
    }

    /**
     * True when the brush fills nothing.
     */
    public abstract boolean isHollow();

    /**
     * Swaps the fill and pattern colours.
     */
    public abstract void invert();
}
