package app.binary;

/**
 * Base of typed constants with a short code (see ShortEnum).
 */
public class ShortConstant extends ShortEnum {
    protected ShortConstant(short value) {
        super(value);
    }
}
