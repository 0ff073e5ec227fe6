package app.binary;

/**
 * Thrown when printing fails or there is nothing to print.
 */
public class FilePrintException extends LocalizedException {
    /** Its own type; the catalog gives it the generic message. */
    public static final LocalizedException.EType eNothingToPrint = new LocalizedException.EType(ErrorResources.class, 0x4000000b);

    public FilePrintException() {
        super(eGeneric);
    }

    public FilePrintException(LocalizedException.EType type) {
        super(type);
    }
}
