package app.binary;

/**
 * An item of a collection, such as a field of a pivot table.
 */
public interface Element {
}
