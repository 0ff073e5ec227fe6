package app.binary;

/**
 * Base of the typed constants that carry a short code. The constants are compared by identity;
 * those made without a code have code 0.
 */
public class ShortEnum {
    private final short m_value;

    protected ShortEnum() {
        this((short)0);
    }

    protected ShortEnum(short value) {
        m_value = value;
    }

    public short getValue() {
        return m_value;
    }
}
