package resource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a file; the file is closed when the last reference is released.
 */
public class RandomAccessFiles implements SeekableStream
{
  private final RandomAccessFile file;
  protected int refCount = 1;

  private RandomAccessFiles( RandomAccessFile file )
  {
    this.file = file;
  }

  /**
   * @param mode "r" to read, "rw" to read and write, as RandomAccessFile takes it.
   */
  public static RandomAccessFiles create( File file, String mode ) throws IOException
  {
    return new RandomAccessFiles( new RandomAccessFile( file, mode ) );
  }

  public boolean isSeekable()
  {
    return true;
  }

  public long length() throws IOException
  {
    return file.length();
  }

  public int read() throws IOException
  {
    return file.read();
  }

  public int read( byte[] buf, int offs, int cnt ) throws IOException
  {
    return file.read( buf, offs, cnt );
  }

  public void seek( long position ) throws IOException
  {
    file.seek( position );
  }

  public long getPosition() throws IOException
  {
    return file.getFilePointer();
  }

  public void write( byte[] src, int offs, int length ) throws IOException
  {
    file.write( src, offs, length );
  }

  public void flush() throws IOException
  {
  }

  public int addRef()
  {
    return ++refCount;
  }

  public int release() throws IOException
  {
    if (--refCount == 0)
      file.close();
    return refCount;
  }

} // RandomAccessFiles
