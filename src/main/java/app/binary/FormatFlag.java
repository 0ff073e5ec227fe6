/*
 * Parses a number format pattern, such as #,##0.00;[Red]-#,##0.00, into sections of tokens and
 * writes cell values as that pattern shows them. parse first turns the locale's separators into
 * '.' and ','. It then cuts the text at each ';' with parseSection, and Section.finish counts each
 * section's placeholders and sorts them into parts. format picks a section with sectionIndex and
 * hands the number to formatGeneral, formatDate, formatFraction or formatNumber, which all append
 * to a FormattedNumberBuffer. setPrecisionAsDisplayed uses the same choice of section to round the
 * stored value. m_pattern, m_sections and m_type change together, and only in parse; until a parse
 * succeeds there are no sections, so numbers show as General.
 */
package app.binary;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import util.MathUtil;

/**
 * A value format: the pattern of a number format, such as #,##0.00;[Red]-#,##0.00, parsed into
 * up to four sections (positive, negative, zero and text; or sections with conditions), and the
 * display of values by it. The pattern is kept with '.' and ',' as separators; parse and unparse
 * translate them from and to those of a locale.
 *
 * The type is the category of the pattern: 0 General, 1 Number, 2 Currency, 3 Date, 4 Time,
 * 5 Percent, 6 Fraction, 7 Scientific, 8 Text, and 9 while there is no pattern.
 */
public class FormatFlag extends CopyableIndexedObject {
    /** The index of the format in the file's table of built-in formats. */
    public int m_nIndexCode;
    public boolean m_bHidden;
    /** The text of a pattern that could not be parsed. */
    public CharBuffer m_cbBadFormat;

    /**
     * The pattern with '.' and ',' as separators, as last parsed with success; null before that or
     * after a failed parse.
     */
    private String m_pattern;
    /**
     * One to four sections, or null. sharedCopy gives a copy the same array, and parse always
     * builds a new array instead of changing the old one.
     */
    private Section[] m_sections;
    /**
     * 9 means there is no pattern; parse sets the type from the first section only.
     */
    private short m_type = 9;

    /** Named colors, with palette indexes 8 to 15 in this order. */
    private static final String[] colorNames = {"black", "white", "red", "green", "blue", "yellow", "magenta", "cyan"};

    public FormatFlag(int indexCode, boolean hidden) {
        m_nIndexCode = indexCode;
        m_bHidden = hidden;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info) {
        // The new instance keeps the index code and the hidden flag; the pattern, sections and
        // type come from sharedCopy.
        return new FormatFlag(m_nIndexCode, m_bHidden);
    }

    protected void sharedCopy(CopySource src, CopyInfo info) {
        FormatFlag f = (FormatFlag)src;
        m_nIndexCode = f.m_nIndexCode;
        m_bHidden = f.m_bHidden;
        // The bad text is copied into a new buffer, so that changing one format's text leaves the
        // other's alone; the pattern String and the sections are shared.
        m_cbBadFormat = f.m_cbBadFormat != null ? new CharBuffer(f.m_cbBadFormat) : null;
        m_pattern = f.m_pattern;
        m_sections = f.m_sections;
        m_type = f.m_type;
    }

    /** 0 when both formats have the same pattern, else 1. */
    public int compare(CopySource src, CopyInfo info) {
        // The index code and the hidden flag play no part, and bad texts are compared by their
        // characters, so two formats with the same pattern return 0 even at different table
        // indexes.
        FormatFlag f = (FormatFlag)src;
        boolean same = m_pattern == null ? f.m_pattern == null : m_pattern.equals(f.m_pattern);
        same &= m_cbBadFormat == null ? f.m_cbBadFormat == null
                : f.m_cbBadFormat != null && m_cbBadFormat.toString().equals(f.m_cbBadFormat.toString());
        return same ? 0 : 1;
    }

    public short getType() {
        return m_type;
    }

    public boolean isHidden() {
        return m_bHidden;
    }

    /** Marks the format as used, so that its table keeps it. */
    public void setUsed() {
        setUsedIndexFlag();
    }

    public boolean isDateOrTime() {
        return m_type == 3 || m_type == 4;
    }

    /** True when the first section shows hours, minutes or seconds. */
    public boolean isTime() {
        // Only the first section is checked; "[h]:mm" counts as time through its elapsed-hours
        // token.
        return m_sections != null && m_sections[0].time;
    }

    /** True when negative numbers show in a color. */
    public boolean isColor() {
        // The second section is the one for negative numbers, so "0;[Red]0" returns true, because
        // its color is 10.
        return m_sections != null && m_sections.length > 1 && m_sections[1].color >= 0;
    }

    /** True when positive numbers, or all numbers, show in parentheses. */
    public boolean isParens() {
        if (m_sections == null)
            return false;
        // Only literal tokens of the first section are searched, so "(#,##0)" returns true while a
        // '(' inside [Red] never counts.
        for (Token t : m_sections[0].tokens) {
            if (t.kind == 'L' && t.text.indexOf('(') >= 0)
                return true;
        }
        return false;
    }

    // parse and unparse

    public boolean parse(LockGroup group, CharBuffer text, int[] errorPos, CalcContext ctx) {
        // A parser is made over the whole text, so the overload below reads all of it.
        FormatGroup parser = new FormatGroup(group);
        parser.init(text);
        return parse(group, parser, errorPos, ctx);
    }

