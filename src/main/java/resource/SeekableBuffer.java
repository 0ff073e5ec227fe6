/*
 * Keeps bytes in memory as equal-size blocks that can be read, written and seeked like a file, and
 * can fill itself from another input. The position is split into blockIndex, blockStart and
 * blockPos, which every read, write and seek keeps in step, while size marks the logical end. When
 * the last reference is released, the contents are copied to an optional sink.
 */
package resource;

import java.io.IOException;

/**
 * A seekable, growable in-memory buffer made of fixed-size blocks.
 */
public class SeekableBuffer implements SeekableStream
{
  //<> Data
  
  private byte[][] blocks;
  /**
   * Always blocks[blockIndex], kept so reads and writes avoid indexing the outer table.
   */
  private byte[] currentBlock;
  private int blockSize;
  private int blockCount;
  /**
   * Number of valid bytes; it can be less than blockCount * blockSize and only ever grows.
   */
  private int size;

  private int blockIndex;
  /**
   * Absolute offset of currentBlock, equal to blockIndex * blockSize.
   */
  private int blockStart;
  /**
   * Offset inside currentBlock; it may equal blockSize, meaning the next byte lies in the
   * following block.
   */
  private int blockPos;
  
  private WritableOutput sink; // can be null

  protected int refCount = 1;

  //<> Methods
  
  public SeekableBuffer()
  {
    this( (byte[])null );
  }
  
  public SeekableBuffer( byte[] witharray )
  {
    try
    {
      if (witharray != null)
      {
        // The caller's array becomes the only block, so its length sets both blockSize and size,
        // and writes land in that array.
        blocks = new byte[][] { witharray };
        size = witharray.length;
        blockSize = size;
      }
      else
      {
        blocks = new byte[1][];
        blockSize = 1024 * 8;
        blocks[0] = new byte[blockSize];
      }
      currentBlock = blocks[0];
      blockCount = 1;
    }
    catch (Throwable e)
    {
      refCount = 0;
    }
  }
  
  public SeekableBuffer( WritableOutput sink )
  {
    this();
    this.sink = sink;
  }
  
  public SeekableBuffer( byte[] witharray, int size, RandomAccessInput ras ) throws IOException
  {
    this();
    // Treats the first size bytes as already read, so read(ras) appends after them and then
    // rewinds; size must fit the 8 KiB first block.
    blockPos = size;
    this.size = size;
    System.arraycopy( witharray, 0, currentBlock, 0, size );
    read( ras );
  }

