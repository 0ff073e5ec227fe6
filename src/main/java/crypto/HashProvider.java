package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 digests that the file encryption derives its keys from.
 */
public class HashProvider
{
  private final MessageDigest md5;

  public HashProvider()
  {
    try
    {
      md5 = MessageDigest.getInstance( "MD5" );
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform has MD5.
      throw new IllegalStateException( e );
    }
  }

  /**
   * @return The length of array to allocate for len bytes of data to hash.
   */
  public static int getArrayLen( int len )
  {
    return len;
  }

  /**
   * Hashes the first len bytes of data into out, or into a new 16-byte array when out is null.
   * @return The array holding the digest.
   */
  public byte[] getMD5( byte[] out, byte[] data, int len )
  {
    md5.reset();
    md5.update( data, 0, len );
    byte[] digest = md5.digest();
    if (out == null)
      return digest;
    System.arraycopy( digest, 0, out, 0, 16 );
    return out;
  }

} // HashProvider