    /**
     * Parses the rest of the parser's text as a pattern in the separators of ctx. Returns false
     * for a bad pattern, which leaves the format without one; errorPos, when given, gets the
     * index where the pattern fails.
     */
    public boolean parse(LockGroup group, FormatGroup parser, int[] errorPos, CalcContext ctx) {
        // With a ',' decimal and '.' thousands separator in ctx, "#.##0,00" becomes "#,##0.00"
        // before it is parsed.
        String s = translate(parser.getString(), ctx.m_ctDecimalSeparator.m_ch, ctx.m_ctThousandsSeparator.m_ch, '.', ',');
        // The whole text counts as read, whether or not the parse succeeds.
        parser.m_nNext = parser.m_nLength;
        // The format is cleared first, so a failed parse leaves no sections and type 9;
        // m_cbBadFormat only changes when the parse succeeds.
        m_pattern = null;
        m_sections = null;
        m_type = 9;
        ArrayList sections = new ArrayList();
        // A one-element array, so that parseSection can report where it stopped or where it
        // failed.
        int[] pos = {0};
        while (true) {
            Section section = parseSection(s, pos);
            // A fifth section fails even when it parses: in "0;0;0;0;0" errorPos gets the end of
            // the fifth section.
            if (section == null || sections.size() == 4) {
                if (errorPos != null)
                    errorPos[0] = pos[0];
                return false;
            }
            sections.add(section);
            // parseSection stops on a ';' or at the end. A ';' at the very end still adds an empty
            // section: "0;" gives two sections, the second with no tokens.
            if (pos[0] >= s.length())
                break;
            pos[0]++;
        }
        m_sections = (Section[])sections.toArray(new Section[sections.size()]);
        m_pattern = s;
        m_cbBadFormat = null;
        // The type is taken from the first section alone, so "0;[Red]h" is a Number format.
        m_type = m_sections[0].type();
        return true;
    }

    /** Replaces out with the pattern, in the separators of ctx. */
    public void unparse(LockGroup group, CalcContext ctx, CharBuffer out) {
        out.clear();
        // Text that failed to parse takes precedence over the pattern, so the user sees exactly
        // what was typed.
        if (m_cbBadFormat != null)
            out.append(m_cbBadFormat);
        else if (m_pattern != null)
            out.append(translate(m_pattern, '.', ',', ctx.m_ctDecimalSeparator.m_ch, ctx.m_ctThousandsSeparator.m_ch));
    }

    /** The pattern with the separators dec and thou outside quotes replaced by toDec and toThou. */
    private static String translate(String s, char dec, char thou, char toDec, char toThou) {
        // The string is returned as it is when the separators already match.
        if (dec == toDec && thou == toThou)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The quote marks are kept, and nothing between them is translated, so a '.' inside
            // "..." stays a '.'.
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && (c == '\\' || c == '_' || c == '*') && i + 1 < s.length())
            {
                // The character after a backslash, '_' or '*' is copied untranslated, so a
                // backslash before ',' keeps a literal comma.
                sb.append(c);
                c = s.charAt(++i);
            }
            else if (!quoted && c == dec)
                c = toDec;
            else if (!quoted && c == thou)
                c = toThou;
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isPlaceholder(char c) {
        return c == '0' || c == '#' || c == '?';
    }

    private static boolean startsWithIgnoreCase(String s, int i, String word) {
        return s.regionMatches(true, i, word, 0, word.length());
    }

