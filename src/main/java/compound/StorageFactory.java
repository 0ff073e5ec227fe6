package compound;

import resource.RandomAccessInput;
import resource.SeekableStream;
import resource.StorageFile;

import java.io.IOException;

/**
 * Opens and creates compound files (structured storage): a file system of storages and streams
 * kept in one file.
 */
public class StorageFactory
{
  /**
   * Reads the compound file held in the input, from its current position to its end.
   * @param mode 16 to read, 18 to read and write.
   */
  public static StorageFile openStorage( RandomAccessInput input, int mode ) throws IOException
  {
    return new CompoundStorage( CompoundStorage.parse( readAll( input ) ), null );
  }

  /**
   * Makes an empty compound file; it is written to the output when its root storage is released
   * for the last time.
   */
  public static StorageFile createStorage( SeekableStream output, int mode ) throws IOException
  {
    return new CompoundStorage( new CompoundStorage.Element( "Root Entry", true ), output );
  }

  private static byte[] readAll( RandomAccessInput input ) throws IOException
  {
    byte[] data = new byte[input.isSeekable() ? (int)(input.length() - input.getPosition()) : 0x10000];
    int size = 0;
    while (true)
    {
      if (size == data.length)
      {
        byte[] grown = new byte[Math.max( data.length * 2, 0x10000 )];
        System.arraycopy( data, 0, grown, 0, size );
        data = grown;
      }
      int read = input.read( data, size, data.length - size );
      if (read < 0)
        break;
      size += read;
    }
    if (size == data.length)
      return data;
    byte[] all = new byte[size];
    System.arraycopy( data, 0, all, 0, size );
    return all;
  }

} // StorageFactory
