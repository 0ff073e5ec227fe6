package app.binary;

/**
 * Thrown when a pivot table cannot be built from its source.
 */
public class BuildException extends LocalizedException {
    public BuildException() {
        super(eGeneric);
    }
}
