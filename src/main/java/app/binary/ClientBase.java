package app.binary;

/**
 * Base of the callbacks that the host of a drawing answers.
 */
public interface ClientBase {
}
