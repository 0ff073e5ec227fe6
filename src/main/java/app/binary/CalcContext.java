package app.binary;

/**
 * The basic settings of a locale that formulas and values are read and written in: the
 * separators, the user interface language and the measuring system.
 */
public class CalcContext {

    public final int m_lcidUI;
    public final CharValue m_ctDecimalSeparator;
    public final CharValue m_ctThousandsSeparator;
    public final CharValue m_ctListSeparator;
    public final boolean m_bMetric;

    public CalcContext(int lcidUI, CharValue decimalSeparator, CharValue thousandsSeparator,
                       CharValue listSeparator, boolean bMetric) {
        m_lcidUI = lcidUI;
        m_ctDecimalSeparator = decimalSeparator;
        m_ctThousandsSeparator = thousandsSeparator;
        m_ctListSeparator = listSeparator;
        m_bMetric = bMetric;
    }
}
