package app.binary;

/**
 * A ShortEnum under the name its constants extend here.
 */
public class TypedValue extends ShortEnum {

    protected TypedValue() {
    }

    protected TypedValue(short value) {
        super(value);
    }
}
