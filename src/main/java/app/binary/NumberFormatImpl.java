package app.binary;

/**
 * A number format held as the pattern of a value format. The setters build the patterns of the
 * usual kinds of formats; a pattern that cannot be parsed is refused. (SeriesFormat2 names it
 * NumberFormatInfo.)
 */
public abstract class NumberFormatImpl extends PropertyState implements NumberFormat {
    /** The currency symbols that a preset index picks. */
    private static final String[] currencySymbols = {"$", "\u20AC", "\u00A3", "\u00A5"};
    /** The built-in date and time formats that a preset index picks. */
    private static final int[] presetDates = {14, 15, 16, 17, 22};
    private static final int[] presetTimes = {18, 19, 20, 21, 45, 46, 47};
    /** The special formats: zip code, zip code + 4, phone number and social security number. */
    private static final String[] presetSpecials = {
        "00000", "00000-0000", "[<=9999999]###-####;(###) ###-####", "000-00-0000"
    };

    private String m_format = "General";

    protected NumberFormatImpl(GroupSource source) {
        super(source);
    }

    public String getCustomFormat() {
        return m_format;
    }

    private void set(String format) {
        m_format = format;
        setDefineProp(eFormat, true);
        setDefineProp(eType, true);
        setChangeProp(eFormat, true);
        setChangeProp(eType, true);
    }

    /** The format parsed from pattern in the separators of ctx, or null for a bad pattern. */
    private FormatFlag parse(String pattern, CalcContext ctx) {
        LockGroup group = getGroup();
        FormatFlag format = new FormatFlag(0, false);
        FormatGroup parser = group.getStringParser(pattern);
        boolean ok = format.parse(group, parser, null, ctx);
        group.release(parser);
        return ok ? format : null;
    }

    public void setCustomFormat(String format) throws GenericResourceType {
        if (parse(format, getGroup().getBasicLocaleInfo(0x20000000)) == null)
            throw new GenericResourceType();
        set(format);
    }

    /** Sets a pattern written in the separators of the group's locale. */
    public void setCustomFormatLocal(String format) throws GenericResourceType {
        FormatFlag flag = parse(format, getGroup().getBasicLocaleInfo());
        if (flag == null)
            throw new GenericResourceType();
        setValueFormatObject(flag);
    }

    public void setValueFormat(FormatFlag format) {
        setValueFormatObject(format);
    }

    public void setValueFormatObject(FormatFlag format) {
        CharBuffer cb = new CharBuffer();
        format.unparse(getGroup(), getGroup().getBasicLocaleInfo(0x20000000), cb);
        set(cb.toString());
    }

    /** A new value format of the pattern. */
    public FormatFlag getValueFormatObject() {
        return parse(m_format, getGroup().getBasicLocaleInfo(0x20000000));
    }

    public void setGeneralFormat() {
        set("General");
    }

    public void setTextFormat() {
        set("@");
    }

    private static String number(boolean thousands, int decimals) {
        StringBuilder sb = new StringBuilder(thousands ? "#,##0" : "0");
        if (decimals > 0)
            sb.append('.');
        for (int i = 0; i < decimals; i++)
            sb.append('0');
        return sb.toString();
    }

    private static String negative(String positive, ENegative negative) {
        if (negative == ENegative.eRed)
            return positive + ";[Red]" + positive;
        if (negative == ENegative.eParens)
            return positive + "_);(" + positive + ")";
        if (negative == ENegative.eRedParens)
            return positive + "_);[Red](" + positive + ")";
        return positive;
    }

    public void setFixedFormat(int decimals, ENegative negative, boolean thousands) {
        set(negative(number(thousands, decimals), negative));
    }

    public void setCurrencyFormat(int decimals, ENegative negative) {
        setCurrencyFormat(0, negative, decimals);
    }

    public void setCurrencyFormat(int presetIndex, ENegative negative, int decimals) {
        set(negative("\"" + currencySymbols[presetIndex] + "\"" + number(true, decimals), negative));
    }

    public void setAccountingFormat(int decimals) {
        setAccountingFormat(0, decimals);
    }

    public void setAccountingFormat(int presetIndex, int decimals) {
        String symbol = "\"" + currencySymbols[presetIndex] + "\"* ";
        String n = number(true, decimals);
        String zero = "\"-\"" + "?".repeat(decimals);
        set("_(" + symbol + n + "_);_(" + symbol + "\\(" + n + "\\);_(" + symbol + zero + "_);_(@_)");
    }

    public void setPercentFormat(int decimals) {
        set(number(false, decimals) + "%");
    }

    public void setScientificFormat(int decimals) {
        set(number(false, decimals) + "E+00");
    }

    public void setFractionFormat(EFraction fraction) {
        set(fraction.m_pattern);
    }

    private void setBuiltIn(int localeId, int index) {
        LockGroup group = getGroup();
        int id = localeId != 0 ? localeId : group.getFormatLocale();
        set(LocaleUtil.getExtendedLocaleInfo(group, id, id).m_valueFormats[index]);
    }

    public void setPresetDateFormat(int index) {
        setPresetDateFormat(0, index);
    }

    /** The date format of the built-in list of locale localeId (0 for the group's). */
    public void setPresetDateFormat(int localeId, int index) {
        setBuiltIn(localeId, presetDates[index]);
    }

    public void setPresetTimeFormat(int index) {
        setPresetTimeFormat(0, index);
    }

    public void setPresetTimeFormat(int localeId, int index) {
        setBuiltIn(localeId, presetTimes[index]);
    }

    public void setPresetSpecialFormat(int index) {
        setPresetSpecialFormat(0, index);
    }

    /** The special formats are those of the United States for every locale. */
    public void setPresetSpecialFormat(int localeId, int index) {
        set(presetSpecials[index]);
    }

    /** Only the pattern and its type are properties of this format. */
    public void validateProperty(PropertyHolder.EProperty property) throws ErrorDefinitions {
        if (property != eFormat && property != eType)
            throw new ErrorDefinitions();
    }

    public void copy(CopySource src, CopyInfo info) {
        super.copy(src, info);
        m_format = ((NumberFormatImpl)src).m_format;
    }

    public int compare(CopySource src, CopyInfo info) {
        int result = super.compare(src, info);
        return result != 0 || m_format.equals(((NumberFormatImpl)src).m_format) ? result : 1;
    }
}
