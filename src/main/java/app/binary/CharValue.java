package app.binary;

/**
 * A character of the locale settings together with its parse weight, so parsers can match it by
 * weight.
 */
public class CharValue {

    public final char m_ch;
    public final short m_nWeight;

    public CharValue(char ch, short weight) {
        m_ch = ch;
        m_nWeight = weight;
    }
}
