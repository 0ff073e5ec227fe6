package resource;

/**
 * Interface shared by all stream implementations that are both readable and writable.
 */
public interface SeekableStream extends RandomAccessInput, WritableOutput
{
  // no new methods or members
} // SeekableStream
