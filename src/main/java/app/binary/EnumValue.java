package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class EnumValue extends ShortEnum {
    protected EnumValue() {
    }

    protected EnumValue(short value) {
        super(value);
    }
}
