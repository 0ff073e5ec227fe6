package app.binary;

/**
 * A source of formats that has a number format.
 */
public interface FormatSource {
    NumberFormat number();
}
