package app.binary;

/**
 * The serial date conversions of CalendarInfo under the name its callers use here.
 */
public class CalcDate extends CalendarInfo {
}
