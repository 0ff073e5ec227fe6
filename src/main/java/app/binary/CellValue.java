package app.binary;

import app.resources.LocalizedResources;

/**
 * A single value: empty, number, text, logical or error. m_eType tells which; m_nNumber holds the
 * number, the logical as 0 or 1, or the error code, and m_text the text.
 */
public class CellValue extends ChartData {

    /**
     * 0 empty, 1 number, 2 text, 3 logical, 4 error.
     */
    public byte m_eType;
    public CharBuffer m_text;
    public double m_nNumber;

    /**
     * Excel error bytes by internal error code: 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!,
     * 5 #NAME?, 6 #NUM!, 7 #N/A.
     */
    private static final byte[] s_excelErrors = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

    public CellValue() {
    }

    protected CellValue(CellValue src, CopyInfo info) {
        super(src, info);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new CellValue();
    }

    public void copy(CopySource src, CopyInfo info) {
        copy((CellValue)src);
    }

    /**
     * The text goes into this value's own buffer, which is kept and reused when there is one.
     */
    public void copy(CellValue src) {
        m_eType = src.m_eType;
        m_nNumber = src.m_nNumber;
        if (src.m_eType == 2 && src.m_text != null) {
            if (m_text == null)
                m_text = new CharBuffer(src.m_text);
            else
                m_text.init(src.m_text);
        }
    }

    public void clear() {
        setEmpty();
    }

    /**
     * Sets all three fields as given; the text is taken, not copied.
     */
    public void setValueDirect(byte type, CharBuffer text, double number) {
        m_eType = type;
        m_text = text;
        m_nNumber = number;
    }

    // type

    public short getType() {
        return m_eType;
    }

    public boolean isEmpty() {
        return m_eType == 0;
    }

    public boolean isValue() {
        return m_eType != 0;
    }

    public boolean isNumber() {
        return m_eType == 1;
    }

    public boolean isText() {
        return m_eType == 2;
    }

    public boolean isLogical() {
        return m_eType == 3;
    }

    public boolean isError() {
        return m_eType == 4;
    }

    public boolean isNA() {
        return isError() && getError() == 7;
    }

    public boolean isZero() {
        return m_nNumber == 0.;
    }

    /**
     * True for a logical TRUE or a nonzero number.
     */
    public boolean isTrue() {
        return (m_eType == 1 || m_eType == 3) && m_nNumber != 0.;
    }

    /**
     * As isTrue; text counts only when bText is set and it reads as TRUE in the group's language.
     */
    public boolean isTrue(LockGroup group, boolean bText) {
        return isText() ? bText && getLogical(group) : isTrue();
    }

    // set

    public void setEmpty() {
        m_eType = 0;
        m_nNumber = 0.;
    }

    public void setZero() {
        setValue(0.);
    }

    public void setValue(double number) {
        m_eType = 1;
        m_nNumber = number;
    }

    public void setValue(int number) {
        setValue((double)number);
    }

    public void setValue(boolean logical) {
        m_eType = 3;
        m_nNumber = logical ? 1. : 0.;
    }

    public void setValue(CharBuffer text) {
        makeEmptyText(text.m_nLength).init(text);
    }

    /**
     * Takes the characters the parser has not read yet.
     */
    public void setValue(FormatGroup parser) {
        makeEmptyText(parser.getNrCharsLeft()).init(parser.m_chars, parser.m_nNext, parser.getNrCharsLeft());
    }

    public void setText(String text) {
        if (text == null)
            setEmpty();
        else
            makeEmptyText(text.length()).init(text);
    }

    /**
     * Takes the buffer itself as the text.
     */
    public void setCharBuffer(CharBuffer text) {
        m_eType = 2;
        m_nNumber = 0.;
        m_text = text;
    }

    /**
     * Makes this an empty text and returns its buffer for the caller to fill.
     */
    public CharBuffer makeEmptyText(int capacity) {
        m_eType = 2;
        m_nNumber = 0.;
        if (m_text == null)
            m_text = new CharBuffer(capacity);
        else
            m_text.clear();
        return m_text;
    }

    public void setError(short error) {
        m_eType = 4;
        m_nNumber = error;
    }

    public void setExcelError(int excelError) {
        setError(cvtFromExcelError((short)excelError));
    }

    // get

    public double getNumber() {
        return m_nNumber;
    }

