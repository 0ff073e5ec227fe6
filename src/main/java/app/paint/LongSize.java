package app.paint;

/**
 * A width cx by a height cy in long units, such as EMUs.
 */
public class LongSize {
    public long cx, cy;
}
