package resource;

import java.io.IOException;

/**
 * A reference-counted input of bytes that may allow seeking.
 */
public interface RandomAccessInput extends RefCounted
{
  /**
   * @return True if seek, getPosition and length work on this input.
   */
  boolean isSeekable();

  long length() throws IOException;

  /**
   * @return The next byte as 0 to 255, or -1 at the end.
   */
  int read() throws IOException;

  /**
   * @return The count of bytes read, or -1 at the end.
   */
  int read( byte[] buf, int offs, int cnt ) throws IOException;

  void seek( long position ) throws IOException;

  long getPosition() throws IOException;

} // RandomAccessInput