  public SeekableBuffer( RandomAccessInput ras ) throws IOException
  {
    this();
    read( ras );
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
      // The sink receives the contents only when the count drops to zero.
      flushOnRelease();
    }
    return refCount;
  }
  
  public void flush() throws IOException
  {
  }
  
  public void flushOnRelease() throws IOException
  {
    if (sink != null)
    {
      for (int ii = 0; ii < blockCount; ii++)
      {
        // Every block but the last is full; with size 10000 and 8192-byte blocks this writes 8192
        // then 1808 bytes.
        int len = ii + 1 >= blockCount ? size - ii * blockSize : blockSize;
        sink.write( blocks[ii], 0, len );
      }
      sink.flush();
    }
  }
  
  /**
   * @see resource.RandomAccessInput#getPosition()
   */
  public long getPosition() throws IOException
  {
    return blockStart + blockPos;
  }

  /**
   * @see resource.RandomAccessInput#isSeekable()
   */
  public boolean isSeekable()
  {
    return true;
  }

  /**
   * @see resource.RandomAccessInput#length()
   */
  public long length() throws IOException
  {
    return size;
  }

  /**
   * @see resource.RandomAccessInput#read()
   */
  public int read() throws IOException
  {
    if (blockStart + blockPos >= size)
      return -1;
    if (blockPos == blockSize)
    {
      blockStart += blockSize;
      currentBlock = blocks[++blockIndex];
      blockPos = 0;
    }
    return ((int)currentBlock[blockPos++]) & 0xff;
  }

  /**
   * @see resource.RandomAccessInput#read(byte[], int, int)
   */
  public int read( byte[] out, int offs, int length ) throws IOException
  {
    // bs is the valid byte count of the current block: a whole block, or up to size in the last
    // one, e.g. 1808 for block 1 when size is 10000.
    int bs = blockIndex + 1 != blockCount ? blockSize : size - blockStart;
    if (blockPos + length <= bs)
    {
      System.arraycopy( currentBlock, blockPos, out, offs, length );
      blockPos += length;
      return length;
    }
    else
    {
      int block = length;
      int all = 0;
      while( all < block )
      {
        int cp = block - all;
        if (cp > bs - blockPos)
          cp = bs - blockPos;
        System.arraycopy( currentBlock, blockPos, out, offs, cp );
        blockPos += cp;
        offs += cp;
        all += cp;
        if (all == block)
          return all;
        // At the last block the partial count is returned, or -1 if nothing was left to copy.
        if (blockIndex + 1 == blockCount)
          return all > 0 ? all : -1;
        blockStart += blockSize;
        currentBlock = blocks[++blockIndex];
        blockPos = 0;
        bs = blockIndex + 1 != blockCount ? blockSize : size - blockStart;
      }
      return all;
    }
  }

  /**
   * @see resource.RandomAccessInput#seek(long)
   */
  public void seek( long position ) throws IOException
  {
    if (position < 0 || position > size)
      throw new IOException();
    int intPos = (int)position;
    // With 8192-byte blocks, position 8192 maps to block 1 and blockPos 0.
    int block = intPos / blockSize;
    if (block != blockIndex)
    {
      // Seeking to size when size is an exact multiple of blockSize lands one block past the end,
      // so a block is added to keep currentBlock valid.
      if (block == blockCount)
        addBlock();
      currentBlock = blocks[blockIndex = block];
      blockStart = block * blockSize;
    }
    blockPos = intPos - blockStart;
  }

  // <> Convenience Methods
  
  /**
   * Writes bytes or a portion of an array to this buffer.
   * @param src The array of bytes to be written.
   * @param offs The offset into <code>the array</code> from where to start
   * reading bytes.
   * @param length The number of bytes to be written.
   */
  public void write( byte[] src, int offs, int length )
  {
    // Overwrites from the current position, moving through nextBlock and allocating blocks when a
    // block end is crossed.
    if (blockPos + length > blockSize)
    {
      int c = length;
      while( c > 0 )
      {
        int cp = c;
        if (cp > blockSize - blockPos)
          cp = blockSize - blockPos;
        System.arraycopy( src, offs, currentBlock, blockPos, cp );
        blockPos += cp;
        if ((c -= cp) == 0)
          break;
        offs += cp;
        nextBlock();
      }
    }
    else
    {
      System.arraycopy( src, offs, currentBlock, blockPos, length );
      blockPos += length;
    }

    // Overwriting earlier bytes leaves size unchanged; only writing past the end extends it.
    length = blockStart + blockPos;
    if (length > size)
      size = length;
  } // write
  
  /**
   * Reads all remaining data of the input, then rewinds to the start.
   */
  public void read( RandomAccessInput ras ) throws IOException
  {
    while( true )
    {
      if (blockPos == blockSize)
      {
        nextBlock();
      }
      // Fills the rest of the current block; a zero-byte read loops again, and only a negative
      // count ends the copy.
      int read = ras.read( currentBlock, blockPos, blockSize - blockPos );
      if (read < 0)
        break;
      blockPos += read;
      if (blockStart + blockPos > size)
        size = blockStart + blockPos;
    }
    seek( 0L );
  } // read
  
  /**
     * Returns a byte array containing the data of this buffer.
     * @return A byte array with the buffer's data.
     */
  public byte[] toByteArray()
  {
    byte[] newImage = new byte[size];
    for(int oo = 0; oo < blockCount; oo++)
    {
      int len = oo+1 >= blockCount ? size - oo * blockSize : blockSize;
      System.arraycopy( blocks[oo], 0, newImage, oo * blockSize, len );
    }
    return newImage;
  } // toByteArray

  //<> Convenience Functions
  
  private void addBlock()
  {
    if (blockCount == blocks.length)
    {
      // The block table doubles when full, e.g. 2 slots to 4, with new slots left null until a
      // block is added there.
      byte[][] newBlocks = new byte[blockCount * 2][];
      System.arraycopy( blocks, 0, newBlocks, 0, blockCount );
      blocks = newBlocks;
    }
    if (blocks[blockCount] == null)
    {
      blocks[blockCount] = new byte[blockSize];
    }
    ++blockCount;
  }
  
  private void nextBlock()
  {
    int block = blockIndex + 1;
    if (block == blockCount)
      addBlock();
    currentBlock = blocks[blockIndex = block];
    blockStart += blockSize;
    blockPos = 0;
  }
  
} // SeekableBuffer