    /** Parses the section at pos[0] up to ';' or the end; null for a bad section. */
    private static Section parseSection(String s, int[] pos) {
        // Tokens are built from left to right. Some branches look at the last token or at the
        // section's seconds so far, so the order of the branches and of the pattern matters.
        Section sec = new Section();
        ArrayList tokens = sec.tokens;
        int i = pos[0];
        int n = s.length();
        // Set at the first '.', so that zeros after it can become fractions of a second once the
        // section has seconds.
        boolean afterPoint = false;
        for (; i < n && s.charAt(i) != ';'; i++) {
            char c = s.charAt(i);
            char lc = Character.toLowerCase(c);
            Token last = tokens.isEmpty() ? null : (Token)tokens.get(tokens.size() - 1);
            if (c == '"') {
                int end = s.indexOf('"', i + 1);
                // An unclosed quote fails at the position of the opening quote.
                if (end < 0) {
                    pos[0] = i;
                    return null;
                }
                literal(tokens, s.substring(i + 1, end));
                i = end;
            } else if ((c == '\\' || c == '_' || c == '*') && i + 1 < n) {
                char arg = s.charAt(++i);
                if (c == '\\')
                    literal(tokens, String.valueOf(arg));
                else
                    tokens.add(new Token(c, String.valueOf(arg)));
            } else if (c == '[') {
                // The bracket needs a closing ']' and content that parseBracket accepts; otherwise
                // the section fails at the '['.
                int end = s.indexOf(']', i);
                if (end < 0 || !parseBracket(sec, s.substring(i + 1, end))) {
                    pos[0] = i;
                    return null;
                }
                i = end;
            } else if (startsWithIgnoreCase(s, i, "General")) {
                tokens.add(new Token('G', null));
                // Six here plus the loop's own step skip all seven letters of General, in any
                // case.
                i += 6;
            } else if (isPlaceholder(c)) {
                // After "ss." a run of zeros becomes one fraction-of-second token: "h:mm:ss.00"
                // gives 'f' with count 2. Without seconds, each zero stays a placeholder.
                if (afterPoint && sec.hasSeconds() && c == '0') {
                    int count = 1;
                    while (i + 1 < n && s.charAt(i + 1) == '0') {
                        count++;
                        i++;
                    }
                    tokens.add(new Token('f', count));
                } else {
                    tokens.add(new Token(c, null));
                }
            } else if (c == '.') {
                afterPoint = true;
                // In "ss.0" the '.' is not kept as a token, because formatDate writes the decimal
                // separator itself for the 'f' token.
                if (!(sec.hasSeconds() && i + 1 < n && s.charAt(i + 1) == '0'))
                    tokens.add(new Token('.', null));
            } else if (c == ',' && last != null && isPlaceholder(last.kind)) {
                if (i + 1 < n && isPlaceholder(s.charAt(i + 1)))
                    sec.grouping = true;
                else
                    last.scale++;
            } else if (c == '%') {
                tokens.add(new Token('%', null));
            } else if (lc == 'e' && i + 1 < n && (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-')
                    && last != null && isPlaceholder(last.kind)) {
                // 'E' or 'e' counts as an exponent only directly after a placeholder and before a
                // sign; the token keeps both characters, so the case and the sign are written as
                // typed.
                tokens.add(new Token('E', s.substring(i, i + 2)));
                i++;
            } else if (c == '/' && last != null && isPlaceholder(last.kind)) {
                Token slash = new Token('/', null);
                int d = i + 1;
                while (d < n && Character.isDigit(s.charAt(d)))
                    d++;
                if (d > i + 1) {
                    slash.count = Integer.parseInt(s.substring(i + 1, d));
                    i = d - 1;
                }
                tokens.add(slash);
            } else if (c == '@') {
                tokens.add(new Token('@', null));
            } else if (startsWithIgnoreCase(s, i, "AM/PM") || startsWithIgnoreCase(s, i, "A/P")) {
                // The marker is kept as typed, so formatDate writes it in the pattern's case; i
                // stops on its last character, and the loop's step moves past it.
                int len = startsWithIgnoreCase(s, i, "AM/PM") ? 5 : 3;
                tokens.add(new Token('A', s.substring(i, i + len)));
                sec.ampm = true;
                i += len - 1;
            } else if (lc == 'y' || lc == 'm' || lc == 'd' || lc == 'h' || lc == 's' || lc == 'e') {
                int count = 1;
                while (i + 1 < n && Character.toLowerCase(s.charAt(i + 1)) == lc) {
                    count++;
                    i++;
                }
                tokens.add(new Token(lc == 'e' ? 'y' : lc == 'm' ? 'M' : lc, lc == 'e' ? 4 : count));
            } else {
                literal(tokens, String.valueOf(c));
            }
        }
        // This is left on the ';' or at the end of the text, where parse carries on.
        pos[0] = i;
        // A section of only a color or a condition shows numbers as General.
        if (tokens.isEmpty() && (sec.color >= 0 || sec.condition != null))
            tokens.add(new Token('G', null));
        sec.finish();
        return sec;
    }

    private static void literal(ArrayList tokens, String text) {
        // Consecutive literal characters are merged, so "ab" in a pattern gives one literal token
        // with the text "ab".
        Token last = tokens.isEmpty() ? null : (Token)tokens.get(tokens.size() - 1);
        if (last != null && last.kind == 'L')
            last.text += text;
        else
            tokens.add(new Token('L', text));
    }

    /** A color, a condition, a currency ([$$-409]) or an elapsed time ([h], [mm], [ss]). */
    private static boolean parseBracket(Section sec, String b) {
        String lb = b.toLowerCase();
        // Names are matched in any case: "[Red]" is entry 2, so its color is 10.
        for (int k = 0; k < colorNames.length; k++) {
            if (lb.equals(colorNames[k])) {
                sec.color = 8 + k;
                return true;
            }
        }
        // "[Color5]" gives 12. An index outside 1 to 56, or one that is not a number, fails the
        // section.
        if (lb.startsWith("color")) {
            try {
                int index = Integer.parseInt(lb.substring(5));
                if (index >= 1 && index <= 56) {
                    sec.color = index + 7;
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            return false;
        }
        // "[$USD-409]" adds the literal USD; everything from the '-' on is dropped, and without a
        // '-' the whole rest is kept.
        if (b.startsWith("$")) {
            int dash = b.indexOf('-');
            literal(sec.tokens, b.substring(1, dash < 0 ? b.length() : dash));
            sec.currency = true;
            return true;
        }
        // One letter repeated makes an elapsed-time token, with the bracket's length as its width:
        // "[mm]" gives 'N' with count 2.
        if (b.length() > 0 && (lb.replace('h', ' ').trim().isEmpty() || lb.replace('m', ' ').trim().isEmpty()
                || lb.replace('s', ' ').trim().isEmpty())) {
            sec.tokens.add(new Token(lb.charAt(0) == 'h' ? 'H' : lb.charAt(0) == 'm' ? 'N' : 'S', b.length()));
            return true;
        }
        // A condition is one or two of <, > and = followed by a number: "[>=100]" gives ">=" and
        // 100. No operator, or more than two, fails the section.
        int k = 0;
        while (k < b.length() && "<>=".indexOf(b.charAt(k)) >= 0)
            k++;
        if (k == 0 || k > 2)
            return false;
        try {
            sec.condValue = Double.parseDouble(b.substring(k).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        sec.condition = b.substring(0, k);
        return true;
    }

    // display

    /** Replaces out with value as this format shows it in the group's locale. */
    public void format(LockGroup group, CellValue value, FormattedNumberBuffer out) {
        // The buffer's format state is reset first, so a color or fill from an earlier value is
        // not carried into this one.
        out.resetFormat();
        if (value.isNumber()) {
            double v = value.m_nNumber;
            // Without sections the number shows as General; otherwise sectionIndex chooses between
            // the sections for positive, negative and zero numbers, or between conditions.
            Section sec = m_sections == null ? null : m_sections[sectionIndex(v)];
            // A minus is shown only where the section does not stand for negatives itself: with
            // "0;(0)", -5 shows as "(5)".
            boolean minus = v < 0 && (m_sections == null || showsMinus(sec));
            if (sec != null && sec.color >= 0) {
                out.m_iColor = sec.color;
                out.m_bIsColorIndex = true;
            }
            // A section that holds '@' but no digit placeholders shows numbers in General, as a
            // missing section does.
            if (sec == null || sec.text && sec.digits == 0) {
                formatGeneral(group, v, out);
            } else if (sec.general) {
                // The sign stays only when a minus is due, so with "0;\"neg \"General", -5 shows
                // as "neg 5".
                for (Token t : sec.tokens) {
                    if (t.kind == 'G')
                        formatGeneral(group, minus ? v : Math.abs(v), out);
                    else
                        simpleToken(t, out);
                }
            } else if (sec.date || sec.time) {
                // Dates and times are tested before fractions and plain numbers, so a section with
                // both digits and date parts is shown as a date.
                formatDate(group, sec, v, out);
            } else if (sec.slash >= 0) {
                formatFraction(group, sec, Math.abs(v), minus, out);
            } else {
                formatNumber(group, sec, Math.abs(v), minus, out);
            }
        } else if (value.isText()) {
            // The fourth section is used for text; with one section, only if it holds '@'.
            Section sec = textSection();
            if (sec == null) {
                // Without a text section the text is shown unchanged, with no color.
                out.append(value.m_text);
                return;
            }
            if (sec.color >= 0) {
                out.m_iColor = sec.color;
                out.m_bIsColorIndex = true;
            }
            for (Token t : sec.tokens) {
                if (t.kind == '@')
                    out.append(value.m_text);
                else
                    simpleToken(t, out);
            }
        } else if (!value.isEmpty()) {
            // Any other value that is not empty writes its own text.
            value.getText(out, group);
        }
    }

    private Section textSection() {
        if (m_sections == null)
            return null;
        if (m_sections.length == 4)
            return m_sections[3];
        return m_sections.length == 1 && m_sections[0].text ? m_sections[0] : null;
    }

    /**
     * With conditions, "[>100]0.0;[<0]-0;0" sends 150 to section 0, -3 to 1 and 50 to 2. Without
     * them, negatives go to section 1 when there is one, and zero goes to 2 when there are three.
     * Numbers never reach the fourth, the text section.
     */
    private int sectionIndex(double v) {
        Section[] s = m_sections;
        int n = Math.min(s.length, 3);
        if (s[0].condition != null || n > 1 && s[1].condition != null) {
            if (s[0].matches(v))
                return 0;
            if (n > 1 && s[1].condition != null && s[1].matches(v))
                return 1;
            return n > 2 ? 2 : n - 1;
        }
        if (v < 0 && n > 1)
            return 1;
        return v == 0 && n > 2 ? 2 : 0;
    }

    /** A minus is shown unless the section is the one for negative numbers. */
    private boolean showsMinus(Section sec) {
        // Sections chosen by a condition always show the minus, as does a single section.
        return sec.condition != null || m_sections.length == 1 || sec != m_sections[1];
    }

    private static DoubleFormatter formatter(LockGroup group) {
        // The group's formatter is reused; without a group each call makes its own.
        return group != null ? group.formatBuffer : new DoubleFormatter();
    }

    private static char decimalSeparator(LockGroup group) {
        return group != null ? group.m_ctDecimalSeparator.m_ch : '.';
    }

    /**
     * General: up to 11 chars, the fixed form unless scientific with 6 digits keeps more
     * significant digits. The fixed form may later lose decimals to fit a column.
     */
    private static void formatGeneral(LockGroup group, double v, FormattedNumberBuffer out) {
        // For 12345.678 there are 5 integer digits, so 5 decimals; numbers below 1 get 9 decimals,
        // and from 1e10 on, none. The fixed form is replaced by the second form when that one has
        // more digits than the fixed form's significant digits, or when the fixed form has more
        // than 11 integer digits.
        DoubleFormatter df = formatter(group);
        double a = Math.abs(v);
        int start = out.m_nLength;
        int intDigits = a < 1 ? 1 : (int)Math.floor(Math.log10(a)) + 1;
        int decimals = Math.max(0, Math.min(10 - intDigits, 9));
        CharValue dec = new CharValue(decimalSeparator(group), (short)0);
        df.doubleToDigits(v, decimals, -1, true, 0);
        if (a != 0) {
            int kept = df.mantissa.m_nLength > 11 ? 0 : (df.mantissa.toString() + df.fraction).replaceFirst("^0+", "").length();
            df.doubleToDigits(v, 6, 0, true, 1);
            if (df.mantissa.m_nLength + df.fraction.m_nLength > kept) {
                df.append(out, dec);
                return;
            }
            df.doubleToDigits(v, decimals, -1, true, 0);
        }
        df.append(out, dec);
        // The value and its span are recorded only for the fixed form, and the flag only when it
        // has decimals, so that later code can cut decimals to fit a column; the return above
        // skips all of this.
        out.m_bIsGeneral = df.fraction.m_nLength > 0;
        out.m_nGeneralValue = v;
        out.m_nGeneralPrecision = df.fraction.m_nLength;
        out.m_nGeneralStart = start;
        out.m_nGeneralEnd = out.m_nLength;
    }

    /** Writes a literal, a space or a fill token. */
    private static void simpleToken(Token t, FormattedNumberBuffer out) {
        // '_' records its character as a space character at the current position; only the first
        // '*' sets the fill character and where it goes.
        switch (t.kind) {
            case 'L':
                out.append(t.text);
                break;
            case '_':
                out.addSpaceChar(t.text.charAt(0), out.m_nLength);
                break;
            case '*':
                if (out.m_cFillChar == 0) {
                    out.m_cFillChar = t.text.charAt(0);
                    out.m_nFillPos = out.m_nLength;
                }
                break;
            default:
                break;
        }
    }

    private static void formatNumber(LockGroup group, Section sec, double v, boolean minus, FormattedNumberBuffer out) {
        DoubleFormatter df = formatter(group);
        // "0.0%" multiplies by 100, and each trailing ',' divides by 1000.
        v *= sec.scale();
        String expDigits = null;
        boolean expMinus = false;
        if (sec.exponent >= 0) {
            // 12345 with "0.00E+00" gives exp 4 and mantissa 1.2345, shown as 1.23E+04. With
            // "##0.0E+0" the step is 3, so exp 3 and 12.3E+3.
            int exp = v == 0 ? 0 : (int)Math.floor(Math.log10(v));
            int step = sec.intPlaces > 1 && sec.engineering ? sec.intPlaces : 1;
            if (v != 0)
                exp = step > 1 ? Math.floorDiv(exp, step) * step : exp - Math.max(sec.intPlaces, 1) + 1;
            // the mantissa is rounded below as the fixed formats round, on its decimal digits
            double m = MathUtil.pow10(v, -exp);
            df.doubleToDigits(m, sec.decPlaces, -1, false, 0);
            // When rounding adds a digit, the exponent moves up: 9.999 with "0.00E+00" rounds to
            // 10.00, so exp becomes 1 and the number shows as 1.00E+01.
            if (v != 0 && df.mantissa.m_nLength > (step > 1 ? step : Math.max(sec.intPlaces, 1))) {
                exp += step;
                m = MathUtil.pow10(v, -exp);
            }
            v = m;
            expMinus = exp < 0;
            expDigits = Integer.toString(Math.abs(exp));
        }
        df.doubleToDigits(v, sec.decPlaces, -1, false, 0);
        String intDigits = df.mantissa.toString();
        StringBuilder frac = new StringBuilder(df.fraction.toString());
        // Decimals are padded with zeros to the number of placeholders; decimalPlace then decides
        // which of them show.
        while (frac.length() < sec.decPlaces)
            frac.append('0');
        String fracDigits = frac.toString();
        // The minus comes before any literal, so "\"$\"0" shows -5 as "-$5".
        if (minus)
            out.append('-');
        char thou = group != null ? group.getBasicLocaleInfo().m_ctThousandsSeparator.m_ch : ',';
        // part 0: the integer or mantissa, 1: the decimals, 4: the exponent
        int part = 0;
        int placed = 0;
        for (Token t : sec.tokens) {
            if (isPlaceholder(t.kind)) {
                if (part == 1)
                    decimalPlace(t, fracDigits, placed, out);
                else if (part == 0)
                    integerPlace(t, intDigits, placed, sec.intPlaces, sec.grouping ? thou : 0, out);
                else
                    integerPlace(t, expDigits, placed, sec.expPlaces, (char)0, out);
                placed++;
            } else if (t.kind == '.' && part == 0) {
                // Only the first '.' switches to decimals, and the locale's separator is written
                // in its place.
                out.append(decimalSeparator(group));
                part = 1;
                placed = 0;
            } else if (t.kind == 'E') {
                // The letter is written as typed; '-' is written for a negative exponent, and '+'
                // only when the pattern has E+.
                out.append(t.text.charAt(0));
                if (expMinus)
                    out.append('-');
                else if (t.text.charAt(1) == '+')
                    out.append('+');
                part = 4;
                placed = 0;
            } else if (t.kind == '%') {
                out.append('%');
            } else {
                simpleToken(t, out);
            }
        }
    }

    /**
     * A fraction such as # ?/?: a whole part when the pattern has one, the numerator and the
     * denominator. A number without a fractional part shows the whole part with the fraction's
     * place blank; where the pattern has no whole part, 0 shows 0.
     */
    private static void formatFraction(LockGroup group, Section sec, double v, boolean minus, FormattedNumberBuffer out) {
        DoubleFormatter df = formatter(group);
        v *= sec.scale();
        df.approximateFraction(v, sec.intPlaces > 0 ? 1 : 0, sec.denPlaces, sec.fixedDen);
        // The whole part is empty when it is 0, so a value such as 0.5 shows no leading digit
        // unless the code below puts in "0".
        String whole = df.integerPart == 0 ? "" : Long.toString((long)df.integerPart);
        long num = (long)df.numerator;
        // The minus is written only when something other than zero shows.
        if (minus && (num != 0 || whole.length() > 0))
            out.append('-');
        // A pattern without a whole part, such as "?/?", shows a number without a fraction part as
        // "0".
        if (num == 0 && sec.intPlaces == 0) {
            out.append('0');
            return;
        }
        // A pattern with a whole part shows 0 as "0", with blanks where the fraction goes.
        if (num == 0 && whole.length() == 0)
            whole = "0";
        String numDigits = Long.toString(num);
        String denDigits = Long.toString((long)df.denominator);
        int placed = 0;
        boolean afterSlash = false;
        for (int k = 0; k < sec.tokens.size(); k++) {
            Token t = sec.tokens.get(k);
            // When the numerator is 0, the numerator, the slash and the denominator turn into
            // space characters of the same width, so "# ?/?" shows 3 as "3" and stays aligned with
            // shown fractions.
            if (num == 0 && k >= sec.numStart && (isPlaceholder(t.kind) || t.kind == '/')) {
                String place = t.kind != '/' ? "0" : sec.fixedDen != 0 ? "/" + sec.fixedDen : "/";
                for (int c = 0; c < place.length(); c++)
                    out.addSpaceChar(place.charAt(c), out.m_nLength);
            } else if (isPlaceholder(t.kind)) {
                // placed starts again at the numerator, so the whole part and the numerator are
                // aligned separately.
                if (k == sec.numStart)
                    placed = 0;
                if (afterSlash)
                    denominatorPlace(t, denDigits, placed, sec.denPlaces, out);
                else if (k >= sec.numStart)
                    integerPlace(t, numDigits, placed, sec.numPlaces, (char)0, out);
                else
                    integerPlace(t, whole, placed, sec.intPlaces,
                            sec.grouping ? (group != null ? group.getBasicLocaleInfo().m_ctThousandsSeparator.m_ch : ',') : 0, out);
                placed++;
            } else if (t.kind == '/') {
                out.append('/');
                if (sec.fixedDen != 0)
                    out.append(sec.fixedDen);
                afterSlash = true;
                placed = 0;
            } else if (t.kind == '%') {
                out.append('%');
            } else {
                simpleToken(t, out);
            }
        }
    }

    /**
     * Writes the digit of an integer placeholder: the first one also takes the digits that have
     * no placeholder, and a placeholder without a digit shows '0', a blank ('?') or nothing ('#').
     */
    private static void integerPlace(Token t, String digits, int placed, int places, char thou, FormattedNumberBuffer out) {
        // For "12345" under "#,##0" (4 places) the first placeholder takes "12" and a ',' after
        // the '2' (3 digits after it), and the others take '3', '4' and '5'. For "5", the leading
        // '#' places show nothing and the '0' shows "5"; "000" shows "005".
        int extra = digits.length() - places;
        int from = placed == 0 ? 0 : extra + placed;
        int to = extra + placed;
        for (int d = Math.max(from, 0); d <= to; d++) {
            if (d < 0)
                continue;
            out.append(digits.charAt(d));
            groupSeparator(digits.length() - 1 - d, thou, out);
        }
        if (to < 0) {
            if (t.kind == '0') {
                out.append('0');
                groupSeparator(places - 1 - placed, thou, out);
            } else if (t.kind == '?') {
                out.addSpaceChar('0', out.m_nLength);
            }
        }
    }

    /** The denominator is aligned left: the last placeholder also takes the digits left over. */
    private static void denominatorPlace(Token t, String digits, int placed, int places, FormattedNumberBuffer out) {
        // "5" under "??" fills the first place and leaves a blank for the second; "123" under "??"
        // gives "1" then "23".
        if (placed < digits.length())
            out.append(placed == places - 1 ? digits.substring(placed) : digits.substring(placed, placed + 1));
        else
            blank(t, out);
    }

    private static void groupSeparator(int digitsAfter, char thou, FormattedNumberBuffer out) {
        // A separator follows a digit when the number of digits after it is a positive multiple of
        // 3.
        if (thou != 0 && digitsAfter > 0 && digitsAfter % 3 == 0)
            out.append(thou);
    }

    /** Writes a decimal digit; zeros at the end show as blanks for '?' and not at all for '#'. */
    private static void decimalPlace(Token t, String digits, int placed, FormattedNumberBuffer out) {
        // "0.0#" shows 1.5 as "1.5". The padded digits are "50", so the first place writes '5',
        // and the '#' place, holding only a trailing zero, writes nothing.
        char c = placed < digits.length() ? digits.charAt(placed) : '0';
        boolean trailingZero = true;
        for (int d = placed; d < digits.length(); d++)
            trailingZero &= digits.charAt(d) == '0';
        if (!trailingZero || t.kind == '0')
            out.append(c);
        else
            blank(t, out);
    }

    private static void blank(Token t, FormattedNumberBuffer out) {
        if (t.kind == '?')
            out.addSpaceChar('0', out.m_nLength);
        else if (t.kind == '0')
            out.append('0');
    }

    /** A date or time; a negative number or one past the last date shows as #. */
    private static void formatDate(LockGroup group, Section sec, double v, FormattedNumberBuffer out) {
        // The value is rounded to the shown precision before it is split, so 10:00:59.6 without
        // fractions of a second shows as 10:01:00, and not as 10:00:60.
        double perSecond = Math.pow(10, sec.subSeconds);
        v = Math.round(v * 86400 * perSecond) / (86400 * perSecond);
        CalendarInfo d = new CalendarInfo();
        if (!d.numberToDateTime(v, 0)) {
            out.append("########");
            return;
        }
        DateFormatSymbols names = DateFormatSymbols.getInstance(
                LocaleUtil.toLocale(group != null ? group.getFormatLocale() : 0));
        // Seconds since serial 0, at the same precision: 1.5 days is 129600, so "[h]" shows 36.
        double seconds = Math.round(v * 86400 * perSecond) / perSecond;
        for (Token t : sec.tokens) {
            switch (t.kind) {
                case 'y':
                    // "yy" shows the last two digits, unless the buffer asks for four digits in
                    // every year.
                    if (t.count > 2 || out.m_bAllYearsYYYY)
                        pad(out, d.m_nYear, 4);
                    else
                        pad(out, d.m_nYear % 100, 2);
                    break;
                case 'M':
                    // A count of 1 or 2 gives the number, 3 the short name, 4 the full name and 5
                    // or more the first letter of the full name, all from the format locale.
                    if (t.count <= 2)
                        pad(out, d.m_nMonth, t.count);
                    else if (t.count == 3)
                        out.append(names.getShortMonths()[d.m_nMonth - 1]);
                    else if (t.count == 4)
                        out.append(names.getMonths()[d.m_nMonth - 1]);
                    else
                        out.append(names.getMonths()[d.m_nMonth - 1].charAt(0));
                    break;
                case 'd':
                    // DateFormatSymbols starts its weekday arrays at index 1 for Sunday, so
                    // m_nWeekday must be numbered that way.
                    if (t.count <= 2)
                        pad(out, d.m_nDay, t.count);
                    else
                        out.append(t.count == 3 ? names.getShortWeekdays()[d.m_nWeekday] : names.getWeekdays()[d.m_nWeekday]);
                    break;
                case 'h':
                    // With AM/PM, hour 0 shows as 12, 13 as 1 and 12 as 12.
                    pad(out, sec.ampm ? (d.m_nHour + 11) % 12 + 1 : d.m_nHour, Math.min(t.count, 2));
                    break;
                case 'm':
                    pad(out, d.m_nMinute, Math.min(t.count, 2));
                    break;
                case 's':
                    pad(out, d.m_nSecond, Math.min(t.count, 2));
                    break;
                case 'f': {
                    // With perSecond 1000 and part 7, "1007" loses its leading 1 and becomes
                    // "007", which keeps the zeros; count digits of it are written.
                    long part = Math.round((seconds - Math.floor(seconds)) * perSecond);
                    out.append(decimalSeparator(group));
                    String digits = Long.toString((long)perSecond + part).substring(1);
                    out.append(digits.substring(0, t.count));
                    break;
                }
                case 'H':
                    // Elapsed hours, minutes and seconds are totals and do not wrap at a day.
                    pad(out, (long)Math.floor(seconds / 3600), t.count);
                    break;
                case 'N':
                    pad(out, (long)Math.floor(seconds / 60), t.count);
                    break;
                case 'S':
                    pad(out, (long)Math.floor(seconds), t.count);
                    break;
                case 'A': {
                    // "AM/PM" writes "AM" or "PM", and "A/P" writes 'A' or 'P', in the case of the
                    // pattern.
                    boolean pm = d.m_nHour >= 12;
                    String text = t.text;
                    if (text.length() == 5)
                        out.append(pm ? text.substring(3) : text.substring(0, 2));
                    else
                        out.append(pm ? text.charAt(2) : text.charAt(0));
                    break;
                }
                case '.':
                    // A '.' in a date, as in "dd.mm.yyyy", is always written as '.', whatever the
                    // locale.
                    out.append('.');
                    break;
                default:
                    simpleToken(t, out);
                    break;
            }
        }
    }

    private static void pad(FormattedNumberBuffer out, long n, int width) {
        // Only adds zeros: pad of 7 to width 2 gives "07", and 123 to width 2 stays "123".
        String s = Long.toString(n);
        for (int i = s.length(); i < width; i++)
            out.append('0');
        out.append(s);
    }

    /**
     * Rounds the cell's number to what the format shows of it. Numbers in General, dates, times
     * and text keep their value.
     */
    public void setPrecisionAsDisplayed(LockGroup group, CellValue cell) {
        // With "0.00", 1.23456 becomes 1.23; with "0%", 0.123 is 12.3 after scaling, rounds to 12
        // and is stored as 0.12.
        if (m_sections == null || !cell.isNumber())
            return;
        double v = cell.m_nNumber;
        Section sec = m_sections[sectionIndex(v)];
        if (sec.general || sec.date || sec.time || sec.digits == 0)
            return;
        double scale = sec.scale();
        double a = Math.abs(v) * scale;
        if (sec.exponent >= 0) {
            if (a != 0) {
                // 12345 with "0.00E+00" has exp 4, so 1.2345 rounds to 1.23 and the value becomes
                // 12300.
                int exp = (int)Math.floor(Math.log10(a)) - Math.max(sec.intPlaces, 1) + 1;
                a = MathUtil.round(a / Math.pow(10, exp), sec.decPlaces) * Math.pow(10, exp);
            }
        } else if (sec.slash >= 0) {
            DoubleFormatter df = formatter(group);
            df.approximateFraction(a, sec.intPlaces > 0 ? 1 : 0, sec.denPlaces, sec.fixedDen);
            // The fraction that would be shown, such as 1 + 1/4 for "# ?/?", becomes the value.
            a = df.integerPart + df.numerator / df.denominator;
        } else {
            a = MathUtil.round(a, sec.decPlaces);
        }
        // The rounding works on the absolute value, and copySign puts the sign back.
        cell.m_nNumber = Math.copySign(a / scale, v);
    }

    /** A part of a section: a placeholder, a literal, a date part and so on. */
    private static final class Token {
        /**
         * Each token has a kind letter: L literal, G General, 0 # ? placeholders, '.', E exponent,
         * '/', '%', '@', A for AM/PM, y M m d h s date parts, f fractions of a second, H N S
         * elapsed time, and '_' and '*'.
         */
        final char kind;
        String text;
        /**
         * The run length, the fixed denominator or the count of fraction digits, depending on the
         * kind.
         */
        int count;
        /** The number of ',' after a placeholder, each dividing by 1000. */
        int scale;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        Token(char kind, int count) {
            this.kind = kind;
            this.count = count;
        }
    }

    private static final class Section {
        final ArrayList<Token> tokens = new ArrayList<Token>();
        /**
         * -1 when no color was given; otherwise a palette index from 8 on.
         */
        int color = -1;
        String condition;
        double condValue;
        boolean grouping, currency, ampm, general, text, date, time, engineering;
        int percent, thousands, digits, subSeconds;
        int intPlaces, decPlaces, numPlaces, denPlaces, expPlaces, fixedDen;
        /**
         * Token indexes of the exponent and of the slash, and where the numerator starts; -1 when
         * absent.
         */
        int exponent = -1, slash = -1, numStart = -1;

        boolean hasSeconds() {
            // Only the tokens parsed so far count, so seconds must come before their fraction, as
            // in "ss.00".
            for (Token t : tokens) {
                if (t.kind == 's' || t.kind == 'S')
                    return true;
            }
            return false;
        }

        boolean matches(double v) {
            // Compares v with condValue by the operator text; "=" and any text not listed test for
            // equality.
            switch (condition) {
                case "<": return v < condValue;
                case "<=": return v <= condValue;
                case ">": return v > condValue;
                case ">=": return v >= condValue;
                case "<>": return v != condValue;
                default: return v == condValue;
            }
        }

        double scale() {
            // "0.0%%" scales by 10000; "0,," by one millionth.
            return Math.pow(100, percent) / Math.pow(1000, thousands);
        }

        /** Sorts the tokens into their parts and tells minutes from months. */
        void finish() {
            // Parts: 0 integer, 1 decimals, 3 denominator, 4 exponent. Numerator placeholders are
            // counted as integer places until splitFraction takes them back out.
            int part = 0;
            for (int k = 0; k < tokens.size(); k++) {
                Token t = tokens.get(k);
                switch (t.kind) {
                    case '0': case '#': case '?':
                        digits++;
                        thousands += t.scale;
                        if (part == 0)
                            intPlaces++;
                        else if (part == 1)
                            decPlaces++;
                        else if (part == 3)
                            denPlaces++;
                        else
                            expPlaces++;
                        // A '#' as the first integer placeholder marks the exponent as
                        // engineering, which formatNumber uses only when there is more than one
                        // integer place.
                        if (part == 0 && t.kind == '#' && intPlaces == 1)
                            engineering = true;
                        break;
                    case '.':
                        if (part == 0)
                            part = 1;
                        break;
                    case 'E':
                        exponent = k;
                        part = 4;
                        break;
                    case '/':
                        slash = k;
                        fixedDen = t.count;
                        part = 3;
                        break;
                    case '%':
                        percent++;
                        break;
                    case 'G':
                        general = true;
                        break;
                    case '@':
                        text = true;
                        break;
                    case 'y': case 'd':
                        date = true;
                        break;
                    case 'M':
                        // "h:mm" and "mm:ss" give minutes, skipping literals and separators in
                        // between; "mm/dd" stays a month.
                        if (isMinute(k))
                            tokens.set(k, new Token('m', t.count));
                        else
                            date = true;
                        break;
                    case 'h': case 's': case 'H': case 'N': case 'S': case 'A':
                        time = true;
                        break;
                    case 'f':
                        subSeconds = t.count;
                        break;
                    default:
                        // A literal with a currency symbol marks the section as currency, so type
                        // gives 2.
                        if (t.kind == 'L' && t.text.matches(".*[$\u00A3\u00A5\u20AC].*"))
                            currency = true;
                        break;
                }
            }
            if (slash >= 0)
                splitFraction();
        }

        /** The placeholders just before the slash are the numerator; those before, the whole part. */
        private void splitFraction() {
            // In "# ??/??" the two '?' before the slash become the numerator, starting at token 2,
            // and only the '#' is left as the whole part. "/16" sets the denominator width to 2.
            int k = slash - 1;
            while (k >= 0 && !isPlaceholder(tokens.get(k).kind))
                k--;
            while (k >= 0 && isPlaceholder(tokens.get(k).kind)) {
                numPlaces++;
                k--;
            }
            numStart = k + 1;
            intPlaces -= numPlaces;
            if (fixedDen != 0)
                denPlaces = Integer.toString(fixedDen).length();
        }

        private boolean isMinute(int k) {
            for (int j = k - 1; j >= 0; j--) {
                char kind = tokens.get(j).kind;
                if (kind == 'h' || kind == 'H')
                    return true;
                if (kind != 'L' && kind != '.' && kind != '_' && kind != '*')
                    break;
            }
            for (int j = k + 1; j < tokens.size(); j++) {
                char kind = tokens.get(j).kind;
                if (kind == 's' || kind == 'S')
                    return true;
                if (kind != 'L' && kind != '.' && kind != '_' && kind != '*')
                    break;
            }
            return false;
        }

        short type() {
            // The checks run in order, so "0.00%" gives 5, "# ?/?" gives 6, and "[$$-409]#,##0"
            // gives 2.
            if (general)
                return 0;
            if (date)
                return 3;
            if (time)
                return 4;
            if (text && digits == 0)
                return 8;
            if (percent > 0)
                return 5;
            if (slash >= 0)
                return 6;
            if (exponent >= 0)
                return 7;
            return (short)(currency ? 2 : 1);
        }
    }
}
