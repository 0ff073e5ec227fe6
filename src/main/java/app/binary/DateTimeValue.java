package app.binary;

/**
 * A date and time buffer: the serial conversions of CalendarInfo, and the current date or time.
 */
public class DateTimeValue extends CalendarInfo {

    public DateTimeValue() {
    }

    public DateTimeValue(double number) {
        m_nNumber = number;
    }

    /**
     * Sets the date parts to today.
     */
    public void getDate(LockGroup group) {
        numberToDate(Math.floor(getCurrentExcelTime()), 0);
    }

    /**
     * Sets the date and time parts to now.
     */
    public void getTime(LockGroup group) {
        numberToDateTime(getCurrentExcelTime(), 0);
    }

    /**
     * Sets m_nNumber to the time of day of the time parts, with or without the seconds.
     */
    public void timeToNumber(boolean withSeconds) {
        m_nNumber = ((m_nHour * 60. + m_nMinute) * 60 + (withSeconds ? m_nSecond : 0)) / (24 * 60 * 60);
    }

    /**
     * numberToDateTime of m_nNumber.
     */
    public boolean numberToDateTime(int flags) {
        return numberToDateTime(m_nNumber, flags);
    }
}
