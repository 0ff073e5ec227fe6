package resource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A WritableOutput over a Java OutputStream; it writes in sequence only. The last release flushes
 * the stream and leaves closing it to its owner.
 */
public class StreamOutput implements WritableOutput
{
  private final OutputStream out;
  private long position;
  protected int refCount = 1;

  public StreamOutput( OutputStream out )
  {
    this.out = out;
  }

  public void write( byte[] src, int offs, int length ) throws IOException
  {
    out.write( src, offs, length );
    position += length;
  }

  public void flush() throws IOException
  {
    out.flush();
  }

  public boolean isSeekable()
  {
    return false;
  }

  public long getPosition() throws IOException
  {
    return position;
  }

  public void seek( long spot ) throws IOException
  {
    throw new IOException();
  }

  public int addRef()
  {
    return ++refCount;
  }

  public int release() throws IOException
  {
    if (--refCount == 0)
      out.flush();
    return refCount;
  }

} // StreamOutput
