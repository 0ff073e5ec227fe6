package sheet;

/**
 * Four fixed instances with private codes, compared by identity; toString returns the matching
 * constant's name.
 */
public final class ViewMode {
    public static final ViewMode DESIGN = new ViewMode(2);
    public static final ViewMode EXECUTABLE = new ViewMode(5);
    public static final ViewMode INSTANCE = new ViewMode(7);
    public static final ViewMode VIEW = new ViewMode(0);
    private final int code;

    private ViewMode(int code2) {
        this.code = code2;
    }

    public String toString() {
        return this == DESIGN ? "DESIGN" : this == EXECUTABLE ? "EXECUTABLE" : this == INSTANCE ? "INSTANCE" : this == VIEW ? "VIEW" : "!!! UNKNOWN !!!";
    }
}
