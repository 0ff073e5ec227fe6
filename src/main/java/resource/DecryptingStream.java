package resource;

import crypto.CipherStream;

import app.binary.ChartData;

import java.io.IOException;

/**
 * An input stream that decrypts the bytes read from another input.
 */
public class DecryptingStream extends ChartData implements RandomAccessInput {

  RandomAccessInput source;
  CipherStream decryptor;
  byte[] singleByte;

  protected int refCount;

  public DecryptingStream(RandomAccessInput input, CipherStream decryptor) {
    refCount = 1;
    singleByte = new byte[1];
    this.source = input;
    // Holds its own reference to input, released when this stream's count reaches zero.
    input.addRef();
    this.decryptor = decryptor;
  }

  /**
   * @see resource.RandomAccessInput#isSeekable()
   */
  public boolean isSeekable() {
    return false;
  } // isSeekable

  /**
   * @see resource.RandomAccessInput#length()
   */
  public long length() throws IOException {
    // Length and position come from the source; decryption keeps the byte count unchanged.
    return source.length();
  } // length

  /**
   * @see resource.RandomAccessInput#read()
   */
  public int read() throws IOException {
    if ( source.read( singleByte, 0, 1 ) < 1 )
      return -1;
    // The byte is decrypted in place before being returned as 0 to 255.
    decryptor.decrypt( singleByte, 0, 1 );
    return ((int)singleByte[0]) & 0xff;
  } // read

  /**
   * @see resource.RandomAccessInput#read(byte[], int, int)
   */
  public int read( byte[] src, int offs, int cnt ) throws IOException {
    int read = source.read( src, offs, cnt );
    // Decrypts in place in the caller's array.
    decryptor.decrypt( src, offs, offs+read );
    return read;
  } // read

  /**
   * @see resource.RandomAccessInput#seek(long)
   */
  public void seek( long spot ) throws IOException {
    // Seeking is refused even though getPosition reports the source position.
    throw new IOException();
  } // seek

  /**
   * @see resource.RandomAccessInput#getPosition()
   */
  public long getPosition() throws IOException {
    return source.getPosition();
  }

  // <> Interface Method Implementations

  /**
   * @see resource.RefCounted#addRef()
   */
  public int addRef() {
    return ++refCount;
  }

  /**
   * @see resource.RefCounted#release()
   */
  public int release() throws IOException {
    if ( --refCount == 0 )
      source.release();
    return refCount;
  }

} // DecryptingStream
