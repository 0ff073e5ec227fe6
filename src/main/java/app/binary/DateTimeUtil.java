package app.binary;

/**
 * Tells which parts of a serial date number are worth showing.
 */
public class DateTimeUtil {

    /**
     * True from serial 1, 1 January 1900, on; a smaller value is a time alone.
     */
    public static boolean hasDisplayableDateComponent(double serial) {
        return serial >= 1;
    }

    /**
     * True when the fraction is not 0 once rounded to the millisecond.
     */
    public static boolean hasValidTimeComponent(double serial) {
        long ms = Math.round((serial - Math.floor(serial)) * (24 * 60 * 60 * 1000));
        return ms != 0 && ms != 24 * 60 * 60 * 1000;
    }
}
