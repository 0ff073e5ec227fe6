package app.binary;

/**
 * The number format of a cell style or a chart element: a value format pattern such as
 * #,##0.00, held as the property eFormat, with eType its category. (Some files name it
 * NumberFormatSpec, or NumberFormatKeys for its properties.)
 */
public interface NumberFormat {

    /** A property of a number format; each takes the next position of this kind. */
    class EProperty extends PropertyHolder.EProperty {
        private static int nextPosition;

        public int getNextPosition() {
            return nextPosition++;
        }
    }

    EProperty eFormat = new EProperty();
    EProperty eType = new EProperty();

    /** How negative numbers show: with a minus, in red, in parentheses, or red in parentheses. */
    final class ENegative extends ShortEnum {
        public static final ENegative eMinus = new ENegative((short)0);
        public static final ENegative eRed = new ENegative((short)1);
        public static final ENegative eParens = new ENegative((short)2);
        public static final ENegative eRedParens = new ENegative((short)3);

        private ENegative(short value) {
            super(value);
        }
    }

    /** The kinds of fractions: by the digits of the denominator, or a fixed denominator. */
    final class EFraction extends ShortEnum {
        public static final EFraction eOneDigit = new EFraction("# ?/?");
        public static final EFraction eTwoDigits = new EFraction("# ??/??");
        public static final EFraction eThreeDigits = new EFraction("# ???/???");
        public static final EFraction eHalves = new EFraction("# ?/2");
        public static final EFraction eQuarters = new EFraction("# ?/4");
        public static final EFraction eEighths = new EFraction("# ?/8");
        public static final EFraction eSixteenths = new EFraction("# ??/16");
        public static final EFraction eTenths = new EFraction("# ?/10");
        public static final EFraction eHundredths = new EFraction("# ??/100");

        private static short count;
        final String m_pattern;

        private EFraction(String pattern) {
            super(count++);
            m_pattern = pattern;
        }
    }

    /** The pattern, with '.' and ',' as separators. */
    String getCustomFormat();

    void setCustomFormat(String format) throws GenericResourceType;
}
