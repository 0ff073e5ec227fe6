package util;

/**
 * Number helpers: bounds, powers of ten, rounding and the little-endian IEEE bytes of a double.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int min(int a, int b, int c) {
        return min(min(a, b), c);
    }

    public static long min(long a, long b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static long max(long a, long b) {
        return a > b ? a : b;
    }

    /** value, raised to low or lowered to high. */
    public static int bound(int low, int value, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static double bound(double low, double value, double high) {
        return value < low ? low : value > high ? high : value;
    }

    public static int compare(double a, double b) {
        return a < b ? -1 : a > b ? 1 : 0;
    }

    public static double fabs(double d) {
        return Math.abs(d);
    }

    public static double floor(double d) {
        return Math.floor(d);
    }

    public static double ceil(double d) {
        return Math.ceil(d);
    }

    public static double sin(double d) {
        return Math.sin(d);
    }

    public static double cos(double d) {
        return Math.cos(d);
    }

    public static double log10(double d) {
        return Math.log10(d);
    }

    /** 10 to the power n. */
    public static double pow10(int n) {
        return Math.pow(10, n);
    }

    /** value times 10 to the power n; a negative n divides, which keeps the result exact longer. */
    public static double pow10(double value, int n) {
        return n >= 0 ? value * pow10(n) : value / pow10(-n);
    }

    public static double pow10(long value, int n) {
        return pow10((double)value, n);
    }

    /** The number of digits before the decimal point of a positive value; 0.05 gives -1. */
    public static int firstDigit(double value) {
        return (int)Math.floor(Math.log10(value)) + 1;
    }

    /** value rounded half away from zero to the given number of decimals. */
    public static double round(double value, int decimals) {
        double r = Math.floor(pow10(Math.abs(value), decimals) + 0.5);
        return Math.copySign(pow10(r, -decimals), value);
    }

    /** value rounded to the nearest whole number, a half upwards. */
    public static int roundInt(double value) {
        return (int)Math.floor(value + 0.5);
    }

    /** value rounded to the nearest multiple of 5. */
    public static int round5(double value) {
        return 5 * roundInt(value / 5);
    }

    /** value rounded to the given number of significant digits, which drops binary noise. */
    public static double fudgeSlow(double value, int digits) {
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return round(value, digits - firstDigit(Math.abs(value)));
    }

    /**
     * True when (x, y) is inside the polygon of the first n points: by the even-odd rule, or by
     * the non-zero winding rule when nonZero is set.
     */
    public static boolean isPointOnPolygon(int[] xs, int[] ys, int n, int x, int y, boolean nonZero) {
        int crossings = 0;
        int winding = 0;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if ((ys[i] > y) != (ys[j] > y)) {
                double cx = xs[j] + (double)(y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
                if (x < cx) {
                    crossings++;
                    winding += ys[i] > ys[j] ? 1 : -1;
                }
            }
        }
        return nonZero ? winding != 0 : (crossings & 1) != 0;
    }

    /** The double in the 8 little-endian bytes at offset. */
    public static double bytesToDouble(byte[] bytes, int offset) {
        long bits = 0;
        for (int i = 7; i >= 0; i--)
            bits = bits << 8 | (bytes[offset + i] & 0xFF);
        return Double.longBitsToDouble(bits);
    }

    /** Writes value as 8 little-endian bytes at offset. */
    public static void doubleToBytes(double value, byte[] bytes, int offset) {
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++, bits >>>= 8)
            bytes[offset + i] = (byte)bits;
    }
}
