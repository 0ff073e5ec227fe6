package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class TypedEnum extends ShortEnum {
    protected TypedEnum() {
    }

    protected TypedEnum(short value) {
        super(value);
    }
}
