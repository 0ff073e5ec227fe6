package app.binary;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Converts between serial date numbers and their parts. Serials count days from 1 January 1900,
 * which is 1; as in the 1900 date system 1900 counts as a leap year, so 60 is 29 February 1900.
 * The fraction of a serial is the time of day. Weekdays run from 1 (Sunday) to 7 (Saturday).
 */
public class CalendarInfo {

    public double m_nNumber;
    public int m_nYear;
    public int m_nMonth;
    public int m_nDay;
    public int m_nWeekday;
    public int m_nHour;
    public int m_nMinute;
    public int m_nSecond;
    public int m_nMilliSecond;

    private static final LocalDate s_base = LocalDate.of(1899, 12, 30);
    private static final double s_msPerDay = 24 * 60 * 60 * 1000;

    /**
     * The last valid serial, 31 December 9999.
     */
    private static final double s_maxDate = 2958465;

    public static boolean isValidDate(double number) {
        return number >= 0 && number < s_maxDate + 1;
    }

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) || year == 1900;
    }

    public static int getDaysInMonth(int month, int year) {
        switch (month) {
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * The current local date and time as a serial.
     */
    public static double getCurrentExcelTime() {
        LocalDateTime now = LocalDateTime.now();
        return ChronoUnit.DAYS.between(s_base, now.toLocalDate()) + now.toLocalTime().toNanoOfDay() / (s_msPerDay * 1000000);
    }

    public void setDate(int month, int day, int year) {
        m_nMonth = month;
        m_nDay = day;
        m_nYear = year;
    }

    /**
     * Sets the date parts from a serial; the time parts become 0. Returns false, changing
     * nothing, when the serial is no valid date. flags is not used.
     */
    public boolean numberToDate(double number, int flags) {
        if (!isValidDate(number))
            return false;
        int days = (int)Math.floor(number);
        m_nNumber = number;
        m_nWeekday = (days + 6) % 7 + 1;
        if (days <= 60) {
            // January and February 1900, with 0 as 0 January and 60 as 29 February
            m_nYear = 1900;
            m_nMonth = days <= 31 ? 1 : 2;
            m_nDay = days <= 31 ? days : days - 31;
        } else {
            LocalDate date = s_base.plusDays(days);
            m_nYear = date.getYear();
            m_nMonth = date.getMonthValue();
            m_nDay = date.getDayOfMonth();
        }
        m_nHour = m_nMinute = m_nSecond = m_nMilliSecond = 0;
        return true;
    }

    /**
     * numberToDate of m_nNumber.
     */
    public boolean numberToDate(int flags) {
        return numberToDate(m_nNumber, flags);
    }

    /**
     * As numberToDate, and the time parts from the fraction, rounded to the millisecond.
     */
    public boolean numberToDateTime(double number, int flags) {
        double days = Math.floor(number);
        long ms = Math.round((number - days) * s_msPerDay);
        if (ms >= s_msPerDay) {
            days++;
            ms = 0;
            number = days;
        }
        if (!numberToDate(days, flags))
            return false;
        m_nNumber = number;
        m_nMilliSecond = (int)(ms % 1000);
        m_nSecond = (int)(ms / 1000 % 60);
        m_nMinute = (int)(ms / 60000 % 60);
        m_nHour = (int)(ms / 3600000);
        return true;
    }

    /**
     * The locale settings do not change the calendar.
     */
    public boolean numberToDateTime(CalcContext localeInfo, double number, int flags) {
        return numberToDateTime(number, flags);
    }

    /**
     * Sets m_nNumber from the date parts. Months and days out of range carry over, so month 13 is
     * January of the next year and day 0 the last day of the month before.
     */
    public void dateToNumber() {
        int months = m_nYear * 12 + m_nMonth - 1;
        int year = Math.floorDiv(months, 12);
        int month = Math.floorMod(months, 12) + 1;
        double first;
        if (year == 1900 && month <= 2)
            first = month == 1 ? 1 : 32;
        else
            first = ChronoUnit.DAYS.between(s_base, LocalDate.of(year, month, 1));
        m_nNumber = first + m_nDay - 1;
    }

    /**
     * As dateToNumber, with the time parts added as the fraction; they carry over as well.
     */
    public void dateTimeToNumber() {
        dateToNumber();
        m_nNumber += (((m_nHour * 60. + m_nMinute) * 60 + m_nSecond) * 1000 + m_nMilliSecond) / s_msPerDay;
    }

    public int getDayOfYear() {
        int day = m_nDay;
        for (int month = 1; month < m_nMonth; month++)
            day += getDaysInMonth(month, m_nYear);
        return day;
    }

    public int getFirstMonthOfQuarter() {
        return (m_nMonth - 1) / 3 * 3 + 1;
    }

    public boolean isWeekend() {
        return m_nWeekday == 1 || m_nWeekday == 7;
    }

    /**
     * Whole hours of m_nNumber, as numberToDateTime left it.
     */
    public int getTotalHours() {
        return (int)Math.floor(m_nNumber) * 24 + m_nHour;
    }

    public int getTotalMinutes() {
        return getTotalHours() * 60 + m_nMinute;
    }
}
