package app.binary;

/**
 * Base type of the calculation engine interfaces.
 */
public interface CalcBase {
}
