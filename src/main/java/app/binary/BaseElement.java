package app.binary;

/**
 * Base of the elements of a drawing.
 */
public interface BaseElement {
}
