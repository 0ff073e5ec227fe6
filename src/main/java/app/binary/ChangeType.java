package app.binary;

/**
 * The kind of a change to a selection. The selections take it but tell no kinds apart.
 */
public class ChangeType {
}
