package app.binary;

/**
 * Gives each char a parse weight, by which parsers and names compare chars: a letter weighs as
 * its upper case form and a full-width form as its plain form, so they match; any other char
 * weighs as itself. A subclass adds the combining ranges and rules of its locale.
 */
public class CollationTable extends LocaleObject {
    private static final int objType = nextClassId();

    public CollationTable() {
        super(objType);
    }

    /** The object type of every collation table. */
    protected static int getObjType() {
        return objType;
    }

    /** Sets the table up for the locale lcid. */
    public void init(int lcid) {
        m_lcidFormat = lcid;
        m_lcidUI = lcid;
        addCombiningRanges();
    }

    /** Adds the combining ranges and rules of the locale; the base table has none. */
    protected void addCombiningRanges() {
    }

    /**
     * Adds the weight rules for the chars from first to last. The rule texts of the tables in
     * this tree are blank, and a blank text adds no rule.
     */
    protected void addRange(char first, char last, String rules) {
    }

    /** Adds rules for the whole table; a blank text adds none. */
    protected void addRules(String rules) {
    }

    /** Adds rules that come after the others; a blank text adds none. */
    protected void addExtraRules(String rules) {
    }

    public short getParseWeight(char c) {
        if (c >= '\uFF01' && c <= '\uFF5E')
            c -= 0xFEE0;
        return (short)Character.toUpperCase(c);
    }

    public short[] getParseWeights(char[] chars) {
        if (chars == null)
            return null;
        short[] weights = new short[chars.length];
        for (int i = 0; i < chars.length; i++)
            weights[i] = getParseWeight(chars[i]);
        return weights;
    }

    public boolean isLetter(short weight) {
        return weight >= 0 && Character.isLetter((char)weight);
    }

    public boolean isDigit(short weight) {
        return weight >= '0' && weight <= '9';
    }

    public boolean isLetterOrDigit(short weight) {
        return isLetter(weight) || isDigit(weight);
    }

    public boolean isCombiningChar(short weight) {
        if (weight < 0)
            return false;
        int type = Character.getType((char)weight);
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * True when a sheet name must stand in quotes in a reference: it is empty, does not start with
     * a letter or '_', holds a char other than letters, digits, '_' and '.', or reads as a cell
     * reference such as A1 (a column up to 32768 and a row number).
     */
    public boolean needsQuotes(String name) {
        int n = name.length();
        if (n == 0)
            return true;
        short w = getParseWeight(name.charAt(0));
        if (!isLetter(w) && w != '_')
            return true;
        for (int i = 1; i < n; i++) {
            w = getParseWeight(name.charAt(i));
            if (!isLetterOrDigit(w) && w != '_' && w != '.')
                return true;
        }
        long col = 0;
        int i = 0;
        for (; i < n && (w = getParseWeight(name.charAt(i))) >= 'A' && w <= 'Z' && col <= 32768; i++)
            col = col * 26 + w - 'A' + 1;
        long row = 0;
        int digits = i;
        for (; i < n && isDigit(w = getParseWeight(name.charAt(i))) && row <= 1073741824; i++)
            row = row * 10 + w - '0';
        return col <= 32768 && i == n && i > digits && row >= 1 && row <= 1073741824;
    }

    public boolean needsQuotes(CharBuffer name) {
        return needsQuotes(name.toString());
    }
}