    /**
     * Numbers and logicals give their number, text the number it reads as in the group's format
     * language; anything else gives 0.
     */
    public double getNumber(LockGroup group) {
        if (isText()) {
            CellValue number = group.cellValue;
            return m_text != null && number.stringToNumber(group, m_text.toString(), null) ? number.m_nNumber : 0.;
        }
        return m_eType == 1 || m_eType == 3 ? m_nNumber : 0.;
    }

    public boolean getLogical() {
        return m_nNumber != 0.;
    }

    /**
     * Numbers and logicals are true when nonzero; text is true when it reads as TRUE in the
     * group's language.
     */
    public boolean getLogical(LockGroup group) {
        if (isText())
            return m_text != null && group.equalsIgnoreCase(m_text.toString(), group.m_stTrue.toString());
        return (m_eType == 1 || m_eType == 3) && m_nNumber != 0.;
    }

    /**
     * Makes this a number if it can be one: a logical becomes 0 or 1, an empty value 0 and text
     * the number it reads as in the group's format language. Text that reads as no number becomes
     * error 3 (#VALUE!); an error stays. Returns whether this is a number now.
     */
    public boolean checkNumber(LockGroup group) {
        switch (m_eType) {
            case 1:
                return true;
            case 0:
            case 3:
                m_eType = 1;
                return true;
            case 2:
                if (m_text != null && stringToNumber(group, m_text.toString(), null))
                    return true;
                setError((short)3);
                return false;
            case 4:
                return false;
            default:
                setError((short)3);
                return false;
        }
    }

    /**
     * The internal error code, 0 when this is no error.
     */
    public short getError() {
        return isError() ? (short)m_nNumber : 0;
    }

    public int getExcelError() {
        return cvtToExcelError(getError());
    }

    /**
     * Internal error codes without an Excel error byte give #VALUE!.
     */
    public static byte cvtToExcelError(short error) {
        return error >= 1 && error <= s_excelErrors.length ? s_excelErrors[error - 1] : 0x0F;
    }

    /**
     * Excel error bytes that are not known give #VALUE!.
     */
    public static short cvtFromExcelError(short excelError) {
        for (int i = s_excelErrors.length; --i >= 0; ) {
            if (s_excelErrors[i] == excelError)
                return (short)(i + 1);
        }
        return 3;
    }

    /**
     * The text of an error value in the given user interface language.
     */
    public static CollationKey getValueErrorToken(short error, LockGroup group, int uiLocale) {
        if (error < 1 || error > s_excelErrors.length)
            error = 3;
        // the error texts follow rscValueFalse in the catalog
        return LocalizedResources.getResources(group, uiLocale)
            .getStringToken(WeightTable.getWeightTable(group, uiLocale), 0x4000002f + error);
    }

    /**
     * No format of its own: a plain value shows as getText gives it.
     */
    public FormatFlag getValueFormat() {
        return null;
    }

    /**
     * Replaces the contents of text with the value as the group shows it.
     */
    public void getText(CharBuffer text, LockGroup group) {
        text.clear();
        appendText(text, group, group.m_ctDecimalSeparator);
    }

    public void getFormattedText(FormattedNumberBuffer text, LockGroup group) {
        FormatFlag format = getValueFormat();
        if (format != null)
            format.format(group, this, text);
        else
            getText(text, group);
    }

    /**
     * Appends the value as a formula constant: text in quotes with inner quotes doubled, numbers
     * with the decimal separator of localeInfo.
     */
    public void appendValue(CharBuffer text, LockGroup group, CalcContext localeInfo) {
        if (isText()) {
            text.append('"');
            if (m_text != null) {
                for (int i = 0; i < m_text.m_nLength; i++) {
                    char c = m_text.m_chars[i];
                    if (c == '"')
                        text.append(c);
                    text.append(c);
                }
            }
            text.append('"');
        } else {
            appendText(text, group, localeInfo.m_ctDecimalSeparator);
        }
    }

    private void appendText(CharBuffer text, LockGroup group, CharValue decimal) {
        switch (m_eType) {
            case 1:
                group.formatBuffer.appendDoubleToBuf(m_nNumber, text, decimal);
                break;
            case 2:
                if (m_text != null)
                    text.append(m_text);
                break;
            case 3:
                text.append((m_nNumber != 0. ? group.m_stTrue : group.m_stFalse).toString());
                break;
            case 4:
                text.append(getValueErrorToken(getError(), group, group.getUILocale()).toString());
                break;
            default:
                break;
        }
    }

