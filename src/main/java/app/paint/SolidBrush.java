/*
 * Stores a fill pattern with a fill colour, a pattern colour and an auto flag. set assigns all
 * four values together and reports whether anything changed; copy and invert work through these
 * same fields.
 */
package app.paint;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * A brush of a fill pattern in two colours: pattern 0 fills nothing and pattern 1 fills with the
 * fill colour alone.
 */
public class SolidBrush extends Brush {
    private int pattern;
    private int fillColor;
    private int patternColor;
    private boolean auto;

    public SolidBrush() {
    }

    /**
     * Only the superclass state is copied here; the four fields keep their defaults until copy
     * fills them.
     */
    protected SolidBrush(SolidBrush src, CopyInfo info) {
        super(src, info);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new SolidBrush(this, info);
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((SolidBrush)src);
    }

    public void copy(SolidBrush src) {
        set(src.pattern, src.fillColor, src.patternColor, src.auto);
    }

    /**
     * Returns true when any of the values changed.
     */
    public boolean set(int pattern, int fillColor, int patternColor, boolean auto) {
        // The change is measured before any field is assigned. It is true if even one of the four
        // values differs.
        boolean modified = this.pattern != pattern || this.fillColor != fillColor
            || this.patternColor != patternColor || this.auto != auto;
        this.pattern = pattern;
        this.fillColor = fillColor;
        this.patternColor = patternColor;
        this.auto = auto;
        return modified;
    }

    public int getPattern() {
        return pattern;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getPatternColor() {
        return patternColor;
    }

    public boolean isHollow() {
        return pattern == 0;
    }

    /**
     * Only the two colours are swapped and the pattern stays as it is, so applying invert twice
     * restores the brush.
     */
    public void invert() {
        int color = fillColor;
        fillColor = patternColor;
        patternColor = color;
    }
}
