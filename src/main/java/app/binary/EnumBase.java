package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class EnumBase extends ShortEnum {
    protected EnumBase() {
    }

    protected EnumBase(short value) {
        super(value);
    }
}
