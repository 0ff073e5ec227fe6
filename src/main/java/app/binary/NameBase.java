package app.binary;

/**
 * Base of the names that the records of a book define, such as the external names.
 */
public class NameBase {
}
