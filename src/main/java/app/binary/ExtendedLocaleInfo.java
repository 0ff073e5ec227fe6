package app.binary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The value formats of a locale: the built-in formats by their index in the file, those of them
 * that a file must define itself, and the formats that date axes and times use.
 */
public class ExtendedLocaleInfo {
    /** The patterns of the built-in formats; null where the index has no built-in format. */
    public final String[] m_valueFormats = {
        "General", "0", "0.00", "#,##0", "#,##0.00",
        "\"$\"#,##0_);\\(\"$\"#,##0\\)", "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)",
        "\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)", "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)",
        "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??",
        "m/d/yyyy", "d-mmm-yy", "d-mmm", "mmm-yy",
        "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yyyy h:mm",
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
        "_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)",
        "_(\"$\"* #,##0_);_(\"$\"* \\(#,##0\\);_(\"$\"* \"-\"_);_(@_)",
        "_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)",
        "_(\"$\"* #,##0.00_);_(\"$\"* \\(#,##0.00\\);_(\"$\"* \"-\"??_);_(@_)",
        "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@"
    };

    /** The built-in formats that depend on the locale, so a file states their patterns. */
    public final byte[] m_valueFormatsToWrite = {5, 6, 7, 8, 42, 41, 44, 43};

    /** The patterns of date axis labels, from the coarsest base unit (years) to seconds. */
    private static final String[] automaticFormats = {
        "yyyy", "mmm-yy", "m/d/yyyy", "m/d/yyyy h:mm", "h:mm", "h:mm:ss"
    };

    private final boolean m_b12Hour;

    public ExtendedLocaleInfo(Locale locale) {
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        m_b12Hour = time instanceof SimpleDateFormat && ((SimpleDateFormat)time).toPattern().indexOf('a') >= 0;
    }

    /** The pattern of date axis labels for index 0 (years) to 5 (seconds); the date otherwise. */
    public String getAutomaticFormat(short index) {
        return automaticFormats[index >= 0 && index < automaticFormats.length ? index : 2];
    }

    /** The index of the locale's time format, with or without seconds. */
    public int getPreferredTimeFormatIndex(boolean seconds) {
        return m_b12Hour ? (seconds ? 19 : 18) : (seconds ? 21 : 20);
    }
}
