package app.binary;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares text in the collation order of a locale.
 */
public class Calculator {

    private final Collator m_caseSensitive;
    private final Collator m_ignoreCase;

    public Calculator(Locale locale) {
        m_caseSensitive = Collator.getInstance(locale);
        m_caseSensitive.setStrength(Collator.TERTIARY);
        m_ignoreCase = Collator.getInstance(locale);
        m_ignoreCase.setStrength(Collator.SECONDARY);
    }

    /**
     * Compares the first na characters of a with the first nb of b: less than 0, 0 or greater
     * than 0 as a sorts before, with or after b.
     */
    public int compare(char[] a, int na, char[] b, int nb, boolean ignoreCase) {
        String first = new String(a, 0, na);
        String second = new String(b, 0, nb);
        synchronized (this) {
            return (ignoreCase ? m_ignoreCase : m_caseSensitive).compare(first, second);
        }
    }

    /**
     * Looks at a criterion text before it is matched. Returns true when wildcards (* or ?, not
     * escaped by ~) are among the first n characters, so the text is a pattern to be matched
     * through this comparator; with bWildcards false there are none.
     */
    public boolean preparse(char[] chars, int n, boolean bWildcards) {
        if (!bWildcards)
            return false;
        for (int i = 0; i < n; i++) {
            char c = chars[i];
            if (c == '~')
                i++;
            else if (c == '*' || c == '?')
                return true;
        }
        return false;
    }
}
