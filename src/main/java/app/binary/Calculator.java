package app.binary;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares text in the collation order of a locale.
 */
public class Calculator {

    private final Collator m_caseSensitive;
    private final Collator m_ignoreCase;
    /** The table to match a pattern by, once preparse has found wildcards; else null. */
    private CollationTable m_patternTable;

    public Calculator(Locale locale) {
        m_caseSensitive = Collator.getInstance(locale);
        m_caseSensitive.setStrength(Collator.TERTIARY);
        m_ignoreCase = Collator.getInstance(locale);
        m_ignoreCase.setStrength(Collator.SECONDARY);
    }

    /**
     * Compares the first na characters of a with the first nb of b: less than 0, 0 or greater
     * than 0 as a sorts before, with or after b. After preparse found wildcards, a is the pattern
     * and 0 means that the whole of b matches it.
     */
    public int compare(char[] a, int na, char[] b, int nb, boolean ignoreCase) {
        String first = new String(a, 0, na);
        String second = new String(b, 0, nb);
        int r;
        synchronized (this) {
            r = (ignoreCase ? m_ignoreCase : m_caseSensitive).compare(first, second);
        }
        if (m_patternTable == null)
            return r;
        if (new CharBuffer(b, 0, nb).matchesWildcard(m_patternTable, new CharBuffer(a, 0, na)))
            return 0;
        return r != 0 ? r : 1;
    }

    /**
     * Looks at a criterion text before it is matched. Returns true when wildcards (* or ?, not
     * escaped by ~) are among the first n characters, so the text is a pattern to be matched
     * through this comparator; with bWildcards false there are none. A text with ~ is matched as a
     * pattern too, so that ~ takes the next char as it is.
     */
    public boolean preparse(char[] chars, int n, boolean bWildcards) {
        // a comparator reserved again for another criterion forgets the pattern of the last one
        m_patternTable = null;
        if (!bWildcards)
            return false;
        for (int i = 0; i < n; i++) {
            char c = chars[i];
            if (c == '~' || c == '*' || c == '?')
                m_patternTable = WeightTable.getWeightTable(null);
            if (c == '~')
                i++;
            else if (c == '*' || c == '?')
                return true;
        }
        return false;
    }
}
