package app.binary;

/**
 * Carries the exception that a listener threw out of the delivery of an event; its type is the
 * listener's, so the sender can tell why.
 */
public class ListenerEventException extends LocalizedException {
    public ListenerEventException(LocalizedException cause) {
        super(cause.getType() != null ? cause.getType() : eGeneric, cause);
    }
}
