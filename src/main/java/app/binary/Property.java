package app.binary;

/**
 * The number format properties, under the name the linked number format extends; its EProperty
 * and property constants are those of NumberFormat.
 */
public interface Property extends NumberFormat {
}
