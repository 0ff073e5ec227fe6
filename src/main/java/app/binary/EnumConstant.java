package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class EnumConstant extends ShortEnum {
    protected EnumConstant() {
    }

    protected EnumConstant(short value) {
        super(value);
    }
}
