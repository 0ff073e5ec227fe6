/*
 * Keeps the RC4 permutation and its two indices as state: init copies the key and calls reset,
 * which rebuilds the permutation from the key and zeroes the indices. next steps that state to
 * give one key-stream byte, which encrypt XORs into each byte of the range and cycle discards.
 * seek rebuilds from the key and discards pos bytes, so it costs pos steps, and copy carries the
 * whole state over for clones, sharing the key array.
 */
package crypto;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * The RC4 stream cipher. Each init gives it a new key and restarts its key stream.
 */
public class BlockCipherStream extends ChartData implements CipherStream, Cloneable
{
  private final byte[] state = new byte[256];
  private byte[] key;
  private int keyLength;
  private int i;
  private int j;

  public BlockCipherStream()
  {
  }

  public void init( byte[] keyBytes, int len )
  {
    key = keyBytes.clone();
    keyLength = len;
    reset();
  }

  public void reset()
  {
    for (int n = 0; n < 256; n++)
      state[n] = (byte) n;
    int k = 0;
    for (int n = 0; n < 256; n++)
    {
      // The bytes are signed, but the mask takes the sum modulo 256, so the result matches
      // unsigned arithmetic. keyLength must be above zero and at most the key's length, or the
      // index fails.
      k = (k + state[n] + key[n % keyLength]) & 0xFF;
      byte t = state[n];
      state[n] = state[k];
      state[k] = t;
    }
    i = 0;
    j = 0;
  }

  // The next byte of the key stream.
  private byte next()
  {
    i = (i + 1) & 0xFF;
    j = (j + state[i]) & 0xFF;
    byte t = state[i];
    state[i] = state[j];
    state[j] = t;
    return state[(state[i] + state[j]) & 0xFF];
  }

  public void cycle( int num )
  {
    while (num-- > 0)
      next();
  }

  public void encrypt( byte[] buf, int begin, int end )
  {
    for (int n = begin; n < end; n++)
      buf[n] ^= next();
  }

  public void decrypt( byte[] buf, int begin, int end )
  {
    // RC4 is its own inverse.
    encrypt( buf, begin, end );
  }

  public void seek( int pos )
  {
    reset();
    cycle( pos );
  }

  public CopyableContainer newInstance( CopyInfo ci )
  {
    return new BlockCipherStream();
  }

  public void copy( CopySource src, CopyInfo ci )
  {
    BlockCipherStream that = (BlockCipherStream) src;
    System.arraycopy( that.state, 0, state, 0, 256 );
    key = that.key;
    keyLength = that.keyLength;
    i = that.i;
    j = that.j;
  }

} // BlockCipherStream
