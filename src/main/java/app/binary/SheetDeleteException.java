package app.binary;

/**
 * Carries an exception that a method cannot declare out of it.
 */
public class SheetDeleteException extends RuntimeException {
    public SheetDeleteException(Throwable cause) {
        super(cause);
    }
}
