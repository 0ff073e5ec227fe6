package app.binary;

/**
 * Thrown by a listener to stop the delivery of an event; the type tells why.
 */
public class ListenerEventException extends LocalizedException {
    public ListenerEventException(LocalizedException.EType type) {
        super(type);
    }
}
