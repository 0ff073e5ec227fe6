package app.binary;

/**
 * Base of the index lookups.
 */
public interface LookupBase {
}
