package app.binary;

/**
 * This class tracks the depth of a recursion.
 */
public class RecursionGuard {
    private int depth = 0;

    /**
     * Begin using the guard. This increments some counting depth.
     */
    public void begin() {
        ++depth;
    }

    /**
     * End using the guard. This decrements some counting depth.
     */
    public void end() {
        // Checked only when assertions are enabled. Each end must follow a begin.
        assert depth > 0;
        --depth;
    }

}
