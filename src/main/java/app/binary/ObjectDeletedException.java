package app.binary;

/**
 * Thrown when an API object is used after the object it stands for was deleted.
 */
public class ObjectDeletedException extends IllegalStateException {
}
