/*
 * Adapts a Java InputStream to the reference-counted RandomAccessInput. It counts the bytes it
 * reads so that getPosition can report them. length and seek always throw, and the release that
 * brings the count to zero closes the stream.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A RandomAccessInput over a Java InputStream; it reads in sequence only and closes the stream
 * when its last reference is released.
 */
public class InputStreamAdapter implements RandomAccessInput
{
  private InputStream in;
  /**
   * The bytes consumed so far. End of stream (-1) and zero-byte reads leave it unchanged, so it
   * never counts past what the stream gave.
   */
  private long position;
  protected int refCount = 1;

  public InputStreamAdapter( InputStream in )
  {
    this.in = in;
  }

  public boolean isSeekable()
  {
    return false;
  }

  public long length() throws IOException
  {
    throw new IOException();
  }

  public int read() throws IOException
  {
    int b = in.read();
    if (b >= 0)
      position++;
    return b;
  }

  public int read( byte[] buf, int offs, int cnt ) throws IOException
  {
    int read = in.read( buf, offs, cnt );
    if (read > 0)
      position += read;
    return read;
  }

  public void seek( long spot ) throws IOException
  {
    throw new IOException();
  }

  public long getPosition() throws IOException
  {
    return position;
  }

  public int addRef()
  {
    return ++refCount;
  }

  public int release() throws IOException
  {
    if (--refCount == 0)
      in.close();
    return refCount;
  }

} // InputStreamAdapter
