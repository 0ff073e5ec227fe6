package resource;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * An input stream that inflates the data read from another input.
 */
public class InflaterStream extends Inflater implements RandomAccessInput
{
  private RandomAccessInput source;
  private byte[] inputBuffer;
  private byte[] singleByte;
  private long bytesRead = 0L;
  private static final int BUFFER_SIZE=1024;
  protected int refCount = 1;

  public InflaterStream( RandomAccessInput input ) throws Exception
  {
    super();
    try
    {
      source = input;
      // The stream holds its own reference to input, dropped when this stream's count reaches
      // zero.
      input.addRef();
      this.inputBuffer=new byte[BUFFER_SIZE];
      this.singleByte=new byte[1];
    }
    catch (Exception e)
    {
      source.release();
      refCount = 0;
      throw e;
    }
  }

  /**
   * @see resource.RandomAccessInput#isSeekable()
   */
  public boolean isSeekable()
  {
    // Inflated data is produced in sequence only, so seek, getPosition and length throw.
    return false;
  }

  /**
   * @see resource.RandomAccessInput#length()
   */
  public long length() throws IOException
  {
    throw new IOException();
  }

  /**
   * @see resource.RandomAccessInput#read()
   */
  public int read() throws IOException
  {
    bytesRead++;
    return ((this.read(this.singleByte,0,1))!=1) ? -1 : this.singleByte[0]&0xff;
  }

  /**
   * @see resource.RandomAccessInput#read(byte[], int, int)
   */
  public int read( byte[] b, int offset, int length) throws IOException
  {
    try
    {
      int count=0;
      while (true) {
        // Inflates until the request is filled; the source is read in BUFFER_SIZE chunks only when
        // the inflater has consumed its input.
        count+=this.inflate(b,offset+count,length-count);
        if (count==length)
        {
          bytesRead+=count;
          return count;
        }
        if (!this.needsInput() && !this.finished())
          continue;
        int readCount=this.finished() ? -1 : source.read(this.inputBuffer,0,BUFFER_SIZE);
        // At the end of the compressed data or of the source, returns the partial count, or -1 if
        // nothing was inflated.
        if (readCount<0)
        {
          int result = count<=0 ? -1 : count;
          bytesRead+=count;
          return result;
        }
        this.setInput(this.inputBuffer,0,readCount);
      }
    } catch (DataFormatException dfe) {
      // Format errors surface as IOException carrying the original stack trace.
      IOException e = new IOException();
      e.setStackTrace(dfe.getStackTrace());
      throw e;
    }
  }

  /**
   * @see resource.RandomAccessInput#seek(long)
   */
  public void seek( long arg0 ) throws IOException
  {
    throw new IOException();
  }

  /**
   * @see resource.RandomAccessInput#getPosition()
   */
  public long getPosition() throws IOException
  {
    throw new IOException();
  }

  // <> Interface Method Implementations

  /**
   * @see resource.RefCounted#addRef()
   */
  public int addRef()
  {
    return ++refCount;
  }

  /**
   * @see resource.RefCounted#release()
   */
  public int release() throws IOException
  {
    if (--refCount == 0)
    {
      source.release();
      source = null;
    }
    return refCount;
  }

} // InflaterStream
