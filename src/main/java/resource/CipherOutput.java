package resource;

import crypto.CipherStream;

import java.io.IOException;

/**
 * An output that encrypts every byte written through it with a cipher stream before passing it on.
 */
public class CipherOutput implements WritableOutput
{
  private WritableOutput out;
  private final CipherStream cipher;
  private byte[] buffer = new byte[512];
  protected int refCount = 1;

  public CipherOutput( WritableOutput out, CipherStream cipher )
  {
    this.out = out;
    // Holds its own reference to out, released when this output's count reaches zero.
    out.addRef();
    this.cipher = cipher;
  }

  public void write( byte[] src, int offs, int length ) throws IOException
  {
    // The caller's bytes are copied before encrypting, so its array is left as it was.
    if (buffer.length < length)
      buffer = new byte[length];
    System.arraycopy( src, offs, buffer, 0, length );
    cipher.encrypt( buffer, 0, length );
    out.write( buffer, 0, length );
  }

  public void flush() throws IOException
  {
    out.flush();
  }

  public boolean isSeekable()
  {
    // The key stream runs forward only.
    return false;
  }

  public long getPosition() throws IOException
  {
    return out.getPosition();
  }

  public void seek( long position ) throws IOException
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
      out.release();
    return refCount;
  }

} // CipherOutput
