package app.binary;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * otherwise nothing changes. formatIndex, when given, gets the built-in value format that the
     * text implies, or -1 for a plain number.
     */
    public boolean stringToNumber(LockGroup group, String text, short[] formatIndex) {
        FormatGroup parser = group.getStringParser(text);
        boolean ok = stringToNumber(group, parser, formatIndex);
        group.release(parser);
        return ok;
    }

    /**
     * Besides plain numbers the text may be a percent, a "$" amount, a number in parentheses,
     * grouped digits, an exponent, a date in the order of the locale (or with a month name), a
     * time, or a date and a time. On failure the parser is set back to where it started.
     */
    public boolean stringToNumber(LockGroup group, FormatGroup parser, short[] formatIndex) {
        String text = parser.getString().trim();
        int[] format = {-1};
        double number = readDateTime(group, text, format);
        if (Double.isNaN(number))
            number = readNumber(group, text, format);
        if (Double.isNaN(number))
            return false;
        parser.m_nNext = parser.m_nLength;
        setValue(number);
        if (formatIndex != null)
            formatIndex[0] = (short)format[0];
        return true;
    }

    private static double readNumber(LockGroup group, String text, int[] format) {
        CalcContext info = group.getBasicLocaleInfo();
        boolean negative = text.length() > 1 && text.charAt(0) == '(' && text.endsWith(")");
        if (negative)
            text = text.substring(1, text.length() - 1);
        boolean percent = text.endsWith("%");
        if (percent)
            text = text.substring(0, text.length() - 1);
        int c = text.indexOf('$');
        boolean money = c == 0 || c == 1 && text.charAt(0) == '-' || c > 0 && c == text.length() - 1;
        if (money)
            text = text.substring(0, c) + text.substring(c + 1);
        FormatGroup parser = group.getStringParser(text);
        boolean ok = parser.clipDouble(info.m_ctThousandsSeparator, info.m_ctDecimalSeparator)
            && parser.getNrCharsLeft() == 0 && !(negative && parser.m_nDouble < 0);
        double number = parser.m_nDouble;
        group.release(parser);
        if (!ok)
            return Double.NaN;
        boolean decimals = text.indexOf(info.m_ctDecimalSeparator.m_ch) >= 0;
        if (percent) {
            number /= 100;
            format[0] = decimals ? 10 : 9;
        } else if (money) {
            format[0] = decimals ? 7 : 5;
        } else if (text.indexOf('E') >= 0 || text.indexOf('e') >= 0) {
            format[0] = 11;
        } else if (text.indexOf(info.m_ctThousandsSeparator.m_ch) >= 0) {
            format[0] = decimals ? 4 : 3;
        }
        return negative ? -number : number;
    }

    private static final Pattern s_time = Pattern.compile(
        "(\\d{1,2}):(\\d{1,2})(:(\\d{1,2}(\\.\\d*)?))?\\s*(([AaPp])[Mm]?)?$");

    /** A date, a time or a date and a time as a serial; NaN when the text is none of them. */
    private static double readDateTime(LockGroup group, String text, int[] format) {
        Locale locale = LocaleUtil.toLocale(group.getFormatLocale());
        double time = 0;
        Matcher m = s_time.matcher(text);
        if (m.find()) {
            int hour = Integer.parseInt(m.group(1)), minute = Integer.parseInt(m.group(2));
            double second = m.group(4) != null ? Double.parseDouble(m.group(4)) : 0;
            if (m.group(6) != null) {
                if (hour < 1 || hour > 12)
                    return Double.NaN;
                hour = hour % 12 + (Character.toUpperCase(m.group(7).charAt(0)) == 'P' ? 12 : 0);
            }
            if (hour > 23 || minute > 59 || second >= 60)
                return Double.NaN;
            time = (hour * 3600 + minute * 60 + second) / 86400;
            format[0] = m.group(6) != null ? (m.group(3) != null ? 19 : 18) : (m.group(3) != null ? 21 : 20);
            text = text.substring(0, m.start()).trim();
            if (text.isEmpty())
                return time;
        }
        String pattern = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        // the parts split at '/', '-' and the separator of the locale's short pattern ('.' in de-DE)
        String separator = pattern.replaceAll("[\\p{L}\\s']", "") + "/";
        String[] parts = text.split("[/\\-\\" + separator.charAt(0) + "]", -1);
        if (parts.length < 2 || parts.length > 3)
            return Double.NaN;
        String order = pattern.replaceAll("[^dMy]", "").replaceAll("(.)\\1+", "$1");
        int[] values = new int[parts.length];
        int named = -1;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].matches("\\d{1,4}"))
                values[i] = Integer.parseInt(parts[i]);
            else if (named < 0 && (values[i] = monthOf(parts[i], locale)) > 0)
                named = i;
            else
                return Double.NaN;
        }
        CalendarInfo date = new CalendarInfo();
        date.m_nYear = LocalDate.now().getYear();
        int dateFormat;
        if (named >= 0) {
            // d-mmm-yy, d-mmm or mmm-yy
            date.m_nMonth = values[named];
            boolean dayFirst = named == 1;
            date.m_nDay = dayFirst ? values[0] : 1;
            if (parts.length == 3 || !dayFirst)
                date.m_nYear = values[parts.length - 1];
            if (parts.length == 3 && !dayFirst)
                return Double.NaN;
            dateFormat = parts.length == 3 ? 15 : dayFirst ? 16 : 17;
        } else {
            // the day and the month, and the year where there are three parts, in the locale's
            // order; a year of more than two digits may lead
            String o = parts.length == 2 ? order.replace("y", "") : parts[0].length() > 2 ? "yMd" : order;
            date.m_nDay = values[o.indexOf('d')];
            date.m_nMonth = values[o.indexOf('M')];
            if (parts.length == 3)
                date.m_nYear = values[o.indexOf('y')];
            dateFormat = parts.length == 3 ? 14 : 16;
        }
        if (date.m_nYear < 100)
            date.m_nYear += date.m_nYear < 30 ? 2000 : 1900;
        if (date.m_nYear < 1900 || date.m_nYear > 9999 || date.m_nMonth < 1 || date.m_nMonth > 12
                || date.m_nDay < 1 || date.m_nDay > CalendarInfo.getDaysInMonth(date.m_nMonth, date.m_nYear))
            return Double.NaN;
        date.dateToNumber();
        format[0] = format[0] < 0 ? dateFormat : 22;
        return date.m_nNumber + time;
    }

    /** The month of a month name or its short form in the locale, or 0. */
    private static int monthOf(String name, Locale locale) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        for (int i = 0; i < 12; i++) {
            if (name.equalsIgnoreCase(symbols.getMonths()[i]) || name.equalsIgnoreCase(symbols.getShortMonths()[i]))
                return i + 1;
        }
        return 0;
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
            case 4:     // all errors are equal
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
        if (pass == 0) {
            if (!bCollate && isText() && other.isText())
                return compareIgnoreCase(other);
            return compare(group, other, true, bCollate);
        }
        if (pass > 1 || bIgnoreCase || !isText() || !other.isText())
            return 0;
        return compare(group, other, false, bCollate);
    }

    private int compareIgnoreCase(CellValue other) {
        String a = m_text != null ? m_text.toString() : "";
        String b = other.m_text != null ? other.m_text.toString() : "";
        return a.compareToIgnoreCase(b);
    }

    private static int rank(int type) {
        // empty sorts last
        return type == 0 ? 5 : type;
    }
}
