package app.binary;

/**
 * Thrown when a lookup finds nothing.
 */
public class LookupException extends LocalizedException {
    public LookupException() {
        super(eGeneric);
    }
}
