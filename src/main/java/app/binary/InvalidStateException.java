package app.binary;

/**
 * Thrown when a setting is asked for that the current state does not have.
 */
public class InvalidStateException extends LocalizedException {
    public InvalidStateException() {
        super(eGeneric);
    }
}
