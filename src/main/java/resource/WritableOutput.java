package resource;

import java.io.IOException;

/**
 * A reference-counted output of bytes that may allow seeking back over what was written.
 */
public interface WritableOutput extends RefCounted
{
  void write( byte[] src, int offs, int length ) throws IOException;

  void flush() throws IOException;

  /**
   * @return True if seek and getPosition work on this output.
   */
  boolean isSeekable();

  long getPosition() throws IOException;

  void seek( long position ) throws IOException;

} // WritableOutput
