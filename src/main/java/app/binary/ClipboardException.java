package app.binary;

/**
 * Thrown when the clipboard holds nothing that can be pasted.
 */
public class ClipboardException extends LocalizedException {
    public ClipboardException() {
        super(eGeneric);
    }
}
