package app.binary;

/**
 * Base of the exceptions whose error types name their own resource catalogs.
 */
public class ErrorBase extends LocalizedException {
    public ErrorBase() {
        super(eGeneric);
    }

    public ErrorBase(LocalizedException.EType type) {
        super(type);
    }
}