    /**
     * Reads a number from text in the format language of the group. On success the value is set;
     * otherwise nothing changes. formatIndex, when given, is left for the value format the text
     * implies; plain numbers imply none.
     */
    public boolean stringToNumber(LockGroup group, String text, short[] formatIndex) {
        FormatGroup parser = group.getStringParser(text);
        boolean ok = stringToNumber(group, parser, formatIndex);
        group.release(parser);
        return ok;
    }

    /**
     * On failure the parser is set back to where it started.
     */
    public boolean stringToNumber(LockGroup group, FormatGroup parser, short[] formatIndex) {
        int start = parser.m_nNext;
        CalcContext localeInfo = group.getBasicLocaleInfo();
        if (parser.clipDouble(localeInfo.m_ctThousandsSeparator, localeInfo.m_ctDecimalSeparator)
                && parser.getNrCharsLeft() == 0) {
            setValue(parser.m_nDouble);
            return true;
        }
        parser.m_nNext = start;
        return false;
    }

    // binary forms

    /**
     * The number as 8 little-endian IEEE bytes.
     */
    public void getBytesFromDouble(byte[] data, int offset) {
        long bits = Double.doubleToLongBits(m_nNumber);
        for (int i = 0; i < 8; i++)
            data[offset + i] = (byte)(bits >>> (8 * i));
    }

    /**
     * Puts the number in rk[0] as an RK value when that form holds it exactly: a 30-bit integer or
     * the upper 30 bits of the double, each possibly scaled by 100. Other values than numbers
     * have no RK form.
     */
    public boolean getRK(int[] rk) {
        if (m_eType != 1)
            return false;
        double number = m_nNumber;
        for (int x100 = 0; x100 < 2; x100++) {
            if (number == Math.rint(number) && Math.abs(number) < (1 << 29)) {
                rk[0] = ((int)number << 2) | 2 | x100;
                return true;
            }
            long bits = Double.doubleToLongBits(number);
            if ((bits & 0x3FFFFFFFFL) == 0 && Double.longBitsToDouble(bits) / (x100 == 0 ? 1 : 100) == m_nNumber) {
                rk[0] = (int)(bits >>> 32) | x100;
                return true;
            }
            number = m_nNumber * 100;
            // the scaled form must give the number back exactly
            if (number / 100 != m_nNumber)
                return false;
        }
        return false;
    }

    // compare

    public int compare(CopySource src) {
        return compare(src, (CompareOptions)null);
    }

    /**
     * Sort order: numbers, text, logicals, errors, then empty values. Text is compared with the
     * group's string comparator when options give a group, else by character code, case included.
     */
    public int compare(CopySource src, CompareOptions options) {
        CellValue other = (CellValue)src;
        int rank = rank(m_eType) - rank(other.m_eType);
        if (rank != 0)
            return rank;
        switch (m_eType) {
            case 2:
                char[] a = m_text != null ? m_text.m_chars : new char[0];
                char[] b = other.m_text != null ? other.m_text.m_chars : new char[0];
                int na = m_text != null ? m_text.m_nLength : 0;
                int nb = other.m_text != null ? other.m_text.m_nLength : 0;
                if (options != null && options.getGroup() != null)
                    return options.getGroup().getStringComparator().compare(a, na, b, nb, options.m_bIgnoreCase);
                for (int i = 0; i < na && i < nb; i++) {
                    if (a[i] != b[i])
                        return a[i] - b[i];
                }
                return na - nb;
            case 0:
                return 0;
            default:
                return Double.compare(m_nNumber, other.m_nNumber);
        }
    }

    /**
     * The sort order of compare(CopySource, CompareOptions); bCollate compares text with the
     * group's string comparator instead of by character code.
     */
    public int compare(LockGroup group, CellValue other, boolean bIgnoreCase, boolean bCollate) {
        CompareOptions options = null;
        if (bCollate) {
            options = new CompareOptions(group);
            options.m_bIgnoreCase = bIgnoreCase;
        }
        return compare(other, options);
    }

    /**
     * One pass of a sort on several keys: pass 0 orders by kind and value, text without case;
     * pass 1 tells text apart by case unless bIgnoreCase; later passes find no difference.
     */
    public int multiPassCompare(int pass, LockGroup group, CellValue other, boolean bIgnoreCase, boolean bCollate) {
        if (pass == 0)
            return compare(group, other, true, bCollate);
        if (pass > 1 || bIgnoreCase || !isText() || !other.isText())
            return 0;
        return compare(group, other, false, bCollate);
    }

    private static int rank(int type) {
        // empty sorts last
        return type == 0 ? 5 : type;
    }
}
