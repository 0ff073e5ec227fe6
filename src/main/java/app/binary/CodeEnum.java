package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class CodeEnum extends ShortEnum {
    protected CodeEnum(short value) {
        super(value);
    }
}
