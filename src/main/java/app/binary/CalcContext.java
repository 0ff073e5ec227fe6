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
    /** the separator of the items of an auto-fill list, which is the list separator */
    public final CharValue m_ctAutoFillSeparator;
    public final boolean m_bMetric;

    public CalcContext(int lcidUI, CharValue decimalSeparator, CharValue thousandsSeparator,
                       CharValue listSeparator, boolean bMetric) {
        m_lcidUI = lcidUI;
        m_ctDecimalSeparator = decimalSeparator;
        m_ctThousandsSeparator = thousandsSeparator;
        m_ctListSeparator = m_ctAutoFillSeparator = listSeparator;
        m_bMetric = bMetric;
    }
}
