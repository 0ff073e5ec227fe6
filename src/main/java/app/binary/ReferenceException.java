package app.binary;

/**
 * Thrown when an index or a reference names no object.
 */
public class ReferenceException extends LocalizedException {
    public ReferenceException() {
        super(eGeneric);
    }
}
