package crypto;

/**
 * A stream cipher that encrypts and decrypts byte ranges in place, moving along its key stream.
 * The ranges are given as a start and an end offset.
 */
public interface CipherStream
{
  /**
   * Keys the cipher with the first len bytes of key and starts its key stream.
   */
  void init( byte[] key, int len );

  /**
   * Moves the key stream forward by num bytes without using them.
   */
  void cycle( int num );

  void encrypt( byte[] buf, int begin, int end );

  void decrypt( byte[] buf, int begin, int end );

  /**
   * Moves the key stream to the given offset.
   */
  void seek( int pos );

  /**
   * Moves the key stream back to its start.
   */
  void reset();

  Object clone();

} // CipherStream
