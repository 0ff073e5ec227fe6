package app.binary;

/**
 * The state of a record writer between records. The writers keep none in it.
 */
public class WriterState {
}
