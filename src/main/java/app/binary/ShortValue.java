package app.binary;

/**
 * A ShortEnum under the name its constants extend here.
 */
public class ShortValue extends ShortEnum {

    protected ShortValue() {
    }

    protected ShortValue(short value) {
        super(value);
    }
}
