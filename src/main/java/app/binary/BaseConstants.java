package app.binary;

/**
 * Base of the constant sets of shapes.
 */
public interface BaseConstants {
}
